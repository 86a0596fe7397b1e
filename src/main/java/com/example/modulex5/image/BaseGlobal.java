/*
 * Maps an image URL to a file name and cache file, and renames files.
 */
package com.example.modulex5.image;

import android.content.Context;

import java.io.File;

/**
 * 类介绍：全局参数
 */
public class BaseGlobal {

	// 取得图片缓存目录地址
	public static File fetchImagePathFile(Context context, final String url) {
		return new File(context.getCacheDir() + File.separator
				+ fetchUrlDownName(url));
	}

	// 获得下载图片用的文件名
	public static  String fetchUrlDownName(String url) {
		if (!url.contains("/"))
			return url;
		// Keeps only the text after the last slash, e.g. a/b/c.jpg gives c.jpg.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	// 文件重命名
	public static void fileReName(File oldFile, File newFile) {
		oldFile.renameTo(newFile);
	}

}
