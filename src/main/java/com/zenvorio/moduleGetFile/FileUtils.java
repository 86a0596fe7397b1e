/*
 * Passes the context and URI straight to ContentUriUtils.getFilePath and returns its path, which
 * may be null.
 */
package com.zenvorio.moduleGetFile;

import android.content.Context;
import android.net.Uri;

import com.dorrobex.moduleFileScan.utils.ContentUriUtils;

public class FileUtils {
	// 文档类URI（如外部存储文档）转绝对路径
	public static String getPath(Context context, Uri uri) {
		return ContentUriUtils.getFilePath(context, uri);
	}
}
