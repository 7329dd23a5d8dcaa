/*
 * Fills a row view from a JSONObject by matching each key to the child view tagged with that key;
 * keys with no such view are skipped and views with no key are left untouched. RatingBars get the
 * value as a float; TextViews are cleared and then filled according to their input type: time
 * formatting, signed numbers with a sign and colour, or plain text.
 */
package me.maxwin.view;

import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pridalin.zdllq.utils.MyUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class ListViewUtil {
	public static View bindViewWithKeyAndTag(JSONObject data,
			View convertView) {
		Iterator<String> iterator = data.keys();
		while(iterator.hasNext()){
			String key = iterator.next();
			Object value = data.opt(key);
			View bindView = convertView.findViewWithTag(key);
			if(bindView==null) continue;
			if(bindView instanceof RatingBar){
				((RatingBar) bindView).setRating(MyUtils.parseFloat(value));
			}else if(bindView instanceof TextView){
				TextView tv = (TextView) bindView;
				// Cleared first so a recycled convertView never keeps the previous row's text.
				tv.setText(null);
				if(value==null) continue;
				int inputType = tv.getInputType();
				// The test holds when every bit of the flag is already set in inputType; a
				// signed-number type 0x1002 lacks bit 0x4, so it skips this branch and takes the
				// signed one.
				if(inputType == (inputType|InputType.TYPE_CLASS_DATETIME)){
					if(value instanceof CharSequence){
						tv.setText(value.toString());
					}else{
						tv.setText(MyUtils.formatShowedTime(MyUtils.parseLong(value)));
					}
					
				}else if(inputType == (inputType|InputType.TYPE_NUMBER_FLAG_SIGNED)){
					Long number = MyUtils.parseLong(value);
					// Zero and positive values get a plus sign and green, e.g. 5 shows "+5" and 0
					// "+0"; -3 shows "-3" in orange.
					if(number>=0){
						tv.setTextColor(Color.rgb(0x66, 0xcc, 0x00));
						tv.setText("+"+ number);
					}else{
						tv.setTextColor(Color.rgb(255, 102, 0));
						tv.setText(""+ number);
					}
				}else{
					tv.setText(String.valueOf(value));
				}
			}
			
		}
		
		return convertView;
	}

}
