/*
 * Moves a view under the finger by rewriting its left and top margins. startDrag records the
 * touch-down's raw position and the view's margins. Each later ACTION_MOVE sets the margins to
 * those start values plus the finger's raw travel, and ACTION_UP or ACTION_CANCEL ends the drag. A
 * non-null mDragView is the only drag state, and isDragging, onTouchEvent and the next startDrag
 * all read it.
 */
package com.blahti.drag;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Drags a view inside its parent by moving its left and top margins with the finger. The owner
 * starts a drag on a touch-down and passes the following touch events to
 * {@link #onTouchEvent(MotionEvent)}.
 */
public class DragController {

	/** How the dragged view follows the finger. */
	public enum DragBehavior {
		/** in both directions */
		FREE
	}

	private DragListener mListener;
	private View mDragView;
	private float mDownRawX, mDownRawY;
	private int mStartLeft, mStartTop;
	/**
	 * One instance is reused for every move, so a listener sees its fields change on the next
	 * move.
	 */
	private final WindowManager.LayoutParams mDragLayout = new WindowManager.LayoutParams();
	private final int[] mLocation = new int[2];

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public boolean isDragging() {
		return mDragView != null;
	}

	/**
	 * Starts dragging v, whose layout params must be margin params.
	 * 
	 * @param ev the touch-down on v
	 * @return false when the source allows no drag now
	 */
	public boolean startDrag(View v, DragSource source, Object info, DragBehavior behavior,
			MotionEvent ev) {
		if (!source.allowDrag()) {
			return false;
		}
		// When v's params are not margin params, this throws ClassCastException before any drag
		// state is set.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		mDragView = v;
		// Raw coordinates are screen-based, so they stay steady while the view moves.
		// View-relative ones would shift with every margin change.
		mDownRawX = ev.getRawX();
		mDownRawY = ev.getRawY();
		mStartLeft = lp.leftMargin;
		mStartTop = lp.topMargin;
		if (mListener != null) {
			mListener.onDragStart(source, info, behavior);
		}
		return true;
	}

	/**
	 * Moves the dragged view on ACTION_MOVE and ends the drag on ACTION_UP/ACTION_CANCEL.
	 * 
	 * @return whether a drag was going on
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mDragView
					.getLayoutParams();
			lp.leftMargin = mStartLeft + (int) (ev.getRawX() - mDownRawX);
			lp.topMargin = mStartTop + (int) (ev.getRawY() - mDownRawY);
			mDragView.setLayoutParams(lp);
			if (mListener != null) {
				mDragView.getLocationOnScreen(mLocation);
				// getLocationOnScreen still gives the place from the last layout, so the margin
				// change that is not yet laid out is added. For example, screen x 500, left 100
				// and new margin 130 give x 530.
				mDragLayout.x = mLocation[0] + lp.leftMargin - mDragView.getLeft();
				mDragLayout.y = mLocation[1] + lp.topMargin - mDragView.getTop();
				mDragLayout.width = mDragView.getWidth();
				mDragLayout.height = mDragView.getHeight();
				mListener.onDraging(mDragLayout);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared before onDragEnd, so the listener already sees isDragging return false.
			mDragView = null;
			if (mListener != null) {
				mListener.onDragEnd();
			}
			break;
		}
		return true;
	}
}
