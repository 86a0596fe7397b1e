/*
 * Robolectric tests call APIModuleX5's create and close methods as the engine would, build the
 * FileShowActivity that create launches, and check its window placement, its content and the
 * answers it produces. open passes a JSON argument with filePath and rect and captures the
 * startActivityForResult intent, then builds the screen from that intent. deliver plays the
 * engine's part by handing that screen's result to onActivityResult. The shared Answers object
 * collects what the module sends back through the calls it creates, so tests read answers.last()
 * or answers.size().
 */
package com.example.modulex5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.example.modulex5.image.MImageView;
import com.example.modulex5.image.NativeImageLoader;
import com.tencent.smtt.sdk.TbsReaderView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class APIModuleX5Test {
    /**
     * A 200 x 150 window at (10, 20), not immersive, so the status bar height is added to y.
     */
    private static final String RECT = "{\"x\":10,\"y\":20,\"w\":200,\"h\":150,\"isImmersive\":false}";
    private Activity activity;
    private APIModuleX5 module;
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // The module is bound to a web view hosted by the test activity, and that activity is the
        // one checked for the started screen.
        module = new APIModuleX5(new UZWebView(activity));
    }

    private FileShowActivity open(String filePath, String rect) throws Exception {
        // The JSON is built by string concatenation, so filePath must not contain quotes or
        // backslashes; rect is inserted raw as a JSON object.
        module.jsmethod_create(answers.call(activity, "{\"filePath\":\"" + filePath + "\",\"rect\":" + rect + "}"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The module launches with request code 100, and deliver passes the same code back.
        assertEquals(100, started.requestCode);
        // setup() runs the screen through create, start and resume, so its window attributes and
        // views are in place before the test reads them.
        return Robolectric.buildActivity(FileShowActivity.class, started.intent).setup().get();
    }

    /** Hands the screen's result back to the module, as the engine does when the screen closes. */
    private void deliver(FileShowActivity show) {
        ShadowActivity screen = shadowOf(show);
        // The result code and intent are whatever the screen set before finishing.
        module.onActivityResult(100, screen.getResultCode(), screen.getResultIntent());
    }

    private File image(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Against the 200 x 150 view, sample size 4 decodes to exactly 200 x 150, while 8 would
        // give only 100 x 75.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the decoded pixels keep the 800
            // x 600 size.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void anImageShowsInTheImageViewAtTheRectAndBackAnswersOnce() throws Exception {
        FileShowActivity show = open(image("photo.png").getPath(), RECT);
        WindowManager.LayoutParams attributes = show.getWindow().getAttributes();
        assertEquals(200, attributes.width);
        assertEquals(150, attributes.height);
        assertEquals(10, attributes.x);
        // Not immersive: the status bar (24 px at Robolectric's density) is added to y.
        assertEquals(44, attributes.y);

        MImageView view = show.findViewById(R.id.mImageView);
        // The image loads asynchronously, so the test polls until the view has a drawable.
        Answers.runUntil(() -> view.getMDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getMDrawable()).getBitmap();
        // 800 x 600 decoded at the largest sample size that still covers the view.
        assertEquals(200, shown.getWidth());
        // The memory-cache key is the file name followed directly by the view's measured width and
        // height.
        assertSame(shown, NativeImageLoader.getInstance().getBitmapFromMemCache(
                "photo.png" + view.getMeasuredWidth() + view.getMeasuredHeight()));

        // Back finishes the screen with a result whose ctrl is back.
        show.onBackPressed();
        assertTrue(show.isFinishing());
        deliver(show);
        // The same result is delivered twice, and the test expects only one answer.
        deliver(show);
        assertEquals(1, answers.size());
        assertEquals("back", answers.last().getString("ctrl"));
    }

    @Test
    public void aDocumentGoesToTheX5Reader() throws Exception {
        File document = new File(activity.getCacheDir(), "report.pdf");
        try (FileWriter writer = new FileWriter(document)) {
            writer.write("not an image");
        }
        FileShowActivity show = open(document.getPath(),
                "{\"x\":0,\"y\":20,\"w\":\"auto\",\"h\":300,\"isImmersive\":true}");
        WindowManager.LayoutParams attributes = show.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, attributes.width);
        assertEquals(20, attributes.y);
        // A file that is not an image puts a reader view as the first child of this layout.
        RelativeLayout layout = show.findViewById(R.id.show_online_pdf_ll);
        assertTrue(layout.getChildAt(0) instanceof TbsReaderView);

        // Without an X5 core here the reader can't pre-open the file, and the screen closes.
        deliver(show);
        JSONObject ret = answers.last();
        assertEquals("openFile", ret.getString("ctrl"));
        assertFalse(ret.getBoolean("preOpen"));
        assertTrue(show.isFinishing());
    }

    @Test
    public void aMissingFileAnswersNotExist() throws Exception {
        // No file exists at this path: the screen finishes during setup, and preOpen comes back as
        // the string notExist rather than a boolean.
        FileShowActivity show = open(activity.getCacheDir() + "/gone.pdf", RECT);
        assertTrue(show.isFinishing());
        deliver(show);
        assertEquals("notExist", answers.last().getString("preOpen"));
    }

    @Test
    public void closeFinishesTheShownFile() throws Exception {
        FileShowActivity show = open(image("close.png").getPath(), RECT);
        assertFalse(show.isFinishing());
        // close takes an empty argument object and finishes the open screen directly, with no
        // result delivered in this test.
        module.jsmethod_close(answers.call(activity, "{}"));
        assertTrue(show.isFinishing());
        // The screen is no longer tracked, so closing again finishes nothing.
        assertEquals("", APPAplication.clearActivity());
    }
}
