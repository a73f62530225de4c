/*
 * Holds a key_list row as plain fields, with a constructor that copies a server LockAuth.
 */
package com.dorsario.lock.library.remote.bean;

/**
 * A row of the key_list table.
 */
public class KeyBean {
	public String id;
	public String name;
	public int type;
	public String cipher;
	public boolean isShareable;
	public String mac;
	public boolean isTerminusKey;
	public int authType;
	public long startTime;
	public long endTime;
	public long createTime;
	public String userFrom;
	public String userFromName;
	public int remoteSort;
	public int remoteState;
	public String remoteChipId;
	public int groupId;
	public String groupName;
	public boolean isNeedCheckIn;
	public String houseId;
	public boolean isShow;
	public boolean isBLEDevice;

	public KeyBean() {
	}

	/** Copies what KeysDB writes of a remote key; the MAC stays null. */
	public KeyBean(LockAuth auth) {
		// Names differ from the server's: alias becomes name, userFromMobile userFrom, sort and
		// state remoteSort and remoteState, lockCode remoteChipId.
		id = auth.id;
		name = auth.alias;
		type = auth.type;
		cipher = auth.cipher;
		isShareable = auth.isShareable;
		authType = auth.authType;
		startTime = auth.startTime;
		endTime = auth.endTime;
		userFrom = auth.userFromMobile;
		userFromName = auth.userFromName;
		remoteSort = auth.sort;
		remoteState = auth.state;
		remoteChipId = auth.lockCode;
		createTime = auth.createTime;
		groupId = auth.groupId;
		// isShow, isNeedCheckIn, houseId and isBLEDevice are not copied and keep their defaults,
		// false or null.
		groupName = auth.groupName;
	}
}
