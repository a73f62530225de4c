/*
 * Exercises TerminusKeysDB, the store of paired lock keys in terminuskeys.db, and the key log in
 * KeyReportDB fed through ReportManager. Keys are built by key() and written with insertKeyBean,
 * then read back through TerminusKeysDB; some tests open the file raw to check the encrypted pwd
 * and indexkey columns and the isadmin flag. The upgrade tests build an older database file by
 * hand, with rows whose secrets are encrypted under OLD_KEY through Unit8, and check that opening
 * TerminusKeysDB keeps or rebuilds its keys. A and B are two lock addresses whose rows sort as A
 * then B.
 */
package com.dorsario.lock.library.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.library.R;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.report.DbKeyLogReporter;
import com.dorsario.lock.library.report.ReportManager;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.Unit8;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminusKeysDBTest {
    private static final String A = "BC:14:EF:00:00:01", B = "BC:14:EF:00:00:02";
    /** A user id and its key as digits (hex digit n becomes n % 9, 0 stays 0). */
    private static final String UID = "0123456789ABCDEF01234567", UID_KEY = "0123456780123456";
    /** The old key: adapter address 00:11:22:AA:BB:CC + "0000" as digits. */
    private static final String OLD_KEY = "0011221122330000";
    /**
     * The host application from LockTestSupport; each test opens the singletons with it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = LockTestSupport.host();
    }

    /**
     * authId may differ from the UUID: in these tests a key whose authId equals UID is stored with
     * isadmin "01" and the other with "00".
     */
    private static PairLockResponse key(String mac, String authId, String category, String secret) {
        PairLockResponse r = new PairLockResponse();
        r.setLockMacAddress(mac);
        r.setUUID(UID);
        r.setAuthId(authId);
        r.setChipId("0102030405060708090A0B0C");
        r.setSecret(secret);
        // A four-digit index, read back as the six digits "001234".
        r.setMacAddressIndex("1234");
        r.setLockType("001");
        r.setLockCategory(category);
        r.setAuthCount(5);
        r.setLocalAuthCount(7);
        return r;
    }

    /**
     * Inserts through the singleton and returns it so a test can keep querying the same store.
     */
    private TerminusKeysDB store(String mac, String name, String category, String secret) {
        TerminusKeysDB db = TerminusKeysDB.getInstance(app);
        db.insertKeyBean(name, key(mac, UID, category, secret));
        return db;
    }

    @Test
    public void keepsKeys() {
        TerminusKeysDB db = store(A, "Front", "6", "123456");
        // Gate has category 9, which getKeysByType(9) below picks out.
        db.insertKeyBean("Gate", key(B, "AAAAAAAAAAAAAAAAAAAAAAAA", "9", "654321"));
        PairLockResponse k = db.getKeyBean(A);
        // the 4-digit index comes back as the 6 digits the ciphers use
        assertEquals(Arrays.asList("Front", "123456", "001234", "0102030405060708090A0B0C", UID, UID, "001", 6, 5, 7),
                Arrays.asList(k.getName(), k.getSecret(), k.getMacAddressIndex(), k.getChipId(), k.getAuthId(),
                        k.getUUID(), k.getLockType(), k.getLockCategory(), k.getAuthCount(), k.getLocalAuthCount()));
        // The list and the count agree on two keys.
        assertEquals(2, db.getKeyBeans().size());
        assertEquals(2, db.getKeyBeanCount());
        List<PairLockResponse> gates = db.getKeysByType(9);
        assertEquals(1, gates.size());
        assertEquals("654321", gates.get(0).getSecret());
        // Each update is keyed by lock address and is read back through getKeyBean.
        db.updateKeyNameByLockAddress(A, "Back");
        db.updateKeyPasswordByLockAddress(A, "111111");
        db.updateLocalAuthorTimesByLockAddress(A, 9);
        k = db.getKeyBean(A);
        assertEquals(Arrays.asList("Back", "111111", 9), Arrays.asList(k.getName(), k.getSecret(), k.getLocalAuthCount()));
        // Deleting A leaves only Gate, so the count drops to 1.
        db.deleteKeyBean(A);
        assertNull(db.getKeyBean(A));
        assertEquals(1, db.getKeyBeanCount());
        db.deleteAllKeyBeans();
        assertTrue(db.getKeyBeans().isEmpty());
    }

    @Test
    public void storesSecretsEncryptedUnderTheUserIdAndMarksTheAdmin() {
        TerminusKeysDB db = store(A, "Front", "6", "123456");
        db.insertKeyBean("Gate", key(B, "AAAAAAAAAAAAAAAAAAAAAAAA", "9", "654321"));
        // Opened read-only so the stored column values can be seen as written.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("terminuskeys.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = raw.rawQuery("SELECT pwd, indexkey, isadmin FROM commonkeys ORDER BY _id", null);
        assertTrue(c.moveToFirst());
        // Neither the secret nor the index is stored in plain text.
        assertFalse(c.getString(0).startsWith("123456") || c.getString(1).startsWith("001234"));
        // Decrypting with UID_KEY gives the value padded with zeros to 16 digits: "123456" becomes
        // "1234560000000000" and "001234" becomes "0012340000000000".
        assertEquals("1234560000000000", Unit8.DecryStrHex(c.getString(0), UID_KEY));
        assertEquals("0012340000000000", Unit8.DecryStrHex(c.getString(1), UID_KEY));
        // Rows come ordered by _id: A first with "01", then B with "00".
        assertEquals("01", c.getString(2));
        assertTrue(c.moveToNext());
        assertEquals("00", c.getString(2));
        c.close();
        raw.close();
    }

    @Test
    public void repairingReplacesTheKeyAndBadSecretsChangeNothing() {
        TerminusKeysDB db = store(A, "Old", "6", "123456");
        // Pairing A again replaces its key, so the count stays at 1.
        store(A, "New", "6", "654321");
        assertEquals(1, db.getKeyBeanCount());
        // A null secret, five digits, seven digits or a space are refused with a RuntimeException,
        // both on insert and on update.
        for (String bad : new String[]{null, "12345", "1234567", "12 456"}) {
            assertThrows(RuntimeException.class, () -> store(A, "Bad", "6", bad));
            assertThrows(RuntimeException.class, () -> db.updateKeyPasswordByLockAddress(A, bad));
        }
        // An index of three digits is refused as well.
        PairLockResponse shortIndex = key(A, UID, "6", "111111");
        shortIndex.setMacAddressIndex("123");
        assertThrows(RuntimeException.class, () -> db.insertKeyBean("Bad", shortIndex));
        // After all the refused writes A still holds the second pairing's name and secret.
        PairLockResponse k = db.getKeyBean(A);
        assertEquals(Arrays.asList("New", "654321"), Arrays.asList(k.getName(), k.getSecret()));
    }

    @Test
    public void keysByTypeMatchAnyGivenCategory() {
        TerminusKeysDB db = store(A, "Home", "0", "123456");
        store(B, "Gate", "9", "654321");
        // With no category given the result is null, not an empty list.
        assertNull(db.getKeysByType());
        // Several categories match any of them: Home (0) and Gate (9) both come back.
        assertEquals(2, db.getKeysByType(9, 0).size());
        assertTrue(db.getKeysByType(13).isEmpty());
    }

    /**
     * Writes the commonkeys table from the app's create SQL into the given file and sets its
     * version, so the helper sees an older schema on open.
     */
    private SQLiteDatabase oldDatabase(File file, int version) {
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(app.getString(R.string.create_table_commonkeys));
        old.setVersion(version);
        return old;
    }

    /** A row as old versions wrote it: secrets encrypted under the adapter address. */
    private void oldKey(SQLiteDatabase old, String mac, String secret, String index, String uid) {
        // Secrets are padded with ten zeros to 16 digits and encrypted under OLD_KEY; uid may be
        // null.
        old.execSQL(app.getString(R.string.insert_table_commonkeys), new Object[]{mac, "Old", "0102030405060708090A0B0C",
                uid, 90, 6, "01", Unit8.EncryStrHex(secret + "0000000000", OLD_KEY), 5, 5,
                Unit8.EncryStrHex(index + "0000000000", OLD_KEY), "001", uid});
    }

    @Test
    public void versionFourDatabaseUpgradesWithItsSecrets() {
        // A version 4 file that already has a key_report table.
        SQLiteDatabase old = oldDatabase(app.getDatabasePath("terminuskeys.db"), 4);
        old.execSQL("CREATE TABLE key_report (r_id INTEGER PRIMARY KEY, r_data TEXT)");
        oldKey(old, A, "123456", "001234", UID);
        // B has no user id, so its UUID is derived on upgrade as the comment below says.
        oldKey(old, B, "654321", "004321", null);
        old.close();
        // Opening the singleton upgrades the file; both keys' secrets and indexes decrypt back to
        // their plain values.
        TerminusKeysDB db = TerminusKeysDB.getInstance(app);
        PairLockResponse a = db.getKeyBean(A), b = db.getKeyBean(B);
        // a key without a user id gets the adapter address + zeros
        assertEquals(Arrays.asList("123456", "001234", UID, "654321", "004321", "001122AABBCC000000000000"),
                Arrays.asList(a.getSecret(), a.getMacAddressIndex(), a.getUUID(), b.getSecret(),
                        b.getMacAddressIndex(), b.getUUID()));
        // The key_report table of the old file still takes and returns a log written after the
        // upgrade.
        report(new DBKeyLogBean(1, 0, "a"));
        assertEquals("a", data(KeyReportDB.getInstance(app).getRecordsByTime()));
    }

    @Test
    public void olderDatabaseIsRebuiltFromTheLegacyFile() {
        // Storage is marked mounted so the helper's legacy path can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The legacy file, version 1, holds only B.
        File legacy = new File(new TerminusKeysDbHelper(app).getDatabasePath(), "terminuskeys.db");
        SQLiteDatabase old = oldDatabase(legacy, 1);
        oldKey(old, B, "654321", "004321", null);
        old.close();
        // The app's own file, version 3, holds only A.
        old = oldDatabase(app.getDatabasePath("terminuskeys.db"), 3);
        oldKey(old, A, "123456", "001234", UID);
        old.close();
        TerminusKeysDB db = TerminusKeysDB.getInstance(app);
        // A is gone and B is read from the legacy file, which is deleted afterwards: the version 3
        // file was rebuilt from it.
        assertNull(db.getKeyBean(A));
        assertEquals(Arrays.asList("654321", "004321"),
                Arrays.asList(db.getKeyBean(B).getSecret(), db.getKeyBean(B).getMacAddressIndex()));
        assertFalse(legacy.exists());
    }

    /**
     * Registers DbKeyLogReporter for DBKeyLogBean before reporting; beans of other classes are
     * passed to report too.
     */
    private void report(Object... beans) {
        ReportManager manager = ReportManager.getInstance(app);
        manager.addReporter(DBKeyLogBean.class, new DbKeyLogReporter(app));
        for (Object bean : beans) {
            manager.report(bean);
        }
    }

    /**
     * Joins each record's data in list order, so order can be checked as one string.
     */
    private static String data(List<DBKeyLogBean> records) {
        StringBuilder s = new StringBuilder();
        for (DBKeyLogBean r : records) {
            s.append(r.data);
        }
        return s.toString();
    }

    @Test
    public void opensOnADeviceWithoutBluetooth() {
        // Opening without a Bluetooth adapter still succeeds, with no keys.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(0, TerminusKeysDB.getInstance(app).getKeyBeanCount());
    }

    @Test
    public void savesReportedKeyLogs() {
        // createTime 300, 100, 200 and result 2, 3, 1 for a, b, c, inserted in that order.
        report(new DBKeyLogBean(300, 2, "a"), new DBKeyLogBean(100, 3, "b"), new DBKeyLogBean(200, 1, "c"));
        KeyReportDB logs = KeyReportDB.getInstance(app);
        List<DBKeyLogBean> latest = logs.getLatestRecords(2);
        // The latest records are the last inserted first, c then b, not the largest createTime
        // (that would be a).
        assertEquals("cb", data(latest));
        assertEquals(Arrays.asList(200L, 1), Arrays.asList(latest.get(0).createTime, latest.get(0).result));
        // By time is ascending createTime, 100, 200, 300: "bca"; by result is descending result,
        // 3, 2, 1: "bac".
        assertEquals("bca", data(logs.getRecordsByTime()));
        assertEquals("bac", data(logs.getRecordsByResult()));
        // Deleting the two records leaves only a.
        logs.deleteRecords(latest);
        assertEquals("a", data(logs.getLatestRecords(5)));
    }

    @Test
    public void keyLogIgnoresOtherBeansAndEmptyDeletes() {
        // The string is not a DBKeyLogBean, so only "a" reaches the log.
        report(new DBKeyLogBean(1, 0, "a"), "not a key log");
        KeyReportDB logs = KeyReportDB.getInstance(app);
        // A null list and an empty list both delete nothing.
        logs.deleteRecords(null);
        logs.deleteRecords(new ArrayList<DBKeyLogBean>());
        assertEquals("a", data(logs.getRecordsByTime()));
    }
}
