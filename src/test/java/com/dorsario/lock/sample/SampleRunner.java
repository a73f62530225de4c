package com.dorsario.lock.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dorsario.lock.library.CallBack;
import com.dorsario.lock.library.LockOperation;
import com.dorsario.lock.library.R;
import com.dorsario.lock.library.Response;
import com.dorsario.lock.library.TslBluetoothManager;
import com.dorsario.lock.library.command.PairLockCommand;
import com.dorsario.lock.library.response.PairLockResponse;
import com.dorsario.lock.sample.firmware.ClassicFmUpdateActivity;
import com.dorsario.lock.stub.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the sample under Robolectric with the stand-in lock; not a test, it asserts nothing.
 * Run: mvn -q test -Dtest=SampleRunner -Deeprom=FILE [-Dcode=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class SampleRunner {
    private static final String LOCK = "BC:14:EF:00:00:01";

    @Test
    public void run() throws Exception {
        // The host: Bluetooth on with an address and the BLE feature, the stand-in lock at LOCK.
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth on, a host address and the BLE feature are all set before anything talks to
        // the lock.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StandInLock.at(LOCK);

        // The library's example: pair the lock with its factory password.
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The callback puts either the Response or the boxed error code on the queue, so one poll
        // on the test thread sees whichever arrived.
        LockOperation pairing = TslBluetoothManager.execute(app, new PairLockCommand(LOCK, "123456"),
                new PairLockResponse(), new CallBack() {
                    public void onSuccess(Response response) {
                        results.add(response);
                    }

                    public void onFail(int errorCode) {
                        results.add(errorCode);
                    }
                });
        // Waits up to 20 seconds; a timeout gives null, which is then printed as a failure.
        Object paired = results.poll(20, TimeUnit.SECONDS);
        // The operation is cancelled once a result or a timeout is in, whichever came.
        pairing.cancel();
        if (!(paired instanceof PairLockResponse)) {
            System.out.println("pairing failed: " + paired);
            return;
        }
        System.out.println("paired " + LOCK + ", index " + ((PairLockResponse) paired).getMacAddressIndex());

        // The firmware files that the command names.
        File dir = new File(app.getFilesDir(), "upgrade/fw/classic");
        dir.mkdirs();
        for (String name : new String[]{"eeprom", "code"}) {
            String path = System.getProperty(name);
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
                System.out.println("firmware file " + file.getName());
            }
        }

        // The manifest's launcher activity, for the paired lock.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra(ClassicFmUpdateActivity.EXTRA_KEY, LOCK);
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Button button = activity.findViewById(R.id.firmware_update_btn_submit);
        TextView progress = activity.findViewById(R.id.firmware_update_tv_progress);
        System.out.println("button: " + button.getText());
        // Counts the toasts already shown at start-up, printing the latest, so the loop reports
        // only new ones.
        int toasts = show(0);
        button.performClick();
        String shown = "";
        // Up to 60000 rounds with a 1 ms sleep each; the loop ends early when a dialog appears or
        // the button is enabled again after the click.
        for (int i = 0; i < 60000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            // Runs the messages that background work posted to the main thread, which is where the
            // button and progress text change.
            shadowOf(Looper.getMainLooper()).idle();
            String now = "button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)") + ", progress: " + progress.getText();
            // Prints only on change, so a long wait gives one line per state.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            toasts = show(toasts);
            if (button.isEnabled()) {
                break;
            }
            Thread.sleep(1);
        }
        // The latest dialog, if any, carries the closing message, such as the success explanation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    /** Prints the latest toast when more than `seen` toasts have been shown; returns the count. */
    private static int show(int seen) {
        if (ShadowToast.shownToastCount() > seen) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The current count becomes the next call's seen, so only toasts newer than the last call
        // print, and of several only the latest.
        return ShadowToast.shownToastCount();
    }
}
