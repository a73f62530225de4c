/*
 * Runs a bound service that holds one GATT link for a firmware upgrade and turns GATT callbacks
 * into broadcast intents. A client binds, calls initialize, then connect; connection changes,
 * service discovery, notifications and write completions then arrive as ACTION_* intents with
 * status, data and UUID extras. The link sits in a static field, so getBtGatt reaches it without a
 * binding, and unbinding closes it.
 */
package com.dorsario.lock.library.firmware;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dorsario.lock.library.LockOperation;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link of a BLE firmware upgrade and reports its events as the
 * com.example.ti.ble.common.ACTION_* broadcasts that FwUpgradeHelper receives.
 */
public class BluetoothLeService extends Service {
    private static final String PREFIX = "com.example.ti.ble.common.";
    /**
     * The Client Characteristic Configuration descriptor; writing it turns notifications on or off
     * at the peripheral.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static so getBtGatt can hand the link out; each connect overwrites it.
     */
    private static BluetoothGatt btGatt;

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /** True from a blocking write until its onCharacteristicWrite. */
    private volatile boolean writing;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are broadcast; intermediate states are
            // dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(PREFIX + "ACTION_GATT_CONNECTED").putExtra(PREFIX + "EXTRA_STATUS", status));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent(PREFIX + "ACTION_GATT_DISCONNECTED").putExtra(PREFIX + "EXTRA_STATUS", status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcast(new Intent(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED").putExtra(PREFIX + "EXTRA_STATUS", status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcast(new Intent(PREFIX + "ACTION_DATA_NOTIFY")
                    .putExtra(PREFIX + "EXTRA_DATA", characteristic.getValue())
                    .putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Clearing the flag before broadcasting ends the wait loop in writeCharacteristic.
            writing = false;
            broadcast(new Intent(PREFIX + "ACTION_DATA_WRITE")
                    .putExtra(PREFIX + "EXTRA_STATUS", status)
                    .putExtra(PREFIX + "EXTRA_UUID", characteristic.getUuid().toString()));
        }
    };

    private void broadcast(Intent intent) {
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here drops the link when clients unbind, so a new binding must call connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // False when there is no Bluetooth service or adapter; connect then returns false.
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // With autoConnect false this is one direct attempt; true only means it started, the
        // outcome comes through onConnectionStateChange.
        btGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return btGatt != null;
    }

    public void close() {
        if (btGatt != null) {
            btGatt.close();
            btGatt = null;
        }
    }

    public static BluetoothGatt getBtGatt() {
        return btGatt;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null with no link; before service discovery finishes the list may be empty.
        return btGatt == null ? null : btGatt.getServices();
    }

    /** Writes and waits, up to one second, for the write to complete. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Set before the write: set after, a callback arriving first would be overwritten and the
        // loop would wait the full second.
        writing = true;
        boolean ok = btGatt.writeCharacteristic(characteristic);
        // Polls every 10 ms for at most 100 rounds, about one second; the result says only that
        // the write was queued, so a timeout still returns true.
        for (int i = 0; ok && writing && i < 100; i++) {
            LockOperation.waitIdle(10);
        }
        return ok;
    }

    /** Writes the one byte b; returns 0 when written. */
    public int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte b) {
        characteristic.setValue(new byte[]{b});
        // -1 only when the write could not be queued; a timed-out wait still gives 0.
        return writeCharacteristic(characteristic) ? 0 : -1;
    }

    public boolean writeCharacteristicNonBlock(BluetoothGattCharacteristic characteristic) {
        // Returns once queued; completion shows only as an ACTION_DATA_WRITE broadcast.
        return btGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean ok = btGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // The local setting alone is not enough; the descriptor write tells the peripheral.
        // Without a CCC descriptor only the local setting changes.
        if (ok && descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            ok = btGatt.writeDescriptor(descriptor);
        }
        return ok;
    }
}
