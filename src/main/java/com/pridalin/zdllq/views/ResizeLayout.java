/*
 * A RelativeLayout that forwards every size change, with the new and old width and height, to one
 * optional listener.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 尺寸变化时通知监听器的根布局，用来感知软键盘弹出和收起（需要adjustResize）
 */
public class ResizeLayout extends RelativeLayout {

	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mListener;

	public ResizeLayout(Context context) {
		super(context);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only the last listener set is called; null removes it.
	 */
	public void setOnResizeListener(OnResizeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first; on the first layout the old width and height arrive as 0.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onResize(w, h, oldw, oldh);
		}
	}
}
