/*
 * Base class for scripts. Each instance gets an id, has delay settings that are read from and
 * written to JSON under localized resource keys, and builds an info view from rows that the
 * subclass supplies. toJson writes the type first, then the subclass content, then the delay and
 * minimum version. Static pools of VerticalLayout and ScriptLineInfoLayout are shared by all
 * scripts: the recycle methods fill them, and the get methods drain them before creating new
 * views.
 */
package com.pridalin.zdllq.script;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.model.ScriptLineInfoLayout;
import com.pridalin.zdllq.model.VerticalLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class ZDScript {

	/**
	 * Shared counter behind scriptId. It starts at 1, and each constructed instance takes the next
	 * value.
	 */
	private static long ScriptIdCreator = 1;

	/**
	 * Memoizes only the five string ids listed in getResString.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, String> cachedResString = new HashMap<Integer, String>();

	private static LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	// 缓存已经创建过的VerticalLayout,后续直接从这里面取
	private static ArrayList<VerticalLayout> cachedVerticalLayout = new ArrayList<VerticalLayout>();
	// 缓存已经创建过的ScriptLineInfoLayout,后续直接从这里面获取
	private static ArrayList<ScriptLineInfoLayout> cachedInfoLayout = new ArrayList<ScriptLineInfoLayout>();

	/**
	 * Set before the constructor body runs. creatInfoView also puts this value on its layout as
	 * the tag.
	 */
	public final long scriptId = ScriptIdCreator++;

	// 本脚本,重复执行次数
	protected long repeatCount = 1;
	// 本脚本,当前执行次数
	protected int nowRepeatCount = 0;

	// 运行此脚本后,下次执行间隔.
	protected long timeValue = -1;
	protected int timeUnit = 0;

	/**
	 * A null JSON keeps the defaults, delay -1 and unit 0. A missing delay key also keeps -1,
	 * which toStringEnd treats as nothing to write.
	 */
	public ZDScript(JSONObject scriptJSON) {
		if (scriptJSON != null) {
			setTimeUnit(scriptJSON
					.optString(getResString(R.string.time_unit), null));
			timeValue = scriptJSON.optLong(getResString(R.string.time_delay),
					timeValue);
		}
	}

	public long getRepeatCount() {
		return repeatCount;
	}

	/**
	 * Zero or negative counts show the unlimited text. Otherwise the count is shown as a decimal
	 * string, e.g. 3 gives "3".
	 */
	public String getRepeatCountState() {
		return repeatCount <= 0 ? getResString(R.string.unlimited) : repeatCount
				+ "";
	}

	public int getNowRepeatCount() {
		return nowRepeatCount;
	}

	// 运行此脚本后,下次执行等待时间
	public void setTimeValue(long timeValue) {
		this.timeValue = timeValue;
	}

	public void setTimeUnit(int timeUnit) {
		this.timeUnit = timeUnit;
	}

	/**
	 * Tries the current unit names first, then the older names, and stores the position of the
	 * first match. Null or unmatched text leaves timeUnit unchanged.
	 */
	public void setTimeUnit(String timeUnitStr) {
		if (timeUnitStr != null) {
			String[] def = MyApp.getContext().getResources()
					.getStringArray(R.array.time_units);
			for (int i = 0, l = def.length; i < l; i++) {
				if (def[i].equals(timeUnitStr)) {
					this.timeUnit = i;
					return;
				}
			}
			String[] other = MyApp.getContext().getResources()
					.getStringArray(R.array.time_units_old);
			for (int i = 0, l = other.length; i < l; i++) {
				if (other[i].equals(timeUnitStr)) {
					this.timeUnit = i;
					return;
				}
			}

		}

	}

	/**
	 * An index outside the array, such as 5 for a three-entry array, throws and falls back to the
	 * first name.
	 */
	public static String getUnitStr(int unitId) {
		try {
			return MyApp.getContext().getResources()
					.getStringArray(R.array.time_units)[unitId];
		} catch (Exception e) {
			return MyApp.getContext().getResources()
					.getStringArray(R.array.time_units)[0];
		}
	}

	/**
	 * Unit 0 is taken as milliseconds, 1 is multiplied by 1000, and 2 by 60000; e.g. 5 with unit 2
	 * gives 300000. Any other unit returns the raw value, and the default -1 stays -1.
	 */
	public long getTimeDelayMillis() {
		long timeSetMillis = timeValue;
		switch (timeUnit) {
		case 0:
			timeSetMillis = timeValue;
			break;
		case 1:
			timeSetMillis = timeValue * 1000;
			break;
		case 2:
			timeSetMillis = timeValue * 1000 * 60;
			break;
		}
		return timeSetMillis;
	}

	// 执行等级,默认为0
	public int getLevel() {
		return 0;
	}

	public static String getResString(int resId) {
		String str = null;
		switch (resId) {
		case R.string.state_success:
		case R.string.state_wait_timedelay:
		case R.string.state_waiting:
		case R.string.type_click:
		case R.string.script_type:
			str = cachedResString.get(Integer.valueOf(resId));
			if (str == null) {
				str = MyApp.getResString(resId);
				cachedResString.put(Integer.valueOf(resId), str);
			}
			break;
		default:
			str = MyApp.getResString(resId);
			break;
		}
		return str;
	}

	protected void onScriptManagerScriptFileChange(File scriptFile) {

	}

	protected abstract void onScriptManagerPreNextRun(
			String preState);

	protected abstract void onScriptManagerStopRun();

	/**
	 * The fixed order writes the type key before the subclass content, and the delay and version
	 * keys after it.
	 */
	public JSONObject toJson() {
		JSONObjectFixed json = new JSONObjectFixed();
		toStringHead(json);
		toStringContent(json);
		toStringEnd(json);
		return json;
	}

	@Override
	public final String toString() {
		return toJson().toString();
	}

	protected void toStringHead(JSONObjectFixed json) {
		json.put(getResString(R.string.script_type), getType());
	}

	protected abstract void toStringContent(JSONObjectFixed json);

	/**
	 * 输出此脚本的等待时间及限制app版本等信息
	 */
	protected void toStringEnd(JSONObjectFixed json) {
		// -1 marks an unset delay. Any other value, including 0, is written together with the unit
		// name.
		if (this.timeValue != -1) {
			json.put(getResString(R.string.time_delay), timeValue);
			json.put(getResString(R.string.time_unit), getUnitStr(timeUnit));
		}

		Integer minAppVerAndroid = getMinSupportAppVersion();
		// Only a positive minimum is written. The base returns null, so by default the key is
		// absent.
		if (minAppVerAndroid != null && minAppVerAndroid > 0) {
			json.put(getResString(R.string.script_min_app_version_android),
					minAppVerAndroid);
		}

	}

	/**
	 * 限制最小app版本
	 */
	public Integer getMinSupportAppVersion() {
		return null;
	}

	public String getType() {
		String type = "";
		// Any exception during the lookup by runtime class is swallowed, and the empty string is
		// returned.
		try {
			type = ZDScriptFactory.scriptInfos.get(this.getClass())
					.getScriptType();
		} catch (Exception e) {
		}
		return type;
	}

	public int getLayoutResId() {
		return ZDScriptFactory.getLayoutResId(getType());
	}

	public abstract ArrayList<ScriptLineInfo> createInfoViewLines(
			ZDScriptManager sm);

	/**
	 * Takes a pooled or new layout and appends one full-width row view per line. It then tags the
	 * layout with scriptId, replacing the tag that getVerticalLinear cleared.
	 */
	public VerticalLayout creatInfoView(Context context, ZDScriptManager sm) {
		VerticalLayout bindLayout = getVerticalLinear(context);
		ArrayList<ScriptLineInfo> lines = createInfoViewLines(sm);
		for (ScriptLineInfo line : lines) {
			bindLayout.addView(line.createView(context, sm), param);
		}
		bindLayout.setTag(Long.valueOf(this.scriptId));
		return bindLayout;
	}

	public String getParamErrorForShow() {
		return null;
	}

	/**
	 * Children are handled first: nested VerticalLayouts always go to the pool, and rows go to the
	 * row pool. Only after that is removeAllViews called, which detaches the pooled children from
	 * this parent. The top layout itself is pooled only when cache is true.
	 */
	public synchronized static VerticalLayout recycleVerticalLayout(
			VerticalLayout ll, boolean cache) {

		int size = ll.getChildCount();
		for (int i = 0; i < size; i++) {
			View child = ll.getChildAt(i);
			if (child instanceof VerticalLayout) {
				recycleVerticalLayout((VerticalLayout) child, true);
			} else if (child instanceof ScriptLineInfoLayout) {
				recycleScriptLineInfoLayout((ScriptLineInfoLayout) child);
			}
		}
		ll.removeAllViews();

		if (cache) {
			cachedVerticalLayout.add(ll);
		}
		return ll;
	}

	public static void recycleScriptLineInfoLayout(ScriptLineInfoLayout li) {
		cachedInfoLayout.add(li);
	}

	/**
	 * Reuses the oldest pooled layout and clears the background and the tag left by its last use.
	 * If taking from the pool throws, a new layout is built instead.
	 */
	public synchronized static VerticalLayout getVerticalLinear(Context context) {
		if (cachedVerticalLayout.size() > 0) {
			try {
				VerticalLayout returnLayout = cachedVerticalLayout.remove(0);
				returnLayout.setBackgroundResource(0);
				returnLayout.setTag(null);
				return returnLayout;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return new VerticalLayout(context);
	}

	/**
	 * Pooled rows are returned as they were recycled. Only an empty pool leads to inflating
	 * script_line_info with no parent.
	 */
	public static ScriptLineInfoLayout getLineInfo(Context context) {
		if (cachedInfoLayout.size() > 0) {
			return cachedInfoLayout.remove(0);
		}
		return (ScriptLineInfoLayout) View.inflate(context,
				R.layout.script_line_info, null);
	}

	public static interface InnerAbleScript {

		public List<RunnableScript> getInneredScripts();

	}

	public static interface LinkFileScript {
		public List<String> getLinkedOtherFiles();
	}

}
