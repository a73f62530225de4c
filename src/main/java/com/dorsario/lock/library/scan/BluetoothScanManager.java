package com.dorsario.lock.library.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps Bluetooth discovery out of the way of a lock command, and when each lock last answered.
 */
public class BluetoothScanManager {
	private static BluetoothScanManager instance;

	/** Time of the last answer, by lock address. */
	private final Map<String, Long> deviceTimestamps = new ConcurrentHashMap<String, Long>();

	public static synchronized BluetoothScanManager getInstance(Context context) {
		if (instance == null) {
			instance = new BluetoothScanManager();
		}
		return instance;
	}

	/** Cancels a running discovery, which would slow down or break a connect. */
	public void stopSacn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}

	public void updateDeviceTimestamp(String address) {
		deviceTimestamps.put(address, System.currentTimeMillis());
	}
}
