/*
 * Shows a screen whose layout is chosen at launch. startMe stores a layout id and a callback in
 * static fields and then starts the activity. onCreate inflates that layout and passes itself to
 * the callback so the caller can fill it in. The static fields are cleared when the activity is
 * finally destroyed, so startMe must run before every launch. The click handlers named in the
 * layouts serve the page-info, file-info and user-account screens: they copy text, apply page
 * source to the showing window, and start VIP, point and share flows. Receivers registered through
 * this activity are tracked and unregistered on destroy.
 */
package com.pridalin.zdllq;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.model.VInfo;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.window.ZDWindow;
import com.wanpu.pay.PayConnect;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据资源ID加载页面的activity，省略填写相关activity
 * */
public class CommonActivity extends ParentActivity
{
	/**
	 * Every receiver passed to registerReceiver, kept so onDestroy can unregister it; a receiver
	 * registered twice is stored twice.
	 */
	private ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Set only after the pay-points button has created the PayConnect instance, so onDestroy
	 * closes it only when this screen opened it.
	 */
	private boolean shouldRecylceWapsPayRes = false;
	/**
	 * Shared by all launches; zero means no layout is pending and onCreate closes the activity at
	 * once.
	 */
	protected static int layoutId;
	protected static CommonActivityListener commonActivityListener;

	/**
	 * 界面加载完成后回调
	 * */
	public static interface CommonActivityListener
	{
		void onCreateFinish(CommonActivity act);
	}

	/**
	 * The fields are static, so if two launches happen before the first onCreate runs, both
	 * screens get the second layout and listener.
	 */
	public static void startMe(Context ctx, int layoutId, CommonActivityListener commonActivityListener)
	{
		CommonActivity.layoutId = layoutId;
		CommonActivity.commonActivityListener = commonActivityListener;
		ctx.startActivity(new Intent(ctx, CommonActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This is zero when startMe has not been called since the last final onDestroy; the
		// activity then closes without showing anything.
		if (CommonActivity.layoutId == 0)
		{
			finish();
		}
		else
		{
			setContentView(CommonActivity.layoutId);
			if (commonActivityListener != null)
			{
				// Runs after setContentView, so the callback's findViewById calls can reach the
				// views of the chosen layout.
				commonActivityListener.onCreateFinish(this);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A configuration change recreates this activity, and the new instance needs both again.
		if (!isChangingConfigurations())
		{
			layoutId = 0;
			commonActivityListener = null;
		}
		if (shouldRecylceWapsPayRes)
		{
			final PayConnect payConnect = PayConnect.getInstance(this);
			// Releases the payment singleton that was initialised in the User_PayPoint branch.
			payConnect.close();
		}
		for (BroadcastReceiver receiver : receivers)
		{
			// unregisterReceiver throws for a receiver that is already unregistered; the exception
			// is swallowed so the loop still releases the remaining receivers.
			try
			{
				unregisterReceiver(receiver);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// Recorded before registering, so onDestroy can release the receiver even if the caller
		// never unregisters it.
		receivers.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	public void click_finish(View v)
	{
		finish();
	}

	public void click_pageinfo(View v)
	{
		// Dispatches on the clicked view's id, so one onClick handler in the layout serves every
		// copy and apply button.
		switch (v.getId())
		{
			case R.id.PageInfo_CopyNameBtn:
			{
				final String name = ((TextView) findViewById(R.id.PageInfo_Name)).getText().toString();
				MyUtils.copyTextToClipboard(this, name, null);
			}
				break;
			case R.id.PageInfo_CopyAddressBtn:
			{
				final String address = ((TextView) findViewById(R.id.PageInfo_Address)).getText().toString();
				MyUtils.copyTextToClipboard(this, address, null);
			}
				break;
			case R.id.PageInfo_CopySourceBtn:
			{
				final String source = ((TextView) findViewById(R.id.PageInfo_Source)).getText().toString();
				MyUtils.copyTextToClipboard(this, source, null);
			}
				break;
			case R.id.PageInfo_ApplySourceBtn:
			{
				new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt).setMessage(R.string.PageInfo_AskApply).setNegativeButton(null).setPositiveButton(R.string.Commons_Apply, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The source text is read when the user confirms. It is written into the
						// current page of the window the main activity is showing, and that page
						// is then forced to re-render.
						final String source = ((TextView) findViewById(R.id.PageInfo_Source)).getText().toString();
						final ZDWindow nowWindow = MainActivityZDLLQ.getInstance().getShowingWindow();
						nowWindow.getNowPage().setHtml(source);
						MainActivityZDLLQ.getInstance().refreshNowPageForce(nowWindow);
						Toast.makeText(CommonActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
					}
				}).create().show();
			}
				break;
		}
	}

	public void click_fileinfo(View v)
	{
		switch (v.getId())
		{
			case R.id.FileInfo_CopySourceBtn:
			{
				final String source = ((TextView) findViewById(R.id.FileInfo_Source)).getText().toString();
				MyUtils.copyTextToClipboard(this, source, null);
			}
				break;
		}
	}

	public void click_userinfo(View v)
	{
		switch (v.getId())
		{
			case R.id.userinfo_right_btn:
			{
				new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt).setMessage("确定注销用户吗？").setNegativeButton(null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AccountHelp.logout();
						finish();
					}
				}).create().show();
			}
				break;
			case R.id.User_NameLayout:
			{
				final String userName = ((TextView) findViewById(R.id.User_Name)).getText().toString();
				final String doneText = getString(R.string.Commons_CopySuccess) + ":\n" + userName;
				MyUtils.copyTextToClipboard(this, userName, doneText);
			}
				break;
			case R.id.User_TypeRefresh:
			{
				AccountHelp.initVip();
			}
				break;
			case R.id.User_GetVip:
			{
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage("请稍候...");
				pd.show();
				// Loads the VIP price options, which are config records of type vipconsume, sorted
				// by value from lowest to highest.
				FrontiaStorageHelper.findData(new FrontiaQuery().equals("FType", "appcfg").equals("type", "vipconsume").addSort("value", FrontiaQuery.SortOrder.ASC), new FrontiaStorageListener.DataInfoListener()
				{
					@Override
					public void onSuccess(List<FrontiaData> dataList)
					{
						// If the progress dialog is no longer showing, the user cancelled the
						// wait, and a late result is ignored.
						if (pd.isShowing())
						{
							pd.dismiss();
							final int size = dataList.size();
							if (size > 0)
							{
								final VInfo[] buyinfos = new VInfo[size];
								FrontiaData data;
								Integer value, daycount;
								for (int i = 0; i < size; i++)
								{
									data = dataList.get(i);
									// parseInt may return null for a missing or malformed field;
									// such an entry is still listed, but picking it does nothing.
									value = MyUtils.parseInt(data.get("value"));
									daycount = MyUtils.parseInt(data.get("daycount"));
									buyinfos[i] = new VInfo(value, daycount);
								}
								new BasicDialogBuilder(CommonActivity.this).setTitle("请选择").setItems(buyinfos, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										final VInfo buyInfo = buyinfos[which];
										// A purchase starts only when both the price and the day
										// count parsed successfully.
										if (buyInfo.getValue() != null && buyInfo.getDaycount() != null)
										{
											AccountHelp.buyVInfo(buyInfo, CommonActivity.this);
										}
									}
								}).setNegativeButton(null).create().show();
							}
							else
							{
								MyApp.toastOnUi(CommonActivity.this, "服务器异常");
							}
						}
					}

					@Override
					public void onFailure(int errorCode, String msg)
					{
						if (pd.isShowing())
						{
							pd.dismiss();
							MyApp.toastOnUi(CommonActivity.this, "发生异常:" + msg);
						}
					}
				});
			}
				break;
			case R.id.User_MyShare:
			{
				startActivity(new Intent(this, ScriptShopActivity.class).putExtra(ScriptShopActivity.Extra_UserIdFilter, AccountHelp.getLogedUserId()).putExtra(ScriptShopActivity.Extra_UserName, AccountHelp.getLogedUserName()));
			}
				break;
			case R.id.User_MyDownloaded:
			{
				startActivity(new Intent(this, ScriptShopActivity.class).putExtra(ScriptShopActivity.Extra_UserIdFilter, AccountHelp.getLogedUserId()).putExtra(ScriptShopActivity.Extra_UserName, AccountHelp.getLogedUserName()).putExtra(ScriptShopActivity.Extra_FilterMode, ScriptShopActivity.FilterMode_MyDownloaded));
			}
				break;
			case R.id.User_PointLayout:
			{
				AccountHelp.initPoint();
			}
				break;
			case R.id.User_PointChangeInfo:
			{
				// Lists the current account's point-change records, newest first, in a generic
				// list screen.
				final FrontiaQuery listQuery = new FrontiaQuery().equals("userid", Frontia.getCurrentAccount().getId()).equals("FType", "pointchange").addSort("time", FrontiaQuery.SortOrder.DESC);
				CommonListActivity.startMe(this, "变动记录", R.layout.pointchangelist_item, listQuery);
			}
				break;
			case R.id.User_GetPoint:
			{
				AccountHelp.startWarnPoint(this);
			}
				break;
			case R.id.User_ShareApp:
			{
				AccountHelp.shareAppWarnPoint(this);
			}
				break;
			case R.id.User_PayPoint:
			{
				// Initialises the pay singleton before charging, and the flag makes onDestroy
				// close it when this screen goes away.
				PayConnect.getInstance("YOUR_WAPS_APP_ID", "WAPS", this);
				shouldRecylceWapsPayRes = true;
				AccountHelp.startChargePoint(this);
			}
				break;
		}
	}
}
