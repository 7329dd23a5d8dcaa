/*
 * A ListView with a pull-down refresh header and a footer that loads more data when it is pulled
 * up past a threshold or tapped. onTouchEvent measures the vertical finger movement between events
 * and scales it down by PULL_RATIO. At the top of the list, that movement grows the header's inner
 * container; at the bottom, it grows the footer's bottom padding. On release, the view either
 * starts a refresh or a load through the listener, or springs back. While mPullRefreshing or
 * mPullLoading is set, further gestures are blocked until the host calls stopRefresh, stopLoadMore
 * or showNoMore. The footer joins the list only on the first setAdapter call.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridalin.zdllq.R;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView。<br/>
 * 顶部是可拉出的刷新头，底部是加载更多的提示栏；加载完成后由使用者调用
 * {@link #stopRefresh()}、{@link #stopLoadMore()}，没有更多数据时调用{@link #showNoMore()}。
 */
public class XListView extends ListView {

	/**
	 * Callbacks for the host: onRefresh comes from startRefresh after a header pull is released at
	 * full height, and onLoadMore comes from startLoadMore after a footer pull past the threshold
	 * or a tap on the footer.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 拉动距离与手指移动距离之比的倒数，拉起来有阻力感 */
	private static final float PULL_RATIO = 1.8f;
	/** 底部上拉超过这个距离(dp)松手就加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * The header and footer share these states; setHeaderState treats any value other than LOADING
	 * or READY as normal, so STATE_NOMORE only has its own text in the footer.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_NOMORE = 3;

	/**
	 * May be null: a refresh still shows its loading state, but startLoadMore returns without
	 * changing anything.
	 */
	private IXListViewListener mListener;

	private View mHeaderView;
	/** 高度随下拉变化的容器 */
	private View mHeaderContent;
	/** 容器底部固定高度的一行：进度和提示 */
	private View mHeaderRow;
	private TextView mHeaderHint;
	private ProgressBar mHeaderProgress;
	/**
	 * Read from the fixed row's layout height; pulling the header to at least this height arms a
	 * refresh, and during a refresh the header is held open at this height.
	 */
	private int mHeaderContentHeight;
	/**
	 * Current pulled height of the header in pixels, kept at zero or above by
	 * setHeaderVisibleHeight.
	 */
	private int mHeaderVisibleHeight;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/**
	 * Current upward pull of the footer in pixels, applied as the footer view's bottom padding and
	 * never negative.
	 */
	private int mFooterPull;
	private boolean mIsFooterAdded;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Set by showNoMore and cleared by stopLoadMore; while set, neither pulling nor tapping the
	 * footer starts a load.
	 */
	private boolean mNoMore;

	/**
	 * Raw Y of the previous touch event; -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	/**
	 * PULL_LOAD_MORE_DELTA converted from dp to pixels, for example 50 dp at density 2.0 gives 100
	 * px.
	 */
	private int mLoadMoreDelta;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Builds the header and footer; every constructor calls it.
	 */
	private void init(Context context) {
		mLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * context.getResources().getDisplayMetrics().density);

		mHeaderView = View.inflate(context, R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderRow = mHeaderView.findViewById(R.id.xlistview_header_text);
		// The row's height is read before setHeaderVisibleHeight(0) collapses the container, since
		// the container's own height changes with every pull.
		mHeaderContentHeight = mHeaderRow.getLayoutParams().height;
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setHeaderVisibleHeight(0);
		setHeaderState(STATE_NORMAL);
		// Passing false for selectable keeps the header from being selected or clicked as a list
		// item.
		addHeaderView(mHeaderView, null, false);

		mFooterView = View.inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		// A tap loads more under the same conditions a pull release checks, so a tap cannot start
		// a second load or load after showNoMore.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && !mPullLoading && !mNoMore) {
					startLoadMore();
				}
			}
		});
		// The footer content stays hidden until the host calls setPullLoadEnable(true); the footer
		// view itself is not in the list until setAdapter.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部栏只加一次，放在setAdapter里使它排在所有其他footer之后
		if (!mIsFooterAdded) {
			mIsFooterAdded = true;
			// The footer is added before super.setAdapter, so it is part of the adapter the list
			// builds from this call.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE rather than GONE, so the row keeps its space in the header while hidden.
		mHeaderRow.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		if (!enable) {
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			// Re-enabling after showNoMore brings back the no-more text rather than the normal
			// hint.
			setFooterState(mNoMore ? STATE_NOMORE : STATE_NORMAL);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 刷新结束，收起刷新头
	 */
	public void stopRefresh() {
		// When no refresh is running, this does nothing, so a partly pulled header is left as it
		// is.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	/**
	 * 加载结束，底部回到普通状态，也清除“没有更多”
	 */
	public void stopLoadMore() {
		// Also clears mNoMore, so calling this after showNoMore makes loading possible again.
		mPullLoading = false;
		mNoMore = false;
		setFooterState(STATE_NORMAL);
	}

	/**
	 * 底部显示没有更多，之后上拉和点击都不再加载
	 */
	public void showNoMore() {
		mPullLoading = false;
		mNoMore = true;
		setFooterState(STATE_NOMORE);
	}

	/**
	 * 底部显示加载中并通知监听器加载；还没有监听器或正在加载时什么也不做
	 */
	public void startLoadMore() {
		// Without a listener the footer is left as it was, so it never sits in the loading state
		// with no one to stop it.
		if (mListener == null || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		mListener.onLoadMore();
	}

	private void startRefresh() {
		// Unlike loading, the refresh state is set even with no listener, and the header stays in
		// loading until stopRefresh.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Screen coordinates are used, so the list moving as the header grows does not feed
			// back into the measured movement.
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE with no tracked DOWN starts tracking here, so its first dy is 0 instead of a
			// jump from -1.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch applies only at the top of the list, when the header is already
			// open (so dragging up shrinks it) or the finger moves down; for example, dy = 36 px
			// grows the header by 20 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderVisibleHeight > 0 || dy > 0)) {
				setHeaderVisibleHeight(mHeaderVisibleHeight + (int) (dy / PULL_RATIO));
				setHeaderState(mHeaderVisibleHeight >= mHeaderContentHeight ? STATE_READY
						: STATE_NORMAL);
				// Keeps the list pinned at its first item while the header grows above it.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && !mNoMore
					&& getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || dy < 0)) {
				// The footer branch applies when the last item is visible and no load is running
				// or blocked; moving up makes dy negative, so dy = -18 px adds 10 px of pull.
				setFooterPull(mFooterPull - (int) (dy / PULL_RATIO));
				// The footer becomes ready only when the pull is strictly above the threshold,
				// unlike the header, which is ready at exactly its full height.
				setFooterState(mFooterPull > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ends tracking, so the next gesture's first MOVE measures from its own position.
			mLastY = -1;
			if (mHeaderVisibleHeight > 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& mHeaderVisibleHeight >= mHeaderContentHeight) {
					startRefresh();
				}
				// If a refresh is running, whether started just now or earlier, the header stays
				// open at the row height; otherwise it collapses.
				setHeaderVisibleHeight(mPullRefreshing ? mHeaderContentHeight : 0);
			}
			if (mFooterPull > 0) {
				// The decision is taken before setFooterPull(0) resets the pull it depends on.
				boolean load = mFooterPull > mLoadMoreDelta;
				setFooterPull(0);
				if (load && mEnablePullLoad && !mPullLoading && !mNoMore) {
					startLoadMore();
				} else if (!mPullLoading && !mNoMore) {
					setFooterState(STATE_NORMAL);
				}
			}
			break;
		}
		// Every event still reaches ListView, so scrolling and item clicks keep working during
		// pulls.
		return super.onTouchEvent(ev);
	}

	private void setHeaderVisibleHeight(int height) {
		// Negative heights from dragging up past closed are clamped to 0.
		mHeaderVisibleHeight = Math.max(0, height);
		// ListView按UNSPECIFIED测量高度为0的项，所以改的是头里面容器的高度
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = mHeaderVisibleHeight;
		mHeaderContent.setLayoutParams(lp);
	}

	private void setFooterPull(int pull) {
		mFooterPull = Math.max(0, pull);
		// Padding below the footer content makes the footer taller, which lifts the content with
		// the finger.
		mFooterView.setPadding(0, 0, 0, mFooterPull);
	}

	private void setHeaderState(int state) {
		// The progress bar shows only while loading; READY and NORMAL differ only in their hint
		// text.
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOADING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else if (state == STATE_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		// While loading, the footer shows only its progress bar, and the hint is hidden.
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		if (state == STATE_READY) {
			mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_NOMORE) {
			mFooterHint.setText(R.string.xlistview_footer_hint_nomore);
		} else {
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}
}
