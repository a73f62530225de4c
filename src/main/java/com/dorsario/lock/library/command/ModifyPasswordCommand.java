/*
 * Frames request id "03"; the new password itself is the payload, placed straight after the
 * current secret.
 */
package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Sets the lock's 6-digit password (admin only).
 */
public class ModifyPasswordCommand extends Request {
	private final String password;

	public ModifyPasswordCommand(String lockMacAddress, String newPassword) {
		super(lockMacAddress, null);
		this.password = newPassword;
	}

	@Override
	public String getRequestId() {
		return "03";
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected String getPayload() {
		// There is no separator, so the frame text reads id, UUID, secret, then new password.
		return password;
	}
}
