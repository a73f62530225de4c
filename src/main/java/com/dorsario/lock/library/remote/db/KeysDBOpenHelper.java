/*
 * Creates the schema of the two KeysDB tables when the database file is first made; each table
 * keeps its own autoincrement _id apart from the text id from the server. Booleans are stored as
 * INTEGER columns.
 */
package com.dorsario.lock.library.remote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of KeysDB: key_list, and office_info, which holds villages and their houses
 * (a house points to its village by parent_id).
 */
public class KeysDBOpenHelper extends SQLiteOpenHelper {

	public KeysDBOpenHelper(Context context, String name, int version) {
		// A null factory means the default cursor; version decides when onUpgrade runs.
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key_mac is UNIQUE, so a second row with the same MAC fails to insert, while rows with a
		// NULL key_mac may repeat because SQLite treats NULLs as distinct.
		db.execSQL("CREATE TABLE " + KeysDB.TABLE_KEY_LIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id TEXT, name TEXT, type INTEGER, source INTEGER, cipher TEXT, is_shareable INTEGER, "
				+ "key_mac TEXT UNIQUE, key_group TEXT, key_enalbe INTEGER, last_time INTEGER, "
				+ "auth_type INTEGER, start_time INTEGER, end_time INTEGER, user_from TEXT, "
				+ "user_from_name TEXT, sort INTEGER, state INTEGER, lock_code TEXT, create_time INTEGER, "
				+ "is_show INTEGER, group_id INTEGER, group_name TEXT, flag INTEGER)");
		// temp1 holds a house's quoted, comma-separated key ids.
		db.execSQL("CREATE TABLE " + KeysDB.TABLE_VILLAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id TEXT, name TEXT, type INTEGER, v_lat REAL, v_log REAL, b_name TEXT, f_name TEXT, "
				+ "v_address TEXT, v_phone TEXT, key_count INTEGER, b_id TEXT, f_id TEXT, "
				+ "is_admin INTEGER, is_inviting INTEGER, parent_id TEXT, temp1 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
