/*
 * A LinearLayout that sets vertical orientation after construction, so the layout is vertical
 * whatever orientation attribute it was inflated with.
 */
package com.pridalin.zdllq.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class VerticalLayout extends LinearLayout {

	public VerticalLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public VerticalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

}
