/*
 * Launches this subclass with the same static layout id and listener that CommonActivity uses, so
 * all layout loading and click handling is inherited.
 */
package com.pridalin.zdllq;

import android.content.Context;
import android.content.Intent;

/**
 * 根据资源ID加载页面的float activity，省略填写相关activity
 * */
public class CommonFloatActivity extends CommonActivity
{

	public static void startMe(Context ctx, int layoutId, CommonActivityListener commonActivityListener)
	{
		CommonActivity.layoutId = layoutId;
		CommonActivity.commonActivityListener = commonActivityListener;
		ctx.startActivity(new Intent(ctx, CommonFloatActivity.class));
	}

}
