package com.dorsario.lock.library.domain;

/**
 * A row of the key_report table: one key log entry, its data serialised as JSON.
 */
public class DBKeyLogBean {
	public int recordId;
	public long createTime;
	public int result;
	public String data;

	public DBKeyLogBean() {
	}

	public DBKeyLogBean(long createTime, int result, String data) {
		this.createTime = createTime;
		this.result = result;
		this.data = data;
	}
}
