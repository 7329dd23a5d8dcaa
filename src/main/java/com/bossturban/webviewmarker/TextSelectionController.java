/*
 * Bridges the page script's calls, which arrive on a WebView background thread, to a listener on
 * the main thread. Each method only posts a Runnable. The listener is read when that Runnable
 * runs, so a listener swapped in meanwhile receives calls already queued, and a null listener
 * drops them.
 */
package com.bossturban.webviewmarker;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface that the selection script of {@link TextSelectionSupport} calls back. It
 * hands each call to its listener on the UI thread. Register it (or a subclass) with
 * WebView.addJavascriptInterface under the name {@link TextSelectionSupport#JS_INTERFACE_NAME}.
 */
public class TextSelectionController {

	private TextSelectionControlListener mListener;
	/**
	 * Bound to the main looper, so the Runnables run on the UI thread whatever thread posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public TextSelectionController(TextSelectionControlListener listener) {
		mListener = listener;
	}

	public void setListener(TextSelectionControlListener listener) {
		mListener = listener;
	}

	@JavascriptInterface
	public void startSelectionMode() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.startSelectionMode();
				}
			}
		});
	}

	@JavascriptInterface
	public void endSelectionMode() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.endSelectionMode();
				}
			}
		});
	}

	@JavascriptInterface
	public void selectionChanged(final String text, final String handleBounds) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.selectionChanged(text, handleBounds);
				}
			}
		});
	}
}
