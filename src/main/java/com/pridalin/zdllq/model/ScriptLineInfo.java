/*
 * Describes one line of script info, a name plus a number, text or nested RunnableScript, and
 * builds the view for it. A RunnableScript value gets the runnable's own info view nested in a
 * bordered vertical block when the sub-script total setting is on. Otherwise the value is replaced
 * by its type and shown in a name and value row from ZDScript.getLineInfo. Setters return this so
 * calls can be chained, and drawables are cached statically by resource id.
 */
package com.pridalin.zdllq.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.script.RunnableScript;
import com.pridalin.zdllq.script.ZDScript;
import com.pridalin.zdllq.script.ZDScriptManager;

import java.util.HashMap;

/**这个类用来创建一行的脚本信息*/
public class ScriptLineInfo {
	/**
	 * Shared by all nested script blocks: match-parent width and wrap-content height, indented 10dp
	 * with a 2dp gap below.
	 */
	private static android.widget.LinearLayout.LayoutParams subscriptparam = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	static {
		// The dp values are converted to pixels once, when the class loads.
		subscriptparam.leftMargin = (int) MyApp.convertDpi(10);
		subscriptparam.bottomMargin = (int) MyApp.convertDpi(2);
	}
	String name;
	Object value;
	Object tag;
	Integer nameDrawableLeftResId;
	Integer valueDrawableLeftResId;
	
	public ScriptLineInfo setNameDrawablLeftResId(Integer nameDrawableLeftResId) {
		this.nameDrawableLeftResId = nameDrawableLeftResId;
		return this;
	}

	public ScriptLineInfo setValueDrawablLeftResId(Integer valueDrawableLeftResId) {
		this.valueDrawableLeftResId = valueDrawableLeftResId;
		return this;
	}

	public ScriptLineInfo setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public ScriptLineInfo(String name,Number index) {
		this.name=name;
		this.value=index;
	}
	public ScriptLineInfo(String name,CharSequence txt){
		this.name=name;
		this.value=txt;
	}
	public ScriptLineInfo(String name,RunnableScript runnableScript){
		this.name=name;
		this.value=runnableScript;
	}
	
	public View createView(Context context,final ZDScriptManager mgr) {
		View result;
		if (value instanceof RunnableScript) {
			if (SettingActivity.isShowSubScriptTotal()) {
				VerticalLayout vl = ZDScript.getVerticalLinear(context);
				result = vl;
				if (name != null) {
					// The name becomes its own nameless row, so it goes through the plain text
					// branch below.
					vl.addView(new ScriptLineInfo(null, name).createView(
							context, mgr));
				}
				View subViews = ((RunnableScript) value).creatInfoView(context, mgr);
				subViews.setBackgroundResource(R.drawable.common_layout_border);
				
				// The same static params object is passed for every nested block.
				vl.addView(subViews, subscriptparam);
				return result;
			} else {
				// This overwrites value for good, so later calls show the type even if the setting
				// is turned back on.
				value = ((RunnableScript) value).getType();
			}
		}

		LinearLayout ll = ZDScript.getLineInfo(context);
		ll.setTag(tag);
		// A null or empty name hides the name view entirely.
		if (name != null && name.length() != 0) {
			TextView nameTv = ((TextView) ll
					.findViewById(R.id.Script_InfoLine_Name));
			nameTv.setVisibility(View.VISIBLE);
			if (!name.equals(nameTv.getText())) {
				nameTv.setText(name);
			}
			if (nameDrawableLeftResId != null) {
				Drawable dr = getDrawable(context, nameDrawableLeftResId);
				nameTv.setCompoundDrawablesWithIntrinsicBounds(dr, null, null,
						null);
			} else {
				// Clearing with nulls removes any drawable the row already carried.
				nameTv.setCompoundDrawables(null, null, null, null);
			}

		} else {
			ll.findViewById(R.id.Script_InfoLine_Name)
					.setVisibility(View.GONE);
		}

		TextView valueTv = (((TextView) ll
				.findViewById(R.id.Script_InfoLine_Value)));
		if (value != null) {
			if (!value.toString().equals(valueTv.getText())) {
				valueTv.setText(value.toString());
			}
		} else {
			// A null value clears the value text.
			valueTv.setText(null);
		}
		if (valueDrawableLeftResId != null) {
			Drawable dr = getDrawable(context, valueDrawableLeftResId);
			valueTv.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
		} else {
			valueTv.setCompoundDrawables(null, null, null, null);
		}
		return ll;
	}

	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Drawable> cachedDrawable = new HashMap<Integer, Drawable>();
	private static Drawable getDrawable(Context context, int drawableLeftResId) {
		Drawable dr = null;
		// Ids of zero or below give null, so no drawable is drawn.
		if (drawableLeftResId > 0) {
			dr = cachedDrawable.get(drawableLeftResId);
			if (dr == null) {
				dr = context.getResources().getDrawable(drawableLeftResId);
				cachedDrawable.put(drawableLeftResId, dr);
			}
		}
		return dr;
	}
}
