/*
 * A horizontal row whose value is the concatenation of each child's script value, in child order.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pridalin.zdllq.script.ZDScriptFactory;

public class CompareNumLinearLayout extends LinearLayout {

    public CompareNumLinearLayout(Context context) {
        super(context);
    }

    public CompareNumLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public String getValue() {
        StringBuilder sb = new StringBuilder();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Children with no value are skipped, so values "3", null and "5" give "35".
            Object value = ZDScriptFactory.getViewValue(getChildAt(i));
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
