/*
 * Stores and reads log rows in the key_report table of the database opened by
 * TerminusKeysDbHelper, through one shared instance per process. saveRecord maps a DBKeyLogBean to
 * columns, and the three query methods differ only in ordering and share queryRecords, which
 * rebuilds each row with fromCursor. deleteRecords removes rows by r_id in one transaction, so the
 * beans it receives must carry recordId values read back from this table.
 */
package com.dorsario.lock.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.domain.DBKeyLogBean;

import java.util.ArrayList;
import java.util.List;

public class KeyReportDB {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile KeyReportDB instance;
    private SQLiteDatabase database;

    private KeyReportDB(Context context) {
        database = new TerminusKeysDbHelper(context).getWritableDatabase();

    }

    /**
     * Only the first call's context opens the database; later calls ignore their argument.
     * Creation locks on TerminusKeysDB.class, the same monitor TerminusKeysDB.getInstance uses.
     */
    public static KeyReportDB getInstance(Context context) {
        if (instance == null) {
            synchronized (TerminusKeysDB.class) {
                if (instance == null) {
                    instance = new KeyReportDB(context);
                }
            }
        }
        return instance;
    }

    /**
     * recordId is left out so SQLite assigns r_id through AUTOINCREMENT.
     */
    private ContentValues toContentValues(DBKeyLogBean bean) {
        ContentValues values = new ContentValues();
        values.put("create_time", bean.createTime);
        values.put("result_id", bean.result);
        values.put("r_data", bean.data);
        return values;
    }

    /**
     * The row id returned by insert is discarded and exceptions are only printed, so the caller
     * gets no signal when a save fails.
     */
    public void saveRecord(final DBKeyLogBean bean) {
            ContentValues values = toContentValues(bean);
            try {
                database.insert("key_report", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * r_id only grows with each insert, so descending order with a count of 10 yields the ten
     * newest rows.
     */
    public ArrayList<DBKeyLogBean> getLatestRecords(int count){
        String query = "SELECT * FROM key_report ORDER BY r_id DESC LIMIT " + count;
        return queryRecords(query);
    }

    public ArrayList<DBKeyLogBean> getRecordsByTime() {
        String query = "select * from key_report order by create_time asc";
        return queryRecords(query);

    }

    public ArrayList<DBKeyLogBean> getRecordsByResult() {

        String query = "select * from key_report order by result_id desc";

        return queryRecords(query);
    }

    /**
     * Always returns a non-null list: empty when nothing matches, or the rows read so far if the
     * query throws. The cursor is closed in every case.
     */
    private ArrayList<DBKeyLogBean> queryRecords(final String sql) {
        Cursor cursor = null;
        ArrayList<DBKeyLogBean> list = new ArrayList<>();
        try {
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DBKeyLogBean record = fromCursor(cursor);
                list.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Columns are looked up by name, so this works with any SELECT * on key_report.
     */
    private DBKeyLogBean fromCursor(Cursor cursor) {
        DBKeyLogBean logBean = new DBKeyLogBean();
        logBean.recordId = cursor.getInt(cursor.getColumnIndex("r_id"));
        logBean.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        logBean.result= cursor.getInt(cursor.getColumnIndex("result_id"));
        logBean.data = cursor.getString(cursor.getColumnIndex("r_data"));
        return logBean;

    }


    /**
     * A null or empty list does nothing. If any delete throws, endTransaction runs without
     * setTransactionSuccessful, so every delete in the batch is rolled back.
     */
    public synchronized void deleteRecords(final List<DBKeyLogBean> list){
        if (list != null && list.size() > 0) {
            try {
                database.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    deleteRecord(list.get(i).recordId);
                }
                database.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }



    private void deleteRecord(final int id){

        String sql = "delete from key_report where r_id = " + id;
        database.execSQL(sql);

        // The statement is logged only when the library debug flag is on.
        if (TslBluetoothManager.DEBUG_LOG())
            Log.w("KeyReportDB", sql);

    }


}
