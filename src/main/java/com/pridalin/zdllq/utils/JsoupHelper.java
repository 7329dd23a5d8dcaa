/*
 * Offers two jsoup helpers: a case-insensitive search for the first element with a given tag name,
 * and a plain-text extractor. The extractor walks the tree with a NodeVisitor. Its head call sees
 * each node on entry and its tail call sees each element on exit. It builds the text in one
 * StringBuilder, breaking lines around block elements and at br.
 */
package com.pridalin.zdllq.utils;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Small jsoup helpers for pages.
 */
public class JsoupHelper {

	/**
	 * Returns the first element (in document order, root itself included) whose tag name equals
	 * tag, ignoring case; null when there is none or root is null.
	 */
	public static Element findFirstElementByTagName(String tag, Element root) {
		if (root == null) {
			return null;
		}
		// An explicit stack gives a depth-first, pre-order walk without recursion. Example: for
		// html > (head, body) the order is html, then head and its whole subtree, then body.
		Deque<Element> stack = new ArrayDeque<Element>();
		stack.push(root);
		while (!stack.isEmpty()) {
			Element el = stack.pop();
			if (el.tagName().equalsIgnoreCase(tag)) {
				return el;
			}
			// push the children in reverse so the first child is visited next
			for (int i = el.childrenSize() - 1; i >= 0; i--) {
				stack.push(el.child(i));
			}
		}
		return null;
	}

	/**
	 * Returns the visible text of element with line breaks: block elements (paragraphs, divs,
	 * headings, list items, table rows...) and br start new lines, inline text runs together with
	 * single spaces.
	 */
	public static String getPlainText(Element element) {
		if (element == null) {
			return "";
		}
		PlainTextVisitor visitor = new PlainTextVisitor();
		NodeTraversor.traverse(visitor, element);
		return visitor.toString();
	}

	private static class PlainTextVisitor implements NodeVisitor {
		private final StringBuilder accum = new StringBuilder();

		@Override
		public void head(Node node, int depth) {
			if (node instanceof TextNode) {
				// TextNode.text() collapses whitespace runs to single spaces, so appendText has at
				// most one leading space to drop.
				appendText(((TextNode) node).text());
			} else if (node instanceof Element) {
				Element el = (Element) node;
				if (el.normalName().equals("br")) {
					// A br always appends a newline, even right after another one, so consecutive
					// br elements leave blank lines, unlike newLine.
					dropTrailingSpace();
					accum.append('\n');
				} else if (isBlock(el)) {
					newLine();
				}
			}
		}

		@Override
		public void tail(Node node, int depth) {
			// Ending a block on exit as well as on entry keeps the text that follows it off the
			// block's last line, e.g. <div>A</div>B gives "A\nB".
			if (node instanceof Element && isBlock((Element) node)) {
				newLine();
			}
		}

		private static boolean isBlock(Element el) {
			// td/th are not blocks for jsoup but each cell reads better on its own line
			return el.isBlock() || el.normalName().equals("td") || el.normalName().equals("th");
		}

		/** Appends inline text, collapsing the whitespace at the joins. */
		private void appendText(String text) {
			if (text.length() == 0) {
				return;
			}
			boolean atLineStart = accum.length() == 0 || accum.charAt(accum.length() - 1) == '\n';
			boolean afterSpace = accum.length() > 0 && accum.charAt(accum.length() - 1) == ' ';
			// Only one space is dropped, and only at a line start or after a space, so "Hello "
			// followed by " world" joins as "Hello world".
			if ((atLineStart || afterSpace) && text.charAt(0) == ' ') {
				text = text.substring(1);
			}
			accum.append(text);
		}

		/** Ends the current line unless it is already ended. */
		private void newLine() {
			dropTrailingSpace();
			if (accum.length() > 0 && accum.charAt(accum.length() - 1) != '\n') {
				accum.append('\n');
			}
		}

		private void dropTrailingSpace() {
			int len = accum.length();
			if (len > 0 && accum.charAt(len - 1) == ' ') {
				accum.setLength(len - 1);
			}
		}

		@Override
		public String toString() {
			// trim removes the newline that a closing block at the end leaves behind.
			return accum.toString().trim();
		}
	}
}
