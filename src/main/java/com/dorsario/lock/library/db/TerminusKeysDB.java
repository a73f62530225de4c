/*
 * Keeps one row per paired lock in the commonkeys table, keyed by the lock's MAC address in _id,
 * and converts rows to and from PairLockResponse objects. insertKeyBean replaces any existing row
 * for a MAC, updateKeyBean refreshes counts after an open, and the other updates and lookups use
 * the same MAC key; most SQL comes from string resources with bind arguments. The lock secret and
 * MAC index are stored encoded: encryptSecret pads a six-character value to sixteen and passes it
 * to Unit8 with a digit key that toDigits derives from the user id in temp2, and fromCursor
 * reverses this with decryptSecret and that same stored id. Because each row's own uid is the key,
 * changing temp2 requires re-encoding pwd and indexkey.
 */
package com.dorsario.lock.library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorsario.lock.library.R;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.Unit8;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :数据库API
 */
public class TerminusKeysDB {
    public static final String TAG = "TerminusKeysDB";

    private Context appContext;
    private SQLiteDatabase database;
    /**
     * TerminusKeysDbHelper upgrades in place only from this version or later; older databases are
     * dropped and rebuilt.
     */
    public static final int BASE_DATABASE_VERSION = 4;

    public static final String COM_KEY_ID           = "_id";
    public static final String COM_KEY_NAME         = "name";
    public static final String COM_KEY_CHIPID       = "chipid";
    public static final String COM_KEY_IMPOWERID    = "impowerid";
    public static final String COM_KEY_BAT          = "bat";
    public static final String COM_KEY_CATE         = "cate";
    public static final String COM_KEY_ISADMIN      = "isadmin";
    public static final String COM_KEY_PWD          = "pwd";
    public static final String COM_KEY_AUTHORTIMES  = "authortimes";
    public static final String COM_KEY_LAUTHORTIMES = "localauthortimes";
    public static final String COM_KEY_MODE         = "mode";
    /**
     * temp1 holds the lock type and temp2 holds the user id that serves as the encoding key, as
     * read back by fromCursor.
     */
    public static final String COM_KEY_T1           = "temp1";
    public static final String COM_KEY_T2           = "temp2";
    public static final String COM_KEY_T3           = "temp3";

    public final static String KEY_Phone = "phone";
    public final static String KEY_Village = "village";
    public final static String KEY_Index = "indexkey";
    public final static String KEY_SortLetters = "SortLetters";

    private static volatile TerminusKeysDB instance;

    /**
     * The constructor keeps the application context, so the singleton never holds the context
     * passed by a caller.
     */
    public static TerminusKeysDB getInstance(Context context) {
        if (instance == null) {
            synchronized (TerminusKeysDB.class) {
                if (instance == null) {
                    instance = new TerminusKeysDB(context);
                }
            }
        }
        return instance;
    }

    private TerminusKeysDB(Context context) {
        appContext = context.getApplicationContext();
        database = new TerminusKeysDbHelper(appContext).getWritableDatabase();
    }

    /**
     * The lock counts as managed by this user ("01") when its auth id equals the user id. Delete
     * and insert share one transaction, so a failed insert leaves the old row in place. The MAC
     * index is prefixed with "00" to meet encryptSecret's six-character rule, so it must be four
     * characters, for example "1A2B" becoming "001A2B". bindArgs order must match the placeholders
     * of the resource statement. The passed response is also updated with the admin flag.
     */
    public void insertKeyBean(String keyName, PairLockResponse lockPairedResponse) {
        String macAddress = lockPairedResponse.getLockMacAddress();
        String appUserId = lockPairedResponse.getUUID();
        String isAdmin;
        if (lockPairedResponse.getAuthId().equals(appUserId)) {
            isAdmin = "01";
        } else {
            isAdmin = "00";
        }
        lockPairedResponse.setManager(isAdmin);
        database.beginTransaction();
        try {
            // 删除原来的数据
            deleteKeyBean(macAddress);
            Object[] bindArgs = {macAddress, keyName, lockPairedResponse.getChipId(), lockPairedResponse.getAuthId(), lockPairedResponse.getBatteryLife(), lockPairedResponse.getLockCategory(),
                    isAdmin, encryptSecret(lockPairedResponse.getSecret(), appUserId), lockPairedResponse.getAuthCount(), lockPairedResponse.getLocalAuthCount(),
                    encryptSecret("00" + lockPairedResponse.getMacAddressIndex(), appUserId), lockPairedResponse.getLockType(), appUserId};
            //往数据库插入鉴权数据
            database.execSQL(appContext.getString(R.string.insert_table_commonkeys), bindArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The lock must already have a row: getKeyBean returns null otherwise and the comparison
     * throws. Admin status is recomputed against the stored user id rather than taken from the
     * response.
     */
    public void updateKeyBean(OpenLockResponse response) {
        database.beginTransaction();
        try {
            String authId = response.getAuthId();
            int battery = response.getBatteryLife();
            int authCount = response.getAuthCount();
            int localAuthCount = response.getAuthCount();
            String lockAddress = response.getLockMacAddress();
            String isAdmin;
            if (authId.equals(getKeyBean(lockAddress).getUUID())) {
                isAdmin = "01";
            } else {
                isAdmin = "00";
            }
            Object[] bindArgs = new Object[]{authId, battery, isAdmin, authCount, localAuthCount, lockAddress};
            //更新数据库开门后的鉴权数据
            database.execSQL(appContext.getString(R.string.update_table_commonkeys_open_door), bindArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateKeyNameByLockAddress(String lockAddress, String newName) {
        Object[] bindArgs = new Object[]{newName, lockAddress};
        database.execSQL(appContext.getString(R.string.update_table_commonkeys_modify_key_name), bindArgs);
    }

    /**
     * The row's stored user id is needed to encode the new password the same way as the others, so
     * the lock must already have a row or getString on the empty cursor throws. The password must
     * be six characters without spaces or encryptSecret throws.
     */
    public void updateKeyPasswordByLockAddress(String lockAddress, String password) {
        Cursor cursor = database.rawQuery("SELECT temp2 FROM commonkeys WHERE _id = ?", new String[]{lockAddress});
        cursor.moveToFirst();
        String uid = cursor.getString(0);
        cursor.close();
        database.execSQL(appContext.getString(R.string.update_table_commonkeys_modify_password), new Object[]{encryptSecret(password, uid), lockAddress});
    }

    public void updateLocalAuthorTimesByLockAddress(String lockAddress, int localAuthorTimes) {
        database.execSQL(appContext.getString(R.string.update_table_commonkeys_modify_localauthortimes_name),
                new Object[]{localAuthorTimes, lockAddress});
    }

    /**
     * Returns null when no row matches; the cursor is closed on both paths.
     */
    public PairLockResponse getKeyBean(String macAddress) {
        Cursor cursor = database.rawQuery(appContext.getString(R.string.query_by_id), new String[]{macAddress});
        if (cursor.moveToFirst()) {
            try {
                return fromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        cursor.close();
        return null;
    }

    public void deleteAllKeyBeans() {
        database.execSQL(appContext.getString(R.string.clear_table_commonkeys));
    }

    public void deleteKeyBean(String macAddress) {
        database.execSQL(appContext.getString(R.string.delete_by_id), new Object[]{macAddress});
    }

    /**
     * Returns an empty list for an empty table. The read runs inside a transaction so all rows
     * come from one consistent state.
     */
    public List<PairLockResponse> getKeyBeans() {
        List<PairLockResponse> keyBeans = new ArrayList<>();
        database.beginTransaction();
        try {
            String sql = "SELECT * FROM commonkeys";
            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                PairLockResponse keyBean = fromCursor(cursor);
                keyBeans.add(keyBean);
            }
            cursor.close();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return keyBeans;
    }

    /**
     * Yields 0 if the count query returns no row.
     */
    public int getKeyBeanCount(){
        int count = 0;
        String sql = "SELECT COUNT(*) FROM commonkeys";
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * uid is read first because decoding pwd and indexkey needs it. getColumnIndexOrThrow throws
     * IllegalArgumentException if the cursor lacks any listed column, so callers must select every
     * column.
     */
    PairLockResponse fromCursor(Cursor cursor) {
        String uid = cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_T2));
        PairLockResponse lockPairedResponse = new PairLockResponse(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_ID)));
        lockPairedResponse.setLockMacAddress(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_ID)));
        lockPairedResponse.setName(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_NAME)));
        lockPairedResponse.setChipId(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_CHIPID)));
        lockPairedResponse.setAuthId(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_IMPOWERID)));
        lockPairedResponse.setBatteryLife(cursor.getInt(cursor.getColumnIndexOrThrow(COM_KEY_BAT)));
        lockPairedResponse.setLockCategory(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_CATE)));
        lockPairedResponse.setManager(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_ISADMIN)));

        lockPairedResponse.setSecret(decryptSecret(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_PWD)), uid));
        lockPairedResponse.setAuthCount(cursor.getInt(cursor.getColumnIndexOrThrow(COM_KEY_AUTHORTIMES)));
        lockPairedResponse.setLocalAuthCount(cursor.getInt(cursor.getColumnIndexOrThrow(COM_KEY_LAUTHORTIMES)));
        lockPairedResponse.setMacAddressIndex(decryptSecret(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Index)), uid));
        lockPairedResponse.setLockType(cursor.getString(cursor.getColumnIndexOrThrow(COM_KEY_T1)));
        lockPairedResponse.setUUID(uid);
        return lockPairedResponse;
    }

    /**
     * Only six-character values without spaces are accepted; the loop then adds ten zeros, so
     * "123456" becomes "1234560000000000" before encoding with the digit key derived from uid.
     */
    static String encryptSecret(String secret, String uid) {
        if (TextUtils.isEmpty(secret) || secret.length() != 6 || secret.contains(" ")) {
            throw new RuntimeException("加密的字符串不能为空，不能包含空格并且长度要等于6： " + secret);
        }
        int length = secret.length();
        for (int i = 0; i < 16 - length; i++) {
            secret += "0";
        }
        return Unit8.EncryStrHex(secret.substring(0, 16), toDigits(uid));

    }

    /**
     * Accepts only sixteen-character stored values and keeps the first six decoded characters,
     * dropping the zero padding added by encryptSecret.
     */
    static String decryptSecret(String secret, String uid) {
        if (TextUtils.isEmpty(secret) || secret.length() != 16 ) {
            throw new RuntimeException("加密的字符串不能为空格,并且长度要等于16： " + secret);
        }
        return Unit8.DecryStrHex(secret, toDigits(uid)).substring(0, 6);
    }

    /**
     * Maps each hex character to one decimal digit: non-zero values are reduced mod 9 and zero
     * stays zero, so "9AF0" gives 0, 1, 6, 0, that is "0160". Output length equals input length,
     * and a non-hex character makes parseInt throw NumberFormatException.
     */
    static String toDigits(String hex) {
        String result = "";
        for (int i = 0; i < hex.length(); i++) {
            int num = Integer.parseInt(hex.substring(i, i + 1), 16);
            if (num != 0) {       //不认为0模9等于0的计算规则
                num = num % 9;
            }
            result += num;
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when no type is given. The ints are joined with commas, so
     * (1, 3) produces "cate in(1,3)"; only digits, signs and commas can reach the SQL.
     */
    public List<PairLockResponse> getKeysByType(int... type) {
        if (type == null || type.length == 0) {
            return null;
        }

        String categories = type[0] + "";
        if (type.length > 1) {
            for (int i = 1; i < type.length; i++) {
                categories += "," + type[i];
            }
        }
        List<PairLockResponse> keyBeans = new ArrayList<>();
        String sql = "select * from commonkeys where cate in(" + categories + ") ";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            PairLockResponse keyBean = fromCursor(cursor);
            keyBeans.add(keyBean);
        }
        cursor.close();
        return keyBeans;
    }
}
