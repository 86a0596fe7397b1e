/*
 * Loads a bitmap for an image URL, serving it from a file in the app cache directory when that
 * file exists and otherwise downloading it first. A cached file goes to NativeImageLoader, whose
 * callback forwards the bitmap. A missing file is fetched on a new thread, then decoded and
 * delivered through the shared Handler. The callback gets the bitmap, URL and local path.
 */
package com.example.modulex5.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import java.io.File;

/**
 * 图片异步加载类
 */
public class AsyncImageLoader {
	
	private static AsyncImageLoader asyncImageLoader;
	/**
	 * Bound to the looper of the thread that first builds the singleton, so decoding and callbacks
	 * after a download run on that thread.
	 */
	private Handler handler = new Handler();

	public static AsyncImageLoader getInstance() {
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
		return asyncImageLoader;
	}

	// 图片异步加载
	public void fetchBitmap(Context context, Point point,  final String imageUrl, ImageCallback imageCallback, boolean isLoadImage) {
		downloadBitmap(BaseGlobal.fetchImagePathFile(context, imageUrl), point, imageUrl, imageCallback, isLoadImage);
	}

	/**
	 * 图片下载
	 * 
	 * @param imagePathFile
	 *          图片缓存路径文件
	 * @param imageUrl
	 *          图片网络用作相对路径参数
	 * @param imageCallback
	 *          异步回调
	 */
	public void downloadBitmap(File imagePathFile, Point point, final String imageUrl,
			final ImageCallback imageCallback, boolean isLoadImage) {

		if (imagePathFile.exists()) {// cache Bitmap
            NativeImageLoader.getInstance().loadNativeImage(imagePathFile.getPath(), point, new NativeImageLoader.NativeImageCallBack() {

                @Override
                public void onImageLoader(Bitmap bitmap, String path) {
                    imageCallback.imageLoaded(bitmap, imageUrl, path);
                }

            }, isLoadImage);
		} else {// net Bitmap
			downBitmap(imagePathFile, point, imageUrl, imageCallback);
		}
	}

	// 图片异步下载
	private void downBitmap(final File file, final Point mPoint, final String imageUrl,
			final ImageCallback imageCallback) {
		new Thread(new Runnable() {
			public void run() {
				// A false result from fetchFile ends the work here, so the callback is never
				// called for a failed download.
				if (HttpClient.fetchFile(file, imageUrl)) {
					getImage(file, mPoint, imageCallback, imageUrl);
				}
			}
		}).start();
	}

	// 得到图片
	private void getImage(final File file, final Point mPoint, final ImageCallback imageCallback,
			final String imageUrl) {
		handler.post(new Runnable() {
			public void run() {
				// Decoding happens on the Handler's thread, with mPoint.x and mPoint.y passed to
				// decodeThumbBitmap.
				Bitmap bitmap = BitmapUtils.getInstance().decodeThumbBitmap(file.getPath(), mPoint.x, mPoint.y);
				imageCallback.imageLoaded(bitmap, imageUrl, file.getPath());
			}
		});
	}

	// 回调Bitmap接口
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl, String imagePath);
	}
}
