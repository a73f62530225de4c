/*
 * Frames the command with request id "02"; the text after the UUID and secret is the MAC address
 * index from setMacAddressIndex.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Deletes all users paired with the lock (admin only).
 */
public class KeyCommand extends Request {
	private String macAddressIndex;

	public KeyCommand(String lockMacAddress) {
		// The secret starts null; setSecret and setUUID must fill it before the frame is iterated.
		super(lockMacAddress, null);
	}

	@Override
	public String getRequestId() {
		return "02";
	}

	public void setMacAddressIndex(String macAddressIndex) {
		this.macAddressIndex = macAddressIndex;
	}

	@Override
	protected String getPayload() {
		return macAddressIndex;
	}
}
