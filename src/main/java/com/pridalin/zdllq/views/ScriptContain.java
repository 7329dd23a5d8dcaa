/*
 * Holds one optional script in a field and shows either its info view or a tap-to-add prompt.
 * Tapping opens EditScriptActivity with the script's text. The JSON it returns is parsed by
 * ZDScriptFactory and passed to setScript, which updates the container view and rebuilds the
 * content. A long press offers delete, copy and paste. These go through the static
 * ZDScriptFactory.CopyedScriptStr, so a script copied in one instance can be pasted into any
 * other.
 */
package com.pridalin.zdllq.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalin.zdllq.EditScriptActivity;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptContainView;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.utils.BasicDialogBuilder;

public class ScriptContain extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Null means the slot is empty; createScriptView then shows the prompt instead of an info
	 * view.
	 */
	protected ZDScript script;

	private ScriptContainView containView;
	
	public ZDScript getScript() {
		return script;
	}
	/**
	 * Must run after onCreateView, because containView is dereferenced here before refreshView's
	 * null check.
	 */
	public void setScript(ZDScript script) {
		this.script = script;
		containView.setScript(script);
		refreshView();
	}
	/**
	 * Clears every child, since this container only ever holds the single content view.
	 */
	private void refreshView() {
		if (containView != null) {
			containView.removeAllViews();
			containView.addView(createScriptView());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(containView==null){
			containView = new ScriptContainView(getActivity());
		}
		containView.addView(createScriptView());
		return containView;
	}
	public ScriptContain() {
	}
	/**
	 * Both branches get the border background and this fragment's click and long-click listeners,
	 * so an empty slot can also be tapped to add a script.
	 */
	private View createScriptView() {
		View v;
		if(script==null){
			TextView tv = new TextView(getActivity());
			tv.setText(R.string.click_to_script_could);

			tv.setTextColor(Color.WHITE);
			tv.setTextSize(14);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			tv.setLayoutParams(layoutParams);
			v = tv;
			v.setBackgroundResource(R.drawable.common_border_on_blackbg);
			// 6 dp in pixels via screen density; at density 2.0 this gives 12 px top and bottom
			// and 24 px left and right.
			int pa = (int) (6 * getResources().getDisplayMetrics().density);
			tv.setPadding(2 * pa, pa, 2 * pa, pa);
		}else{
			v = script.creatInfoView(getActivity(), 
					MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager());
			v.setBackgroundResource(R.drawable.common_border_on_blackbg);
		}
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		return v;
	}
	public static final int Request_EditScript = 2;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Request_EditScript:
				String str = data.getStringExtra(EditScriptActivity.Extra_ScriptJsonStr);
				if (str != null) {
					setScript(ZDScriptFactory.createScript(str));
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		// The dialog count sent is one more than the hosting activity's intent carries. If it
		// carries none, 1 is assumed, so the nested editor receives 2.
		startActivityForResult(
				new Intent(getActivity(), EditScriptActivity.class)
						.putExtra(EditScriptActivity.Extra_ScriptJsonStr, (script==null)?null:script.toString())
						.putExtra(EditScriptActivity.Extra_ScriptTypeLayoutResId, R.layout.script_add_click)
						.putExtra(EditScriptActivity.Extra_ScriptDialogCount, 
								getActivity().getIntent().getIntExtra(EditScriptActivity.Extra_ScriptDialogCount, 1)+1),
				Request_EditScript);
	}
	@Override
	public boolean onLongClick(View v) {
		if(script!=null){
			// The chosen array decides which indices can arrive: the paste entry at index 2 exists
			// only when a copied script string is present.
			new BasicDialogBuilder(getActivity()).setItems(
					ZDScriptFactory.CopyedScriptStr==null? 
					R.array.ScriptContain_LongClick:
						R.array.ScriptContain_LongClick_CanPaste,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0://删除
								setScript(null);
								break;
							case 1://复制
								// Stored as a string in a static field, so later pastes build a
								// new script from it rather than sharing this object.
								ZDScriptFactory.CopyedScriptStr = getScript().toString();
								break;
							case 2://粘贴
								setScript(ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
								break;
							default:
								break;
							}
						}
					}).create().show();
		}else if(ZDScriptFactory.CopyedScriptStr!=null){
			new BasicDialogBuilder(getActivity()).setItems(
					R.array.ScriptContain_LongClick_NoScriptPaste,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0://粘贴
								setScript(ZDScriptFactory.createScript(ZDScriptFactory.CopyedScriptStr));
								break;
							default:
								break;
							}
						}
					}).create().show();
		}
		return true;
	}
}
