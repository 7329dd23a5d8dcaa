/*
 * Extends WebView with a title bar embedded inside the view. Touches, child views, page drawing
 * and the scrollbar are all shifted by however much of that bar is still on screen. Link loads are
 * sent three ways: JavaScript URLs run here, schemes this view does not handle go to other apps,
 * and everything else goes to the activity's showing window. Long presses open context menus and
 * text selection through a shared TextSelectionSupport. saveStateTo stores scale, scroll and a
 * half-size snapshot into a ZDPage, and restorePageScrollByJs plays the scroll back. All instances
 * share the static snapshot bitmap and default user agent.
 */
package com.pridalin.zdllq.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AbsoluteLayout;

import com.blahti.drag.DragController;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.bossturban.webviewmarker.TextSelectionSupport;
import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.FormInfo;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ReflectionUtil;
import com.pridalin.zdllq.views.MyPopSpinnerBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class ZDWebView extends WebView implements View.OnLongClickListener {

	/**
	 * Snapshot size factor: a 1080x1920 view is drawn into a 540x960 RGB_565 bitmap.
	 */
	private static final float saveCacheScale = 0.5f;
	/**
	 * 此项目内的WebView的默认UA
	 */
	public static String Default_WebView_UA = null;

	/**
	 * Created in initializeOptions, which both constructors run, so every selection method below
	 * depends on construction having finished.
	 */
	private TextSelectionSupport mTextSelectionSupport;
	private MainActivityZDLLQ activity;

	public MainActivityZDLLQ getActivity() {
		return activity;
	}

	/**
	 * Runs initializeOptions immediately, so MainActivityZDLLQ.getInstance() must already return
	 * an activity with its bottom bar fragment, or setting the selection listener fails.
	 */
	public ZDWebView(MainActivityZDLLQ activity) {
		super(activity);
		this.activity = activity;
		initializeOptions();
	}

	/**
	 * for layout xml
	 * 
	 * @param context
	 * @param attrs
	 */
	public ZDWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The XML constructor casts its context, so this view can only be inflated from a
		// MainActivityZDLLQ; any other context throws ClassCastException.
		this.activity = (MainActivityZDLLQ) context;
		initializeOptions();
	}

	@SuppressLint("NewApi")
	public void onPauseComp() {
		// On API 11+ this calls WebView.onPause directly. Below that it looks the method up by
		// reflection and ignores any failure, so where the method is missing the call does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.onPause();
		else {
			try {
				WebView.class.getMethod("onPause").invoke(this);
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	public void onResumeComp() {
		// Mirrors onPauseComp: a direct call on API 11+, otherwise a reflective call whose failure
		// is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.onResume();
		else {
			try {
				WebView.class.getMethod("onResume").invoke(this);
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void initializeOptions() {

		// Image loading and text size come from default shared preferences. The stored text size
		// must be a WebSettings.TextSize constant name such as NORMAL, because valueOf throws on
		// any other string.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		// The same bridge object is given to TextSelectionSupport, so the page's selection script
		// and the Java side talk through one instance.
		InJavaScriptLocalObj localObj = new InJavaScriptLocalObj(this);
		// 17以下网页可经反射调用桥对象的任意公开方法，只在17起（仅开放@JavascriptInterface方法）加入
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			addJavascriptInterface(localObj, TextSelectionSupport.JS_INTERFACE_NAME);
		mTextSelectionSupport = TextSelectionSupport.support(activity, this,
				localObj);
		// All three drag callbacks are empty, so moving selection handles causes no side effects
		// in this class.
		mTextSelectionSupport.setDragListener(new DragListener() {

			@Override
			public void onDragStart(DragSource source, Object info,
					DragController.DragBehavior dragBehavior) {
			}

			@Override
			public void onDragEnd() {
			}

			@Override
			public void onDraging(WindowManager.LayoutParams layout) {
			}
		});
		// 暂时只放入底部栏标注选择模式时对文本选择菜单距离对底部高度的影响。
		mTextSelectionSupport.setSelectionListener(MainActivityZDLLQ
				.getInstance().getBottomBarFragment());

		// Only the first instance records the platform user agent; later instances leave the
		// static value alone.
		if (Default_WebView_UA == null)
			Default_WebView_UA = settings.getUserAgentString();

		settings.setLoadsImagesAutomatically(sp.getBoolean("setting_imageload",
				true));
		settings.setUseWideViewPort(true);
		settings.setTextSize(WebSettings.TextSize.valueOf(sp.getString(
				"setting_textsize", "NORMAL")));
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		// On older APIs CookieSyncManager must exist before CookieManager is used, so the order
		// here matters.
		CookieSyncManager.createInstance(getContext());
		CookieManager.getInstance().setAcceptCookie(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			settings.setDisplayZoomControls(false);
		settings.setSupportMultipleWindows(false);
		setLongClickable(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setDrawingCacheEnabled(false);
		// 开启Js本地缓存
		settings.setAppCacheEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		// These two clients route navigation back through loadUrlWithHit and show JS dialogs with
		// the app's own builder.
		setWebViewClient(new ZDWebViewClient());
		setWebChromeClient(new ZDWebChromeClient());

		setOnLongClickListener(this);
		// 清除已保存的表单数据
		WebViewDatabase.getInstance(getContext()).clearFormData();
	}

	/**
	 * Every loadUrl call, including one from the platform, goes through the routing in
	 * loadUrlWithHit. Code that must really load into this view calls super.loadUrl instead.
	 */
	@Override
	public void loadUrl(String url) {
		loadUrlWithHit(url, null);
	}

	/**
	 * 虽然此函数名是loadUrl但事实上 并不是直接用此webview加载链接<br/>
	 * js链接直接执行，能由其他应用打开的交给其他应用，否则交给当前显示的窗口处理<br/>
	 * hit可传入null
	 * 
	 * @param url
	 * @param hit
	 */
	public void loadUrlWithHit(String url, HitTestResult hit) {
		// The checks run in order. A JS URL runs here. Otherwise another app is tried. If no app
		// takes it, a click that only ends an active selection is consumed. Only then does the
		// showing window get the URL and hit result.
		if (ZDWebCoreHelper.isJsUrl(url))
			super.loadUrl(url);
		else if (!startOtherActivityByParseUrl(url))
			// 也有可能是选择文本模式的结束
			if (!endSelectAndCopyText())
				activity.getShowingWindow().click(url, hit);
	}

	/**
	 * Same rule as link clicks: while text is being selected, the first form click only ends
	 * selection.
	 */
	public void clickForm(FormInfo f) {
		if (!endSelectAndCopyText())
			activity.getShowingWindow().clickForm(f);
	}

	/**
	 * The listener is kept in a field instead of being registered with View, so onTouchEvent can
	 * hand it events that already carry the title bar offset.
	 */
	View.OnTouchListener mOnTouchListener;

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
	}

	/**
	 * 按标题栏可见高度偏移触摸坐标后再处理触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// getAction keeps pointer index bits, so the pointer action constants below are compared
		// against the raw value.
		final int action = ev.getAction();

		// The offset is fixed only on ACTION_DOWN. With a 150px bar and scrollY 50, 100px is
		// visible, touchOffset is -100, and a press at y=300 reaches the page at y=200. The same
		// offset is then applied to every later event in the gesture.
		if (action == MotionEvent.ACTION_DOWN) {
			touchOffset = -getVisiTitleHeight();
			deltaX = 0;
			ev.offsetLocation(0, touchOffset);// 为了处理标题栏要按下滑动实现同步
			mLastDownX = ev.getX();
			mLastDownY = ev.getY();
		} else {
			// 对于移动 由于标题长度是变化的，上次有可能改变过，我们不做坐标变换了，直接水平方向不用变换
			// 垂直方向直接取最近一次的变化值
			ev.offsetLocation(0f, touchOffset);
		}

		// If the external listener consumes the event, the zoom toggling and the WebView's own
		// handling are both skipped.
		if (mOnTouchListener != null && mOnTouchListener.onTouch(this, ev)) {
			return true;
		} else {
			// 2.3及以下设置了ZoomControls会阻断长按事件的传递，因此只在多指按下时开启缩放
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Zoom is enabled only while more than one pointer is down and is switched off
				// again on any up. A single-finger press therefore keeps zoom controls off, so the
				// long press still fires.
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_POINTER_DOWN
						|| action == MotionEvent.ACTION_POINTER_1_DOWN
						|| action == MotionEvent.ACTION_POINTER_2_DOWN
						|| action == MotionEvent.ACTION_POINTER_3_DOWN) {
					if (ev.getPointerCount() > 1) {
						getSettings().setBuiltInZoomControls(true);
						getSettings().setSupportZoom(true);
					} else {
						getSettings().setBuiltInZoomControls(false);
						getSettings().setSupportZoom(false);
					}
				} else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_POINTER_UP
						|| action == MotionEvent.ACTION_POINTER_1_UP
						|| action == MotionEvent.ACTION_POINTER_2_UP
						|| action == MotionEvent.ACTION_POINTER_3_UP) {
					getSettings().setBuiltInZoomControls(false);
					getSettings().setSupportZoom(false);
				}
			}
			// Exceptions thrown by the WebView's touch handling are swallowed, and the event is
			// reported as not handled.
			try {
				return super.onTouchEvent(ev);
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Callback carrying the visible and hidden title bar heights in pixels.
	 */
	interface TitleVisiableHeightChangeListener {
		void onChange(int nowVisiTitleHeight, int hideTitleHeight);
	}

	/**
	 * Down position after the title bar offset, used to anchor the long-press popup menu.
	 */
	private float mLastDownX, mLastDownY;

	@Override
	public boolean onLongClick(View v) {
		// 长按事件时结束选择文本和复制的模式 这个事件外部不用处理了
		endSelectAndCopyText();

		// Which menu is shown depends on what lies under the press.
		WebView.HitTestResult hitResult = getHitTestResult();
		switch (hitResult.getType()) {
		case WebView.HitTestResult.ANCHOR_TYPE:
		case WebView.HitTestResult.IMAGE_TYPE:
		case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
		case WebView.HitTestResult.SRC_ANCHOR_TYPE:
		case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			final String url = hitResult.getExtra();
			new MyPopSpinnerBuilder(activity, this, (int) mLastDownX,
					(int) mLastDownY)
					.setItems(R.array.Page_Link_LongClick,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Indices follow item order in R.array.Page_Link_LongClick, so
									// reordering that array changes which action runs.
									switch (which) {
									case 0:
										activity.newWindow(url, false);
										break;
									case 1:
										activity.newWindow(url, true);
										break;
									case 2:
										MyUtils.copyTextToClipboard(activity,
												url, null);
										break;
									case 3:
										activity.openPageInfo();
										break;
									case 4:
										startSelectAndCopyText();
										break;
									case 5:
										activity
												.closeWindow(MainActivityZDLLQ
														.getInstance()
														.getShowingWindow());
										break;
									default:
										break;
									}
								}
							}).create().show();
			break;
		// Returning false lets the normal edit text long press, such as the platform's text
		// handling, proceed.
		case WebView.HitTestResult.EDIT_TEXT_TYPE:
			// 编辑框的长按不拦截，交给外部处理
			return false;
		case WebView.HitTestResult.UNKNOWN_TYPE:
		default:
			new MyPopSpinnerBuilder(activity, this, (int) mLastDownX,
					(int) mLastDownY)
					.setItems(R.array.Page_NoLink_LongClick,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Indices follow R.array.Page_NoLink_LongClick: page info,
									// start selection, close the showing window.
									switch (which) {
									case 0:
										activity.openPageInfo();
										break;
									case 1:
										startSelectAndCopyText();
										break;
									case 2:
										activity
												.closeWindow(MainActivityZDLLQ
														.getInstance()
														.getShowingWindow());
										break;
									default:
										break;
									}
								}
							}).create().show();

		}
		// Every case except edit text consumes the long press.
		return true;
	}

	/**
	 * 记录最后一次overScroll事件传递的参数 供scrollX判断横向能否继续滚动<br/>
	 * 注意这里暂时只管横向
	 */
	int scrollRangeX = 0, scrollRangeY = 0, deltaX = 0;

	/**
	 * Tells whether a horizontal move of dx still fits inside the range from the last
	 * overScrollBy. Example: scrollX 100, range 500, dx 150 gives x = -50, so the result is false.
	 * Because deltaX is reset to 0 on every ACTION_DOWN, the answer is true until the first
	 * overscroll of a gesture.
	 */
	public boolean scrollX(int dx) {
		if (deltaX != 0) {
			int x = getScrollX() - dx;
			return (x >= 0 && x <= scrollRangeX);
		} else {
			return true;
		}
	}

	/**
	 * 记录滚动范围，用于判断当前滑动是否已经顶在最左侧或者最右侧
	 */
	@SuppressLint("NewApi")
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		// 如果垂直方向滚到底部，标题栏部分显示，并且scrollRangeY比标题栏总高度的一半还小，
		// 那么就为了让标题能继续隐藏再加一部分内容高度
		if (scrollY == scrollRangeY && deltaY > 0
				&& this.getVisiTitleHeight() > 0
				&& scrollRangeY < this.getTitleHeightTotal() / 2) {
			// Half the difference between the visible and hidden bar heights. Example: a 150px bar
			// fully shown has hidden height 0, so max is 75px of extra content height.
			int max = (this.getVisiTitleHeight() - this.getHideTitleHeight()) / 2;
			if (max > 0) {
				addContentHeight(max);
			}
		}

		// Stored for scrollX; only the horizontal range and delta are read there.
		this.scrollRangeX = scrollRangeX;
		this.scrollRangeY = scrollRangeY;
		this.deltaX = deltaX;
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
				isTouchEvent);
	}

	/**
	 * 通过反射增加内容高度，让标题栏可以完全隐藏
	 * 
	 * @param addPix
	 */
	private void addContentHeight(int addPix) {
		// Reaches into WebView internals in a way that depends on the API level, and ignores every
		// failure. The first two paths convert screen pixels to content units: addPix 75 at scale
		// 1.5 adds 50.
		if (addPix > 0) {
			try {
				// Up to API 15 the content height field sits on WebView itself.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					int add = (int) (addPix / getScale());
					Field mContentHeight = WebView.class
							.getDeclaredField("mContentHeight");
					mContentHeight.setAccessible(true);
					mContentHeight.set(this, getContentHeight() + add);
				} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					/*
					 * mProvider是WebViewClassic，里面有mContentHeight
					 */
					int add = (int) (addPix / getScale());

					// On API 16 to 18 the field sits on the provider object held by WebView.
					Field mProviderField = this.getClass().getSuperclass()
							.getDeclaredField("mProvider");
					mProviderField.setAccessible(true);
					Object mProvider = mProviderField.get(this);

					Field mContentHeight = mProvider.getClass()
							.getDeclaredField("mContentHeight");
					mContentHeight.setAccessible(true);
					mContentHeight.set(mProvider, getContentHeight() + add);
				} else {
					/*
					 * mProvider是AwContents，
					 * 通过mMaxVerticalScrollOffset来确定滚动最大值
					 */
					int add = addPix * 2;
					// Later versions raise both the maximum vertical scroll offset and the content
					// height along this field chain, each by twice addPix in screen pixels. A null
					// read skips that field.
					String[] fieldsName = new String[] { "mProvider",
							"mAwContents", "mScrollOffsetManager",
							"mMaxVerticalScrollOffset" };
					Integer o = (Integer) ReflectionUtil.getDeclaredFiled(this,
							fieldsName);
					if (o != null) {
						ReflectionUtil.setDeclaredFiled(this, o + add,
								fieldsName);
					}
					fieldsName = new String[] { "mProvider", "mAwContents",
							"mScrollOffsetManager", "mContentHeight" };
					o = (Integer) ReflectionUtil.getDeclaredFiled(this,
							fieldsName);
					if (o != null) {
						ReflectionUtil.setDeclaredFiled(this, o + add,
								fieldsName);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 以当前滚动值触发一次onScrollChanged
	 */
	public void applyAfterMoveFix() {
		// Passes equal old and new positions, so overrides of onScrollChanged recompute from the
		// current scroll with a zero delta.
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * 通过Js脚本恢复某页保存的滚动状态，保存的滚动值为0,0时不执行
	 * 
	 * @param nowPage
	 */
	@SuppressLint("DefaultLocale")
	public void restorePageScrollByJs(ZDPage nowPage) {
		// super.loadUrl bypasses loadUrlWithHit routing. Values are the scale-divided ones stored
		// by saveStateTo: a saved (0, 240) runs javascript:scrollTo(0,240), and (0, 0) runs
		// nothing.
		if (nowPage != null) {
			int scollX = nowPage.getScrollX(), scollY = nowPage.getScrollY();
			if (scollX != 0 || scollY != 0) {
				String js = String.format("javascript:scrollTo(%d,%d)", scollX,
						scollY);
				super.loadUrl(js);
			}
		}
	}

	/**
	 * 销毁WebView前删除WebCore消息队列
	 */
	private void removeWebCoreMsg() {
		// Finds the WebViewCore either on WebView (API 15 and below) or on its provider, then
		// calls removeMessages. Any reflective failure leaves the core null or skips the call.
		Object webViewCore = null;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				Field mWebViewCore = WebView.class
						.getDeclaredField("mWebViewCore");
				mWebViewCore.setAccessible(true);
				webViewCore = mWebViewCore.get(this);
			} catch (Exception e) {
			}
		} else {
			try {
				Field mProvider = WebView.class.getDeclaredField("mProvider");
				mProvider.setAccessible(true);
				Object provider = mProvider.get(this);
				Field mWebViewCore = provider.getClass().getDeclaredField(
						"mWebViewCore");
				mWebViewCore.setAccessible(true);
				webViewCore = mWebViewCore.get(provider);
			} catch (Exception e) {
			}
		}

		if (webViewCore != null) {
			try {
				Method removeMessages = webViewCore.getClass().getDeclaredMethod(
						"removeMessages");
				removeMessages.setAccessible(true);
				removeMessages.invoke(webViewCore);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns true only when a selection was active and has now ended. Click handlers use this so
	 * that a click while selecting just ends selection.
	 */
	public boolean endSelectAndCopyText() {
		if (mTextSelectionSupport.isInSelectionMode()) {
			mTextSelectionSupport.endSelectionMode();
			return true;
		} else {
			return false;
		}
	}

	public String getSelectedText() {
		return mTextSelectionSupport.getSelectedText();
	}

	public boolean isInSelectionMode() {
		return mTextSelectionSupport.isInSelectionMode();
	}

	/**
	 * Updates the selection from the handle positions only while selection mode is active.
	 */
	public void updateSelectionByHandles() {
		if (isInSelectionMode())
			mTextSelectionSupport.updateSelection();
	}

	/**
	 * 开启文本选择模式
	 */
	public synchronized void startSelectAndCopyText() {
		// Starts selection mode by handing this view to the support object's long-click handling.
		mTextSelectionSupport.onLongClick(this);
	}

	/**
	 * The embedded title bar, placed as child 0 at 0,0. Its height drives every offset in this
	 * class.
	 */
	View mTitleBar;

	/**
	 * Setting the same view again does nothing. A new bar is detached from its current parent
	 * first, because a view can have only one parent. Passing null just removes the old bar.
	 */
	public void setEmbeddedTitleBar(View v) {
		if (mTitleBar == v)
			return;
		if (mTitleBar != null) {
			removeView(mTitleBar);
		}
		if (v != null) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			addView(v, 0, new AbsoluteLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		}
		mTitleBar = v;
	}

	// ////////////////////////////////////
	// 以下假装的标题栏处理

	private int touchOffset;// 按下时的纵向触摸偏移，为标题栏可见高度的负值
	/**
	 * Static, so every instance draws snapshots into one bitmap. onSizeChanged frees it and
	 * saveStateTo reallocates it.
	 */
	private static Bitmap cachePageBitmap;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Only on API 15 and below: on up or cancel, reflection sets mGotTouchDown on mWebTextView
		// to false before normal dispatch.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// 绕过未知的崩溃，经分析可能是mWebTextView置空 而楼下任然处理
				ReflectionUtil.setDeclaredFiled(this, false, "mWebTextView",
						"mGotTouchDown");
				break;
			}
		}
		return super.dispatchTouchEvent(me);
	}

	/**
	 * Returns 0 when there is no bar or it is GONE. Before layout the height is 0, so a 60dp
	 * estimate is used instead, which is 180px at density 3.
	 */
	public int getTitleHeightTotal() {
		int H = 0;
		if (mTitleBar == null || mTitleBar.getVisibility() == View.GONE) {
			H = 0;
		} else {
			H = mTitleBar.getHeight();
			if (H <= 0)
				H = (int) (60 * getContext().getResources().getDisplayMetrics().density);
		}
		return H;
	}

	/**
	 * Returns the part of the bar scrolled off screen. A 150px bar at scrollY 50 shows 100 and
	 * hides 50. With no bar it returns a 60dp estimate rather than 0.
	 */
	public int getHideTitleHeight() {
		int H = 0;
		if (mTitleBar != null) {
			int TH = mTitleBar.getHeight();
			if (TH <= 0) {
				TH = (int) (60 * getContext().getResources()
						.getDisplayMetrics().density);
			}
			H = TH - getVisiTitleHeight();
		} else {
			// 一个预估值
			H = (int) (60 * getContext().getResources().getDisplayMetrics().density);
		}
		return H;
	}

	/**
	 * Returns bar height minus scrollY, floored at 0. A 150px bar gives 150 at scrollY 0, 30 at
	 * 120 and 0 at 200 or more. Unlike the methods above it has no fallback, so an unlaid-out bar
	 * yields 0.
	 */
	public int getVisiTitleHeight() {
		int H = 0;
		if (mTitleBar == null || mTitleBar.getVisibility() == View.GONE) {
			H = 0;
		} else {
			H = Math.max(0, mTitleBar.getHeight() - this.getScrollY());
		}
		return H;
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The bar is shifted so its left edge equals scrollX, which keeps it pinned horizontally
		// while the page scrolls sideways.
		if (child == mTitleBar) {
			// 标题栏随横向滚动保持在左侧
			mTitleBar.offsetLeftAndRight(this.getScrollX()
					- mTitleBar.getLeft());
			return super.drawChild(canvas, child, drawingTime);
		} else {
			// Other children move down by the visible bar height, using translationY on API 11+.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				child.setTranslationY(getVisiTitleHeight());
				return super.drawChild(canvas, child, drawingTime);
			} else {
				// Before API 11 the child's top is set to its layout y plus the visible bar height
				// by offsetting it in place.
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) (child
						.getLayoutParams());
				int topfix = getVisiTitleHeight();
				int top = lp.y + topfix;
				child.offsetTopAndBottom(top - child.getTop());
				return super.drawChild(canvas, child, drawingTime);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * The page is drawn below the visible part of the bar. Save and restore keep the translation
	 * from affecting child drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 内容按标题栏可见高度下移绘制
		int tH = this.getVisiTitleHeight();
		canvas.save();
		canvas.translate(0, tH);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected void onDrawVerticalScrollBar(Canvas canvas,
			Drawable scrollBar, int l,
			int t, int r, int b) {
		// When overscrolled above the top, the scrollbar top is pushed down by the same amount.
		if (getScrollY() < 0)
			t = t - getScrollY();
		// The scrollbar starts below the visible title bar, so the two do not overlap.
		scrollBar.setBounds(l, getVisiTitleHeight() + t, r, b);
		scrollBar.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Exceptions from the WebView's resize handling are swallowed so the snapshot can still be
		// cleared.
		try {
			super.onSizeChanged(w, h, ow, oh);
		} catch (Exception e) {
		}
		// 尺寸变化后快照缓存不再可用，回收掉
		if (cachePageBitmap != null)
			cachePageBitmap.recycle();
		cachePageBitmap = null;
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Focus exceptions from the WebView are logged, and focus is reported as not taken.
		try {
			return super.requestFocus(direction, previouslyFocusedRect);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 保存当前缩放和滚动状态到page，并按设置保存页面快照
	 * 
	 * @param page
	 */
	public void saveStateTo(final ZDPage page) {
		// Scroll is stored divided by scale. scrollY 600 at scale 2.0 saves 300, the value
		// restorePageScrollByJs later passes to scrollTo.
		float scale = this.getScale();
		int sx = (int) (this.getScrollX() / scale), sy = (int) (this.getScrollY() / scale);
		// State is saved again, and a new snapshot taken, only when the page has no cached view or
		// its scale or scroll differ.
		if (!page.isCachedView() || page.getScale() == null
				|| page.getScale() != scale || page.getScrollX() != sx
				|| page.getScrollY() != sy) {
			page.saveState(scale, sx, sy);
			if (SettingActivity.isUseViewCache()) {
				// The bitmap keeps the size from its first allocation until onSizeChanged frees
				// it.
				if (cachePageBitmap == null)
					cachePageBitmap = Bitmap.createBitmap(
							(int) (getWidth() * saveCacheScale),
							(int) (getHeight() * saveCacheScale),
							Bitmap.Config.RGB_565);
				try {
					Canvas canvas = new Canvas(cachePageBitmap);
					canvas.scale(saveCacheScale, saveCacheScale);
					// draw paints at scrolled coordinates, so translating by minus the scroll puts
					// the visible area at the bitmap origin.
					canvas.translate(-getScrollX(), -getScrollY());
					this.draw(canvas);
				} catch (Exception e) {
				}
				// 后台保存用一份副本：共享的cachePageBitmap会被下次保存重画或在尺寸变化时回收
				final Bitmap snapshot = cachePageBitmap.copy(cachePageBitmap.getConfig(), false);
				// Writing the cache runs off the UI thread and uses the copy, never the shared
				// bitmap.
				new Thread() {
					public void run() {
						page.saveViewCache(snapshot);
					};
				}.start();
			}
		}
	}

	@SuppressLint("NewApi")
	boolean startOtherActivityByParseUrl(String url) {
		Intent intent;
		boolean retval = false;

		try {
			// perform generic parsing of the URI to turn it into an Intent.
			try {
				// The URL is parsed as an intent URI. A syntax error logs a warning and returns
				// false, leaving the URL to the normal routing.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException ex) {
				Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
				return retval;
			}
			Context context = this.getContext();

			// The browsable category and a cleared component limit the intent to activities that
			// accept browsable links.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			// 不允许网页通过selector指定任意组件
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				intent.setSelector(null);
			// Allow the application to use the intent themselves.
			intent.putExtra("com.android.browser.application_id", context
					.getApplicationInfo().packageName
					+ "-" + hashCode());

			// Only schemes this view cannot handle are offered to other apps. An http or
			// javascript URL matches and returns false, while a URL with any other scheme is
			// tried.
			Matcher m = ACCEPTED_URI_SCHEMA.matcher(url);
			if (!m.matches()) {
				try {
					// With a request code of -1, startActivityIfNeeded returns false when this app
					// would be the one to handle the intent, so the URL stays with the browser.
					if (((Activity) context).startActivityIfNeeded(intent, -1)) {
						retval = true;
					}
				} catch (ActivityNotFoundException ex) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Returning true from shouldOverrideUrlLoading stops the WebView from navigating by itself.
	 */
	class ZDWebViewClient extends WebViewClient {

		// 所有链接都交给loadUrlWithHit处理，不在此WebView内直接跳转
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			loadUrlWithHit(url, getHitTestResult());
			return true;
		}


		/**
		 * The window showing when the page started, so the finish notice names that window even if
		 * the user has switched since.
		 */
		ZDWindow onStartWindow = null;

		@Override
		public void onPageFinished(WebView view, String url) {
			activity.noticeWebviewLoadFinish(onStartWindow);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			activity.noticeWebviewLoadingRes();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			onStartWindow = activity.getShowingWindow();
		}

		/**
		 * Zoom changes are forwarded so the selection handles can be rescaled.
		 */
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			if (mTextSelectionSupport != null)
				mTextSelectionSupport.onScaleChanged(oldScale, newScale);
		}
	}

	/**
	 * Each dialog resolves its JsResult through confirm or cancel, letting the page's script
	 * continue.
	 */
	class ZDWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			new BasicDialogBuilder(activity)
					.setTitle(R.string.Commons_PromptFromWebview)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					})
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			new BasicDialogBuilder(activity)
					.setTitle(R.string.Commons_PromptFromWebview)
					.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					})
					.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).create().show();

			return true;
		}
	}

	// ！！！！以上假装的标题栏处理
	// /////////////////////////////////////////

	/**
	 * Matches URLs whose scheme is handled by the WebView itself.
	 */
	static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
			"(?i)" + // switch on case insensitive matching
					"(" + // begin group for schema
					"(?:http|https|file)\\:\\/\\/" + "|(?:inline|data|about|javascript):"
					+ ")" + "(.*)");

}
