/*
 * Pairs script type names with the resource id of an edit layout. The names are read from string
 * resources through the app context when the object is built, so that context must already be
 * available. getScriptType returns only the first name, and it throws when an empty id array was
 * given.
 */
package com.pridalin.zdllq.model;

import com.pridalin.zdllq.MyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptInfos{
	private List<String> scriptTypes;
	private int editLayoutResId;

	public String getScriptType() {
		return scriptTypes.get(0);
	}

	public int getEditLayoutResId() {
		return editLayoutResId;
	}

	public void setEditLayoutResId(int editLayoutResId) {
		this.editLayoutResId = editLayoutResId;
	}

	public ScriptInfos(int scriptTypeResId, int editLayoutResId) {
		this.scriptTypes = Arrays.asList(MyApp.getContext().getString(scriptTypeResId));
		this.editLayoutResId = editLayoutResId;
	}
	public ScriptInfos(int[] scriptTypeResIds, int editLayoutResId) {
		this.scriptTypes = new ArrayList<String>();
		for (int scriptTypeResId : scriptTypeResIds) {
			this.scriptTypes.add(MyApp.getContext().getString(scriptTypeResId));
		}
		this.editLayoutResId = editLayoutResId;
	}
}
