/*
 * A plain View used as a dimming overlay. It is shown with a fade-in alpha animation and hidden
 * with a fade-out that sets it GONE once the animation ends.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 菜单和窗口列表后面的半透明遮罩，淡入时显示，淡出后隐藏(GONE)
 */
public class ShadowView extends View {

	private static final int DURATION = 300;
	/** 没有在布局中指定背景时使用的遮罩颜色 */
	private static final int DEFAULT_COLOR = 0x80000000;

	public ShadowView(Context context) {
		super(context);
		init();
	}

	public ShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShadowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs after the superclass constructor has applied the layout attributes, so a background
	 * from XML is kept and only a missing one gets the default color.
	 */
	private void init() {
		if (getBackground() == null) {
			setBackgroundColor(DEFAULT_COLOR);
		}
	}

	public void fadeIn() {
		// Skips only when already shown and not animating; during a fade-out the animation is
		// cleared and the fade-in starts again from transparent.
		if (getVisibility() == View.VISIBLE && getAnimation() == null) {
			return;
		}
		clearAnimation();
		setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(DURATION);
		startAnimation(anim);
	}

	public void fadeOut() {
		// A view that is already INVISIBLE or GONE is left alone.
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		clearAnimation();
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(DURATION);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is set GONE only after the animation ends, so the fade stays visible
				// until then.
				setVisibility(View.GONE);
			}
		});
		startAnimation(anim);
	}
}
