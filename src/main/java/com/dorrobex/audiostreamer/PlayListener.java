package com.dorrobex.audiostreamer;

/**
 * 播放状态回调
 */
public interface PlayListener {
    /** duration in seconds */
    void onPrepared(int duration);

    /** duration in seconds, position in milliseconds */
    void onPercent(int duration, int position);

    void onBufferingRatio(int percent);

    /**
     * duration in milliseconds, as in onCompletion
     */
    void onBufferingInfo(String info, int duration);

    /**
     * duration in milliseconds, unlike onPrepared
     */
    void onCompletion(int duration);

    void onError(String key, String msg);
}
