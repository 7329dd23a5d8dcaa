/*
 * Holds one version entry filled through setters. compareTo orders entries newest first, and
 * toString formats one entry as a changelog block, so the strings of a sorted list, joined
 * together, read as a changelog from the newest version down.
 */
package com.pridalin.zdllq.model;

/**
 * One released app version as the server lists it (rows FType=appcfg, type=version). Sorting
 * puts the newest version (highest code) first.
 */
public class AppVersionInfo implements Comparable<AppVersionInfo> {
	private int versionCode;
	private String versionName;
	private String versionInfo;
	private String versionDate;
	private String versionDownUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		// The Integer is unboxed here, so a null argument throws NullPointerException.
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	public String getDownUrl() {
		return versionDownUrl;
	}

	public void setVersionDownUrl(String versionDownUrl) {
		this.versionDownUrl = versionDownUrl;
	}

	/** Newest first: a higher version code sorts earlier. */
	@Override
	public int compareTo(AppVersionInfo another) {
		// Example: this code 5 and another's code 3 give -1, so version 5 is placed before version
		// 3 in an ascending sort.
		return another.versionCode < versionCode ? -1 : (another.versionCode == versionCode ? 0 : 1);
	}

	/** One changelog block: "name(code)  date", the change notes, then an empty line. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(versionName).append("(").append(versionCode).append(")");
		// The date and the notes are left out when null or empty. The block always ends with an
		// empty line that separates it from the next one, for example "1.2(12)
		// <date>\n<notes>\n\n".
		if (versionDate != null && versionDate.length() > 0) {
			sb.append("  ").append(versionDate);
		}
		sb.append("\n");
		if (versionInfo != null && versionInfo.length() > 0) {
			sb.append(versionInfo).append("\n");
		}
		sb.append("\n");
		return sb.toString();
	}
}
