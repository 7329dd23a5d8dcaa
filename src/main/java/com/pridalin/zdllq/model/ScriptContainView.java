/*
 * A FrameLayout that carries a ZDScript reference. Each of its three constructors calls init,
 * which gives the view the id android.R.id.content, the same value as the public id constant.
 */
package com.pridalin.zdllq.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pridalin.zdllq.script.ZDScript;

public class ScriptContainView extends FrameLayout{
	public static final int id=android.R.id.content;
	private ZDScript script;
	
	public ZDScript getScript() {
		return script;
	}

	public void setScript(ZDScript script) {
		this.script = script;
	}

	public ScriptContainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ScriptContainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScriptContainView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		setId(android.R.id.content);
	}

}
