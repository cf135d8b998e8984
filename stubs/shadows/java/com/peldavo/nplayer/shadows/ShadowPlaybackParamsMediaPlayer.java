package com.peldavo.nplayer.shadows;

import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's ShadowMediaPlayer with the playback parameters Android's MediaPlayer keeps
 * (getPlaybackParams never null; a non-zero speed starts the player, as on API 23+), which the
 * player's AndroidMediaPlayer sets once prepared.
 */
@Implements(android.media.MediaPlayer.class)
public class ShadowPlaybackParamsMediaPlayer extends ShadowMediaPlayer {

	@RealObject
	private android.media.MediaPlayer realPlayer;

	private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return mParams;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		mParams = params;
		if (params.getSpeed() > 0)
			realPlayer.start();
	}
}
