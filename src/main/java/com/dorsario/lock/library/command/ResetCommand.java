/*
 * Frames the factory reset with request id "04"; the MAC address index from setMacAddressIndex
 * follows the UUID and secret.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Resets the lock to its factory state (admin only).
 */
public class ResetCommand extends Request {
	private String macAddressIndex;

	public ResetCommand(String lockMacAddress) {
		// The secret starts null; setSecret and setUUID must fill it before the frame is iterated.
		super(lockMacAddress, null);
	}

	@Override
	public String getRequestId() {
		return "04";
	}

	public void setMacAddressIndex(String macAddressIndex) {
		this.macAddressIndex = macAddressIndex;
	}

	@Override
	protected String getPayload() {
		return macAddressIndex;
	}
}
