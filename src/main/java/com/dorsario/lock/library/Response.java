package com.dorsario.lock.library;

/**
 * A reply frame of the lock: "SUCC" + payload or "FAIL" + a 4-digit error code, ended by the
 * terminator 0x0B 0x7C 0x7D 0x7E. Subclasses read the payload of a successful reply.
 */
public class Response {
	private static final String TERMINATOR = "\u000B|}~";

	private String lockMacAddress;
	private boolean success;
	private int errCode;

	/** True once the text holds a whole frame. */
	public boolean canParse(String text) {
		return text != null && text.contains(TERMINATOR);
	}

	public void parse(String text) {
		String frame = text.substring(0, text.indexOf(TERMINATOR));
		success = frame.startsWith("SUCC");
		if (success) {
			errCode = 0;
			parsePayload(frame.substring(4));
		} else {
			errCode = Integer.parseInt(frame.substring(4, 8));
		}
	}

	/** Reads the payload that follows "SUCC"; a plain response has none. */
	protected void parsePayload(String payload) {
	}

	public boolean isSuccess() {
		return success;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getLockMacAddress() {
		return lockMacAddress;
	}

	public void setLockMacAddress(String lockMacAddress) {
		this.lockMacAddress = lockMacAddress;
	}
}
