/*
 * Creates and migrates the local SQLite database named card_record, which holds user, relation,
 * grade, card and check-in record tables. A fresh install builds the version 1 tables and then
 * runs every upgrade step in turn, so it ends with the same version 8 schema that an upgraded
 * device reaches. onUpgrade runs only the steps newer than the stored version. Each step must
 * follow the one before it, since later steps alter or read columns that earlier steps add.
 */
package com.velderex.cloud.gps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velderex.cloud.gps.utils.Constants;

public class SqliteDBHelper extends SQLiteOpenHelper implements Constants {
	private static final String TAG = "SqliteDBHelper";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
	 * existing databases, passing the stored version as oldVersion.
	 */
	private static final int VERSION = 8;

	public SqliteDBHelper(Context context) {
		super(context, "card_record", null, VERSION);
	}

	public SqliteDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the version 1 tables only. The records table does not exist until update1To2
		// runs, so the calls that follow must keep this order.
		initDB(db);
		update1To2(db);
		update2To3(db);
		update3To4(db);
		update4To5(db);
		update5To6(db);
		update6To7(db);
		update7To8(db);
	}
	
	private void initDB(SQLiteDatabase db){
		Log.i(TAG,"init db");
		String sql = "create table users(id integer, user_type integer default 0, status integer default 0, name varchar(255), name_pinyin varchar(255), mobile varchar(255), sex integer default 0, grade_id integer default 0, grade_name varchar(255), image varchar(255), teachers varchar(255), expire integer default 0)";
		db.execSQL(sql);
		sql = "create table user_relation(user_id integer, call_name varchar(255), name varchar(255), mobile varchar(255), image varchar(255), sex integer default 0)";
		db.execSQL(sql);
		sql = "create table grades(id integer, name varchar(255), manager_id varchar(255), status integer default 0)";
		db.execSQL(sql);
	}

	/**
	 * Add record field(bus_id,site_id,flag)
	 * 
	 * @param db
	 */
	private void update7To8(SQLiteDatabase db) {
		Log.i(TAG,"update 7 to 8");
		
		// Existing rows receive the default 0 for each added column.
		String sql = "alter table records add bus_id integer default 0";
		db.execSQL(sql);
		
		sql = "alter table records add site_id integer default 0";
		db.execSQL(sql);
		
		sql = "alter table records add flag integer default 0";
		db.execSQL(sql);
	}

	/**
	 * Add record field(body_temp)
	 * @param db
	 */
	private void update6To7(SQLiteDatabase db) {
		Log.i(TAG,"update 6 to 7");
		
		String sql = "alter table records add body_temp DECIMAL(4,2) default 0";
		db.execSQL(sql);
	}

	/**
	 * Add record field(baidu_x,baidu_y)
	 * @param db
	 */
	private void update5To6(SQLiteDatabase db) {
		Log.i(TAG,"update 5 to 6");
		
		String sql = "alter table records add baidu_x DECIMAL(12,6) default 0";
		db.execSQL(sql);
		
		sql = "alter table records add baidu_y DECIMAL(12,6) default 0";
		db.execSQL(sql);
	}

	/**
	 * Add record field(door_number,door_use,gps_x,gps_y)
	 * 
	 * @param db
	 */
	private void update4To5(SQLiteDatabase db) {
		Log.i(TAG,"update 4 to 5");
		
		String sql = "alter table records add door_number integer default 0";
		db.execSQL(sql);
		
		sql = "alter table records add door_use integer default 0";
		db.execSQL(sql);
		
		sql = "alter table records add gps_x DECIMAL(12,6) default 0";
		db.execSQL(sql);
		
		sql = "alter table records add gps_y DECIMAL(12,6) default 0";
		db.execSQL(sql);
		
		// Backfills existing rows by copying the direction column added in update2To3 into
		// door_number, so that step must already have run.
		sql = "update records set door_number = direction where door_number = 0";
		db.execSQL(sql);
		
		// Rows of record_type 16 get door_use 1 and rows of type 17 get door_use 2, matching
		// CardRecord's up and down record types. The door_use = 0 guard leaves rows that already
		// have a value untouched.
		sql = "update records set door_use = 1 where door_use = 0 and record_type = 16";
		db.execSQL(sql);
		
		sql = "update records set door_use = 2 where door_use = 0 and record_type = 17";
		db.execSQL(sql);
	}

	/**
	 * Add record field(image_send_flag)
	 * @param db
	 */
	private void update3To4(SQLiteDatabase db) {
		Log.i(TAG,"update 3 to 4");
		String sql = "alter table records add image_send_flag integer default 0";
		db.execSQL(sql);
	}

	/**
	 * Add record field(direction)
	 * 
	 * @param db
	 */
	private void update2To3(SQLiteDatabase db) {
		Log.i(TAG,"update 2 to 3");
		String sql = "alter table records add direction integer default 0";
		db.execSQL(sql);
	}

	/**
	 * Add table(user_card,records)
	 * 
	 * @param db
	 */
	private void update1To2(SQLiteDatabase db) {
		Log.i(TAG,"update 1 to 2");
		String sql = "create table user_card(user_id integer, card_no integer default 0, status integer default 0)";
		db.execSQL(sql);
		sql = "create table records(idx integer primary key autoincrement, record_type integer default 1, card_no integer default 0, user_id integer default 0, check_time date, image varchar(255))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG,"db update " + oldVersion + " => " + newVersion);
		// Each check uses the step's starting version and none returns early, so the steps
		// cascade. For example, oldVersion 5 runs update5To6, update6To7 and update7To8 in that
		// order, while oldVersion 7 runs only update7To8.
		if (oldVersion <= 1) {
			update1To2(db);
		}
		if (oldVersion <= 2) {
			update2To3(db);
		}
		if (oldVersion <= 3) {
			update3To4(db);
		}
		if (oldVersion <= 4) {
			update4To5(db);
		}
		if (oldVersion <= 5){
			update5To6(db);
		}
		if (oldVersion <= 6){
			update6To7(db);
		}
		if (oldVersion <= 7){
			update7To8(db);
		}
	}

}
