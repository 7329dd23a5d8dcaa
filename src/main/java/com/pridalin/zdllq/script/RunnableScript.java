/*
 * Base class for script steps that can run: it reads the enable flag, limit count and repeat count
 * from the step's JSON, holds the run state text, and builds the info rows shown in the script
 * list. Subclasses supply prepareRun and their own info rows through onCreateInfoViewLines, which
 * createInfoViewLines calls last. Two dialogs edit the repeat and limit counts and then refresh
 * the bound view. A timed wait goes through waitToStart, which sets the waiting state and start
 * time; setPauseTime may freeze it, and a later waitToStart resumes with the time left. While
 * waiting, a self-reposting UI task redraws the wait percentage every 800 ms.
 */
package com.pridalin.zdllq.script;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.model.ScriptLineInfo;
import com.pridalin.zdllq.model.VerticalLayout;
import com.pridalin.zdllq.utils.BasicDialogBuilder;

import java.util.ArrayList;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class RunnableScript extends ZDScript{
	public static interface RunningListener{
		 void onRunFinish(RunnableScript script);
		 void onPreRun(RunnableScript script);
	}
	public abstract PreparedRunnable prepareRun(final ZDScriptManager zdScriptList);
	public abstract void onCreateInfoViewLines(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> infoViewLines);

	public RunnableScript(JSONObject jsScript) {
		super(jsScript);
		if(jsScript!=null) {
			// Any value other than the "No" string, including a missing key, leaves the step
			// enabled.
			isEnable = !getResString(R.string.Commons_No).equals(jsScript.optString(getResString(R.string.is_enable)));
			limitCount = jsScript.optInt(getResString(R.string.common_limit_count), limitCount);
			repeatCount = jsScript.optLong(getResString(R.string.repeat_count_script), repeatCount);
		}
	}

	public String state;
	public void setAllState(String curState){
		state=curState;
	}
	/**
	 * 脚本是否运行成功（常用于条件判断）
	 */
	public boolean isRunSuc(){
		if(state==null){
			return false;
		}
		// A substring test, so any state text that contains the success string counts as success.
		return state.contains(getResString(R.string.state_success));
	}

	public void setRepeatCount(Context context,final Runnable refreshViewRun){
		final EditText countEt=new EditText(context);
		countEt.setTextColor(Color.WHITE);
		countEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The field is prefilled only for a real repeat; at 1 it stays empty.
		if(repeatCount>1){
			countEt.setText(""+repeatCount);
		}
		new BasicDialogBuilder(context).setTitle(R.string.Script_PleaseInputRepeatTime)
		.setView(countEt)
		.setNegativeButton(R.string.Commons_Cancel, null)
		.setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Input below 2 or text that won't parse falls back to 1: "0" gives 1, an
					// empty field throws and gives 1, "5" gives 5.
					int repeat = Integer.valueOf(countEt.getText().toString());
					if (repeat > 1) {
						repeatCount = repeat;
					} else {
						repeatCount = 1;// 我们规避掉0
					}
				} catch (Exception e) {
					repeatCount = 1;// 我们规避掉0
				}
				// A caller-given refresh takes precedence; otherwise the step redraws its own
				// bound layout.
				if (refreshViewRun != null) {
					refreshViewRun.run();
				} else
					refreshView();
			}
		}).create().show();
	}

	/**
	 * 0 is the unset value: it is left out of the JSON and of the info rows.
	 */
	int limitCount = 0;

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(Context context,final Runnable refreshViewRun) {
		final EditText limitEt = new EditText(context);
		limitEt.setTextColor(Color.WHITE);
		limitEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (limitCount > 0) {
			limitEt.setText("" + limitCount);
		}
		new BasicDialogBuilder(context)
				.setTitle(R.string.Script_PleaseInputLimitTime).setView(limitEt)
				.setNegativeButton(R.string.Commons_Cancel, null)
				.setPositiveButton(R.string.Commons_Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Zero, negative or unparseable input resets the limit to 0.
									int limit = Integer.valueOf(limitEt
											.getText().toString());
									if (limit > 0) {
										limitCount = limit;
									} else {
										limitCount = 0;
									}
								} catch (Exception e) {
									limitCount = 0;
								}
								if (refreshViewRun != null) {
									refreshViewRun.run();
								} else
									refreshView();
							}
						}).create().show();
	}

    /**
     * 是有效的，还是无效的（为了让一些语句，不被运行）
     */
	boolean isEnable=true;
	public boolean isEnable(){
		return isEnable;
	}
	public void setEnable(boolean isEnable){
		this.isEnable=isEnable;
	}



	@Override
	protected void toStringEnd(JSONObjectFixed jsScript) {
		super.toStringEnd(jsScript);
		// Only non-default values are written, so the defaults the constructor falls back to are
		// never stored.
		if(getRepeatCount()>1){
			jsScript.put(getResString(R.string.repeat_count_script), getRepeatCount());
		}
		if(!isEnable){
			jsScript.put(getResString(R.string.is_enable), getResString(R.string.Commons_No));
		}
		if(limitCount>0){
			jsScript.put(getResString(R.string.common_limit_count), limitCount);
		}
	}
	 int nowLimitCount=0;

	/**
	 * Reposts itself every 800 ms and stops once the manager is no longer running, the state has
	 * left the time-delay wait, the layout is bound to another script, or the tagged row is
	 * missing.
	 */
	private Runnable refreshTimedelayRun=new Runnable(){
		@Override
		public void run() {
			if(!MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager().isRunningAndPlaying()){
				return;
			}
			if(state==null||!state.contains(ZDScript.getResString(R.string.state_wait_timedelay))){
				return;
			}
			View bindLayout = getBindedLayout();
			// A layout whose tag differs from this scriptId now shows another script, so it must
			// not be touched.
			if (bindLayout == null||bindLayout.getTag()==null||!bindLayout.getTag().equals(scriptId)) {
				return;
			}
			
			// Finds the row that createInfoViewLines tagged "timedelay".
			View line=bindLayout.findViewWithTag("timedelay");
			if(line==null){
				return;
			}
			TextView valueTv=(TextView) line.findViewById(R.id.Script_InfoLine_Value);
			if(valueTv==null){
				return;
			}
			valueTv.setText(getTimeDelayState());
			MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(this, 800);
		} 
		
	};
	/**
	 * Share of the delay that has passed, clamped to 0 to 100: for a 5000 ms delay begun 2000 ms
	 * ago it gives 2000*100/5000 = 40%. While paused, the pause time is used, so the figure stays
	 * frozen.
	 */
	private String getTimeDelayState(){
		int waitpercent=0;
		if(timeDelay!=0&&preparedTime!=null){
			long t;
			if(pauseTime==null){
				t=System.currentTimeMillis();				
			}else{
				t=pauseTime;
			}
			waitpercent=(int)((t-preparedTime)*100/timeDelay);
		}
		if(waitpercent<0){
			waitpercent=0;
		}
		if(waitpercent>100){
			waitpercent=100;
		}
		return ZDScript.getResString(R.string.state_wait_timedelay)+waitpercent+"%";
	}
	private void refreshTimeDelayStateView() {
		// Removing before posting keeps only one refresh loop pending, however often the rows are
		// rebuilt.
		MainActivityZDLLQ.getInstance().getUiHandler().removeCallbacks(refreshTimedelayRun);
		MainActivityZDLLQ.getInstance().getUiHandler().postDelayed(refreshTimedelayRun, 800);
	}
	@Override
    public ArrayList<ScriptLineInfo> createInfoViewLines(ZDScriptManager scriptManager){
    	ArrayList<ScriptLineInfo> infoViewLines = new ArrayList<>();
    	if(!isEnable){
    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.is_enable), getResString(R.string.Commons_No))
				.setValueDrawablLeftResId(R.drawable.script_state_alert));
    	}
    	try{
	    	if(state!=null){
	    		String value=state;
	    		int iconId=R.drawable.script_state_error;
	    		String customTag=null;
	    		// An exact waiting state gets the wait icon. A time-delay state gets the running
	    		// icon, a live percentage and the tag the refresh task looks for. A success state
	    		// gets the success icon, and every other state keeps the error icon.
	    		if(value.equals(getResString(R.string.state_waiting))){
	    			iconId=R.drawable.script_state_wait;
	    		}else if(value.contains(getResString(R.string.state_wait_timedelay))){
	    			iconId=R.drawable.script_state_running;
	    			value=getTimeDelayState();
	    			refreshTimeDelayStateView();
	    			customTag="timedelay";
	    		}
	    		else if(value.contains(getResString(R.string.state_success))){
	    			iconId=R.drawable.script_state_suc;
				}
	    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.state), value)
					.setNameDrawablLeftResId(iconId).setTag(customTag));
	    	}
    	}catch(Exception e){}
    	
    	if(onShouldCreateTypeInfo()){
    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.script_type), getType()));
    	}
    	// A negative timeValue hides the delay row, as ShowInfoScript does by setting -1.
    	if(timeValue>=0){
    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.time_delay), timeValue+getUnitStr(timeUnit)));
    	}
    	if(getRepeatCount()>1){
    		// During a run this shows progress such as "2/5"; before the first repeat it shows
    		// just "5".
    		String value=nowRepeatCount>0?nowRepeatCount+"/":"";
    		value=value+getRepeatCount();
    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.repeat_count_script), value));
    	}
    	if(limitCount>0){
    		String value=nowLimitCount>0?nowLimitCount+"/":"";
    		value=value+limitCount;
    		infoViewLines.add(new ScriptLineInfo(getResString(R.string.common_limit_count), value));
    	}
        //给产生中间语句的留口（这样可以让判断字符区域排在后面显示）
	    onCreateInfoViewLines(scriptManager, infoViewLines);
    	return infoViewLines;
    }
    /**
     * 是否显示脚本类型这一行
     */
    protected boolean onShouldCreateTypeInfo() {
		return true;
	}

	@Override
    protected void onScriptManagerStopRun(){
		// A full stop clears both counters and the state, so the next run starts afresh.
		nowRepeatCount = 0;
		nowLimitCount=0;
		setAllState(null);
    }
    @Override
    protected void onScriptManagerPreNextRun(String preState){
		// Before the next run only the repeat counter resets, so the limit counter carries over
		// between runs.
		nowRepeatCount = 0;
		setAllState(preState);
    }

    private long timeDelay;
    private Long preparedTime;
	/**
	 * Returns the milliseconds still to wait. Example: a 5000 ms delay begun at 0 and paused at
	 * 2000, resumed at 10000, gives delayedTime 2000 and preparedTime 8000, and returns 3000, so
	 * the percentage goes on from 40%.
	 */
	long waitToStart(long delayMillis) {
		state = ZDScript.getResString(R.string.state_wait_timedelay);

		long delayedTime = 0;
		if(pauseTime!=null&&preparedTime!=null){
			//之前有暂停过
			delayedTime = pauseTime-preparedTime;
			// Cleared so that a later wait does not count the same pause again.
			pauseTime=null;
		}
		timeDelay=delayMillis;
		preparedTime=System.currentTimeMillis()-delayedTime;
		return timeDelay - delayedTime;
	}
	private Long pauseTime;
	void setPauseTime(Long pauseTimeStamp) {
		pauseTime=pauseTimeStamp;
	}
	private RunningListener runningListener;
	public RunningListener getRunningListener(){
		return runningListener;
	}
	public void setRunningListener(RunningListener runningListener){
		this.runningListener=runningListener;
	}
    private VerticalLayout getBindedLayout(){
		View view=MainActivityZDLLQ.getInstance().getScriptListFragment().getScriptView(this);
		if(view==null){
			return null;
		}
		// A view of any other type is treated as unbound.
		if(view instanceof VerticalLayout){
			return (VerticalLayout) view;
		}
		return null;
	}
	public void refreshView(){
		refreshView(getBindedLayout());
	}
	public void refreshView(VerticalLayout bindLayout){
		// Same binding check as the refresh task, so a recycled row that shows another script is
		// left alone.
		if (bindLayout == null||bindLayout.getTag()==null||!bindLayout.getTag().equals(scriptId)) {
			return;
		}
		Context context=bindLayout.getContext();
		if(context==null){
			return;
		}
		recycleVerticalLayout(bindLayout,false);
		ZDScriptManager scriptManager=MainActivityZDLLQ.getInstance().getShowingWindow().getScriptManager();
		for(ScriptLineInfo info:createInfoViewLines(scriptManager)){
			bindLayout.addView(info.createView(bindLayout.getContext(), scriptManager));
		}
	}

	/**
	 * 只是交给主线程去刷新
	 */
	public void postRefreshView(ZDScriptManager scriptManager){
		// Skipped when this manager is not in front or no row is bound, since there would be
		// nothing to redraw.
		if(scriptManager.isFront()&&getBindedLayout()!=null){
			MainActivityZDLLQ.getInstance().getScriptListFragment().postRefreshScript(this);
		}
	}
	
}
