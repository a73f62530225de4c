package com.dorsario.lock.library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A command frame for the lock: requestId(2) + UUID(24 hex) + secret(6 digits) + the command's
 * own payload, then the terminator 0x0B 0x7C 0x7D 0x7E, written in packets of 20 bytes.
 */
public abstract class Request implements Iterable<byte[]> {
	private static final int PACKET_SIZE = 20;

	private final String lockMacAddress;
	private String UUID;
	private String secret;

	protected Request(String lockMacAddress, String secret) {
		this.lockMacAddress = lockMacAddress;
		this.secret = secret;
	}

	public abstract String getRequestId();

	/** Text after the secret: the MAC address index or the new password; none by default. */
	protected String getPayload() {
		return "";
	}

	public String getLockMacAddress() {
		return lockMacAddress;
	}

	/** The address whose stored key supplies the UUID, secret and index. */
	public String getTargetAddress() {
		return lockMacAddress;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String UUID) {
		this.UUID = UUID;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	@Override
	public Iterator<byte[]> iterator() {
		byte[] text = (getRequestId() + UUID + secret + getPayload()).getBytes();
		byte[] frame = new byte[text.length + 4];
		System.arraycopy(text, 0, frame, 0, text.length);
		frame[text.length] = 0x0B;
		frame[text.length + 1] = 0x7C;
		frame[text.length + 2] = 0x7D;
		frame[text.length + 3] = 0x7E;
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int i = 0; i < frame.length; i += PACKET_SIZE) {
			byte[] packet = new byte[Math.min(PACKET_SIZE, frame.length - i)];
			System.arraycopy(frame, i, packet, 0, packet.length);
			packets.add(packet);
		}
		return packets.iterator();
	}
}
