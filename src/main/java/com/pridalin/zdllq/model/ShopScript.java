/*
 * Serializable record of one script listing: uploader, storage path, description, labels, download
 * count, date, sizes and price. The FrontiaData constructor copies each field and uses -1 for
 * numeric fields that fail to parse. In that case id stays 0 and price stays null. Price is kept
 * as a string and turned back into a number by getPrice.
 */
package com.pridalin.zdllq.model;

import android.util.AndroidRuntimeException;

import com.baidu.frontia.FrontiaData;
import com.pridalin.zdllq.utils.MyUtils;

import java.io.Serializable;

public class ShopScript implements Serializable {
	long id;
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	String username;
	String path;
	String userId;
	String detail;
	String name;
	String labels;
	int downcount;
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabels() {
		return labels;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	public int getDowncount() {
		return downcount;
	}

	public void setDowncount(int downcount) {
		this.downcount = downcount;
	}

	long date;
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	int filelength;
	int size;
	
	public int getFilelength() {
		return filelength;
	}

	public void setFilelength(int filelength) {
		this.filelength = filelength;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	String price;
	/**
	 * A null or non-numeric price yields 0, for example "12" gives 12 and null gives 0. A negative
	 * value such as "-3" throws an uncaught AndroidRuntimeException.
	 */
	public int getPrice() {
		int t;
		try {
			t = Integer.valueOf(price);
			if(t<0){
				throw new AndroidRuntimeException("ShopScript.price must >= 0，but it's "+t);
			}
		} catch (NumberFormatException e) {
			t = 0;
		}

		return t;
	}

	public void setPrice(int price) {
		this.price = ""+price;
	}

	public ShopScript(String name) {
		super();
		this.name = name;
	}

	public ShopScript(FrontiaData fd) {
		try {
			// If parsing fails, id keeps its default of 0.
			this.id=MyUtils.parseLong(fd.get("id"));
		} catch (Exception e) {
		}
		// These casts throw if the record holds a non-String value, and that exception is not
		// caught.
		this.username=(String) fd.get("username");
		this.path=(String) fd.get("path");
		this.userId=(String) fd.get("userid");
		this.detail=(String) fd.get("detail");
		this.name=(String) fd.get("name");
		this.labels=(String) fd.get("labels");
		try {
			this.downcount=MyUtils.parseInt(fd.get("downcount"));
		} catch (Exception e) {
			// -1 marks a count that could not be read, and the same holds for date, filelength and
			// size below.
			this.downcount=-1;
		}
		try {
			this.date=MyUtils.parseLong(fd.get("date"));
		} catch (Exception e) {
			this.date=-1;
		}
		try {
			this.filelength=MyUtils.parseInt(fd.get("filelength"));
		} catch (Exception e) {
			this.filelength=-1;
		}
		try {
			this.size=MyUtils.parseInt(fd.get("size"));
		} catch (Exception e) {
			this.size=-1;
		}
		try {
			// Price is parsed as a long, so a value such as 3000000000 is stored but getPrice
			// returns 0 because it exceeds the int range.
			this.price=""+MyUtils.parseLong(fd.get("price"));
		} catch (Exception e) {
		}
	}
}
