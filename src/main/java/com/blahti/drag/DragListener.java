/*
 * Callbacks from DragController: onDragStart when a drag begins, onDraging after each ACTION_MOVE
 * with the view's screen rectangle, and onDragEnd on ACTION_UP or ACTION_CANCEL.
 */
package com.blahti.drag;

import android.view.WindowManager;

/**
 * Told when a drag of a {@link DragController} starts, moves and ends.
 */
public interface DragListener {

	void onDragStart(DragSource source, Object info, DragController.DragBehavior dragBehavior);

	/**
	 * Called on every move of the dragged view.
	 * 
	 * @param layout the dragged view's place on screen (x, y, width, height)
	 */
	void onDraging(WindowManager.LayoutParams layout);

	void onDragEnd();
}
