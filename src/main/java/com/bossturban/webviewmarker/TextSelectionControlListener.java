package com.bossturban.webviewmarker;

/**
 * Receives what the page's selection script reports through a {@link TextSelectionController}.
 * Methods are called on the UI thread.
 */
public interface TextSelectionControlListener {

	/** The script has selected a word and selection mode begins. */
	void startSelectionMode();

	/** The script has given up the selection. */
	void endSelectionMode();

	/**
	 * The selection has changed.
	 * 
	 * @param text the selected text
	 * @param handleBounds "startX,startTop,startBottom,endX,endTop,endBottom" in document CSS
	 *            pixels: the start of the first line and the end of the last line
	 */
	void selectionChanged(String text, String handleBounds);
}
