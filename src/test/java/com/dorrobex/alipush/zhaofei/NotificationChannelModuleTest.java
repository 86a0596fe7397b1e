/*
 * Calls NotificationChannelModule's jsmethod_ entry points on a Robolectric activity, then reads
 * back the channels left in the system NotificationManager. Answers collects every callback, so
 * last() gives the latest return JSON. The tests cover creating a channel with defaults, listing
 * it and deleting it; falling back to the channel id "1" when no id is given; and the error answer
 * below API 26. For that last case SDK_INT is lowered by reflection and restored in finally, so
 * later tests run at 35 again.
 */
package com.dorrobex.alipush.zhaofei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelModuleTest {
    private Activity activity;
    private NotificationChannelModule module;
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        module = new NotificationChannelModule(new UZWebView(activity));
    }

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void createsListsAndDeletesAChannel() throws Exception {
        module.jsmethod_createNotificationChannel(answers.call(activity,
                "{\"id\":\"news\",\"name\":\"News\",\"description\":\"Daily\",\"enableLights\":false}"));
        assertTrue(answers.last().getBoolean("status"));
        NotificationChannel channel = manager().getNotificationChannel("news");
        // The JSON only turned lights off, so high importance and vibration are the module's
        // defaults.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertFalse(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());

        module.jsmethod_getNotificationChannels(answers.call(activity, "{}"));
        JSONArray data = answers.last().getJSONArray("data");
        assertEquals(1, data.length());
        // Listing returns one object per channel, with its id, name and description.
        JSONObject listed = data.getJSONObject(0);
        assertEquals("news", listed.getString("id"));
        assertEquals("News", listed.getString("name"));
        assertEquals("Daily", listed.getString("description"));

        module.jsmethod_deleteNotificationChannel(answers.call(activity, "{\"id\":\"news\"}"));
        assertTrue(answers.last().getBoolean("status"));
        assertNull(manager().getNotificationChannel("news"));
    }

    @Test
    public void withoutAnIdTheDefaultChannelIsUsed() throws Exception {
        module.jsmethod_createNotificationChannel(answers.call(activity, "{\"name\":\"Default\"}"));
        // With no id given, both create and delete use the channel "1".
        assertEquals("Default", manager().getNotificationChannel("1").getName());
        module.jsmethod_deleteNotificationChannel(answers.call(activity, "{}"));
        assertNull(manager().getNotificationChannel("1"));
    }

    @Test
    public void belowApi26EveryCallAnswersAnError() throws Exception {
        // SDK_INT is a static field that outlives the test, which is why finally puts it back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            module.jsmethod_createNotificationChannel(answers.call(activity, "{}"));
            module.jsmethod_getNotificationChannels(answers.call(activity, "{}"));
            module.jsmethod_deleteNotificationChannel(answers.call(activity, "{}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Each of the three calls answers once, with success false, status false and the same
        // message; no channel is created.
        assertEquals(3, answers.size());
        for (int i = 0; i < 3; i++) {
            assertFalse(answers.successes.get(i));
            assertFalse(answers.rets.get(i).getBoolean("status"));
            assertEquals("系统低于8.0,不能调用该接口!", answers.errs.get(i).getString("msg"));
        }
        assertTrue(manager().getNotificationChannels().isEmpty());
    }
}
