/*
 * An ImageButton that, on click, opens a MyPopSpinnerBuilder list anchored to itself and passes
 * the tapped position straight to the stored listener. Items come from the "entries" XML attribute
 * or from setItems. Unlike MySpinnerButton, it keeps no selected position and never changes its
 * own look. setShowWithCoordinate chooses between covering the button and dropping down below it.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pridalin.zdllq.R;

/**
 * 类spinner控件，功能上是提供类似风格的下拉框供选择
 * 支持设置一个TextArray数组属性做数据
 * 还能在DIalog点击的回调中获得点击item的位置信息。
 *
 */
public class MySpinnerImageButton extends ImageButton {

    private Context context;
    /**
     * False by default, so the list appears below the button.
     */
    private boolean showWithCoordinate;
    private CharSequence[] mData;
    /**
     * Passed to the builder unchanged; on a tap it receives the builder as the DialogInterface and
     * the row position.
     */
    DialogInterface.OnClickListener listener;

    public MySpinnerImageButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
    }

    public MySpinnerImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    public MySpinnerImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    /**
     * Reads only the "entries" attribute; other custom attributes are ignored.
     */
    private void initAttr(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.custom_entries:
                    mData = a.getTextArray(attr);
                    break;
            }
        }
        a.recycle();
    }

    /**
     * 弹出时是否强制显示在本按钮在窗口中的坐标位置.true表示显示在该坐标点.否则显在按钮正下方
     *
     * @param forceCoordinate
     */
    public void setShowWithCoordinate(boolean forceCoordinate) {
        this.showWithCoordinate = forceCoordinate;
    }

    class MySpinnerButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            MyPopSpinnerBuilder popSpinnerBuilder = new MyPopSpinnerBuilder(getContext(), MySpinnerImageButton.this);
            // setItems must come before create(), because the popup sizes itself from the items
            // while being built; null data shows a single placeholder row.
            popSpinnerBuilder.setItems(mData, listener).setForceShowWithCoordinate(showWithCoordinate).create().show();
        }

    }

    public void setItems(String[] mData, DialogInterface.OnClickListener listener) {
        this.mData = mData;
        this.listener = listener;
    }

    public void setItems(int dataId, DialogInterface.OnClickListener listener) {
        mData = context.getResources().getStringArray(dataId);
        this.listener = listener;
    }

    public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

}
