/*
 * Holds a village's details and its houses; the list starts empty rather than null.
 */
package com.dorsario.lock.library.remote.bean;

import java.util.ArrayList;

/**
 * A village (residential compound) and its houses.
 */
public class VillageBean {
	public String id;
	public String name;
	public int type;
	public String address;
	public float latitude;
	public float longitude;
	public String provinceName;
	public String cityName;
	public String contactNumber;
	public ArrayList<HouseBean> houses = new ArrayList<HouseBean>();
}
