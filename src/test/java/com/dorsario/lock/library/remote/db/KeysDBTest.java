/*
 * Tests KeysDB, which keeps keys from three sources: SDK pairing through insertKeyFromSDK, remote
 * keys through insertRemoteKey and village keys under houses through insertVillages. Keys are
 * built by auth(), whose cipher encrypts a plaintext starting with the lock address, and the tests
 * expect KeysDB to recover the MAC from it. They check that each insert path replaces only its own
 * kind of key, and how the queries filter by type and visibility, sort, count and edit. The
 * singleton database is opened on the host before each test and closed after it.
 */
package com.dorsario.lock.library.remote.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.library.remote.bean.HouseBean;
import com.dorsario.lock.library.remote.bean.KeyBean;
import com.dorsario.lock.library.remote.bean.LockAuth;
import com.dorsario.lock.library.remote.bean.VillageBean;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.library.util.Unit8;
import com.dorsario.lock.library.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeysDBTest {
    private static final String LOCK = LockTestSupport.LOCK;
    private static final String LOCK2 = "BC:14:EF:00:00:02";
    private KeysDB db;

    @Before
    public void setUp() {
        db = KeysDB.getInstance(LockTestSupport.host());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** A 64-hex remote cipher whose plaintext starts with the 12-hex MAC. */
    private static String cipher(String mac12) {
        // 12 hex digits of MAC followed by 52 fixed digits make 64, encrypted below in four
        // 16-digit blocks with Unit8.EncryStrHex under a fixed key.
        String plain = mac12 + "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 64; i += 16) {
            out.append(Unit8.EncryStrHex(plain.substring(i, i + 16), "1986102920120303"));
        }
        return out.toString();
    }

    /** A key whose cipher names the lock BC:14:EF:00:00:<last>. */
    private static LockAuth auth(String id, int type, int authType, String last) {
        LockAuth a = new LockAuth();
        a.id = id;
        a.alias = "n" + id;
        a.type = type;
        a.authType = authType;
        // For example last "0A" gives the plaintext MAC BC14EF00000A, which keyA.mac reads back as
        // BC:14:EF:00:00:0A.
        a.cipher = cipher("BC14EF0000" + last);
        a.isShow = true;
        return a;
    }

    /**
     * An SDK key: the chip id becomes the key id and the category the type, "01" giving 1 and "06"
     * giving 6.
     */
    private static PairLockResponse lock(String mac, String chip, String name, String category) {
        PairLockResponse r = new PairLockResponse();
        r.setLockMacAddress(mac);
        r.setChipId(chip);
        r.setName(name);
        r.setLockCategory(category);
        return r;
    }

    private static HouseBean house(String id, boolean admin, LockAuth... keys) {
        HouseBean h = new HouseBean();
        h.id = id;
        h.name = "house " + id;
        h.isAdmin = admin;
        // keys is the input list; the queries return a house's keys in keyBeanList.
        h.keys.addAll(Arrays.asList(keys));
        return h;
    }

    private static VillageBean village(String id, HouseBean... houses) {
        VillageBean v = new VillageBean();
        v.id = id;
        v.name = "village " + id;
        v.houses.addAll(Arrays.asList(houses));
        return v;
    }

    private static List<String> ids(List<KeyBean> keys) {
        List<String> ids = new ArrayList<>();
        for (KeyBean k : keys) {
            ids.add(k.id);
        }
        return ids;
    }

    /** The IDs in sorted order, duplicates kept. */
    private static List<String> sorted(List<KeyBean> keys) {
        // Sorted because these queries' order is not what is checked.
        List<String> ids = ids(keys);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void refreshUpdatesInsertsAndDeletesOnlyRemoteKeys() {
        // One key of each source before the refresh: SDK key S, village key K and remote keys A, B
        // and C.
        db.insertKeyFromSDK(lock(LOCK, "S", "sdk", "01"));
        db.insertVillages(Arrays.asList(village("V", house("H", false, auth("K", 1, 0, "0B")))));
        db.insertRemoteKey(Arrays.asList(
                auth("A", 96, 1, "0A"), auth("B", 1, 1, "0B"), auth("C", 1, 1, "0C")));
        // A local rename that the refresh below must keep.
        db.updateKeyName("A", "mine");

        LockAuth a = auth("A", 96, 1, "0A");
        a.endTime = 99;
        LockAuth b = auth("B", 1, 2, "0B");
        b.alias = "B again";
        LockAuth d = auth("D", 96, 1, "0D");
        // The second refresh: A keeps auth type 1, B changes from 1 to 2, C is left out and D is
        // new.
        db.insertRemoteKey(Arrays.asList(a, b, d));

        // Same auth type: updated in place, the user's name stays; type above 90 keeps the decoded cipher.
        KeyBean keyA = db.getKeyById("A");
        assertEquals("mine", keyA.name);
        assertEquals(99, keyA.endTime);
        assertEquals("BC:14:EF:00:00:0A", keyA.mac);
        // A is type 96, above 90, so its cipher is stored after Utils.decodeCipher.
        assertEquals(Utils.decodeCipher(a.cipher), keyA.cipher);
        // Auth type changed: a new row with the new name.
        KeyBean keyB = db.getKeyById("B");
        assertEquals(2, keyB.authType);
        assertEquals("B again", keyB.name);
        // B is type 1, so its cipher is stored as sent.
        assertEquals(b.cipher, keyB.cipher);
        // New key of type above 90: decoded cipher stored, MAC still resolved from it.
        KeyBean keyD = db.getKeyById("D");
        assertEquals(Utils.decodeCipher(d.cipher), keyD.cipher);
        assertFalse(d.cipher.equals(keyD.cipher));
        assertEquals("BC:14:EF:00:00:0D", keyD.mac);
        // No longer sent: gone; SDK and village keys untouched.
        assertNull(db.getKeyById("C"));
        // The SDK key S and the village key K survive the refresh.
        assertTrue(db.getKeyByMac(LOCK).isTerminusKey);
        assertEquals("H", db.getKeyById("K").houseId);
        assertEquals(Arrays.asList("A", "B", "D", "K", "S"), sorted(db.getKeys()));
        // A, B, D, K and S: five keys.
        assertEquals(5, db.getKeysCount());
    }

    @Test
    public void sdkKeyIsInsertedAndReplacedOnRepairing() {
        // Category "01" gives type 1, and the SDK key is flagged as Terminus, BLE and shown.
        db.insertKeyFromSDK(lock(LOCK, "chip1", "Door", "01"));
        KeyBean key = db.getKeyByMac(LOCK);
        assertEquals("chip1", key.id);
        assertEquals("Door", key.name);
        assertEquals(1, key.type);
        assertTrue(key.isTerminusKey && key.isBLEDevice && key.isShow);

        // Pairing the same address again with chip2 replaces the chip1 row, so one key remains.
        db.insertKeyFromSDK(lock(LOCK, "chip2", "Door 2", "06"));
        assertEquals("chip2", db.getKeyByMac(LOCK).id);
        assertEquals(6, db.getKeyByMac(LOCK).type);
        assertNull(db.getKeyById("chip1"));
        assertEquals(1, db.getKeysCount());
    }

    @Test
    public void queriesFilterSortAndEdit() throws InterruptedException {
        LockAuth att = auth("ATT", 97, 0, "0E");
        // ATT needs check-in and is hidden.
        att.isNeedCheckIn = true;
        att.isShow = false;
        // The attendance key serves two houses: two rows, one key.
        db.insertVillages(Arrays.asList(village("V", house("H", false, att), house("H2", false, att))));
        db.insertRemoteKey(Arrays.asList(
                auth("R1", 1, 1, "11"), auth("R95", 95, 1, "12"), auth("R96", 96, 1, "13")));
        // The 3 ms sleeps give each insert a later time, so newest-first order is fixed.
        Thread.sleep(3);
        db.insertKeyFromSDK(lock(LOCK, "S1", "one", "00"));
        Thread.sleep(3);
        db.insertKeyFromSDK(lock(LOCK2, "S2", "two", "06"));

        // Type below 95, newest first.
        List<String> local = ids(db.getLocalKeys());
        // Types below 95 are R1 (1), S1 (0) and S2 (6), newest first; ATT (97), R95 and R96 are
        // left out.
        assertEquals(Arrays.asList("S2", "S1", "R1"), local);
        Thread.sleep(3);
        // Returns the one row changed, and S1 moves to the front.
        assertEquals(1, db.updateKeyLastTime("S1"));
        assertEquals("S1", db.getLocalKeys().get(0).id);

        // The expected set leaves out R1 and R95 and includes the hidden ATT.
        assertEquals(Arrays.asList("ATT", "R96", "S1", "S2"), sorted(db.getLocalPromptKeys()));
        // Only R95, type 95, counts as remote here.
        assertEquals(Arrays.asList("R95"), ids(db.getRemoteKeys()));
        // Hidden keys are left out of getKeys and getKeysByType but still counted.
        assertEquals(Arrays.asList("R1", "R95", "R96", "S1", "S2"), sorted(db.getKeys()));
        // Types 0, 96 and 97 match S1 and R96; ATT is type 97 but hidden.
        assertEquals(Arrays.asList("R96", "S1"), sorted(db.getKeysByType(0, 96, 97)));
        // With no type given the result is null.
        assertNull(db.getKeysByType());
        // ATT counts once over its two rows: ATT, R1, R95, R96, S1 and S2 make 6.
        assertEquals(6, db.getKeysCount());

        // ATT is the check-in key, and its village is V.
        assertEquals(Arrays.asList("ATT"), ids(db.getAttendanceKeys()));
        assertEquals("V", db.getAttendanceVillage().id);

        assertEquals("S1", db.getKeyByMac(LOCK).id);
        // R96's MAC comes from the last digits "13" in its cipher.
        assertEquals("BC:14:EF:00:00:13", db.getKeyById("R96").mac);
        assertEquals(1, db.updateKeyName("S1", "front"));
        assertEquals("front", db.getKeyById("S1").name);
        // The deletes return the rows removed; 6 keys less R1 and S2 leave 4.
        assertEquals(1, db.deleteKey("R1"));
        assertNull(db.getKeyById("R1"));
        assertEquals(1, db.deleteKeyByMac(LOCK2));
        assertNull(db.getKeyByMac(LOCK2));
        assertEquals(4, db.getKeysCount());
    }

    @Test
    public void villagesHousesAndTheirKeys() {
        // An earlier village list, which the insert below replaces.
        db.insertVillages(Arrays.asList(village("OLD", house("HO", true, auth("KO", 1, 0, "20")))));
        LockAuth k1 = auth("K1", 96, 0, "21");
        // Returns a positive number once rows are written.
        assertTrue(db.insertVillages(Arrays.asList(
                village("V1", house("H1", true, k1, auth("K2", 1, 0, "22")),
                        house("H2", false, auth("K3", 1, 0, "23"))),
                village("V2", house("H3", false)))) > 0);

        // A new list replaces the old villages and their keys.
        assertNull(db.getKeyById("KO"));
        // Villages with their houses, but no keys loaded into keyBeanList.
        List<VillageBean> plain = db.getVillagesWithoutKeys();
        assertEquals(2, plain.size());
        assertEquals("V1", plain.get(0).id);
        assertEquals(2, plain.get(0).houses.size());
        assertTrue(plain.get(0).houses.get(0).keyBeanList.isEmpty());
        // Village keys of type 96 are stored decoded, like remote ones.
        assertEquals(Utils.decodeCipher(k1.cipher), db.getKeyById("K1").cipher);

        // Managed villages: those with a house the user administers or invites to.
        List<VillageBean> mine = db.getMyVillages();
        assertEquals(1, mine.size());
        assertEquals("V1", mine.get(0).id);

        // Hiding K2 leaves K1 in the default list and in keyCount; passing false returns hidden
        // keys too.
        db.setVillageKeyShow("K2", false);
        HouseBean shown = db.getVillagesWithHouses().get(0).houses.get(0);
        assertEquals(Arrays.asList("K1"), ids(shown.keyBeanList));
        assertEquals(1, shown.keyCount);
        HouseBean all = db.getVillagesWithHouses(false).get(0).houses.get(0);
        assertEquals(Arrays.asList("K1", "K2"), sorted(all.keyBeanList));
        // Houses of V1 in order H1, H2, with H2 holding K3.
        List<HouseBean> houses = db.getHouseByVillageId("V1", false);
        assertEquals(Arrays.asList("H1", "H2"), Arrays.asList(houses.get(0).id, houses.get(1).id));
        assertEquals(Arrays.asList("K3"), ids(houses.get(1).keyBeanList));

        assertEquals("V1", db.getVillageByKey(db.getKeyById("K3")).id);
        // The village comes back narrowed to the one requested house.
        VillageBean one = db.getOneHouseVillageByIds("V1", "H2");
        assertEquals(1, one.houses.size());
        assertEquals("H2", one.houses.get(0).id);
        // A house before the village's last one.
        one = db.getOneHouseVillageByIds("V1", "H1");
        assertEquals("V1", one.id);
        assertEquals(1, one.houses.size());
        assertEquals("H1", one.houses.get(0).id);
        // H3 has no keys, and V1 has no house H3: both give null.
        assertNull(db.getOneHouseVillageByIds("V2", "H3"));
        assertNull(db.getOneHouseVillageByIds("V1", "H3"));
        assertEquals("house H1", db.getHouseById("H1").name);
        // An unknown house gives a bean with a null id, not null.
        assertNull(db.getHouseById("none").id);

        // Removing a key touches only that house's village key.
        db.deleteVillageKey("H2", "K1");
        assertEquals("K1", db.getKeyById("K1").id);
        db.deleteVillageKey("H1", "K1");
        assertNull(db.getKeyById("K1"));
        assertEquals("K2", db.getKeyById("K2").id);

        // Removing a house takes its keys; the village goes with its last house.
        db.deleteHouseWidth(plain.get(0), "H2");
        assertNull(db.getKeyById("K3"));
        List<HouseBean> left = db.getHouseByVillageId("V1", false);
        assertEquals(1, left.size());
        assertEquals("H1", left.get(0).id);
        // H3 is V2's only house, so V2 goes too, leaving one village.
        db.deleteHouseWidth(plain.get(1), "H3");
        assertEquals(1, db.getVillagesWithoutKeys().size());
    }

    @Test
    public void logOutKeepsOnlySdkKeys() {
        db.insertKeyFromSDK(lock(LOCK, "S", "sdk", "01"));
        db.insertRemoteKey(Arrays.asList(auth("R", 1, 1, "31")));
        db.insertVillages(Arrays.asList(village("V", house("H", true, auth("K", 1, 0, "32")))));
        assertEquals(3, db.getKeysCount());

        // Logging out drops the remote key R and village key K with the villages and houses; only
        // the SDK key S remains.
        db.logOut();
        assertEquals(Arrays.asList("S"), ids(db.getKeys()));
        assertTrue(db.getVillagesWithoutKeys().isEmpty());
        assertTrue(db.getHouseByVillageId("V", false).isEmpty());
    }
}
