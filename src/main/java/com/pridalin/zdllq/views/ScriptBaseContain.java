/*
 * Shows the current window's base parameter script as a clickable info view, with a button in the
 * bottom-right corner that switches between simple and detailed display. The script is not kept in
 * a field. Each access goes through getScript, which reads it from the showing window's script
 * manager and stores a default there first if none is set. Tapping the info view opens
 * EditScriptActivity, and the JSON it returns is turned back into a script and stored in the
 * manager. A long press offers a reset to the default. Child 0 of the container is always the info
 * view, which refreshView swaps out.
 */
package com.pridalin.zdllq.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridalin.zdllq.EditScriptActivity;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptContainView;
import com.pridalin.zdllq.script.BaseParam;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.utils.BasicDialogBuilder;

public class ScriptBaseContain extends Fragment implements View.OnClickListener, View.OnLongClickListener {

	private ScriptContainView containView;
	private TextView detailSimpleSwitchBtn;

	/**
	 * Replaces only child 0 so the toggle button, added after it, stays in place. The toggle then
	 * offers the opposite mode: in simple mode it reads as detailed display with a down arrow,
	 * otherwise as simple display with an up arrow. Before onCreateView has built the container,
	 * this does nothing.
	 */
	public void refreshView() {
		if (containView != null) {
			containView.removeViewAt(0);
			View v = createScriptView();
			containView.addView(v, 0);

			if (getScript().canShowSimple()) {
				detailSimpleSwitchBtn.setVisibility(View.VISIBLE);
				if (getScript().isShowSimple()) {

					detailSimpleSwitchBtn.setText(R.string.Commons_DetailShow);
					Drawable d = getResources().getDrawable(
							R.drawable.icon_arrow_bottom);
					detailSimpleSwitchBtn.setCompoundDrawablesWithIntrinsicBounds(
							d, null, null, null);
				} else {

					detailSimpleSwitchBtn.setText(R.string.Commons_SimpleShow);
					Drawable d = getResources().getDrawable(
							R.drawable.icon_arrow_top);
					detailSimpleSwitchBtn.setCompoundDrawablesWithIntrinsicBounds(
							d, null, null, null);
				}

			} else {
				detailSimpleSwitchBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Request code sent by onClick and matched in onActivityResult to recognise the edit screen's
	 * result.
	 */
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

					// 调节
					if (getScript().canShowSimple()
							&& !getScript().isShowSimple()) {
						// Clicking runs the toggle's listener, which flips the stored script to
						// simple mode and calls refreshView. If onCreateView has not built the
						// button yet, this step is skipped.
						if (detailSimpleSwitchBtn != null) {
							detailSimpleSwitchBtn.performClick();
						}
					}

				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only BaseParam results are stored in the manager; a script of any other type from the
	 * factory is dropped. It does not rebuild the view itself.
	 */
	private void setScript(ZDScript script) {
		if (script instanceof BaseParam) {
			MainActivityZDLLQ.getInstance().getShowingWindow()
					.getScriptManager().setBaseParam((BaseParam) script);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (containView == null) {
			containView = new ScriptContainView(getActivity());
		}
		// Added first so the info view sits at index 0, the slot refreshView replaces.
		containView.addView(createScriptView());

//		下层的简化显示按钮
		detailSimpleSwitchBtn = new TextView(getActivity());
		detailSimpleSwitchBtn.setTextSize(12);
		detailSimpleSwitchBtn.setTextColor(Color.WHITE);
		detailSimpleSwitchBtn.setBackgroundResource(R.drawable.btn_bg_blackbg);
		// 8 dp converted to pixels; the right padding is half of that and the bottom padding is
		// zero.
		int pa = (int) MyApp.convertDpi(8);
		detailSimpleSwitchBtn.setPadding(pa, pa, pa / 2, 0);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.BOTTOM);

		containView.addView(detailSimpleSwitchBtn, layoutParams);

		// Flips the mode on the manager's script and rebuilds the info view and the label from
		// that state.
		detailSimpleSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getScript().setShowSimple(!getScript().isShowSimple());
				refreshView();
			}
		});

		return containView;
	}

	/**
	 * Builds the info view from the manager's script and routes its clicks and long presses to
	 * this fragment, with 6 dp of bottom padding.
	 */
	private View createScriptView() {
		BaseParam baseParam = getScript();
		View v = baseParam.creatInfoView(getActivity(),
				MainActivityZDLLQ.getInstance().getShowingWindow()
						.getScriptManager());

		v.setBackgroundResource(R.drawable.btn_bg_blackbg);
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		int pa = (int) MyApp.convertDpi(6);
		v.setPadding(0, 0, 0, pa);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The edit screen gets the script's string form, the base settings layout and its title.
		// Its answer comes back to onActivityResult under Request_EditScript.
		startActivityForResult(new Intent(getActivity(), EditScriptActivity.class)
				.putExtra(EditScriptActivity.Extra_ScriptJsonStr,
						(getScript() == null) ? null : getScript().toString())
				.putExtra(EditScriptActivity.Extra_ScriptTypeLayoutResId, R.layout.script_set_base)
				.putExtra(EditScriptActivity.Extra_DialogTitleResId, R.string.Script_Base),
				Request_EditScript);
	}

	/**
	 * Lazily creates a default and stores it in the manager, so every caller after this sees the
	 * same object.
	 */
	private BaseParam getScript() {
		BaseParam bs = MainActivityZDLLQ.getInstance().getShowingWindow()
				.getScriptManager().getBaseParam();
		if (bs == null) {
			bs = BaseParam.defaultBaseParam();
			MainActivityZDLLQ.getInstance().getShowingWindow()
					.getScriptManager().setBaseParam(bs);
		}
		return bs;
	}

	@Override
	public boolean onLongClick(View v) {
		// One-item menu; picking it replaces the manager's base parameter with a fresh default.
		// Returning true consumes the long press.
		new BasicDialogBuilder(getActivity()).setItems(new String[] { getActivity().getString(R.string.Script_ResumeDefault) },
                new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						setScript(BaseParam.defaultBaseParam());
                }
        }).create().show();
		return true;
	}

}
