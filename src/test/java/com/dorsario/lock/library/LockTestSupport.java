package com.dorsario.lock.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.dorsario.lock.library.command.PairLockCommand;
import com.dorsario.lock.library.db.KeyReportDB;
import com.dorsario.lock.library.db.TerminusKeysDB;
import com.dorsario.lock.library.remote.db.KeysDB;
import com.dorsario.lock.library.response.PairLockResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Host set-up shared by the tests: Bluetooth on, fresh singletons, callback results. */
public final class LockTestSupport {
    /** A BLE lock address: its prefix is listed in ble_device_name.txt. */
    public static final String LOCK = "BC:14:EF:00:00:01";

    private LockTestSupport() {
    }

    /** Bluetooth on with an address and the BLE feature; the SDK's singletons start anew. */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ReflectionHelpers.setStaticField(TerminusKeysDB.class, "instance", null);
        ReflectionHelpers.setStaticField(KeyReportDB.class, "instance", null);
        ReflectionHelpers.setStaticField(KeysDB.class, "instance", null);
        ReflectionHelpers.setStaticField(SdkPrefs.class, "prefs", null);
        return app;
    }

    /** Records what a CallBack is told: a Response or an Integer error code. */
    public static class Result implements CallBack {
        private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(Response response) {
            results.add(response);
        }

        @Override
        public void onFail(int errorCode) {
            results.add(errorCode);
        }

        /** The next result, or null when none comes within the given seconds. */
        public Object next(int seconds) throws InterruptedException {
            return results.poll(seconds, TimeUnit.SECONDS);
        }
    }

    /** Pairs the phone with the lock at address through TslBluetoothManager. */
    public static PairLockResponse pair(String address, String secret) throws InterruptedException {
        Result result = new Result();
        LockOperation operation = TslBluetoothManager.execute(RuntimeEnvironment.getApplication(),
                new PairLockCommand(address, secret), new PairLockResponse(), result);
        Object answer = result.next(5);
        operation.cancel();
        if (!(answer instanceof PairLockResponse)) {
            throw new AssertionError("pairing answered " + answer);
        }
        return (PairLockResponse) answer;
    }
}
