/*
 * Splits a successful pairing payload at fixed offsets, and also serves as a stored key record, so
 * every parsed field has a setter. name, manager and UUID are not in the payload and come only
 * from setters.
 */
package com.dorsario.lock.library.response;

import com.dorsario.lock.library.Response;

/**
 * Reply to a pairing, and the key that TerminusKeysDB stores for a lock. The payload is
 * chipId(24 hex) authId(24 hex, the admin's UUID) battery(3) category(2) secret(6) authCount(3)
 * macAddressIndex(4) lockType(3).
 */
public class PairLockResponse extends Response {
	private String chipId;
	private String authId;
	private int batteryLife;
	private int lockCategory;
	private String secret;
	private int authCount;
	private int localAuthCount;
	private String macAddressIndex;
	private String lockType;
	private String name;
	private String manager;
	private String UUID;

	public PairLockResponse() {
	}

	/**
	 * Sets the lock address, which parse never fills.
	 */
	public PairLockResponse(String lockMacAddress) {
		setLockMacAddress(lockMacAddress);
	}

	@Override
	protected void parsePayload(String payload) {
		// Fields run back to back: 24+24+3+2+6+3+4+3 = 69 characters; a shorter payload throws
		// StringIndexOutOfBoundsException and characters past 69 are ignored.
		chipId = payload.substring(0, 24);
		authId = payload.substring(24, 48);
		// "085" gives battery 85 and "03" at 51–53 gives category 3, as parseInt accepts leading
		// zeros.
		batteryLife = Integer.parseInt(payload.substring(48, 51));
		lockCategory = Integer.parseInt(payload.substring(51, 53));
		secret = payload.substring(53, 59);
		authCount = Integer.parseInt(payload.substring(59, 62));
		// localAuthCount starts at the lock's reported count; setLocalAuthCount can later move it
		// away from authCount.
		localAuthCount = authCount;
		macAddressIndex = payload.substring(62, 66);
		lockType = payload.substring(66, 69);
	}

	public String getChipId() {
		return chipId;
	}

	public void setChipId(String chipId) {
		this.chipId = chipId;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}

	public int getBatteryLife() {
		return batteryLife;
	}

	public void setBatteryLife(int batteryLife) {
		this.batteryLife = batteryLife;
	}

	public int getLockCategory() {
		return lockCategory;
	}

	public void setLockCategory(String lockCategory) {
		// Takes text, unlike the int getter, and parses it; non-digit text throws
		// NumberFormatException.
		this.lockCategory = Integer.parseInt(lockCategory);
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public int getAuthCount() {
		return authCount;
	}

	public void setAuthCount(int authCount) {
		this.authCount = authCount;
	}

	public int getLocalAuthCount() {
		return localAuthCount;
	}

	public void setLocalAuthCount(int localAuthCount) {
		this.localAuthCount = localAuthCount;
	}

	public String getMacAddressIndex() {
		return macAddressIndex;
	}

	public void setMacAddressIndex(String macAddressIndex) {
		this.macAddressIndex = macAddressIndex;
	}

	public String getLockType() {
		return lockType;
	}

	public void setLockType(String lockType) {
		this.lockType = lockType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
}
