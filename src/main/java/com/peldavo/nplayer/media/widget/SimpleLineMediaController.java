/*
 * Keeps glyph-font icons on the media controller in step with the player. The play button's
 * IconTextView text is set once from the player's state when the player is attached, then updated
 * from playback events. The scale button's glyph follows the scaling mode. Buttons that are not
 * IconTextViews keep their text. init also tints the rotate, A-B repeat and setting buttons with
 * the controller icon color.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.widget.ImageButton;

import com.peldavo.common.widget.IconTextView;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.sdk.R;

public class SimpleLineMediaController extends MediaControllerV2 {
    public SimpleLineMediaController(Context context, int flags) {
        super(context, flags);
    }

    @Override
    public void setMediaPlayer(IMediaController.MediaPlayerControl player) {
        // The base class is attached first; a null player then leaves the icons as they were.
        super.setMediaPlayer(player);

        if (player == null)
            return;

        // Reads state at attach time, so the icon is right before the next onInfo event. While the
        // player is not opened, nothing changes.
        int openState = player.getOpenState();

        // opened
        if (openState == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
            int playbackState = player.getPlaybackState();

            // playing
            if (playbackState == MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING) {
                // Uses the same glyph as the PLAYING case in onInfo; the two must change together.
                if ((mBtnPlay != null) && (mBtnPlay instanceof IconTextView)) {
                    ((IconTextView) mBtnPlay).setText("\uE045");
                }
            } else {
                if ((mBtnPlay != null) && (mBtnPlay instanceof IconTextView)) {
                    ((IconTextView) mBtnPlay).setText("\uE046");
                }
            }
        }
    }

    /**
     * Modes 1, 2 and 3 each map to their own glyph; any other mode leaves the button text
     * unchanged.
     */
    @Override
    public void onScalingModeChanged(int scalingMode) {
        if (scalingMode == 2) {
            if ((mBtnChangeScaleMode != null) && (mBtnChangeScaleMode instanceof IconTextView)) {
                IconTextView scalingExpandedButton = (IconTextView) mBtnChangeScaleMode;
                scalingExpandedButton.setText("\uE113");
            }
        } else if (scalingMode == 1) {
            if ((mBtnChangeScaleMode != null) && (mBtnChangeScaleMode instanceof IconTextView)) {
                IconTextView scalingFitButton = (IconTextView) mBtnChangeScaleMode;
                scalingFitButton.setText("\uE118");
            }
        } else if (scalingMode == 3) {
            if ((mBtnChangeScaleMode != null) && (mBtnChangeScaleMode instanceof IconTextView)) {
                IconTextView scalingFitAuto = (IconTextView) mBtnChangeScaleMode;
                scalingFitAuto.setText("\uE112");
            }
        }
    }

    @Override
    public void onInfo(IMediaController.MediaPlayerControl mp, int what, int extra) {
        // The base class handles the event first; this override only updates the play glyph.
        super.onInfo(mp, what, extra);

        int event = what;

        switch (event) {
            // playing
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                if ((mBtnPlay != null) && (mBtnPlay instanceof IconTextView)) {
                    IconTextView playButton = (IconTextView) mBtnPlay;
                    playButton.setText("\uE045");
                }
                break;
            // paused or completed
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                if ((mBtnPlay != null) && (mBtnPlay instanceof IconTextView)) {
                    IconTextView playButton = (IconTextView) mBtnPlay;
                    playButton.setText("\uE046");
                }
                break;
            // opened
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                if ((mBtnPlay != null) && (mBtnPlay instanceof IconTextView)) {
                    IconTextView playButton = (IconTextView) mBtnPlay;
                    playButton.setText("\uE046");
                }
                break;
        }
    }

    @Override
    protected void init() {
        // Must run after super.init, which is expected to set up the button fields tinted here.
        super.init();

        // Unlike the two checks below, this casts without an instanceof test, so a non-null
        // mBtnRotate must be an ImageButton.
        if (mBtnRotate != null) {
            ImageButton btn = (ImageButton) mBtnRotate;
            btn.setColorFilter(getResources().getColor(R.color.media_controller_icon_color));
        }

        if ((mBtnABRepeat != null) && (mBtnABRepeat instanceof ImageButton)) {
            ImageButton btn = (ImageButton) mBtnABRepeat;
            btn.setColorFilter(getResources().getColor(R.color.media_controller_icon_color));
        }

        if ((mBtnSetting != null) && (mBtnSetting instanceof ImageButton)) {
            ImageButton btn = (ImageButton) mBtnSetting;
            btn.setColorFilter(getResources().getColor(R.color.media_controller_icon_color));
        }
    }
}
