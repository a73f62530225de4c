/*
 * Runs single DES in ECB mode without padding on hex text, converting between hex strings and
 * bytes both ways.
 */
package com.dorsario.lock.library.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB/NoPadding on one 8-byte block, given and returned as 16 hex characters. The key is the
 * first 16 characters of key, read as hex.
 */
public class Unit8 {

	public static String EncryStrHex(String data, String key) {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static String DecryStrHex(String data, String key) {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static String des(int mode, String data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// Only the first 16 hex characters, 8 bytes, form the key.
			cipher.init(mode, new SecretKeySpec(hexToBytes(key.substring(0, 16)), "DES"));
			// With NoPadding the data must decode to a multiple of 8 bytes; 16 hex characters make
			// one block.
			byte[] out = cipher.doFinal(hexToBytes(data));
			StringBuilder hex = new StringBuilder();
			for (byte b : out) {
				hex.append(String.format(Locale.US, "%02X", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			// Every failure, from a key under 16 characters to a bad data length, is rethrown as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] hexToBytes(String hex) {
		// An odd length drops the last character: "ABC" gives the one byte 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
