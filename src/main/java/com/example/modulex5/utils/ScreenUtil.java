/*
 * Finds the platform's status_bar_height dimension by name and returns it as a pixel size; an id
 * of 0 means the resource is absent.
 */
package com.example.modulex5.utils;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtil {
    // 获取状态栏高度，没有时为0
    public static int getStatusHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
