/*
 * Drives MediaService over Robolectric's shadow MediaPlayer. Each test gets a 64-byte temporary
 * file as its track, and every data source reports 3000 ms with no preparation delay through one
 * shared MediaInfo, to which a test can add scheduled events before playing. Listener events are
 * recorded as short strings. Time only moves when run() advances the main looper. The tests cover
 * playback to the end, resuming versus restarting, seek clamping, a source that fails to open,
 * buffering info, and loop, volume and audio mode.
 */
package com.dorrobex.audiostreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.Answers;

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
public class MediaServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Reduces each callback to a short string; onPercent drops its numbers because tests only
     * check that progress arrived.
     */
    private final PlayListener listener = new PlayListener() {
        public void onPrepared(int duration) { events.add("prepared " + duration); }
        public void onPercent(int duration, int position) { events.add("percent"); }
        public void onBufferingRatio(int percent) { events.add("ratio " + percent); }
        public void onBufferingInfo(String info, int duration) { events.add("info " + info + " " + duration); }
        public void onCompletion(int duration) { events.add("completion " + duration); }
        public void onError(String key, String msg) { events.add("error " + key); }
    };
    private ShadowMediaPlayer.MediaInfo media;
    private String track;

    @Before
    public void setUp() throws Exception {
        // 3000 ms duration and 0 ms preparation delay.
        media = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The provider returns this same object, so events a test schedules on media apply to the
        // next play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        File file = folder.newFile("a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes only need to exist so the file opens; the track's length comes from the
            // media info.
            out.write(new byte[64]);
        }
        track = file.getPath();
    }

    private MediaService service(String id) {
        // Services are kept per id: the same id returns the same service.
        MediaService service = MediaService.instance(id);
        service.setPlayListener(listener);
        return service;
    }

    private void run(long ms) {
        // Advances the paused main looper's clock by ms, running everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAFileToTheEndReportingProgress() {
        // An empty id gives no service.
        assertNull(MediaService.instance(""));
        MediaService service = service("end");
        assertSame(service, MediaService.instance("end"));
        assertTrue(service.play(context, "file://" + track));
        run(0);
        // Prepared reports seconds: 3000 ms gives 3.
        assertEquals("prepared 3", events.get(0));
        run(1000);
        assertTrue(events.contains("percent"));
        // Another task's player stopping leaves this one's duration alone.
        service("other").stop();
        run(2500);
        // Completion reports milliseconds, and the player is released afterwards.
        assertEquals("completion 3000", events.get(events.size() - 1));
        assertNull(service.getMediaPlayer());
    }

    @Test
    public void resumesTheSameOrNoSourceAndRestartsForANewOne() throws Exception {
        MediaService service = service("resume");
        Answers answers = new Answers();
        // The context registered here receives state answers as the service pauses and resumes.
        service.addEventListener(answers.call(context, "{}"));
        service.play(context, track);
        run(0);
        MediaPlayer player = service.getMediaPlayer();
        service.pause();
        assertFalse(player.isPlaying());
        assertTrue(service.play(context, track));
        assertTrue(player.isPlaying());
        service.pause();
        // An empty source, like the same source, resumes the existing player instead of replacing
        // it.
        assertTrue(service.play(context, ""));
        assertSame(player, service.getMediaPlayer());
        assertEquals(2, answers.size());
        // By this point two state answers have arrived, the latest with state "resume".
        assertEquals("resume", answers.last().getString("state"));

        // A different source replaces the player, and prepared fires a second time.
        assertTrue(service.play(context, "http://127.0.0.1/b.mp3"));
        assertNotSame(player, service.getMediaPlayer());
        run(0);
        assertEquals(2, events.stream().filter(e -> e.startsWith("prepared")).count());
        service.onClean();
        assertNull(service.getMediaPlayer());
    }

    @Test
    public void seekIsClampedToTheTrack() {
        MediaService service = service("seek");
        service.play(context, track);
        run(0);
        // Seconds are turned into milliseconds and clamped: -4 gives 0, 1 gives 1000, and 60 on
        // the 3000 ms track gives 2500.
        service.setSeek(-4);
        run(0);
        assertEquals(0, service.getMediaPlayer().getCurrentPosition());
        service.setSeek(1);
        run(0);
        assertEquals(1000, service.getMediaPlayer().getCurrentPosition());
        service.setSeek(60);
        run(0);
        assertEquals(2500, service.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void aSourceThatCantBeOpenedReportsASourceErrorOnce() {
        MediaService service = service("missing");
        // A missing file makes play return false and report exactly one onError, with key "source
        // error", and no player is kept.
        assertFalse(service.play(context, folder.getRoot() + "/none.mp3"));
        run(0);
        assertEquals("[error source error]", events.toString());
        assertNull(service.getMediaPlayer());
    }

    @Test
    public void bufferingInfoReachesTheListener() {
        // A buffering-start info at 500 ms, reached by running 600 ms, arrives as the info text
        // with the 3000 ms duration.
        media.scheduleInfoAtOffset(500, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        MediaService service = service("info");
        service.play(context, track);
        run(600);
        assertTrue(events.toString(), events.contains("info 缓冲中 3000"));
        service.stop();
    }

    @Test
    public void loopVolumeAndCallMode() {
        MediaService service = service("modes");
        service.play(context, track);
        run(0);
        // Loop and volume are passed to the current player, so they need a prepared track.
        service.setLoop(true);
        assertTrue(service.getMediaPlayer().isLooping());
        service.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(service.getMediaPlayer()).getLeftVolume(), 0f);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Call mode switches audio to in-communication with the speaker off; normal mode restores
        // MODE_NORMAL with the speaker on.
        service.onCall(context);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        service.onNormal(context);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        service.stop();
        assertNull(service.getMediaPlayer());
    }
}
