package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Makes call contexts as the engine does and keeps every answer they get, in order. */
public class Answers implements UZModuleContext.Listener {
    public final List<Boolean> successes = new ArrayList<>();
    public final List<JSONObject> rets = new ArrayList<>();
    public final List<JSONObject> errs = new ArrayList<>();

    public UZModuleContext call(Context context, String json) throws JSONException {
        return new UZModuleContext(context, new JSONObject(json), this);
    }

    /**
     * Synchronized because answers may arrive on the module's own threads while the test thread
     * polls size().
     */
    @Override
    public synchronized void onAnswer(boolean success, JSONObject ret, JSONObject err) {
        successes.add(success);
        rets.add(ret);
        errs.add(err);
    }

    public synchronized int size() {
        return rets.size();
    }

    public JSONObject last() {
        return rets.get(rets.size() - 1);
    }

    /** Waits for the nth answer from the module's own threads, running the main looper meanwhile. */
    public JSONObject await(int count) throws InterruptedException {
        runUntil(() -> size() >= count);
        // count is 1-based. If the answer never came within the wait, this throws
        // IndexOutOfBoundsException instead of returning null.
        return rets.get(count - 1);
    }

    /** Runs the main looper while other threads work, until done holds or five seconds pass. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds plus the time spent idling the
        // looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
