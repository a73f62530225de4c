package com.dorsario.lock.library.util;

/**
 * Byte helpers of the BLE firmware upgrade: 16-bit values are sent low byte first.
 */
public class Conversion {

	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(short v) {
		return (byte) (v >> 8);
	}

	public static short buildUint16(byte hi, byte lo) {
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	public static String BytetohexString(byte[] b, int len) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < len; i++) {
			hex.append(String.format("%02X", b[i] & 0xFF));
		}
		return hex.toString();
	}
}
