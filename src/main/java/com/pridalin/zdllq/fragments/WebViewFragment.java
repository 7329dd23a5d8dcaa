/*
 * Hosts one shared web view as the middle item of a three-item pager, whose outer items preview
 * the previous and next pages of the showing window's history. Swiping to an outer item goes back
 * or forward. bindWindow loads a window's current page into the web view from its stored HTML,
 * saving the outgoing page's state first. While a drag runs, the listener refreshes and scales the
 * previews and nudges the web view. When the drag settles, the pager snaps back to the middle
 * item, and the nested pager subclass decides when dragging is allowed.
 */
package com.pridalin.zdllq.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.ResultTaskOld;
import com.pridalin.zdllq.views.MyViewPagerAdapter;
import com.pridalin.zdllq.views.PageCacheView;
import com.pridalin.zdllq.views.ViewPager;
import com.pridalin.zdllq.window.ZDPage;
import com.pridalin.zdllq.window.ZDWebView;
import com.pridalin.zdllq.window.ZDWindow;

import java.util.ArrayList;

public class WebViewFragment extends Fragment {

	/**
	 * Created in onCreateView; the animation methods below assume that has already run.
	 */
	private WebViewPager viewPager;
	/**
	 * Taken from the inflated layout and reused for every page; bindWindow swaps its content
	 * instead of creating new views.
	 */
	private ZDWebView webview;
	/**
	 * The page last loaded into webview; bindWindow compares against it to skip a reload and to
	 * know whose state to save.
	 */
	private ZDPage nowPage;

	public ZDWebView getWebview() {
		return webview;
	}

	public void bindWindow(ZDWindow window) {
		bindWindow(window, false);
	}

	/**
	 * Does nothing before onCreateView has set webview, or when the window has no current page.
	 * Without foceBind it returns early when the page is already shown and checkNightMode is
	 * false; a true result forces a reload with the theme background colour.
	 */
	public void bindWindow(ZDWindow window, boolean foceBind) {
		if (webview != null) {
			ZDPage page = window.getNowPage();
			if (page != null) {
				boolean isFixNightMode = false;
				if (!foceBind) {
					isFixNightMode = page.checkNightMode();
					if (!isFixNightMode && page == nowPage) {
						return;
					}
				}
				if (isFixNightMode) {
					webview.setBackgroundColor(SettingActivity.getThemeBgColor());
				}
				webview.endSelectAndCopyText();
				// Read before switching, so a page with no stored scale inherits the zoom of the
				// page shown before it.
				float scale = webview.getScale();
				// State is saved only when the page actually changes, so a forced rebind of the
				// same page does not overwrite it.
				if (nowPage != null && page != nowPage) {
					webview.saveStateTo(nowPage);
				}
				if (page.getScale() == null) {
					page.setScale(Float.valueOf(scale));
				}
				nowPage = page;
				// Network loads stay blocked while the window's script manager is running and
				// playing.
				webview.getSettings().setBlockNetworkLoads(
						window.getScriptManager().isRunningAndPlaying());
				webview.getSettings().setUserAgentString(
						window.getSetting().getUA());
				// The stored scale is a factor but setInitialScale takes a percentage, so 1.25
				// becomes 125.
				if (page.getScale() != null) {
					webview.setInitialScale((int) (page.getScale() * 100));
				} else {
					webview.setInitialScale(0);
				}
				// Content comes from the page's saved HTML and base URL, with the page URL passed
				// as the history URL.
				webview.loadDataWithBaseURL(page.getBaseUrl(), page.getHtml(),
						null, page.getEncoding(), page.getUrl());
			}

		}

	}

	/**
	 * 刷新前进后退页面的标题和缓存图片
	 */
	private void refreshLastAndNextPage() {
		// A failure anywhere in this chain, such as no current page, is caught and leaves null, so
		// the back preview falls back to the cannot-go-back text.
		ZDPage lastPage=null;
		try{
			lastPage = getShowingWindow().getNowPage().getLastPage();
		}catch (Exception e){
			e.printStackTrace();
		}

		if (getShowingWindow().canGoback() && lastPage != null) {
			((TextView) lastPageView.findViewById(android.R.id.text1))
					.setText(lastPage.getTitle());
			//图片缓存
			lastPageCache.setImagePath(lastPage.getCachedViewPath());
			lastPageCache.setTitle(lastPage.getTitle(),getShowingWindow().getWindowName());
		} else {
			((TextView) lastPageView.findViewById(android.R.id.text1))
					.setText(getString(R.string.state_cant_goback));

			//设置默认图片
			lastPageCache.setImagePath(null);
			lastPageCache.setTitle(null,getShowingWindow().getWindowName());

		}
		// The text hint is hidden whenever the view cache setting is on.
		lastPageView.findViewById(android.R.id.hint).setVisibility(
				SettingActivity.isUseViewCache()? View.GONE: View.VISIBLE);

		{
			ZDPage nextPage=null;
			try{
				nextPage = getShowingWindow().getNowPage().getNextPage();
			}catch (Exception e){
				e.printStackTrace();
			}
			if (getShowingWindow().canGoForward() && nextPage != null) {
				((TextView) nextPageView.findViewById(android.R.id.text1))
						.setText(nextPage.getTitle());
				//图片缓存
				nextPageCache.setImagePath(nextPage.getCachedViewPath());
				nextPageCache.setTitle(nextPage.getTitle(),getShowingWindow().getWindowName());
			} else {
				((TextView) nextPageView.findViewById(android.R.id.text1))
						.setText(getString(R.string.state_cant_goforword));

				//设置默认图片
				nextPageCache.setImagePath(null);
				nextPageCache.setTitle(null,getShowingWindow().getWindowName());
			}
			nextPageView.findViewById(android.R.id.hint).setVisibility(
				SettingActivity.isUseViewCache()? View.GONE: View.VISIBLE);
		}

	}

	/**
	 * Preview widgets and item views for the outer pager items, set in onCreateView and filled by
	 * refreshLastAndNextPage.
	 */
	private PageCacheView lastPageCache;
	private PageCacheView nextPageCache;
	private View lastPageView;
	private View nextPageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup webviewContain=(ViewGroup) inflater.inflate(R.layout.fragment_webview,
				null, false);


		// Found by position, so the layout must keep the web view as child index 2.
		webview = (ZDWebView)webviewContain.getChildAt(2);

		View topView = getMyActivity().getTopBarFragment().getCopyedTopView(webview);
		//设置topView作为webview的标题栏
		webview.setEmbeddedTitleBar(topView);




		// Pager items are 0 for the back preview, 1 for the web view and 2 for the forward
		// preview; setCurrentItem(1) below starts on the web view.
		viewPager = new WebViewPager(inflater.getContext());
		ArrayList<View> views = new ArrayList<View>();

		// 设置上一页的样式
		{
			lastPageView = inflater.inflate(R.layout.fragment_webview_goback_layout,
					null, false);
			lastPageCache = ((PageCacheView) lastPageView
					.findViewById(android.R.id.icon));
			views.add(lastPageView);
		}

		// 设置拖动前的样式
		views.add(webviewContain);

		// 设置前进的样式
		{
			nextPageView = inflater.inflate(R.layout.fragment_webview_goforward_layout,
					null, false);
			nextPageCache = ((PageCacheView) nextPageView
					.findViewById(android.R.id.icon));
			views.add(nextPageView);
		}

		viewPager.setBackgroundResource(android.R.color.darker_gray);
		viewPager.setAdapter(new MyViewPagerAdapter(views));
		viewPager.setCurrentItem(1);
		// 设置监听设置为默认
		viewPager.setOnPageChangeListener(webViewOnPageChangeListener);
		return viewPager;
	}

	private ZDWindow getShowingWindow(){
		return getMyActivity().getShowingWindow();
	}

	private MainActivityZDLLQ getMyActivity(){
		return (MainActivityZDLLQ) getActivity();
	}

    // 0 表示空闲状态
    int viewPagerScrollState=ViewPager.SCROLL_STATE_IDLE;

	/**
	 * Relays scroll and state callbacks to the main listener but ignores selection, so it never
	 * calls clickGoBack or clickGoForward.
	 */
	ViewPager.OnPageChangeListener animOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
            webViewOnPageChangeListener.onPageScrolled(position,offset,offsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
            webViewOnPageChangeListener.onPageScrollStateChanged(state);
		}
	};

	/**
	 * 用来监听页面的滚动，实现返回前进分页切换
	 */
	ViewPager.OnPageChangeListener webViewOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Item 0 means back and item 2 means forward. The cached target page is restored in
			// the background, then the window navigates on the UI thread. Exceptions from the
			// restore are swallowed, so navigation still runs.
			if (position == 0) {
				// 说明是goback
				new ResultTaskOld(getActivity()) {
					@Override
					protected Boolean doInBackground(Void... params) {
						try{
							getShowingWindow().getNowPage().getLastPage().checkRestoreFromCache();
						}catch (Exception e){

						}
						return null;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						getShowingWindow().clickGoBack(false);
					};
				}.setToast(false).execute();
			} else if (position == 2) {
				// 说明是goforward
				new ResultTaskOld(getActivity()) {
					@Override
					protected Boolean doInBackground(Void... params) {
						try{
							getShowingWindow().getNowPage().getNextPage().checkRestoreFromCache();
						}catch (Exception e){
						}
						return null;
					}

					@Override
					protected void onPostExecute(Boolean result) {

						getShowingWindow().clickGoForward(false);
					};
				}.setToast(false).execute();
			} else {
				// Back on the middle item, any sideways offset is cleared.
				webview.offsetLeftAndRight(-webview.getLeft());
			}

		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			// 说明是往下一页滑动
			if (position == 1) {
				// Moving toward item 2, offset grows from 0 to 1. The forward preview scales with
				// it but never below half, pivoting on its left edge at mid-height; offset 0.3
				// gives 0.5 and offset 0.8 gives 0.8.
				if (offset > .5) {
					nextPageCache.scale(offset, offset, 0,
							viewPager.getHeight() / 2);
				} else {
					nextPageCache.scale(.5f,
							.5f, 0, viewPager.getHeight() / 2);
				}
				// Shifts the web view left by at most 40dp, which is 160dp times 0.25. At density
				// 2 and offset 0.1 that is -32 px. Subtracting getLeft turns the relative offset
				// call into an absolute position.
				int trans = (int) (160 * getResources()
						.getDisplayMetrics().density * -Math.min(offset, 0.25f));
				webview.offsetLeftAndRight(trans
						- webview.getLeft());
			}
			// 说明是往上一页滑动
			if (position == 0) {
				// Offset here falls toward 0 as the user drags right, so 1 - offset grows. The
				// back preview scales by that amount, floored at 0.5, around its right edge.
				if (offset < .5) {
					lastPageCache.scale(1 - offset, 1 - offset,
							viewPager.getWidth(), viewPager.getHeight() / 2);
				} else {
					lastPageCache.scale(.5f, .5f, viewPager.getWidth(),
							viewPager.getHeight() / 2);
				}

				// At density 2 and offset 0.9 this gives 320 * 0.1 = 32 px to the right; offsets
				// of 0.75 or less give the full 40dp.
				int trans = (int) (160 * getResources()
						.getDisplayMetrics().density * (1 - Math.max(0.75f, offset)));
				webview.offsetLeftAndRight(trans - webview.getLeft());
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			viewPagerScrollState = state;

			// A drag or settle has started, so the top bar is hidden and the previews are rebuilt
			// from the current history.
			if (state != ViewPager.SCROLL_STATE_IDLE) {
				getMyActivity().hideTopBar(false);
				refreshLastAndNextPage();

			}
			// Settling on an outer item means navigation ran, so the top bar is shown and then
			// hidden 500 ms later. In every idle case the pager jumps back to item 1 without
			// animation and the web view offset is reset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (viewPager.getCurrentItem() != 1) {
					getMyActivity().showTopBar(false);
					getMyActivity().getUiHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							getMyActivity().hideTopBar(true);
						}
					},500);
				}
				viewPager.setCurrentItem(1, false);
				webview.offsetLeftAndRight(-webview.getLeft());
				webview.applyAfterMoveFix();
			}
		}
	};

	/**
	 * Starts from the web view, then requests an animated move to item 0 while the animation
	 * listener is installed, and puts the navigating listener back afterwards.
	 */
	public void showGoBackOnlyAnim() {
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(animOnPageChangeListener);
		refreshLastAndNextPage();
		viewPager.setCurrentItem(0, true);
		viewPager.setOnPageChangeListener(webViewOnPageChangeListener);
	}

	/**
	 * Mirror of showGoBackOnlyAnim, moving toward item 2.
	 */
	public void showGoForwardOnlyAnim() {
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(animOnPageChangeListener);
		refreshLastAndNextPage();
		viewPager.setCurrentItem(2, true);
		viewPager.setOnPageChangeListener(webViewOnPageChangeListener);
	}

	class WebViewPager extends ViewPager {

		@Override
		protected void smoothScrollTo(int x, int y, int xVelocity,
				int yVelocity, int duration, int method) {
			// Programmatic item changes scroll for twice the given duration, and all other scrolls
			// for half of it.
			if(method==SCROLL_METHOD_SET_ITEM) duration*=2;
			else duration/=2;
			super.smoothScrollTo(x, y, xVelocity, yVelocity, duration, method);
		}

		/**
		 * Time of the last ACTION_DOWN, recorded in onInterceptTouchEvent and read by
		 * onUnableToDragInMove.
		 */
		long waitUnableToDragTimeStart;
		@Override
		protected boolean onUnableToDragInMove() {
			return System.currentTimeMillis()-waitUnableToDragTimeStart>500;//按下后超过500毫秒才返回true
		}

		public WebViewPager(Context context) {
			super(context);
		}



		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean ret =false;
			try{
				if(ev.getAction()==MotionEvent.ACTION_DOWN){
					waitUnableToDragTimeStart=System.currentTimeMillis();
				}
				ret=super.onInterceptTouchEvent(ev);
			}catch (Exception e){
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected boolean canDragToLastPage() {
			// Dragging back is refused while text is being selected or a script is playing;
			// otherwise it needs back history.
			return !webview.isInSelectionMode()
					&& !getShowingWindow().isRunningAndPlaying()
					? getShowingWindow().canGoback()
					: false;
		}

		@Override
		protected boolean canDragToNextPage() {
			return !webview.isInSelectionMode()
					&& !getShowingWindow().isRunningAndPlaying()
					? getShowingWindow().canGoForward()
					: false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean ret =false;
			try{
				// An exception in the base handler is swallowed, and the event is reported as not
				// handled.
				ret =super.onTouchEvent(ev);
			}catch(Exception e){

			}
			return ret;
		}

		@Override
		protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
			// Returning true lets the child keep the drag. When gestures are on, no script is
			// playing and history exists in the drag direction, the web view's scrollX(dx)
			// decides. A negative dx needs forward history and a positive dx needs back history;
			// any failed check returns true, so the pager does not page.
			return SettingActivity.isCanGesture()
					&& !getShowingWindow().isRunningAndPlaying()
					&& (dx >= 0 || getShowingWindow().canGoForward())
					&& (dx <= 0 || getShowingWindow().canGoback()) ? webview
					.scrollX(dx) : true;
		}
	}
}
