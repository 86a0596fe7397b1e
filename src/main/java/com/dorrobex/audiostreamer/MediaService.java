/*
 * Wraps an Android MediaPlayer per task id, kept in a shared static table so that repeated calls
 * with the same id reach the same instance. play either resumes the current player, or tears it
 * down with stop and builds a new one, resolving the source as a URL, an app asset or a local file
 * before preparing asynchronously. onPrepared starts playback and kicks off the report handler,
 * which polls the position every 350 ms while playing. MediaPlayer callbacks and failures are
 * forwarded to the PlayListener, and stop is the shared reset used on completion, error and source
 * failure. onCall and onNormal switch audio routing around phone calls.
 */
package com.dorrobex.audiostreamer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多媒体播放控制器
 */
public class MediaService implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    /**
     * Keyed by task id and filled by instance; stop does not remove an entry, so the same object
     * is reused for that id.
     */
    static Hashtable<String, MediaService> MediaList = new Hashtable<String, MediaService>();
    /**
     * This player's duration in milliseconds; stop resets it to 0.
     */
    private int mDuration = 0;
    /**
     * Only setCallback sends to this context, for the resume notification; all other events go
     * through mPlayListener.
     */
    private UZModuleContext moduleContext;
    /**
     * Holds the stream whose descriptor backs the current local or asset source, so that stop can
     * close it after releasing the player.
     */
    private FileInputStream tempInput;
    /**
     * Reset to empty by stop; play compares against it to decide between resuming and reloading.
     */
    private String mCurSource = "";//当前播放资源路径
    private MediaPlayer mPlayer;
    private PlayListener mPlayListener;


    /**
     * True from a successful prepareAsync until onPrepared or stop; while it is set, play returns
     * false without touching the player.
     */
    private boolean mInPrepareing;

    /**
     * The latest source given to play, stored even when play then returns early; onCall reloads
     * from it.
     */
    private String mSource;
    private int mSavedPosition;//来电时保存的播放进度
    private AudioManager mAudioManager;//扬声器控制


    private MediaService() {
    }

    /**
     * 获取播放器实例（一个任务拥有一个播放器）
     *
     * @param mTaskId 任务id
     */
    public static MediaService instance(String mTaskId) {
        // An empty or null id yields null, so callers must check the result before use.
        if (TextUtils.isEmpty(mTaskId))
            return null;
        MediaService player = MediaList.get(mTaskId);
        if (player == null) {
            player = new MediaService();
            MediaList.put(mTaskId, player);
        }
        return player;
    }

    public void setPlayListener(PlayListener listener) {
        mPlayListener = listener;
    }


    /**
     * 音频播放
     *
     * @param context
     * @param mSource //资源路径
     */

    public boolean play(Context context, String mSource) {
        this.mSource = mSource;
        // mSource is assigned before this check, so it changes even when the call is refused.
        if (mInPrepareing)
            return false;
        if (mPlayer != null) {
            // Resumes instead of reloading whenever the player is not playing, when no source is
            // given, or when the source is the one already loaded. Example: while a.mp3 plays,
            // play(ctx, "b.mp3") falls through to a reload, but play(ctx, "") just calls start
            // again.
            if (!isPlaying() || TextUtils.isEmpty(mSource) || mCurSource.equals(mSource)) {
                mPlayer.start();
                setCallback();
                // 继续播放当前资源后直接返回
                report.sendEmptyMessage(0);
                return true;
            }
        }
        // Any previous player and its open file stream are released before a new player takes
        // their place.
        stop();
        mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnInfoListener(this);
        // A source error is reported once, and the unusable player is released.
        if (!setPlayerPath(context, mSource)) {
            stop();
            return false;
        }
        try {
            // Preparation finishes in onPrepared, which starts playback; mInPrepareing is set only
            // once prepareAsync returns without throwing.
            mPlayer.prepareAsync();
            mInPrepareing = true;
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback("prepare in an invalid state", "prepare in an invalid state");
            return false;
        }
        // Recorded only after preparation has begun, so a failed attempt leaves it empty from stop
        // and the next play reloads.
        mCurSource = mSource;
        return true;
    }

    /**
     * 恢复播放回调
     */
    private void setCallback() {
        try {
            if (moduleContext != null) {
                final JSONObject ret = new JSONObject();
                ret.put("state", "resume");
                moduleContext.success(ret, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addEventListener(UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }


    private boolean setPlayerPath(Context context, String path) {
        // Any path starting with http, https included, goes to the player as a URL; everything
        // else is treated as a local file after its query string is dropped.
        if (path.startsWith("http")) {
            try {
                mPlayer.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                errorCallback("source error", "source error");
                return false;
            }
        } else {
            // Example: "/sdcard/a.mp3?v=2" becomes "/sdcard/a.mp3".
            int index = path.indexOf("?");
            if (index > -1) {
                path = path.substring(0, index);
            }
            FileDescriptor fd;
            long offset = 0, length;
            if (path.contains("android_asset")) {
                if (path.startsWith("file://"))
                    path = path.substring(7);
                path = path.substring(15);
                AssetFileDescriptor afd = null;
                try {
                    afd = context.getAssets().openFd(path);
                    fd = afd.getFileDescriptor();
                    // Closing this stream in stop closes the asset descriptor as well.
                    tempInput = afd.createInputStream();
                    // An asset descriptor can point into the whole APK file, so the start offset
                    // and length pick out just the asset's bytes.
                    offset = afd.getStartOffset();
                    length = afd.getLength();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCallback("source error", "source error");
                    return false;
                }
            } else {
                if (path.startsWith("file://"))
                    path = path.substring(7);
                try {
                    tempInput = new FileInputStream(path);
                    fd = tempInput.getFD();
                    // For a plain file the offset stays 0 and available() serves as the length; it
                    // returns an int, so this reaches only files below about 2 GB.
                    length = tempInput.available();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCallback("source error", "source error");
                    return false;
                }
            }
            try {
                mPlayer.setDataSource(fd, offset, length);
            } catch (Exception e) {
                e.printStackTrace();
                errorCallback("source error", "source error");
                return false;
            }
        }
        return true;
    }

    /**
     * 音频暂停
     */
    public void pause() {
        // Pausing when nothing is playing, including during preparation, does nothing.
        if (!isPlaying()) return;
        try {
            mPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 音频循环模式配置
     *
     * @param loop
     */
    public void setLoop(boolean loop) {
        if (null == mPlayer) {
            return;
        }
        mPlayer.setLooping(loop);
    }

    /**
     * 音频seek位置重置
     */
    public void setSeek(int second) {
        if (null == mPlayer) {
            return;
        }
        int duration = 0;
        try {
            duration = mPlayer.getDuration();
        } catch (Exception e) {
        }
        if (duration <= 0) {
            return;
        }
        // Takes seconds and clamps them to the track. -3 becomes 0, and with a duration of 8000
        // ms, 10 seconds becomes 10000 ms and then 7500 ms, half a second before the end. A
        // duration that cannot be read, or is not positive, makes the call a no-op.
        int ms = second * 1000;
        int realMs = ms < 0 ? 0 : ms;
        realMs = realMs > duration ? (int) (duration - 500.0) : realMs;
        mPlayer.seekTo(realMs);
    }

    /**
     * 播放音量配置
     *
     * @param value
     */
    public void setVolume(float value) {
        if (null == mPlayer) {
            return;
        }
        try {
            // The same gain is applied to the left and right channels; MediaPlayer takes values
            // from 0.0 to 1.0.
            mPlayer.setVolume(value, value);
        } catch (Exception e) {
        }
    }

    /**
     * 停止播放并释放资源
     */
    public void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tempInput != null) {
            try {
                tempInput.close();
                tempInput = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing these means the next play always builds a new player and is never blocked by a
        // stale preparing flag.
        mDuration = 0;
        mCurSource = "";
        mInPrepareing = false;
    }

    /**
     * 音频数据初始化完成回调
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // The duration is in milliseconds, and the listener receives whole seconds: 125400 ms
            // is reported as 125.
            mDuration = mp.getDuration();
            mp.start();
            if (mPlayListener != null) {
                int duration = mDuration / 1000;
                mPlayListener.onPrepared(duration);
                // Progress reporting starts only when a listener is set.
                report.sendEmptyMessage(0);
            }
            mInPrepareing = false;
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            errorCallback("start in an invalid state", "start in an invalid state");
            return;
        }
    }

    /**
     * 音频缓冲进度实时回调
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("TAG", "缓冲进度---：" + percent);
        if (null != mPlayListener) {
            mPlayListener.onBufferingRatio(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the player before notifying, so the listener cannot reach the finished player;
        // the duration is read first, since stop resets it.
        int duration = mDuration;
        stop();
        if (mPlayListener != null) {
            mPlayListener.onCompletion(duration);
        }
    }

    /**
     * 音频播放错误码回调
     */
    @Override
    public boolean onError(MediaPlayer mp, int key, int value) {
        // The listener gets readable names for the known codes; any other code is passed on as its
        // decimal text.
        if (mPlayListener != null) {
            String error = key + "";
            // key names the kind of error, and value its cause.
            switch (key) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    error = "MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    error = "MEDIA_ERROR_SERVER_DIED";
                    break;
            }
            String errorValue = value + "";
            switch (value) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    // These extra labels end with a space, unlike the labels for what.
                    errorValue = "MEDIA_ERROR_IO ";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorValue = "MEDIA_ERROR_MALFORMED ";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorValue = "MEDIA_ERROR_UNSUPPORTED ";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorValue = "MEDIA_ERROR_TIMED_OUT ";
                    break;
            }
            errorCallback(error, errorValue);
        }
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion; stop has already released the player by then.
        return true;
    }

    private void errorCallback(String key, String msg) {
        if (mPlayListener != null) {
            mPlayListener.onError(key, msg);
        }
    }

    /**
     * 是否正在播放
     */
    private boolean isPlaying() {
        // A missing player, or one whose isPlaying throws because of an invalid state, counts as
        // not playing.
        if (mPlayer == null) {
            return false;
        }
        boolean playing = false;
        try {
            playing = mPlayer.isPlaying();
        } catch (Exception e) {
        }
        return playing;
    }

    /**
     * 停止播放并清除进度消息
     */
    public void onClean() {
        stop();
        // Removing message 0 drops any pending progress report, which would otherwise reschedule
        // itself while a player plays.
        if (report != null) {
            report.removeMessages(0);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, final int what, int extra) {
        // Only buffering start and end are mapped; other info codes reach the listener with a null
        // label. Returning false leaves the event unconsumed.
        String info = null;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                info = "缓冲中";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                info = "缓冲结束";
                break;
        }
        mPlayListener.onBufferingInfo(info, mDuration);
        return false;
    }

    /**
     * 播放中定时回调播放进度
     */
    private Handler report = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message reports the total seconds and the current position in milliseconds,
            // then schedules the next one in 350 ms. The loop ends on the first message that finds
            // nothing playing, so pause stops it, and the resume path in play restarts it. The
            // Handler is bound to the Looper of the thread that created this instance.
            if (!isPlaying()) {
                return;
            }
            int curPos = mPlayer.getCurrentPosition();
            int second = mDuration / 1000;
            if (mPlayListener != null) {
                mPlayListener.onPercent(second, curPos);
            }
            sendEmptyMessageDelayed(0, 350);
        }
    };

    /**
     * Returns the live player, which stop releases and replaces with null.
     */
    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    /**
     * Routes audio to the earpiece for a call. On API 11 and later, a playing track is restarted
     * on the voice-call stream from the saved position; a paused or idle player only has its mode
     * changed.
     */
    public void onCall(Context context) {
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // 播放途中来电，记录播放进度，并以通话模式重新播放
            try {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mSavedPosition = mPlayer.getCurrentPosition();//保存进度
                    mPlayer.stop();//停止播放
                    mPlayer.reset();//重置MediaPlayer
                    mAudioManager.setSpeakerphoneOn(false);//关闭扬声器
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    //设置在音频通话模式下播放
                    mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    // Sets the source by path string, so this works for URLs and plain paths but
                    // not for asset sources; a failure releases the player and is reported.
                    mPlayer.setDataSource(mSource);//设置播放数据
                    // Prepared synchronously here, unlike in play, so a network source blocks the
                    // calling thread until it is ready.
                    mPlayer.prepare();//准备播放
                    mPlayer.start();//开始播放
                    mPlayer.seekTo(mSavedPosition);//跳转到进度
                }
            } catch (Exception e) {
                stop();
                errorCallback("source error", "source error");
            }
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * Restores the normal mode with the speaker on. Unlike onCall it does not touch the player, so
     * a track moved to the voice-call stream stays there.
     */
    public void onNormal(Context context){
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
    }
}
