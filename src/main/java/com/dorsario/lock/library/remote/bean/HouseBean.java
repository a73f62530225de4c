package com.dorsario.lock.library.remote.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A house of a village, with the keys it holds.
 */
public class HouseBean {
	public String id;
	public String name;
	public int keyCount;
	public String buildingId;
	public String buildingName;
	public String floorId;
	public String floorName;
	public boolean isAdmin;
	public boolean isInviting;
	public String address;
	/** Quoted, comma-separated key ids, as stored in the temp1 column. */
	public String keyIds;
	public List<LockAuth> keys = new ArrayList<LockAuth>();
	public ArrayList<KeyBean> keyBeanList = new ArrayList<KeyBean>();
}
