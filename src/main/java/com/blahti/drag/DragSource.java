package com.blahti.drag;

/**
 * Something whose views can be dragged with a {@link DragController}.
 */
public interface DragSource {

	/**
	 * @return whether a drag may start now
	 */
	boolean allowDrag();
}
