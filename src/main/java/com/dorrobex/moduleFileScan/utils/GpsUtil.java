/*
 * Reports whether the GPS location provider is enabled and can open the system location settings
 * screen. The constructor registers a content observer on the secure location-providers setting.
 * After that, every change pushes the current GPS state to the module context saved by the latest
 * checkGpsOpen or jumpGpsSetting call. A single instance is shared through getInstance.
 */
package com.dorrobex.moduleFileScan.utils;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsUtil {

    private Context context;
    private UZModuleContext uzModuleContext;
    private static GpsUtil mInstance;
    private LocationManager mLocationManager;

    public GpsUtil(Context context){
        this.context = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // mGpsMonitor is a field initializer, so it is already set when the constructor body
        // registers it. With notifyForDescendants false, only this exact setting URI triggers
        // onChange.
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
    }


    public void jumpGpsSetting(UZModuleContext moduleContext){
        // Saving the context makes later setting changes report to this caller.
        uzModuleContext = moduleContext;
        Intent intent = new Intent();
        intent.setAction( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        moduleContext.getContext().startActivity(intent);
    }

    /**
     * Creates the shared instance on the first call only. Later calls ignore their context and
     * return that first instance.
     */
    public static GpsUtil getInstance(Context context){
        if (mInstance == null){
            mInstance = new GpsUtil(context);
        }
        return mInstance;
    }

    public void checkGpsOpen(UZModuleContext moduleContext){
        uzModuleContext = moduleContext;
        // 是否开启定位功能
        boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("data", isGpsEnabled);
            // Sends {"status":true,"data":<enabled>}, the same shape the observer sends on each
            // change.
            uzModuleContext.success(ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //监听回调
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            boolean isGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 判断定位功能是否开启
            JSONObject ret = new JSONObject();
            try {
                ret.put("status", true);
                ret.put("data", isGpsEnabled);
                uzModuleContext.success(ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
