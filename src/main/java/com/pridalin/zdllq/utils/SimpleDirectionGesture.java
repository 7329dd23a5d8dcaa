/*
 * Feeds each touch event of a view to a GestureDetector whose onFling reduces the fling velocity
 * to one of four directions and calls the abstract onFling. The listener must still be installed
 * with setOnTouchListener; the view given to the constructor only supplies the context.
 */
package com.pridalin.zdllq.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports flings on a view by direction. Directions run clockwise from
 * up: 0 = up, 1 = right, 2 = down, 3 = left (the main axis of the fling velocity decides).
 * <p>
 * Taps are not consumed, so the view's OnClickListener still fires. A fling consumes the
 * touch-up and cancels the view's own press, so a fling never also clicks.
 */
public abstract class SimpleDirectionGesture implements View.OnTouchListener {

	private final GestureDetector detector;

	public SimpleDirectionGesture(View view) {
		detector = new GestureDetector(view.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							float velocityY) {
						int direction;
						// Equal speeds on both axes count as vertical. Screen y grows downward, so
						// positive velocityY means down. Example: velocityX -1200 and velocityY
						// 300 give 3 (left).
						if (Math.abs(velocityX) > Math.abs(velocityY)) {
							direction = velocityX > 0 ? 1 : 3;
						} else {
							direction = velocityY > 0 ? 2 : 0;
						}
						SimpleDirectionGesture.this.onFling(direction);
						return true;
					}
				});
	}

	/**
	 * Called after a fling on the view.
	 *
	 * @param direction 0 up, 1 right, 2 down, 3 left
	 */
	public abstract void onFling(int direction);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every other callback of the listener keeps its false default, so a handled up event
		// means onFling just ran.
		boolean flung = detector.onTouchEvent(event);
		if (flung && event.getActionMasked() == MotionEvent.ACTION_UP) {
			// let the view drop its pressed state without performing a click
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// Returning false leaves all other events to the view, which keeps its own press and click
		// handling.
		return false;
	}
}
