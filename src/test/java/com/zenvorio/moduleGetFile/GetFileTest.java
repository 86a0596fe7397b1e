/*
 * Robolectric tests of how GetFile's open call starts a content picker, turns the URI it gets back
 * into a file path in its answer, and answers error code 1 when the pick is cancelled or the URI
 * cannot be resolved. Each test calls jsmethod_open through a context made by Answers, then calls
 * onActivityResult directly in place of the picker, and checks what Answers recorded.
 */
package com.zenvorio.moduleGetFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GetFileTest {
    private Activity activity;
    private GetFile module;
    /**
     * JUnit builds a fresh test instance for each test method, so the answer lists start empty in
     * every test and index 0 is always that test's first answer.
     */
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        module = new GetFile(new UZWebView(activity));
    }

    /**
     * Reads last() at once rather than through Answers.await, so it depends on GetFile answering
     * before onActivityResult returns.
     */
    private JSONObject pick(String uri) throws Exception {
        module.jsmethod_open(answers.call(activity, "{}"));
        module.onActivityResult(GetFile.ACTIVITY_REQUEST_CODE_A, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        return answers.last();
    }

    @Test
    public void openPicksAFileAndAnswersItsPath() throws Exception {
        module.jsmethod_open(answers.call(activity, "{}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        assertEquals(8019, started.requestCode);

        module.onActivityResult(8019, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/a.pdf")));
        assertTrue(answers.successes.get(0));
        assertTrue(answers.last().getBoolean("status"));
        assertEquals("/sdcard/Download/a.pdf", answers.last().getString("path"));

        // Without a new open, a later result is not answered.
        module.onActivityResult(8019, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.pdf")));
        assertEquals(1, answers.size());
    }

    @Test
    public void mediaStoreAndDocumentUrisResolveToPaths() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "7.jpg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        // The expected path is read back from the DATA column that the shadow media store fills in
        // for this row, not written out by hand.
        Uri media = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String data;
        try (Cursor cursor = activity.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            data = cursor.getString(0);
        }
        assertEquals(data, pick(media.toString()).getString("path"));

        // Here %3A and %2F are the URL-encoded ':' and '/', so the document id is
        // "primary:Download/b.txt", which the external-storage provider stub places under the
        // shared-storage folder.
        JSONObject document = pick("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fb.txt");
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/b.txt", document.getString("path"));
    }

    @Test
    public void aUriThatResolvesToNothingOrACancelledPickAnswersErrorCode1() throws Exception {
        // No row was inserted for id 404, so a query on this URI finds nothing.
        JSONObject ret = pick("content://media/external/images/media/404");
        assertFalse(answers.successes.get(0));
        assertFalse(ret.getBoolean("status"));
        assertEquals(1, answers.errs.get(0).getInt("code"));
        assertEquals("无法解析文件路径,或选择的文件不存在", answers.errs.get(0).getString("msg"));

        // A cancelled picker answers the same way.
        module.jsmethod_open(answers.call(activity, "{}"));
        // A cancelled picker gives null data here, so the error answer must not depend on the
        // intent.
        module.onActivityResult(GetFile.ACTIVITY_REQUEST_CODE_A, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertEquals(1, answers.errs.get(1).getInt("code"));
    }
}
