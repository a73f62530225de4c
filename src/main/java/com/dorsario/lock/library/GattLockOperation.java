package com.dorsario.lock.library;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

/**
 * Runs a lock command over BLE GATT: one GattHandler a link, reused by doRetry for the next
 * request while the link is held.
 */
class GattLockOperation extends LockOperation {
	private BluetoothGatt gatt;
	private GattHandler gattHandler;

	GattLockOperation(Context context, Request request, Response response, CallBack callBack) {
		super(context, request, response, callBack);
	}

	@Override
	protected void doConnect(CallBack callBack) {
		gattHandler = new GattHandler(request, response, callBack);
		gatt = device.connectGatt(mContext, false, gattHandler);
	}

	@Override
	protected void doRetry(CallBack callBack) {
		gattHandler.restartWith(gatt, request, response, callBack);
	}

	@Override
	protected void onDisconnect() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}
}
