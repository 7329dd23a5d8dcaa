/*
 * Builds a bookmark editor on top of the base builder: the constructor inflates the title and URL
 * fields and installs the Cancel and OK buttons. OK runs save(), which checks the trimmed title
 * and a normalised URL, then adds or updates the row through DbAdapter. Because dismissOnClick is
 * false, a failed check only shows a toast and the dialog stays open. Only a successful save
 * dismisses the dialog and then calls the listener passed to show(OnClickListener).
 */
package com.pridalin.zdllq.utils;

import java.net.URI;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.DbAdapter;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.window.ZDWebCoreHelper;

/**
 * The add/edit bookmark dialog: title and URL fields, saved through DbAdapter on OK.
 * An id of -1 adds a bookmark, any other id edits that row.
 */
public class BookmarkDialogBuilder extends BasicDialogBuilder {

	/**
	 * A value of -1 means a new bookmark; any other value is the row to update.
	 */
	private final long id;
	private final EditText titleEt;
	private final EditText urlEt;
	/** Called after a successful save (see show(OnClickListener)). */
	private DialogInterface.OnClickListener onSavedListener;

	public BookmarkDialogBuilder(Context context, long id, String title, String url) {
		super(context);
		this.id = id;
		View contentView = View.inflate(context, R.layout.dialog_editbookmark, null);
		((TextView) contentView.findViewById(R.id.EditBookmarkActivity_TitleLabel)).setText(R.string.EditBookmarkActivity_TitleLabel);
		((TextView) contentView.findViewById(R.id.EditBookmarkActivity_UrlLabel)).setText(R.string.EditBookmarkActivity_UrlLabel);
		titleEt = (EditText) contentView.findViewById(R.id.EditBookmarkActivity_TitleValue);
		urlEt = (EditText) contentView.findViewById(R.id.EditBookmarkActivity_UrlValue);
		titleEt.setText(title);
		urlEt.setText(url);

		setTitle(id == -1 ? R.string.EditBookmarkActivity_TitleAdd : R.string.EditBookmarkActivity_Title);
		setView(contentView);
		// OK stays open on bad input; Cancel has no listener and always closes.
		setDismissOnClick(false);
		setNegativeButton((DialogInterface.OnClickListener) null);
		setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog argument is null when the view came from createView, hence the guard
				// before dismiss.
				if (save()) {
					if (dialog != null) {
						dialog.dismiss();
					}
					if (onSavedListener != null) {
						onSavedListener.onClick(dialog, which);
					}
				}
			}
		});
	}

	/** Shows the dialog; onSaved is called after the bookmark was saved. */
	public void show(DialogInterface.OnClickListener onSaved) {
		// This must be set before show(), since the OK handler reads it when clicked. Plain show()
		// leaves it null.
		this.onSavedListener = onSaved;
		show();
	}

	private boolean save() {
		String title = titleEt.getText().toString().trim();
		// A title of only spaces trims to empty and is rejected.
		if (title.length() == 0) {
			Toast.makeText(context, R.string.Toast_EditBookmark_TitleError, Toast.LENGTH_SHORT).show();
			return false;
		}
		String url = getCheckedUrl(urlEt.getText().toString());
		if (url == null) {
			Toast.makeText(context, R.string.Toast_EditBookmark_UrlError, Toast.LENGTH_SHORT).show();
			return false;
		}
		try {
			DbAdapter db = DbAdapter.getInstanse(context);
			db.open();
			// As with the title, -1 inserts a new row and any other id updates that row.
			if (id == -1) {
				db.addBookmark(title, url);
			} else {
				db.updateBookmark(id, title, url);
			}
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * The URL as the browser would open it (missing scheme gets http://), or null when it is
	 * empty or not a usable URL.
	 */
	private static String getCheckedUrl(String url) {
		// Surrounding spaces are dropped so they never become part of the saved URL.
		url = url.trim();
		if (url.length() == 0) {
			return null;
		}
		url = ZDWebCoreHelper.getFixedUrl(url);
		// JavaScript URLs are kept as they are, with no URI parsing.
		if (ZDWebCoreHelper.isJsUrl(url)) {
			return url;
		}
		try {
			URI uri = new URI(url);
			// A URL with no scheme makes this throw, and one with illegal characters fails in the
			// URI constructor; both reach the catch and give null.
			String scheme = uri.getScheme().toLowerCase();
			// Only http and https must have a host. For example, "http:foo" parses with a null
			// host and is refused, while other schemes pass without this check.
			if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() == null) {
				return null;
			}
			return url;
		} catch (Exception e) {
			return null;
		}
	}
}
