/*
 * A LinearLayout that reads a level bitmask from its custom level attribute and shows itself only
 * when a requested level's bit is in that mask.
 */
package com.pridalin.zdllq.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pridalin.zdllq.R;

public class ScriptLevelLinearLayout extends LinearLayout {
	private final static int Level_Simple = 1;
	private final static int Level_Normal = 2;
	private final static int Level_Pro = 4;
	
	private int levelFlag;
	
	public ScriptLevelLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.custom);
		
		int count = arr.getIndexCount();
		for (int i = 0; i < count; i++) {
			int index = arr.getIndex(i);
			switch (index) {
			case R.styleable.custom_level:
				// If the attribute is absent, levelFlag stays 0, and changeVisibleByLevel then
				// hides the view for every level.
				levelFlag = arr.getInt(index, Level_Simple);
				break;
			}
		}
		arr.recycle();
	}
	
	private int getLevelFlag(int level){
		// Maps level 0 to 1 (simple), 1 to 2 (normal) and 2 to 4 (pro); level 3 gives 6, which
		// covers two bits.
		int flag = level * Level_Normal ; 
		
		if(flag == 0){
			flag = Level_Simple;
		}
		return flag;
	}
	
	private boolean containLevel(int level){
		int flag = getLevelFlag(level);
		// True when all bits of flag are already in levelFlag; with levelFlag 5, levels 0 and 2
		// match but level 1 does not.
		return levelFlag == (levelFlag | flag);
	}
	
	public void changeVisibleByLevel(int level){
		if(containLevel(level)){
			this.setVisibility(View.VISIBLE);
		}else{
			this.setVisibility(View.GONE);
		}
	}
}
