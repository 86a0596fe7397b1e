/*
 * Callbacks for playback start, pause, completion, buffering, info and errors; onInfo returns a
 * boolean.
 */
package com.evdavex.player;

public interface PlaybackListener {
	void onStarted();

	void onPaused();

	void onCompleted();

	void onBufferingUpdate(int percent);

	boolean onInfo(int what, int extra);

	void onError(String message);
}
