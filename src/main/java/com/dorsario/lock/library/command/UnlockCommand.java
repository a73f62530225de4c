/*
 * Frames the unlock with request id "05", carrying the MAC address index after the UUID and
 * secret.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Opens the door.
 */
public class UnlockCommand extends Request {
	private String macAddressIndex;

	public UnlockCommand(String lockMacAddress) {
		// The secret starts null; set it through setSecret before iterating the frame.
		super(lockMacAddress, null);
	}

	@Override
	public String getRequestId() {
		return "05";
	}

	public void setMacAddressIndex(String macAddressIndex) {
		this.macAddressIndex = macAddressIndex;
	}

	@Override
	protected String getPayload() {
		return macAddressIndex;
	}
}
