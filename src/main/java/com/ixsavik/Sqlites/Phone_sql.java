/*
 * Keeps phone numbers and one session id in a single SQLite table of the HomeworkStar database,
 * and tells them apart by the flag column: numbers carry "a" and the session id carries "sid".
 * insert and query handle the numbers, and get_sid and set_sid handle the session row. delete
 * removes rows by their Phone value, whatever their flag.
 */
package com.ixsavik.Sqlites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Phone_sql extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "HomeworkStar";
	private final String Phone_TABLE_NAME="Phone_Table";
	private static final int DATABASE_VERSION = 1;
	public Phone_sql(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Phone holds either a phone number or the session id string; the flag column says which.
		String query="CREATE TABLE "+Phone_TABLE_NAME+"(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "Phone VARCHAR(50),flag varchar(10))";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
/*
 * 数据库的增删改查
 * 数据库相关操作
 */
	public void insert(String Phone) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("Phone", Phone);
		// The "a" flag is what query selects on, so the session row is never returned as a phone
		// number.
		cv.put("flag", "a");
		db.insert(Phone_TABLE_NAME, null, cv);
		
	}
//查询
	public List<String> query() {
		List<String> listmessage = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		String[] strings={"a"};
		Cursor cursor = db.rawQuery("SELECT * FROM "+Phone_TABLE_NAME+" WHERE flag=?", strings);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			listmessage.add(cursor.getString(cursor.getColumnIndex("Phone")));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return listmessage;
	}
	/**
	 * The signed-in session id, kept in a row whose flag is "sid", or null when nobody is signed in.
	 */
	public String get_sid() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT Phone FROM " + Phone_TABLE_NAME + " WHERE flag=?", new String[]{"sid"});
		// moveToLast returns false when there is no sid row, which yields null.
		String sid = cursor.moveToLast() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return sid;
	}

	/**
	 * Keeps sid as the one session id, replacing any earlier one.
	 */
	public void set_sid(String sid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting before inserting keeps at most one sid row.
		db.delete(Phone_TABLE_NAME, "flag = ?", new String[]{"sid"});
		ContentValues cv = new ContentValues();
		cv.put("Phone", sid);
		cv.put("flag", "sid");
		db.insert(Phone_TABLE_NAME, null, cv);
		db.close();
	}
	/*
	 * 在数据库中删除数据
	 */
	public void delete(String where)
	{
		SQLiteDatabase db=getWritableDatabase();
		// The match is on the Phone column alone, so a session row whose stored id equals the
		// argument is deleted too.
		String whereClause="Phone = ?";
		String[] whereArgs={where};
		db.delete(Phone_TABLE_NAME, whereClause, whereArgs);
		db.close();
		
	}
}
