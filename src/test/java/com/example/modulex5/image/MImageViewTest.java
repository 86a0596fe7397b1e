/*
 * Robolectric tests cover how MImageView loads, caches and handles touch. A local HttpServer
 * serves one 400 x 400 PNG and logs each request's Range header, so tests can check full
 * downloads, resumed partial downloads, and servers that ignore ranges or send no length. show
 * sets a URL, measures the view at 100 x 100 and polls until a drawable appears; fitted also lays
 * the view out and draws it once so the image is fitted. touch builds multi-pointer MotionEvents
 * and passes them straight to onTouchEvent, so tests can pinch, drag and double tap, then read the
 * drawable's bounds after a draw.
 */
package com.example.modulex5.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MImageViewTest {
    private Activity activity;
    private HttpServer server;
    private byte[] png;
    /**
     * The Range header of each request in arrival order, with null when a request has none; the
     * server handler writes to it and tests read it after show returns.
     */
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Decoded into the 100 x 100 view, this 400 x 400 image comes out 100 wide.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
        // Port 0 lets the system pick a free port, and url reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Only /img/ honours a range; /chunked/ sends no length.
            String path = exchange.getRequestURI().getPath();
            // Strips "bytes=" and the trailing dash, so "bytes=100-" gives from = 100; on other
            // paths from stays 0, as if the server ignored the range.
            int from = range == null || !path.startsWith("/img/") ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            // A resumed /img/ reply is 206 with the remaining length, png.length - 100 for
            // "bytes=100-"; a length of 0 makes HttpServer use chunked encoding with no
            // Content-Length.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, path.startsWith("/chunked/") ? 0 : png.length - from);
            exchange.getResponseBody().write(png, from, png.length - from);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MImageView show(String url) throws InterruptedException {
        MImageView view = new MImageView(activity);
        view.setImageUrl(url);
        // The view decodes to its measured size, so it is measured at exactly 100 x 100 before the
        // test waits for the drawable.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        Answers.runUntil(() -> view.getMDrawable() != null);
        return view;
    }

    private Bitmap bitmap(MImageView view) {
        return ((BitmapDrawable) view.getMDrawable()).getBitmap();
    }

    private String url(String name) {
        return url("img", name);
    }

    private String url(String folder, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder + "/" + name;
    }

    @Test
    public void anHttpImageIsDownloadedIntoTheCacheAndDecodedToTheViewSize() throws Exception {
        MImageView view = show(url("one.png"));
        assertEquals(100, bitmap(view).getWidth());
        // The download is stored in the cache directory under the URL's last path segment, and the
        // first request carries no Range header.
        assertEquals(png.length, new File(activity.getCacheDir(), "one.png").length());
        assertNull(ranges.get(0));
    }

    @Test
    public void aPartialDownloadResumesWithARangeHeader() throws Exception {
        // A file with the MT suffix stands for an unfinished download; its 100 bytes should make
        // the view request "bytes=100-" and append the rest until the file reaches png.length.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "two.pngMT"))) {
            out.write(png, 0, 100);
        }
        MImageView view = show(url("two.png"));
        assertEquals("[bytes=100-]", ranges.toString());
        assertNotNull(view.getMDrawable());
        assertEquals(png.length, new File(activity.getCacheDir(), "two.png").length());
    }

    @Test
    public void aServerThatIgnoresTheRangeOrSendsNoLengthStillGivesTheWholeImage() throws Exception {
        // /whole/ ignores the range and replies 200 with the full image, so the 100 partial bytes
        // must be replaced, not appended, for the length to equal png.length.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "whole.pngMT"))) {
            out.write(png, 0, 100);
        }
        show(url("whole", "whole.png"));
        assertEquals(png.length, new File(activity.getCacheDir(), "whole.png").length());
        // /chunked/ sends no length, so the download has to read until the stream ends.
        assertNotNull(show(url("chunked", "chunked.png")).getMDrawable());
    }

    @Test
    public void anHttpsImageAlreadyDownloadedShowsFromTheDiskCache() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "four.png"))) {
            out.write(png);
        }
        // Nothing listens on port 1, so the image can only come from four.png, which is already in
        // the cache, found by the same file name as for http.
        assertEquals(100, bitmap(show("https://127.0.0.1:1/img/four.png")).getWidth());
    }

    @Test
    public void aBitmapDecodedAtThatSizeComesFromTheMemoryCache() throws Exception {
        // A cleared cache goes on caching.
        NativeImageLoader.getInstance().clearCache();
        File file = new File(activity.getCacheDir(), "three.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        // The file is deleted after the first decode, so the second view can only get its bitmap
        // from the memory cache.
        Bitmap first = bitmap(show(file.getPath()));
        file.delete();
        MImageView again = new MImageView(activity);
        again.setImageUrl(file.getPath());
        again.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // There is no polling here: the cache hit must be applied synchronously by setImageUrl and
        // measure, and assertSame checks that it is the same Bitmap object.
        assertSame(first, bitmap(again));
    }

    /** Lays the view out at 100 x 100 with the image fitted, as its first draw does. */
    private MImageView fitted() throws Exception {
        MImageView view = show(url("touch.png"));
        // The view gets a parent before layout, and layout gives it the 100 x 100 bounds that the
        // first draw fits the image into.
        new FrameLayout(activity).addView(view);
        view.layout(0, 0, 100, 100);
        return drawn(view);
    }

    private MImageView drawn(MImageView view) {
        // Draws into an off-screen 100 x 100 bitmap so that the bounds read afterwards reflect the
        // view's latest state.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private void touch(MImageView view, long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match the index, so the second finger is id 1 both when it goes down and
            // in the later moves.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Every pointer is at y 50, so pinches and drags here are horizontal only.
            coords[i].y = 50;
        }
        // time is used as both the down time and the event time, and the precision is 1.
        view.onTouchEvent(MotionEvent.obtain(time, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchScalesTheImageAndDragMovesIt() throws Exception {
        MImageView view = fitted();
        Rect fit = new Rect(view.getMDrawable().getBounds());
        // The square 400 x 400 image fits the 100 x 100 view exactly.
        assertEquals(100, fit.width());
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, 40);
        // The pointer index 1, shifted into the action, adds a second finger at 60, 20 px from the
        // first.
        touch(view, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 60);
        // The second finger moves to 92, so the spacing grows from 20 to 52 and the image should
        // widen past the left edge.
        touch(view, time, MotionEvent.ACTION_MOVE, 40, 92);
        Rect zoomed = new Rect(drawn(view).getMDrawable().getBounds());
        assertTrue(zoomed.toShortString(), zoomed.width() > fit.width() && zoomed.left < fit.left);
        touch(view, time, MotionEvent.ACTION_UP, 40);

        time += 1000;
        touch(view, time, MotionEvent.ACTION_DOWN, 50);
        // A one-finger drag of -20 should move the zoomed image left by exactly 20.
        touch(view, time, MotionEvent.ACTION_MOVE, 30);
        assertEquals(zoomed.left - 20, drawn(view).getMDrawable().getBounds().left);
        touch(view, time, MotionEvent.ACTION_UP, 30);

        // Pinched below the view's size, the image is centred whole when the fingers lift.
        time += 1000;
        touch(view, time, MotionEvent.ACTION_DOWN, 40);
        touch(view, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 92);
        // The spacing shrinks from 52 to 4.
        touch(view, time, MotionEvent.ACTION_MOVE, 40, 44);
        touch(view, time, MotionEvent.ACTION_UP, 40);
        assertEquals(new Rect(2, 2, 98, 98), drawn(view).getMDrawable().getBounds());
    }

    @Test
    public void aNewImageIsFittedAgainAndTheZoomBackEndsFromAnyRect() throws Exception {
        MImageView view = fitted();
        // Fitted to 100 wide, the 400 x 200 image becomes 100 x 50, centred vertically with top 25
        // and bottom 75.
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(wide);
        Rect fit = new Rect(0, 25, 100, 75);
        assertEquals(fit, drawn(view).getMDrawable().getBounds());
        // Only the height differs from the fit: the zoom animation still ends, at the fit.
        view.setImageBitmap(wide, new Rect(0, 25, 100, 90));
        // Each poll draws the view, so the bounds it reads show the animation's latest step.
        assertTrue(Answers.runUntil(() -> fit.equals(drawn(view).getMDrawable().getBounds())));
    }

    /** Double taps, then waits for the zoom animation until the image's width meets done. */
    private int doubleTap(MImageView view, long time, IntPredicate done) throws InterruptedException {
        touch(view, time, MotionEvent.ACTION_DOWN, 50);
        touch(view, time + 50, MotionEvent.ACTION_UP, 50);
        // Two downs 100 ms apart at the same spot make a double tap, and the zoom starts before
        // the final up.
        touch(view, time + 100, MotionEvent.ACTION_DOWN, 50);
        Answers.runUntil(() -> done.test(drawn(view).getMDrawable().getBounds().width()));
        // Runs any main-looper messages still pending from the animation before the last up is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        touch(view, time + 150, MotionEvent.ACTION_UP, 50);
        return view.getMDrawable().getBounds().width();
    }

    @Test
    public void doubleTapZoomsInAndBack() throws Exception {
        MImageView view = fitted();
        long time = SystemClock.uptimeMillis();
        // From the 100-wide fit, a double tap zooms to at least twice the width.
        assertTrue(doubleTap(view, time, width -> width >= 200) >= 200);
        // A second double tap a second later animates back to the 100-wide fit.
        assertEquals(100, doubleTap(view, time + 1000, width -> width == 100));
    }
}
