/*
 * Shows one shared script, passed in the starting intent, on a two-page ViewPager: a details page
 * with download and owner actions, and a paged comment list read from Frontia storage. onCreate
 * needs the ShopScript extra, and initViews then builds both pages and fetches the comment count
 * and average rating over HTTP in the background. The first page of comments loads only when the
 * comment tab is first shown. Adding a comment runs a chain of callbacks (login, not own script,
 * already downloaded, already commented) and ends in a validated dialog whose result is inserted
 * or overwrites the earlier record, after which the list and rating reload. Deletions finish the
 * screen and broadcast Action_Script_Delete.
 */
package com.pridalin.zdllq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.FrontiaData;
import com.baidu.frontia.FrontiaFile;
import com.baidu.frontia.FrontiaQuery;
import com.baidu.frontia.api.FrontiaStorageListener;
import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.frontia.FrontiaStorageHelper;
import com.pridalin.zdllq.model.ShopScript;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.NetTimeHelper;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.views.MySpinnerImageButton;
import com.pridalin.zdllq.views.MyViewPagerAdapter;
import com.lanvevel.http.FAXHttpUtil;

import java.util.ArrayList;

import me.maxwin.view.FrontiaDataXListView;
import me.maxwin.view.ListViewUtil;

import org.json.JSONObject;

public class ScriptDetailActivity extends Activity
{
	/**
	 * Broadcast action sent after a script is deleted from this screen, with the deleted script's
	 * id in the "scriptid" extra so other screens can drop it.
	 */
	public static final String	Action_Script_Delete	= "ScriptDelete";
	public static final String	Extra_Script			= "ShopScript";

	/**
	 * Callers must pass a serializable ShopScript, because onCreate closes the screen when the
	 * Extra_Script extra is missing.
	 */
	public static void startMe(Activity context, ShopScript shopScript)
	{
		context.startActivity(new Intent(context, ScriptDetailActivity.class).putExtra(Extra_Script, shopScript));
	}

	// ----------------------------------------------

	ShopScript				shopScript;
	ViewPager				viewPager;

	View					detailPage;
	View					commentPage;

	/**
	 * Holds the same list view that initCommentPage gives its adapter; reloadCommentInfo and the
	 * first visit to the comment tab drive it through this field.
	 */
	FrontiaDataXListView	commentList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a script there is nothing to show, so the activity finishes before setting any
		// layout, and no other method runs.
		shopScript = (ShopScript) getIntent().getSerializableExtra(Extra_Script);
		if (shopScript == null)
			finish();
		else
		{
			setContentView(R.layout.script_shop_detail_layout);
			initViews();
		}
	}

	private void initViews()
	{
		// The rating request starts first so that it runs in the background while the two pages
		// are inflated and filled.
		initTitleRateBar();
		ArrayList<View> viewList = new ArrayList<>();
		detailPage = View.inflate(this, R.layout.script_shop_detail_detailpage, null);
		initDetailPage();
		commentPage = View.inflate(this, R.layout.script_shop_detail_commentpage, null);
		initCommentPage();
		viewList.add(detailPage);
		viewList.add(commentPage);
		// Page order matters: index 0 is the details page and index 1 the comments page, matching
		// the positions used in onPageSelected and onclick.
		MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(viewList);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Per-listener flag, so the comment list starts loading on the first visit to the
			// comment tab only; later visits keep what is already loaded.
			private boolean	firstSelect	= true;

			@Override
			public void onPageSelected(int position)
			{
				// Keeps the tab radio buttons in step with swipes, the reverse of onclick, which
				// turns a button press into a page change.
				switch (position)
				{
				case 0:
					((RadioButton) findViewById(R.id.script_shop_detal_detail_rb)).setChecked(true);
					break;
				case 1:
					((RadioButton) findViewById(R.id.script_shop_detal_comment_rb)).setChecked(true);
					if (firstSelect)
					{
						firstSelect = false;
						commentList.startLoadMore();
					}
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

	}

	/**
	 * Called after a comment is inserted or overwritten, so both the list and the count and
	 * average in the title show the new comment.
	 */
	private void reloadCommentInfo()
	{
		commentList.reloadList();
		initTitleRateBar();
	}

	private void initTitleRateBar()
	{
		new ResultTaskOld(this)
		{

			int		count;
			float	rating;

			// Runs off the UI thread. A reply that is not valid JSON, or a null reply, throws and
			// returns false. Missing keys fall back to -1 instead of failing.
			protected Boolean doInBackground(Void... params)
			{
				String result = FAXHttpUtil.reqForGet("http://api.example/script/commentinfo?id=" + shopScript.getId());
				try
				{
					JSONObject json = new JSONObject(result);
					count = json.optInt("count", -1);
					rating = (float) json.optDouble("rating", -1);
					return true;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return false;
			}

			protected void onPostExecute(Boolean result)
			{
				// On failure the title views keep their previous text and rating, and no toast is
				// shown because setToast(false) is set.
				if (result)
				{
					String ratingInfo = getString(R.string.Script_Shop_CommentInfo);
					// The template holds two full-width question marks, filled in order: with
					// count 12 and rating 4.5 they become "12" and "4.5".
					ratingInfo = ratingInfo.replaceFirst("？", count + "").replaceFirst("？", rating + "");
					((TextView) findViewById(R.id.Script_Detail_RatingInfo)).setText(ratingInfo);
					((RatingBar) findViewById(R.id.Script_Detail_Rating)).setRating(rating);
				}
			}
		}.setToast(false).execute();
	}

	/**
	 * Fills the static fields straight from the ShopScript. getDate is parsed with Long.valueOf,
	 * so a non-numeric date throws here during onCreate.
	 */
	private void initDetailPage()
	{
		((TextView) detailPage.findViewById(R.id.Script_Detail_Name)).setText(shopScript.getName());
		((TextView) detailPage.findViewById(R.id.Script_Detail_Price)).setText(shopScript.getPrice() + "");
		((TextView) detailPage.findViewById(R.id.Script_Detail_DownloadCount)).setText(shopScript.getDowncount() + "");
		((TextView) detailPage.findViewById(R.id.Script_Detail_FileSize)).setText(MyUtils.sizeToString(shopScript.getFilelength()));
		((TextView) detailPage.findViewById(R.id.Script_Detail_ScriptSize)).setText(shopScript.getSize() + "");
		((TextView) detailPage.findViewById(R.id.Script_Detail_UploadTime)).setText(MyUtils.formatShowedTimeH(Long.valueOf(shopScript.getDate())));
		((TextView) detailPage.findViewById(R.id.Script_Detail_SearchLabels)).setText(shopScript.getLabels());
		((TextView) detailPage.findViewById(R.id.Script_Detail_SharedFrom)).setText(shopScript.getUsername());
		detailPage.findViewById(R.id.Script_Detail_FromLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the shop list filtered to the uploader, passing the user name for display
				// beside the id filter.
				startActivity(new Intent(ScriptDetailActivity.this, ScriptShopActivity.class)
						.putExtra(ScriptShopActivity.Extra_UserIdFilter, shopScript.getUserId())
						.putExtra(ScriptShopActivity.Extra_UserName, shopScript.getUsername()));
			}
		});
		((TextView) detailPage.findViewById(R.id.Script_Detail_Detail)).setText(shopScript.getDetail());
		detailPage.findViewById(R.id.Script_Detail_Down).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AccountHelp.downloadScript(shopScript, ScriptDetailActivity.this);
			}
		});
		initMoreBtnSpinner();
	}

	private void initCommentPage()
	{
		FrontiaDataXListView listview = (FrontiaDataXListView) commentPage.findViewById(R.id.Script_Detail_Comment_List);
		listview.setAdapter(new FrontiaDataXListView.Adapter()
		{
			// One query object is shared by every page request, and getQuery only changes its skip
			// value, so the filters, the limit of 10 and the newest-first sort stay fixed.
			FrontiaQuery	query	= new FrontiaQuery().equals("FType", "script_comment")
											.equals("scriptid", shopScript.getId()).setLimit(10)
											.addSort("time", FrontiaQuery.SortOrder.DESC);

			@Override
			public FrontiaQuery getQuery(int page)
			{
				// Pages are counted from 1: page 1 skips 0 records and page 3 skips 20, matching
				// the limit of 10 per page.
				return query.setSkip((page - 1) * 10);
			}

			@Override
			public View bindView(FrontiaData data, View convertView)
			{
				// Reuses a recycled row when the list offers one, then fills the row's views from
				// the record's JSON keys.
				View view = (convertView == null) ? View.inflate(ScriptDetailActivity.this, R.layout.script_shop_detail_comment_item, null)
						: convertView;
				return ListViewUtil.bindViewWithKeyAndTag(data.toJSON(), view);
			}
		});
		commentList = (FrontiaDataXListView) commentPage.findViewById(R.id.Script_Detail_Comment_List);
		commentPage.findViewById(R.id.Script_Detail_Comment_Add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (AccountHelp.checkLogin(ScriptDetailActivity.this))
				{
					// Caches the network time now, because preCommentData later puts
					// NetTimeHelper.getCachedNetTime into the comment's "time" field.
					NetTimeHelper.cacheNetTime();
					// Authors may not rate their own scripts, so the download and comment checks
					// are skipped for them.
					if (shopScript.getUserId().equals(AccountHelp.getLogedUserId()))
						Toast.makeText(ScriptDetailActivity.this, R.string.Script_Comment_CantCommentSelf, Toast.LENGTH_SHORT).show();
					else
					{
						// 1. 是否已经下载过
						AccountHelp.isScriptDownloaded(shopScript, ScriptDetailActivity.this, new AccountHelp.ResultListener()
						{
							@Override
							public void onTrue(String msg)
							{
								// 已经下载过，但是否已经评论过
								AccountHelp.isScriptCommented(shopScript.getId(), ScriptDetailActivity.this, new AccountHelp.ResultListener()
								{
									@Override
									public void onTrue(String msg)
									{
										// 已经评论过，是否覆盖
										new BasicDialogBuilder(ScriptDetailActivity.this).setTitle(R.string.Commons_Prompt).setMessage(msg)
												.setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														showCommentDialog(new AddCommnetListener()
														{
															@Override
															public void addComment(int rating, String content)
															{
																// 用新的评论数据覆盖旧的评论
																FrontiaQuery query = new FrontiaQuery().equals("FType", "script_comment")
																		.equals("userid", AccountHelp.getLogedUserId())
																		.equals("scriptid", shopScript.getId());
																FrontiaData data = preCommentData(rating, content);
																FrontiaStorageHelper.updateData(query, data, ScriptDetailActivity.this,
																		new FrontiaStorageListener.DataOperationListener()
																		{
																			@Override
																			public void onSuccess(long result)
																			{
																				reloadCommentInfo();
																				MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Script_AddComment_Suc);
																			}

																			@Override
																			public void onFailure(int errorCode, String message)
																			{
																				MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Commons_NetError);
																			}
																		});
															}
														});
													}
												}).create().show();
									}

									@Override
									public void onFalse(String msg)
									{
										// 没评论过
										showCommentDialog(new AddCommnetListener()
										{
											@Override
											public void addComment(int rating, String content)
											{
												FrontiaData data = preCommentData(rating, content);
												FrontiaStorageHelper.insertData(data, ScriptDetailActivity.this, new FrontiaStorageListener.DataInsertListener()
												{
													@Override
													public void onSuccess()
													{
														reloadCommentInfo();
														MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Script_AddComment_Suc);
													}

													@Override
													public void onFailure(int errorCode, String message)
													{
														MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Commons_NetError);
													}
												});
											}
										});
									}
								});
							}

							@Override
							public void onFalse(String msg)
							{
								// 未下载
								MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Script_Shop_PleaseDownAndUseBeforeComment);
							}
						});
					}
				}
			}
		});
	}

	private void initMoreBtnSpinner()
	{
		MySpinnerImageButton spinner = (MySpinnerImageButton) detailPage.findViewById(R.id.Script_Detail_MoreBtn);
		// The three menu items are set only in this mode. Their order fixes the indexes handled
		// below: 0 edit, 1 delete, 2 deduct points and delete.
		if (AccountHelp.isInADAndDebug())
		{
			spinner.setItems(new String[]
			{ "编辑", "删除", "扣分并删除" }, null);
		}
		// The menu button is shown to the script's uploader and in the mode reported by
		// AccountHelp.isInADAndDebug, and hidden for everyone else.
		if (!shopScript.getUserId().equals(AccountHelp.getLogedUserId()) && !AccountHelp.isInADAndDebug())
			spinner.setVisibility(View.GONE);
		else
		{
			spinner.setVisibility(View.VISIBLE);
			spinner.setOnItemClickListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case 0:
						AccountHelp.modifySharedScript(ScriptDetailActivity.this, shopScript, new FrontiaStorageListener.DataOperationListener()
						{
							@Override
							public void onSuccess(long result)
							{
								Toast.makeText(ScriptDetailActivity.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(int errorCode, String message)
							{
								Toast.makeText(ScriptDetailActivity.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
							}
						});
						break;
					case 1:
						new BasicDialogBuilder(ScriptDetailActivity.this).setTitle(R.string.Commons_Prompt)
								.setMessage(R.string.Commons_DeleteSure).setNegativeButton(null)
								.setPositiveButton(new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// 删除数据
										FrontiaQuery query = new FrontiaQuery().equals("FType", "script")
												.equals("id", shopScript.getId()).equals("userid", shopScript.getUserId());
										FrontiaStorageHelper.deleteData(query, ScriptDetailActivity.this, new FrontiaStorageListener.DataOperationListener()
										{
											@Override
											public void onSuccess(long count)
											{
												// A count of zero, or a failure, leaves the screen
												// open and sends no broadcast. The stored file is
												// removed only after its record is gone.
												if (count > 0)
												{
													// 删除资源文件
													FrontiaFile file = new FrontiaFile();
													file.setRemotePath(shopScript.getPath());
													// No listener is passed, so the result of the file
													// deletion is not reported.
													FrontiaStorageHelper.deleteFile(file, null);
													finish();
													sendBroadcast(new Intent(Action_Script_Delete).putExtra("scriptid", shopScript.getId()));
												}
											}

											@Override
											public void onFailure(int errorCode, String message)
											{
											}
										});
									}
								}).create().show();
						break;
					case 2:
						// 解决假数据的删除
						final BasicDialogBuilder deductDialogBuilder = new BasicDialogBuilder(ScriptDetailActivity.this);
						// The text field starts with the script's price and accepts numbers only,
						// so the default deduction equals the price.
						deductDialogBuilder.setTitle(R.string.Commons_Prompt).setEditText(shopScript.getPrice() + "", "输入恶意扣除积分", InputType.TYPE_CLASS_NUMBER)
								.setNegativeButton(null).setPositiveButton(new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										try
										{
											// Empty or out-of-range input throws here. The catch
											// skips the deletion, finish and broadcast, so nothing
											// happens.
											int deductPrice = Integer.valueOf(deductDialogBuilder.getEditTextValue());
											AccountHelp.delFakeScript(shopScript, deductPrice);
											finish();
											sendBroadcast(new Intent(Action_Script_Delete).putExtra("scriptid", shopScript.getId()));
										} catch (Exception e)
										{
										}
									}
								}).create().show();
						break;
					}
				}
			});
		}
	}

	public void click_finish(View view)
	{
		finish();
	}

	public void onclick(View view)
	{
		switch (view.getId())
		{
		case R.id.script_shop_detal_detail_rb:
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.script_shop_detal_comment_rb:
			viewPager.setCurrentItem(1, true);
			break;
		}
	}

	/**
	 * Receives a rating and comment text only after showCommentDialog has checked both, and
	 * decides whether the comment is inserted or overwrites an earlier one.
	 */
	private interface AddCommnetListener
	{
		void addComment(int rating, String content);
	}

	/**
	 * Builds the comment record for both insert and update. The time comes from the cached network
	 * time, so cacheNetTime must have run first, as it does in the add-comment click handler.
	 */
	private FrontiaData preCommentData(int rating, String content)
	{
		FrontiaData data = new FrontiaData();
		data.put("FType", "script_comment");
		data.put("scriptid", shopScript.getId());
		data.put("userid", AccountHelp.getLogedUserId());
		data.put("username", AccountHelp.getLogedUserName());
		data.put("rating", rating);
		data.put("content", content);
		data.put("time", NetTimeHelper.getCachedNetTime());
		AccountHelp.setPublicRPrivateWACL(data);
		return data;
	}

	private void showCommentDialog(final AddCommnetListener listener)
	{
		final View commentView = View.inflate(ScriptDetailActivity.this, R.layout.script_shop_detail_add_comment, null);
		// setDismissOnClick(false) keeps the dialog open when validation fails, so the user can
		// correct the input. The dialog is dismissed by hand only after a valid comment is handed
		// on.
		new BasicDialogBuilder(ScriptDetailActivity.this).setTitle(R.string.Script_AddComment).setView(commentView).setNegativeButton(true)
				.setPositiveButton(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						RatingBar ratingBar = (RatingBar) commentView.findViewById(R.id.Script_Detail_AddComment_Rating);
						// The star value is cut to an int, so anything below one full star, for
						// example 0.5, becomes 0 and is rejected.
						int rating = (int) ratingBar.getRating();
						if (rating == 0)
							MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Script_AddComment_RatingValueError);
						else
						{
							TextView contentTV = (TextView) commentView.findViewById(R.id.Script_Detail_AddComment_Content);
							String content = contentTV.getText().toString();
							// Text of 3 to 100 characters is accepted. "ab" or 101 characters only
							// shows a toast, and the dialog stays open.
							if (content.length() < 3 || content.length() > 100)
								MyApp.toastOnUi(ScriptDetailActivity.this, R.string.Script_AddComment_ContentValueError);
							else
							{
								if (listener != null)
									listener.addComment(rating, content);
								dialog.dismiss();
							}
						}

					}
				}).setDismissOnClick(false).create().show();
	}
}
