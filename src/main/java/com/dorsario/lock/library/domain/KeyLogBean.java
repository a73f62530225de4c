package com.dorsario.lock.library.domain;

import android.content.Context;

import com.dorsario.lock.library.LockOperation;
import com.dorsario.lock.library.SdkPrefs;

/**
 * What a key log entry records of one lock command; serialised with Gson, so it holds no
 * Context or operation.
 */
public class KeyLogBean {
	public long createTime;
	public int result;
	private final String lockAddress;
	private final String requestId;
	private final String userId;

	public KeyLogBean(Context context, LockOperation operation) {
		createTime = System.currentTimeMillis();
		lockAddress = operation.getRequest().getLockMacAddress();
		requestId = operation.getRequest().getRequestId();
		userId = SdkPrefs.getUserId(context);
	}

	public void setResult(int result) {
		this.result = result;
	}
}
