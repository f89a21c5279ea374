/*
 * Builds short byte messages from one Calendar snapshot: time, date, and a fixed three-byte model
 * message. Each message starts with 0x01 followed by a type byte.
 */
package com.ixsavik.ble;

import android.content.Context;

import java.util.Calendar;

public class TImeUtil {
	private Context ct;
	/**
	 * The Calendar is read once at construction, so every message reports that moment, not the
	 * time of the call.
	 */
	private Calendar c = Calendar.getInstance();

	public TImeUtil(Context ct) {
		this.ct = ct;
	}

	public byte[] gettime() {
		int hour;
		int mint;
		int senc;
		hour = c.get(Calendar.HOUR_OF_DAY);
		mint = c.get(Calendar.MINUTE);
		senc = c.get(Calendar.SECOND);
		byte[] timears = { 0x01, 2, 0, (byte) hour, (byte) mint, (byte) senc };
		return timears;
	}
	public byte[] getDate(){
		int year;
		int month;
		int day;
		year=c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so 1 is added.
		month=c.get(Calendar.MONTH)+1;
		day=c.get(Calendar.DAY_OF_MONTH);
		// 年份拆成低字节和高字节
		byte[] datestr={0x01,3,(byte)(year%256),(byte)(year/256),(byte)month,(byte)day};
		return datestr;
	}
	public byte[] getmodel()
	{
		byte[] types={0x01,1,1};
		return types;
	}

}
