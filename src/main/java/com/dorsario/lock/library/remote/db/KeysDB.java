/*
 * Local SQLite store for lock keys and for residential-community (village) and house data, reached
 * through one process-wide instance that holds a single writable handle. Keys live in key_list,
 * where the source column separates SDK-paired keys (1), account keys synced from the server (2,
 * or 4 when authType is 3) and keys attached to village houses (3). Villages and houses share
 * office_info: a house row points to its village through parent_id, while a village row leaves it
 * null. Writers turn beans into ContentValues, and readers run SQL and map each cursor row back
 * through cursorToKeyBean, cursorToVillageBean or cursorToHouseBean. A house records its key ids
 * as a quoted, comma-joined string in temp1, which parseKeyIds splits again to look those keys up,
 * and most operations catch and print SQL exceptions and return a zero, empty or null result
 * instead of throwing.
 */
package com.dorsario.lock.library.remote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorsario.lock.library.remote.bean.HouseBean;
import com.dorsario.lock.library.remote.bean.KeyBean;
import com.dorsario.lock.library.remote.bean.LockAuth;
import com.dorsario.lock.library.remote.bean.VillageBean;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class KeysDB {

    /**
     * 数据库表名，钥匙列表
     */
    public static final String TABLE_KEY_LIST = "key_list";
    /**
     * 数据库表名，小区列表
     */
    public static final String TABLE_VILLAGE = "office_info";

    /**
     * Application context, kept so cursorToKeyBean can pass it to Utils.isBLEDevice.
     */
    private final Context mContext;
    /**
     * The one writable handle opened in the constructor; every query and write in this class goes
     * through it.
     */
    private SQLiteDatabase db;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile KeysDB instance;

    /**
     * Opens terminus.db at schema version 1 through the helper and keeps its writable database for
     * the life of the instance.
     */
    private KeysDB(Context context) {
        this.mContext = context.getApplicationContext();
        db = (new KeysDBOpenHelper(mContext,"terminus.db",1))
                .getWritableDatabase();
    }

    /**
     * The first call builds the instance under the class lock; later calls return it without
     * locking, and the context they pass is ignored.
     */
    public static KeysDB getInstance(Context context) {
        if (instance == null) {
            synchronized (KeysDB.class) {
                if (instance == null) {
                    instance = new KeysDB(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 关闭数据库
     */
    public void close() {
        db.close();
    }

    /**
     * 添加一个小区房屋内的钥匙
     *
     * @param key     钥匙授权信息
     * @param houseId 所属房屋 ID
     */
    public int insertKey(LockAuth key, String houseId) {
        // Writes a village house key as source 3, storing houseId in key_group so deleteVillageKey
        // and deleteHouseWidth can find it; returns the new row ID, or 0 for a null key or when
        // the insert throws.
        int row = 0;
        if (key != null) {
            ContentValues value = new ContentValues();
            value.put("id", key.id);
            value.put("name", key.alias);
            value.put("type", key.type);
            // Source 3 marks house keys; clearLocalData, logOut and deleteVillageKey select on
            // this value.
            value.put("source", 3);
            // Types above 90 carry an encoded cipher that is decoded before storage; the same rule
            // appears in the other key writers.
            if (key.type > 90) {
                value.put("cipher", Utils.decodeCipher(key.cipher));
            } else {
                value.put("cipher", key.cipher);
            }
            value.put("is_shareable", key.isShareable);
            // 使用所住房屋ID存储钥匙组ID
            value.put("key_group", houseId);
            // key_enalbe starts at 1; only disableRemoteKeys sets it to 0, and only for source 2
            // rows.
            value.put("key_enalbe", 1);

            value.put("auth_type", key.authType);
            value.put("start_time", key.startTime);
            value.put("end_time", key.endTime);
            value.put("user_from", key.userFromMobile);
            value.put("user_from_name", key.userFromName);
            value.put("sort", key.sort);
            value.put("state", key.state);
            value.put("lock_code", key.lockCode);
            value.put("create_time", key.createTime);
            value.put("is_show", key.isShow);
            // 组相关信息
            value.put("group_id", key.groupId);
            value.put("group_name", key.groupName);

            // Bit 0x1 of flag records that the key needs check-in; getAttendanceKeys selects on
            // this bit and cursorToKeyBean reads it back. E.g. isNeedCheckIn true gives flag 1,
            // false gives 0.
            int flag = 0;
            if (key.isNeedCheckIn) {
                flag |= 0x0001;
            }
            value.put("flag", flag);

            try {
                // CONFLICT_NONE adds no conflict clause, so a constraint failure throws; the
                // Throwable catch leaves row at 0 for that or any other error.
                row = (int) db.insertWithOnConflict(TABLE_KEY_LIST, null, value, SQLiteDatabase.CONFLICT_NONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return row;
    }

    /**
     * Writes an account key synced from the server: auth type 3 is stored as source 4, anything
     * else as source 2, which the insertRemoteKey sync later marks and sweeps.
     */
    public int insertKey(KeyBean key) {
        int row = 0;
        if (key != null) {
            ContentValues value = new ContentValues();
            value.put("id", key.id);
            value.put("name", key.name);
            value.put("type", key.type);
            if (key.authType == 3) {
                value.put("source", 4);
            } else {
                value.put("source", 2);
            }
            if (key.type > 90) {
                value.put("cipher", Utils.decodeCipher(key.cipher));
            } else {
                value.put("cipher", key.cipher);
            }
            value.put("is_shareable", key.isShareable);
            value.put("key_mac", key.mac);
            value.put("key_enalbe", 1);
            // last_time drives the newest-first order of getLocalKeys, getKeys, getLocalPromptKeys
            // and getKeysByType.
            value.put("last_time", System.currentTimeMillis());

            value.put("auth_type", key.authType);
            value.put("start_time", key.startTime);
            value.put("end_time", key.endTime);
            value.put("user_from", key.userFrom);
            value.put("user_from_name", key.userFromName);
            // sort, state and lock_code come from the bean's remote* fields; cursorToKeyBean maps
            // them back to the same fields.
            value.put("sort", key.remoteSort);
            value.put("state", key.remoteState);
            value.put("lock_code", key.remoteChipId);
            value.put("is_show", 1);
            value.put("create_time", key.createTime);
            // 组相关信息
            value.put("group_id", key.groupId);
            value.put("group_name", key.groupName);

            try {
                // db.insert returns the new row ID, or -1 when the insert fails.
                row = (int) db.insert(TABLE_KEY_LIST, null, value);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return row;
    }

    public void mergeTerminusKey() {

    }

    /**
     * SDK 配对后插入终端钥匙，已存在时替换
     */
    public void insertKeyFromSDK(PairLockResponse lock) {
        // Builds an SDK-paired key row: source 1 makes cursorToKeyBean flag it as a terminus key,
        // and auth_type -1 stops the auth, group and cipher-address fields from being read back.
        ContentValues value = new ContentValues();
        value.put("key_mac", lock.getLockMacAddress());
        // The chip ID becomes the row id while the MAC goes into key_mac, so both getKeyById and
        // getKeyByMac find SDK-paired keys.
        value.put("id", lock.getChipId());
        value.put("name", lock.getName());
        value.put("type", lock.getLockCategory());
        value.put("source", 1);
        value.put("cipher", "");
        value.put("is_shareable", 0);
        value.put("last_time", System.currentTimeMillis());
        value.put("key_enalbe", 1);
        value.put("is_show", 1);

        value.put("auth_type", -1);

        // CONFLICT_REPLACE removes any row clashing on a uniqueness constraint before inserting;
        // unlike the other writers, exceptions here are not caught.
        db.insertWithOnConflict(TABLE_KEY_LIST, null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Syncs the server key list by mark-and-sweep: every source 2 row is marked key_enalbe=0, each
     * incoming key re-enables its row through updateKey or is inserted with key_enalbe=1, then
     * deleteInvalidRemoteKeys removes source 2 rows still at 0. E.g. stored A,B and incoming B,C
     * leaves B updated, C inserted and A deleted. A null list therefore removes every source 2
     * key, while source 4 rows are neither marked nor swept.
     */
    public int insertRemoteKey(List<LockAuth> keys) {
        disableRemoteKeys();
        int row = 0;
        if (keys != null) {
            for (int i = 0; i < keys.size(); ++i) {
                LockAuth key = keys.get(i);
                // An update happens only when the stored row's auth type matches; otherwise
                // insertKey adds a row, and the old row is swept afterwards only if it is a
                // still-marked source 2 row.
                KeyBean old = getKeyById(key.id);
                // 已存在同 ID 且授权类型相同的钥匙时更新，否则插入
                if (old != null && old.authType == key.authType) {
                    row += updateKey(new KeyBean(key));
                } else {
                    row += insertKey(new KeyBean(key));
                }
            }
        }

        deleteInvalidRemoteKeys();
        return row;
    }

    /**
     * The where clause matches on id alone, so every row with that id is rewritten; key_enalbe
     * goes back to 1 so the sweep keeps it, while name, key_mac and last_time stay as stored.
     */
    private int updateKey(KeyBean key) {
        int row = 0;
        ContentValues value = new ContentValues();
        value.put("type", key.type);
        if (key.authType == 3) {
            value.put("source", 4);
        } else {
            value.put("source", 2);
        }
        if (key.type > 90) {
            value.put("cipher", Utils.decodeCipher(key.cipher));
        } else {
            value.put("cipher", key.cipher);
        }
        value.put("is_shareable", key.isShareable);

        value.put("key_enalbe", 1);

        value.put("auth_type", key.authType);
        value.put("start_time", key.startTime);
        value.put("end_time", key.endTime);
        value.put("user_from", key.userFrom);
        value.put("user_from_name", key.userFromName);
        value.put("sort", key.remoteSort);
        value.put("state", key.remoteState);
        value.put("lock_code", key.remoteChipId);
        value.put("is_show", 1);
        value.put("create_time", key.createTime);
        // 组相关信息
        value.put("group_id", key.groupId);
        value.put("group_name", key.groupName);

        try {
            row = db.update(TABLE_KEY_LIST, value, "id=?", new String[]{String.valueOf(key.id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * execSQL reports no affected-row count, so this always returns 0.
     */
    private int deleteInvalidRemoteKeys() {
        int count = 0;
        // Removes only source 2 rows still marked 0 after the insertRemoteKey loop.
        String sql = "delete from " + TABLE_KEY_LIST + " where key_enalbe=0 and source = 2";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * First phase of the insertRemoteKey sync, marking every source 2 key stale; it returns 0
     * however many rows changed.
     */
    private int disableRemoteKeys() {
        int row = 0;
        String sql = "update key_list set key_enalbe=0 where source=2";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Renames every row with this id and returns how many changed; a null id is bound as the text
     * "null".
     */
    public int updateKeyName(String id, String name) {
        int row = 0;
        ContentValues value = new ContentValues();
        value.put("name", name);
        try {
            row = db.update(TABLE_KEY_LIST, value, "id=?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Stamps the current time on every row with this id, moving the key to the front of the lists
     * ordered by last_time desc.
     */
    public int updateKeyLastTime(String id) {
        int row = 0;
        ContentValues value = new ContentValues();
        value.put("last_time", System.currentTimeMillis());
        try {
            row = db.update(TABLE_KEY_LIST, value, "id=?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Deletes every row with this id whatever its source or house, returning the number removed.
     */
    public int deleteKey(String id) {
        int count = 0;
        try {
            count = db.delete(TABLE_KEY_LIST, "id=?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Deletes by key_mac; house keys are inserted without key_mac, so this reaches SDK-paired and
     * synced rows.
     */
    public int deleteKeyByMac(String mac) {
        int count = 0;
        try {
            count = db.delete(TABLE_KEY_LIST, "key_mac=?", new String[]{String.valueOf(mac)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 根据锁的地址获取钥匙的权限
     */
    public KeyBean getKeyByMac(String lockAddr) {
        // Returns the first row for this MAC, or null when none matches or the query throws; group
        // by id gives one row per id, and SQLite chooses which duplicate fills the other columns.
        KeyBean bean = null;
        String sql = "select * from " + TABLE_KEY_LIST +
                " where key_mac=?" +
                " group by id";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{String.valueOf(lockAddr)});
            while (c.moveToNext()) {
                bean = cursorToKeyBean(c);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bean;
    }

    /**
     * Same one-row lookup keyed on id; insertRemoteKey uses it to choose between updating and
     * inserting.
     */
    public KeyBean getKeyById(String id) {
        KeyBean bean = null;
        String sql = "select * from " + TABLE_KEY_LIST +
                " where id=?" +
                " group by id";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                bean = cursorToKeyBean(c);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bean;
    }

    /**
     * 读取所有的本地钥匙
     */
    public ArrayList<KeyBean> getLocalKeys() {
        // Selects every type below 95, newest last_time first; getRemoteKeys returns type 95 rows.
        String sql = "select * from key_list where type < 95 " +
                " group by id order by last_time desc";
        return queryKeys(sql);
    }

    /**
     * 读取所有的本地可提示开锁的钥匙
     */
    public ArrayList<KeyBean> getLocalPromptKeys() {
        String sql = "select * from key_list where type in(0,6,96,97)" +
                " group by id order by last_time desc";
        return queryKeys(sql);
    }

    /**
     * 仅获取小区门禁数据
     */
    public ArrayList<KeyBean> getRemoteKeys() {
        String sql = "select * from key_list where type = 95" +
                " group by id";
        return queryKeys(sql);
    }

    /**
     * 读取所有显示的钥匙
     */
    public ArrayList<KeyBean> getKeys() {
        String sql = "select * from key_list where is_show = 1" +
                " group by id order by last_time desc";
        return queryKeys(sql);
    }

    /**
     * SQLite applies & before >, so this selects rows whose flag has bit 0x1 set, the check-in bit
     * written by insertKey(LockAuth, String).
     */
    public ArrayList<KeyBean> getAttendanceKeys() {
        String sql = "select * from " + TABLE_KEY_LIST +
                " where flag & 1 > 0" +
                " group by id";
        return queryKeys(sql);
    }

    /**
     * Village of the first attendance key, found through that key's houseId; null when there are
     * none or the query fails. The attendance query has no order by, so SQLite decides which key
     * is first.
     */
    public VillageBean getAttendanceVillage() {
        ArrayList<KeyBean> keys = getAttendanceKeys();
        if (keys != null && keys.size() > 0) {
            return getVillageByKey(keys.get(0));
        }
        return null;
    }

    /**
     * 根据设备类型，获取本地存储的 Keys
     */
    public ArrayList<KeyBean> getKeysByType(int... types) {
        // A missing or empty type list returns null, not an empty list.
        if (types == null || types.length == 0) {
            return null;
        }
        // The int types are appended straight into the IN list; e.g. getKeysByType(0, 6) builds
        // where type in(0,6) and is_show = 1.
        String sql = "select * from " + TABLE_KEY_LIST +
                " where type in(" + types[0];
        if (types.length > 1) {
            for (int i = 1; i < types.length; i++) {
                sql += "," + types[i];
            }
        }
        sql += ") " +
                " and is_show = 1 " +
                " group by id" +
                " order by last_time desc ";
        return queryKeys(sql);
    }

    /**
     * 执行查询并读取所有的钥匙
     */
    private ArrayList<KeyBean> queryKeys(String sql) {
        // The list is created only after rawQuery succeeds, so a failing query returns null while
        // an empty result returns an empty list; callers must handle both.
        Cursor c = null;
        ArrayList<KeyBean> keys = null;
        try {
            c = db.rawQuery(sql, null);
            keys = new ArrayList<>();
            while (c.moveToNext()) {
                KeyBean key = cursorToKeyBean(c);
                keys.add(key);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return keys;
    }

    /**
     * 将游标当前行转换成钥匙对象
     */
    private KeyBean cursorToKeyBean(Cursor c) {
        // Reads columns by name, so it relies on the select * queries every caller uses.
        KeyBean key = new KeyBean();
        key.id = c.getString(c.getColumnIndex("id"));
        key.name = c.getString(c.getColumnIndex("name"));
        key.type = c.getInt(c.getColumnIndex("type"));
        key.cipher = c.getString(c.getColumnIndex("cipher"));
        if (c.getInt(c.getColumnIndex("is_shareable")) > 0) {
            key.isShareable = true;
        }
        key.mac = c.getString(c.getColumnIndex("key_mac"));
        // 获取钥匙来源
        if (c.getInt(c.getColumnIndex("source")) == 1) {
            key.isTerminusKey = true;
        }

        key.authType = c.getInt(c.getColumnIndex("auth_type"));
        // auth
        if (!key.isTerminusKey && key.authType >= 0) {
            key.startTime = c.getLong(c.getColumnIndex("start_time"));
            key.endTime = c.getLong(c.getColumnIndex("end_time"));
            key.createTime = c.getLong(c.getColumnIndex("create_time"));
            key.userFrom = c.getString(c.getColumnIndex("user_from"));
            key.userFromName = c.getString(c.getColumnIndex("user_from_name"));
            key.remoteSort = c.getInt(c.getColumnIndex("sort"));
            key.remoteState = c.getInt(c.getColumnIndex("state"));
            key.remoteChipId = c.getString(c.getColumnIndex("lock_code"));

            // group
            key.groupId = c.getInt(c.getColumnIndex("group_id"));
            key.groupName = c.getString(c.getColumnIndex("group_name"));

            // 是否为考勤锁
            int flag = c.getInt(c.getColumnIndex("flag"));
            // Only bit 0x1 is read; e.g. flag 3 still sets isNeedCheckIn.
            if ((flag & 0x1) != 0) {
                key.isNeedCheckIn = true;
            }
            // 记录所属 房屋 ID
            key.houseId = c.getString(c.getColumnIndex("key_group"));
            // 记录一下地址
            key.mac = Utils.resolveRemoteCipher(key.cipher).getmLockAddress();

        }

        // 显示隐藏
        if (c.getInt(c.getColumnIndex("is_show")) > 0) {
            key.isShow = true;
        }

        // isBLEDevice follows whichever MAC was set above, the stored key_mac or the address
        // resolved from the cipher.
        key.isBLEDevice = Utils.isBLEDevice(mContext, key.mac);

        return key;
    }

    /**
     * 获取所有钥匙的数量
     *
     * @return 钥匙的数量
     */
    public int getKeysCount() {
        // Counts distinct ids, so several rows for one key, such as the same key in two houses,
        // count once; returns 0 if the query throws.
        int count = 0;
        String sql = "select count(distinct(id)) from " +
                TABLE_KEY_LIST;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                count = c.getInt(0);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }


    // ------------------------------- 小区数据操作 -------------------------------//

    /**
     * 批量写入小区和房屋数据
     */
    public synchronized int insertVillages(List<VillageBean> datas) {
        // 写入小区数据前，先清空数据
        clearLocalData();

        // clearLocalData has already run, so a null or empty list still wipes all villages, houses
        // and house keys before returning -1.
        if (datas == null || datas.size() == 0) {
            return -1;
        }
        int line = 0;
        // Each village is written in its own transaction, so one failing village leaves the others
        // written; line ends as the last village's result, not a total.
        for (int i = 0; i < datas.size(); i++) {
            VillageBean village = datas.get(i);
            // 记录返回的最终写入数据库影响行数
            line = insertVillageBean(village);
        }
        return line;
    }

    /**
     * Houses, their keys and the village row are written in one transaction; any exception,
     * including a null houses or keys list, rolls the whole village back and returns what line
     * held at that point, 0 or the houses' result.
     */
    public synchronized int insertVillageBean(VillageBean village) {
        int line = 0;
        ContentValues value = new ContentValues();
        value.put("id", village.id);
        value.put("name", village.name);
        value.put("type", village.type);
        value.put("v_lat", village.latitude);
        value.put("v_log", village.longitude);
        value.put("b_name", village.provinceName);
        value.put("f_name", village.cityName);
        value.put("v_address", village.address);
        value.put("v_phone", village.contactNumber);
        try {
            // insertHouses, insertKey and deleteVillageKey run on this same handle and thread, so
            // their writes join this transaction.
            db.beginTransaction();
            // 先添加小区下房屋数据
            line = insertHouses(village.houses, village.id);

            // 先删除相同 ID 的小区，再写入
            deleteVillageById(village.id);

            // Deleting the old village row first keeps one row per village id; line becomes this
            // row ID or -1.
            line = (int) db.insert(TABLE_VILLAGE, null, value);


            db.setTransactionSuccessful();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return line;
    }

    public synchronized int insertHouses(List<HouseBean> houses, String parentId) {
        int line = 0;
        // Returns the last house's insert result; a null list throws, which insertVillageBean's
        // catch turns into a rollback.
        for (int i = 0; i < houses.size(); i++) {
            HouseBean house = houses.get(i);
            // 记录返回的最终写入数据库影响行数
            line = insertHouseBean(house, parentId);
        }
        return line;
    }

    /**
     * Writes one house row under parentId plus its keys, replacing any earlier row with the same
     * id; when reached from insertVillageBean it runs inside that transaction.
     */
    public synchronized int insertHouseBean(HouseBean house, String parentId) {
        int line = 0;
        ContentValues value = new ContentValues();
        value.put("id", house.id);
        value.put("name", house.name);
        value.put("key_count", house.keyCount);
        value.put("b_id", house.buildingId);
        value.put("b_name", house.buildingName);
        value.put("f_id", house.floorId);
        value.put("f_name", house.floorName);
        if (house.isAdmin) {
            value.put("is_admin", 1);
        } else {
            value.put("is_admin", 0);
        }
        if (house.isInviting) {
            value.put("is_inviting", 1);
        } else {
            value.put("is_inviting", 0);
        }

        value.put("v_address", house.address);
        value.put("parent_id", parentId);
        // 记录房屋内钥匙
        final String QUOTE = "\"";
        final String COMMA = ",";

        // temp1 holds each key id wrapped in double quotes and comma-joined, e.g. keys k1 and k2
        // give "k1","k2" once the trailing comma is cut; parseKeyIds reverses this. With no keys
        // temp1 is left unset.
        if (house.keys.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (LockAuth auth : house.keys) {
                builder.append(QUOTE).append(auth.id).append(QUOTE).append(COMMA);
            }
            String keyIds = builder.substring(0, builder.length() - COMMA.length());
            value.put("temp1", keyIds);
        }
        // 先删除相同 ID 的记录
        deleteVillageById(house.id);

        // The deleteVillageById call just above removes any village or house row with this id,
        // since both share office_info; each key is then written as a source 3 row tied to this
        // house.
        insertVillageRemoteKeys(house.keys, house.id);

        line = (int) db.insert(TABLE_VILLAGE, null, value);
        return line;
    }

    /**
     * 批量保存房屋内的钥匙
     */
    public int insertVillageRemoteKeys(List<LockAuth> keys, String houseId) {
        // Delete-then-insert per key keeps one source 3 row per key id and house, while the same
        // key in another house keeps its own row; returns the last insertKey result.
        int line = 0;
        for (int i = 0; i < keys.size(); i++) {
            LockAuth auth = keys.get(i);
            deleteVillageKey(houseId, auth.id);
            line = insertKey(auth, houseId);
        }
        return line;
    }

    /**
     * 读取所有的小区及其房屋，不加载房屋内的钥匙
     */
    public ArrayList<VillageBean> getVillagesWithoutKeys() {
        // Top-level rows (parent_id null) are villages; their houses come from
        // queryHousesByVillageId, so keyBeanList stays unset and keyCount is the stored key_count.
        ArrayList<VillageBean> villages = new ArrayList<>();
        final String SELECTION = "select * from " + TABLE_VILLAGE +
                " where parent_id is null";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, null);
            VillageBean village;
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                village.houses = queryHousesByVillageId(village.id);
                villages.add(village);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return villages;
    }

    /**
     * 获取所管理的小区
     */
    public ArrayList<VillageBean> getMyVillages() {
        ArrayList<VillageBean> villages = new ArrayList<>();
        // Selects villages with at least one house where is_admin or is_inviting is set, but then
        // loads every house of each such village with showKey true.
        final String VILLAGE =
                "select * from " + TABLE_VILLAGE +
                        " where parent_id is null" +
                        " and id in ( select parent_id from "
                        + TABLE_VILLAGE +
                        " where is_admin = 1 or is_inviting = 1)";
        Cursor c = null;
        try {
            c = db.rawQuery(VILLAGE, null);
            VillageBean village;
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                village.houses = getHouseByVillageId(village.id, true);
                villages.add(village);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return villages;
    }

    /**
     * 读取所有的小区，包括房屋数据，小区标识不属于其他数据
     */
    public ArrayList<VillageBean> getVillagesWithHouses() {
        // Loads every village with all its houses and their visible keys, the same as
        // getVillagesWithHouses(true).
        ArrayList<VillageBean> villages = new ArrayList<>();
        final String SELECTION = "select * from " + TABLE_VILLAGE + " where parent_id is null";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, null);
            VillageBean village;
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                village.houses = getHouseByVillageId(village.id, true);
                villages.add(village);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return villages;
    }

    /**
     * 读取所有展示的小区，包括房屋数据，小区标识不属于其他数据
     */
    public ArrayList<VillageBean> getVillagesWithHouses(boolean showKey) {
        // showKey passes through to getKeysByHouseId: true keeps only keys with is_show = 1, false
        // loads every key listed in the house's temp1.
        ArrayList<VillageBean> villages = new ArrayList<VillageBean>();
        final String SELECTION = "select * from " + TABLE_VILLAGE + " where parent_id is null";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, null);
            VillageBean village;
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                village.houses = getHouseByVillageId(village.id, showKey);
                villages.add(village);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return villages;
    }

    /**
     * Houses of one village without their keys; keyIds is still read from temp1.
     */
    private ArrayList<HouseBean> queryHousesByVillageId(String id) {
        ArrayList<HouseBean> houses = new ArrayList<HouseBean>();
        final String SELECTION = "select * from " + TABLE_VILLAGE +
                " where parent_id = ?";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                HouseBean house = cursorToHouseBean(c);
                houses.add(house);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return houses;
    }

    /**
     * 根据小区 ID , 获取房屋
     *
     * @param id      小区 ID
     * @param showKey 是否只获取可展示的钥匙
     */
    public ArrayList<HouseBean> getHouseByVillageId(String id, boolean showKey) {
        // Each house's keys are loaded from the ids in its temp1, one query per house, and
        // keyCount is overwritten with the number found. E.g. temp1 lists three ids and one key
        // has is_show 0: with showKey true keyCount becomes 2.
        ArrayList<HouseBean> houses = new ArrayList<HouseBean>();
        final String SELECTION = "select * from " + TABLE_VILLAGE +
                " where parent_id = ?";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, new String[]{String.valueOf(id)});
            while (c.moveToNext()) {
                HouseBean house = cursorToHouseBean(c);
                // 获取当前 房屋 相关的钥匙信息
                house.keyBeanList = getKeysByHouseId(house.keyIds, showKey);
                // 重写房间拥有的钥匙数量
                house.keyCount = house.keyBeanList.size();
                houses.add(house);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return houses;
    }

    /**
     * 获取钥匙所属小区
     *
     * @param key 有房屋 ID 即可
     * @return 钥匙所属房屋的上级小区，不含房屋数据
     */
    public VillageBean getVillageByKey(KeyBean key) {
        // The subquery takes the parent_id of the row whose id is key.houseId; if that row is
        // missing or is a village with parent_id null, nothing matches and null is returned.
        VillageBean village = null;
        final String SELECTION = "select * from " + TABLE_VILLAGE +
                " where id =" +
                "(select parent_id from " + TABLE_VILLAGE + " where id = ?)";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, new String[]{String.valueOf(key.houseId)});
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return village;
    }

    /**
     * 将数据库读取的数据转换成小区对象
     */
    private VillageBean cursorToVillageBean(Cursor c) {
        // Village rows reuse b_name and f_name, the columns a house uses for building and floor
        // names, to hold province and city names.
        VillageBean village = new VillageBean();
        village.id = c.getString(c.getColumnIndex("id"));
        village.name = c.getString(c.getColumnIndex("name"));
        village.type = c.getInt(c.getColumnIndex("type"));
        village.address = c.getString(c.getColumnIndex("v_address"));
        village.latitude = c.getFloat(c.getColumnIndex("v_lat"));
        village.longitude = c.getFloat(c.getColumnIndex("v_log"));
        village.provinceName = c.getString(c.getColumnIndex("b_name"));
        village.cityName = c.getString(c.getColumnIndex("f_name"));
        village.contactNumber = c.getString(c.getColumnIndex("v_phone"));
        return village;
    }

    /**
     * 将数据库读取出的数据转换成房屋对象
     */
    private HouseBean cursorToHouseBean(Cursor c) {
        // keyIds gets the raw temp1 string, which is null for a house written without keys;
        // parseKeyIds accepts that.
        HouseBean house = new HouseBean();
        house.id = c.getString(c.getColumnIndex("id"));
        house.name = c.getString(c.getColumnIndex("name"));
        house.keyCount = c.getInt(c.getColumnIndex("key_count"));
        house.buildingId = c.getString(c.getColumnIndex("b_id"));
        house.buildingName = c.getString(c.getColumnIndex("b_name"));
        house.floorId = c.getString(c.getColumnIndex("f_id"));
        house.floorName = c.getString(c.getColumnIndex("f_name"));
        if (c.getInt(c.getColumnIndex("is_admin")) > 0) {
            house.isAdmin = true;
        }
        if (c.getInt(c.getColumnIndex("is_inviting")) > 0) {
            house.isInviting = true;
        }
        house.address = c.getString(c.getColumnIndex("v_address"));
        house.keyIds = c.getString(c.getColumnIndex("temp1"));
        return house;
    }

    /**
     * 根据 ID 删除小区数据
     */
    private int deleteVillageById(String id) {
        // Matches on id alone, so it removes a village or house row with that id alike.
        int count = 0;
        try {
            count = db.delete(TABLE_VILLAGE, "id=?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 删除指定房屋内的指定小区门禁钥匙
     *
     * @param houseId 房屋 ID
     * @param keyId   钥匙 ID
     */
    public void deleteVillageKey(String houseId, String keyId) {
        // Limited to source 3 rows of the given house, so the same key id held as a synced or SDK
        // key, or in another house, is kept.
        final String SQL_DELETE = "delete from " + TABLE_KEY_LIST +
                " where id = ?" +
                " and key_group = ?" +
                " and source = '3'";

        try {
            db.execSQL(SQL_DELETE, new Object[]{String.valueOf(keyId), String.valueOf(houseId)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除 指定房屋 ID 的房屋及其钥匙
     *
     * @param village 房屋所属小区
     * @param id      房屋 ID
     */
    public void deleteHouseWidth(VillageBean village, String id) {

        // 删除房屋
        final String SQL_DELETE_HOUSE = "delete from " + TABLE_VILLAGE +
                " where id = ?";
        // 删除钥匙
        final String SQL_DELETE_KEY = "delete from " + TABLE_KEY_LIST +
                " where key_group = ?";
        // The village row is dropped only when the caller's village.houses has exactly one entry;
        // the database is not checked. That delete, the house row and every key_list row whose
        // key_group is this house id share one transaction, so a failure leaves all of them in
        // place.
        try {
            db.beginTransaction();

            // 判断小区内，如果只有一个房屋时，判断一下，移除小区数据
            if (village.houses.size() == 1) {
                final String SQL_DELETE_VILLAGE = "delete from " + TABLE_VILLAGE +
                        " where id = ?";
                db.execSQL(SQL_DELETE_VILLAGE, new Object[]{String.valueOf(village.id)});
            }
            // 删除房屋
            db.execSQL(SQL_DELETE_HOUSE, new Object[]{String.valueOf(id)});
            // 删除钥匙
            db.execSQL(SQL_DELETE_KEY, new Object[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Builds one ? placeholder per parsed id and binds the ids as arguments; e.g. two ids give
     * where id IN (?,? ). There is no group by, so an id with several rows returns each of them.
     */
    public ArrayList<KeyBean> getKeysByHouseId(String keyIds, boolean showKey) {
        ArrayList<KeyBean> keys = new ArrayList<>();
        List<String> ids = parseKeyIds(keyIds);
        // A null or empty temp1 returns an empty list without querying.
        if (ids.isEmpty()) {
            return keys;
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String SELECTION = "select * from " + TABLE_KEY_LIST + " where id IN" + " (" + placeholders + " )";

        // 判断需要展示在房屋列表中时，仅获取可展示的钥匙
        if (showKey) {
            SELECTION = "select * from " + TABLE_KEY_LIST + " where id IN" + " (" + placeholders + " )"
                    + " and is_show = " + 1;
        }

        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, ids.toArray(new String[ids.size()]));
            while (c.moveToNext()) {
                KeyBean key = cursorToKeyBean(c);
                keys.add(key);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return keys;
    }

    /**
     * Accepts the quoted form written by insertHouseBean or a plain comma list. Quoted "k1", "k2"
     * loses its outer quotes, leaving k1", "k2, which splits on quote-comma-quote with optional
     * spaces into k1 and k2. Plain k1 , k2 splits on commas with optional spaces. Empty pieces are
     * dropped, e.g. a,,b gives a and b.
     */
    private static List<String> parseKeyIds(String keyIds) {
        List<String> ids = new ArrayList<>();
        if (keyIds == null) {
            return ids;
        }
        String s = keyIds.trim();
        String[] parts;
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            parts = s.substring(1, s.length() - 1).split("\"\\s*,\\s*\"", -1);
        } else {
            parts = s.split("\\s*,\\s*");
        }
        for (String part : parts) {
            if (part.length() > 0) {
                ids.add(part);
            }
        }
        return ids;
    }

    /**
     * Changes is_show on every row with this id, whatever its source; getKeys, getKeysByType,
     * getGroupKeysByGroupType and showKey lookups filter on is_show = 1.
     */
    public void setVillageKeyShow(String id, boolean isShow) {
        String SELECTION = "update " + TABLE_KEY_LIST +
                " set is_show = " + (isShow ? 1 : 0) +
                " where id = ?";
        try {
            db.execSQL(SELECTION, new Object[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出时，清除远程钥匙和所有小区数据
     */
    public void logOut() {
        // Removes synced (source 2) and house (source 3) keys plus all villages and houses in one
        // transaction; SDK-paired (source 1) and source 4 keys stay.
        final String DELETE_KEY = "delete from " + TABLE_KEY_LIST + " where source in(3,2)";
        final String DELETE_VILLAGE = "delete from " + TABLE_VILLAGE;
        try {
            db.beginTransaction();

            // 删除远程 小区 数据
            db.execSQL(DELETE_KEY);
            // 删除本地 小区 数据
            db.execSQL(DELETE_VILLAGE);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 在清除本地小区数据前需要清除本地小区 键列表内 远程获取的钥匙
     */
    private void clearLocalData() {
        // Clears house keys (source 3) and all office_info rows while keeping synced and SDK keys;
        // insertVillages calls it first so the new data fully replaces the old.
        final String DELETE_KEY = "delete from " + TABLE_KEY_LIST + " where source = 3";
        final String DELETE_VILLAGE = "delete from " + TABLE_VILLAGE;
        try {
            db.beginTransaction();

            // 删除远程 小区 数据
            db.execSQL(DELETE_KEY);
            // 删除本地 小区 数据
            db.execSQL(DELETE_VILLAGE);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * 根据 组Type 获取 钥匙列表
     */
    public ArrayList<KeyBean> getGroupKeysByGroupType(int groupType) {
        // groupType is compared with group_id, which holds each key's groupId; only visible keys,
        // one row per id, and a failing query returns an empty list rather than null.
        ArrayList<KeyBean> keys = new ArrayList<>();
        String SELECTION = "select * from " + TABLE_KEY_LIST +
                " where group_id=" + groupType + " and is_show = 1 "
                + " group by id";
        Cursor c = null;
        try {
            c = db.rawQuery(SELECTION, null);
            while (c.moveToNext()) {
                KeyBean key = cursorToKeyBean(c);
                keys.add(key);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return keys;
    }


    /**
     * 根据 小区ID,房屋ID 获取的小区信息及房屋信息
     *
     * @param villageId 小区 ID
     * @param houseId   房屋 ID
     */

    public VillageBean getOneHouseVillageByIds(String villageId, String houseId) {
        // Loads the village only if it is top-level and at least one of its houses has is_admin or
        // is_inviting set, then keeps just the requested house: the village's houses list is
        // cleared and refilled with that one house. Returns null when either is not found.
        ArrayList<VillageBean> villages = new ArrayList<>();
        VillageBean result = null;
        final String VILLAGE =
                "select * from " + TABLE_VILLAGE +
                        " where parent_id is null" +
                        " and id=?" +
                        " and id in ( select parent_id from " + TABLE_VILLAGE +
                        " where is_admin = 1 or is_inviting = 1)";
        Cursor c = null;
        try {
            c = db.rawQuery(VILLAGE, new String[]{String.valueOf(villageId)});
            VillageBean village;
            while (c.moveToNext()) {
                village = cursorToVillageBean(c);
                village.houses = getHouseByVillageId(village.id, true);
                villages.add(village);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (int i = 0, N = villages.size(); i < N; i++) {
            VillageBean village = villages.get(i);
            ArrayList<HouseBean> houses = village.houses;
            for (int j = 0, M = houses.size(); j < M; j++) {
                HouseBean houseBean = houses.get(j);
                if (houseBean.id.equals(houseId)) {
                    result = village;
                    result.houses.clear();
                    result.houses.add(houseBean);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 根据房屋ID，获取指定房屋信息
     */
    public HouseBean getHouseById(String id) {
        // Matches any office_info row with this id, village rows included; the last matching row
        // wins, no match returns an empty HouseBean, and null comes back only if the query throws.
        HouseBean houseBean = null;
        final String VILLAGE =
                "select * from " + TABLE_VILLAGE +
                        " where id = ?";
        Cursor c = null;
        try {
            c = db.rawQuery(VILLAGE, new String[]{String.valueOf(id)});
            houseBean = new HouseBean();
            while (c.moveToNext()) {
                houseBean = cursorToHouseBean(c);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return houseBean;
    }

}
