/*
 * Holds the five parts of a remote key's cipher, fixed at construction; getmLockAddress exposes
 * the lock address.
 */
package com.dorsario.lock.library.domain;

/**
 * The parts of a remote key's 64-character cipher, as Utils.resolveRemoteCipher reads them.
 */
public class TerminusCipherToKeyEntity {
	private final String mLockAddress;
	private final String mMcuId;
	private final String mSecretKey;
	private final String mAccessPwd;
	private final String mLongAuthorCode;

	/**
	 * Arguments are stored as given, with no length or null checks.
	 */
	public TerminusCipherToKeyEntity(String lockAddress, String mcuId, String secretKey, String accessPwd, String longAuthorCode) {
		mLockAddress = lockAddress;
		mMcuId = mcuId;
		mSecretKey = secretKey;
		mAccessPwd = accessPwd;
		mLongAuthorCode = longAuthorCode;
	}

	public String getmLockAddress() {
		return mLockAddress;
	}
}
