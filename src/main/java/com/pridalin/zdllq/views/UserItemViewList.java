/*
 * Abstract vertical list of item views that subclasses create. Each item sits in a horizontal row
 * with a delete button, above a final add button. Construction adds one item and then the add
 * button, and each later row goes just before that button. The add button therefore always stays
 * last, and getAllItems skips it. onCreateNewItem runs during the superclass constructor, so a
 * subclass implementation cannot rely on its own fields being initialised yet.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

import java.util.ArrayList;

public abstract class UserItemViewList extends LinearLayout {
	/**
	 * One shared instance for every item view: zero width with weight 1, so the item fills the row
	 * beside its delete button.
	 */
	LinearLayout.LayoutParams param = new LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT,1f);
	public UserItemViewList(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		
		TextView addBtn = new TextView(context);
		addBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add, 0, 0, 0);
		addBtn.setCompoundDrawablePadding((int)MyApp.convertDpi(10));
		
		addBtn.setBackgroundResource(R.drawable.common_border_on_blackbg);
		addBtn.setTextSize(16);
		addBtn.setTextColor(Color.WHITE);
		int p = (int)MyApp.convertDpi(5);
		addBtn.setPadding(4 * p, p, 4 * p, p);
		addBtn.setGravity(Gravity.CENTER);
		addBtn.setText(R.string.Commons_Add);
		addBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAItem(onCreateNewItem());
			}
		});
		// Runs while the list is still empty, so addAItem's index getChildCount() - 1 is -1, which
		// addView treats as append.
		addAItem(onCreateNewItem());
		this.addView(addBtn, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}
	/**
	 * Returning null adds no row.
	 */
	protected abstract View onCreateNewItem();
	private void addAItem(View view){
		if (view != null) {
			final LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER);

			linearLayout.addView(view,
					param);

			ImageButton deleteBtn = new ImageButton(getContext());
			deleteBtn.setImageResource(R.drawable.icon_delete);
			deleteBtn.setBackgroundResource(R.drawable.btn_bg_blackbg);

			deleteBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the whole row, item view and delete button together.
					UserItemViewList.this.removeView(linearLayout);
					UserItemViewList.this.requestFocus();
				}
			});

			linearLayout.addView(deleteBtn,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// Inserts before the add button; with two rows and the button present, the count is 3
			// and the new row goes to index 2.
			UserItemViewList.this.addView(linearLayout, getChildCount() - 1);
			
			UserItemViewList.this.requestFocus();
		}
	}
	/**
	 * Returns the item views in on-screen order, each taken as child 0 of its row.
	 */
	public ArrayList<View> getAllItems(){
		ArrayList<View> views = new ArrayList<>();
		int childCount = getChildCount();
		// Stops one short of the end to skip the add button, the only child that is not a row.
		for (int i = 0; i < childCount-1; i++) {
			views.add(((LinearLayout)getChildAt(i)).getChildAt(0));
		}
		return views;
	}
}
