/*
 * Exposes Android notification-channel management to script calls made through the UZModule
 * bridge: listing the app's channels, creating one, and deleting one by id. Each entry method
 * first checks for Android 8.0 (API 26), where channels exist. Below that it answers through
 * errorPublic. On newer systems it goes to the NotificationManager system service and replies
 * through one of the successPublic overloads. The helpers wrap results in JSONObjects, skip the
 * reply when the context is null, and only print JSON errors rather than throw them.
 */
package com.dorrobex.alipush.zhaofei;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationChannelModule extends UZModule {
    public NotificationChannelModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Replies with {data:[{id,name,description}, ...]} built from every channel the app has
     * registered, so an app with no channels gets an empty array. This reply carries no status
     * key, unlike the boolean overload used by the other two methods.
     */
    public void jsmethod_getNotificationChannels(UZModuleContext moduleContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            errorPublic(moduleContext, "系统低于8.0,不能调用该接口!");
        } else {
            NotificationManager notificationManager = (NotificationManager) moduleContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> notificationChannelList = notificationManager.getNotificationChannels();
            JSONArray data = new JSONArray();
            for (NotificationChannel notificationChannel : notificationChannelList) {
                JSONObject object = new JSONObject();
                setJSONObject(object, "id", notificationChannel.getId());
                setJSONObject(object, "name", notificationChannel.getName());
                // A channel without a description yields null here, and JSONObject.put with a null
                // value removes the key, so such entries have no description field.
                setJSONObject(object, "description", notificationChannel.getDescription());
                data.put(object);
            }
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "data", data);
            successPublic(moduleContext, ret);
        }
    }

    /**
     * Reads id (default "1"), name, description and two flags (both default true) from the call
     * parameters, registers the channel, and replies with {status:true}.
     */
    public void jsmethod_createNotificationChannel(UZModuleContext moduleContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            errorPublic(moduleContext, "系统低于8.0,不能调用该接口!");
        } else {
            String id = moduleContext.optString("id", "1");
            String name = moduleContext.optString("name");
            String description = moduleContext.optString("description");
            boolean enableLights = moduleContext.optBoolean("enableLights", true);
            boolean enableVibration = moduleContext.optBoolean("enableVibration", true);
            NotificationManager notificationManager = (NotificationManager) moduleContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The importance and the red light colour below are fixed here and are not taken from
            // the caller.
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(enableLights);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(enableVibration);
            // If a channel with this id already exists, the system updates it rather than adding a
            // second one.
            notificationManager.createNotificationChannel(notificationChannel);
            successPublic(moduleContext, true);
        }
    }

    public void jsmethod_deleteNotificationChannel(UZModuleContext moduleContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            errorPublic(moduleContext, "系统低于8.0,不能调用该接口!");
        } else {
            NotificationManager notificationManager = (NotificationManager) moduleContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The default id "1" matches the one createNotificationChannel uses when no id is
            // given, so a call without an id removes that channel.
            String id = moduleContext.optString("id", "1");
            notificationManager.deleteNotificationChannel(id);
            successPublic(moduleContext, true);
        }
    }

    public void successPublic(UZModuleContext moduleContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, String key, String value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext, JSONObject ret) {
        if (null != moduleContext) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * Errors go out as two objects: {status:false} as the result and {msg: info} as the error
     * detail.
     */
    public void errorPublic(UZModuleContext moduleContext, String info) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != moduleContext) {
            moduleContext.error(ret, err, false);
        }
    }

    /**
     * Every key in this module is set through this helper; a JSONException is only printed, which
     * leaves the key unset.
     */
    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
