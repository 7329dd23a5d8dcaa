/*
 * Builds a popup list of text items and shows it either relative to an anchor view or at a fixed
 * point inside a parent view, then reports the tapped row to a DialogInterface.OnClickListener.
 * The constructor chosen decides the placement mode, and setItems and setForceShowWithCoordinate
 * fill in the builder's fields. create() then builds a MySpinnerDropDownItems that reads those
 * fields directly and sizes itself once in its constructor, so the items must be set before
 * create(). show() is called on the created popup, and the builder's cancel/dismiss only have an
 * effect after create() has run.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridalin.zdllq.R;
import com.pridalin.zdllq.utils.MyUtils;

/**
 * 创建弹框的建造类.
 * 可以弹出类似Android下拉列表风格的下拉框LIst，可以针对一个view下拉或者基于一个坐标系点
 *
 */
public class MyPopSpinnerBuilder implements DialogInterface {

    /**
     * Only consulted when anchor is null, which is the case for the two coordinate constructors.
     */
    private View parent;
    private Point coordinate;
    private View anchor;
    private Context context;
    private CharSequence[] items;
    private OnClickListener listener;
    /**
     * Only used when an anchor is set; false means the popup drops down below the anchor.
     */
    private boolean forceShowWithCoordinate;

    /**
     * 针对某个view去弹出下拉列表
     *
     * @param context
     * @param anchor
     */
    public MyPopSpinnerBuilder(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    /**
     * 针对某个坐标弹出下拉列表
     *
     * @param context
     * @param parent
     * @param coordinate
     */
    public MyPopSpinnerBuilder(Context context, View parent, Point coordinate) {
        this.context = context;
        this.parent = parent;
        this.coordinate = coordinate;
    }

    /**
     * 针对某个坐标弹出下拉列表
     *
     * @param context
     * @param parent
     * @param x
     * @param y
     */
    public MyPopSpinnerBuilder(Context context, View parent, int x, int y) {
        this(context, parent, new Point(x, y));
    }

    /**
     * 设置items
     *
     * @param itemsRes
     * @param listener
     * @return
     */
    public MyPopSpinnerBuilder setItems(int itemsRes, OnClickListener listener) {
        // Resolves the string-array resource and delegates, so both overloads end in the same
        // state.
        return setItems(context.getResources().getStringArray(itemsRes), listener);
    }

    /**
     * 设置items
     *
     * @param items
     * @param listener
     * @return
     */
    public MyPopSpinnerBuilder setItems(CharSequence[] items, OnClickListener listener) {
        this.items = items;
        this.listener = listener;
        return this;
    }

    /**
     * 在锚点显示时是否强制显示在anchor view在窗口中的坐标位置.true表示显示在该坐标点.否则显在anchor view 正下方
     *
     * @param force
     * @return
     */
    public MyPopSpinnerBuilder setForceShowWithCoordinate(boolean force) {
        forceShowWithCoordinate = force;
        return this;
    }

    /**
     * Null until create() runs; dismiss() and cancel() do nothing before then.
     */
    private MySpinnerDropDownItems mySpinner;

    /**
     * Each call builds a new popup from the current items, anchor and listener and replaces the
     * one that dismiss() will close.
     */
    public MySpinnerDropDownItems create() {
        mySpinner = new MySpinnerDropDownItems(context);
        return mySpinner;
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // Guard makes dismiss a no-op if create() was never called.
        if (null != mySpinner) mySpinner.dismiss();
    }

    /**
     * 自定义的下拉列表
     */
    public class MySpinnerDropDownItems extends PopupWindow {

        /**
         * Content view of the popup; its adapter is backed by the builder's items array.
         */
        private ListView mListView;

        public MySpinnerDropDownItems(Context context) {
            super(context);
            //背景
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popwindow_bg));
        /*ListView*/
            mListView = new ListView(context);
            mListView.setFooterDividersEnabled(false);
            mListView.setHeaderDividersEnabled(false);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            //ListView内容
            if (null == items) items = new String[]{"please Set Data"};
            MyAdapter myAdapter = new MyAdapter();
            mListView.setAdapter(myAdapter);
            //设置分割线
            mListView.setDivider(context.getResources().getDrawable(R.color.common_graycolor_div));
            mListView.setDividerHeight(1);

            mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mListView.setOnItemClickListener(new MyListViewOnItemClickedListener());

            // Picks the longest text with a default TextPaint; the result only chooses which row
            // to measure, because the real size comes from measuring that row's styled view below.
            // Example: items "A" and "Long" select index 1.
            float textWidth = 0.0f;
            int textWidthIndex = 0;
            TextPaint tp = new TextPaint();
            for (int i = 0; i < items.length; i++) {
                float width = tp.measureText(items[i].toString());
                if (width > textWidth) {
                    textWidth = width;
                    textWidthIndex = i;
                }
            }
            // Builds the widest row through the adapter and measures it with no size limit, giving
            // its natural width and height including the adapter's padding.
            View view = myAdapter.getView(textWidthIndex, null, mListView);
            int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(wSpec, wSpec);
            int spinnerWidth = view.getMeasuredWidth();//text view textWidth
            int spinnerHeight = view.getMeasuredHeight();//text view textHeight
            // Each row adds one divider, so 3 rows of 40px with a 1px divider give (40+1)*3 =
            // 123px.
            int listViewHeightLast = mListView.getDividerHeight() + spinnerHeight;
            int dorpdownHeight = listViewHeightLast * items.length;
        /*background need*/
            Rect padding = new Rect();
            // Adds the background drawable's own insets so the list is not cut off by the frame.
            getBackground().getPadding(padding);
            spinnerWidth += padding.left + padding.right;
            dorpdownHeight += padding.top + padding.bottom;
        /*max height*/
            if (null != anchor) {
                int maxHeight = getMaxAvailableHeight(anchor, -padding.top);
                dorpdownHeight = Math.min(dorpdownHeight, maxHeight);
            }
            // Adds 20% slack to the measured width, e.g. 100px becomes 120px.
            setWidth((int) (spinnerWidth * 1.2f));
            setHeight(dorpdownHeight);
            setContentView(mListView);
            mListView.setFocusable(true);
            mListView.setFocusableInTouchMode(true);
            // Outside touches and focus let the popup receive key events and close when the user
            // taps elsewhere.
            setOutsideTouchable(true);
            setFocusable(true);
        }

        class MyAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public CharSequence getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one; styling is applied only to newly created
                // TextViews.
                TextView textView = null != convertView ? (TextView) convertView : null;
                if (null == textView) {
                    //可点击项
                    textView = new TextView(context);
                    textView.setBackgroundResource(R.drawable.btn_bg_blackbg);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(16);
                    textView.setGravity(Gravity.CENTER);
                    float dpi = context.getResources().getDisplayMetrics().density;
                    // Padding is 8dp vertically and 16dp horizontally, e.g. 16px and 32px at
                    // density 2.
                    int padding = (int) (8 * dpi);
                    textView.setPadding(padding * 2, padding, padding * 2, padding);
                }
                textView.setText(getItem(position));
                return textView;
            }
        }

        class MyListViewOnItemClickedListener implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Closes the popup before the callback, and passes the builder as the
                // DialogInterface so the listener can call dismiss() on it.
                MySpinnerDropDownItems.this.dismiss();
                if (null != listener) {
                    listener.onClick(MyPopSpinnerBuilder.this, position);
                }
            }
        }

        /**
         * Does nothing if already showing. Anchor mode takes priority; with neither an anchor nor
         * a parent plus coordinate, nothing is shown. The soft keyboard is hidden first.
         */
        public void show() {
            if (!isShowing()) {
                if (null != anchor) {
                    MyUtils.hideKeyBoard(context, anchor);
                    if (forceShowWithCoordinate) {
                        int[] location = new int[2];
                        anchor.getLocationInWindow(location);
                        // Uses the anchor's window position as the popup's top-left, so the list
                        // covers the anchor instead of appearing below it.
                        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
                    } else {
                        showAsDropDown(anchor);
                    }
                } else if (null != parent && null != coordinate) {
                    MyUtils.hideKeyBoard(context, parent);
                    showAtLocation(parent, Gravity.NO_GRAVITY, coordinate.x, coordinate.y);
                }
            }
        }
    }
}
