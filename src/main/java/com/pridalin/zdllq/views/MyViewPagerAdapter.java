/*
 * Serves pages from a caller-owned list of views; each view is both the page and the key object
 * the pager tracks.
 */
package com.pridalin.zdllq.views;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 以固定的View列表作为页面的PagerAdapter，第i页就是列表中的第i个View
 */
public class MyViewPagerAdapter extends PagerAdapter {

	private final ArrayList<View> views;

	public MyViewPagerAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// The list's own view is added, and a view has only one parent, so destroyItem must remove
		// it before that position is instantiated again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself.
		return view == object;
	}
}
