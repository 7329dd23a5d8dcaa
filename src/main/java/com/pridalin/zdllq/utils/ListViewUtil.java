/*
 * Fills a list row from a JSON object. Each key is looked up as a view tag inside convertView. A
 * rating bar gets a float rating, and a text view gets text formatted by its input type. Keys with
 * no matching view are skipped.
 */
package com.pridalin.zdllq.utils;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

// 设置关联列表适配器的currentView
public class ListViewUtil {
	public static View bindViewWithKeyAndTag(JSONObject data,
			View convertView) {
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = data.opt(key);
			View view = convertView.findViewWithTag(key);
			if (view != null) {
				if (view instanceof RatingBar) {
					((RatingBar) view).setRating(MyUtils.parseFloat(value));
				} else if (view instanceof TextView) {
					TextView tv = (TextView) view;
					// Clearing first keeps a recycled row from showing an old value when this one
					// is null.
					tv.setText(null);
					if (value != null) {
						int inputType = tv.getInputType();
						// 根据inputType进行特殊显示
						if (inputType == (inputType | InputType.TYPE_CLASS_DATETIME)) {
							if (value instanceof CharSequence) {
								tv.setText(value.toString());
							} else {
								tv.setText(MyUtils
										.formatShowedTime(MyUtils.parseLong(value)));
							}
						} else if (inputType == (inputType | InputType.TYPE_NUMBER_FLAG_SIGNED)) {
							Long number = MyUtils.parseLong(value);
							if (number >= 0) {
								tv.setTextColor(Color.rgb(0x66, 0xcc, 0x00));
								tv.setText("+" + number);
							} else {
								tv.setTextColor(Color.rgb(0xff, 0x66, 0x00));
								tv.setText(number + "");
							}
						} else {
							tv.setText(String
									.valueOf(value));
						}
					}

				}
			}

		}

		return convertView;
	}
}
