/*
 * Shows a toast-like panel in the main activity's content, made of a message text plus a view
 * supplied by the caller, at the bottom right. It plays an animation and then hides. One static
 * layout is inflated on the first call and reused for every later one. Calls that arrive within
 * 100ms of the last accepted call are dropped.
 */
package com.pridalin.zdllq.views;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

public class MyToast{
    /**
     * Time of the last accepted call, used for the 100ms throttle.
     */
    private static long LastShowTime;

    private static LinearLayout layout;

    public static void show(String extra,View view) {
        // For example, calls at 0ms and 50ms show only the first one.
        if (System.currentTimeMillis() - LastShowTime < 100) {
            return;
        }
        LastShowTime = System.currentTimeMillis();
        // Only the first call inflates the layout and adds it to the activity, 165dp above the
        // bottom; later calls reuse that same layout.
        if (layout == null) {
            layout = (LinearLayout) View.inflate(MainActivityZDLLQ.getInstance(), R.layout.toast_layout, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
            params.bottomMargin = (int) MyApp.convertDpi(165);
            MainActivityZDLLQ.getInstance().addContentView(layout, params);
        } else {
            // Before the new view is added, the child at index 2 is removed, so repeated calls do
            // not keep stacking views once the layout has more than two children.
            if (layout.getChildCount() > 2) {
                layout.removeViewAt(2);
            }
            layout.setVisibility(View.VISIBLE);
        }
        TextView tv = (TextView) layout.findViewById(android.R.id.text1);
        tv.setText(extra);

        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams((int) MyApp.convertDpi(160), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The view must not already have a parent, or addView throws.
        layout.addView(view, viewParams);

        Animation show = AnimationUtils.loadAnimation(MainActivityZDLLQ.getInstance(), R.anim.toast);
        layout.startAnimation(show);
        show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden once the animation ends; the next call makes it visible again.
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
