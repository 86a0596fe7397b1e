/*
 * Keeps a process-wide memory cache of bitmaps and decodes local image files on new threads.
 * getInstance creates one loader on first use. The loader's LruCache is measured in KB, up to one
 * eighth of the maximum heap, and each bitmap is weighed by its row bytes times its height.
 * loadNativeImage decodes through BitmapUtils at the requested size and posts the result, through
 * a Handler made with the loader, to the caller's callback.
 */
package com.example.modulex5.image;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

import androidx.collection.LruCache;

/**
 * @description: 加载本地图片
 */
public class NativeImageLoader {

    private static NativeImageLoader mInstance;
    private LruCache<String, Bitmap> mMemoryCache;//图片缓存
    /**
     * Made without a Looper argument when the instance is built, so callbacks run on the looper of
     * the thread that first calls getInstance.
     */
    private Handler handler = new Handler();


    private NativeImageLoader() {
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // A 256 MB heap limit gives 268435456 / 1024 / 8 = 32768, a cache of about 32 MB.
        int cacheSize = maxMemory / 1024 / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are in KB to match the limit; a 1080 x 1920 ARGB_8888 bitmap weighs 4320 *
                // 1920 / 1024 = 8100.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    public static NativeImageLoader getInstance() {
        if (mInstance == null) {
            mInstance = new NativeImageLoader();
        }
        return mInstance;
    }

    /**
     * 添加bitmap到缓存当中
     *
     * @param key 图片的key值
     * @param b   图片
     */
    private synchronized void addBitmapToMemoryCache(String key, Bitmap b) {
        // An existing entry is never replaced, and null bitmaps are ignored.
        if (getBitmapFromMemCache(key) == null && b != null) {
            mMemoryCache.put(key, b);
        }
    }

    /**
     * 从缓存中拿图片
     *
     * @param key 图片的key值
     */
    public synchronized Bitmap getBitmapFromMemCache(String key) {
        if (mMemoryCache != null) {
            return mMemoryCache.get(key);
        }
        return null;
    }

    /**
     * 拿到图片后就从缓存中删除
     *
     * @param key 图片的key值
     */
    public synchronized void removeBitmap(String key) {
        try {
            if (key != null && mMemoryCache != null) {
                // The removed bitmap is recycled, so anyone still holding it must not draw it
                // afterwards.
                Bitmap bitmap = mMemoryCache.remove(key);
                if (bitmap != null) {
                    bitmap.recycle();
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放对象和内存
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            if (mMemoryCache.size() > 0) {
                mMemoryCache.evictAll();
            }
        }
    }

    public void addBitmap(String key, Bitmap value) {
        addBitmapToMemoryCache(key, value);
    }

    public void loadNativeImage(final String path, Point mPoint, NativeImageCallBack mCallBack) {
        // Defaults addToCache to true.
        this.loadNativeImage(path, mPoint, mCallBack, true);
    }

    /**
     * 加载本地图片
     *
     * @param path 路径
     */
    public void loadNativeImage(final String path, final Point mPoint, final NativeImageCallBack mCallBack, final boolean addToCache) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null path ends the thread without calling the callback.
                if (path == null)
                    return;
                // Decodes at the given target width and height and passes the addToCache flag
                // through to BitmapUtils.
                final Bitmap finalBitmap = BitmapUtils.getInstance().decodeThumbBitmap(path, mPoint.x, mPoint.y, addToCache);
                callBack(finalBitmap, mCallBack, path);
            }
        }).start();
    }

    private void callBack(final Bitmap finalBitmap, final NativeImageCallBack mCallBack, final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null)
                    mCallBack.onImageLoader(finalBitmap, path);
            }
        });
    }

    public interface NativeImageCallBack {
        void onImageLoader(Bitmap bitmap, String path);
    }

}
