package com.dorsario.lock.library.firmware;

import static com.dorsario.lock.library.LockTestSupport.LOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dorsario.lock.library.LockTestSupport;
import com.dorsario.lock.stub.StandInLock;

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

    @Test
    public void upgradeSendsTheImageBlockByBlock() throws Exception {
        Application app = LockTestSupport.host();
        StandInLock.at(LOCK);
        LockTestSupport.pair(LOCK, "123456");
        // the lock runs an A image (even version), so the B image is sent: 64 blocks of 16 bytes
        byte[] image = new byte[1024];
        image[4] = 3;
        image[7] = 1;
        File dir = new File(app.getFilesDir(), "upgrade/fw/ble");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "B_lock_v3.bin"))) {
            out.write(image);
        }
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        final List<String> events = new ArrayList<>();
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

        helper.onCreate(activity);
        helper.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ready]", events.toString());

        helper.startProgramming();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.containsAll(List.of("100%", "success")));
        assertEquals("success", events.get(events.size() - 1));
    }
}
