/*
 * Drives word selection in a web page from Java. onTouch records each touch-down, and onLongClick
 * converts it to document CSS pixels and runs the script's start. The script selects the word and
 * calls back through TextSelectionController into startSelectionMode and selectionChanged, which
 * attach the handle layer and place the handles at the reported CSS bounds times mScale. Dragging
 * a handle sends its tip to the script as moveStart or moveEnd. endSelectionMode detaches the
 * layer and clears the page selection.
 */
package com.bossturban.webviewmarker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.blahti.drag.DragController;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.pridalin.zdllq.R;

/**
 * Text selection in a WebView page with two drag handles.
 * <p>
 * {@link #onLongClick(View)} puts a small selection script into the page and selects the word at
 * the last touch-down. The script reports back through the {@link TextSelectionController}
 * registered under {@link #JS_INTERFACE_NAME}; the handles (R.layout.selection_drag_layer) are
 * then laid over the page in content coordinates, so they scroll with it. Dragging a handle moves
 * that end of the selection.
 */
@SuppressWarnings("deprecation")
public class TextSelectionSupport implements TextSelectionControlListener, View.OnTouchListener,
		DragSource {

	/** Told when the selection starts, changes and ends. */
	public interface SelectionListener {
		void startSelection();

		void selectionChanged(String text);

		void endSelection();
	}

	/** JavaScript name under which the controller must be registered. */
	public static final String JS_INTERFACE_NAME = "local_obj";

	/**
	 * Defines window.zdSel once per page. Positions are document CSS pixels. No '%' and no line
	 * comments, as it goes through a javascript: URL.
	 */
	private static final String SELECTION_SCRIPT = "if(!window.zdSel){(function(){"
			+ "var saved=null;"
			+ "function caret(x,y){"
			+ "var cx=x-window.pageXOffset,cy=y-window.pageYOffset;"
			+ "if(document.caretRangeFromPoint)return document.caretRangeFromPoint(cx,cy);"
			+ "if(document.caretPositionFromPoint){var p=document.caretPositionFromPoint(cx,cy);"
			+ "if(!p)return null;var r=document.createRange();r.setStart(p.offsetNode,p.offset);return r;}"
			+ "return null;}"
			+ "function apply(){var s=window.getSelection();s.removeAllRanges();s.addRange(saved);}"
			+ "function report(){var rs=saved.getClientRects(),f,l;"
			+ "if(rs.length){f=rs[0];l=rs[rs.length-1];}else{f=l=saved.getBoundingClientRect();}"
			+ "var ox=window.pageXOffset,oy=window.pageYOffset;"
			+ JS_INTERFACE_NAME + ".selectionChanged(saved.toString(),"
			+ "[f.left+ox,f.top+oy,f.bottom+oy,l.right+ox,l.top+oy,l.bottom+oy].join(','));}"
			+ "window.zdSel={"
			+ "start:function(x,y){var c=caret(x,y);if(!c)return;"
			+ "var s=window.getSelection();s.removeAllRanges();s.addRange(c);"
			+ "if(s.modify){s.modify('move','backward','word');s.modify('extend','forward','word');"
			+ "if(s.isCollapsed)s.modify('extend','backward','word');}"
			+ "if(!s.rangeCount||s.isCollapsed)return;"
			+ "saved=s.getRangeAt(0).cloneRange();"
			+ JS_INTERFACE_NAME + ".startSelectionMode();report();},"
			+ "moveStart:function(x,y){var c=caret(x,y);if(!c||!saved)return;"
			+ "var r=saved.cloneRange();r.setStart(c.startContainer,c.startOffset);"
			+ "if(r.collapsed)return;saved=r;apply();report();},"
			+ "moveEnd:function(x,y){var c=caret(x,y);if(!c||!saved)return;"
			+ "var r=saved.cloneRange();r.setEnd(c.startContainer,c.startOffset);"
			+ "if(r.collapsed)return;saved=r;apply();report();},"
			+ "restore:function(){if(!saved||saved.collapsed"
			+ "||!document.contains(saved.commonAncestorContainer)){saved=null;"
			+ JS_INTERFACE_NAME + ".endSelectionMode();return;}apply();report();},"
			+ "clear:function(){saved=null;window.getSelection().removeAllRanges();}"
			+ "};})();}";

	private final Activity mActivity;
	private final WebView mWebView;
	private final DragController mDragController = new DragController();
	private SelectionListener mSelectionListener;

	private ViewGroup mDragLayer;
	private View mStartHandle;
	private View mEndHandle;

	/**
	 * True from the script's startSelectionMode report until endSelectionMode. It gates
	 * selectionChanged, allowDrag and the teardown.
	 */
	private boolean mInSelectionMode;
	private String mSelectedText = "";
	/** Last reported bounds in CSS pixels: startX, startTop, startBottom, endX, endTop, endBottom. */
	private float[] mBounds;
	/** View pixels per CSS pixel. */
	private float mScale = 1;
	/**
	 * View-pixel place of the last ACTION_DOWN on the web view, written by onTouch.
	 */
	private float mLastTouchX, mLastTouchY;

	private TextSelectionSupport(Activity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	/**
	 * Adds text selection to webView. The controller must be registered in webView as
	 * {@link #JS_INTERFACE_NAME}; webView's touch listener is taken to know the touch-down place.
	 */
	public static TextSelectionSupport support(Activity activity, WebView webView,
			TextSelectionController controller) {
		TextSelectionSupport support = new TextSelectionSupport(activity, webView);
		// From here on the controller forwards script calls to this object, and this touch
		// listener replaces any the web view had.
		controller.setListener(support);
		webView.setOnTouchListener(support);
		return support;
	}

	public void setSelectionListener(SelectionListener listener) {
		mSelectionListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragController.setDragListener(listener);
	}

	public boolean isInSelectionMode() {
		return mInSelectionMode;
	}

	/**
	 * @return the selected text, "" outside selection mode
	 */
	public String getSelectedText() {
		return mSelectedText;
	}

	/**
	 * Starts selection mode with the word at the last touch-down.
	 */
	public boolean onLongClick(View v) {
		// Ends any current selection first, so a new long press starts over from a cleared page
		// selection.
		endSelectionMode();
		float scale = mWebView.getScale();
		// Converts view pixels to document CSS pixels: touch 100, scroll 300 and scale 2 give 200.
		// The script subtracts the page offsets again to find the caret at that point.
		float x = (mLastTouchX + mWebView.getScrollX()) / scale;
		float y = (mLastTouchY + mWebView.getScrollY()) / scale;
		// The definition is sent with every start. Its window.zdSel guard skips it on a page that
		// already has it. If no word is found, the script reports nothing and selection mode never
		// begins.
		loadJs(SELECTION_SCRIPT + "zdSel.start(" + x + "," + y + ");");
		return true;
	}

	/**
	 * Puts the current selection back into the page, for example after the system changed the
	 * page's selection.
	 */
	public void updateSelection() {
		// restore re-applies the saved range and reports it. When that range is gone or collapsed,
		// it reports the end of selection mode instead.
		loadJs("if(window.zdSel)zdSel.restore();");
	}

	public void onScaleChanged(float oldScale, float newScale) {
		// Repositions the handles from the last CSS bounds at the new scale, without waiting for a
		// new report.
		mScale = newScale;
		positionHandles();
	}

	@Override
	public void startSelectionMode() {
		// The layer and its handle listeners are built once and reused by every later selection.
		if (mDragLayer == null) {
			mDragLayer = (ViewGroup) LayoutInflater.from(mActivity).inflate(
					R.layout.selection_drag_layer, null);
			mStartHandle = mDragLayer.findViewById(R.id.startHandle);
			mEndHandle = mDragLayer.findViewById(R.id.endHandle);
			mStartHandle.setOnTouchListener(mHandleTouchListener);
			mEndHandle.setOnTouchListener(mHandleTouchListener);
		}
		mInSelectionMode = true;
		// Read here because positionHandles runs on the first report, which follows this call.
		// Later changes arrive through onScaleChanged.
		mScale = mWebView.getScale();
		// Attached at the content origin with the web view's size. positionHandles later grows it
		// to reach the handles.
		if (mDragLayer.getParent() == null) {
			mWebView.addView(mDragLayer, new AbsoluteLayout.LayoutParams(mWebView.getWidth(),
					mWebView.getHeight(), 0, 0));
		}
		if (mSelectionListener != null) {
			mSelectionListener.startSelection();
		}
	}

	@Override
	public void endSelectionMode() {
		// Makes repeat calls harmless. It also guarantees that mDragLayer below is non-null, since
		// selection mode is only switched on after startSelectionMode built the layer.
		if (!mInSelectionMode) {
			return;
		}
		mInSelectionMode = false;
		mSelectedText = "";
		mBounds = null;
		if (mDragLayer.getParent() != null) {
			mWebView.removeView(mDragLayer);
		}
		// Clears the page side too, so restore cannot bring the old range back.
		loadJs("if(window.zdSel)zdSel.clear();");
		if (mSelectionListener != null) {
			mSelectionListener.endSelection();
		}
	}

	@Override
	public void selectionChanged(String text, String handleBounds) {
		if (!mInSelectionMode) {
			return;
		}
		// The text is kept even when the bounds fail to parse. In that case the handles stay where
		// the previous bounds put them.
		mSelectedText = text == null ? "" : text;
		try {
			// Fewer than six parts, a null string or a non-number throws and is caught, leaving
			// mBounds unchanged. Extra parts are ignored.
			String[] parts = handleBounds.split(",");
			float[] bounds = new float[6];
			for (int i = 0; i < 6; i++) {
				bounds[i] = Float.parseFloat(parts[i]);
			}
			mBounds = bounds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		positionHandles();
		if (mSelectionListener != null) {
			mSelectionListener.selectionChanged(mSelectedText);
		}
	}

	@Override
	public boolean allowDrag() {
		return mInSelectionMode;
	}

	/**
	 * Records the touch-down place (view pixels) for {@link #onLongClick(View)}.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returns false, so the web view still scrolls and long-clicks as usual.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastTouchX = ev.getX();
			mLastTouchY = ev.getY();
		}
		return false;
	}

	private final View.OnTouchListener mHandleTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// A handle press starts a drag only in selection mode. Returning false otherwise lets
			// the touch fall through.
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				if (!mDragController.startDrag(v, TextSelectionSupport.this, v,
						DragController.DragBehavior.FREE, ev)) {
					return false;
				}
				// keeps the pager and the page from taking over the drag
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			// Later events move the handle through the drag controller, and each move and the
			// final up sends the handle's place to the script. On ACTION_UP the drag has already
			// ended, so the report that follows lets positionHandles snap the handle back under
			// the text.
			boolean dragging = mDragController.onTouchEvent(ev);
			if (dragging && ev.getActionMasked() != MotionEvent.ACTION_CANCEL) {
				moveSelectionTo(v);
			}
			return dragging;
		}
	};

	/**
	 * Moves the end of the selection that handle stands for to the text under its tip.
	 */
	private void moveSelectionTo(View handle) {
		// Without bounds there is no line height to offset by.
		if (mBounds == null) {
			return;
		}
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) handle.getLayoutParams();
		boolean isStart = handle == mStartHandle;
		int width = handle.getWidth();
		// the tip is at 3/4 of the left handle's width and 1/4 of the right one's, at its top;
		// the text looked for is half a line above
		float tipX = lp.leftMargin + (isStart ? width * 3 / 4 : width / 4);
		float lineHeight = isStart ? mBounds[2] - mBounds[1] : mBounds[5] - mBounds[4];
		// Margins are content pixels, so dividing by the scale gives the document CSS pixels the
		// script expects.
		float x = tipX / mScale;
		// Example: startTop 100 and startBottom 120 at scale 2 put the start handle's top at 240,
		// so y = 240 / 2 - 10 = 110, the middle of the line.
		float y = lp.topMargin / mScale - lineHeight / 2;
		loadJs("if(window.zdSel)zdSel." + (isStart ? "moveStart(" : "moveEnd(") + x + "," + y
				+ ");");
	}

	/**
	 * Places the handles under the start and the end of the selection, unless one is being
	 * dragged.
	 */
	private void positionHandles() {
		// While a handle is dragged, the finger decides its place, so reports during a drag only
		// update the bounds.
		if (mBounds == null || mDragLayer == null || mDragController.isDragging()) {
			return;
		}
		// Measured without limits because the handles may not be laid out yet when the first
		// report arrives.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mStartHandle.measure(spec, spec);
		mEndHandle.measure(spec, spec);
		int sw = mStartHandle.getMeasuredWidth();
		int ew = mEndHandle.getMeasuredWidth();

		ViewGroup.MarginLayoutParams slp = (ViewGroup.MarginLayoutParams) mStartHandle
				.getLayoutParams();
		// These offsets match the tips in moveSelectionTo. startX 50 at scale 2 with width 40
		// gives margin 100 - 30 = 70, which puts the tip at 100 pixels, or 50 CSS pixels. Each
		// handle's top sits at its line's bottom.
		slp.leftMargin = (int) (mBounds[0] * mScale) - sw * 3 / 4;
		slp.topMargin = (int) (mBounds[2] * mScale);
		mStartHandle.setLayoutParams(slp);

		ViewGroup.MarginLayoutParams elp = (ViewGroup.MarginLayoutParams) mEndHandle
				.getLayoutParams();
		elp.leftMargin = (int) (mBounds[3] * mScale) - ew / 4;
		elp.topMargin = (int) (mBounds[5] * mScale);
		mEndHandle.setLayoutParams(elp);

		// the layer covers the page from (0,0) down to the lower handle
		int layerWidth = Math.max(mWebView.getWidth(),
				Math.max(slp.leftMargin + sw, elp.leftMargin + ew));
		int layerHeight = Math.max(mWebView.getHeight(),
				Math.max(slp.topMargin + mStartHandle.getMeasuredHeight(), elp.topMargin
						+ mEndHandle.getMeasuredHeight()));
		// Resized only while attached, so a report arriving after the layer is removed changes
		// nothing visible.
		if (mDragLayer.getParent() != null) {
			mDragLayer.setLayoutParams(new AbsoluteLayout.LayoutParams(layerWidth, layerHeight,
					0, 0));
		}
	}

	@SuppressLint("NewApi")
	private void loadJs(String js) {
		// The function wrapper gives the script's variables a local scope, and its undefined
		// result keeps the javascript: URL from replacing the page.
		mWebView.loadUrl("javascript:(function(){" + js + "})()");
	}
}
