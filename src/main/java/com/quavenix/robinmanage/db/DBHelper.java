/*
 * Creates and upgrades the app's SQLite database at schema version 18. onCreate makes all fourteen
 * tables for a fresh install. onUpgrade brings an older file up by starting at its old version and
 * running every later step, because the switch cases fall through without break. Both paths must
 * end at the same schema. A column or table added to onCreate therefore also needs a case for the
 * version before the bump, and DB_VERSION must rise.
 */
package com.quavenix.robinmanage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper  {

	private static final String DATANAME = "robinmanage.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; a higher value here
	 * makes it call onUpgrade on the next open.
	 */
	private static final int DB_VERSION = 18;
	
	public DBHelper(Context context) {
		super(context, DATANAME, null, DB_VERSION);
		
	}

	/**
	 * Runs only when the database file does not exist yet. IF NOT EXISTS keeps each statement
	 * harmless if a table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建设备表
		db.execSQL( "CREATE TABLE IF NOT EXISTS device(dev_id text, manu_id integer, hw_ver text, fw_ver text, user_id integer, dev_state text, dev_mac text, dev_ip text, online_state text, lan_ip text, dev_mode text, guard_state text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS manufacturer(manu_id integer, name text, serve_tel text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS user(user_id integer, user_name text, pwd text, nickname text, email text, tel text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS user_group(group_id integer, user_id integer, name text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS dev_group(dev_id text, group_id integer, name text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS oprate_info(type text, key text, value text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS charge_info(dev_id text, ordernum text, name text, type text);" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS device_delayinfo(dev_id text, trunoff_time text)" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS fw_info(dev_type text, ver text, path text, localpath text)" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS device_local_info(dev_id text, user_id integer, photo_id integer)" );
		// These columns match DeviceClock's inner classes, whose mode is 1 for the turn-on clock
		// and 0 for the turn-off clock.
		db.execSQL( "CREATE TABLE IF NOT EXISTS device_clock_info(dev_id text, user_id integer, mode integer," +
				"state integer, week text, time_hour integer, time_minute integer)" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS device_clock_last_info(dev_id text, user_id integer, on_weekString text, off_weekString text)" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS token_time(user_id integer, timevalue text)" );
		db.execSQL( "CREATE TABLE IF NOT EXISTS lan_info(user_id integer, dev_id text, local_ip text, is_lan text)" );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// No case has break, so execution starts at oldVersion and runs every later case. Example:
		// a version 8 file runs cases 8 to 17. That adds online_state, lan_ip, dev_mode and
		// guard_state to device, and creates fw_info and the later tables.
		switch (oldVersion) {
			case 1:
				// SQLite rejects adding a column that already exists, so each step assumes the
				// file is exactly at that case's version.
				db.execSQL( "alter TABLE device add user_id integer");
			case 2:
				db.execSQL( "alter TABLE device add dev_state text");
			case 3:
				db.execSQL( "alter TABLE device add dev_mac text");
			case 4:
				db.execSQL( "alter TABLE device add dev_ip text");
				db.execSQL( "CREATE TABLE IF NOT EXISTS oprate_info(type text, key text, value text);" );
			case 5:
				// charge_info is created without type here; case 6 right after adds it, giving the
				// same columns as onCreate.
				db.execSQL( "CREATE TABLE IF NOT EXISTS charge_info(dev_id text, ordernum text, name text);" );
			case 6:
				db.execSQL( "alter TABLE charge_info add type text");
			case 7:
				db.execSQL( "CREATE TABLE IF NOT EXISTS device_delayinfo(dev_id text, trunoff_time text)" );
			case 8:
				db.execSQL( "alter TABLE device add online_state text");
			case 9:
				db.execSQL( "alter TABLE device add lan_ip text");
			case 10:
				db.execSQL( "CREATE TABLE IF NOT EXISTS fw_info(dev_type text, ver text, path text, localpath text)" );
			case 11:
				db.execSQL( "alter TABLE device add dev_mode text");
			case 12:
				db.execSQL( "alter TABLE device add guard_state text");
			case 13:
				db.execSQL( "CREATE TABLE IF NOT EXISTS device_local_info(dev_id text, user_id integer, photo_id integer)" );
			case 14:
				db.execSQL( "CREATE TABLE IF NOT EXISTS device_clock_info(dev_id text, user_id integer, mode integer," +
						"state integer, week text, time_hour integer, time_minute integer)" );
			case 15:
				db.execSQL( "CREATE TABLE IF NOT EXISTS device_clock_last_info(dev_id text, user_id integer, on_weekString text, off_weekString text)" );
			case 16:
				db.execSQL( "CREATE TABLE IF NOT EXISTS token_time(user_id integer, timevalue text)" );
			case 17:
				db.execSQL( "CREATE TABLE IF NOT EXISTS lan_info(user_id integer, dev_id text, local_ip text, is_lan text)" );
			// There is no step for version 18 or above; a later version's step goes in as a new
			// case before this one.
			default:
				break;
		}

	}

}
