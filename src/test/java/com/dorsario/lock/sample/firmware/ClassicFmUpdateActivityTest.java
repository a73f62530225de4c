package com.dorsario.lock.sample.firmware;

import static com.dorsario.lock.library.LockTestSupport.LOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.library.R;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.firmware.ClassicFwUtils;
import com.dorsario.lock.library.firmware.TerminusFirmwareBean;
import com.dorsario.lock.library.util.Unit8;
import com.dorsario.lock.stub.StandInLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The classic firmware upgrade screen against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class ClassicFmUpdateActivityTest {
    /**
     * Three 16-character hex records, which the lock should receive one by one.
     */
    private static final String EEPROM = "0011223344556677\n8899AABBCCDDEEFF\n0102030405060708\n";
    private Application app;
    private StandInLock lock;
    private ActivityController<ClassicFmUpdateActivity> controller;
    private ClassicFmUpdateActivity activity;

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.host();
        lock = StandInLock.at(LOCK);
        // Pairing stores the key the upgrade uses; a test that needs a refused header overwrites
        // its password afterwards.
        LockTestSupport.pair(LOCK, "123456");
    }

    /** Leaving the screen stops what an upgrade still runs in the background. */
    @After
    public void tearDown() {
        // Null when a test never opens the screen, as in codeFileAloneGivesItsRecordsAndAHeader.
        if (controller != null) {
            controller.destroy();
        }
    }

    private String firmware(String name, String text) throws Exception {
        File dir = new File(app.getFilesDir(), "upgrade/fw/classic");
        dir.mkdirs();
        // try-with-resources closes the writer, so the whole text is on disk before the screen
        // reads it.
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            out.write(text);
        }
        // The path is returned for tests that call ClassicFwUtils without the screen.
        return new File(dir, name).getPath();
    }

    private Button open() {
        Intent intent = new Intent(app, ClassicFmUpdateActivity.class).putExtra(ClassicFmUpdateActivity.EXTRA_KEY, LOCK);
        controller = Robolectric.buildActivity(ClassicFmUpdateActivity.class, intent);
        // setup() takes the screen to resumed, so any toast from its start is already shown.
        activity = controller.setup().get();
        return activity.findViewById(R.id.firmware_update_btn_submit);
    }

    /** Every text the progress view shows from now on. */
    private List<String> progressShown() {
        final List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.firmware_update_tv_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Records each full text after a change, empty resets included.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /** Clicks the button, then runs the main looper until the button is enabled again. */
    private Button tap(Button button) throws Exception {
        button.performClick();
        // Up to 20000 rounds of idle plus 1 ms; a button still enabled right after the click, as
        // when the start is refused, ends the loop at once.
        for (int i = 0; i < 20000 && !button.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        // One more idle runs whatever was posted along with re-enabling the button, such as the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @Test
    public void upgradeRunsToTheSuccessDialog() throws Exception {
        firmware("LOCK_EEPROM_19010101_0001.txt", EEPROM);
        // A code file of 512 '5' characters; on its own, the same file yields three code records.
        firmware("LOCK_CODE_0102_0003_0000_7FFF.txt", new String(new char[512]).replace("\0", "5"));
        Button button = open();
        List<String> shown = progressShown();
        tap(button);

        assertEquals(app.getString(R.string.firmware_btn_update_success), button.getText().toString());
        // The finished upgrade resets the progress it ran up to 100, and the last hint stays.
        assertEquals(Arrays.asList("100", ""), shown.subList(shown.size() - 2, shown.size()));
        // The log view ends on the validate-data hint rather than being cleared along with the
        // progress.
        assertEquals(app.getString(R.string.firmware_hint_validate_data),
                ((TextView) activity.findViewById(R.id.firmware_update_tv_update_log)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.firmware_lock_update_success_specification), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void eepromOnlyFileCountsProgressUpTo100() throws Exception {
        // Four records, so progress steps by 100 / 4 = 25 per record.
        firmware("LOCK_EEPROM_19010101_0001.txt", "0011223344556677\n8899AABBCCDDEEFF\n0102030405060708\n1112131415161718\n");
        Button button = open();
        List<String> shown = progressShown();
        tap(button);

        assertEquals(app.getString(R.string.firmware_btn_update_success), button.getText().toString());
        // the reset that the lock's header reply posts through a second handler may come after "25"
        List<String> counts = new ArrayList<>(shown);
        // Removes the empty resets, whose place among the counts is not fixed.
        counts.removeAll(Arrays.asList(""));
        assertEquals(Arrays.asList("25", "50", "75", "100"), counts);
        assertEquals("", shown.get(shown.size() - 1));
    }

    @Test
    public void lockThatRefusesTheHeaderEndsIn253AndRetryUpgradesOncePairedAgain() throws Exception {
        firmware("LOCK_EEPROM_19010101_0001.txt", "0011223344556677\n8899AABBCCDDEEFF\n");
        // A stored password that does not match the 123456 used at pairing makes the lock refuse
        // the header.
        TerminusKeysDB.getInstance(app).updateKeyPasswordByLockAddress(LOCK, "111111");
        Button button = tap(open());

        assertEquals(app.getString(R.string.firmware_hint_error_data), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.firmware_btn_retry), button.getText().toString());
        // the screen's thread tries twice more before it gives up with 255, which the screen drops
        for (int i = 0; i < 100 && lock.serialLinks() < 3; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // Pairing again stores the right password, so the same retry button now runs through to
        // success.
        LockTestSupport.pair(LOCK, "123456");
        tap(button);
        assertEquals(app.getString(R.string.firmware_btn_update_success), button.getText().toString());
    }

    @Test
    public void attemptAfterARefusedHeaderStillSendsEveryRecord() throws Exception {
        firmware("LOCK_EEPROM_19010101_0001.txt", EEPROM);
        // Only the first header is refused; the retry must still send all three records, polled
        // for up to 5 seconds.
        lock.refuseHeaders(1);
        tap(open());
        for (int i = 0; i < 100 && lock.records() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, lock.records());
    }

    @Test
    public void linkLostDuringTheRecordsEndsTheUpgrade() throws Exception {
        firmware("LOCK_EEPROM_19010101_0001.txt", EEPROM);
        // The serial link drops after the first record, which gives the EEPROM failure toast and a
        // retry button.
        lock.dropSerialAfter(1);
        Button button = tap(open());
        assertEquals(app.getString(R.string.firmware_hint_failed_eeprom), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.firmware_btn_retry), button.getText().toString());
    }

    @Test
    public void codeFileAloneGivesItsRecordsAndAHeader() throws Exception {
        String code = firmware("LOCK_CODE_0102_0003_0000_7FFF.txt", new String(new char[512]).replace("\0", "5"));
        // Builds the upgrade data straight from the code file, passing null for the EEPROM path.
        TerminusFirmwareBean bean = ClassicFwUtils.getUpgradData(LOCK, app, null, code);
        assertEquals(3, bean.getCodeList().size());
        // The header's first block decrypts under the secret repeated to 16 characters and starts
        // with 9 and then the secret, as the auto-lock data does in UtilsTest.
        assertTrue(Unit8.DecryStrHex(bean.getEpCodeStr().substring(0, 16), "1234561234561234").startsWith("9123456"));
    }

    @Test
    public void withoutFilesOrBluetoothNothingStarts() throws Exception {
        Button button = open();
        // With no firmware files, the screen toasts file_exception on opening; the click then
        // toasts no_zip and leaves the button enabled, so tap() returns at once.
        assertEquals(app.getString(R.string.file_exception), ShadowToast.getTextOfLatestToast());
        tap(button);
        assertEquals(app.getString(R.string.firmware_hint_error_no_zip), ShadowToast.getTextOfLatestToast());

        // With Bluetooth off, the click only toasts a request to turn it on, and the button stays
        // enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        button.performClick();
        assertEquals(app.getString(R.string.please_open_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
    }
}
