/*
 * Adapter listing the scripts of a ZDScriptManager. It uses the manager last passed to
 * notifyDataSetChanged(manager), or else the activity's showing window's manager, looked up on
 * every call. Each row comes from script_list_item, shows its 1-based position in text1, and gets
 * a freshly built info view at index 0. A reused row has its old info view recycled and removed
 * first.
 */
package com.pridalin.zdllq.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.VerticalLayout;
import com.pridalin.zdllq.script.RunnableScript;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptManager;

import java.util.Random;

public class ScriptListAdpter extends BaseAdapter {
	ZDScriptManager zdScriptManager;
	
	Random random = new Random();
	MainActivityZDLLQ activity;
	/**
	 * Passing null to notifyDataSetChanged(manager) returns the adapter to following the showing
	 * window.
	 */
	private ZDScriptManager getShowingScriptManger(){
		return zdScriptManager==null?
				activity.getShowingWindow().getScriptManager():
					zdScriptManager;
	}
	public void notifyDataSetChanged(ZDScriptManager zdScriptManager) {
		this.zdScriptManager = zdScriptManager;
		notifyDataSetChanged();
	}
	public ScriptListAdpter(MainActivityZDLLQ activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return getShowingScriptManger().size();
	}

	@Override
	public RunnableScript getItem(int position) {
		return getShowingScriptManger().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ZDScript script = getItem(position);
		FrameLayout row =  recycleConvertView(convertView);
		
		//id
		((TextView)row.findViewById(android.R.id.text1)).setText((position+1)+"");
		
		VerticalLayout infoView = script.creatInfoView(parent.getContext(), getShowingScriptManger());
		// Tagged so recycleConvertView can find and remove this view when the row is reused.
		infoView.setId(R.id.scriptListItemContent);
		// At index 0 the info view is drawn first in the frame, beneath the number label.
		row.addView(infoView, 0,params);
		return row;
	}
	private FrameLayout recycleConvertView(View convertView) {
		// A convertView is reused only if it is a FrameLayout holding text1; otherwise a new row
		// is inflated.
		if (convertView != null && 
				convertView instanceof FrameLayout && 
				convertView.findViewById(android.R.id.text1)!=null) {
			FrameLayout row = (FrameLayout)convertView;
			if(row.getChildCount()>0){
				VerticalLayout oldContent = (VerticalLayout)row.findViewById(R.id.scriptListItemContent);
				if(oldContent!=null){
					// The old content is handed to ZDScript.recycleVerticalLayout before
					// detaching, so only one info view stays in the row.
					ZDScript.recycleVerticalLayout(oldContent, true);
					row.removeView(oldContent);
				}
			}
			return row;
		}else{
			return (FrameLayout) FrameLayout.inflate(activity, R.layout.script_list_item, null);
		}
			
	}

	/**
	 * Shared by every row: full width, wrapped height, centred.
	 */
	private static FrameLayout.LayoutParams params = 
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
}
