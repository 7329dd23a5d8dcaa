/*
 * A scalable frame that shows a cached page screenshot filling the view, with a top bar inflated
 * from fragment_topbar laid over it. setTitle fills in the address text and the window-name text
 * in that bar. setImagePath loads a bitmap from a file, and when no bitmap is available the theme
 * background color is shown instead. Because ScaleableFrameLayout scales in drawChild, the image
 * and the bar are scaled together.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;

/**
 * 用来显示cache的试图，需要提供一个path给他，显示该path图片，和tabindex窗口的名称
 *
 */
public class PageCacheView extends ScaleableFrameLayout {

    PageImage imageView;
    View titleView;

    public PageCacheView(Context context) {
        super(context);
        init();
    }

    public PageCacheView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageCacheView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The image is added before the title bar, so the bar is drawn on top of it.
     */
    private void init() {
        imageView = new PageImage(getContext());
        addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        titleView = View.inflate(getContext(), R.layout.fragment_topbar, null);
        FrameLayout.LayoutParams titleViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        addView(titleView, titleViewParams);
    }

    /**
     * @param text   地址栏按钮上显示的文字
     * @param window tab窗口的名称
     */
    public void setTitle(String text, String window) {
        TextView tv = (TextView) titleView.findViewById(R.id.topbar_address_but);
        tv.setText(text);
        tv = (TextView) titleView
                .findViewById(R.id.topbar_window_name_tv);
        // Uses the bar's bottom padding as the common value. With a bottom padding of 8, hiding
        // the name gives 8,8,8,8 and showing it gives 8,0,8,8.
        int padding = ((ViewGroup) tv.getParent()).getPaddingBottom();
        if (TextUtils.isEmpty(window)) {
            tv.setVisibility(View.GONE);
            ((ViewGroup) tv.getParent()).setPadding(padding, padding, padding,
                    padding);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(window);
            ((ViewGroup) tv.getParent()).setPadding(padding, 0, padding, padding);
        }
    }

    public void setImagePath(String path) {
        imageView.setImagePath(path);
    }

    class PageImage extends ImageView {
        private String lastPath;

        public PageImage(Context context) {
            super(context);
            // FIT_XY stretches the screenshot to the view's size and ignores its aspect ratio.
            setScaleType(ScaleType.FIT_XY);
        }

        public void setImagePath(String path) {
            // A repeat of the same non-null path skips decoding, even if the file has changed; a
            // null path is always processed.
            if (path != null && path.equals(lastPath)) {
                return;
            }
            lastPath = path;
            Bitmap bm = null;
            if (path != null) {
                try {
                    // decodeFile returns null when it cannot decode, and any exception is
                    // swallowed, so both cases lead to the fallback below.
                    bm = BitmapFactory.decodeFile(path);
                } catch (Exception e) {
                }
            }
            if (bm == null) {
                setImageDrawable(null);
                // With no bitmap, the image is cleared and the theme color fills the view.
                setBackgroundColor(SettingActivity.getThemeBgColor());
            } else {
                setImageBitmap(bm);
            }
        }
    }
}
