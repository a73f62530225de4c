package com.dorsario.lock.library.util;

import com.google.gson.Gson;

/**
 * The one Gson the SDK shares.
 */
public class GsonFactory {
	private static final Gson DEFAULT = new Gson();

	public static Gson getDefault() {
		return DEFAULT;
	}
}
