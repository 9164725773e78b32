/*
 * Keeps the app's auth state in SQLite as at most one row: every write deletes all rows first,
 * then inserts. When single sign-on is enabled, each insert also writes the cookie and its expiry
 * as JSON to a shared file through FileUtils, and getToken replaces the row's cookie with the
 * file's copy. The database is opened for writing in the constructor and kept in mDb. onUpgrade
 * adds any column from DBUtils.columnNameAndTypeMap that the existing table lacks, so stored rows
 * survive version changes.
 */
package com.cisco.dft.oauth.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cisco.dft.oauth.entities.EntityAuth;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataHelper extends SQLiteOpenHelper {

	private SQLiteDatabase mDb = null;
	private Context mCtx;

	public DataHelper(Context context) {
		super(context, DBUtils.DATABASE_NAME, null, DBUtils.DATABASE_VERSION);
		// getWritableDatabase may run onCreate or onUpgrade here, before mCtx is set; neither of
		// those methods uses mCtx.
		mDb = this.getWritableDatabase();
		mCtx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBUtils.CREATE_TABLE_INFO);
	}

	/**
	 * Returns -1 without storing anything when the cookie contains "loggedoutcontinue", otherwise
	 * the new row id. The cookie must not be null, since contains is called on it.
	 */
	public long persistAuthDataIntoDB(EntityAuth response) {

		if (response.cookie.contains("loggedoutcontinue"))
			return -1;
		cleanup();
		ContentValues cv = new ContentValues();

		cv.put(DBUtils.COLUMN_ACCESS_TOKEN, response.accessToken);
		cv.put(DBUtils.COLUMN_REFRESH_TOKEN, response.refreshToken);
		cv.put(DBUtils.COLUMN_KEY_ACCESS_LEVEL, response.accesslevel);
		cv.put(DBUtils.COLUMN_KEY_ACCESS_TOKEN_PWDLASTSET, response.passwordLastReset);
		cv.put(DBUtils.COLUMN_KEY_PWD_RESET_TIME, response.lastUserStatusValidationTime);
		cv.put(DBUtils.COLUMN_USER_NAME, response.username);
		// A zero lifetime is replaced in the shared AuthConstants value by 3300 seconds, so later
		// calls also see 3300.
		if(AuthConstants.ACCESS_TOKEN_EXPIRATIONTIME==0)
		{
			AuthConstants.ACCESS_TOKEN_EXPIRATIONTIME=3300;
		}
			
		response.expiresIn = AuthConstants.ACCESS_TOKEN_EXPIRATIONTIME;
		
		cv.put(DBUtils.COLUMN_EXPIRETIME, response.expirationTime);
		cv.put(DBUtils.COLUMN_USER_NAME, response.username);
		cv.put(DBUtils.COLUMN_GRANT_TYPE, response.granttype);
		cv.put(DBUtils.COLUMN_PACKAGE_NAME, mCtx.getPackageName());
		cv.put(DBUtils.COLUMN_TIMESTAMP, System.currentTimeMillis() / 1000);
		// The update time is now plus the lifetime, for example 5,000 + 3,300 = 8,300; getToken
		// returns this column as entity.expirationTime.
		cv.put(DBUtils.COLUMN_UPDATETIME,
				((System.currentTimeMillis() / 1000) + response.expiresIn));
		cv.put(DBUtils.COLUMN_KEY_COOKIE, response.cookie);
		cv.put(DBUtils.COLUMN_KEY_COOKIE_EXPIRES, response.cookieExpiresIn);
		return insert(DBUtils.TABLE_NAME, cv, null);

	}

	public void cleanup() {
		try {
			mDb.delete(DBUtils.TABLE_NAME, null, null);
		} catch (IllegalStateException exception) {
			System.out.println("Error is" + exception.toString());
		}
	}

	/**
	 * Returns the row count, but -1 instead of 0 when the table is empty or no cursor is returned.
	 */
	public int getCount() {

		String QUERY_COUNT = "SELECT * FROM " + DBUtils.TABLE_NAME;
		Cursor cur = mDb.rawQuery(QUERY_COUNT, null);
		int count = -1;
		if (cur != null && cur.getCount() > 0) {
			count = cur.getCount();
		}
		if (cur != null)
			cur.close();
		return count;

	}

	/**
	 * Checks if cookie is available or not, based on length, if cookie length
	 * is 0 then returns false else true
	 * 
	 * @return
	 */
	public boolean isCookieAvailable() {
		if (getToken().cookie.length() > 0)
			return true;
		return false;

	}

	/**
	 * Columns are looked up by name, so the index comments in the query do not affect reading.
	 * Only the first row is read, and any exception is recorded in error and errorDescription
	 * instead of being thrown. A cookie read from the file overrides the row's cookie in both
	 * branches.
	 */
	public EntityAuth getToken() {
		final String QUERY_TOKEN = " SELECT " + "access_token"
		// 0
				+ "," + "token_create_time"// 1
				+ "," + "token_update_time"// 2
				+ "," + "refresh_token" // 3
				+ "," + "user_name"// 4
				+ "," + "grant_type" // 5
				+ "," + "Cookie" // 6
				+ "," + "access_level" // 7
				+ "," + "access_token_pwdlastset" // 8
				+ "," + "Cookie_expires" // 9
				+ "," + "pwd_reset_time" // 10


				+ " FROM " + " " + DBUtils.TABLE_NAME;

		EntityAuth entity = new EntityAuth();
		try {

			Cursor cursor = mDb.rawQuery(QUERY_TOKEN, null);

			if (null != cursor && cursor.moveToFirst()) {

				final String token = cursor.getString(cursor
						.getColumnIndex(DBUtils.COLUMN_ACCESS_TOKEN));

				final long timeStamp = cursor.getLong(cursor
						.getColumnIndex(DBUtils.COLUMN_TIMESTAMP));

				final long updatetime = cursor.getLong(cursor
						.getColumnIndex(DBUtils.COLUMN_UPDATETIME));

				final String refreshtoken = cursor.getString(cursor
						.getColumnIndex(DBUtils.COLUMN_REFRESH_TOKEN));

				final String username = cursor.getString(cursor
						.getColumnIndex(DBUtils.COLUMN_USER_NAME));

				final String cookie = cursor.getString(cursor
						.getColumnIndex(DBUtils.COLUMN_KEY_COOKIE));

				// grant_type is read as a long, which matches the long type it is given in
				// CREATE_TABLE_INFO.
				final long granttype = cursor.getLong(cursor
						.getColumnIndex(DBUtils.COLUMN_GRANT_TYPE));

				final long cookieExpires = cursor
						.getLong(cursor
								.getColumnIndex(DBUtils.COLUMN_KEY_COOKIE_EXPIRES));
								
				entity.accesslevel = cursor.getString(cursor.getColumnIndex
						(DBUtils.COLUMN_KEY_ACCESS_LEVEL));			

				entity.passwordLastReset = cursor.getLong(cursor.getColumnIndex
						(DBUtils.COLUMN_KEY_ACCESS_TOKEN_PWDLASTSET));	
				entity.lastUserStatusValidationTime = cursor.getLong(cursor.getColumnIndex
						(DBUtils.COLUMN_KEY_PWD_RESET_TIME));

				entity.accessToken = token;
				entity.timeStamp = timeStamp;
				entity.expirationTime = updatetime;
				entity.refreshToken = refreshtoken;
				entity.username = username;
				entity.granttype = granttype;
				entity.cookie = cookie;
				entity.cookieExpiresIn = cookieExpires;
				cursor.close();
				
				getCookieFromFile(entity);

			}
			else
			{
				if (null != cursor)
					cursor.close();
				getCookieFromFile(entity);
			}

		} catch (Exception e) {
			entity.errorDescription = e.toString();
			entity.error = e.getMessage();
			System.out.println(e.toString() + " Error is ");

		}
		return entity;
	}
	
	/**
	 * Returns the entity unchanged unless single sign-on is enabled. Cookie and expiry are
	 * replaced only when the file's JSON has a "Cookie" key, and a file that does not parse leaves
	 * the entity unchanged.
	 */
	private EntityAuth getCookieFromFile(EntityAuth entity)
	{
		if (!AuthUtils.isSingleSignOnEnabled())
			return entity;
		
		try
		{
			FileUtils fUtils = new FileUtils(mCtx);			
			String response = fUtils.readCookie();			
			JSONObject obj = new JSONObject(response);			
			if(obj.has("Cookie"))
			{
				entity.cookie =obj.getString(DBUtils.COLUMN_KEY_COOKIE);
				entity.cookieExpiresIn = obj.getInt(DBUtils.COLUMN_KEY_COOKIE_EXPIRES);
			}
		}
		
		catch(JSONException ex)
		{
			System.out.println("Error is" + ex.toString());
		}
		return entity;
	}
	
	/**
	 * Writes the cookie file before the row is inserted, and only under single sign-on. A JSON
	 * failure is logged and the database insert still runs; colName is passed to SQLite as the
	 * null-column hack.
	 */
	private long insert(String tableName, ContentValues cv, String colName)
	{
		try
		{		
		JSONObject obj = new JSONObject();
		obj.put(DBUtils.COLUMN_KEY_COOKIE, cv.get(DBUtils.COLUMN_KEY_COOKIE));
		obj.put(DBUtils.COLUMN_KEY_COOKIE_EXPIRES, cv.get(DBUtils.COLUMN_KEY_COOKIE_EXPIRES));

		if (AuthUtils.isSingleSignOnEnabled()) {
			FileUtils fUtils = new FileUtils(mCtx);
			fUtils.storeCookie(obj.toString());
		}
		}
		catch( JSONException e)
		{
			Log.w(" EROROR ", e.toString());
		}
		return mDb.insert(tableName, colName, cv);

	}

	/**
	 * Replaces all rows with one holding only the cookie and timestamps, with an update time three
	 * hours ahead (now + 10,800 seconds); insert failures return -1. Cookie_expires takes the
	 * column default, and the cookie file is not written.
	 */
	public long setCookie(String cookie) {
		ContentValues values = new ContentValues();
		long rowID = -1;
		cleanup();
		values.put(DBUtils.COLUMN_KEY_COOKIE, cookie);
		values.put(DBUtils.COLUMN_TIMESTAMP, System.currentTimeMillis() / 1000);
		values.put(DBUtils.COLUMN_UPDATETIME, System.currentTimeMillis() / 1000 + 3 * 60 * 60);

		try {
			rowID = mDb.insert(DBUtils.TABLE_NAME, null, values);
		} catch (Exception ex) {
			Log.e(ex.toString(), "Exception in inserting row");
		}
		return rowID;
	}
	
	private  boolean isAlterTableRequired(SQLiteDatabase db)
	{
		boolean addNewColumns =false;
		Cursor cur = db.rawQuery("Select * from " + DBUtils.TABLE_NAME,null);
		// A live column count equal to TOTAL_COUNT_COULMNS means no columns are missing.
		if(cur.getColumnCount() == DBUtils.TOTAL_COUNT_COULMNS)
			addNewColumns = false;
		else
			addNewColumns = true;
		cur.close();
		return addNewColumns;
	}
	
	private List<String> getNewlyAddedColumns(SQLiteDatabase db)
	{
		List<String> columnsToAdd = new  ArrayList<String>(); 
		Cursor cur = db.rawQuery("Select * from " + DBUtils.TABLE_NAME,null);
		List<String> dbColumns =Arrays.asList(cur.getColumnNames());
		cur.close();
		
		List<String> totalColumns = new ArrayList<String>();
		for(Map.Entry<String, String> entry :DBUtils.columnNameAndTypeMap.entrySet())
		{
			totalColumns.add(entry.getKey());
		}
		
		for(String column:totalColumns)
		{
			if(!dbColumns.contains(column))
			{
				// Each entry is "name type", for example "pwd_reset_time long", ready to follow
				// ALTER_COLUMNS.
				columnsToAdd.add(column +" " + DBUtils.columnNameAndTypeMap.get(column));
			}
		}
		
		return columnsToAdd;
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{
		// Runs only when the version rises; each missing column is added with its own ALTER
		// statement, in map order.
		if (newVersion >oldVersion) 
		{
			if(isAlterTableRequired(db)==false)
				return;
			
			List<String> list = getNewlyAddedColumns(db);
			for (int i=0;i<list.size();i++)
				db.execSQL(DBUtils.ALTER_COLUMNS + list.get(i));
		}
	}

}
