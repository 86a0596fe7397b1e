/*
 * Replays a calls file against Android modules inside Robolectric, echoing each line with "> " and
 * printing what followed. The first word of a line picks the action: "ok", "back" and "pick"
 * answer a dialog, an opened FileShowActivity or a system picker that an earlier line left
 * waiting; "play", "wrap" and "image" drive the media and image classes directly; any other word
 * is Module.method followed by JSON. After each module interaction, settle idles the main looper
 * until something visible happens. It also records which module and request code a pending picker
 * or screen belongs to, so later "pick" and "back" lines reach the right onActivityResult. Modules
 * are cached by name, so their state carries over from line to line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.externalstorage.ExternalStorageProvider;
import com.dorrobex.alipush.zhaofei.NotificationChannelModule;
import com.dorrobex.audiostreamer.MediaService;
import com.dorrobex.audiostreamer.PlayListener;
import com.dorrobex.moduleFileScan.APIFileScan;
import com.dorrobex.tbsfile.App;
import com.evdavex.player.MediaPlayerWrapper;
import com.evdavex.player.PlaybackListener;
import com.example.modulex5.APIModuleX5;
import com.example.modulex5.FileShowActivity;
import com.example.modulex5.R;
import com.example.modulex5.X5Delegate;
import com.example.modulex5.image.MImageView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zenvorio.moduleGetFile.GetFile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the engine's part for a calls file: starts the app, builds each module once on one web view,
 * calls its jsmethod_ with the line's JSON and prints each answer. Run it with
 * mvn -q test -Dtest=Example -Dcalls=FILE -Dstorage=DIR (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    private UZWebView webView;
    /**
     * Filled lazily by module(), one instance per module name, all sharing the one webView.
     */
    private final Map<String, UZModule> modules = new HashMap<>();
    /**
     * The module of the most recent call; settle credits any screen or picker started after it to
     * this module.
     */
    private UZModule current;
    /**
     * Incremented by answer callbacks, which may run off the main thread, so every read and write
     * holds this object's lock.
     */
    private int answers;
    /**
     * Set by print on a completion or error event and cleared by media(); runMedia stops advancing
     * time once it is set.
     */
    private boolean ended;
    /** The module and request code that a system screen's pick answers. */
    private UZModule picking;
    private int pickCode;
    /**
     * The FileShowActivity built for the latest start of it, or null when none is open.
     */
    private FileShowActivity screen;
    /**
     * The module and request code to which the open screen's result is sent once the screen
     * finishes.
     */
    private UZModule screenModule;
    private int screenCode;

    @Test
    public void run() throws Exception {
        // The storage and calls system properties must both be set; shared storage is rooted at
        // the storage folder before the documents provider is registered, so document URIs resolve
        // to files under it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        // The application-create hooks run once, before any activity exists.
        new X5Delegate().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        new App().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        activity = Robolectric.setupActivity(Activity.class);
        webView = new UZWebView(activity);
        // Blank lines and lines starting with # are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits at the first run of whitespace, e.g. "APIFileScan.openFileScan {"path":"/x"}"
            // gives the target "APIFileScan.openFileScan" and the JSON as rest.
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "ok":
                    // Needs a dialog shown by an earlier line; its positive button is pressed.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    settle();
                    break;
                case "back":
                    // Needs a screen opened by an earlier settle.
                    screen.onBackPressed();
                    settle();
                    break;
                case "pick":
                    // Answers the module that made the last non-FileShowActivity start for result,
                    // using its saved request code, RESULT_OK and the rest of the line as the data
                    // URI.
                    picking.onActivityResult(pickCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(rest)));
                    settle();
                    break;
                case "play":
                    // Arguments are the source and a duration in milliseconds.
                    play(rest.split("\\s+"));
                    break;
                case "wrap":
                    wrap(rest.split("\\s+"));
                    break;
                case "image":
                    image(rest.split("\\s+"));
                    break;
                default:
                    // A call with no JSON is sent an empty object.
                    call(parts[0], rest.isEmpty() ? "{}" : rest);
            }
        }
    }

    /**
     * computeIfAbsent builds each name once; an unknown name throws and ends the run.
     */
    private UZModule module(String name) {
        return modules.computeIfAbsent(name, key -> {
            switch (key) {
                case "NotificationChannelModule":
                    return new NotificationChannelModule(webView);
                case "APIFileScan":
                    return new APIFileScan(webView);
                case "GetFile":
                    return new GetFile(webView);
                case "APIModuleX5":
                    return new APIModuleX5(webView);
                default:
                    throw new IllegalArgumentException("No module " + key);
            }
        });
    }

    private void call(String target, String json) throws Exception {
        // The part before the first dot names the module, the part after it the method, e.g.
        // "GetFile.x" calls jsmethod_x.
        String[] name = target.split("\\.", 2);
        current = module(name[0]);
        // The callback may fire more than once per call; each firing prints a success or error
        // line and counts as an answer.
        UZModuleContext context = new UZModuleContext(activity, new JSONObject(json), (success, ret, err) -> {
            synchronized (this) {
                System.out.println(success ? "success " + ret : "error " + ret + " " + err);
                answers++;
            }
        });
        try {
            // Reflection finds a public jsmethod_ taking a UZModuleContext. A throw inside the
            // method is printed as "throws" and the run goes on.
            current.getClass().getMethod("jsmethod_" + name[1], UZModuleContext.class).invoke(current, context);
        } catch (java.lang.reflect.InvocationTargetException e) {
            System.out.println("throws " + e.getCause());
        }
        settle();
    }

    /**
     * Idles the main looper once, then polls every 10 ms, idling again each time, until done holds
     * or the deadline passes; for seconds = 3 that is about 300 polls at most.
     */
    private void await(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Locked so the read sees increments made by callbacks on other threads.
     */
    private synchronized int answers() {
        return answers;
    }

    /** Runs the looper and the modules' threads until an answer, a started screen or a dialog, a few seconds at most. */
    private void settle() throws Exception {
        // The count is taken before waiting, so only answers that arrive during this settle end
        // the wait.
        int before = answers();
        ShadowActivity host = shadowOf(activity);
        await(() -> answers() > before || host.peekNextStartedActivity() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()), 3);
        // A finished screen has its result code and intent delivered to the module that opened it.
        // The field is cleared first so the result is delivered only once.
        if (screen != null && screen.isFinishing()) {
            ShadowActivity shown = shadowOf(screen);
            screen = null;
            screenModule.onActivityResult(screenCode, shown.getResultCode(), shown.getResultIntent());
        }
        // Every start is listed once, and a start for result once more.
        Intent intent = host.getNextStartedActivity();
        // Reading both lists consumes the start from each, so the next settle does not report it
        // again.
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        // A plain start prints its action; with no start at all, a showing dialog is reported
        // instead.
        if (started == null) {
            if (intent != null) {
                System.out.println("starts " + intent.getAction());
            } else if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                System.out.println("dialog on screen");
            }
            return;
        }
        // Any other activity started for result is treated as a system picker, answered later by a
        // "pick" line.
        if (started.intent.getComponent() == null
                || !FileShowActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            System.out.println("starts " + started.intent.getAction());
            picking = current;
            pickCode = started.requestCode;
            return;
        }
        // FileShowActivity is actually created, started and resumed with the started intent.
        screen = Robolectric.buildActivity(FileShowActivity.class, started.intent).setup().get();
        screenModule = current;
        screenCode = started.requestCode;
        // An image view means the screen is showing a picture: the code waits up to 5 s for its
        // drawable and prints the bitmap size.
        MImageView view = screen.findViewById(R.id.mImageView);
        if (view != null) {
            await(() -> view.getMDrawable() != null, 5);
            System.out.println("FileShowActivity shows the image view with " + size(view));
        } else if (!screen.isFinishing()) {
            System.out.println("FileShowActivity shows the X5 reader");
        }
        // Recurses to pick up what the screen did during setup, such as finishing, starting
        // something or showing a dialog; it stops once no start for result is pending.
        settle();
    }

    /**
     * Reads the drawable as a BitmapDrawable, giving e.g. "a 200x100 bitmap".
     */
    private static String size(MImageView view) {
        if (view.getMDrawable() == null) {
            return "no bitmap";
        }
        Bitmap bitmap = ((BitmapDrawable) view.getMDrawable()).getBitmap();
        return "a " + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap";
    }

    /**
     * Every data source the shadow player opens reports a duration of ms milliseconds and no
     * preparation delay.
     */
    private void media(String ms) {
        ended = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ms), 0));
    }

    /**
     * Advances the main looper's clock in 100 ms steps until an end event arrives or ms + 1000 ms
     * have passed; for ms = 3000 that is at most 41 steps.
     */
    private void runMedia(int ms) {
        for (int waited = 0; !ended && waited <= ms + 1000; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void print(String event) {
        System.out.println(event);
        // Covers the end and error event names of both listener types.
        ended |= event.startsWith("onCompletion") || event.startsWith("onCompleted") || event.startsWith("onError");
    }

    private void play(String[] args) {
        media(args[1]);
        // The same id gives back the same service on each play line; only the listener is
        // replaced.
        MediaService service = MediaService.instance("example");
        service.setPlayListener(new PlayListener() {
            public void onPrepared(int duration) { print("onPrepared " + duration); }
            public void onPercent(int duration, int position) { print("onPercent " + duration + " " + position); }
            public void onBufferingRatio(int percent) { print("onBufferingRatio " + percent); }
            public void onBufferingInfo(String info, int duration) { print("onBufferingInfo " + info + " " + duration); }
            public void onCompletion(int duration) { print("onCompletion " + duration); }
            public void onError(String key, String msg) { print("onError " + key + " " + msg); }
        });
        service.play(activity, args[0]);
        runMedia(Integer.parseInt(args[1]));
    }

    private void wrap(String[] args) {
        media(args[1]);
        // Each wrap line builds a fresh wrapper.
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(activity);
        wrapper.setListener(new PlaybackListener() {
            public void onStarted() { print("onStarted"); }
            public void onPaused() { print("onPaused"); }
            public void onCompleted() { print("onCompleted"); }
            public void onBufferingUpdate(int percent) { print("onBufferingUpdate " + percent); }
            public boolean onInfo(int what, int extra) { print("onInfo " + what + " " + extra); return false; }
            public void onError(String message) { print("onError " + message); }
        });
        wrapper.play(args[0]);
        runMedia(Integer.parseInt(args[1]));
    }

    private void image(String[] args) throws InterruptedException {
        MImageView view = new MImageView(activity);
        view.setImageUrl(args[0]);
        // Exact measure specs fix the view at args[1] x args[2] pixels, e.g. "image /sdcard/a.jpg
        // 200 100", before waiting up to 5 s for a drawable.
        view.measure(View.MeasureSpec.makeMeasureSpec(Integer.parseInt(args[1]), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Integer.parseInt(args[2]), View.MeasureSpec.EXACTLY));
        await(() -> view.getMDrawable() != null, 5);
        System.out.println("MImageView shows " + size(view));
    }
}
