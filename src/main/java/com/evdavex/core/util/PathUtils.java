package com.evdavex.core.util;

public class PathUtils {
	/**
	 * A path from the file system root, or a URL with a scheme such as file:// or http://.
	 */
	public static boolean isAbsolutePath(String path) {
		// Null is never absolute. A "://" anywhere in the string counts.
		return path != null && (path.startsWith("/") || path.contains("://"));
	}
}
