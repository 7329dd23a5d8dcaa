/*
 * An ImageView that draws its content scaled by sx and sy around the pivot (px, py) set through
 * scale(). setImagePath loads a bitmap from a file and skips the load when the path is the same as
 * last time.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    private String lastPath;

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All four start at 0, and a 0 factor collapses the drawing, so scale() must be called before
	 * anything is visible.
	 */
	private float sx;
	private float sy;
	private int px;
	private int py;

	public void scale(float sx, float sy, int px, int py) {
		// Unchanged values skip the invalidate and the redraw it would trigger.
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
	protected void onDraw(Canvas canvas) {
		// Scaling before super.onDraw transforms the image drawing; sx=0.5 about (100,0) halves
		// the width toward x=100.
		canvas.scale(sx, sy, px, py);
		super.onDraw(canvas);
	}


	public void setImagePath(String path) {
		if (path != null && path.equals(lastPath)) {
			return;
		}
		lastPath = path;
		Bitmap bm = null;
		if (path != null) {
			try {
				bm = BitmapFactory.decodeFile(path);
			} catch (Exception e) {
			}
		}
		// A null bitmap, from a null path or a failed decode, clears the image.
		setImageBitmap(bm);
	}
}
