package com.evdavex.core.util;

public class UrlUtils {
	/**
	 * A relative path names one of the app's assets.
	 */
	public static String toAbsolutePath(String path) {
		// The path is appended unchanged, with no check and no encoding.
		return "file:///android_asset/" + path;
	}
}
