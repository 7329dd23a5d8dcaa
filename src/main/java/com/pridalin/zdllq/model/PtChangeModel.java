/*
 * Records one change in points, with a signed amount, a reason and a time, and renders it as a
 * Chinese sentence. Every CharSequence method delegates to that string, so the record can be
 * passed wherever text is expected. Sorting uses time, newest first.
 */
package com.pridalin.zdllq.model;

import com.pridalin.zdllq.utils.MyUtils;

/**积分变动*/
public class PtChangeModel implements CharSequence,Comparable<PtChangeModel> {
	private int value;
	private String why;
	private long time;

	public long getTime() {
		return time;
	}

	public String getWhy() {
		return why;
	}

	public int getValue() {
		return value;
	}

	public PtChangeModel(int value, String why) {
		this(value, why, System.currentTimeMillis());
	}
	public PtChangeModel(int value, String why, Long time) {
		this.value = value;
		this.why = why;
		// A null time is stored as 0.
		this.time = time==null?0:time;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(value>=0){
			sb.append("增加").append(value).append("积分,");
		}else{
			// Negative amounts use the decrease wording with the magnitude, so -5 is shown as 5.
			sb.append("减少").append(-value).append("积分,");
		}
		sb.append("时间:").append(MyUtils.formatShowedTime(time)).append(",");
		sb.append("原因:").append(why);
		return sb.toString();
	}
	@Override
	public char charAt(int index) {
		return toString().charAt(index);
	}
	@Override
	public int length() {
		return toString().length();
	}
	@Override
	public CharSequence subSequence(int start, int end) {
		return toString().subSequence(start, end);
	}
	@Override
	public int compareTo(PtChangeModel another) {
		// The order is newest first: a time of 200 against 100 gives -1, so the 200 entry sorts
		// ahead.
		return time-another.time>0?-1:(time-another.time==0?0:1);
	}

}
