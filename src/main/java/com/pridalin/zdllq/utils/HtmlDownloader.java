/*
 * Saves a web page for offline reading. The given HTML is parsed with jsoup, and its stylesheets,
 * src resources and inline background images are downloaded under the folder of the home save
 * file. Their links are rewritten to relative "./host/path" paths before the page is written.
 * Downloads land in ".dl" files, which are renamed over their originals only after the page itself
 * has been renamed into place. startDownload resets the static lists, save root and overwrite flag
 * that the helpers read, so runs must not overlap.
 */
package com.pridalin.zdllq.utils;

import com.pridalin.zdllq.MyApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

// 下载网页
public class HtmlDownloader {

	/**
	 * Each URL handed to the download step in this run, failed ones included, so a resource is
	 * fetched at most once.
	 */
	private static ArrayList<String> downloadedUrls;// 存放已下载过的URL
	/**
	 * Temporary ".dl" files that downloaded without an exception; startDownload renames them over
	 * their targets at the end.
	 */
	private static ArrayList<File> downloadedFiles;
	private static boolean isWriteExistFile = false;

	private static String HomeSaveDir;

	public static void startDownload(String url, String html,
			boolean isWriteExistFile) {
		HtmlDownloader.isWriteExistFile = isWriteExistFile;

		downloadedUrls = new ArrayList<String>();
		downloadedFiles = new ArrayList<File>();

		// The page is first written to the home path plus ".dl", and the parent folder of that
		// file becomes the save root.
		File homeFile = new File(MyApp.getHomeFileDataPath() + ".dl");
		File homeDir = new File(homeFile.getParent());
		homeDir.mkdirs();
		HomeSaveDir = homeDir.getPath();

		Document doc = Jsoup.parse(html, url);

		// A page whose body markup is shorter than 200 characters is left alone, and nothing is
		// written.
		if (doc.body().html().length() >= 200) {

			// Links are made absolute first, so anchors, which are never downloaded, still work
			// from the saved copy.
			for (Element ele : doc.select("[href]")) {
				ele.attr("href", ele.absUrl("href"));
			}

			for (Element res : doc.select("link")) {
				String resUrl = res.absUrl("href");
				String filePath = downloadRes(resUrl);
				if (filePath.endsWith("css")) {// 如果是css文件则再下载内部图片
					// downloadRes returns "./host/path" for a file it saved; dropping "./" gives
					// the path under the save root. dealCSS reworks the stylesheet only if its
					// ".dl" copy exists.
					String fileName = filePath.substring(2);

					File cssFile = new File(homeDir, fileName + ".dl");
					if (isInDir(homeDir, cssFile)) {
						dealCSS(cssFile, resUrl);
					}
				}
				// When the URL has no host or lies outside the save root, filePath is the original
				// absolute URL, so the link still resolves.
				res.attr("href", filePath);
			}

			for (Element res : doc.select("[src]")) {
				String resUrl = res.absUrl("src");
				String filePath = downloadRes(resUrl);
				res.attr("src", filePath);
			}

			for (Element res : doc.select("[style]")) {
				String styleStr = res.attr("style");
				styleStr = dealStyle(res.baseUri(), styleStr);
				res.attr("style", styleStr);
			}

			try {

				BufferedWriter bw = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(homeFile)));
				try {
					bw.write(doc.html());
				} finally {
					bw.close();
				}

				// The old home file is deleted first, because File.renameTo may fail when the
				// target exists.
				File homesaveFile = new File(MyApp.getHomeFileDataPath());
				homesaveFile.delete();// 删除原HomeSave文件
				if (homeFile.renameTo(homesaveFile)) {// 重命名下载的.dl文件为原文件
					for (File dlfile : downloadedFiles) {
						// Drops the ".dl" suffix, so "save/ex.com/a.css.dl" becomes
						// "save/ex.com/a.css".
						File file = new File(dlfile.getPath().substring(0,
								dlfile.getPath().length() - 3));
						file.delete();// 删除原文件
						dlfile.renameTo(file);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 处理url(....)里的url
	private static String dealStyle(String baseUrl, String style) {
		if (style.startsWith("background:url")) {
			int leftbracket = style.indexOf("(") + 1;
			int rightbracket = style.indexOf(")", leftbracket);
			if (rightbracket > 0 & leftbracket > 0) {
				String url = style.substring(leftbracket, rightbracket);
				url = getAbsUrl(url, baseUrl);
				String filePath = downloadRes(url);
				style = style.substring(0, leftbracket) + filePath
						+ style.substring(rightbracket);
			}
		}
		return style;
	}

	private static String downloadRes(String resUrl) {
		return downloadRes(HomeSaveDir, resUrl);
	}

	private static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					deleteDir(file);
				}
				file.delete();
			}
		}
	}

	/**
	 * Maps the URL to dirPath/host/path and returns "./host/path", downloading only when the
	 * target is missing or overwriting is on. That path is returned even when the download failed.
	 */
	private static String downloadRes(String dirPath, String resUrl) {
		System.out.println("downloadRes:" + resUrl);

		URI uri = null;
		try {
			uri = new URI(resUrl);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// A link that does not parse, an inline data URI or an empty link has no host to save it
		// under, so it is kept as it is.
		if (uri == null || uri.getHost() == null) {
			return resUrl;
		}

		File file = new File(dirPath + "/" + uri.getHost() + uri.getPath());
		String filePath = "./" + uri.getHost() + uri.getPath();

		if (!isInDir(new File(dirPath), file)) {// 不在保存目录内的路径保留原链接
			return resUrl;
		}

		if (!downloadedUrls.contains(resUrl)) {
			if (!file.exists() || isWriteExistFile) {// 如果该文件不存在或是需要覆盖 则下载

				File dlfile = new File(file.getPath() + ".dl");// 下载的文件名为filepath.dl
				dlfile.getParentFile().mkdirs();// 创建目录

				System.out.println("downloadRes To:" + dlfile.getPath());

				try {
					URL url = new URL(resUrl);
					URLConnection con = url.openConnection();
					con.setConnectTimeout(3000);
					InputStream is = con.getInputStream();
					FileOutputStream fos = new FileOutputStream(dlfile);
					try {
						byte[] bytes = new byte[10240];
						int length = 0;
						while ((length = is.read(bytes)) != -1) {
							fos.write(bytes, 0, length);
						}
					} finally {
						fos.close();
						is.close();
					}

					downloadedFiles.add(dlfile);// 记录下载的文件 用来最后重命名
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("downloadRes Finished");
				downloadedUrls.add(resUrl);// 记录下已下载文件的url便于不重复下载
			}
		}

		return filePath;
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. The added separator keeps
	 * "/save" from matching "/saved/x". Any IOException counts as outside.
	 */
	private static boolean isInDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath
					: dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("unused")
	private static String getHtml(String url) {
		System.out.println("getHtml:" + url);

		try {
			InputStream is = new URL(url).openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String temp = "";
			StringBuilder sb = new StringBuilder();
			while ((temp = br.readLine()) != null) {
				sb.append(temp).append("\n");
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Lines are joined with "\n", so every line, the last included, ends with one; any error gives
	 * null.
	 */
	public static String getStringInFile(File file) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String temp = "";
			StringBuilder sb = new StringBuilder();
			while ((temp = br.readLine()) != null) {
				sb.append(temp).append("\n");
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 获取补全路径链接
	private static String getAbsUrl(String url, String baseUrl) {

		// A throwaway jsoup element carries baseUrl so that absUrl does the resolving; an
		// unresolvable url gives an empty string.
		Element el = new Element(Tag.valueOf("a"), baseUrl);
		el.attr("url", url);
		return el.absUrl("url");
	}

	private static void dealCSS(File cssFile, String baseUrl) {
		if (cssFile.exists()) {
			File downDir = new File(cssFile.getParent(), "css_imgs");
			downDir.mkdirs();
			String ccs = getStringInFile(cssFile);
			// Lookarounds capture only the text between "url(" and the first ")", leaving out quotes
			// around it, so the brackets and quotes survive the replacement.
			Matcher m = Pattern.compile("(?<=url\\(['\"]?)([^'\"]+?)(?=['\"]?\\))").matcher(ccs);
			StringBuffer newCssSb = new StringBuffer();
			while (m.find()) {
				String url = m.group();
				// 只下载图片类型的链接
				if (url.endsWith(".png") || url.endsWith("gif")
						|| url.endsWith("jpg")) {
					// Links already pointing into css_imgs are skipped, so reworking a file twice
					// does not nest the prefix.
					if (!url.startsWith("./css_imgs")) {
						String filePath = downloadRes(downDir.getPath(),
								getAbsUrl(url, baseUrl));
						// E.g. "./ex.com/i/b.png" becomes "./css_imgs/ex.com/i/b.png", relative to
						// the CSS file. Unreplaced matches are copied as they are by the next
						// appendReplacement or by appendTail.
						if (filePath.startsWith("./")) {
							m.appendReplacement(newCssSb, "./css_imgs"
									+ filePath.substring(1));
						}
					}
				}
			}
			m.appendTail(newCssSb);

			try {
				BufferedWriter bw = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(cssFile)));
				bw.write(newCssSb.toString());
				bw.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
