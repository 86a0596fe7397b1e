/*
 * Exposes a script-callable method that opens the system picker for any openable file and, when
 * the picker returns, answers the stored callback context with a local file path. The chosen URI
 * is resolved by getRealFilePath first and, if that gives a blank result, by FileUtils.getPath. A
 * path that is still blank is reported as an error with code 1.
 */
package com.zenvorio.moduleGetFile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFile extends UZModule {
	/**
	 * Set by jsmethod_open; a second open before a result replaces it, so only the newest caller
	 * is answered.
	 */
	private UZModuleContext mJsCallback;
	public GetFile(UZWebView webView) {
		super(webView);
	}

	// 打开选文件界面
	public void jsmethod_open(UZModuleContext moduleContext) {
		this.mJsCallback = moduleContext;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
	}

	static final int ACTIVITY_REQUEST_CODE_A = 8019;

	/**
	 * File URIs and URIs without a scheme give their path; content URIs read the media DATA column
	 * of the first row. Any other scheme, a null cursor, no row or a missing column yields null.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { Media.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(Media.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is handled only once per open call: the stored context is cleared after
		// reporting, so a later result without a new open is ignored. A cancelled pick carries no
		// URI, and answers as a path that can't be resolved.
		if (requestCode == ACTIVITY_REQUEST_CODE_A && mJsCallback != null) {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			try {
				Uri uri = resultCode == Activity.RESULT_OK && null != data ? data.getData() : null;
				String path = getRealFilePath(getContext(), uri);
				// Fallback used only when the first lookup is blank and there is a URI to try.
				if (!StringUtils.isNotBlank(path) && null != uri) {
					path = FileUtils.getPath(getContext(), uri);
				}
				boolean status = true;
				if (!StringUtils.isNotBlank(path)) {
					err.put("code", 1);
					err.put("msg", "无法解析文件路径,或选择的文件不存在");
					status = false;
				}
				// Both outcomes carry status and path; the error case adds err, and its path may
				// be null.
				ret.put("status", status);
				ret.put("path", path);
				if (status) {
					mJsCallback.success(ret, true);
				}else{
					mJsCallback.error(ret,err,true);
				}
				mJsCallback = null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
