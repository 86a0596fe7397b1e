package com.example.modulex5.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码工具：按目标尺寸缩放解码
 */
public class BitmapUtils {

    private static BitmapUtils mInstance;

    public static BitmapUtils getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapUtils();
        }
        return mInstance;
    }

    public Bitmap decodeThumbBitmap(String path, int width, int height) {
        return decodeThumbBitmap(path, width, height, true);
    }

    /**
     * Decodes with the largest power-of-two sample size that still covers width x height; null
     * when the file is no image. With addToCache the bitmap is kept in NativeImageLoader's cache
     * under the key MImageView looks up.
     */
    public Bitmap decodeThumbBitmap(String path, int width, int height, boolean addToCache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, with no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that isn't a decodable image has no size, so nothing is decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // For 4000x3000 into 1000x1000, 4000/2 and 3000/2 still cover it, but 3000/4 = 750
        // doesn't, so the sample size is 2 and the result is 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (addToCache && bitmap != null) {
            // Width and height are appended as decimal text, so another size of the same file is a
            // separate entry.
            NativeImageLoader.getInstance().addBitmap(BaseGlobal.fetchUrlDownName(path) + width + height, bitmap);
        }
        return bitmap;
    }
}
