package com.dorsario.lock.library;

/**
 * Result of one lock command: the parsed response, or an error code (the lock's own FAIL code,
 * or a code of the SDK such as 8001, 7001, 7003, 3006, 100002 or 110001).
 */
public interface CallBack {
	void onSuccess(Response response);

	void onFail(int errorCode);
}
