/*
 * Describes a VIP purchase offer as a point cost and a day count. It is shown as a Chinese
 * sentence, or as an error notice when either part is null, and every CharSequence method
 * delegates to that string.
 */
package com.pridalin.zdllq.model;

public class VInfo implements CharSequence {
	String value;
	Integer daycount;

	/**
	 * Returns null when value is null, since the parse failure is swallowed.
	 */
	public Integer getValue() {
		Integer v = null;
		try {
			v = Integer.valueOf(value);
		} catch (Exception e) {
		}
		return v;
	}

	public Integer getDaycount() {
		return daycount;
	}

	public VInfo(Integer value, Integer daycount) {
		// A null value stays null, so toString() reports the info as faulty.
		this.value = value == null ? null : ""+value;
		this.daycount = daycount;
	}

	@Override
	public String toString() {
		return (value != null && daycount != null) ? ("花费" + value
				+ "积分购买" + daycount +"天Vip") : "信息异常";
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

}
