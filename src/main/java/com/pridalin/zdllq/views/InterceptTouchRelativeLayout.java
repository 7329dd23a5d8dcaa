/*
 * A RelativeLayout with one flag: while the flag is set, the layout takes every touch event away
 * from its children and consumes it. While the flag is clear, it behaves like a plain
 * RelativeLayout.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 可以拦截并吞掉全部触摸事件的RelativeLayout，例如在隐藏动画期间不让子View响应
 */
public class InterceptTouchRelativeLayout extends RelativeLayout {

	private boolean isIntercept = false;

	public InterceptTouchRelativeLayout(Context context) {
		super(context);
	}

	public InterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param isIntercept true时拦截并消费所有触摸事件
	 */
	public void setIsIntercept(boolean isIntercept) {
		this.isIntercept = isIntercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting sends the rest of the gesture to this layout's onTouchEvent, and a child
		// already being touched receives ACTION_CANCEL.
		return isIntercept || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true also claims ACTION_DOWN, so touches do not reach views behind the layout
		// either.
		return isIntercept || super.onTouchEvent(event);
	}
}
