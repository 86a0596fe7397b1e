// Stand-in for the hybrid-app engine's call context: one script call's JSON parameters, whose
// answers go to the listener of whoever made the call.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    /** Gets each answer; err is null for a success. */
    public interface Listener {
        void onAnswer(boolean success, JSONObject ret, JSONObject err);
    }

    private final Context context;
    private final JSONObject params;
    private final Listener listener;

    public UZModuleContext(Context context, JSONObject params, Listener listener) {
        this.context = context;
        this.params = params;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public List<String> optArray(String name) {
        JSONArray array = params.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }

    public void success(JSONObject ret) {
        listener.onAnswer(true, ret, null);
    }

    /**
     * The delete flag is ignored in this stub and every call reaches the listener, whereas the
     * engine removes the script's callback after an answer given with delete true.
     */
    public void success(JSONObject ret, boolean delete) {
        listener.onAnswer(true, ret, null);
    }

    public void error(JSONObject ret) {
        listener.onAnswer(false, ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        listener.onAnswer(false, ret, err);
    }
}
