/*
 * Frames the lock command with request id "06", carrying the MAC address index after the UUID and
 * secret.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Locks the door.
 */
public class LockCommand extends Request {
	private String macAddressIndex;

	public LockCommand(String lockMacAddress) {
		// The secret starts null; set it through setSecret before iterating the frame.
		super(lockMacAddress, null);
	}

	@Override
	public String getRequestId() {
		return "06";
	}

	public void setMacAddressIndex(String macAddressIndex) {
		this.macAddressIndex = macAddressIndex;
	}

	@Override
	protected String getPayload() {
		return macAddressIndex;
	}
}
