package com.dorsario.lock.library.command;

import com.dorsario.lock.library.Request;

/**
 * Pairs the phone with the lock, given the lock's secret; the first UUID paired becomes admin.
 */
public class PairLockCommand extends Request {

	public PairLockCommand(String lockMacAddress, String secret) {
		super(lockMacAddress, secret);
	}

	@Override
	public String getRequestId() {
		return "07";
	}
}
