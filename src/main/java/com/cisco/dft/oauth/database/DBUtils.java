/*
 * Holds the SQLite schema for the single auth_info table: its name, version, column names, a
 * column-to-type map and the create statement. DataHelper runs CREATE_TABLE_INFO when the database
 * is created, and on upgrade it compares the live table against TOTAL_COUNT_COULMNS and
 * columnNameAndTypeMap, adding each missing column with ALTER_COLUMNS.
 */
package com.cisco.dft.oauth.database;

import com.cisco.dft.oauth.utils.AuthConstants;

import java.util.HashMap;

class DBUtils {
	
	static final String DATABASE_NAME = "auth.db";
	static final int DATABASE_VERSION = 2;
	/**
	 * Equals the fourteen columns in CREATE_TABLE_INFO and the fourteen entries in
	 * columnNameAndTypeMap; DataHelper treats any other live column count as a sign that columns
	 * must be added.
	 */
	static final int TOTAL_COUNT_COULMNS = 14;

	static final String TABLE_NAME = "auth_info";

	static final String COLUMN_USER_NAME = "user_name";
	static final String COLUMN_ACCESS_TOKEN = "access_token";
	static final String COLUMN_REFRESH_TOKEN = "refresh_token";
	static final String COLUMN_TIMESTAMP = "token_create_time";
	static final String COLUMN_UPDATETIME = "token_update_time";
	static final String COLUMN_EXPIRETIME = "token_expiration_time";
	static final String COLUMN_GRANT_TYPE = "grant_type";
	static final String COLUMN_PACKAGE_NAME = "package_name";
	static final String COLUMN_KEY_COOKIE = "Cookie";
	static final String COLUMN_KEY_COOKIE_EXPIRES = "Cookie_expires";
	static final String COLUMN_KEY_PWD_RESET_TIME ="pwd_reset_time";
	public static final String COLUMN_KEY_ACCESS_LEVEL ="access_level";
	public static final String COLUMN_KEY_ACCESS_TOKEN_PWDLASTSET ="access_token_pwdlastset";
	private static final String COLUMN_ID = "id";
	/**
	 * Ends with a space so that a "name type" string can be appended directly.
	 */
	static final String ALTER_COLUMNS = "ALTER TABLE auth_info ADD COLUMN ";
	
	/**
	 * Maps each column to the SQL type used when DataHelper adds it during an upgrade; iteration
	 * order is the HashMap's and is not fixed.
	 */
	static final HashMap<String, String> columnNameAndTypeMap = new HashMap<String, String>() {
		{
			put(DBUtils.COLUMN_USER_NAME, "text");
			put(DBUtils.COLUMN_ACCESS_TOKEN, "text");
			put(DBUtils.COLUMN_REFRESH_TOKEN, "text");
			put(DBUtils.COLUMN_KEY_ACCESS_LEVEL, "text");
			put(DBUtils.COLUMN_KEY_ACCESS_TOKEN_PWDLASTSET, "text");
			put(DBUtils.COLUMN_KEY_PWD_RESET_TIME, "long");
			put(DBUtils.COLUMN_ID, "INTEGER");
			put(DBUtils.COLUMN_PACKAGE_NAME, "text");
			put(DBUtils.COLUMN_KEY_COOKIE, "text");
			put(DBUtils.COLUMN_GRANT_TYPE, "text");
			put(DBUtils.COLUMN_TIMESTAMP, "long");
			put(DBUtils.COLUMN_EXPIRETIME, "long");
			put(DBUtils.COLUMN_UPDATETIME, "long");
			put(DBUtils.COLUMN_KEY_COOKIE_EXPIRES, "long");
		}
	};
	
	 

	/**
	 * The Cookie_expires default is a literal computed once, when this class loads, as current
	 * seconds plus COOKIE_EXPIRATIONTIME. Example: loaded at 5,000 seconds with an expiration of
	 * 3,600 gives DEFAULT 8600 for every row inserted without that column.
	 */
	static final String CREATE_TABLE_INFO = "create table If not exists " + TABLE_NAME
			+ "( "
			+ DBUtils.COLUMN_ID
			+ ""
			+ " INTEGER PRIMARY KEY AUTOINCREMENT "
			+ ","
			+ DBUtils.COLUMN_USER_NAME
			+ " text "
			+ " ,"
			+ DBUtils.COLUMN_ACCESS_TOKEN
			+ " text "
			+ ","
			+ DBUtils.COLUMN_REFRESH_TOKEN
			+ " text "
			+ ","
			+ DBUtils.COLUMN_PACKAGE_NAME
			+ " text "
			+ ","
			+ DBUtils.COLUMN_KEY_COOKIE
			+ " text "
			+ ","
			+ DBUtils.COLUMN_KEY_ACCESS_LEVEL
			+ " text "
			+","
			+ DBUtils.COLUMN_KEY_ACCESS_TOKEN_PWDLASTSET 
			+ " text "
			+ ","
			+DBUtils.COLUMN_GRANT_TYPE
			+" long" 
			+ " ,"
			+ DBUtils.COLUMN_TIMESTAMP
			+ " long"
			+ " ,"
			+ DBUtils.COLUMN_EXPIRETIME
			+ " long"
			+" ,"
			+DBUtils.COLUMN_KEY_PWD_RESET_TIME
			+ " long"
			+ " ,"
			+ DBUtils.COLUMN_UPDATETIME
			+ " long "
			+ ","
			+ DBUtils.COLUMN_KEY_COOKIE_EXPIRES
			+ " long DEFAULT " + ((System.currentTimeMillis() / 1000) + AuthConstants.COOKIE_EXPIRATIONTIME )+ ");";
			
	
}
