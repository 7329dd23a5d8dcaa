/*
 * Lays out every adapter page side by side, page i at x = i * width, and pages by scrolling the
 * container itself. onInterceptTouchEvent starts a horizontal drag once the touch slop is passed
 * and no child can scroll. onTouchEvent then moves with the finger within one page and, on
 * release, picks a target page from position and velocity. setCurrentItemInternal either jumps or
 * animates through smoothScrollTo, whose Scroller is advanced in computeScroll. Listener callbacks
 * report the selection, the scroll offset and the idle, dragging and settling states.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * 一个简单的横向分页容器，页面并排摆放，手指横向拖动翻页，松手后用Scroller滚到某一页。<br/>
 * 与support包的ViewPager用法相同（setAdapter/setCurrentItem/OnPageChangeListener），
 * 另外留出几个可覆盖的方法：{@link #smoothScrollTo(int, int, int, int, int, int)}、
 * {@link #onUnableToDragInMove()}、{@link #canDragToLastPage()}、{@link #canDragToNextPage()}。<br/>
 * 适配器的所有页面一次全部创建，适合页数很少的情况。
 */
public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	/** smoothScrollTo的method：由setCurrentItem(item, true)发起的动画 */
	public static final int SCROLL_METHOD_SET_ITEM = 0;
	/** smoothScrollTo的method：手指松开后滚到停靠的页面 */
	public static final int SCROLL_METHOD_SETTLE = 1;

	/** 滚过一整页的基准时长，不足一页时按比例缩短 */
	private static final int BASE_DURATION = 300;
	private static final int MIN_DURATION = 50;
	/** 快速滑动翻页至少要拖动的距离(dp) */
	private static final int MIN_FLING_DISTANCE = 25;

	public interface OnPageChangeListener {
		/**
		 * @param position 当前显示的最左边页面的位置
		 * @param positionOffset 向右偏移了多少页，[0,1)
		 * @param positionOffsetPixels 偏移的像素
		 */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/** 新页面被选中，在滚动动画开始时调用 */
		void onPageSelected(int position);

		/** @param state SCROLL_STATE_IDLE、SCROLL_STATE_DRAGGING或SCROLL_STATE_SETTLING */
		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter mAdapter;
	/**
	 * Holds the adapter's item objects by position; a child view belongs to position i when the
	 * adapter matches it to entry i.
	 */
	private final ArrayList<Object> mItems = new ArrayList<Object>();
	/**
	 * Kept within 0..count-1 by setCurrentItemInternal, and updated before a settle animation
	 * starts.
	 */
	private int mCurItem;
	private OnPageChangeListener mOnPageChangeListener;
	private int mScrollState = SCROLL_STATE_IDLE;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private int mFlingDistance;

	/**
	 * True until the first onLayout, when the width is known and the scroll can be placed on
	 * mCurItem.
	 */
	private boolean mFirstLayout = true;
	private boolean mIsBeingDragged;
	/**
	 * Set when this touch sequence has been refused a drag, so later moves stop retrying until the
	 * next down, up or cancel.
	 */
	private boolean mIsUnableToDrag;
	private float mInitialMotionX, mInitialMotionY, mLastMotionX;
	/** 本次拖动允许的滚动范围 */
	private int mMinScrollX, mMaxScrollX;

	public ViewPager(Context context) {
		super(context);
		init(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFlingVelocity = conf.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = conf.getScaledMaximumFlingVelocity();
		// The fling distance converted to pixels, e.g. 50 px at density 2.
		mFlingDistance = (int) (MIN_FLING_DISTANCE * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			// The old pages are destroyed inside a startUpdate/finishUpdate pair before the list
			// is cleared.
			mAdapter.startUpdate(this);
			for (int i = 0; i < mItems.size(); i++) {
				mAdapter.destroyItem(this, i, mItems.get(i));
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
		}
		mAdapter = adapter;
		mCurItem = 0;
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.startUpdate(this);
			// Every page is created at once, and the index in mItems equals the adapter position.
			for (int i = 0; i < adapter.getCount(); i++) {
				mItems.add(adapter.instantiateItem(this, i));
			}
			adapter.finishUpdate(this);
		}
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/**
	 * 跳到某页，已经布局过时带动画
	 */
	public void setCurrentItem(int item) {
		// Before the first layout the width is 0, so the jump is immediate and onLayout later
		// scrolls to the page.
		setCurrentItemInternal(item, !mFirstLayout, 0, SCROLL_METHOD_SET_ITEM);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item, smoothScroll, 0, SCROLL_METHOD_SET_ITEM);
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/**
	 * Counts the items created in setAdapter rather than asking the adapter, so a later change in
	 * adapter count is not seen until setAdapter runs again.
	 */
	private int getCount() {
		return mAdapter == null ? 0 : mItems.size();
	}

	private void setCurrentItemInternal(int item, boolean smoothScroll, int velocity, int method) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Out-of-range items are clamped, e.g. item 5 with 3 pages selects page 2.
		item = Math.max(0, Math.min(item, count - 1));
		boolean selectedChanged = item != mCurItem;
		mCurItem = item;
		if (selectedChanged && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(item);
		}
		int width = getWidth();
		int destX = item * width;
		if (smoothScroll && width > 0) {
			int dx = Math.abs(destX - getScrollX());
			// The duration scales with distance, e.g. width 1080 with 540 px to go gives 300 * 540
			// / 1080 = 150 ms; a tiny hop still takes MIN_DURATION.
			int duration = Math.max(MIN_DURATION, BASE_DURATION * dx / width);
			smoothScrollTo(destX, 0, velocity, 0, duration, method);
		} else {
			// A running animation is stopped first so computeScroll does not move the view away
			// from the jump target.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			scrollTo(destX, 0);
			pageScrolled(destX);
			setScrollState(SCROLL_STATE_IDLE);
		}
	}

	/**
	 * 用Scroller在duration毫秒内滚动到(x, y)
	 * 
	 * @param xVelocity 手指松开时的横向速度，没有时为0
	 * @param method {@link #SCROLL_METHOD_SET_ITEM}或{@link #SCROLL_METHOD_SETTLE}
	 */
	protected void smoothScrollTo(int x, int y, int xVelocity, int yVelocity, int duration,
			int method) {
		int sx = getScrollX();
		int sy = getScrollY();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Already at the target there is nothing to animate, and the state returns to idle.
		if (x == sx && y == sy) {
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		mScroller.startScroll(sx, sy, x - sx, y - sy, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset advances the Scroller to the current time; invalidate and
		// postInvalidate keep this called each frame until it finishes.
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			scrollTo(x, mScroller.getCurrY());
			pageScrolled(x);
			if (mScroller.isFinished()) {
				// 最后才通知空闲，监听器在这里再调用setCurrentItem不会被覆盖
				setScrollState(SCROLL_STATE_IDLE);
			} else {
				postInvalidate();
			}
		}
	}

	private void setScrollState(int state) {
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}

	private void pageScrolled(int scrollX) {
		int width = getWidth();
		if (width <= 0 || mOnPageChangeListener == null) {
			return;
		}
		// Example: width 1080 and scrollX 1620 give position 1, offset 0.5 and 540 pixels.
		int position = scrollX / width;
		int offsetPixels = scrollX - position * width;
		mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
	}

	/**
	 * 在移动中拖动被拒绝（子View要自己滚动，或方向不允许）时询问：返回true则本次触摸不再尝试拖动，
	 * 返回false则之后的移动还会继续判断
	 */
	protected boolean onUnableToDragInMove() {
		return true;
	}

	/** 是否允许拖向前一页（位置更小的页） */
	protected boolean canDragToLastPage() {
		return true;
	}

	/** 是否允许拖向后一页（位置更大的页） */
	protected boolean canDragToNextPage() {
		return true;
	}

	/**
	 * 判断v或它在(x, y)处的子View能否按手指移动dx横向滚动，能滚动时分页让给子View
	 * 
	 * @param checkV 是否也检查v本身
	 */
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			// x and y are in v's coordinates; adding v's scroll maps them into its content, where
			// the children sit.
			int px = x + v.getScrollX();
			int py = y + v.getScrollY();
			// Children are tested from the last one drawn, so the one on top at the point is asked
			// first, and the search goes down into it.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && px >= child.getLeft()
						&& px < child.getRight() && py >= child.getTop()
						&& py < child.getBottom()
						&& canScroll(child, true, dx, px - child.getLeft(), py - child.getTop())) {
					return true;
				}
			}
		}
		// A finger moving right (dx > 0) asks whether the view can scroll toward its left edge,
		// hence -dx.
		return checkV && v.canScrollHorizontally(-dx);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = positionOf(child);
			if (position >= 0) {
				child.layout(position * width, 0, (position + 1) * width, height);
			}
		}
		if (mFirstLayout) {
			mFirstLayout = false;
			// Earlier setCurrentItem calls could not scroll while the width was 0, so the stored
			// item is applied here once.
			scrollTo(mCurItem * width, 0);
		}
	}

	private int positionOf(View child) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mAdapter.isViewFromObject(child, mItems.get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			// A width change keeps the current page aligned, with any running animation dropped.
			scrollTo(mCurItem * w, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Up and cancel clear the drag state here and are never intercepted.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			endDrag();
			return false;
		}
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				return true;
			}
			if (mIsUnableToDrag) {
				return false;
			}
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Children are checked for scrollable content only on this path, where the events are
			// still on their way to a child.
			tryStartDrag(ev, true);
			break;
		}
		trackVelocity(ev);
		// Returning true redirects the rest of the gesture to onTouchEvent, and the child that had
		// the touch receives a cancel.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && !mIsUnableToDrag) {
				// Arriving here without interception means no child took the touch, so children
				// are not asked.
				tryStartDrag(ev, false);
			}
			if (mIsBeingDragged) {
				float x = ev.getX();
				// The scroll moves opposite to the finger and is clamped to the range set when the
				// drag started, so one drag moves at most one page.
				int scrollX = (int) (getScrollX() + mLastMotionX - x);
				mLastMotionX = x;
				scrollX = Math.max(mMinScrollX, Math.min(scrollX, mMaxScrollX));
				scrollTo(scrollX, 0);
				pageScrolled(scrollX);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// Read before endDrag recycles the tracker; the units are pixels per second,
				// capped at the system maximum.
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
				int velocity = (int) mVelocityTracker.getXVelocity();
				float pageOffset = (float) getScrollX() / getWidth();
				int target;
				// A fling needs both speed above the system minimum and more than mFlingDistance
				// of total travel; otherwise the page is chosen by position.
				if (Math.abs(velocity) > mMinFlingVelocity
						&& Math.abs(ev.getX() - mInitialMotionX) > mFlingDistance) {
					// 手指向右甩回到位置小的页，向左甩去位置大的页
					target = velocity > 0 ? (int) Math.floor(pageOffset) : (int) Math
							.ceil(pageOffset);
				} else {
					// Example: width 1080 and scrollX 1300 give pageOffset about 1.2; a fling to
					// the left picks page 2, and a slow release rounds to page 1.
					target = Math.round(pageOffset);
				}
				endDrag();
				setCurrentItemInternal(target, true, Math.abs(velocity), SCROLL_METHOD_SETTLE);
			} else {
				endDrag();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				endDrag();
				setCurrentItemInternal(mCurItem, true, 0, SCROLL_METHOD_SETTLE);
			} else {
				endDrag();
			}
			break;
		}
		// Claiming every event keeps this view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	private void onDown(MotionEvent ev) {
		mInitialMotionX = mLastMotionX = ev.getX();
		mInitialMotionY = ev.getY();
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
	}

	/**
	 * 移动超过触摸阈值且横向为主时开始拖动；子View能滚动、方向不允许或竖向为主时拒绝，
	 * 拒绝后由{@link #onUnableToDragInMove()}决定本次触摸是否不再尝试
	 */
	private void tryStartDrag(MotionEvent ev, boolean checkChildren) {
		float x = ev.getX();
		float y = ev.getY();
		float dx = x - mLastMotionX;
		if (checkChildren && dx != 0
				&& canScroll(this, false, (int) dx, (int) x, (int) y)) {
			// 子View在滚动，从这里重新开始计算拖动距离
			mInitialMotionX = mLastMotionX = x;
			mInitialMotionY = y;
			mIsUnableToDrag = onUnableToDragInMove();
			return;
		}
		float xDiff = Math.abs(x - mInitialMotionX);
		float yDiff = Math.abs(y - mInitialMotionY);
		// A drag needs motion past the touch slop in which the horizontal part is larger.
		if (xDiff > mTouchSlop && xDiff > yDiff) {
			// No drag starts while a settle or page animation is still running.
			if (!mScroller.isFinished()) {
				mIsUnableToDrag = onUnableToDragInMove();
				return;
			}
			int width = getWidth();
			int curX = mCurItem * width;
			// The range reaches one page either way from the current page; it shrinks to nothing
			// on a side with no page or where the hook forbids dragging.
			mMinScrollX = mCurItem > 0 && canDragToLastPage() ? curX - width : curX;
			mMaxScrollX = mCurItem < getCount() - 1 && canDragToNextPage() ? curX + width : curX;
			boolean toLast = x > mInitialMotionX;
			// The drag starts only if the range allows the finger's direction: right toward a
			// smaller position, left toward a larger one.
			if (toLast ? mMinScrollX < curX : mMaxScrollX > curX) {
				mIsBeingDragged = true;
				mLastMotionX = x;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				setScrollState(SCROLL_STATE_DRAGGING);
			} else {
				mIsUnableToDrag = onUnableToDragInMove();
			}
		} else if (yDiff > mTouchSlop) {
			mIsUnableToDrag = onUnableToDragInMove();
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			// A tracker is obtained on first use and lives until endDrag recycles it.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
