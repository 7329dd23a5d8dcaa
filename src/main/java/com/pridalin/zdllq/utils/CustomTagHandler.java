/*
 * Turns the text between a named opening and closing tag into a ClickableSpan while Html.fromHtml
 * builds its Editable. The opening tag leaves a zero-width Start marker at the current end of the
 * output. The closing tag finds the latest marker, removes it, and spans the text appended since
 * then, sending clicks to the abstract onClick.
 */
package com.pridalin.zdllq.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * Makes the text inside a custom tag clickable, e.g. {@code <howtoshare>..</howtoshare>} in
 * {@code Html.fromHtml(html, null, new CustomTagHandler("howtoshare"){...})}. A click on that
 * text calls {@link #onClick(View)}. The TextView needs a LinkMovementMethod.
 */
public abstract class CustomTagHandler implements Html.TagHandler {

	private final String tagName;

	public CustomTagHandler(String tagName) {
		this.tagName = tagName;
	}

	/** Called when the text inside the tag is clicked. */
	public abstract void onClick(View widget);

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Tag names match ignoring case, so "HowToShare" in the markup matches too; every other
		// tag is ignored here.
		if (!tagName.equalsIgnoreCase(tag)) {
			return;
		}
		int len = output.length();
		if (opening) {
			// remember where the tag's text starts
			output.setSpan(new Start(), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			Start[] starts = output.getSpans(0, len, Start.class);
			if (starts.length == 0) {
				return;
			}
			// The last marker returned is taken as the one this closing tag belongs to.
			Start start = starts[starts.length - 1];
			int where = output.getSpanStart(start);
			output.removeSpan(start);
			// An empty tag, with no text after its marker, gets no span. Example: output "Tap "
			// (length 4) at the opening tag and "Tap here" (length 8) at the closing tag gives a
			// clickable span over 4..8.
			if (where != len) {
				output.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						CustomTagHandler.this.onClick(widget);
					}
				}, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/** Marks the start of an open tag while its text is being parsed. */
	private static class Start {
	}
}
