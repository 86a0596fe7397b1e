/*
 * Tests APIFileScan's jsmethod_ calls on Robolectric: queuing a media scan, listing a folder by
 * type, turning file URIs into readable paths, and GPS state. Before each test the FileScan and
 * GpsUtil singletons are cleared, and the external-storage documents provider is registered so
 * documents inside a granted tree resolve. Answers collects callbacks; the tests read the n-th
 * answer with await(n). Some calls answer later than the call itself: streamToAbsolutePath can
 * wait on a dialog and a folder picker, and the GPS checks answer again whenever the provider
 * setting changes.
 */
package com.dorrobex.moduleFileScan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.android.externalstorage.ExternalStorageProvider;
import com.dorrobex.moduleFileScan.utils.FileScan;
import com.dorrobex.moduleFileScan.utils.GpsUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class APIFileScanTest {
    /**
     * A file under shared storage's Android/data folder, which can only be read by copying it
     * through the granted tree.
     */
    private static final String DATA_FILE = "/storage/emulated/0/Android/data/com.demo/files/Report.PDF";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private APIFileScan module;
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        // The singletons keep the first caller's context, which is gone with the last test's app.
        ReflectionHelpers.setStaticField(FileScan.class, "mInstance", null);
        // Cleared for the same reason as FileScan.
        ReflectionHelpers.setStaticField(GpsUtil.class, "mInstance", null);
        activity = Robolectric.setupActivity(Activity.class);
        module = new APIFileScan(new UZWebView(activity));
        // Registered after the activity exists so that tree document URIs resolve to files under
        // shared storage.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
    }

    /**
     * Creates the parent folders, writes the text and sets the modified time, e.g. "bb" gives a
     * 2-byte file.
     */
    private File write(File file, String text, long time) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        file.setLastModified(time);
        return file;
    }

    /**
     * Keeps only the names, in answer order, so a listing can be compared as one string.
     */
    private JSONArray names(JSONArray data) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            names.put(data.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void refreshFileQueuesAMediaScan() throws Exception {
        // The answer reports status true, and the path is among those handed to the media scanner.
        module.jsmethod_refreshFile(answers.call(activity, "{\"path\":\"/sdcard/a.mp3\",\"fileType\":[\"audio/mpeg\"]}"));
        assertTrue(answers.await(1).getBoolean("status"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/a.mp3"));
    }

    @Test
    public void openFileScanListsTheFolderByTypeNewestFirst() throws Exception {
        File root = folder.newFolder("scan");
        long now = System.currentTimeMillis();
        // Modified times put sub/new.txt newest, then pic.jpg, then old.txt.
        write(new File(root, "old.txt"), "a", now - 3000);
        Thread.sleep(20);
        write(new File(root, "pic.jpg"), "bb", now - 2000);
        Thread.sleep(20);
        write(new File(root, "sub/new.txt"), "ccc", now - 1000);
        String path = root.getPath();

        // With only txt asked for and no isScanChild, just the top-level old.txt is listed, with
        // its type, a size of 1 byte and its absolute path.
        module.jsmethod_openFileScan(answers.call(activity, "{\"path\":\"" + path + "\",\"fileType\":[\"txt\"]}"));
        JSONArray data = answers.await(1).getJSONArray("data");
        assertEquals("[\"old.txt\"]", names(data).toString());
        JSONObject file = data.getJSONObject(0);
        assertEquals("txt", file.getString("fileType"));
        assertEquals(1, file.getLong("fileSize"));
        assertEquals(new File(root, "old.txt").getAbsolutePath(), file.getString("path"));

        // isScanChild includes the subfolder's files, newest first: new.txt at now - 1000 comes
        // before old.txt at now - 3000.
        module.jsmethod_openFileScan(answers.call(activity, "{\"path\":\"" + path + "\",\"fileType\":[\"txt\"],\"isScanChild\":true}"));
        assertEquals("[\"new.txt\",\"old.txt\"]", names(answers.await(2).getJSONArray("data")).toString());

        // With no type filter both top-level files are listed, newest first, and the subfolder
        // itself is not.
        module.jsmethod_openFileScan(answers.call(activity, "{\"path\":\"" + path + "\"}"));
        assertEquals("[\"pic.jpg\",\"old.txt\"]", names(answers.await(3).getJSONArray("data")).toString());
    }

    @Test
    public void openFileScanOfAMissingOrUnreadableFolder() throws Exception {
        // A missing folder still succeeds, with an empty list.
        module.jsmethod_openFileScan(answers.call(activity, "{\"path\":\"" + folder.getRoot() + "/none\"}"));
        assertEquals(0, answers.await(1).getJSONArray("data").length());

        // A plain file lists as null, as an unreadable folder does.
        File file = folder.newFile("plain.txt");
        module.jsmethod_openFileScan(answers.call(activity, "{\"path\":\"" + file + "\"}"));
        // The plain file's call is the second answer: success false with this message.
        assertEquals("没有权限", answers.await(2).getString("msg"));
        assertFalse(answers.successes.get(1));
    }

    @Test
    public void streamToAbsolutePathWithoutPathsAsksForThem() throws Exception {
        // Without streamPath the call answers at once with this message and shows no dialog.
        module.jsmethod_streamToAbsolutePath(answers.call(activity, "{}"));
        assertEquals(1, answers.size());
        assertEquals("请传入文件路径", answers.last().getString("msg"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void streamToAbsolutePathAsksForTheDataGrantOnceThenCopiesDataFiles() throws Exception {
        // The four inputs are a plain file, a file under Android/data, a missing file and a file
        // with no extension.
        File plain = write(folder.newFile("Notes.TXT"), "hello", 0);
        File data = write(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.demo/files/Report.PDF"), "%PDF-1", 0);
        File noType = write(folder.newFile("LICENSE"), "text", 0);
        String call = "{\"streamPath\":[\"" + Uri.fromFile(plain) + "\",\"file://" + DATA_FILE + "\",\"file:///missing.txt\","
                + "\"" + Uri.fromFile(noType) + "\"]}";

        module.jsmethod_streamToAbsolutePath(answers.call(activity, call));
        // Nothing is answered yet: a dialog asks for the grant, and pressing its positive button
        // starts the folder picker once the looper idles.
        assertEquals(0, answers.size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = Uri.parse(FileScan.DATA_DIR);
        // Returning the Android/data tree for request code 1 answers the pending call, with one
        // entry per input in input order.
        module.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(tree));
        JSONArray result = answers.last().getJSONArray("data");
        assertEquals(4, result.length());
        JSONObject first = result.getJSONObject(0);
        assertEquals("Notes.TXT", first.getString("name"));
        assertEquals(plain.getPath(), first.getString("path"));
        // The type is the lowercased extension with its dot: "Notes.TXT" gives ".txt"; the file is
        // 5 bytes and convertible.
        assertEquals(".txt", first.getString("fileType"));
        assertEquals(5, first.getLong("fileSize"));
        assertTrue(first.getBoolean("isTrans"));
        JSONObject copied = result.getJSONObject(1);
        // The Android/data file is copied into the external cache under its package-relative path;
        // the 6 bytes of "%PDF-1" come across and its type becomes ".pdf".
        File copy = new File(activity.getExternalCacheDir(), "com.demo/files/Report.PDF");
        assertEquals(copy.getPath(), copied.getString("path"));
        assertEquals(".pdf", copied.getString("fileType"));
        assertEquals(data.length(), copied.getLong("fileSize"));
        assertEquals(6, copy.length());
        // The missing file is marked not convertible, and the file with no extension gets an empty
        // type.
        assertFalse(result.getJSONObject(2).getBoolean("isTrans"));
        assertEquals("", result.getJSONObject(3).getString("fileType"));

        // With the grant held, the next call answers at once.
        ShadowAlertDialog.reset();
        module.jsmethod_streamToAbsolutePath(answers.call(activity, "{\"streamPath\":[\"" + Uri.fromFile(plain) + "\"]}"));
        assertEquals(2, answers.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void streamToAbsolutePathOnApi29ConvertsWithoutTheGrant() throws Exception {
        File plain = write(folder.newFile("a.png"), "png", 0);
        File noType = write(folder.newFile("LICENSE"), "text", 0);
        // API 29 takes the path without the grant; SDK_INT is restored in finally because the
        // static field outlives the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            module.jsmethod_streamToAbsolutePath(answers.call(activity,
                    "{\"streamPath\":[\"" + Uri.fromFile(plain) + "\",\"file://" + DATA_FILE + "\",\"" + Uri.fromFile(noType) + "\"]}"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        JSONArray result = answers.last().getJSONArray("data");
        assertEquals(plain.getPath(), result.getJSONObject(0).getString("path"));
        // Without the copy through the tree, a file under Android/data isn't reachable.
        assertFalse(result.getJSONObject(1).getBoolean("isTrans"));
        assertEquals("", result.getJSONObject(2).getString("fileType"));
    }

    @Test
    public void aClosedFolderPickerAnswersAnError() throws Exception {
        module.jsmethod_streamToAbsolutePath(answers.call(activity, "{\"streamPath\":[\"file:///sdcard/a.txt\"]}"));
        // A canceled picker with no intent answers the pending call with success false and status
        // false.
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(answers.successes.get(0));
        assertFalse(answers.last().getBoolean("status"));
    }

    @Test
    public void checkGpsOpenAnswersAgainWhenTheSettingChanges() throws Exception {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        module.jsmethod_checkGpsOpen(answers.call(activity, "{}"));
        // With GPS off the first answer carries data false.
        assertFalse(answers.last().getBoolean("data"));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning the provider on sends a second answer to the same call, without a new call.
        assertEquals(2, answers.size());
        assertTrue(answers.last().getBoolean("data"));
    }

    @Test
    public void jumpGpsSettingOpensTheLocationSettings() throws Exception {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        module.jsmethod_jumpGpsSetting(answers.call(activity, "{}"));
        // A plain start, not for result, of the location-source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Turning location on in the settings answers the same call.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(answers.last().getBoolean("data"));
    }
}
