/*
 * Holds one loaded page of the in-app browser. The page is built from a RequestResult, which
 * supplies either the response body, a bundled download page or a bundled error page, and the
 * chosen markup is parsed with Jsoup. The parsed document is then rewritten: WML cards become HTML
 * buttons and refresh metas, form submits get hooks, meta refresh becomes redirectUrl and
 * redirectDelay, and the title, viewport and night-mode stylesheet are set. Pages form a doubly
 * linked back/forward list through lastPage and nextPage, which linkNextPage, swapPage and recycle
 * keep consistent. html and doc mirror each other: setHtml and the restore path reparse, the fill
 * methods write doc back into html, and saveDiskCache drops both after writing html to a temp
 * file, so callers use checkRestoreFromCache before reading content. Query methods search body
 * text, links, images and numbers, optionally within a slice cut by start/end markers, and build
 * FormInfo submissions from forms or WML anchors.
 */
package com.pridalin.zdllq.window;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.FormInfo;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.utils.JsoupHelper;
import com.pridalin.zdllq.utils.MyUtils;
import com.pridalin.zdllq.utils.ShotScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ZDPage {
	private String url; // 地址
	/**
	 * Zoom factor; null means no zoom was saved, and getScale also reports null for the home page.
	 */
	private Float scale;
	/**
	 * Asset URL of a substituted download or error page while url keeps the requested address;
	 * getBaseUrl prefers it so relative links in the bundled page resolve inside the asset folder.
	 */
	private String fileUrl;
	private int scrollX, scrollY;
	private String html;
	/**
	 * Parsed form of html, produced only by initDoc; stays null until html is non-empty.
	 */
	private Document doc;
	/**
	 * Lazy cache for getBodyPlainText; cleared whenever doc is reparsed or dropped.
	 */
	private String bodyText;
	private String title;
	/**
	 * Set by initRedirectUrl only when page redirects are allowed in the settings.
	 */
	private String redirectUrl;
	/**
	 * Milliseconds; the 1000 default stays when the delay part of a refresh meta cannot be parsed.
	 */
	private int redirectDelay = 1000;

	private boolean isLoadErrorPage;
	/**
	 * Written by checkNightMode only in the branches where html already matches the setting.
	 */
	private boolean isNightMode = false;

	/**
	 * Screenshot temp file owned by this page; replaced files and the last one on recycle are
	 * deleted.
	 */
	private String cachedViewPath;
	/**
	 * Temp file written by saveDiskCache; it outlives a restore so the page can be dropped and
	 * reloaded again.
	 */
	private String savedHtmlPath;

	private ZDPage lastPage;

	private ZDPage nextPage;

	/**
	 * Records zoom and scroll position so they can be reapplied when the page is shown again.
	 */
	public void saveState(float scale, int scrollX, int scrollY) {
		this.scale = scale;
		this.scrollX = scrollX;
		this.scrollY = scrollY;

	}

	/**
	 * The home page never reports a saved zoom, so it always opens at its default scale.
	 */
	public Float getScale() {
		if (url.equals(ZDWindow.HomeUrl)) {
			return null;
		}
		return scale;
	}

	public void setScale(Float scale) {
		this.scale = scale;
	}

	public void setScale(Double scale) {
		if (scale != null) {
			this.scale = scale.floatValue();
		}
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public String getUrl() {
		return url;
	}

	public String getBaseUrl() {
		return TextUtils.isEmpty(fileUrl) ? url : fileUrl;
	}

	public boolean isLoadErrorPage() {
		return isLoadErrorPage;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * An empty string leaves the previous doc in place, because initDoc parses only non-empty
	 * html.
	 */
	public void setHtml(String html) {
		this.html = html;
		initDoc();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Reports the platform default charset, not any charset the page declares.
	 */
	public String getEncoding() {
		// 默认编码
		return Charset.defaultCharset().name();
	}

	public Document getDoc() {
		return doc;
	}

	/**
	 * Returns null when the string is not valid JSON or the object cannot be read.
	 */
	public static ZDPage valueOf(String jsonStr) {
		ZDPage page = null;
		try {
			JSONObject jb = new JSONObject(jsonStr);
			page = ZDPage.valueOf(jb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return page;
	}

	/**
	 * Reverses toJSON, where the "fixedUrl" key carries fileUrl. The stored html is already
	 * rewritten, so none of the constructor's rewriting steps run again, and redirect and
	 * error-page state are not restored.
	 */
	public static ZDPage valueOf(JSONObject jb) {
		ZDPage page = null;
		try {
			page = new ZDPage();
			page.url = jb.optString("url", null);
			page.fileUrl = jb.optString("fixedUrl", null);
			page.html = jb.optString("html", null);
			page.title = jb.optString("title", null);

			// optDouble yields NaN when "scale" is missing or not numeric, which leaves scale
			// null.
			Double dd = jb.optDouble("scale");
			if (dd != null && !dd.isNaN()) {
				page.scale = dd.floatValue();
			}
			page.scrollX = jb.optInt("scrollx", 0);
			page.scrollY = jb.optInt("scrolly", 0);
			page.initDoc();
		} catch (Exception e) {
			e.printStackTrace();
			page = null;
		}
		return page;
	}

	/**
	 * Holds only what valueOf reads back; org.json drops keys whose value is null, so an unset
	 * scale or fileUrl is omitted.
	 */
	public JSONObject toJSON() throws Exception {
		return new JSONObject().put("url", url).put("fixedUrl", fileUrl).put("html", html).put("title", title)
				.put("scale", scale).put("scrollx", scrollX).put("scrolly", scrollY);
	}

	@Override
	public String toString() {
		// Falls back to Object's text form if serialization throws.
		String ret = super.toString();
		try {
			ret = toJSON().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public ZDPage getLastPage() {
		return lastPage;
	}

	public void setLastPage(ZDPage lastPage) {
		this.lastPage = lastPage;
	}

	public ZDPage getNextPage() {
		return nextPage;
	}

	public void setNextPage(ZDPage nextPage) {
		this.nextPage = nextPage;
	}

	/**
	 * Links in both directions so that back navigation from page returns to this one.
	 */
	public void linkNextPage(ZDPage page) {
		if (page != null) {
			this.nextPage = page;
			page.lastPage = this;
		}
	}

	/**
	 * Puts page where this one stood in the history list, then detaches and recycles this page,
	 * which also deletes its temp files. page must be non-null when this page has a neighbour.
	 */
	public void swapPage(ZDPage page) {
		if (lastPage != null) {
			lastPage.nextPage = page;
			page.lastPage = lastPage;
		}
		if (nextPage != null) {
			nextPage.lastPage = page;
			page.nextPage = nextPage;
		}
		// Cleared before recycle so that recycle does not unlink the neighbours that now point at
		// page.
		lastPage = null;
		nextPage = null;
		recycle();
	}

	/**
	 * Used only by valueOf, which fills the fields directly.
	 */
	private ZDPage() {
	}

	/**
	 * A null request result is treated as an empty one, so the failure branch builds the error
	 * page.
	 */
	public ZDPage(RequestResult requestRet) {
		if (requestRet == null) {
			requestRet = new RequestResult();
		}
		url = requestRet.getFinalUrl();

		if (requestRet.isRequestSuc()) {
			// A download response is shown as the bundled download page, with %size, %name and
			// %link filled from the response. When url is null the asset path becomes url;
			// otherwise it goes to fileUrl so the real address survives.
			if (requestRet.isDownloadContentType()) {
				final String path = "downloadPage/downloadpage.html";
				if (url == null) {
					url = ZDWebCoreHelper.FILE_ASSET + path;
				} else {
					fileUrl = ZDWebCoreHelper.FILE_ASSET + path;
				}
				try {
					html = MyUtils
							.readInputStream(MainActivityZDLLQ.getInstance().getAssets().open(path))
							.replace("%size", MyUtils.sizeToString(requestRet.getContentLength()))
							.replace("%name", TextUtils.htmlEncode(Uri.parse(url).getLastPathSegment()))
							.replace("%link", TextUtils.htmlEncode(url));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				html = requestRet.decodeResult();
			}
		} else {
			// The server's own error body is tried first, and it is parsed so that isBodyEmpty can
			// judge it.
			html = requestRet.decodeResult(); // 获取错误信息
			// 如果出错也要尝试解析
			if (html != null) {
				initDoc();
			}
			// 如果出错，读取本地错误的页面
			if (html == null || isBodyEmpty()) {
				isLoadErrorPage = true;
				final String path = "errorpage/error.html";
				if (url == null) {
					url = ZDWebCoreHelper.FILE_ASSET + path;
				} else {
					fileUrl = ZDWebCoreHelper.FILE_ASSET + path;
				}

				try {
					html = MyUtils
							.readInputStream(MainActivityZDLLQ.getInstance().getAssets().open(path))
							.replace("%error", requestRet.getStatusStr())
							.replace("%link", TextUtils.htmlEncode(url));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The request result is no longer needed once html and url are taken from it.
		requestRet.recycle();
		requestRet = null;

		// html may have been replaced by an asset page above, so it is parsed again before
		// rewriting.
		initDoc();
		if (doc != null) {
			// Each step returning true has changed doc, so html is regenerated from doc only in
			// that case and otherwise keeps the original text. WML must come before
			// initRedirectUrl, because the refresh meta it adds is what initRedirectUrl turns into
			// redirectUrl.
			boolean needReparse = false;
			if (initWmlToHtml()) { // Wml
				needReparse = true;
			}
			if (initForms()) {// Forms
				needReparse = true;
			}
			if (initRedirectUrl()) {// 处理跳转
				needReparse = true;
			}
			initTitle();
			// Needs no reparse, as it edits both the html string and doc itself.
			initFixPageDensity();
			// An empty body gets a visible notice, which says a redirect is coming when one was
			// found.
			if (isBodyEmpty()) {
				needReparse = true;
				if (redirectUrl == null) {
					doc.body().appendText(MyApp.getResString(R.string.Commons_PageBodyIsEmpty));
				} else {
					doc.body().appendText(MyApp.getResString(R.string.Commons_Redirecting));
				}
			}
			if (needReparse) {
				html = doc.html();
			}
			// Runs last so the stylesheet link goes into the final html.
			checkNightMode();
		}
	}

	/**
	 * The page URL becomes the base URI so absUrl resolves relative links. XML syntax without
	 * pretty printing makes doc.html() produce compact, well-formed markup for html. A parse
	 * failure keeps the previous doc.
	 */
	private void initDoc() {
		if (!TextUtils.isEmpty(html)) {
			try {
				doc = Jsoup.parse(html, url);
				doc.outputSettings().prettyPrint(false);
				doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
				bodyText = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the document title and otherwise the first WML card with a non-empty title attribute;
	 * if neither exists, title keeps its current value.
	 */
	private void initTitle() {

		String titletemp = doc.title();
		if (titletemp == null || titletemp.length() <= 0) {
			Elements cards = doc.getElementsByTag("card");
			for (Element card : cards) {
				titletemp = card.attr("title");
				if (titletemp != null && titletemp.length() > 0) {
					title = titletemp;
					break;
				}
			}
		} else {
			title = titletemp;
		}
	}

	private static final String DefaultViewPortMeta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>";

	/**
	 * The meta goes into the html string before the first literal "</head>" and into doc. If the
	 * source spells the tag differently, for example "</HEAD>", only doc gains it.
	 */
	private void initFixPageDensity() { // 页面缺少viewport时补上
		if (doc.head().select("meta[name=viewport]").size() == 0) {
			html = html.replaceFirst("</head>", DefaultViewPortMeta + "</head>");
			doc.head().append(DefaultViewPortMeta);
		}
	}

	/**
	 * Returns WML anchor elements of the body, or null when doc is missing and the lookup throws.
	 */
	public Elements getAnchors() {
		Elements anchors = null;
		try {
			anchors = doc.body().getElementsByTag("anchor");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return anchors;
	}

	/**
	 * Turns a WML card into browsable HTML and returns true only when the body holds a card. A
	 * card timer becomes a refresh meta, anchors become buttons with script handlers, wml metas
	 * move to head, and WML select attributes are mapped to HTML ones.
	 */
	private boolean initWmlToHtml() {
		boolean hasWml = false;
		Element card = JsoupHelper.findFirstElementByTagName("card", doc.body());
		if (card != null) {
			hasWml = true;
			// wml文件注入事件,定时跳转
			String url = card.attr("ontimer");
			if (url == null || url.length() == 0) {
				try {
					Elements nodes = card.select("onevent[type=ontimer], onevent[type=onenterforward]");
					url = nodes.get(0).select("go[href]").first().absUrl("href");
				} catch (Exception e) {
				}
			}
			if (url != null && url.length() > 0) {
				Element link = new Element(Tag.valueOf("meta"), doc.baseUri());
				link.attr("http-equiv", "refresh");
				// WML timers count tenths of a second: a timer value of 35 gives 3.5, cut to 3, so
				// the content reads "3; url=…". Without a timer element the delay is 10 seconds.
				int timer = 10;
				try {
					Element timerEl = JsoupHelper.findFirstElementByTagName("timer", card);
					if (timerEl != null) {
						float ftime = Float.valueOf(timerEl.val()) / 10;
						timer = (int) ftime;
						timerEl.remove();
					}
				} catch (Exception e) {
				}
				link.attr("content", timer + "; url=" + url);
				doc.head().appendChild(link);
				card.removeAttr("ontimer");
			}
			Elements anchors = getAnchors();
			// The anchor's text is copied into a prepended button, and text nodes directly under
			// the anchor are removed so the label shows only on the button. The first child's tag
			// picks the handler: prev goes back, refresh reloads, anything else calls dealanchor.
			for (Element anchor : anchors) {
				boolean isPrev = false;
				boolean isRefresh = false;
				try {
					isPrev = anchor.child(0).tagName().equalsIgnoreCase("prev");
					isRefresh = anchor.child(0).tagName().equalsIgnoreCase("refresh");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Element button = new Element(Tag.valueOf("button"), doc.baseUri());
				button.text(anchor.text());
				for (int j = 0; j < anchor.childNodes().size(); j++) {
					Node node = anchor.childNodes().get(j);
					if (node instanceof TextNode) {
						node.remove();
					}
				}
				anchor.prependChild(button);
				if (isPrev) {
					anchor.attr("onclick", "local_obj.back()");
				} else if (isRefresh) {
					anchor.attr("onclick", "location.reload()");
				} else {
					anchor.attr("onclick", "dealanchor(this)");
				}
			}
			// The anchor helper script is added once, and only when some anchor exists.
			if (anchors.size() > 0) {
				doc.head().append(ZDWebCoreHelper.GetAnchorInfoJs);
			}
			Element head = doc.head();
			// The wml root is looked up in the body; when it is absent the exception is caught and
			// nothing moves.
			try {
				Element wmlRoot = JsoupHelper.findFirstElementByTagName("wml", doc.body());
				for (Element el : wmlRoot.children()) {
					if (el.tagName().equalsIgnoreCase("meta")) {
						el.remove();
						head.appendChild(el);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// WML multiple="true"/"false" becomes HTML's presence-only attribute. Options whose
			// value equals the select's val() are marked selected before the select's own value
			// attribute is dropped.
			Elements selects = card.getElementsByTag("select");
			for (Element sel : selects) {
				if ("false".equals(sel.attr("multiple"))) {
					sel.removeAttr("multiple");
				} else if ("true".equals(sel.attr("multiple"))) {
					sel.attr("multiple", "multiple");
				}

				String selectedVal = sel.val();
				Elements options = sel.getElementsByTag("option");
				for (Element opt : options) {

					if (opt.val().equals(selectedVal)) {
						opt.attr("selected", "selected");
					}
				
				}
				sel.removeAttr("value");
			}
		}
		return hasWml;
	}

	/**
	 * Returns an empty list rather than null when nothing is parsed, so callers can test size
	 * directly.
	 */
	public Elements getForms() {
		if (doc == null) {
			return new Elements();
		}
		return doc.body().getElementsByTag("form");
	}

	/**
	 * Returns true whenever forms exist, because the form helper script is always appended then.
	 * Submit and image inputs and submit buttons get the dealform hook only if they have no
	 * onclick of their own.
	 */
	private boolean initForms() {
		boolean results = false;
		Elements forms = getForms();
		if (forms.size() > 0) {
			results = true;
			doc.head().append(ZDWebCoreHelper.GetFormInfoJs);
			for (Element form : forms) {
				Elements inputs = form.getElementsByTag("input");
				for (Element el : inputs) {
					String tagtype = el.attr("type");
					String onclick = el.attr("onclick");
					if (TextUtils.isEmpty(onclick)) {
						if (tagtype.equalsIgnoreCase("submit") || tagtype.equalsIgnoreCase("image")) {
							el.attr("onclick", "return dealform(this)");
						} 
					} 
				}
				Elements submitbtns = form.select("button[type=submit]");
				for (Element btn : submitbtns) {
					String onclick = btn.attr("onclick");
					if (TextUtils.isEmpty(onclick)) {
						btn.attr("onclick", "return dealform(this)");
					}
				}
			}
		}
		return results;
	}

	/**
	 * Counts as empty when doc or body is missing, or when the body has fewer than 3 elements, the
	 * body itself included, and no non-blank text. For example, <body><div></div></body> gives 2
	 * elements and no text, so it is empty; two <img> tags give 3 elements, so it is not.
	 */
	private boolean isBodyEmpty() {
		boolean results = true;
		if (doc != null) {
			Element body = doc.body();
			if (body != null) {
				Elements els = body.getAllElements();
				if (els.size() < 3 && TextUtils.isEmpty(body.text().trim())) {
					results = true;
				} else {
					results = false;
				}
			}
		}
		return results;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public int getRedirectDelay() {
		return redirectDelay;
	}

	/**
	 * Every refresh meta is renamed to "zd-refresh" so the web view no longer treats it as a
	 * refresh, and the method then reports true. For content "5; url=next.html", ';' is at 1 and
	 * '=' at 6, so "next.html" is resolved against the base through a temporary <a> and the delay
	 * becomes 5 × 1000 = 5000 ms.
	 */
	private boolean initRedirectUrl() {
		boolean isRedirect = false;
		Elements metas = doc.head().getElementsByTag("meta");
		for (Element el : metas) { // 设置跳转到另一个页面
			if (el.attr("http-equiv").equalsIgnoreCase("refresh")) {
				isRedirect = true;
				el.attr("http-equiv", "zd-refresh");
				String content = el.attr("content");
				int index1 = content.indexOf(";");
				int index2 = content.indexOf("=");
				// A content without ';' or '=', such as "5", stays renamed and counted, but yields
				// no target.
				if (index2 == -1 || index1 == -1) {
					continue;
				}
				String suburl = content.substring(index2 + 1);
				Element a = new Element(Tag.valueOf("a"), doc.baseUri());
				a.attr("href", suburl);
				// When redirects are allowed each later refresh meta overwrites the target, so the
				// last one wins. When they are forbidden, a clickable link and a line break are
				// inserted at the top of the body for the first meta only.
				if (!SettingActivity.isForbidPageRedirect()) {
					redirectUrl = a.absUrl("href");
					try {
						float ftime = Float.valueOf(content.substring(0, index1));
						redirectDelay = (int) (ftime * 1000);
					} catch (Exception e) {

					}
				} else {
					a.text(MyApp.getResString(R.string.Commons_ClickToRedirect));
					Element br = new Element(Tag.valueOf("br"), doc.baseUri());
					doc.body().insertChildren(0, Arrays.asList(a, br));
					break;
				}
			}
		}
		return isRedirect;
	}

	private static final String nightCssHtml = "<link rel=\"stylesheet\" href=\"file:///android_asset/night.css\"/>\n";

	/**
	 * This returns true only when html was changed. When night mode is on, the stylesheet link
	 * goes before the first "</head>" if it is not there; when off, a link present is removed.
	 */
	public synchronized boolean checkNightMode() {

		boolean isChange = false;
		if (html != null) {
			// Only the html string is edited; doc never holds the link, so html rebuilt from doc
			// by the fill methods lacks it until this runs again.
			if (SettingActivity.isNightMode()) {
				if (!html.contains(nightCssHtml)) {
					html = html.replaceFirst("</head>", nightCssHtml + "</head>");
					isChange = true;
				} else {
					isNightMode = true;
				}
			} else {
				if (html.contains(nightCssHtml)) {
					html = html.replaceFirst(nightCssHtml, "");
					isChange = true;
				} else {
					isNightMode = false;
				}
			}
		}
		return isChange;
	}

	/**
	 * Writes html to a new timestamped temp file and only then deletes the previous one, so a
	 * failed write keeps the old path and returns false. Empty html writes nothing and still
	 * returns true.
	 */
	private boolean savePageHtml() {
		if (!TextUtils.isEmpty(html)) {
			try {
				File file = new File(MyApp.getDataTempDir(), "page_" + System.currentTimeMillis() + ".html");
				if (!MyUtils.writeOutputStream(html, new FileOutputStream(file)))
					return false;
				if (savedHtmlPath != null) {
					new File(savedHtmlPath).delete();
				}
				savedHtmlPath = file.getPath();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The recorded path changes only when ShotScreen saves the bitmap, so a failed save keeps the
	 * previous screenshot.
	 */
	public void saveViewCache(Bitmap bitmap) {
		File file = new File(MyApp.getDataTempDir(), "page_" + System.currentTimeMillis() + ".cache");
		if (ShotScreen.savePic(bitmap, file)) {
			setCachedViewPath(file.getPath());
		}
	}

	/**
	 * Deletes the replaced file so that each page keeps at most one screenshot on disk.
	 */
	private void setCachedViewPath(String path) {
		if (cachedViewPath != null) {
			new File(cachedViewPath).delete();
		}
		cachedViewPath = path;
	}

	/**
	 * Also checks the disk, since the file can disappear from the temp directory independently of
	 * this object.
	 */
	public boolean isCachedView() {
		return cachedViewPath != null && new File(cachedViewPath).exists();
	}

	public String getCachedViewPath() {
		return cachedViewPath;
	}

	/**
	 * Reloads and reparses the saved file when content was dropped, returning true whenever a
	 * restore was attempted, even if reading failed.
	 */
	public synchronized boolean checkRestoreFromCache() {
		if (shouldRestoreFromCache()) {
			try {
				FileInputStream fis = new FileInputStream(savedHtmlPath);
				html = MyUtils.readInputStream(fis);
				initDoc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	private synchronized boolean shouldRestoreFromCache() {
		return (html == null || doc == null) && savedHtmlPath != null && new File(savedHtmlPath).exists();
	}

	/**
	 * The content is moved to disk and dropped from memory; if the write fails it stays in memory.
	 * checkRestoreFromCache brings it back.
	 */
	public synchronized void saveDiskCache() {
		if (!savePageHtml())
			return;
		html = null;
		doc = null;
		bodyText = null;
	}

	/**
	 * Breaks both links with the neighbours, drops content and deletes both temp files; after this
	 * the page cannot be restored from disk.
	 */
	public void recycle() {
		if (lastPage != null) {
			lastPage.setNextPage(null);
			lastPage = null;
		}
		if (nextPage != null) {
			nextPage.setLastPage(null);
			nextPage = null;
		}
		title = null;
		// Locks like the synchronized cache methods so a concurrent save or restore never sees
		// half-cleared content.
		synchronized (this) {
			html = null;
			doc = null;
		}
		bodyText = null;
		if (cachedViewPath != null) {
			new File(cachedViewPath).delete();
			cachedViewPath = null;
		}
		if (savedHtmlPath != null) {
			new File(savedHtmlPath).delete();
			savedHtmlPath = null;
		}
	}

	/**
	 * Computed once per parse and cached; null while doc is null.
	 */
	public String getBodyPlainText() {
		if (bodyText == null && doc != null) {
			bodyText = JsoupHelper.getPlainText(doc.body());
		}
		return bodyText;
	}

	@Deprecated
	public String getAllBodyNodesStr() {
		return getBodyPlainText();
	}

	/**
	 * Returns an empty list when doc is missing or collecting fails.
	 */
	public ArrayList<Node> getAllBodyNodes() {
		ArrayList<Node> retNodes;
		try {
			retNodes = MyUtils.getAllNode(doc.body());
		} catch (Exception e) {
			retNodes = new ArrayList<Node>();
		}
		return retNodes;
	}

	/**
	 * Semicolons separate alternatives, and full-width '；' counts as ';'. For example, "foo；bar"
	 * is true if the body text contains "foo" or "bar". Empty input is true, but ";" alone splits
	 * into no parts and gives false.
	 */
	public boolean contains(String input) {
		if (input.length() == 0) {
			return true;
		}
		input = input.replace("；", ";");
		String[] ss = input.split(";");
		String all = getBodyPlainText();
		for (String s : ss) {
			if (s.length() > 0) {
				if (all != null && all.contains(s)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both markers empty falls back to contains(input); otherwise only the body text between
	 * starts and ends, as cut by MyUtils.cutString, is searched, and an empty cut gives false.
	 */
	public boolean contains(String input, String starts, String ends) {
		if (input.length() == 0) {
			return true;
		}
		if (TextUtils.isEmpty(starts) && TextUtils.isEmpty(ends)) {
			return contains(input);
		}
		final String text = MyUtils.cutString(getBodyPlainText(), starts, ends);
		if (!TextUtils.isEmpty(text)) {
			input = input.replace("；", ";");
			String[] ss = input.split(";");
			for (String s : ss) {
				if (s.length() > 0) {
					if (text.contains(s)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * appearTime counts matches from 1, and the URL comes back absolute. With empty input it picks
	 * among every link. Otherwise it returns as soon as the appearTime-th match is found, and
	 * other values are left to getAppearNumInList. For example, links "Next", "Next page" and
	 * "Prev" with input "Next", appearTime 2 and contains-matching return the href of "Next page".
	 */
	private String getLinkByTextImpl(Element searchEl, String input, int appearTime, boolean isEquals) {
		if (input == null || searchEl == null) {
			return null;
		}
		Elements links = searchEl.select("a[href]");
		if (input.length() == 0) {
			Element result = MyUtils.getAppearNumInList(links, appearTime);
			if (result != null) {
				return result.absUrl("href");
			}
		}
		Elements ret = new Elements();
		for (Element link : links) {
			String txt = link.text();
			// && binds tighter than ||, so this reads as exact match when isEquals is set, else
			// substring match.
			if (isEquals && txt.equals(input) || !isEquals && txt.contains(input)) {
				ret.add(link);
			} else {
				continue;
			}
			if (appearTime == ret.size()) {
				return link.absUrl("href");
			}
		}
		Element result = MyUtils.getAppearNumInList(ret, appearTime);
		if (result != null) {
			return result.absUrl("href");
		}
		return null;
	}

	public String getLinkByText(String input) {
		return getLinkByText(input, null, null, 1, false);
	}

	public String getLinkByText(String input, String starts, String ends, int appearTime) {
		return getLinkByText(input, starts, ends, appearTime, false);
	}

	/**
	 * Searches the body, or a fragment parsed from the html cut between starts and ends.
	 * Semicolon-separated alternatives are tried in order, and the first one yielding a link wins.
	 */
	public String getLinkByText(String input, final String starts, final String ends, int appearTime,
			final boolean isEquals) {
		if (input == null || doc == null) {
			return null;
		}
		Element searchEl = null;
		if (TextUtils.isEmpty(starts) && TextUtils.isEmpty(ends)) {
			searchEl = doc.body();
		} else {
			Document searchDoc = getSearchDocFromCutHtml(starts, ends);
			if (searchDoc != null) {
				searchEl = searchDoc.body();
			}
		}
		if (searchEl == null) {
			return null;
		}
		if (input.length() == 0) {
			return getLinkByTextImpl(searchEl, input, appearTime, isEquals);
		}
		input = input.replace("；", ";");
		String[] ss = input.split(";");
		for (String s : ss) {
			if (s.length() == 0) {
				continue;
			}
			String ret = getLinkByTextImpl(searchEl, s, appearTime, isEquals);
			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
		}
		return null;
	}

	public List<String> getImageLinks() {
		return getImageLinks(doc);
	}

	/**
	 * Returns link targets, not image sources: only for an image with a non-empty src whose direct
	 * parent is an <a> with no text and an href not starting with "#". For example, <a
	 * href="/p/2"><img src="x.png"></a> yields the absolute form of "/p/2".
	 */
	private List<String> getImageLinks(Document searchDoc) {
		ArrayList<String> results = new ArrayList<String>();
		Elements images = searchDoc.getElementsByTag("img");
		for (Element el : images) {
			if (!TextUtils.isEmpty(el.attr("src"))) {
				Element parent = el.parent();
				if (parent.tagName().equalsIgnoreCase("a") && TextUtils.isEmpty(parent.text())) {
					if (!parent.attr("href").startsWith("#")) {
						results.add(parent.absUrl("href"));
					}
				}
			}
		}
		return results;
	}

	private Document getSearchDocFromCutHtml(String startStr, String endStr) {
		String needHtml = MyUtils.cutString(html, startStr, endStr);
		// If the markers do not match the raw html and it holds numeric entities, the cut is
		// retried on doc's serialization, whose spelling of those characters can differ from the
		// source.
		if (TextUtils.isEmpty(needHtml)) {
			// 对特殊字符进行处理
			if (html.contains("&#")) {
				needHtml = MyUtils.cutString(doc.html(), startStr, endStr);
			}
			if (TextUtils.isEmpty(needHtml)) {
				return null;
			}
		}
		Document searchDoc;
		// A cut as long as the whole html is the whole page, so doc is reused; smaller cuts are
		// parsed with doc's base URI so absUrl still resolves.
		if (html.length() == needHtml.length()) {
			searchDoc = doc;
		} else {
			searchDoc = Jsoup.parseBodyFragment(needHtml, doc.baseUri());
		}
		return searchDoc;
	}

	/**
	 * Picks the appearTime-th link target from getImageLinks within the optional cut.
	 */
	public String getImageLink(String starts, String ends, int appearTime) {
		Document searchDoc;
		if (TextUtils.isEmpty(starts) && TextUtils.isEmpty(ends)) {
			searchDoc = doc;
		} else {
			searchDoc = getSearchDocFromCutHtml(starts, ends);
		}
		if (searchDoc == null) {
			return null;
		}
		List<String> imgs = getImageLinks(searchDoc);
		return MyUtils.getAppearNumInList(imgs, appearTime);
	}

	/**
	 * Exact text matches are counted up to 2. Exactly one returns just that link; none or several
	 * switch to every link whose text contains input. For example, two "Next" links plus "Next
	 * page" return all three.
	 */
	public String[] getLinksByText(String input) {
		if (input != null) {
			ArrayList<String> urls = new ArrayList<String>();
			Elements links = doc.body().select("a[href]"); // 有href属性的链接
			int count = 0;
			for (Element link : links) {
				if (link.text().equals(input)) {
					count++;
					urls.add(link.absUrl("href"));
					if (count >= 2) {
						break;
					}
				}
			}
			if (count == 1) {
				return urls.toArray(new String[1]);
			} else {
				urls.clear();
				count = 0;
				for (Element link : links) {
					if (link.text().contains(input)) {
						count++;
						urls.add(link.absUrl("href"));
					}
				}
				return urls.toArray(new String[count]);
			}
		}
		return new String[0];
	}

	public Elements getTextByLink(String input) { // 通过URL寻找文字
		Elements matchedLinks = new Elements();
		if (input != null) {
			String url = input;
			Elements links = doc.body().select("a[href]"); // 有href属性的链接
			while (url.endsWith("/") || url.endsWith("?")) {
				url = url.substring(0, url.length() - 1);
			}
			for (Element link : links) {
				String aimUrl = link.absUrl("href");
				if (!TextUtils.isEmpty(aimUrl)) {
					while (aimUrl.endsWith("/") || aimUrl.endsWith("?")) {
						aimUrl = aimUrl.substring(0, aimUrl.length() - 1);
					}
					if (url.equals(aimUrl)) {
						matchedLinks.add(link);
					}
				}
			}
			return matchedLinks;
		}
		return matchedLinks;
	}

	/**
	 * input serves as the start marker, with no end marker, and the first number after it is
	 * taken.
	 */
	public Long getNumAfterText(String input) {
		return getNumAfterText(input, null, 1);

	}

	/**
	 * Returns null when no digits are found or Long.valueOf fails, for example on a run of more
	 * than 19 digits.
	 */
	public Long getNumAfterText(String starts, String ends, int appearTime) {
		Long ret = null;
		String numStr = getNumStrAfterText(starts, ends, appearTime);
		if (numStr != null) {
			try {
				ret = Long.valueOf(numStr);
			} catch (Exception e) {

			}
		}
		return ret;
	}

	public String getNumStrAfterText(String starts, String ends, int appearTime) {
		String text = MyUtils.cutString(getBodyPlainText(), starts, ends);
		if (!TextUtils.isEmpty(text)) {
			// "\\d*" also matches the empty string between characters; those matches are skipped,
			// so results holds maximal digit runs. For example, "page 3 of 12" with appearTime 2
			// yields "3", then "12".
			String regex = "\\d*";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(text);
			ArrayList<String> results = new ArrayList<String>();
			while (m.find()) {
				String s = m.group().trim();
				if (!"".equals(s)) {
					results.add(s);
					if (results.size() == appearTime) {
						return s;
					}
				}
			}
			try {
				return MyUtils.getAppearNumInList(results, appearTime);
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * Forms take priority over WML anchors. appearnum counts from 1; when it is null it is looked
	 * up from butStr, and it defaults to 1. inputs is copied because the builders consume values
	 * from its front. Returns null when no matching form or anchor exists or no URL was found.
	 */
	public FormInfo submitInputs(Integer appearnum, String butStr, ArrayList<String> inputs) {
		FormInfo info = null;

		ArrayList<NameValuePair> param = null;
		String url = null;
		String method = "get";
		Elements anchors = getAnchors();
		Elements forms = getForms();
		if (forms != null && forms.size() > 0) {
			if (appearnum == null && !TextUtils.isEmpty(butStr)) {
				appearnum = getFormIndexBySubmitValue(butStr);
			}
			Element appearForm = MyUtils.getAppearNumInList(forms, appearnum == null ? 1 : appearnum);
			if (appearForm == null) {
				return info;
			}
			param = getInputListFromForm(appearForm, new ArrayList<String>(inputs), butStr);
			method = appearForm.attr("method");
			url = appearForm.absUrl("action");
		} else if (anchors != null && anchors.size() > 0) {
			if (appearnum == null && !TextUtils.isEmpty(butStr)) {
				appearnum = getAnchorIndexByButStr(butStr);
			}
			Element anchor = MyUtils.getAppearNumInList(anchors, appearnum == null ? 1 : appearnum);
			if (anchor == null) {
				return info;
			}
			param = getInputListFromAnchor(anchor, new ArrayList<String>(inputs));
			// The method and target come from the anchor's <go> element; if it is missing, method
			// stays "get" and url stays null.
			try {
				method = JsoupHelper.findFirstElementByTagName("go", anchor).attr("method");
			} catch (Exception e) {
			}
			try {
				url = JsoupHelper.findFirstElementByTagName("go", anchor).absUrl("href");
			} catch (Exception e) {
			}
		}
		if (method == null) {
			method = "get";
		}
		if (param != null && url != null) {
			info = new FormInfo(url, method, param);
		}
		return info;
	}

	/**
	 * Returns the 1-based index of the first form whose submit input value contains butStr, or
	 * null.
	 */
	private Integer getFormIndexBySubmitValue(String butStr) {
		if (!TextUtils.isEmpty(butStr)) {
			Elements forms = getForms();
			if (forms != null) {
				for (int i = 0; i < forms.size(); i++) {
					Elements inputs = forms.get(i).select("input[type=submit]");
					for (Element input : inputs) {
						if (input.attr("value").contains(butStr)) {
							return i + 1;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Checks the button text injected by initWmlToHtml first, then the anchor's whole text;
	 * returns a 1-based index or null.
	 */
	private Integer getAnchorIndexByButStr(String butStr) {
		if (TextUtils.isEmpty(butStr)) {
			return null;
		}
		Elements anchors = getAnchors();
		if (anchors == null) {
			return null;
		}
		for (int i = 0; i < anchors.size(); i++) {
			try {
				if (JsoupHelper.findFirstElementByTagName("button", anchors.get(i)).text().contains(butStr)) {
					return i + 1;
				}
			} catch (Exception e) {
			}
			try {
				if (anchors.get(i).text().contains(butStr)) {
					return i + 1;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Unlike submitInputs, formIndex counts from 0 here, as forms.get(formIndex) shows. The same
	 * index is tried on forms and anchors, and each failure is caught separately so one cannot
	 * stop the other.
	 */
	void fillInputList(Integer formIndex, List<NameValuePair> inputs) {
		Elements anchors = getAnchors();
		Elements forms = getForms();
		if (forms.size() > 0) {
			try {
				fillFormInputList(formIndex, inputs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (anchors.size() > 0) {
			try {
				fillAnchorsInputList(formIndex, inputs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void fillFormInputList(Integer formIndex, List<NameValuePair> inputs) {
		if (formIndex != null) {
			Elements forms = getForms();
			// An index at or past the end leaves the page untouched.
			if (forms.size() <= formIndex) {
				return;
			}
			Elements inputElements = forms.get(formIndex).select("input, select, textarea");
			for (Element el : inputElements) {
				String type = el.attr("type");
				// Hidden and image inputs are skipped, so only fields the user can edit take
				// values.
				if (type.equalsIgnoreCase("hidden") || type.equalsIgnoreCase("image")) {
					continue;
				}
				String name = el.attr("name");
				// Values are matched to fields by name through MyUtils.getIndexFromInputsByName;
				// the range check also covers a not-found result.
				int i = MyUtils.getIndexFromInputsByName(inputs, name);
				if (i >= 0 && i < inputs.size()) {
					String v = inputs.get(i).getValue();
					if (v != null) {
						// textarea shows its text and select its selected option, not a value attribute
						if (el.tagName().equalsIgnoreCase("textarea")) {
							el.text(v);
						} else if (el.tagName().equalsIgnoreCase("select")) {
							for (Element o : el.select("option")) {
								if (v.equals(o.hasAttr("value") ? o.attr("value") : o.text()))
									o.attr("selected", "selected");
								else
									o.removeAttr("selected");
							}
						} else {
							el.attr("value", v);
						}
					}
				}
			}
			// Reserializes the edited doc so html shows the filled values when the page is
			// reloaded.
			synchronized (this) {
				html = doc.html();
			}
		}
	}

	private void fillAnchorsInputList(Integer formIndex, List<NameValuePair> inputs) {
		if (formIndex != null) {
			Elements anchors = getAnchors();
			if (anchors.size() <= formIndex) {
				return;
			}
			// A postfield value such as "$(user)" or "$user" names a page input; "$" and any
			// surrounding parentheses are stripped to "user". The first input named "user" then
			// gets the value from inputs whose name equals the postfield's name.
			Elements postfields = anchors.get(formIndex).getElementsByTag("postfield");
			Elements allinputs = doc.body().select("input, select, textarea");
			for (Element postfield : postfields) {
				String name = postfield.attr("name");
				String value = postfield.attr("value");
				if (value != null && value.startsWith("$")) {
					value = value.substring(1);
					while (value.startsWith("(")) {
						value = value.substring(1);
					}
					while (value.endsWith(")")) {
						value = value.substring(0, value.length() - 1);
					}
					for (Element input : allinputs) {
						if (value.equals(input.attr("name"))) {
							int i = MyUtils.getIndexFromInputsByName(inputs, name);
							if (i >= 0 && i < inputs.size()) {
								String v = inputs.get(i).getValue();
								if (v != null) {
									input.attr("value", v);
								}
							}
							break;
						}
					}
				}
			}
			synchronized (this) {
				html = doc.html();
			}
		}
	}

	/**
	 * Literal postfield values are sent as they are. "$(var)" postfields take the next value from
	 * fillBackList in order, or "" when it is exhausted, and also write it into the referenced
	 * input; a reference matching no input adds no parameter.
	 */
	private ArrayList<NameValuePair> getInputListFromAnchor(Element anchor, ArrayList<String> fillBackList) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		Elements allinputs = doc.body().select("input, select, textarea");
		Elements postfields = anchor.getElementsByTag("postfield");
		for (Element postfield : postfields) {
			String value = postfield.attr("value");
			if (value.startsWith("$")) {
				value = value.substring(1);
				while (value.startsWith("(")) {
					value = value.substring(1);
				}
				while (value.endsWith(")")) {
					value = value.substring(0, value.length() - 1);
				}
				for (int i = 0; i < allinputs.size(); i++) {
					if (value.equals(allinputs.get(i).attr("name"))) {
						if (fillBackList.size() > 0) {
							String s = fillBackList.remove(0);
							// 将value注入到params
							params.add(new BasicNameValuePair(postfield.attr("name"), s));
							// 将value注入到源码
							Element edit = allinputs.remove(i);
							edit.val(s);
						} else {
							params.add(new BasicNameValuePair(postfield.attr("name"), ""));
						}
						break;
					}
				}
			} else {
				params.add(new BasicNameValuePair(postfield.attr("name"), postfield.attr("value")));
			}
		}
		synchronized (this) {
			html = doc.html();
		}
		return params;
	}

	/**
	 * Walks every descendant in document order. Text, password and untyped inputs, textareas and
	 * selects consume fillBackList from the front, hidden inputs send their own value, and unnamed
	 * inputs are skipped. Only the first image, or the first submit whose value contains btnStr
	 * (any submit when btnStr is null), adds a click. For example, user, pass and a "Login" submit
	 * with ["bob","pw"] give user=bob, pass=pw, submit=Login.
	 */
	private ArrayList<NameValuePair> getInputListFromForm(Element searchEl, ArrayList<String> fillBackList, String btnStr) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		Elements allinputs = searchEl.getAllElements();

		boolean isAddSubmit = false;
		for (int j = 0; j < allinputs.size(); j++) {

			Element inputEl = allinputs.get(j);
			String tagname = inputEl.tagName();
			if (tagname.equalsIgnoreCase("input")) {
				String name = inputEl.attr("name");
				if (name == null || name.length() == 0) {
					continue;
				}
				String type = inputEl.attr("type");
				if (type == null) {
					type = "text";
				}
				if (type.equalsIgnoreCase("hidden")) {
					params.add(new BasicNameValuePair(name, inputEl.attr("value")));
				} else if (type.equals("") || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
					String value = "";
					if (fillBackList.size() > 0) {
						value = fillBackList.get(0);
						fillBackList.remove(0);
					}
					params.add(new BasicNameValuePair(name, value));

					// 将value注入到html
					inputEl.val(value);
				} else if (type.equalsIgnoreCase("image")) {
					if (!isAddSubmit) {
						isAddSubmit = true;
						// An image submit is sent as name.x=2 and name.y=1, the click coordinates
						// a server expects from one.
						params.add(new BasicNameValuePair(name + ".x", "2"));
						params.add(new BasicNameValuePair(name + ".y", "1"));
					}
				} else if (type.equalsIgnoreCase("submit")) {
					if (!isAddSubmit) {
						String btnValue = inputEl.val();
						if (btnStr == null || inputEl.val().contains(btnStr)) {
							isAddSubmit = true;
							// If the next fill value is part of the button label, it named this
							// button rather than a field, so it is discarded.
							if (fillBackList.size() > 0 && btnValue.contains(fillBackList.get(0))) {
								// 指定了相符的btnvalue去除多余的输入
								fillBackList.remove(0);
							}
							params.add(new BasicNameValuePair(name, btnValue));
							// 不要将其注入到html
						}
					}
				}
			} else if (tagname.equalsIgnoreCase("textarea") || tagname.equalsIgnoreCase("select")) {
				String value = "";
				if (fillBackList.size() > 0) {
					value = fillBackList.get(0);
					fillBackList.remove(0);
				}
				params.add(new BasicNameValuePair(inputEl.attr("name"), value));

				// 将value注入到html
				inputEl.val(value);
			}
		}
		// Writes the injected values back into html so a reload shows what was submitted.
		synchronized (this) {
			html = doc.html();
		}
		return params;
	}

}
