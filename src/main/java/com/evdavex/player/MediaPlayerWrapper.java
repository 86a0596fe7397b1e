/*
 * Wraps one Android MediaPlayer at a time and plays a URL or local path through it, tracking its
 * own copy of the player state in mState and reporting events to a PlaybackListener. play() either
 * resumes a paused player for the same source or releases the old player and builds a new one.
 * With sUseDirectHttp set, HTTP URLs are prepared asynchronously; other sources are opened as a
 * file descriptor and prepared synchronously. Both paths end in startPlayback, which applies any
 * pending seek, starts and notifies. Errors and completion release the player, so playing again
 * needs a fresh play() call.
 */
package com.evdavex.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.evdavex.core.util.IoUtils;
import com.evdavex.core.util.PathUtils;
import com.evdavex.core.util.StringUtils;
import com.evdavex.core.util.UrlUtils;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

public class MediaPlayerWrapper {
	private MediaPlayer mPlayer;
	/**
	 * Mirrors the player's lifecycle using the constants below; the query methods check it through
	 * isValidState before touching mPlayer.
	 */
	private int mState = 0x00;
	static final int ERROR = -1;
	static final int IDLE = 0x00;
	static final int INITIALIZED = 0x01;
	static final int PREPARED = 0x02;
	static final int STARTED = 0x03;
	static final int PAUSED = 0x04;
	static final int PLAYBACK_COMPLETED = 0x05;

	private boolean mPaused;
	private PlaybackListener mListener;
	private String mDataSource;
	private Context mContext;
	private Uri mUri;
	/**
	 * A seek requested while no player is ready; startPlayback replays it once prepared, and
	 * seekTo resets it to 0 when the seek goes straight through.
	 */
	private int mSeekPosition;
	/**
	 * Handle returned with the file descriptor, kept so release can close it along with the
	 * player.
	 */
	private Closeable mCloseable;

	private int mBufferPercent;

	public MediaPlayerWrapper(Context context) {
		mContext = context;
	}

	/**
	 * Builds text such as "UNKNOWN > MEDIA_ERROR_IO. File[x]Not Found. ": what picks the first
	 * label (ERROR, -1, matches neither constant, so it gives UNKNOWN), extra adds an optional
	 * second label, and desc follows a period; nothing happens without a listener.
	 */
	private void reportError(int what, int extra, String desc) {
		if (mListener != null) {
			String message;
			if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
				message = "MEDIA_ERROR_UNKNOWN";
			} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
				message = "MEDIA_ERROR_SERVER_DIED";
			} else {
				message = "UNKNOWN";
			}
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				message += " > MEDIA_ERROR_IO";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				message += " > MEDIA_ERROR_TIMED_OUT";
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				message += " > MEDIA_ERROR_UNSUPPORTED";
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				message += " > MEDIA_ERROR_MALFORMED";
				break;
			default:
				// Unrecognised extra codes add no label.
				break;
			}
			if (desc != null) {
				message += ". " + desc;
			}
			mListener.onError(message);
		}
	}

	private void notifyStarted() {
		if (mListener != null) {
			mListener.onStarted();
		}
	}

	/**
	 * Example: seekTo(5000) before play stores 5000; by the time this runs the state is PREPARED,
	 * so the same call seeks the player and resets mSeekPosition to 0.
	 */
	private void startPlayback(MediaPlayer mediaPlayer) {
		if (mSeekPosition != 0) {
			seekTo(mSeekPosition);
		}
		mediaPlayer.start();
		mState = STARTED;
		notifyStarted();
	}

	private void prepareSync(MediaPlayer mediaPlayer)
			throws IllegalStateException, IOException {
		mediaPlayer.prepare();
		mState = PREPARED;
		startPlayback(mediaPlayer);
	}

	private boolean isSameSource(String source) {
		return mDataSource != null && mDataSource.equals(source);
	}

	private boolean forwardInfo(int what, int extra) {
		if (mListener != null) {
			return mListener.onInfo(what, extra);
		}
		return false;
	}

	private void notifyBuffering(int buffered) {
		if (mListener != null) {
			mListener.onBufferingUpdate(buffered);
		}
	}

	private void prepareAsyncPlayback(final MediaPlayer mediaPlayer) {
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mState = PREPARED;
				startPlayback(mediaPlayer);
			}
		});
		mediaPlayer.prepareAsync();
	}

	private void notifyPaused() {
		if (mListener != null) {
			mListener.onPaused();
		}
	}

	private void notifyCompleted() {
		if (mListener != null) {
			mListener.onCompleted();
		}
	}

	public final void playUri() {
		if (mUri != null) {
			this.play(mUri.toString());
		}
	}

	public final void seekTo(int msec) {
		int position = 0;
		if (isValidState()) {
			mPlayer.seekTo(msec);
		} else {
			position = msec;
		}
		mSeekPosition = position;
	}

	public final void setUri(Uri uri) {
		this.mUri = uri;
		this.mSeekPosition = 0;
	}

	public final void setListener(PlaybackListener listener) {
		this.mListener = listener;
	}

	/**
	 * Only PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED count as ready; seekTo, pause and the
	 * getters rely on this before calling into mPlayer.
	 */
	private boolean isValidState() {
		return mPlayer != null && mState != ERROR && mState != IDLE
				&& mState != INITIALIZED;
	}

	/**
	 * 播放Url true:Success false:Fail
	 */
	public final boolean play(String url) {
		// Resume path: a paused player given an empty URL or the same source is restarted from
		// where it stopped; any other call tears down the current player first.
		if (mPlayer != null && mPaused
				&& (StringUtils.isEmpty(url) || isSameSource(url))) {
			startPlayback(mPlayer);
			mPaused = false;
			return true;
		} else {
			release();
		}

		mBufferPercent = 0x00;
		mState = IDLE;
		mPlayer = new MediaPlayer();
		try {

			boolean asyncPlayback;

			// With the flag set, a URL starting with "http" goes to the player directly and is
			// prepared asynchronously, so this call does not block on the network.
			if (sUseDirectHttp) {
				asyncPlayback = url.startsWith("http");
			} else {
				asyncPlayback = false;
			}

			if (asyncPlayback) {
				mPlayer.setDataSource(url);
			} else {
				// Relative paths are made absolute and opened as a descriptor with an offset and
				// length, so the source can be a section of a larger file.
				if (!PathUtils.isAbsolutePath(url)) {
					url = UrlUtils.toAbsolutePath(url);
				}

				FileDescriptor fd = null;
				long start = 0;
				long length = 0;
				FileDescriptors.Entry pfd = FileDescriptors.open(mContext,
						url);
				if (pfd != null) {
					fd = pfd.fileDescriptor;
					start = pfd.startOffset;
					length = pfd.length;
					mCloseable = pfd.closeable;
				}

				// No descriptor means the source could not be opened, so the call reports an IO
				// error and returns false without preparing.
				if (fd == null) {
					reportError(ERROR, MediaPlayer.MEDIA_ERROR_IO, "File["
							+ url + "]Not Found. ");
					return false;
				}

				mPlayer.setDataSource(fd, start, length);
			}
			// A playback error releases the player before reporting, so the listener hears of it
			// after playback has stopped.
			mPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mState = ERROR;
					release();
					reportError(what, extra, null);
					return true;
				}
			});
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion also releases the player, so replaying needs another play().
					mState = PLAYBACK_COMPLETED;
					release();
					notifyCompleted();
				}
			});

			mPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					mBufferPercent = percent;
					notifyBuffering(percent);
				}
			});

			mPlayer.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					return forwardInfo(what, extra);
				}
			});

			// Source and flags are recorded before preparing because the synchronous path starts
			// playback, and notifies, inside this call.
			mState = INITIALIZED;
			this.mDataSource = url;
			this.mPaused = false;

			if (!asyncPlayback) {
				prepareSync(mPlayer);
			} else {
				prepareAsyncPlayback(mPlayer);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mState = ERROR;
			release();
			reportError(ERROR, 0x00, "Catch Exception: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Only a player that is actually playing is paused; setting mPaused is what lets a later
	 * play() resume instead of rebuild.
	 */
	public void pause() {
		if (isValidState()) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				mState = PAUSED;
				mPaused = true;
				notifyPaused();
			}
		}
	}

	/**
	 * Does nothing when no player exists; otherwise returns to IDLE and closes the descriptor
	 * handle after releasing the player.
	 */
	public void release() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
				mPlayer = null;
				mPaused = false;
				mState = IDLE;
			} catch (Exception e) {
				e.printStackTrace();
			}
			IoUtils.closeQuietly(mCloseable);
		}
	}

	public final int getDuration() {// 得到资源文件的时间总长
		// -1 when no player is ready.
		int duration = -1;
		if (isValidState()) {
			duration = mPlayer.getDuration();
		}
		return duration;
	}

	public final int getCurrentPosition() {// 当前的播放位置
		int position = 0;
		if (isValidState()) {
			position = mPlayer.getCurrentPosition();
		}
		return position;
	}

	public final boolean isPlaying() {
		return isValidState() && mPlayer.isPlaying();
	}

	/**
	 * Last percent from the buffering callback; each rebuild in play() resets it to 0.
	 */
	public final int getBufferPercent() {
		return mBufferPercent;
	}

	/**
	 * Read by play(); when false, every source, HTTP included, goes through path conversion and
	 * descriptor opening.
	 */
	static boolean sUseDirectHttp = true;
}
