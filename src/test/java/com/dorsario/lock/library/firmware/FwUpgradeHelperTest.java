/*
 * Drives FwUpgradeHelper through a BLE firmware upgrade against the StandInLock at LOCK. A
 * BluetoothLeService built by Robolectric is registered on the shadow application so the helper's
 * bindService connects to it. setUp pairs the lock; image() writes a firmware file into the app's
 * upgrade/fw/ble folder; helper() creates and resumes the helper on an activity and idles the main
 * looper so its posted work runs before a test acts. Each callback is recorded in events, so tests
 * compare the sequence of "ready", percentages and "success".
 */
package com.dorsario.lock.library.firmware;

import static com.dorsario.lock.library.LockTestSupport.LOCK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.stub.StandInLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The BLE (OAD) firmware upgrade through BluetoothLeService against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class FwUpgradeHelperTest {
    private Application app;
    private StandInLock lock;
    /**
     * Callback names in the order they arrived, for example "ready", "100%", "success".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = LockTestSupport.host();
        lock = StandInLock.at(LOCK);
        LockTestSupport.pair(LOCK, "123456");
    }

    /** An image of 64 blocks of 16 bytes under the given name, with a version of 3. */
    private byte[] image(String name) throws Exception {
        // 1024 bytes, the 64 blocks of 16 of the comment above.
        byte[] image = new byte[1024];
        // From index 8 on each byte holds its own index cast to a byte, so a block written in the
        // wrong place changes lock.image().
        for (int i = 8; i < image.length; i++) {
            image[i] = (byte) i;
        }
        image[4] = 3;
        image[7] = 1;
        // The tests place images in this folder under the app's files directory.
        File dir = new File(app.getFilesDir(), "upgrade/fw/ble");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(image);
        }
        return image;
    }

    /** A helper for the lock, created and resumed on an activity, with its events recorded. */
    private FwUpgradeHelper helper() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // The binder from onBind(null) is what bindService hands back for BluetoothLeService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        FwUpgradeHelper helper = new FwUpgradeHelper(LOCK, new FwUpgradeHelper.FwUpgradeHelperCallBack() {
            public void onUpgradeReady() {
                events.add("ready");
            }

            public void onUpgradeSuccess() {
                events.add("success");
            }

            public void onProgressChanged(int progress) {
                events.add(progress + "%");
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate then onResume on a set-up activity, then the main looper runs the queued work,
        // after which "ready" may be recorded.
        helper.onCreate(activity);
        helper.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    @Test
    public void upgradeSendsTheImageBlockByBlock() throws Exception {
        // the lock runs an A image (even version), so the B image is sent; it asks for block 3 twice
        byte[] image = image("B_lock_v3.bin");
        // askAgainFor(3) makes the lock ask for block 3 twice; the image comparison below shows
        // the repeat still writes the right bytes.
        lock.askAgainFor(3);
        FwUpgradeHelper helper = helper();
        assertEquals("[ready]", events.toString());

        helper.startProgramming();
        // Idling the main looper runs the whole block exchange before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.containsAll(List.of("100%", "success")));
        // "success" comes last, after every progress event.
        assertEquals("success", events.get(events.size() - 1));
        assertArrayEquals(image, lock.image());
    }

    @Test
    public void withoutAnImageOfTheOtherTypeNothingIsSent() throws Exception {
        // Only an A image is present, and per the comment in the test above the lock runs an A
        // image, so nothing is sent.
        image("A_lock_v3.bin");
        FwUpgradeHelper helper = helper();
        helper.startProgramming();
        shadowOf(Looper.getMainLooper()).idle();
        // No progress and no "success": only the "ready" from helper().
        assertEquals("[ready]", events.toString());
        assertNull(lock.image());
    }

    @Test
    public void lockWithoutTheFirmwareServiceIsNotReady() {
        // Without the firmware service the helper never reports ready, so no event is recorded.
        lock.withoutFirmwareService();
        helper();
        assertEquals("[]", events.toString());
    }
}
