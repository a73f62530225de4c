/*
 * Opens terminuskeys.db at schema version 6, holding the commonkeys table used by TerminusKeysDB
 * and the key_report table used by KeyReportDB. A fresh install creates both, copying rows from an
 * older database file on shared storage if one exists and re-encoding their secrets under each
 * row's user id. Upgrades from TerminusKeysDB.BASE_DATABASE_VERSION or later drop key_report and
 * replay one step list per version crossed, with secrets re-encoded when coming from exactly that
 * base version; older databases and any downgrade lose both tables and are rebuilt.
 */
package com.dorsario.lock.library.db;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dorsario.lock.library.R;

import java.io.File;

public class TerminusKeysDbHelper extends SQLiteOpenHelper {
    private Context mContext;

    /**
     * onUpgrade indexes getUpgradeStatements by version minus the base version, so each increase
     * here needs a matching step array there or the loop runs past the array.
     */
    private final static int VERSION = 6;

    private final static String DATABASE_NAME = "terminuskeys.db";

    public TerminusKeysDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        createReportTable(db);
    }

    /**
     * migrateSecrets must follow migrateOldDatabase because the copied rows are the only ones
     * present at this point; with no old file the table is empty and it changes nothing.
     */
    private void createTables(SQLiteDatabase db) {
        // 创建钥匙数据表
        db.execSQL(mContext.getString(R.string.create_table_commonkeys));

        // 判断旧数据库，迁移数据
        migrateOldDatabase(db);
        // 迁移数据时，密码是使用当前蓝牙设备 mac 地址解密，转换为用户的密码
        migrateSecrets(db);
    }

    private void createReportTable(SQLiteDatabase db) {
        db.execSQL(getCreateReportTableSql());
    }

    /**
     * Shared by onCreate and the version 6 upgrade step so both build the same schema; IF NOT
     * EXISTS makes a repeated run harmless.
     */
    @NonNull
    private static String getCreateReportTableSql() {
        return "CREATE table IF NOT EXISTS key_report ("
                + "r_id"
                + " Integer PRIMARY KEY AUTOINCREMENT ,"
                + "create_time" + " Integer ,"
                + "result_id" + " Integer,"
                + "r_data" + " TEXT"

                + ")";

    }

    /**
     * Entry i holds the statements that move the schema from base version plus i to base version
     * plus i plus one.
     */
    private static String[][] getUpgradeStatements() {
        String[] toVersion5 = {};
        String[] toVersion6 = {getCreateReportTableSql()};
        return new String[][]{toVersion5, toVersion6};
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From 5 to 6, key_report is dropped and the loop runs only index 1, recreating it. From 4
        // to 6, secrets are re-encoded first, then index 0 (no statements) and index 1 run.
        if (oldVersion >= TerminusKeysDB.BASE_DATABASE_VERSION) {

            if (oldVersion == TerminusKeysDB.BASE_DATABASE_VERSION) {
                migrateSecrets(db);
            }
            dropReportTable(db);

            // 这样升级可以做到顺次升级，直接升级做不到
            String[][] upgradeActions = getUpgradeStatements();

            oldVersion = oldVersion - TerminusKeysDB.BASE_DATABASE_VERSION;
            newVersion = newVersion - TerminusKeysDB.BASE_DATABASE_VERSION;
            for (int i = oldVersion; i < newVersion; i++) {
                String[] statements = upgradeActions[i];
                for (String statement : statements) {
                    db.execSQL(statement);
                }
            }
        } else {
            dropTables(db);
            onCreate(db);
        }

    }

    /**
     * Any downgrade discards all stored keys and reports.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.drop_table_commonkeys));
        db.execSQL(mContext.getString(R.string.drop_table_key_report));
    }

    private void dropReportTable(SQLiteDatabase db) {
        db.execSQL(mContext.getString(R.string.drop_table_key_report));
    }

    /**
     * Rows copied from the old store were encoded with the local Bluetooth address without colons
     * plus "0000", or just "0000" with no adapter. Each pwd and indexkey is decoded with that key,
     * cut to six characters and re-encoded with the row's uid; an empty uid becomes the address
     * followed by twelve zeros and is written back to temp2. A stored value that is not sixteen
     * characters makes decryptSecret throw out of onCreate or onUpgrade.
     */
    private void migrateSecrets(SQLiteDatabase db) {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final String macAddress = adapter == null ? "" : adapter.getAddress().replace(":", "");
        final String originSecret = macAddress + "0000";
        final String nowSecretSql = "SELECT _id, pwd, indexkey, temp2 FROM commonkeys;";

        Cursor cursor = db.rawQuery(nowSecretSql, null);
        if (cursor != null) {
            String keyId, secret, secretIndex, uid;
            while (cursor.moveToNext()) {
                keyId = cursor.getString(0);
                secret = cursor.getString(1);
                secretIndex = cursor.getString(2);
                uid = cursor.getString(3);

                if (TextUtils.isEmpty(uid)) {
                    uid = macAddress + "000000000000";
                }

                String updateSecretSql = "UPDATE commonkeys SET pwd=?, indexkey=?, temp2=? WHERE _id=?;";
                Object[] newParams = {TerminusKeysDB.encryptSecret((TerminusKeysDB.decryptSecret(secret, originSecret))
                        .substring(0, 6), uid),
                        TerminusKeysDB.encryptSecret((TerminusKeysDB.decryptSecret(secretIndex, originSecret))
                                .substring(0, 6), uid),
                        uid, keyId};

                db.execSQL(updateSecretSql, newParams);
            }
            cursor.close();
        }
    }

    /**
     * Does nothing unless the old file exists as a regular file. Every column is copied by name as
     * a string into the current table, and the old file is deleted only after all rows were
     * copied; an exception skips setTransactionSuccessful and rolls back the inserts.
     */
    private void migrateOldDatabase(SQLiteDatabase db) {

        File oldDbPath = new File(getDatabasePath(), DATABASE_NAME);
        if (!oldDbPath.exists() || !oldDbPath.isFile()) {
            return;
        }

        try {
            db.beginTransaction();
            SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(oldDbPath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = oldDb.rawQuery("SELECT * FROM commonkeys;", null);
            ContentValues values = new ContentValues(15);
            int count = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                values.clear();

                for (int i = 0; i < count; i++) {
                    values.put(cursor.getColumnName(i), cursor.getString(i));
                }

                db.insert("commonkeys", null, values);
            }
            db.setTransactionSuccessful();

            cursor.close();
            oldDb.close();

            // 删除旧的数据库文件
            oldDbPath.delete();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses a TSL folder on external storage when it is mounted, and otherwise one under the system
     * data directory ending in db.
     */
    public String getDatabasePath() {
        String packageName = "com.dorsario.lock";
        String dbPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "TSL" + File.separator + packageName + File.separator;
        } else {
            dbPath = Environment.getDataDirectory().getAbsolutePath() + File.separator
                    + "TSL" + File.separator + packageName + "/db/";
        }
        return dbPath;
    }
}
