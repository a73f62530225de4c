/*
 * Holds a key as the server grants it, in plain fields; KeyBean(LockAuth) copies it, renaming
 * alias, sort, state and lockCode.
 */
package com.dorsario.lock.library.remote.bean;

/**
 * A key as the server grants it.
 */
public class LockAuth {
	public String id;
	public String alias;
	public int type;
	public String cipher;
	public boolean isShareable;
	public int authType;
	public long startTime;
	public long endTime;
	public String userFromMobile;
	public String userFromName;
	public int sort;
	public int state;
	public String lockCode;
	public long createTime;
	public boolean isShow;
	public int groupId;
	public String groupName;
	public boolean isNeedCheckIn;
}
