/*
 * load, play, pause, seek and the end runnable change mState and the position. After each change,
 * state() posts one onStatusUpdated to every listener on the main looper; seek and
 * setActiveMediaTracks post it even when the state stays the same. While playing, the position is
 * mPosition plus the uptime since mStartedAt, capped at DURATION. The progress runnable repeats at
 * the shortest period among the registered listeners and stops once none are left.
 */
package com.peldavo.nplayer.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Cast receiver's media player (a device) behind RemoteMediaClient: load checks
 * that the receiver can reach the media and every track (a local file or a URL of 127.0.0.1, as
 * ShadowUPnPControlPoint does), then keeps the MediaInfo and plays it as a clip of
 * ShadowNewinMediaPlayer.DURATION_MS on SystemClock; play, pause, seek and the end of the media
 * change the player state, which reaches the listeners as status updates, and the progress
 * listeners get the position at their interval.
 */
@Implements(value = RemoteMediaClient.class, isInAndroidSdk = false)
public class ShadowRemoteMediaClient {

	private static final long DURATION = (long) ShadowNewinMediaPlayer.DURATION_MS;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<RemoteMediaClient.Listener> mListeners = new CopyOnWriteArrayList<>();
	private final Map<RemoteMediaClient.ProgressListener, Long> mProgressListeners = new ConcurrentHashMap<>();
	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			mPosition = DURATION;
			mIdleReason = MediaStatus.IDLE_REASON_FINISHED;
			state(MediaStatus.PLAYER_STATE_IDLE);
		}
	};
	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (mProgressListeners.isEmpty())
				return;
			if (mMediaInfo != null)
				for (RemoteMediaClient.ProgressListener listener : mProgressListeners.keySet())
					listener.onProgressUpdated(position(), DURATION);
			mHandler.postDelayed(this, Collections.min(mProgressListeners.values()));
		}
	};
	private MediaInfo mMediaInfo;
	private int mState = MediaStatus.PLAYER_STATE_IDLE;
	private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
	private long mPosition;
	private long mStartedAt;

	// the parameter is the media channel of cast-framework 21.0.1 (obfuscated name)
	@Implementation
	protected void __constructor__(com.google.android.gms.cast.internal.zzap channel) {
	}

	private void state(int state) {
		mState = state;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RemoteMediaClient.Listener listener : mListeners)
					listener.onStatusUpdated();
			}
		});
	}

	private long position() {
		return mState == MediaStatus.PLAYER_STATE_PLAYING ? Math.min(DURATION, mPosition + SystemClock.uptimeMillis() - mStartedAt) : mPosition;
	}

	/**
	 * Each result is already complete when it is returned, unlike the real client, whose result
	 * completes only when the receiver answers.
	 */
	private static PendingResult<RemoteMediaClient.MediaChannelResult> result(int statusCode) {
		final Status status = new Status(statusCode);
		return PendingResults.<RemoteMediaClient.MediaChannelResult>immediatePendingResult(new RemoteMediaClient.MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public MediaError getMediaError() {
				return null;
			}

			@Override
			public JSONObject getCustomData() {
				return null;
			}
		});
	}

	@Implementation
	protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo info, boolean autoplay) {
		mHandler.removeCallbacks(mEnd);
		boolean reachable = info != null && ShadowUPnPControlPoint.reachable(info.getContentId());
		if (reachable && info.getMediaTracks() != null)
			for (MediaTrack track : info.getMediaTracks())
				reachable &= track.getContentId() != null && ShadowUPnPControlPoint.reachable(track.getContentId());
		if (!reachable) {
			mMediaInfo = null;
			mIdleReason = MediaStatus.IDLE_REASON_ERROR;
			state(MediaStatus.PLAYER_STATE_IDLE);
			return result(RemoteMediaClient.STATUS_FAILED);
		}
		mMediaInfo = info;
		mPosition = 0;
		mIdleReason = MediaStatus.IDLE_REASON_NONE;
		state(MediaStatus.PLAYER_STATE_PAUSED);
		if (autoplay)
			play();
		return result(RemoteMediaClient.STATUS_SUCCEEDED);
	}

	@Implementation
	protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
		if (mMediaInfo == null)
			return result(RemoteMediaClient.STATUS_FAILED);
		if (mState != MediaStatus.PLAYER_STATE_PLAYING) {
			if (mPosition >= DURATION)
				mPosition = 0;
			mStartedAt = SystemClock.uptimeMillis();
			state(MediaStatus.PLAYER_STATE_PLAYING);
			mHandler.postDelayed(mEnd, DURATION - mPosition);
		}
		return result(RemoteMediaClient.STATUS_SUCCEEDED);
	}

	@Implementation
	protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
		if (mMediaInfo == null)
			return result(RemoteMediaClient.STATUS_FAILED);
		if (mState == MediaStatus.PLAYER_STATE_PLAYING) {
			mPosition = position();
			mHandler.removeCallbacks(mEnd);
			state(MediaStatus.PLAYER_STATE_PAUSED);
		}
		return result(RemoteMediaClient.STATUS_SUCCEEDED);
	}

	@Implementation
	protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(long position) {
		if (mMediaInfo == null)
			return result(RemoteMediaClient.STATUS_FAILED);
		mPosition = Math.max(0, Math.min(DURATION, position));
		mStartedAt = SystemClock.uptimeMillis();
		if (mState == MediaStatus.PLAYER_STATE_PLAYING) {
			mHandler.removeCallbacks(mEnd);
			mHandler.postDelayed(mEnd, DURATION - mPosition);
		}
		state(mState);
		return result(RemoteMediaClient.STATUS_SUCCEEDED);
	}

	@Implementation
	protected PendingResult<RemoteMediaClient.MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
		if (mMediaInfo == null)
			return result(RemoteMediaClient.STATUS_FAILED);
		for (long id : trackIds) {
			boolean known = false;
			if (mMediaInfo.getMediaTracks() != null)
				for (MediaTrack track : mMediaInfo.getMediaTracks())
					known |= track.getId() == id;
			if (!known)
				return result(RemoteMediaClient.STATUS_FAILED);
		}
		state(mState);
		return result(RemoteMediaClient.STATUS_SUCCEEDED);
	}

	/** The receiver app stops (the session ended with stopCasting): its media is unloaded. */
	void stopReceiver() {
		mHandler.removeCallbacks(mEnd);
		mMediaInfo = null;
		mPosition = 0;
		mIdleReason = MediaStatus.IDLE_REASON_CANCELED;
		state(MediaStatus.PLAYER_STATE_IDLE);
	}

	@Implementation
	protected MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	@Implementation
	protected int getPlayerState() {
		return mState;
	}

	@Implementation
	protected int getIdleReason() {
		return mIdleReason;
	}

	@Implementation
	protected boolean isPlaying() {
		return mState == MediaStatus.PLAYER_STATE_PLAYING;
	}

	@Implementation
	protected long getApproximateStreamPosition() {
		return position();
	}

	/**
	 * Gives the fixed clip length whatever the loaded MediaInfo says, unlike the real client,
	 * which reports the loaded media's own duration.
	 */
	@Implementation
	protected long getStreamDuration() {
		return mMediaInfo == null ? 0 : DURATION;
	}

	@Implementation
	protected void addListener(RemoteMediaClient.Listener listener) {
		mListeners.add(listener);
	}

	@Implementation
	protected void removeListener(RemoteMediaClient.Listener listener) {
		mListeners.remove(listener);
	}

	@Implementation
	protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodInMs) {
		boolean first = mProgressListeners.isEmpty();
		mProgressListeners.put(listener, periodInMs);
		if (first)
			mHandler.postDelayed(mProgress, periodInMs);
		return true;
	}

	@Implementation
	protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
		mProgressListeners.remove(listener);
	}
}
