/*
 * A FrameLayout that draws each child scaled by sx and sy around the pivot (px, py) set through
 * scale(), and scales its own onDraw the same way. In the layout editor, children are drawn
 * without any scaling.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ScaleableFrameLayout extends FrameLayout{

	public ScaleableFrameLayout(Context context) {
		super(context);
	}

	public ScaleableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScaleableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All four start at 0, so children collapse to nothing until scale() is called, except in edit
	 * mode.
	 */
	private float sx;
	private float sy;
	private int px;
	private int py;

	public void scale(float sx, float sy, int px, int py) {
		if (this.sx == sx && this.sy == sy && this.px == px && this.py == py) {
			return;
		}
		this.sx = sx;
		this.sy = sy;
		this.px = px;
		this.py = py;
		this.invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean editMode = this.isInEditMode();
		// The editor preview skips the transform, so the layout stays visible even though the
		// values are still 0.
		if (editMode) {
			return super.drawChild(canvas, child, drawingTime);
		}
		// Saving and restoring around each child keeps the scale from building up; without it, 0.5
		// applied to two children would become 0.25 for the second.
		int state = canvas.save();
		canvas.scale(sx, sy, px, py);
		boolean r = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(state);
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Unlike drawChild, this scale is applied without saving or restoring the canvas.
		canvas.scale(sx, sy, px, py);
		super.onDraw(canvas);
	}
}
