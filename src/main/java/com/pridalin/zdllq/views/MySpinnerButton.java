/*
 * A Button that works like a spinner. It shows the current item's text, and a click opens a
 * MyPopSpinnerBuilder drop-down anchored below it. Picking a row updates the text and
 * selectedPosition, then forwards the position to onItemClickListener. Items come from the
 * "entries" XML attribute, from the String[] constructor or from setItems, and "default_index"
 * chooses the initial text. setSelection changes the selection in code and only calls the listener
 * when asked to, passing a null DialogInterface.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pridalin.zdllq.R;

/**
 * 类spinner控件，功能上是提供类似风格的下拉框供选择
 * 支持设置一个TextArray数组属性做数据
 * 还能在DIalog点击的回调中获得点击item的位置信息。
 * 支持默认选中某个位置（参考其xml parser）。
 * setSelection(int)选中某个位置，不回调OnItemClickListener。
 * setSelection(int,boolean)选中某个位置，可以选择是否回调OnItemClickListener。
 *
 */
public class MySpinnerButton extends Button {
    private Context context;
    private CharSequence[] mData;
    /**
     * Receives the popup's builder as the DialogInterface when a row is tapped, but null when it
     * is called through setSelection(index, true).
     */
    DialogInterface.OnClickListener onItemClickListener;
    /**
     * Defaults to 0 and may be overwritten from XML without a range check; every use of it as an
     * index is guarded.
     */
    private int selectedPosition = 0;// 默认选中

    public MySpinnerButton(Context context) {
        super(context);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
    }

    public MySpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    public MySpinnerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOnClickListener(new MySpinnerButtonOnClickListener());
        initAttr(attrs);
    }

    public MySpinnerButton(Context context, String[] mData) {
        super(context);
        this.context = context;
        this.mData = mData;
        setOnClickListener(new MySpinnerButtonOnClickListener());
    }

    /**
     * 获取选中的位置
     *
     * @return
     */
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * 设置默认的选中位置，不回调OnItemClickListener
     *
     * @param index
     */
    public void setSelection(int index) {
        setSelection(index, false);
    }

    /**
     * 设置默认的选中位置
     *
     * @param index
     * @param isPerformClickListener 是否回调OnItemClickListener
     */
    public void setSelection(int index, boolean isPerformClickListener) {
        // An index outside the data, or missing data, is ignored without changes; with 3 items,
        // index 3 leaves both the text and the position as they were.
        if (mData != null && index >= 0 && index < mData.length) {
            selectedPosition = index;
            setText(mData[selectedPosition]);
            if (isPerformClickListener && onItemClickListener != null) {
                // No popup exists here, so the listener gets null for its DialogInterface.
                onItemClickListener.onClick(null, index);
            }
        }
    }

    /**
     * 根据具体的item名称设置选择
     *
     * @param item
     */
    public void setSelectItem(String item) {
        if (mData != null) {
            for (int i = 0; i < mData.length; i++) {
                // Selects the first matching entry through setSelection(i), so the listener is not
                // called; with no match nothing changes.
                if (mData[i].equals(item)) {
                    setSelection(i);
                    return;
                }
            }
        }
    }

    private void initAttr(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.custom_entries:
                    mData = a.getTextArray(attr);
                    break;
                case R.styleable.custom_default_index:
                    selectedPosition = a.getInt(attr, selectedPosition);
                    break;
            }
        }

        // Applies the default only when the button has no text of its own, so text set in XML is
        // kept; both attributes have already been read at this point, whatever their order.
        if ((getText() == null || getText().length() == 0) && mData != null && selectedPosition >= 0
                && selectedPosition < mData.length) {
            setText(mData[selectedPosition]);
        }
        a.recycle();
    }

    class MySpinnerButtonOnClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            // A new builder anchored to this button is made on every click, so the list drops down
            // below it.
            MyPopSpinnerBuilder popSpinnerBuilder = new MyPopSpinnerBuilder(getContext(), MySpinnerButton.this);

            MyPopSpinnerBuilder.MySpinnerDropDownItems mSpinnerDropDrownItems = popSpinnerBuilder.setItems(mData, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    // The button's own state is updated before the user's listener runs, so the
                    // listener sees the new selection.
                    setText(mData[position]);
                    selectedPosition = position;
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(dialogInterface, position);
                    }
                }

            }).create();
            mSpinnerDropDrownItems.show();
        }

    }

    /**
     * Leaves the current text and selectedPosition unchanged; call setSelection afterwards to show
     * an item from the new data.
     */
    public void setItems(String[] mData, DialogInterface.OnClickListener onItemClickListener) {
        this.mData = mData;
        this.onItemClickListener = onItemClickListener;
    }

    public void setItems(int dataId, DialogInterface.OnClickListener onItemClickListener) {
        mData = context.getResources().getStringArray(dataId);
        this.onItemClickListener = onItemClickListener;
    }

    public CharSequence[] getItems() {
        return mData;
    }

    public void setOnItemClickListener(DialogInterface.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
