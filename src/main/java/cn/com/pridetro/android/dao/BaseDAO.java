/*
 * Declares the database name, its schema version and the create/upgrade hooks that the SQLite
 * helper implementation supplies.
 */
package cn.com.pridetro.android.dao;

import android.database.sqlite.SQLiteDatabase;

/**
 * 基类,DB的创建
 */
public interface BaseDAO {
	public static final String DATABASE_NAME = "xxml_db";
	/**
	 * Raising this number makes the helper in BaseDAOImpl call onUpgrade, which drops every table,
	 * so all cached rows are lost.
	 */
	public static final int DATABASE_VERSION = 10;
	/**
	 * 创建表
	 * @param db
	 */
	void onCreate(SQLiteDatabase db);
	/**
	 * 删除原表，重新创建表
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) ;
}
