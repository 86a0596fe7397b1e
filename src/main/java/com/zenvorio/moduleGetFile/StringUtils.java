/*
 * True only when the string holds a character that trim does not remove.
 */
package com.zenvorio.moduleGetFile;

public class StringUtils {
	public static boolean isNotBlank(String value) {
		return value != null && value.trim().length() > 0;
	}
}
