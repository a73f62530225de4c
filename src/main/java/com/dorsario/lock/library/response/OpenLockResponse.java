/*
 * Splits a successful unlock reply into its three fields.
 */
package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * Reply to an unlock: authId(24 hex) battery(3) authCount(3).
 */
public class OpenLockResponse extends Response {
	private String authId;
	private int batteryLife;
	private int authCount;

	@Override
	protected void parsePayload(String payload) {
		// Offsets 0–24, 24–27, 27–30: a tail of "087012" gives battery 87 and count 12; a shorter
		// payload throws StringIndexOutOfBoundsException, non-digits NumberFormatException.
		authId = payload.substring(0, 24);
		batteryLife = Integer.parseInt(payload.substring(24, 27));
		authCount = Integer.parseInt(payload.substring(27, 30));
	}

	public String getAuthId() {
		return authId;
	}

	public int getBatteryLife() {
		return batteryLife;
	}

	public int getAuthCount() {
		return authCount;
	}
}
