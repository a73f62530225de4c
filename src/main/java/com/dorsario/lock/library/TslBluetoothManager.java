package com.dorsario.lock.library;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Entry point of the SDK: sends one command to a lock and reports the result to a CallBack.
 */
public class TslBluetoothManager {

	/**
	 * Runs the watchdog loops of the operations (one thread each for an operation's life),
	 * GattHandler's notification waits and its scheduled steps.
	 */
	static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);

	/** Debug logging is on when the "BluetoothGatt" tag is loggable at DEBUG level. */
	public static boolean DEBUG_LOG() {
		return Log.isLoggable("BluetoothGatt", Log.DEBUG);
	}

	/**
	 * Sends request to the lock at request.getLockMacAddress(). A link still held for that lock
	 * takes the request at once; otherwise a new link is made.
	 *
	 * @return the operation, which the caller may cancel
	 */
	public static LockOperation execute(Context context, Request request, Response response, CallBack callBack) {
		LockOperation operation = LockOperation.findByAddress(request.getLockMacAddress());
		if (operation != null) {
			operation.reconnect(request, response, callBack);
		} else {
			operation = new GattLockOperation(context, request, response, callBack);
			operation.connect();
		}
		return operation;
	}
}
