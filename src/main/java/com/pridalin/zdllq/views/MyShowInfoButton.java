/*
 * A Button that, on each click, opens a popup just below itself showing the text read from the
 * custom "info" XML attribute. The XML constructors read that attribute through initAttr, and
 * every constructor installs the click listener. The listener creates a fresh popup on every
 * click, which sets its width to two thirds of the screen and wraps its height to the text.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridalin.zdllq.R;

/**
 * 点击后在按钮下方弹出窗口，显示xml中info属性设置的说明文字
 *
 */
public class MyShowInfoButton extends Button {

    private Context context;
    /**
     * Stays null when the button is built in code or the attribute is absent, and the popup then
     * shows no text.
     */
    private String info;

    public MyShowInfoButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MyClickListener());
    }

    public MyShowInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MyClickListener());
        initAttr(attrs);
    }

    public MyShowInfoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOnClickListener(new MyClickListener());
        initAttr(attrs);
    }

    private void initAttr(AttributeSet attrs) {
        // Iterates only over the attributes actually present in the XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.custom_info:
                    info = a.getString(attr);
                    break;
            }
        }
        // Recycled once reading is done, because the TypedArray must not be used afterwards.
        a.recycle();
    }

    class MyClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {

            // A new popup is made on every click, so it is never already showing at this point.
            MySpinnerDropDownItems mSpinnerDropDrownItems = new MySpinnerDropDownItems(context);
            if (!mSpinnerDropDrownItems.isShowing()) {
                mSpinnerDropDrownItems.show();
            }
        }
    }

    /**
     * 定义一个内部类
     * 自定义弹出控件
     */

    class MySpinnerDropDownItems extends PopupWindow {

        public MySpinnerDropDownItems(Context context) {
            super(context);

            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setText(info);
            textView.setTextSize(14);
            float density = context.getResources().getDisplayMetrics().density;
            // 10dp padding on all sides, e.g. 20px at density 2.
            int padding = (int) (10 * density);
            textView.setPadding(padding, padding, padding, padding);
            //窗口宽度恰好等于屏幕宽度的 2/3
            setWidth(context.getResources().getDisplayMetrics().widthPixels * 2 / 3);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            setContentView(textView);
            // Focusable so the popup takes input focus while it is open.
            setFocusable(true);

            //背景
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popwindow_bg));
        }

        public void show() {
            showAsDropDown(MyShowInfoButton.this);
        }
    }

}
