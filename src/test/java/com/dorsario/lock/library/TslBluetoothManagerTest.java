/*
 * Runs each lock command end to end through TslBluetoothManager.execute against the StandInLock at
 * LockTestSupport.LOCK. It then checks the value handed to the callback, the key kept in
 * TerminusKeysDB and the row logged in KeyReportDB. The run helper waits on a
 * LockTestSupport.Result, which yields the filled response object on success or an Integer error
 * code on failure, so tests compare either a type or a number. Every operation started through run
 * is kept, so tearDown can cancel it and nothing started in one test keeps running into the next;
 * some tests remove and cancel an earlier operation themselves before going on.
 */
package com.dorsario.lock.library;

import static com.dorsario.lock.library.LockTestSupport.LOCK;
import static com.dorsario.lock.library.LockTestSupport.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsario.lock.library.command.KeyCommand;
import com.dorsario.lock.library.command.LockCommand;
import com.dorsario.lock.library.command.ModifyPasswordCommand;
import com.dorsario.lock.library.command.PairLockCommand;
import com.dorsario.lock.library.command.ResetCommand;
import com.dorsario.lock.library.command.UnlockCommand;
import com.dorsario.lock.library.db.KeyReportDB;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.domain.DBKeyLogBean;
import com.dorsario.lock.library.response.DeleteAllPairedUserResponse;
import com.dorsario.lock.library.response.FactoryResetResponse;
import com.dorsario.lock.library.response.ModifyPasswordResponse;
import com.dorsario.lock.library.response.OpenLockResponse;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.stub.StandInLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each lock command end to end through TslBluetoothManager against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class TslBluetoothManagerTest {
    private Application app;
    private StandInLock lock;
    /**
     * Filled by run and by tests that start an operation directly; tearDown cancels every entry.
     */
    private final List<LockOperation> operations = new ArrayList<>();

    @Before
    public void setUp() {
        app = LockTestSupport.host();
        lock = StandInLock.at(LOCK);
    }

    @After
    public void tearDown() {
        // Cancelling here stops a held link or a late callback from one test reaching the next.
        for (LockOperation operation : operations) {
            operation.cancel();
        }
    }

    /**
     * Returns what the callback delivered within a wait of 20: the response object, an Integer
     * code, or null when nothing arrived (cancelledCommandGetsNoCallback relies on that null).
     */
    private Object run(Request request, Response response) throws InterruptedException {
        LockTestSupport.Result result = new LockTestSupport.Result();
        operations.add(TslBluetoothManager.execute(app, request, response, result));
        return result.next(20);
    }

    /** The latest key log entry, once it has the given result (it is written after the callback). */
    private DBKeyLogBean log(int result) throws InterruptedException {
        // The log row is written after the callback fires, so the newest row may still be missing
        // or belong to an earlier command.
        List<DBKeyLogBean> latest = KeyReportDB.getInstance(app).getLatestRecords(1);
        // Polls up to 200 times with a 10 ms sleep, about two seconds, and stops as soon as the
        // newest row has the wanted result.
        for (int i = 0; i < 200 && (latest.isEmpty() || latest.get(0).result != result); i++) {
            Thread.sleep(10);
            latest = KeyReportDB.getInstance(app).getLatestRecords(1);
        }
        assertEquals(result, latest.get(0).result);
        return latest.get(0);
    }

    @Test
    public void pairingStoresTheKeyAndLogsIt() throws Exception {
        // The answer is the PairLockResponse the lock filled, so its UUID can be compared with the
        // stored key.
        Object answer = run(new PairLockCommand(LOCK, "123456"), new PairLockResponse());

        PairLockResponse key = TerminusKeysDB.getInstance(app).getKeyBean(LOCK);
        assertEquals(((PairLockResponse) answer).getUUID(), key.getUUID());
        assertEquals("123456", key.getSecret());
        // The stored index comes back as the six digits "000001".
        assertEquals("000001", key.getMacAddressIndex());
        assertEquals(6, key.getLockCategory());
        // The isadmin column is read straight from the database file; the first user to pair is
        // stored with "01".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("terminuskeys.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT isadmin FROM commonkeys WHERE _id = ?", new String[]{LOCK})) {
            c.moveToFirst();
            assertEquals("01", c.getString(0));
        }
        // The pairing is logged with result 2002 and its JSON data holds the request id "07".
        assertTrue(log(2002).data.contains("\"requestId\":\"07\""));
    }

    @Test
    public void openingUpdatesTheKeyAndLogs2003() throws Exception {
        // LockTestSupport.pair stores a key first, so the unlock has a secret and index to send.
        pair(LOCK, "123456");
        OpenLockResponse opened = (OpenLockResponse) run(new UnlockCommand(LOCK), new OpenLockResponse());

        // The auth count and battery life the lock reported are copied into the stored key,
        // checked on the next two lines.
        assertEquals(1, opened.getAuthCount());
        assertEquals(1, TerminusKeysDB.getInstance(app).getKeyBean(LOCK).getAuthCount());
        assertEquals(87, TerminusKeysDB.getInstance(app).getKeyBean(LOCK).getBatteryLife());
        log(2003);
    }

    @Test
    public void locking() throws Exception {
        pair(LOCK, "123456");
        assertTrue(((Response) run(new LockCommand(LOCK), new Response())).isSuccess());
    }

    @Test
    public void changedPasswordIsStoredAndTheOldOneFails() throws Exception {
        pair(LOCK, "123456");
        assertTrue(run(new ModifyPasswordCommand(LOCK, "654321"), new ModifyPasswordResponse()) instanceof ModifyPasswordResponse);
        assertEquals("654321", TerminusKeysDB.getInstance(app).getKeyBean(LOCK).getSecret());
        // lock.password() shows that the lock itself now holds the new secret, not only the local
        // store.
        assertEquals("654321", lock.password());

        // Pairing with the old secret is refused by the lock with code 3001.
        assertEquals(3001, run(new PairLockCommand(LOCK, "123456"), new PairLockResponse()));
    }

    @Test
    public void factoryResetAndDeletingAllUsersRemoveTheKey() throws Exception {
        pair(LOCK, "123456");
        assertTrue(run(new ResetCommand(LOCK), new FactoryResetResponse()) instanceof FactoryResetResponse);
        assertNull(TerminusKeysDB.getInstance(app).getKeyBean(LOCK));
        // Cancels the reset's operation and takes it out of the list before pairing again, so
        // tearDown does not cancel it a second time.
        operations.remove(0).cancel();

        pair(LOCK, "123456");
        // KeyCommand answered by DeleteAllPairedUserResponse removes every paired user, and the
        // stored key goes with it.
        assertTrue(run(new KeyCommand(LOCK), new DeleteAllPairedUserResponse()) instanceof DeleteAllPairedUserResponse);
        assertNull(TerminusKeysDB.getInstance(app).getKeyBean(LOCK));
        // the lock forgot every user: the old key is no longer paired
        assertEquals(7003, run(new UnlockCommand(LOCK), new OpenLockResponse()));
    }

    @Test
    public void heldLinkTakesASecondCommandAndRefusesOneInFlight() throws Exception {
        LockTestSupport.Result first = new LockTestSupport.Result();
        // Started without waiting, so the pairing is still outstanding when the lock command below
        // is sent.
        operations.add(TslBluetoothManager.execute(app, new PairLockCommand(LOCK, "123456"), new PairLockResponse(), first));
        // the pairing is still in flight
        assertEquals(100002, run(new LockCommand(LOCK), new Response()));
        // The refused second command does not disturb the first: the pairing still completes.
        assertTrue(first.next(5) instanceof PairLockResponse);

        // This unlock reuses the held link, so the remote device still has a single BluetoothGatt,
        // checked next.
        assertEquals(1, ((OpenLockResponse) run(new UnlockCommand(LOCK), new OpenLockResponse())).getAuthCount());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK)).getBluetoothGatts().size());

        // a request on the held link that waits longer than the idle time for its reply keeps it
        // and its caller; another request meanwhile is refused
        lock.delayNextReply(4000);
        LockTestSupport.Result opening = new LockTestSupport.Result();
        // Not added to operations; opening.next(20) below waits longer than the 4000 reply delay.
        TslBluetoothManager.execute(app, new UnlockCommand(LOCK), new OpenLockResponse(), opening);
        // While the delayed unlock waits, a second command on the same link gets 100002.
        assertEquals(100002, run(new LockCommand(LOCK), new Response()));
        // The delayed unlock still finishes, raising the auth count from 1 to 2.
        assertEquals(2, ((OpenLockResponse) opening.next(20)).getAuthCount());
    }

    @Test
    public void cancelledCommandGetsNoCallback() throws Exception {
        LockTestSupport.Result result = new LockTestSupport.Result();
        // Cancelled right after execute: no callback within 3 and the lock never answered a frame.
        TslBluetoothManager.execute(app, new PairLockCommand(LOCK, "123456"), new PairLockResponse(), result).cancel();

        assertNull(result.next(3));
        assertEquals(0, lock.framesAnswered());
    }

    @Test
    public void busyLockOrALostLinkMakesTheRequestGoAgain() throws Exception {
        pair(LOCK, "123456");
        // answerBusy(1) makes the lock answer busy once; the unlock goes again and succeeds, and
        // the lock has answered 3 frames in all.
        lock.answerBusy(1);
        assertTrue(run(new UnlockCommand(LOCK), new OpenLockResponse()) instanceof OpenLockResponse);
        assertEquals(3, lock.framesAnswered());

        // the link drops once the frame is sent, before the reply
        operations.remove(0).cancel();
        // With delayNextReply(-1) the link drops after the frame is sent; the request goes again
        // and the unlock still succeeds.
        lock.delayNextReply(-1);
        assertTrue(run(new UnlockCommand(LOCK), new OpenLockResponse()) instanceof OpenLockResponse);
    }

    @Test
    public void failuresReachOnFail() throws Exception {
        // Bluetooth switched off gives 8001; it is switched back on for the rest of the test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(8001, run(new LockCommand(LOCK), new Response()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // A malformed address "BC:14:EF" gives 7001, while a well-formed address with no stored
        // key gives 7003.
        assertEquals(7001, run(new LockCommand("BC:14:EF"), new Response()));
        assertEquals(7003, run(new LockCommand(LOCK), new Response()));

        // Without the BLE feature pairing fails with 3006; the feature is restored so the later
        // steps can reach the lock.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(3006, run(new PairLockCommand(LOCK, "123456"), new PairLockResponse()));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // the lock's own codes: a wrong secret, and a user who is not the admin
        assertEquals(3001, run(new PairLockCommand(LOCK, "000000"), new PairLockResponse()));
        // Cancels the failed pairing before pairing again.
        operations.remove(0).cancel();
        // Pairing twice leaves the second pairing's key in the store, and the test expects the
        // reset with it to be refused with 3003, which is also logged.
        pair(LOCK, "123456");
        pair(LOCK, "123456");
        assertEquals(3003, run(new ResetCommand(LOCK), new FactoryResetResponse()));
        log(3003);
    }

    @Test
    public void noAnswerWithin15SecondsIs110001() throws Exception {
        // No lock answers at this address, so the request ends with 110001 once its wait runs out.
        assertEquals(110001, run(new PairLockCommand("BC:14:EF:00:00:99", "123456"), new PairLockResponse()));
    }
}
