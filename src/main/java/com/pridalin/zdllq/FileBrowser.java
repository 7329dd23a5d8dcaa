/*
 * Activity that lets the user walk the file system and pick a file, a directory, or an entry
 * inside a .zdpk archive, handing the choice back as the result's data URI. onCreate works out a
 * starting directory from the intent data, and refreshNowDirFile pushes the current directory into
 * the list adapter, which shows filtered, sorted children below an optional "..." parent row.
 * Tapping a directory descends into it, and tapping a file returns it; a long press opens menus to
 * share, delete, rename, view source or list archive entries. The shared filter field decides both
 * which files are listed and which archive entries are offered.
 */
package com.pridalin.zdllq;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalin.zdllq.account.AccountHelp;
import com.pridalin.zdllq.utils.BasicDialogBuilder;
import com.pridalin.zdllq.utils.FileWrapper;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileBrowser extends ParentActivity{
	/**
	 * Current directory on screen; it is changed by tapping a folder or the "..." row, by the back
	 * key, and in onCreate, and each change is followed by refreshNowDirFile.
	 */
	File nowDir;
	FileBorwserAdapter fileBorwserAdapter;
	/**
	 * Read once in onCreate; when true the right button creates folders, the bottom button returns
	 * the current directory, and filter hides every regular file.
	 */
	boolean isSelectDir = false;
	/**
	 * Intent extra keys: a boolean for directory-selection mode and a String array of filename
	 * suffixes that replaces the default suffix list in filter.
	 */
	public static final String Extra_IsSelectDir = "IsSelectDir", Extra_FilterNames = "FilterNames";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser_layout);
		// Views and the adapter must exist before refreshNowDirFile runs at the end of onCreate,
		// so this call comes first.
		initViews();

		isSelectDir = getIntent().getBooleanExtra(Extra_IsSelectDir, false);
		if (isSelectDir) {
			rightBtn.setText(R.string.FileBrowser_NewFolder);
			bottomBtn.setVisibility(View.VISIBLE);
			bottomBtn.setText(R.string.FileBrowser_SelectThisDir);
		}
		String pathStr = null;
		// getData() returns null when the intent carries no URI, so getPath() throws; the
		// exception is swallowed and pathStr stays null, which falls back to the app directory.
		try {
			pathStr = getIntent().getData().getPath();
		} catch (Exception e) {
		}
		if (pathStr == null || pathStr.length() == 0) {
			nowDir = MyApp.getAppDir();
		} else {
			nowDir = new File(pathStr);
		}
		// Climbs to the nearest directory, e.g. /a/b/c.zds becomes /a/b, and a path that does not
		// exist is also climbed. A relative name with no parent ends as null and falls back to the
		// app directory.
		while (nowDir != null && (!nowDir.isDirectory())) {
			nowDir = nowDir.getParentFile();
		}
		if (nowDir == null) {
			nowDir = MyApp.getAppDir();
		}
		refreshNowDirFile();

	}

	TextView dirInfo;
	Button rightBtn, bottomBtn;
	ListView listview;

	private void initViews() {
		dirInfo = (TextView) findViewById(R.id.fileborwser_dirinfo);
		rightBtn = (Button) findViewById(R.id.fileborwser_right_btn);
		bottomBtn = (Button) findViewById(R.id.fileborwser_bottom_btn);

		listview = (ListView) findViewById(android.R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				// Row 0 may be the "..." row, whose item is the parent directory, so tapping it
				// climbs through the same isDirectory branch; getItem gives null for rows past the
				// end.
				File file = fileBorwserAdapter.getItem(position);
				if (file != null) {
					if (file.isDirectory()) {
						nowDir = file;
						refreshNowDirFile();
					} else {
						// The picked file is returned as a file URI.
						setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
						finish();
					}
				}

			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterview, View view, int position, long id) {
				final File file = fileBorwserAdapter.getItem(position);
				if (file != null) {
					if (!file.isDirectory()) {
						// For .zdpk files slot 3 of the menu is relabelled, so the label dispatch
						// below opens the archive viewer for that slot; this assumes the resource
						// array has at least four entries.
						final String[] menus = getResources().getStringArray(R.array.FileBrowser_FileLongClickMenu);
						if (file.getName().endsWith(".zdpk")) {
							menus[3] = getString(R.string.FileBrowser_LookZDPK);
						}
						new BasicDialogBuilder(FileBrowser.this).setItems(menus, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Actions are chosen by comparing the label text, not the index,
								// so each label must equal its string resource exactly.
								String name = menus[which];
								if (name.equals(getString(R.string.Commons_Share))) {
									try {
										// The special .zdp share path applies only when
										// AccountHelp.isInADAndDebug() holds; if that check or the
										// share throws, control falls through to the generic
										// sharing below.
										if (file.getName().endsWith(".zdp") && AccountHelp.isInADAndDebug()) {
											AccountHelp.shareScript(FileBrowser.this, file);
											return;
										}
									} catch (Exception e) {
									}
									if (file.getName().endsWith(".zds") || file.getName().endsWith(".ats.txt")) {
										AccountHelp.shareScript(FileBrowser.this, file);
									} else {
										AccountHelp.shareFileToFriends(FileBrowser.this, file);
									}

								} else if (name.equals(getString(R.string.Commons_Delete))) {
									new BasicDialogBuilder(FileBrowser.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.Commons_DeleteSure)
											.setNegativeButton(R.string.Commons_Cancel, null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// delete() returns false on failure, which picks the
													// failure toast; the list is refreshed either way.
													Toast.makeText(FileBrowser.this, file.delete() ? R.string.Commons_DoSuccess : R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
													refreshNowDirFile();
												}
											}).create().show();

								} else if (name.equals(getString(R.string.Commons_Rename))) {
									final EditText et = new EditText(FileBrowser.this);
									et.setTextColor(Color.WHITE);
									et.setText(file.getName());
									et.setSingleLine(true);
									new BasicDialogBuilder(FileBrowser.this).setTitle(R.string.Commons_Rename).setView(et).setNegativeButton(null)
											.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String newName = et.getText().toString();
													if (newName.length() == 0) {
														Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
													} else {
														try {
															String oldName = file.getName();
															// Keeps the old extension: old "a.zds" with input
															// "b" gives "b.zds", and input "b.zds" stays as is.
															// A name with no dot makes lastIndexOf return -1,
															// substring throws, and the catch shows the failure
															// toast.
															String endStr = oldName.substring(oldName.lastIndexOf("."), oldName.length());
															if (!newName.endsWith(endStr)) {
																newName += endStr;
															}
															boolean renamed = file.renameTo(new File(file.getParentFile(), newName));
															refreshNowDirFile();
															Toast.makeText(FileBrowser.this, renamed ? R.string.Commons_DoSuccess : R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
														} catch (Exception e) {
															Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
														}
													}
												}
											}).create().show();

								} else if (name.equals(getString(R.string.Commons_LookSource))) {
									// Opens a generic screen showing the path and the file content
									// decoded by MyUtils.readInputStreamAutoDecode; only a missing
									// file is caught here.
									CommonActivity.startMe(FileBrowser.this, R.layout.fileinfo_layout, new CommonActivity.CommonActivityListener() {
										@Override
										public void onCreateFinish(CommonActivity commonActivity) {
											((TextView) commonActivity.findViewById(R.id.FileInfo_Name)).setText(file.getPath());
											try {
												((TextView) commonActivity.findViewById(R.id.FileInfo_Source)).setText(MyUtils.readInputStreamAutoDecode(new FileInputStream(file)));
												((TextView) commonActivity.findViewById(R.id.FileInfo_Source)).setMovementMethod(ScrollingMovementMethod.getInstance());
											} catch (FileNotFoundException e) {
												e.printStackTrace();
												Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
											}
										}
									});
								} else if (name.equals(getString(R.string.FileBrowser_LookZDPK))) {
									// 查看ZDPK内容
									final ArrayList<String> items = new ArrayList<String>();
									try {
										ZipFile zipFile = new ZipFile(file);
										Enumeration entries = zipFile.getEntries();
										while (entries.hasMoreElements()) {
											ZipEntry entry = (ZipEntry) entries.nextElement();
											String itemPath = entry.getName();
											// Strips a trailing ".enc2", e.g. "main.zds.enc2"
											// becomes "main.zds", so filter checks the real
											// extension and the stripped name is what is listed
											// and returned.
											if (itemPath.endsWith(".enc2")) {
												itemPath = itemPath.substring(0, itemPath.length()-".enc2".length());
											}
											if (filter.accept(new File(itemPath))) {
												items.add(itemPath);
											}
										}
										zipFile.close();
									} catch (Exception e) {
										// Any failure opening or reading the archive shows the
										// failure toast and leaves without showing the entry list.
										Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
										return;
									}
									new BasicDialogBuilder(FileBrowser.this).setTitle(R.string.FileBrowser_LookZDPK)
											.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The result is the archive path joined with the
													// entry name, e.g. /x/pack.zdpk/main.zds, built with
													// Uri.parse rather than as a file URI.
													setResult(RESULT_OK, new Intent().setData(Uri.parse(file.getPath() + "/" + items.get(which))));
													finish();
												}
											}).setNegativeButton(null).create().show();

								}

							}
						}).create().show();
					} else {// dir
						new BasicDialogBuilder(FileBrowser.this).setItems(R.array.FileBrowser_DirLongClickMenu, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The resource array is looked up again on each click and indexed
								// by which, so labels are matched the same way as in the file
								// menu.
								String name = getResources().getStringArray(R.array.FileBrowser_DirLongClickMenu)[which];
								if (name.equals(getString(R.string.Commons_Delete))) {
									new BasicDialogBuilder(FileBrowser.this).setTitle(R.string.Commons_Prompt).setMessage(R.string.Commons_DeleteSure)
											.setNegativeButton(R.string.Commons_Cancel, null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Directories go through MyUtils.delectFile rather
													// than File.delete(), and no result toast is shown.
													MyUtils.delectFile(file);
													refreshNowDirFile();
												}
											}).create().show();
								} else if (name.equals(getString(R.string.Commons_Rename))) {
									final EditText et = new EditText(FileBrowser.this);
									et.setText(file.getName());
									new BasicDialogBuilder(FileBrowser.this).setTitle(R.string.Commons_Rename).setView(et).setNegativeButton(null)
											.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String newName = et.getText().toString();
													if (newName.length() == 0) {
														Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
													} else {
														try {
															// Directories take the typed name as is, with no
															// extension carried over.
															file.renameTo(new File(file.getParentFile(), newName));
															refreshNowDirFile();
															Toast.makeText(FileBrowser.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
														} catch (Exception e) {
															Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
														}
													}
												}
											}).create().show();
								}

							}
						}).create().show();
					}
					// Returning true consumes the long press, so no ordinary click follows; false
					// is returned only when the row has no item.
					return true;
				}

				return false;
			}
		});

		// The adapter is created after the listeners but before onCreate's first refresh, and both
		// listeners read it through this field.
		fileBorwserAdapter = new FileBorwserAdapter();
		listview.setAdapter(fileBorwserAdapter);
	}

	/**
	 * Passes the outer nowDir object, so after a delete or rename the adapter sees the same
	 * instance and keeps the scroll position.
	 */
	private void refreshNowDirFile() {
		dirInfo.setText(nowDir.getPath());
		fileBorwserAdapter.setFiles(nowDir);
	}

	/**
	 * Returns false, without moving, at the app directory or at a root with no parent. A browser
	 * started outside the app directory can climb past it to the root, but one started inside
	 * cannot climb above it.
	 */
	private boolean UpToParentDir() {
		if (!MyApp.getAppDir().equals(nowDir)) {
			File parentDir = nowDir.getParentFile();
			if (parentDir != null) {
				nowDir = parentDir;
				refreshNowDirFile();
				return true;
			}
		}
		return false;
	}

	public void onclick(View v) {
		// Dispatches on the id of the clicked view among the cancel, right and bottom buttons.
		switch (v.getId()) {
			case R.id.fileborwser_cancle : {
				finish();
				break;
			}
			case R.id.fileborwser_right_btn : {
				if (isSelectDir) {
					final EditText et = new EditText(this);
					new BasicDialogBuilder(this).setTitle(R.string.Commons_Prompt).setView(et).setNegativeButton(null).setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newName = et.getText().toString();
							if (newName.length() == 0) {
								Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
							} else {
								try {
									(new File(nowDir, newName)).mkdirs();
									refreshNowDirFile();
									Toast.makeText(FileBrowser.this, R.string.Commons_DoSuccess, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Toast.makeText(FileBrowser.this, R.string.Commons_DoFail, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).create().show();
				} else {
					// Outside selection mode the right button opens ScriptShopActivity instead of
					// creating folders.
					startActivity(new Intent(FileBrowser.this, ScriptShopActivity.class));
				}
				break;
			}
			case R.id.fileborwser_bottom_btn : {
				// Returns the directory being shown, as a file URI.
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(nowDir)));
				finish();
				break;
			}
		}
	}

	/**
	 * Directories always pass; in selection mode every file fails. Otherwise a file passes if its
	 * name ends with any suffix from the intent extra, e.g. {".txt"} keeps "a.ats.txt" but drops
	 * "a.zds". An empty array drops all files, and with no extra the four default suffixes apply.
	 */
	FileFilter filter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			if (isSelectDir) {
				return false;
			}
			String fn = file.getName();
			// The extra is read from the intent on every call, once per file listed.
			String[] fnEnds = FileBrowser.this.getIntent().getStringArrayExtra(Extra_FilterNames);
			if (fnEnds != null) {
				for (String fe : fnEnds) {
					if (fn.endsWith(fe)) {
						return true;
					}
				}
				return false;
			}
			return fn.endsWith(".ats.txt") || fn.endsWith(".zds") || fn.endsWith(".zdp") || fn.endsWith(".zdpk");
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one directory and finishes the activity only when UpToParentDir cannot
		// climb; the event is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!UpToParentDir()) {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rows are the optional parent entry followed by the sorted, filtered children; its own nowDir
	 * field shadows the activity's and only records which directory was last shown.
	 */
	class FileBorwserAdapter extends BaseAdapter {

		private File parentDir;
		private File nowDir;
		private File[] files;

		public void setFiles(File nowDir) {
			// Uses the same filter as the archive viewer, so both lists follow the same suffix
			// rules.
			files = FileWrapper.getSortedFiles(nowDir.listFiles(filter));
			// At the app directory no parent row is offered, which keeps "..." from climbing above
			// it.
			if (MyApp.getAppDir().equals(nowDir)) {
				parentDir = null;
			} else {
				parentDir = nowDir.getParentFile();
			}

			// Compares object identity: a different File instance, even for the same path, counts
			// as a new directory and scrolls to the top, while the same instance only redraws.
			if (this.nowDir != nowDir) {
				this.nowDir = nowDir;
				notifyDataSetChanged();
				if (files.length > 0) {
					listview.setSelection(0);
				}
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// One extra row for the parent, e.g. 5 children below a non-app directory give 6 rows.
			return files != null ? files.length + (parentDir != null ? 1 : 0) : 0;
		}

		@Override
		public File getItem(int position) {
			// With a parent row every position shifts down by one, so position 0 maps to -1 and
			// returns parentDir.
			if (parentDir != null) {
				position -= 1;
			}
			if (position < 0) {
				return parentDir;
			} else {
				return files != null && position < files.length ? files[position] : null;
			}
		}

		@Override
		public long getItemId(int position) {
			if (parentDir != null) {
				position -= 1;
			}
			// The id is the file size in bytes, which getView formats as the size text; the parent
			// row gets 0.
			return position < 0 || files == null ? 0 : files[position].length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(FileBrowser.this, R.layout.filebrowser_row, null);
			}
			File file = getItem(position);
			// The parent row is recognised by identity with parentDir and always shows the "..."
			// label with a folder icon.
			if (file == parentDir) {
				((ImageView) convertView.findViewById(android.R.id.icon)).setImageResource(R.drawable.icon_folder);
				((TextView) convertView.findViewById(android.R.id.text1)).setText("...");
				((TextView) convertView.findViewById(android.R.id.text2)).setText(R.string.FileBrowser_ParentDir);
			} else {
				String fileName = file.getName();
				ImageView iv = ((ImageView) convertView.findViewById(android.R.id.icon));
				// The icon is chosen by the first matching case, so a directory named "x.zds"
				// still gets the folder icon.
				if (file.isDirectory()) {
					iv.setImageResource(R.drawable.icon_folder);
				} else if (fileName.endsWith(".ats.txt") || fileName.endsWith(".zds")) {
					iv.setImageResource(R.drawable.icon_file_zds);
				} else if (fileName.endsWith(".zdp")) {
					iv.setImageResource(R.drawable.icon_file_zdp);
				} else if (fileName.endsWith(".zdpk")){
					iv.setImageResource(R.drawable.icon_file_zdpk);
				} else {
					iv.setImageResource(R.drawable.icon_file);
				}
				((TextView) convertView.findViewById(android.R.id.text1)).setText(fileName);
				if (file.isDirectory()) {
					((TextView) convertView.findViewById(android.R.id.text2)).setText(R.string.FileBrowser_Folder);
				} else {
					((TextView) convertView.findViewById(android.R.id.text2)).setText(MyUtils.sizeToString(getItemId(position)));
				}
				((TextView) convertView.findViewById(android.R.id.extractArea)).setText(MyUtils.formatShowedTime(file.lastModified()));
			}

			return convertView;
		}
	}

}
