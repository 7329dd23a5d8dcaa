/*
 * A plain LinearLayout whose only constructor takes an AttributeSet, so it is built through layout
 * inflation or with explicit attributes.
 */
package com.pridalin.zdllq.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScriptLineInfoLayout extends LinearLayout {

	public ScriptLineInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
