/*
 * Collects dialog settings in fields, and only builds widgets when create() or createView() calls
 * buildView. buildView inflates a fresh dialog_basic layout each time and fills the title bar,
 * then the content area, then the three buttons, hiding unused parts and the dividers around them.
 * The click handlers read the dialog field when they run, not when they are made, so they act on
 * whichever dialog create() or createView() last set. After a build the builder keeps the edit
 * text and check box, so getEditTextValue and isChecked report what the user entered.
 */
package com.pridalin.zdllq.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridalin.zdllq.R;

/**
 * The app's dialog builder (layout dialog_basic). Works like AlertDialog.Builder; every setter
 * returns the builder. Besides create()/show() it can give the dialog's view alone
 * (createView()); listeners then get a null dialog.
 */
public class BasicDialogBuilder {

	/**
	 * Protected so that subclasses can use it for resources and toasts, as BookmarkDialogBuilder
	 * does.
	 */
	protected Context context;

	private CharSequence title;
	/**
	 * Zero means no icon; buildView passes it as the left drawable, and a resource id of 0 draws
	 * nothing.
	 */
	private int iconResId;
	private View titleMoreView;
	private CharSequence message;
	private View view;

	private CharSequence[] items;
	private DialogInterface.OnClickListener itemsListener;
	/**
	 * A value of -1 means no radio list. setItems resets it, so setSingleChoiceItems must assign
	 * it after calling setItems.
	 */
	private int singleCheckedItem = -1;
	/**
	 * When non-null, initList builds a check list. The array is the caller's own, and the clicks
	 * write into it.
	 */
	private boolean[] multiCheckedItems;
	private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

	private CharSequence positiveText;
	private DialogInterface.OnClickListener positiveListener;
	private CharSequence negativeText;
	private DialogInterface.OnClickListener negativeListener;
	private CharSequence neutralText;
	private DialogInterface.OnClickListener neutralListener;

	private boolean dismissOnClick = true;
	private DialogInterface.OnCancelListener onCancelListener;
	private DialogInterface.OnDismissListener onDismissListener;

	/**
	 * Kept as a separate flag because the initial text and hint may both be null.
	 */
	private boolean hasEditText;
	private String editTextValue;
	private String editTextHint;
	private int editTextInputType;
	/**
	 * Set by buildView. Until then, getEditTextValue returns the stored initial text.
	 */
	private EditText editText;

	private CharSequence checkBoxText;
	private boolean checked;
	private CheckBox checkBox;

	/** The dialog being built; null while only a view is made (createView). */
	private Dialog dialog;

	public BasicDialogBuilder(Context context) {
		this.context = context;
	}

	public BasicDialogBuilder setTitle(int resId) {
		return setTitle(context.getText(resId));
	}

	public BasicDialogBuilder setTitle(CharSequence title) {
		this.title = title;
		return this;
	}

	public BasicDialogBuilder setIcon(int resId) {
		this.iconResId = resId;
		return this;
	}

	/** An extra widget at the end of the title bar. */
	public BasicDialogBuilder setTitleMore(View v) {
		this.titleMoreView = v;
		return this;
	}

	public BasicDialogBuilder setMessage(int resId) {
		return setMessage(context.getText(resId));
	}

	public BasicDialogBuilder setMessage(CharSequence message) {
		this.message = message;
		return this;
	}

	public BasicDialogBuilder setView(View view) {
		this.view = view;
		return this;
	}

	/** A list; a click calls the listener with the position, then closes the dialog. */
	public BasicDialogBuilder setItems(int arrayResId, DialogInterface.OnClickListener listener) {
		return setItems(context.getResources().getTextArray(arrayResId), listener);
	}

	public BasicDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
		this.items = items;
		this.itemsListener = listener;
		// Clearing both choice modes means a later plain setItems gives a plain list, even after
		// an earlier choice call.
		this.singleCheckedItem = -1;
		this.multiCheckedItems = null;
		return this;
	}

	/** A radio list; a click calls the listener with the position, then closes the dialog. */
	public BasicDialogBuilder setSingleChoiceItems(int arrayResId, int checkedItem, DialogInterface.OnClickListener listener) {
		setItems(arrayResId, listener);
		this.singleCheckedItem = checkedItem;
		return this;
	}

	/** A check list; the ticks are written back into checkedItems as the user changes them. */
	public BasicDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
			DialogInterface.OnMultiChoiceClickListener listener) {
		// The items listener is null because check-list clicks go to multiChoiceListener. setItems
		// also clears multiCheckedItems, so the array is assigned after it.
		setItems(items, null);
		this.multiCheckedItems = checkedItems;
		this.multiChoiceListener = listener;
		return this;
	}

	public BasicDialogBuilder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
		return setPositiveButton(context.getText(textResId), listener);
	}

	public BasicDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		this.positiveText = text;
		this.positiveListener = listener;
		return this;
	}

	/** An OK button; a null listener just closes the dialog. */
	public BasicDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
		return setPositiveButton(R.string.Commons_Ok, listener);
	}

	public BasicDialogBuilder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
		return setNegativeButton(context.getText(textResId), listener);
	}

	public BasicDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		this.negativeText = text;
		this.negativeListener = listener;
		return this;
	}

	/** A Cancel button; a null listener just closes the dialog. */
	public BasicDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
		return setNegativeButton(R.string.Commons_Cancel, listener);
	}

	/** With true, a Cancel button that only closes the dialog; false removes it. */
	public BasicDialogBuilder setNegativeButton(boolean show) {
		if (show) {
			// The Cancel text gets a null listener, so initButton's handler only dismisses.
			return setNegativeButton((DialogInterface.OnClickListener) null);
		}
		// A null text makes initButton hide the button.
		this.negativeText = null;
		this.negativeListener = null;
		return this;
	}

	public BasicDialogBuilder setNeutralButton(int textResId, DialogInterface.OnClickListener listener) {
		return setNeutralButton(context.getText(textResId), listener);
	}

	public BasicDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
		this.neutralText = text;
		this.neutralListener = listener;
		return this;
	}

	/**
	 * With false a button that has a listener leaves the dialog open; the listener closes it.
	 * A button without a listener always closes it.
	 */
	public BasicDialogBuilder setDismissOnClick(boolean dismissOnClick) {
		this.dismissOnClick = dismissOnClick;
		return this;
	}

	public BasicDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		this.onCancelListener = listener;
		return this;
	}

	public BasicDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
		return this;
	}

	/** An input field with this text, hint and input type (see getEditTextValue). */
	public BasicDialogBuilder setEditText(String text, String hint, int inputType) {
		this.hasEditText = true;
		this.editTextValue = text;
		this.editTextHint = hint;
		this.editTextInputType = inputType;
		return this;
	}

	/**
	 * Once built, this reads the live field; before that, it returns the text given to
	 * setEditText.
	 */
	public String getEditTextValue() {
		if (editText != null) {
			return editText.getText().toString();
		}
		return editTextValue;
	}

	/** A check box with this text (see setChecked/isChecked). */
	public BasicDialogBuilder setCheckBox(int textResId) {
		this.checkBoxText = context.getText(textResId);
		return this;
	}

	public BasicDialogBuilder setChecked(boolean checked) {
		this.checked = checked;
		// After a build, the widget is updated as well, so isChecked and the screen agree.
		if (checkBox != null) {
			checkBox.setChecked(checked);
		}
		return this;
	}

	public boolean isChecked() {
		if (checkBox != null) {
			return checkBox.isChecked();
		}
		return checked;
	}

	public Dialog create() {
		final Dialog d = new Dialog(context);
		// The layout draws its own title bar, so the window's title is removed. This must come
		// before setContentView.
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The click handlers made in buildView read this field when clicked, so they pass and
		// dismiss this dialog.
		dialog = d;
		d.setContentView(buildView());
		// Makes the dialog fill the window's width, with the height following the content.
		d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (onCancelListener != null) {
			d.setOnCancelListener(onCancelListener);
		}
		if (onDismissListener != null) {
			d.setOnDismissListener(onDismissListener);
		}
		return d;
	}

	public Dialog show() {
		Dialog d = create();
		d.show();
		return d;
	}

	/** The dialog's view without a Dialog; the listeners get a null dialog. */
	public View createView() {
		// Clearing the field makes handlers from this view pass a null dialog and skip dismiss,
		// even if an earlier create() had set it.
		dialog = null;
		return buildView();
	}

	private View buildView() {
		View root = View.inflate(context, R.layout.dialog_basic, null);

		// title bar
		TextView titleTv = (TextView) root.findViewById(R.id.Dialog_Title);
		ViewGroup titleMore = (ViewGroup) root.findViewById(R.id.Dialog_TitleMoreWidget);
		if (titleMoreView != null) {
			titleMore.addView(titleMoreView);
		} else {
			titleMore.setVisibility(View.GONE);
		}
		// The bar shows if any of title, icon or extra widget is set. Otherwise the whole bar and
		// the divider beneath it are hidden.
		if (title != null || iconResId != 0 || titleMoreView != null) {
			titleTv.setText(title);
			titleTv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		} else {
			((View) titleTv.getParent()).setVisibility(View.GONE);
			root.findViewById(R.id.Dialog_TitleContextDiv).setVisibility(View.GONE);
		}

		// content: message, custom view, list, edit text, check box
		LinearLayout contain = (LinearLayout) root.findViewById(R.id.Dialog_ContextContain);
		// The message and the custom view are inserted at the front, in that order. They go ahead
		// of the list, edit and check box widgets, which the layout already holds and which are
		// found by tag.
		int index = 0;
		if (message != null) {
			View messageView = View.inflate(context, R.layout.dialog_message_tv, null);
			((TextView) messageView.findViewWithTag("message")).setText(message);
			contain.addView(messageView, index++);
		}
		if (view != null) {
			// A view that already has a parent cannot be added again, so it is detached first.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			contain.addView(view, index++);
		}
		if (items != null) {
			initList((ListView) contain.findViewWithTag("list"));
		}
		if (hasEditText) {
			// These widgets already sit hidden in the layout and are only shown and filled on
			// request.
			editText = (EditText) contain.findViewWithTag("edit");
			editText.setVisibility(View.VISIBLE);
			editText.setInputType(editTextInputType);
			editText.setHint(editTextHint);
			editText.setText(editTextValue);
		}
		if (checkBoxText != null) {
			checkBox = (CheckBox) contain.findViewWithTag("checkbox");
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkBoxText);
			checkBox.setChecked(checked);
		}

		// buttons: cancel, middle, ok
		boolean hasNegative = initButton(root.findViewById(R.id.Dialog_BtnCancel), negativeText, negativeListener,
				DialogInterface.BUTTON_NEGATIVE);
		boolean hasNeutral = initButton(root.findViewById(R.id.Dialog_BtnMid), neutralText, neutralListener,
				DialogInterface.BUTTON_NEUTRAL);
		boolean hasPositive = initButton(root.findViewById(R.id.Dialog_BtnOk), positiveText, positiveListener,
				DialogInterface.BUTTON_POSITIVE);
		// The first divider shows only when Cancel and a later button are both visible; the second
		// only between the middle and OK buttons. For example, Cancel and OK show the first
		// divider only, while all three buttons show both.
		root.findViewById(R.id.Dialog_BtnDiv).setVisibility(hasNegative && (hasNeutral || hasPositive) ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.Dialog_BtnDiv2).setVisibility(hasNeutral && hasPositive ? View.VISIBLE : View.GONE);
		// With no buttons at all, the whole button row (OK's parent) and the divider above it are
		// hidden.
		if (!hasNegative && !hasNeutral && !hasPositive) {
			((View) root.findViewById(R.id.Dialog_BtnOk).getParent()).setVisibility(View.GONE);
			root.findViewById(R.id.Dialog_ContextBtnDiv).setVisibility(View.GONE);
		}
		return root;
	}

	private void initList(final ListView listView) {
		listView.setVisibility(View.VISIBLE);
		if (multiCheckedItems != null) {
			listView.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.dialog_basic_list_multiitem, items));
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Stops at the shorter of the two arrays, so extra items start unchecked.
			for (int i = 0; i < items.length && i < multiCheckedItems.length; i++) {
				listView.setItemChecked(i, multiCheckedItems[i]);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// In a multiple-choice list the ListView toggles the check before calling
					// this, so this reads the new state.
					boolean isChecked = listView.isItemChecked(position);
					if (position < multiCheckedItems.length) {
						multiCheckedItems[position] = isChecked;
					}
					if (multiChoiceListener != null) {
						multiChoiceListener.onClick(dialog, position, isChecked);
					}
				}
			});
			// Check-list clicks never dismiss, and returning here skips the plain and radio click
			// handler below.
			return;
		}
		if (singleCheckedItem >= 0) {
			listView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, items));
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The given position starts checked, and the radio look comes from the platform's
			// single-choice row.
			listView.setItemChecked(singleCheckedItem, true);
		} else {
			listView.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.dialog_basic_listitem, items));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (itemsListener != null) {
					itemsListener.onClick(dialog, position);
				}
				// With dismissOnClick false the dialog stays open for the listener to close. Under
				// createView the dialog is null and nothing is dismissed.
				if (dismissOnClick && dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/** Shows the button when it has a text; returns whether it is shown. */
	private boolean initButton(View button, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
		if (text == null) {
			button.setVisibility(View.GONE);
			return false;
		}
		((TextView) button).setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(dialog, which);
				}
				// A button without a listener always closes, whatever dismissOnClick says. A null
				// dialog under createView skips the dismiss.
				if ((listener == null || dismissOnClick) && dialog != null) {
					dialog.dismiss();
				}
			}
		});
		return true;
	}
}
