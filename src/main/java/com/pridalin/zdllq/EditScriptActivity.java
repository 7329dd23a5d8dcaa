/*
 * Shows a script editor for one script type and returns the edited script as JSON. onCreate picks
 * a layout resource, and init inflates it, wires the type switcher and level spinner, fills fields
 * and fragments from the incoming JSON, then wraps it in a dialog-styled view. OK rebuilds JSON
 * from the views, validates it through ZDScript and passes it back as the activity result. init
 * runs again whenever the type changes, so it must rebuild all per-layout state. The static
 * lastLayoutRes and levelMap carry the last type and the chosen levels across launches.
 */
package com.pridalin.zdllq;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.script.ClickScript;
import com.pridalin.zdllq.script.EnterSiteScript;
import com.pridalin.zdllq.script.FormSubmitScript;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptFactory;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.views.FileSelectFragment;
import com.pridalin.zdllq.views.InputListLinearLayout;
import com.pridalin.zdllq.views.MySpinnerButton;
import com.pridalin.zdllq.views.ScriptContain;
import com.pridalin.zdllq.views.ScriptLevelLinearLayout;
import com.pridalin.zdllq.views.UserItemViewList;

import java.util.ArrayList;
import java.util.HashMap;

import json.JSONObjectFixed;

public class EditScriptActivity extends ParentActivity
{
	public static final String Extra_ScriptTypeLayoutResId = "ScriptTypeLayoutResId";
	public static final String Extra_ScriptJsonStr = "ScriptJsonStr";
	public static final String Extra_ScriptDialogCount = "ScriptDialogCount";
	public static final String Extra_DialogTitleResId = "DialogTitleResId";
	/**
	 * Last script layout used, kept across activity instances so a launch with neither JSON nor a
	 * type extra reopens the same type; it starts at 0 until init first stores a value.
	 */
	private static int lastLayoutRes;
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> levelMap = new HashMap<Integer, Integer>();
	JSONObjectFixed scriptJson;
	ViewGroup scriptLayout;

	MySpinnerButton mScriptSwitchBtn;
	MySpinnerButton mLevelBtn;
	View contentView;
	private int layoutRes;
	Handler handler = new Handler();

	/**
	 * Finishes this activity first, then builds the bulk-add dialog on the MainActivityZDLLQ
	 * instance, so the dialog's context is the main activity rather than this one. On OK, each row
	 * becomes one ClickScript and all of them go to the showing window's script manager in a
	 * single addInUi call.
	 */
	public void click_mitiadd_click(View v)
	{
		finish();
		final UserItemViewList listView = new UserItemViewList(MainActivityZDLLQ.getInstance())
		{
			@Override
			protected View onCreateNewItem()
			{
				return View.inflate(MainActivityZDLLQ.getInstance(), R.layout.script_mutiadd_click, null);
			}
		};
		new BasicDialogBuilder(MainActivityZDLLQ.getInstance()).setTitle(R.string.muti_add_click).setView(listView).setNegativeButton(null)
				.setPositiveButton(new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ArrayList<ZDScript> scriptlist = new ArrayList<ZDScript>();
						for (View view : listView.getAllItems())
						{
							// The fields are found by tags equal to localized strings, so the row
							// layout's tags must match those string resources.
							String textAppear = ((TextView) view.findViewWithTag(MyApp.getResString(R.string.text_appear))).getText().toString();
							String textClicked = ((TextView) view.findViewWithTag(MyApp.getResString(R.string.text_clicked))).getText().toString();
							scriptlist.add(new ClickScript(textAppear, textClicked));
						}
						MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().addInUi(scriptlist);
					}
				}).create().show();
	}

	/**
	 * Same flow as the click bulk-add, but each row's android.R.id.edit text becomes one
	 * EnterSiteScript.
	 */
	public void click_mitiadd_entersite(View v)
	{
		finish();
		final UserItemViewList listView = new UserItemViewList(MainActivityZDLLQ.getInstance())
		{
			@Override
			protected View onCreateNewItem()
			{
				return View.inflate(MainActivityZDLLQ.getInstance(), R.layout.script_mutiadd_entersite_fragment, null);
			}
		};
		new BasicDialogBuilder(MainActivityZDLLQ.getInstance()).setTitle(R.string.muti_add_entersite).setView(listView).setNegativeButton(null)
				.setPositiveButton(new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ArrayList<ZDScript> scriptlist = new ArrayList<ZDScript>();
						for (View view : listView.getAllItems())
						{
							String url = ((TextView) view.findViewById(android.R.id.edit)).getText().toString();
							scriptlist.add(new EnterSiteScript(url));
						}
						MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().addInUi(scriptlist);
					}
				}).create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout comes from the JSON's script type first, then from the type extra, then from
		// lastLayoutRes.
		final String jsonStr = getIntent().getStringExtra(Extra_ScriptJsonStr);
		if (jsonStr != null)
		{
			try
			{
				scriptJson = new JSONObjectFixed(jsonStr);
				ZDScript script = ZDScriptFactory.createScript(scriptJson);
				layoutRes = script.getLayoutResId();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Covers a JSON string that fails to parse, or a factory that fails or returns
				// null, since the null dereference is caught here as well.
				layoutRes = getIntent().getIntExtra(Extra_ScriptTypeLayoutResId, lastLayoutRes);
			}
		}
		else
		{// 没有脚本JSON时，使用传入的脚本类型，未传入则显示上次使用的脚本类型
			layoutRes = getIntent().getIntExtra(Extra_ScriptTypeLayoutResId, lastLayoutRes);
		}
		init();
	}

	final ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Rebuilds the whole editor from layoutRes; it is called again from the type switcher after
	 * layoutRes changes.
	 */
	private void init()
	{
		// The base layout is never remembered as the last type.
		if (layoutRes != R.layout.script_set_base)
		{
			lastLayoutRes = layoutRes;
		}
		// Example: on a first launch with no extras, lastLayoutRes is 0, so layoutRes is 0 and the
		// click layout is inflated.
		if (layoutRes <= 0)
		{// 找不到既定值，交给程序容错处理
			layoutRes = R.layout.script_add_click;
		}
		scriptLayout = (ViewGroup) View.inflate(this, layoutRes, null);
		scriptLayout.setFocusable(true);
		scriptLayout.setFocusableInTouchMode(true);
		scriptLayout.requestFocus();// 防止切换不同脚本编辑界面时输入框被自动选中

		View scriptSwitchBtn = scriptLayout.findViewWithTag(getString(R.string.script_type));
		if (scriptSwitchBtn != null && scriptSwitchBtn instanceof MySpinnerButton)
		{
			mScriptSwitchBtn = (MySpinnerButton) scriptSwitchBtn;
			mScriptSwitchBtn.setOnItemClickListener(new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							// The new type is looked up from the button's displayed text, so the
							// spinner entries must match names known to ZDScriptFactory.
							layoutRes = ZDScriptFactory.getLayoutResId(mScriptSwitchBtn.getText().toString());
							init();
						}
					};
					if (fragments.size() > 0)
					{// 手动移除fragment，然后在runnable中切换界面，
					// 否则之前界面的fragment和新界面的fragment可能起冲突(因为fragment是根据tag区分的)
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						for (Fragment fragment : fragments)
						{
							ft.remove(fragment);
						}
						ft.commit();
						fragments.clear();
						// The commit runs asynchronously; the 50 ms delay lets the removal apply
						// before the new layout declares fragments that may reuse the same tags.
						handler.postDelayed(runnable, 50);
					}
					else
					{// 无需移除Fragment，直接切换
						runnable.run();
					}
				}
			});
		}
		View levelBtn = scriptLayout.findViewById(R.id.Script_LevelBtn);
		if (levelBtn != null)
		{
			mLevelBtn = (MySpinnerButton) levelBtn;
			// Restores the level saved for this layout; a level stored in the JSON below overrides
			// it.
			Integer index = levelMap.get(layoutRes);
			if (index != null)
			{
				mLevelBtn.setSelection(index);
			}
			mLevelBtn.setOnItemClickListener(new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int position)
				{
					refreshLevelLayout(position);
					levelMap.put(layoutRes, position);
				}
			});
		}
		// Field values are filled only when the JSON's type matches the current layout, so after
		// switching to another type the fields start empty, although the JSON's level is still
		// applied.
		if (scriptJson != null)
		{
			ZDScript script = ZDScriptFactory.createScript(scriptJson);
			if (script != null && script.getLayoutResId() == layoutRes)
			{
				if (script instanceof FormSubmitScript)
				{
					InputListLinearLayout inputListLayout = ((InputListLinearLayout) scriptLayout.findViewById(R.id.inputlist));
					if (inputListLayout != null)
					{
						// The input list is resized to the number of stored values before filling,
						// so each value has a row to land in.
						inputListLayout.changeInputListSize(((FormSubmitScript) script).getValuesSize());
					}
				}
				ZDScriptFactory.fillScriptJsonToView(scriptLayout, scriptJson);
			}
			if (mLevelBtn != null && script != null)
			{
				mLevelBtn.setSelection(script.getLevel());
			}
		}
		initFragments();
		if (mLevelBtn != null)
		{// 调用时机在初始化完布局之后，这样refresh方法才有效
			refreshLevelLayout(mLevelBtn.getSelectedItemPosition());
		}
		// With dismiss-on-click off, each button has to finish the activity and dismiss the dialog
		// itself.
		contentView = new BasicDialogBuilder(this).setTitle(getIntent().getIntExtra(Extra_DialogTitleResId, R.string.add_script)).setView(scriptLayout).setDismissOnClick(false)
				.setNegativeButton(R.string.Commons_Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				}).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A non-empty parameter error shows a toast and returns early, keeping the
						// editor open; if parsing throws, it is only logged and the JSON is still
						// returned.
						final JSONObjectFixed json = ZDScriptFactory.createScriptJson(scriptLayout);
						try
						{
							ZDScript script = ZDScriptFactory.createScript(json.toString());
							String errorStr = script == null ? null : script.getParamErrorForShow();
							if (!TextUtils.isEmpty(errorStr))
							{
								Toast.makeText(EditScriptActivity.this, errorStr, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}

						setResult(RESULT_OK, new Intent().putExtra(Extra_ScriptJsonStr, json.toString()));
						finish();
						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
				}).setTitleMore(createTitleMoreView()).createView();
		// A temporary Dialog is shown only to measure the width the content gets; the view is then
		// moved into the activity itself.
		final Dialog dialog = new Dialog(this, R.style.AlphaDialogTheme);
		dialog.setContentView(contentView);
		dialog.show();

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Reposts itself until the decor view has been laid out and reports a positive
				// width.
				int dWidth = dialog.getWindow().getDecorView().getWidth();
				if (dWidth <= 0)
				{
					new Handler().post(this);
					return;
				}
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Example: count 1 gives flag 1 and no offset; count 2 shifts the view 10dp down
				// and 6dp right; count 3 gives flag 0 and shifts it 10dp up and 6dp left. The
				// opposite margins are negated so the size is unchanged.
				int dialogFlag = getIntent().getIntExtra(Extra_ScriptDialogCount, 1) % 3;// 多窗口时(此处最大支持三个)微微错开位置
				lp.topMargin = (int) MyApp.convertDpi(10) * (dialogFlag - 1);
				lp.bottomMargin = -lp.topMargin;
				lp.leftMargin = (int) MyApp.convertDpi(6) * (dialogFlag - 1);
				lp.rightMargin = -lp.leftMargin;
				// Fixes the width to the measured dialog width so WRAP_CONTENT does not shrink the
				// editor.
				lp.width = dWidth;
				((ViewGroup) contentView.getParent()).removeView(contentView);// contentView如果不提前remove掉，再setContentView会异常
				dialog.dismiss();
				setContentView(contentView, lp);
			}
		});
	}

	private View createTitleMoreView()
	{
		return null;
	}

	/**
	 * Only direct children of scriptLayout are checked, so a ScriptLevelLinearLayout nested deeper
	 * is not updated; a null level does nothing.
	 */
	private void refreshLevelLayout(Integer level)
	{
		if (level != null)
		{
			int count = scriptLayout.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View view = scriptLayout.getChildAt(i);
				if (view instanceof ScriptLevelLinearLayout)
				{
					((ScriptLevelLinearLayout) view).changeVisibleByLevel(level);
				}
			}
		}
	}

	/**
	 * Finds fragment containers among the tagged views, records their fragments so a type switch
	 * can remove them, and hands each one the JSON value stored under its tag.
	 */
	private void initFragments()
	{
		ArrayList<View> views = ZDScriptFactory.getAllTagedView(scriptLayout);
		int count = views.size();
		for (int i = 0; i < count; i++)
		{
			View view = views.get(i);
			// The support library's container class is matched by its fully qualified name, so the
			// check depends on that class name.
			boolean isFragment = view.getClass().getName().equals("android.support.v4.app.NoSaveStateFrameLayout");// 判断是不是fragment对应的FrameLayout
			try
			{
				if (isFragment)
				{
					// The container's tag is both the fragment tag and the JSON key for its value.
					final String tag = view.getTag().toString();
					final Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
					if (f == null)
					{
						// A fragment not yet registered under this tag is skipped and not tracked
						// for removal.
						continue;
					}
					fragments.add(f);
					// Any exception, such as a missing key, is swallowed for that view alone, so
					// the remaining fragments are still processed.
					if (scriptJson != null)
					{
						if (f instanceof ScriptContain)
						{
							((ScriptContain) f).setScript(ZDScriptFactory.createScript(scriptJson.getString(tag)));
						}
						else if (f instanceof FileSelectFragment)
						{
							((FileSelectFragment) f).setFile(scriptJson.getString(tag));
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
