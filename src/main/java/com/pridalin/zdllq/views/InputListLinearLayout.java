/*
 * A vertical list of numbered text input rows with an "add" button kept as the last child. Rows
 * are inserted before that button and removed either by their own delete button or by
 * changeInputListSize, and every change renumbers all rows. Each row's EditText is tagged with its
 * label text, so the tags always follow the current order. One row is added at construction.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

public class InputListLinearLayout extends LinearLayout {
    public InputListLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public InputListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TextView tv = new TextView(context);
        Drawable drawable = context.getResources().getDrawable(R.drawable.icon_add);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv.setCompoundDrawables(drawable, null, null, null);
        tv.setCompoundDrawablePadding((int) MyApp.convertDpi(10));
        tv.setBackgroundResource(R.drawable.common_border_on_blackbg);
        tv.setTextSize(16);
        tv.setTextColor(Color.WHITE);
        int p = (int) MyApp.convertDpi(5);
        tv.setPadding(p * 4, p, p * 4, p);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.add_a_input);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAInputList();
            }
        });

        // The add button is added before any row, and every row is inserted in front of it, so it
        // stays the last child.
        addView(tv, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addAInputList();
    }

    private void addAInputList() {
        // The child count equals the row count plus one for the button, so this asks for exactly
        // one more row.
        changeInputListSize(getChildCount());
    }

    //设置输入行数
    public void changeInputListSize(int count) {
        // One is subtracted for the add button to get the number of rows.
        int realCount = getChildCount() - 1;
        if (realCount != count) {
            if (realCount < count) {
                while (realCount < count) {
                    // Inserting at index realCount places the row just before the button; with two
                    // rows, childCount is 3 and the new row goes in at index 2.
                    addView(new InputListLine(getContext()), realCount);
                    realCount = getChildCount() - 1;
                }
            } else {
                while (realCount > count) {
                    // Index realCount - 1 is the last row before the button, so shrinking drops
                    // rows from the end.
                    removeViewAt(realCount - 1);
                    realCount = getChildCount() - 1;
                }
            }
            // Renumbering runs only when the size actually changed.
            refreshAllChild();
        }
    }

    private void removeInputListLine(InputListLine inputListLine) {
        removeView(inputListLine);
        // After a middle row goes, the rows after it move up one index and are relabeled, so
        // "input3" becomes "input2".
        refreshAllChild();
    }

    private void refreshAllChild() {
        int childCount = getChildCount();
        View view;
        for (int i = 0; i < childCount; i++) {
            view = getChildAt(i);
            // The add button is not an InputListLine and is skipped.
            if (view instanceof InputListLine) {
                ((InputListLine) view).refreshTv();
            }
        }
    }

    class InputListLine extends LinearLayout
    implements View.OnClickListener {

        TextView tv;
        EditText et;
        public InputListLine(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            tv = new TextView(context);
            tv.setTextColor(Color.WHITE);
            addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            et = new EditText(context);
            et.setBackgroundResource(android.R.drawable.editbox_background);
            // Zero width with weight 1 makes the edit box take the space left between the label
            // and the delete button.
            addView(et, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageButton ib = new ImageButton(context);
            ib.setImageResource(R.drawable.icon_delete);
            ib.setBackgroundResource(R.drawable.btn_bg_blackbg);
            ib.setOnClickListener(this);
            addView(ib, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private int getIndexOfParent() {
            // A row not yet attached reports index 0, so it would be labeled as the first input.
            return getParent() == null ? 0 :
            ((ViewGroup) getParent()).indexOfChild(this);
        }

        private void refreshTv() {
            // The label is the "input" string followed by the one-based position, e.g. index 0
            // gives "input1".
            tv.setText(getContext().getString(R.string.input) + (getIndexOfParent() + 1));
            // The tag copies the label text exactly, so it stays in step with the row's current
            // number.
            et.setTag(tv.getText().toString());
        }

        @Override
        public void onClick(View v) {
            removeInputListLine(this);
        }
    }
}
