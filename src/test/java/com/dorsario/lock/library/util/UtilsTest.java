/*
 * Robolectric tests of Utils against a key saved in TerminusKeysDB. store() writes a paired key
 * for LOCK with chosen counters, and the tests then ask Utils for one-time and permanent
 * passwords, encrypted key blocks and device and name classifications. Each test checks the
 * returned text and, for passwords, the count written back to the database. Encrypted output is
 * checked by decrypting it block by block with Unit8.DecryStrHex. Utils looks the key up by LOCK,
 * so a later store() call sets the counts that the next Utils call reads, letting one test step
 * through several settings in order.
 */
package com.dorsario.lock.library.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.response.PairLockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * UID is the 24-character UUID stored with the key; it reappears whole in the empower
     * plaintext after the 12-character address.
     */
    private static final String LOCK = LockTestSupport.LOCK, UID = "0123456789ABCDEF01234567";
    /**
     * Block key that the remote and empower ciphers are decrypted with in ciphersCarryTheKey; the
     * auto-lock data uses a different key built from the secret.
     */
    private static final String DES_KEY = "1986102920120303";
    private Application app;

    @Before
    public void setUp() {
        app = LockTestSupport.host();
    }

    /** The lock's key: secret 123456, index 1234, chip id 01..0C, auth id 01 x6 then zeros, category 6. */
    private TerminusKeysDB store(int localAuthCount, int authCount) {
        // Only the two counters vary between calls, so every expected password here comes from the
        // same secret, index, chip id and auth id.
        PairLockResponse r = new PairLockResponse(LOCK);
        r.setUUID(UID);
        r.setAuthId("010101010101000000000000");
        r.setChipId("0102030405060708090A0B0C");
        r.setSecret("123456");
        r.setMacAddressIndex("1234");
        r.setLockType("001");
        r.setLockCategory("6");
        r.setAuthCount(authCount);
        r.setLocalAuthCount(localAuthCount);
        // Utils finds this key by LOCK, so calling store() again sets the counts that the next
        // Utils call reads.
        TerminusKeysDB db = TerminusKeysDB.getInstance(app);
        db.insertKeyBean("Front", r);
        return db;
    }

    /**
     * Fails unless the call returns 0, then hands back the password from out[0]; out[1] stays in
     * the array for the caller to check.
     */
    private String oneTime(String[] out) {
        assertEquals(0, Utils.getOneTimeAuthorzationString(app, LOCK, out));
        return out[0];
    }

    /**
     * DecryStrHex takes one 16-character hex block, so the cipher is cut into such blocks and the
     * plaintexts are joined in order; a length that is not a multiple of 16 makes substring throw.
     */
    private static String decrypt(String cipher, String key) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cipher.length(); i += 16) {
            s.append(Unit8.DecryStrHex(cipher.substring(i, i + 16), key));
        }
        return s.toString();
    }

    /**
     * A simulated device at LOCK whose shadow reports the given name; null gives a device with no
     * name.
     */
    private static BluetoothDevice named(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void makesOneTimePassword() {
        TerminusKeysDB db = store(0, 0);
        String[] out = new String[2];
        // count max(0, 3) + 1 = 4 turns the chip id right by 4 (09 0A 0B 0C 01 02), plus the auth id's 01s
        assertEquals("2   4   6   8   7   0   0   0   4   2   ", oneTime(out));
        assertEquals("10", out[1]);
        // The count used, 4, is saved back as the key's local auth count.
        assertEquals(4, db.getKeyBean(LOCK).getLocalAuthCount());
    }

    @Test
    public void oneTimePasswordWritesTwoAndThreeDigitCounts() {
        String[] out = new String[2];
        store(11, 5);
        // By the rule in makesOneTimePassword, local count 11 gives count 12, a two-digit field;
        // local count 120 below gives 121, three digits.
        assertEquals("3   5   7   0   2   4   0   1   2   4   ", oneTime(out));
        store(120, 115);
        assertEquals("5   4   6   8   1   3   1   2   1   6   ", oneTime(out));
    }

    @Test
    public void authorisationRefusedAtItsLimits() {
        String[] out = new String[2];
        // A one-slot output array is refused with -1; with no key stored yet the call gives -2 and
        // the permanent password is null.
        assertEquals(-1, Utils.getOneTimeAuthorzationString(app, LOCK, new String[1]));
        assertEquals(-2, Utils.getOneTimeAuthorzationString(app, LOCK, out));
        assertNull(Utils.getPermanentAuthorzationString(app, LOCK));
        TerminusKeysDB db = store(255, 250);
        // Local count 255 with auth count 250 is refused with -3.
        assertEquals(-3, Utils.getOneTimeAuthorzationString(app, LOCK, out));
        store(15, 5);
        // Local count 15 with auth count 5 gives -4, and the refused call leaves the stored count
        // at 15.
        assertEquals(-4, Utils.getOneTimeAuthorzationString(app, LOCK, out));
        assertEquals(15, db.getKeyBean(LOCK).getLocalAuthCount());
        // Local count 14 with auth count 5 still succeeds; it saves 15, the count refused above,
        // and writes 1 to out[1].
        store(14, 5);
        oneTime(out);
        assertEquals("1", out[1]);
        assertEquals(15, db.getKeyBean(LOCK).getLocalAuthCount());
    }

    @Test
    public void makesPermanentPassword() {
        TerminusKeysDB db = store(0, 0);
        assertEquals("2   4   6   8   1   3   ", Utils.getPermanentAuthorzationString(app, LOCK));
        // Making the permanent password leaves the stored local count at 0.
        assertEquals(0, db.getKeyBean(LOCK).getLocalAuthCount());
    }

    @Test
    public void ciphersCarryTheKey() throws Exception {
        store(0, 0);
        String mac = "BC14EF000001", remote = Utils.getCipherTxtForRemote(app, LOCK);
        // The remote plaintext starts with the lock address as 12 hex digits and carries the
        // secret 123456 and index 1234 inside fixed fields.
        assertEquals(mac + "0001800112349876ACBD888800000000123456001234" + "00000000", decrypt(remote, DES_KEY));
        // resolveRemoteCipher reads the lock address back out of the remote cipher.
        assertEquals(LOCK, Utils.resolveRemoteCipher(remote).getmLockAddress());
        String empower = Utils.getCipherTxtForEmpower(app, LOCK), plain = decrypt(empower, DES_KEY);
        // The first 50 empower characters are 12 of address and 24 of UID, then secret 123456,
        // index 1234 widened to 001234, and category 6 as 06.
        assertEquals(mac + UID + "123456001234" + "06", plain.substring(0, 50));
        // Characters 50 to 59 are a yyMMddHHmm time stamp, accepted if it is within two minutes of
        // now.
        long at = new SimpleDateFormat("yyMMddHHmm").parse(plain.substring(50, 60)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - at) < 120_000);
        assertEquals("0000", plain.substring(60));
        // decodeCipher re-encrypts a shorter record: address and UID (characters 0 to 35), then
        // characters 44 to 55, which are 1234, 06 and the yyMMdd date, then 16 zeros.
        assertEquals(plain.substring(0, 36) + plain.substring(44, 56) + "0000000000000000",
                decrypt(Utils.decodeCipher(empower), DES_KEY));
        // an afternoon hour, which a 12-hour clock would get wrong
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts the default zone so that local time reads hour 15: at 03 UTC the zone becomes
        // GMT+12, and at 20 UTC it becomes GMT-5.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour)));
        String auto = Utils.getUpgradAutoLockData(app, LOCK, true);
        // Formatted after the shift, so it uses the same zone as Utils.
        String hour = new SimpleDateFormat("yyMMddHH").format(new Date());
        // The first 48 characters are three blocks under the secret 123456 repeated to 16
        // characters; the plaintext holds the yyMMddHH hour twice.
        assertEquals("9123456000000000" + hour + "000000000" + hour + "0000007", decrypt(auto.substring(0, 48), "1234561234561234"));
        // The last 16 characters stay unencrypted and differ with the flag: FF for true, 20 for
        // false.
        assertEquals("0000FF0000000000", auto.substring(48));
        assertEquals("0000200000000000", Utils.getUpgradAutoLockData(app, LOCK, false).substring(48));
        // setDefault(null) restores the JVM's own default zone for later tests.
        TimeZone.setDefault(null);
    }

    @Test
    public void malformedCiphersAreRefused() {
        String zeros = "0000000000000000000000000000000000000000000000000000000000000000";
        // Covers a missing value, lengths either side of 64, and a 64-character string with a
        // non-hex character; both methods must refuse each one.
        for (String bad : new String[]{null, "", zeros.substring(1), zeros.substring(1) + " ", zeros + "0"}) {
            assertThrows(IllegalArgumentException.class, () -> Utils.resolveRemoteCipher(bad));
            // decodeCipher is held only to some RuntimeException, not to a specific type.
            assertThrows(RuntimeException.class, () -> Utils.decodeCipher(bad));
        }
    }

    @Test
    public void classifiesDevicesAndNames() {
        // One passing example per classifier; the tests below probe the edges of each rule.
        assertTrue(Utils.isBLEDevice(app, LOCK));
        assertTrue(Utils.isTerminusDevice(app, "80:00:00:00:00:01"));
        assertTrue(Utils.isShuoldShow("600J_0001"));
        assertTrue(Utils.isVillageDoor(named("MJ1_0001"), app));
        assertTrue(Utils.isJZQDoor(named("TSLc0001"), app));
        assertEquals("F-600K-C6010", Utils.getKeyTypeOrName("101", true, app));
        assertEquals("600J", Utils.getKeyTypeOrName("101", false, app));
        assertEquals("Community door", Utils.getKeyCategoryName("6", app));
        assertEquals("0001", Utils.getPairDefaultName(LOCK));
        // Info is 0##### followed by ten characters; an 11-digit number keeps its last ten.
        assertEquals("0#####3812345678", Utils.getInfo(app, "13812345678"));
    }

    @Test
    public void recognisesLockAddressesByPrefix() {
        // The 000CBF and 3481F4 prefixes match with or without colons; 8CDE52 and the empty string
        // are not BLE.
        assertTrue(Utils.isBLEDevice(app, "00:0C:BF:01:02:03"));
        assertTrue(Utils.isBLEDevice(app, "3481F4010203"));
        assertFalse(Utils.isBLEDevice(app, "8C:DE:52:01:02:03"));
        assertFalse(Utils.isBLEDevice(app, ""));
        // Terminus covers 8CDE52, 7C and 3481F4 addresses in either form; 8CDE53 and null are
        // refused.
        for (String a : new String[]{"8C:DE:52:01:02:03", "7C:01:02:03:04:05", "34:81:F4:01:02:03", "3481F4010203"}) {
            assertTrue(a, Utils.isTerminusDevice(app, a));
        }
        assertFalse(Utils.isTerminusDevice(app, "8C:DE:53:01:02:03"));
        assertFalse(Utils.isTerminusDevice(app, null));
    }

    @Test
    public void hidesNetworkAndConcentratorLocks() {
        // A name is hidden when it contains MVJ or TSLc anywhere; other names, and null, are
        // shown.
        assertFalse(Utils.isShuoldShow("MVJ_0001"));
        assertFalse(Utils.isShuoldShow("A_TSLc_01"));
        assertTrue(Utils.isShuoldShow("AV"));
        assertTrue(Utils.isShuoldShow(null));
    }

    @Test
    public void nameKeywordsIgnoreCaseAndNeedAName() {
        // Keywords match regardless of case and position, so lower-case names such as x600dx and
        // mamc01 still count.
        assertTrue(Utils.isFamilyDoor(named("x600dx"), app));
        assertTrue(Utils.isCompanyDoor(named("mamc01"), app));
        assertTrue(Utils.isDSDoor(named("DS1_01"), app));
        assertTrue(Utils.isPublicVillageDoor(named("vtlx01"), app));
        assertTrue(Utils.isHotelQDoor(named("616K"), app));
        assertTrue(Utils.isElevatorInDoor(named("TK2_01"), app));
        assertTrue(Utils.isTalkDoor(named("2011"), app));
        // MJ4 is not a village keyword, and a device with no name is refused rather than throwing.
        assertFalse(Utils.isVillageDoor(named("MJ4_01"), app));
        assertFalse(Utils.isJZQDoor(named(null), app));
    }

    @Test
    public void unknownTypesAndLetterCategories() {
        // An unknown type code gives None in both the model form and the short-name form.
        assertEquals("None", Utils.getKeyTypeOrName("999", true, app));
        assertEquals("None", Utils.getKeyTypeOrName("999", false, app));
        // Category codes d and 0D both give Hotel door; g gives Home door.
        assertEquals("Hotel door", Utils.getKeyCategoryName("d", app));
        assertEquals("Hotel door", Utils.getKeyCategoryName("0D", app));
        assertEquals("Home door", Utils.getKeyCategoryName("g", app));
        assertEquals("Unknown type", Utils.getKeyCategoryName("99", app));
        // With the BluetoothGatt tag loggable at DEBUG, an unknown category comes back as its raw
        // code instead of Unknown type.
        ShadowLog.setLoggable("BluetoothGatt", Log.DEBUG);
        assertEquals("99", Utils.getKeyCategoryName("99", app));
    }

    @Test
    public void pairDefaultNameOfSixteenCharactersOrNothing() {
        // A 16-character address keeps its first four and last four characters; an empty one gives
        // only the TSL_ prefix.
        assertEquals("ABCD5678", Utils.getPairDefaultName("ABCDxxxxxxxx5678"));
        assertEquals("TSL_", Utils.getPairDefaultName(""));
    }

    @Test
    public void infoIsTenBytesPadded() {
        // After the 0##### prefix the text is padded with # to ten bytes.
        assertEquals("0#####abc#######", Utils.getInfo(app, "abc"));
        // This 12-character text keeps its first ten characters, unlike the 11-digit phone number
        // above, which keeps its last ten.
        assertEquals("0#####1381234567", Utils.getInfo(app, "138123456789"));
        // Each of these characters takes three UTF-8 bytes, so three of them fill nine bytes; a
        // fourth would pass ten, so it is dropped and one # pads the rest.
        assertEquals("0#####中文中#", Utils.getInfo(app, "中文中文"));
    }

    @Test
    public void emptyInfoComesFromThePhone() {
        // Empty or null info falls back to phone and build data; each step clears the source it
        // used, so the next fallback shows.
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        ShadowBuild.setModel("X");
        assertEquals("0#####X  001122A", Utils.getInfo(app, ""));
        phone.setLine1Number("13812345678");
        // Once a line-1 number is set it is used ahead of the model, trimmed to its last ten
        // digits like a typed number.
        assertEquals("0#####3812345678", Utils.getInfo(app, null));
        phone.setLine1Number(null);
        ShadowBuild.setModel(null);
        phone.setSubscriberId("460001234567890");
        phone.setDeviceId("86000");
        // With no number and no model, the first ten characters of the subscriber id are used
        // ahead of the device id.
        assertEquals("0#####4600012345", Utils.getInfo(app, ""));
        phone.setSubscriberId(null);
        assertEquals("0#####86000#####", Utils.getInfo(app, ""));
        phone.setDeviceId(null);
        // With no source left, UnKnow padded with # is returned.
        assertEquals("0#####UnKnow####", Utils.getInfo(app, ""));
    }
}
