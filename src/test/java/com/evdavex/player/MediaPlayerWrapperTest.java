/*
 * Robolectric tests drive MediaPlayerWrapper through play, pause, resume, seek, completion and
 * error paths, with ShadowMediaPlayer simulating the platform player. Each test records the
 * listener's callbacks as strings in events, so one assertion on events.toString() checks both
 * which callbacks fired and their order. Media time only advances when run idles the main looper,
 * so the prepare, completion and scheduled error callbacks happen inside those calls.
 */
package com.evdavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new list for each test, because JUnit creates a new instance of the class for every test
     * method.
     */
    private final List<String> events = new ArrayList<>();
    private MediaPlayerWrapper wrapper;
    private File track;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 4000 ms with no preparation delay, so getDuration reads 4000
        // right after a synchronous play and run(4100) passes the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // A real file must exist for play(path) to succeed; aMissingFileIsReportedAndNotPlayed
        // checks the opposite case.
        track = folder.newFile("b.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[32]);
        }
        wrapper = new MediaPlayerWrapper(RuntimeEnvironment.getApplication());
        wrapper.setListener(new PlaybackListener() {
            public void onStarted() { events.add("started"); }
            public void onPaused() { events.add("paused"); }
            public void onCompleted() { events.add("completed"); }
            public void onBufferingUpdate(int percent) { events.add("buffering " + percent); }
            public boolean onInfo(int what, int extra) { events.add("info " + what); return true; }
            public void onError(String message) { events.add("error " + message); }
        });
    }

    /**
     * Advances the main looper's clock by ms and runs every message due in that span, which is
     * where the shadow delivers its player callbacks.
     */
    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesResumesAndReleasesOnCompletion() {
        // A local path is prepared synchronously, so started is reported before play returns.
        assertTrue(wrapper.play(track.getPath()));
        assertEquals("[started]", events.toString());
        assertEquals(4000, wrapper.getDuration());
        wrapper.pause();
        assertFalse(wrapper.isPlaying());
        // Calling play with the same path while paused resumes playback and reports started a
        // second time.
        assertTrue(wrapper.play(track.getPath()));
        assertTrue(wrapper.isPlaying());
        assertEquals("[started, paused, started]", events.toString());
        // 4100 ms from the resumed position passes the 4000 ms end, so completion fires.
        run(4100);
        assertEquals("completed", events.get(events.size() - 1));
        // After completion the player is released, and duration and position read -1 and 0.
        assertEquals(-1, wrapper.getDuration());
        assertEquals(0, wrapper.getCurrentPosition());
    }

    @Test
    public void aSeekBeforePreparationIsAppliedAtStart() {
        wrapper.setUri(Uri.fromFile(track));
        // The seek comes before the zero-delay prepare has run, so the wrapper must keep it and
        // apply it when playback starts.
        wrapper.seekTo(1500);
        wrapper.playUri();
        // run(0) delivers the prepare callback without advancing media time, so the position is
        // exactly the stored 1500.
        run(0);
        assertEquals(1500, wrapper.getCurrentPosition());
    }

    @Test
    public void anHttpUrlIsPreparedAsynchronously() {
        // An http URL is prepared asynchronously: play returns true at once, but no duration is
        // known and no callback fires until the looper runs.
        assertTrue(wrapper.play("http://127.0.0.1/c.mp3"));
        assertEquals(-1, wrapper.getDuration());
        assertTrue(events.isEmpty());
        run(0);
        assertEquals("[started]", events.toString());
    }

    @Test
    public void aPlaybackErrorIsReportedAndReleasesThePlayer() {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(4000, 0);
        // At 500 ms the shadow raises an error with these what and extra codes, and run(600)
        // passes that offset.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        wrapper.play(track.getPath());
        run(600);
        // The two codes are reported by name, joined with " > ", and the player is released, so
        // the duration is back to -1.
        assertEquals("error MEDIA_ERROR_UNKNOWN > MEDIA_ERROR_MALFORMED", events.get(events.size() - 1));
        assertEquals(-1, wrapper.getDuration());
    }

    @Test
    public void aMissingFileIsReportedAndNotPlayed() {
        String missing = folder.getRoot() + "/none.mp3";
        // play returns false, and the only callback is an IO error that names the path.
        assertFalse(wrapper.play(missing));
        assertEquals("[error UNKNOWN > MEDIA_ERROR_IO. File[" + missing + "]Not Found. ]", events.toString());
    }
}
