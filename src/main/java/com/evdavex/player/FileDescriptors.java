package com.evdavex.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opens a media source as a file descriptor with the range that holds the media.
 */
public class FileDescriptors {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	public static class Entry {
		public final FileDescriptor fileDescriptor;
		/**
		 * Where the media starts inside the descriptor. For an asset this can be past 0, since the
		 * descriptor may cover more than the asset.
		 */
		public final long startOffset;
		public final long length;
		/** Closed by the caller once the descriptor is no longer used. */
		public final Closeable closeable;

		Entry(FileDescriptor fileDescriptor, long startOffset, long length, Closeable closeable) {
			this.fileDescriptor = fileDescriptor;
			this.startOffset = startOffset;
			this.length = length;
			this.closeable = closeable;
		}
	}

	/**
	 * An asset URL, a content URI, a file URL or a plain path; null when it can't be opened.
	 */
	public static Entry open(Context context, String url) {
		try {
			if (url.startsWith(ASSET_PREFIX)) {
				// An asset that can't be opened as a descriptor throws IOException and gives null.
				return entry(context.getAssets().openFd(url.substring(ASSET_PREFIX.length())));
			}
			if (url.startsWith("content://")) {
				// The resolver may give null here, which entry turns into null.
				return entry(context.getContentResolver().openAssetFileDescriptor(Uri.parse(url), "r"));
			}
			File file = new File(url.startsWith("file://") ? Uri.parse(url).getPath() : url);
			FileInputStream in = new FileInputStream(file);
			// A plain file is used whole, from offset 0.
			return new Entry(in.getFD(), 0, file.length(), in);
		} catch (IOException e) {
			return null;
		}
	}

	private static Entry entry(AssetFileDescriptor afd) {
		if (afd == null) {
			return null;
		}
		return new Entry(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), afd);
	}
}
