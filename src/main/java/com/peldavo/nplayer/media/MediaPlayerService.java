/*
 * Runs media playback as an Android MediaBrowserService that owns at most one MediaPlayer at a
 * time for the current item of a MediaPlayerPlayList, and exposes the player-control, A-B repeat
 * and hardware-decoder interfaces to an attached VideoViewV2. Clients get the instance through
 * LocalBinder, register listeners, then load a list with setMediaPlayerPlayList. The navigation
 * methods pass each item through the internal prepare wrapper and then to play. play releases the
 * old player with stopPlayback, builds a new one in initMediaPlayer, adds subtitles and the view
 * surface, and calls prepareAsync. Player callbacks return to the service's on* methods, which
 * update the cached open and playback state and fan out to the view, the registered listeners and
 * NotificationCenter. Looping, subtitle charset and decoder type live in fields so they survive
 * player recreation, while most control calls go straight to the current player and do nothing
 * when none exists.
 */
package com.peldavo.nplayer.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.browse.MediaBrowser;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;
import android.widget.Toast;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.VideoViewV2;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NLog;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MediaPlayerService extends MediaBrowserService implements IMediaController.MediaPlayerControl, IMediaController.ABRepeatControl, IMediaController.HardwareDecoderControl {
    public static final String TAG = MediaPlayerService.class.getName();
    // Intent action
    public static final String ACTION_FAST_FORWARD  = "action_fast_foward";
    public static final String ACTION_NEXT          = "action_next";
    public static final String ACTION_PLAY          = "action_play";
    public static final String ACTION_PAUSE         = "action_pause";
    public static final String ACTION_PREVIOUS      = "action_previous";
    public static final String ACTION_REWIND        = "action_rewind";
    public static final String ACTION_STOP          = "action_stop";

    private WifiManager.WifiLock        mWifiLock;
    private PowerManager.WakeLock       mWakeLock;

    /**
     * The current player. play replaces it and stopPlayback sets it to null, so nearly every
     * control method checks it for null first.
     */
    private MediaPlayer                         mMediaPlayer;
    /**
     * The item now playing. It is set in play after stopPlayback has cleared it, and beginPreview
     * reads its URL to decide on down-sampling.
     */
    private MediaPlayerItem                     mCurrentMediaPlayerItem;
    private MediaPlayerPlayList                 mMediaPlayerPlayList;
    /**
     * The external prepare listener that _onPrepareListener consults. Its return value decides
     * whether an item is actually played.
     */
    private OnPrepareListener                   mOnPrepareListener;
    private OnPlaybackRateChangedListener       mOnPlaybackRateChangedListener;
    private OnCloseListener                     mOnCloseListener;

    private MediaPlayer.OnCompletionListener    mOnCompletionListener;
    private MediaPlayer.OnErrorListener         mOnErrorListener;
    private MediaPlayer.OnInfoListener          mOnInfoListener;
    private MediaPlayer.OnPreparedListener      mOnPreparedListener;
    private MediaPlayer.OnTimedTextListener     mOnTimedTextListener;
    private MediaPlayer.OnVideoSizeChangedListener      mOnVideoSizeChangedListener;

    private VideoViewV2     mVideoView;

    private String      mSubtitleCharset;

    private String          mVideoPath;
    private int             mFileType;
    private String          mFileName;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Both states are cached from onInfo events and reset by stopPlayback. getPlaybackState and
     * getOpenState return these fields rather than asking the player.
     */
    private int                 mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED;
    private int                 mOpenState = MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED;
    private boolean             mIsBuffering = false;
    /**
     * True only after a list was loaded with isAutoPlay false. It is cleared again when
     * playMediaPlayerPlayList runs or a new list is loaded with autoplay.
     */
    private boolean             mIsReady = false;
    /**
     * The decoder type handed to createMediaPlayer for the next player. 1 is the starting value,
     * and close restores it.
     */
    private int                 mDecoderType = 1;
    /**
     * Raised when the decoder type changes while a player exists, and cleared in onPrepared.
     * Otherwise it is only logged in play.
     */
    private boolean             mIsTryDecoderChange = false;
    private boolean             mIsSeekable = true;
    /**
     * Carries looping across player recreation: stopPlayback copies it from the outgoing player
     * and initMediaPlayer applies it to the new one.
     */
    private boolean             mIsLooping = false;

    /**
     * Runs before each playlist-driven play. It asks the external listener first, then tells the
     * view, then records path, file type and name so a view attached later by setVideoView can
     * show the title and local-play flag. With no external listener registered it returns false,
     * so callers stop the player instead of playing.
     */
    private OnPrepareListener _onPrepareListener                = new OnPrepareListener() {
        @Override
        public boolean onPrepare(MediaPlayerItem item) {
            String      url = item.getUrl();
            boolean     retValue = false;
            if (mOnPrepareListener != null) {
                retValue = mOnPrepareListener.onPrepare(item);
            }

            if (mVideoView != null) {
                mVideoView.onPrepare(item);
                mVideoView.setIsLocalPlay(url.startsWith("file://"));
            }

            int fileType = item.getFileType();
            mVideoPath = url;
            mFileType = fileType;
            mFileName = item.getFileName();
            return retValue;
        }
    };

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            // Return this instance so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    public interface OnPlaybackRateChangedListener{
        void onPlaybackRateChanged(double rate);
    }

    public interface OnCloseListener{
        void onClose();
    }

    public interface OnPrepareListener{
        boolean onPrepare(MediaPlayerItem item);
    }

    /**
     * Passing null detaches the view. Only the display is cleared, and the player keeps running. A
     * surface is created unless the player reports MEDIA_TYPE_AUDIO while in open state
     * MEDIA_INFO_OPENSTATE_OPENED.
     */
    public void setVideoView(VideoViewV2 videoView) {
        mVideoView = videoView;

        if (mVideoView != null) {
            // Title and local flag come from the last item passed through _onPrepareListener, so a
            // view attached mid-playback shows the item already playing.
            if (mFileName != null) {
                mVideoView.setTitle(mFileName);
            }
            if (mVideoPath != null) {
                mVideoView.setIsLocalPlay(mVideoPath.startsWith("file://"));
            }

            // Audio is recognised only once the player reports the opened state; while it is still
            // opening, a surface is created even for audio.
            boolean     isAudioFile = false;
            if (mMediaPlayer != null && mMediaPlayer.getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED && mMediaPlayer.getMediaType() == MediaPlayer.MEDIA_TYPE_AUDIO)
                isAudioFile = true;

            if (mMediaPlayer != null && !isAudioFile) {
                mVideoView.createSurfaceView();
                mMediaPlayer.setDisplay(mVideoView.getHolder());
            }
            // Registering this service as all three controls lets the view's own UI drive
            // playback, A-B repeat and decoder settings.
            mVideoView.setMediaPlayerControl(this);
            mVideoView.setHardwareDecoderControl(this);
            mVideoView.setAbRepeatControl(this);
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    }

    // * -----------------------------------------------------------------------------------------
    // * - OS Callback Function
    // * -----------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, whose getService returns this instance directly, so
        // it is usable only by clients in the same process.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This is forwarded only in open state MEDIA_INFO_OPENSTATE_OPENED. Earlier calls are dropped.
     */
    public void onPause() {
        if (mMediaPlayer != null && mMediaPlayer.getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
            mMediaPlayer.onPause();
        }
    }

    /**
     * This is forwarded only in open state MEDIA_INFO_OPENSTATE_OPENED. Earlier calls are dropped.
     */
    public void onResume() {
        if (mMediaPlayer != null && mMediaPlayer.getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED) {
            mMediaPlayer.onResume();
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // stopSelf ends the started state when the app's task is swiped away; once the service is
        // destroyed, onDestroy releases the player through stopPlayback.
        stopSelf();
    }

    @Override
    public MediaBrowserService.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returning null from onGetRoot refuses every MediaBrowser connection, so no browsing
        // client reaches onLoadChildren.
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
    }

    // * -----------------------------------------------------------------------------------------
    // * - Internal Function
    // * -----------------------------------------------------------------------------------------
    public void close() {
        // Stopping first releases the player and sends the STOPPED info event before the close
        // listener is told. Dropping the playlist then turns later navigation calls into no-ops
        // until a new list is set.
        stopPlayback();
        mMediaPlayerPlayList = null;
        // The decoder type goes back to 1 so the next list starts on the default decoder even
        // after an error switched it.
        mDecoderType = 1;
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }

    /**
     * Starts the list's current item, normally after setMediaPlayerPlayList loaded it with
     * isAutoPlay false. Without a current item nothing plays, but mIsReady is still cleared
     * whenever a list exists.
     */
    public void playMediaPlayerPlayList() {
        if (mMediaPlayerPlayList != null) {
            MediaPlayerItem     item = mMediaPlayerPlayList.getCurrentItem();
            if (item != null) {
                // Playback 전에 onPrepareListener.onPrepare에서 아이템을 확보하고, Playlist에 관한 정보 업데이트를 할 수 있게 한다.
                if (_onPrepareListener != null) {
                    if (_onPrepareListener.onPrepare(item)) {
                        play(item);
                    }
                    else {
                        // 재생하지 못하면, 재생 중인 플레이어를 중지한다.
                        if (mMediaPlayer != null) {
                            stopPlayback();
                        }
                    }
                }
                else {
                    play(item);
                }
            }

            mIsReady = false;
        }
    }

    public void setMediaPlayerPlayList(MediaPlayerPlayList playlist, MediaPlayerItem selectedItem, boolean isAutoPlay) {
        // The previous player is released and its path forgotten before the new list is installed,
        // so nothing from the old item carries into the new list.
        stopPlayback();
        mVideoPath = null;
        mMediaPlayerPlayList = playlist;
        mIsReady = false;

        if (isAutoPlay) {
            // 선택된 아이템이 없다면 다음 아이템을 선택한다.
            if (selectedItem == null) {
                // When the caller names no item, the list's next() picks one. A null result leaves
                // nothing to play and no player is started.
                selectedItem = mMediaPlayerPlayList.next();
            }

            mMediaPlayerPlayList.setCurrentItem(selectedItem);

            // Playback 전에 onPrepareListener.onPrepare에서 재생 여부를 결정한다.
            if (selectedItem != null) {
                if (_onPrepareListener != null) {
                    if (_onPrepareListener.onPrepare(selectedItem)) {
                        play(selectedItem);
                    }
                    else {
                        // 재생하지 못하면, 재생 중인 플레이어를 중지한다.
                        if (mMediaPlayer != null) {
                            stopPlayback();
                        }
                    }

                }
                else {
                    play(selectedItem);
                }
            }
        }
        else {
            // Without autoplay the list is only loaded: isReady reports true until
            // playMediaPlayerPlayList or a navigation call starts an item.
            mIsReady = true;
        }
    }

    /**
     * Plays the given item if the list contains it; otherwise it plays whatever next() returns. It
     * does nothing without a list or an item, and it returns quietly when initMediaPlayer yields
     * no player, as for decoder types other than 0 and 1.
     */
    public void play(MediaPlayerItem item) {
        if (mMediaPlayerPlayList != null) {
            MediaPlayerItem     playItem;
            if (mMediaPlayerPlayList.indexOfItem(item) != -1) {
                mMediaPlayerPlayList.setCurrentItem(item);
                playItem = item;
            }
            else {
                playItem = mMediaPlayerPlayList.next();
            }
            if (playItem != null) {
                // Releasing first keeps a single player alive. stopPlayback clears
                // mCurrentMediaPlayerItem, so the item must be assigned after it, not before.
                stopPlayback();

                mCurrentMediaPlayerItem = playItem;

                mMediaPlayer = initMediaPlayer();
                if (mMediaPlayer == null) {
                    return;
                }

                // Both subtitle lists are registered on the fresh player before setDataSource, the
                // item's own list first and the external list second.
                List<SubtitleInfo>  subtitles = playItem.getSubtitles();
                if (subtitles != null) {
                    int         size = subtitles.size();
                    for (int i = 0; i < size; i++) {
                        SubtitleInfo    info = subtitles.get(i);
                        mMediaPlayer.addTimedTextSource(info.getName(), info.getUrl(), info.getMimeType());
                    }
                }

                List<SubtitleInfo>  extSubtitles = playItem.getExtSubtitles();
                if (extSubtitles != null) {
                    int         size = extSubtitles.size();
                    for (int i = 0; i < size; i++) {
                        SubtitleInfo    info = extSubtitles.get(i);
                        mMediaPlayer.addTimedTextSource(info.getName(), info.getUrl(), info.getMimeType());
                    }
                }

                // A failure in setDataSource or surface setup is caught by the inner block, so
                // prepareAsync is still attempted, and its exceptions are caught by the outer
                // block. Playback itself begins later, when onPrepared calls start.
                try {
                    try {
                        // 특정 파일 타입일 때만 surface를 연결한다.
                        if (mVideoView != null && (playItem.getFileType() == 5 || playItem.getFileType() == 1 || playItem.getFileType() == 11
                                || playItem.getFileType() == 196608)) {
                            // Only the file-type codes listed above get a surface here. Any other
                            // type gets a display only if setVideoView is called later while the
                            // player is not an opened audio file.
                            mVideoView.createSurfaceView();
                            mMediaPlayer.setDisplay(mVideoView.getHolder());
                        }

                        mMediaPlayer.setDataSource(playItem.getUrl());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    mMediaPlayer.prepareAsync();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                NLog.i(TAG, "setVideoPath(mIsTryDecoderChange=" + mIsTryDecoderChange + ") : ");
            }
        }
    }

    /**
     * The charset is kept in a field so initMediaPlayer applies it to every later player. A player
     * created here just to take the setting is released and replaced by the next play, but the
     * field keeps the value.
     */
    public void setSubtitleCharset(String charset) {
        if (mMediaPlayer == null) {
            mMediaPlayer = initMediaPlayer();
        }

        mSubtitleCharset = charset;
        if (mSubtitleCharset != null && mMediaPlayer != null) {
            mMediaPlayer.setTimedTextCharset(mSubtitleCharset);
        }
    }

    /**
     * Only the stored type changes; the running player is not rebuilt, so the new type takes
     * effect the next time initMediaPlayer runs. createMediaPlayer builds players only for types 0
     * and 1.
     */
    public void setDecoderType(int decoderType) {
        // 이전 디코딩 타입과 같다면 무시한다.
        if (mDecoderType == decoderType)
            return;

        if (decoderType == 2 || decoderType == 3) {
            NLog.i(TAG, "setDecodeType : DecoderType.UPNP");
        }
        else if (decoderType == 1) {
            NLog.i(TAG, "setDecodeType : DecoderType.NPLAYER");
            // Example: with only the embedded player supported, a request for 1 stores 0. A later
            // request for 1 compares 1 with the stored 0, passes the equality check and is mapped
            // to 0 again.
            if (nPlayerSDK.isOnlyEmbeddedPlayerSupported()) {
                decoderType = 0;
            }
        }

        if (mMediaPlayer != null) {
            // Flagged only when a player already exists; onPrepared clears the flag once the next
            // player is ready.
            mIsTryDecoderChange = true;
        }

        mDecoderType = decoderType;
    }

    public void stopPlayback() {
        // Cached states are reset before the player check, so the getters report stopped and
        // closed even when there was no player.
        mIsBuffering = false;

        mPlaybackState = MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED;
        mOpenState = MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED;

        if (mMediaPlayer != null) {
            // The STOPPED event is sent through onInfo only for a player that reports a positive
            // duration. It goes out while the player is still alive, so the locks are released and
            // the listener and view see the player before release.
            if (mMediaPlayer.getDuration() > 0) {
                onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED, 0);
            }
            mIsLooping = mMediaPlayer.isLooping();
            // These listeners are cleared before stop and release, so the handlers installed by
            // initMediaPlayer are no longer registered on the dying player.
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mVideoView != null) {
            // The view is told to stop even when no player existed.
            mVideoView.stopPlayback();
        }
        mCurrentMediaPlayerItem = null;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    /**
     * Must be set for the playlist methods to start anything: the internal wrapper returns false
     * when this is null, and the callers then stop the player instead.
     */
    public void setOnPrepareListener(OnPrepareListener onPrepareListener) {
        mOnPrepareListener = onPrepareListener;
    }

    public void setOnPlaybackRateChangedListener(OnPlaybackRateChangedListener listener) {
        mOnPlaybackRateChangedListener = listener;
    }

    /**
     * The listeners stored by these setters are called from the service's own callback methods
     * rather than set on the player, so they survive player recreation.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener onTimedTextListener) {
        mOnTimedTextListener = onTimedTextListener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    // * -----------------------------------------------------------------------------------------
    // * - MediaPlayerControl & MediaController.MediaPlayerControl Override Function
    // * -----------------------------------------------------------------------------------------
    @Override
    public boolean canPause() {
        // Pausing is offered only while the player is actually playing; with no player it is
        // false.
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public double getCurrentPosition() {
        // Position, duration and rate read as 0 when no player exists.
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public double getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    @Override
    public double getPlaybackRate() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getPlaybackRate();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void suspendPause() {
    }

    @Override
    public void suspendResume() {
    }

    @Override
    public void seekTo(double pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void seekTo(double pos, double rangeBefore, double rangeAfter) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(pos, rangeBefore, rangeAfter);
        }
    }

    @Override
    public void setPlaybackRate(double rate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackRate(rate);
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * When the player is in open state MEDIA_INFO_OPENSTATE_OPENED and the position is 5000 or
     * more, the current item restarts instead of moving back. At 7200 it seeks to 0; at 3000 it
     * moves to the previous item. The current player is stopped before onPrepare runs, so a
     * rejected item leaves playback stopped.
     */
    @Override
    public void playPrevFile() {
        if (mMediaPlayerPlayList != null) {
            if (mMediaPlayer != null && mMediaPlayer.getOpenState() == MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED && mMediaPlayer.getCurrentPosition() >= 5000) {
                mMediaPlayer.seekTo(0);
            }
            else {
                MediaPlayerItem     item = mMediaPlayerPlayList.previous();
                if (item != null) {
                    stopPlayback();
                    if (_onPrepareListener != null) {
                        if (_onPrepareListener.onPrepare(item)) {
                            play(item);
                        }
                    }
                    else {
                        play(item);
                    }
                }
            }
        }
    }

    @Override
    public void playNextFile() {
        // The current player is stopped before the listener is asked, so a rejected item leaves
        // playback stopped. The completion handler calls this for REPEAT_MODE_ALL, and for
        // REPEAT_MODE_NONE when hasNext is true.
        if (mMediaPlayerPlayList != null) {
            MediaPlayerItem     item = mMediaPlayerPlayList.next();
            if (item != null) {
                stopPlayback();
                if (_onPrepareListener != null) {
                    getPackageName();
                    if (_onPrepareListener.onPrepare(item)) {
                        play(item);
                    }
                }
                else {
                    play(item);
                }
            }
        }
    }

    @Override
    public void doForward() {
        // The stored step is scaled by 1000 before it is added to the position. Example: step 10
        // at position 30000 gives 40000.
        double fastForward = DataManager.getInstance(this).getFastFoward() * 1000f;

        double      nextPos = getCurrentPosition() + fastForward;

        // Past the end, the target becomes 5000 before the end. Example: duration 100000, position
        // 95000, step 10 gives 105000, which becomes 95000. A duration under 5000 gives a negative
        // target, and the int cast drops any fraction.
        if (nextPos > getDuration()) {
            nextPos = getDuration() - 5000;
        }

        seekTo((int) nextPos);
    }

    @Override
    public void doBackward() {
        // Example: step 10 at position 4000 gives -6000, which is clamped to 0.
        double fastBackFoward = DataManager.getInstance(this).getFastBackFoward() * 1000f;

        double      nextPos = getCurrentPosition() - fastBackFoward;

        if (nextPos < 0) {
            nextPos = 0;
        }

        seekTo((int) nextPos);
    }

    @Override
    public void doVolumeUp() {
        if (mVideoView != null) {
            mVideoView.doVolumeUp();
        }
        else {
            // Without a view, the system music stream is changed directly by about a tenth of its
            // range.
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The expression reduces to volume/max + 0.1 and is then clamped to 0..1. Example: max
            // 15, volume 9 gives about 0.7, and (int)(15 * 0.7) sets 10.
            double percent = (double) volume / (max / 100.0f) / 100.0 + 0.1f;
            if (percent < 0) {
                percent = 0;
            }
            else if (percent > 1.0) {
                percent = 1.0;
            }

            // On Marshmallow and later the flag is 0, so no system volume UI is shown; earlier
            // versions pass 1, which is AudioManager.FLAG_SHOW_UI.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * percent), 0);
            }
            else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * percent), 1);
            }
        }
    }

    @Override
    public void doVolumeDown() {
        if (mVideoView != null) {
            mVideoView.doVolumeDown();
        }
        else {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The same formula minus 0.1. Example: max 15, volume 9 gives about 0.5, and (int)(15
            // * 0.5) truncates to 7.
            double percent = (double) volume / (max / 100.0f) / 100.0 - 0.1f;
            if (percent < 0) {
                percent = 0;
            }
            else if (percent > 1.0) {
                percent = 1.0;
            }

            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * percent), 0);
            }
            else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * percent), 1);
            }
        }
    }

    @Override
    public void toggleScreen() {
        if (mVideoView != null) {
            mVideoView.toggleScreen();
        }
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public void setBuffering(boolean isBuffering, boolean changeState) {
        // With changeState true the event is routed through onInfo, which calls back here with
        // changeState false, so the listeners and view hear of it without an endless loop.
        mIsBuffering = isBuffering;

        if (changeState) {
            if (isBuffering)
                onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            else
                onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        }
    }

    @Override
    public ArrayList<TrackInfo> getTrackInfos() {
        // The track lists are null rather than empty when no player exists.
        return mMediaPlayer == null ? null : mMediaPlayer.getTrackInfo();
    }

    @Override
    public void selectTrack(int index) {
        if (mMediaPlayer != null) {
            mMediaPlayer.selectTrack(index);
        }
    }

    @Override
    public void deselectTrack(int index) {
        if (mMediaPlayer != null) {
            mMediaPlayer.deselectTrack(index);
        }
    }

    @Override
    public MediaPlayerPlayList getMediaPlayerPlayList() {
        return mMediaPlayerPlayList;
    }

    @Override
    public void playMediaPlayItem(MediaPlayerItem item) {
        // Playback 전에 onPrepareListener.onPrepare에서 재생 여부를 결정한다.
        if (_onPrepareListener != null) {
            // The current item is set before the listener runs so the listener sees the list
            // positioned on it. play sets it again when the item is in the list.
            mMediaPlayerPlayList.setCurrentItem(item);
            if (_onPrepareListener.onPrepare(item)) {
                play(item);
            }
            else {
                // 재생하지 못하면, 재생 중인 플레이어를 중지한다.
                if (mMediaPlayer != null) {
                    stopPlayback();
                }
            }
        }
        else {
            play(item);
        }
    }

    @Override
    public void selectVideoTrack(int index) {
        if (mMediaPlayer != null) {
            mMediaPlayer.selectVideoTrack(index);
        }
    }

    @Override
    public void selectAudioTrack(int index) {
        if (mMediaPlayer != null) {
            mMediaPlayer.selectAudioTrack(index);
        }
    }

    @Override
    public void selectSubtitleTrack(int index, boolean isChangeCurrentIndex) {
        if (mMediaPlayer != null) {
            mMediaPlayer.selectSubtitleTrack(index, isChangeCurrentIndex);
        }
    }

    @Override
    public int getDecoderType() {
        return mDecoderType;
    }

    @Override
    public int getOpenState() {
        // The open and playback states return the cached fields, which stopPlayback resets even
        // when no player is alive.
        return mOpenState;
    }

    @Override
    public int getPlaybackState() {
        return mPlaybackState;
    }

    @Override
    public String getDecoderName() {
        // The decoder name is an empty string, not null, when no player exists.
        if (mMediaPlayer != null)
            return mMediaPlayer.getDecoderName();
        else
            return "";
    }

    @Override
    public void setShuffle(boolean shuffle) {
        if (mMediaPlayerPlayList != null) {
            // The current item is passed along with the shuffle flag.
            mMediaPlayerPlayList.setShuffle(shuffle, mMediaPlayerPlayList.getCurrentItem());
        }
    }

    @Override
    public void setLooping(boolean isLooping) {
        // Stored so the next player built by initMediaPlayer inherits it. isLooping reads the live
        // player instead.
        mIsLooping = isLooping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(isLooping);
        }
    }

    @Override
    public void setMediaListRepeat(boolean isRepeat) {
        if (mMediaPlayerPlayList != null) {
            mMediaPlayerPlayList.setMediaListRepeat(isRepeat);
        }
    }

    @Override
    public boolean isLooping() {
        // With no player this returns false even after setLooping(true) stored the flag.
        return mMediaPlayer != null ? mMediaPlayer.isLooping() : false;
    }

    @Override
    public int getMediaType() {
        return mMediaPlayer != null ? mMediaPlayer.getMediaType() : 0;
    }

    @Override
    public ArrayList<TrackInfo> getSubtitleTrackInfos() {
        return mMediaPlayer == null ? null : mMediaPlayer.getSubtitleTrackInfos();
    }

    @Override
    public void setSubtitleDelay(double subtitleDelay) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubtitleDelay(subtitleDelay);
        }
    }

    @Override
    public double getSubtitleDelay() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getSubtitleDelay();
    }

    @Override
    public List<Subtitle> getSubtitleList() {
        return mMediaPlayer == null ? null : mMediaPlayer.getSubtitleList();
    }

    @Override
    public void addTimedTextSource(String name, String url, String mimeType) {
        if (mMediaPlayer != null) {
            mMediaPlayer.addTimedTextSource(name, url, mimeType);
        }
    }

    @Override
    public void removeTimedTextSource(String path) {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeTimedTextSource(path);
        }
    }

    @Override
    public double seekToPreviousSubtitlePos() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.seekToPreviousSubtitlePos();
    }

    @Override
    public double seekToNextSubtitlePos() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.seekToNextSubtitlePos();
    }

    @Override
    public boolean isShowDrillModeSubtitle() {
        return false;
    }

    @Override
    public void setShowDrillModeSubtitle(boolean showDrillModeSubtitle) {

    }

    @Override
    public double getAudioDelayTime() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getAudioDelayTime();
    }

    @Override
    public void setAudioDelayTime(double audioDelayTime) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioDelayTime(audioDelayTime);
        }
    }

    @Override
    public double getVolume() {
        // Defaults without a player: volume 1.0 and audio boost 100.0.
        return mMediaPlayer == null ? 1.0 : mMediaPlayer.getVolume();
    }

    @Override
    public void setVolume(double volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    @Override
    public void setStreamVolume(double volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setStreamVolume(volume);
        }
    }

    @Override
    public void setAudioBoost(double audioBoost) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setAudioBoost(audioBoost);
        }
    }

    @Override
    public double getAudioBoost() {
        return mMediaPlayer == null ? 100.0 : mMediaPlayer.getAudioBoost();
    }

    @Override
    public boolean isSPDIFOutput() {
        return mMediaPlayer == null ? false : mMediaPlayer.isSPDIFOutput();
    }

    @Override
    public void setSPDIFOutput(boolean isSPDIFOut) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSPDIFOutput(isSPDIFOut);
        }
    }

    @Override
    public boolean isAvaiableLyrics() {
        // Lyrics count as available only when the player returns a non-null, non-empty string.
        return mMediaPlayer == null ? false : mMediaPlayer.getLyrics() != null && mMediaPlayer.getLyrics().length() > 0;
    }

    @Override
    public boolean isShowLyrics() {
        return false;
    }

    @Override
    public void setShowLyrics(boolean showLyrics) {

    }

    @Override
    public String getLyrics() {
        return mMediaPlayer == null ? null : mMediaPlayer.getLyrics();
    }

    @Override
    public Bitmap getAttachedPicture() {
        return mMediaPlayer == null ? null : mMediaPlayer.getAttachedPicture();
    }

    @Override
    public double getVideoWidth() {
        // Without a player, width and height report 1280 and 720 instead of 0.
        return mMediaPlayer == null ? 1280 : mMediaPlayer.getVideoWidth();
    }

    @Override
    public double getVideoHeight() {
        return mMediaPlayer == null ? 720 : mMediaPlayer.getVideoHeight();
    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean isEnabledEmedded) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setEnabledEmbeddedSubtitleFonts(isEnabledEmedded);
        }
    }

    @Override
    public double getPlayTime() {
        // -1 marks "no player" for both play-time getters and the A-B positions.
        return mMediaPlayer != null ? mMediaPlayer.getPlayTime() : -1;
    }

    @Override
    public double getRealPlayTime() {
        return mMediaPlayer != null ? mMediaPlayer.getRealPlayTime() : -1;
    }

    @Override
    public void setABRepeatMode(int mode) {
        // A-B repeat settings go to the current player only. Since play builds a new player for
        // each item, they do not carry over to the next item.
        if (mMediaPlayer != null) {
            mMediaPlayer.setABRepeatMode(mode);
        }
    }

    @Override
    public void setABRepeatStartPosition(double startPosition) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setABRepeatStartPosition(startPosition);
        }
    }

    @Override
    public void setABRepeatEndPostion(double endPosition) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setABRepeatEndPosition(endPosition);
        }
    }

    @Override
    public double getABRepeatStartPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getABRepeatStartPosition() : -1;
    }

    @Override
    public double getABRepeatEndPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getABRepeatEndPosition() : -1;
    }

    @Override
    public boolean isABRepeatMode() {
        return mMediaPlayer != null ? mMediaPlayer.isABRepeatMode() : false;
    }

    @Override
    public void setOnABRepeatListener(MediaPlayer.OnABRepeatListener listener) {
        // The listener is attached only to the current player and is not stored in a field, so it
        // must be set again after each play.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnABRepeatListener(listener);
        }
    }

    @Override
    public MediaPlayer.ABRepeatInfo getCurABRepeatInfo() {
        return mMediaPlayer != null ? mMediaPlayer.getCurABRepeatInfo() : null;
    }

    @Override
    public boolean isHardwareVideoDecodingAvailable() {
        return mMediaPlayer != null ? mMediaPlayer.isHardwareVideoDecodingAvailable() : false;
    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        return mMediaPlayer != null ? mMediaPlayer.isHardwareVideoDecodingEnabled() : false;
    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean enabled) {
        // Hardware decoding choices also live only on the current player and do not carry over to
        // the next item.
        if (mMediaPlayer != null) {
            mMediaPlayer.setHardwareVideoDecodingEnabled(enabled);
        }
    }

    @Override
    public boolean getHardwareCodecEnabled(String name) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getHardwareCodecEnabled(name);
        }

        return false;
    }

    @Override
    public void setHardwareCodecEnabled(String name, boolean enabled) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setHardwareCodecEnabled(name, enabled);
        }
    }

    // * -----------------------------------------------------------------------------------------
    // * - MediaPlayer Callback Function
    // * -----------------------------------------------------------------------------------------

    protected void onPrepared(MediaPlayer mp) {
        AudioManager     audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The audio manager is queried only for decoder type 1 on Lollipop or later, and any
        // exception there is logged without stopping playback.
        if (mp.getDecoderType() == 1) {
            try {
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    audioManager.isVolumeFixed();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Playback starts as soon as preparation finishes, so each prepareAsync from play leads to
        // autoplay. After that the notification, the view and the external listener are told, in
        // that order.
        mp.start();

        NotificationCenter.defaultCenter().postNotification("onPrepared", null);

        if (mVideoView != null) {
            mVideoView.onPrepared(mp);
        }

        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }

        if (mIsTryDecoderChange) {
            mIsTryDecoderChange = false;
        }
    }

    protected boolean onError(MediaPlayer mp, int what, int extra) {
        // The completion handler, with its playlist-advancing logic, is removed from the failed
        // player first.
        mp.setOnCompletionListener(null);

        // For decoder types 2 or 3 the stored type falls back to 1 and the error counts as handled
        // without reaching mOnErrorListener; the player is not rebuilt here. Other errors go to
        // the external listener, or return false when none is registered.
        if (mp.getDecoderType() == 2 || mp.getDecoderType() == 3) {
            setDecoderType(1);
            return true;
        }
        else {
            if (mOnErrorListener != null) {
                return mOnErrorListener.onError(mp, what, extra);
            }

            return false;
        }
    }

    protected void onInfo(MediaPlayer mp, int what, int extra) {
        // The external listener is called before the cached state changes, while the view is told
        // afterwards, so only the view sees the updated state.
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(mp, what, extra);
        }

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Buffering events go through setBuffering with changeState false, so they are not
                // posted back into onInfo.
                setBuffering(true, false);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                setBuffering(false, false);
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING:
                // Each open-state code is cached as it arrives; getOpenState returns it.
                mOpenState = what;
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED:
                mOpenState = what;
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED:
                mOpenState = what;
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZING:
                mOpenState = what;
                break;
            case MediaPlayer.MEDIA_INFO_OPENSTATE_AUTHORIZED:
                mOpenState = what;
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                // Stopping or pausing releases the wake and Wi-Fi locks, and playing acquires
                // them. The null checks skip locks that were never created, and the isHeld checks
                // keep repeated events from acquiring or releasing twice.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }

                if (mWifiLock != null && mWifiLock.isHeld()) {
                    mWifiLock.release();
                }

                mPlaybackState = what;
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }

                if (mWifiLock != null && mWifiLock.isHeld()) {
                    mWifiLock.release();
                }

                mPlaybackState = what;
                break;
            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                NLog.i(TAG, "MEDIA_INFO_PLAYSTATE_PLAYING");

                if (mWifiLock != null && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                    NLog.i(TAG, "mWifiLock.acquire");
                }

                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                    NLog.i(TAG, "mWakeLock.acquire");
                }

                mPlaybackState = what;
                break;
            default:
                break;
        }

        if (mVideoView != null) {
            mVideoView.onInfo(mp, what, extra);
        }
    }

    protected void onTimedText(MediaPlayer mp, String text) {
        // Text subtitles go to the view first, then to the external listener; bitmap subtitles go
        // only to the view.
        if (mVideoView != null) {
            mVideoView.onTimedText(mp, text);
        }

        if (mOnTimedTextListener != null) {
            mOnTimedTextListener.onTimedText(mp, text);
        }
    }

    protected void onTimedBitmap(MediaPlayer mp, Bitmap subtitle) {
        if (mVideoView != null) {
            mVideoView.onTimedBitmap(mp, subtitle);
        }
    }

    /**
     * Size changes go to the view first, then to the external listener.
     */
    protected void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mVideoView != null) {
            mVideoView.onVideoSizeChanged(mp, width, height);
        }

        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
        }
    }

    protected void onSubtitleDownloadComplete() {
        if (mVideoView != null) {
            // Passes the service's current player rather than a callback argument, so the view
            // gets null if the player was already released.
            mVideoView.onSubtitleDownloadComplete(mMediaPlayer);
        }
    }

    protected void onVideoDecoderChanged(MediaPlayer mp, boolean isRealFrameDecoding) {
    }

    protected void onAudioStreamChanged(MediaPlayer mp, int newAudioStream) {
        // Observers receive the new stream index before the codec check runs.
        NotificationCenter.defaultCenter().postNotification("onAudioStreamChanged", newAudioStream);

        String      beforeAudioCodec = getCurrentAudioCodec(mp);

        // 지원하지 않는 오디오 코덱이면 토스트로 알린다.
        if (!isSupportAudioCodec(mp)) {
            // The toast appears only when the codec name is known. Example: a track named "dts"
            // shows the localized message followed by "(DTS)".
            if (beforeAudioCodec != null)
                Toast.makeText(this, String.format("%s (%s)", getString(R.string.not_support_code), beforeAudioCodec.toUpperCase()), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onVideoStreamChanged(MediaPlayer mp, int newVideoStream) {
        // Observers receive the new video stream index.
        NotificationCenter.defaultCenter().postNotification("onVideoStreamChanged", newVideoStream);

        TrackInfo   videoTrackInfo = getCurrentVideoTrackInfo(mp, newVideoStream);

        // 코덱이 디빅스 코덱일 경우 미국 지역인지 확인한다.
        if (videoTrackInfo != null && videoTrackInfo.get("isDivxPacked")) {
            String timeZoneCountry = Util.convertTimeZoneToCountry(TimeZone.getDefault().getID());

            if (timeZoneCountry.equalsIgnoreCase("US") || timeZoneCountry.startsWith("US/")) {
            }
        }
    }

    /**
     * Returns null for decoder types other than 0 and 1, and when construction throws. A type of 1
     * becomes 0 on builds that support only the embedded player, matching setDecoderType.
     */
    protected MediaPlayer createMediaPlayer(int decoderType) {
        MediaPlayer     mediaPlayer = null;
        try {
            if (decoderType == 1 && nPlayerSDK.isOnlyEmbeddedPlayerSupported()) {
                decoderType = 0;
            }

            if (decoderType == 0 || decoderType == 1) {
                mediaPlayer = new MediaPlayer(this, decoderType);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return mediaPlayer;
    }

    // * -----------------------------------------------------------------------------------------
    // * - Subroutine Function
    // * -----------------------------------------------------------------------------------------
    private MediaPlayer initMediaPlayer() {
        MediaPlayer     mediaPlayer = createMediaPlayer(mDecoderType);
        if (mediaPlayer == null) {
            return null;
        }
        mediaPlayer.onPause();
        // Each new player starts with the seekable flag reset.
        mIsSeekable = true;

        if (mSubtitleCharset != null) {
            mediaPlayer.setTimedTextCharset(mSubtitleCharset);
        }

        // Subtitle preferences are read from DataManager each time a player is built, so a changed
        // setting takes effect on the next play.
        mediaPlayer.setExternalSubtitleEnabled(DataManager.getInstance(this).isExternalSubtitle());
        mediaPlayer.setEnabledEmbeddedSubtitleFonts(DataManager.getInstance(this).isBuiltinSubtitle());

        mediaPlayer.setLooping(mIsLooping);

        if (mSubtitleCharset != null) {
            mediaPlayer.setTimedTextCharset(mSubtitleCharset);
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                NLog.i(TAG, "onCompletion");

                // Completion is announced to the notification center, the view and the external
                // listener before any playlist decision is made.
                NotificationCenter.defaultCenter().postNotification("onCompletion", null);

                if (mVideoView != null) {
                    mVideoView.onCompletion(mp);
                }

                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }

                // With no repeat mode and the last item finished, close runs. It sets the playlist
                // to null, so the null check below skips the advancing block. Example:
                // REPEAT_MODE_NONE on the last of three items closes; on the second item, hasNext
                // leads to playNextFile.
                if (mMediaPlayerPlayList.getRepeatMode() != MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE && mMediaPlayerPlayList.getRepeatMode() != MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL &&
                        mMediaPlayerPlayList.getCurrentItem() == mMediaPlayerPlayList.getLastItem()) {
                    close();
                }

                // A player that loops itself does not advance the playlist.
                if (mp.isLooping() == false) {
                    if (mMediaPlayerPlayList != null) {
                        MediaPlayerPlayList.REPEAT_MODE     mode = mMediaPlayerPlayList.getRepeatMode();
                        if (mode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_NONE) {
                            if (mMediaPlayerPlayList.hasNext()) {
                                playNextFile();
                            }
                        }
                        else if (mode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE) {
                            // REPEAT_MODE_ONE replays on the same player by seeking to 0 and
                            // restarting, without preparing again.
                            seekTo(0);
                            start();
                        }
                        else if (mode == MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ALL){
                            playNextFile();
                        }
                    }
                }
                else {
                    NLog.i(TAG, "onCompletion looping " + mp.isLooping());
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The error is handled by the service's onError, whose result decides whether it
                // counts as handled.
                return MediaPlayerService.this.onError(mp, what, extra);
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                MediaPlayerService.this.onInfo(mp, what, extra);
                // Info events always report false to the player after the service has processed
                // them.
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MediaPlayerService.this.onPrepared(mp);
            }
        });

        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, String text) {
                MediaPlayerService.this.onTimedText(mp, text);
            }
        });

        mediaPlayer.setOnTimedBitmapListener(new MediaPlayer.OnTimedBitmapListener() {
            @Override
            public void onTimedBitmap(MediaPlayer mp, Bitmap subtitle) {
                MediaPlayerService.this.onTimedBitmap(mp, subtitle);
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                MediaPlayerService.this.onVideoSizeChanged(mp, width, height);
            }
        });

        mediaPlayer.setOnSubtitleDownloadListener(new MediaPlayer.OnSubtitleDownloadListener() {
            @Override
            public void onSubtitleDownloadComplete() {
                MediaPlayerService.this.onSubtitleDownloadComplete();
            }
        });

        mediaPlayer.setOnVideoDecoderChangedListener(new MediaPlayer.OnVideoDecoderChangedListener() {
            @Override
            public void onVideoDecoderChanged(MediaPlayer mp, boolean isRealFrameDecoding) {
                MediaPlayerService.this.onVideoDecoderChanged(mp, isRealFrameDecoding);
            }
        });

        mediaPlayer.setOnAudioStreamChangedListener(new MediaPlayer.OnAudioStreamChangedListener() {
            @Override
            public void onAudioStreamChanged(MediaPlayer mp, int newAudioStream) {
                MediaPlayerService.this.onAudioStreamChanged(mp, newAudioStream);
            }
        });

        mediaPlayer.setOnVideoStreamChangedListener(new MediaPlayer.OnVideoStreamChangedListener() {
            @Override
            public void onVideoStreamChanged(MediaPlayer mp, int newVideoStream) {
                MediaPlayerService.this.onVideoStreamChanged(mp, newVideoStream);
            }
        });

        mediaPlayer.setOnSubtitleTrackSelectedListener(new MediaPlayer.OnSubtitleTrackSelectedListener() {
            @Override
            public void onTrackSelected(MediaPlayer mp, int selectedIndex, boolean isStarted) {
            }
        });

        return mediaPlayer;
    }

    private TrackInfo getCurrentVideoTrackInfo(MediaPlayer player, int selectedVideoTrackIndex) {
        ArrayList<TrackInfo>   trackInfos = player.getTrackInfo();

        NLog.i(TAG, "getCurrentVideoCodec : " + selectedVideoTrackIndex);
        // An index of -1 or one past the end of the track list yields null.
        if (selectedVideoTrackIndex == -1 || selectedVideoTrackIndex >= trackInfos.size()) {
            return null;
        }

        TrackInfo     videoTrackInfo = trackInfos.get(selectedVideoTrackIndex);

        return videoTrackInfo != null ? videoTrackInfo : null;
    }

    private String getCurrentAudioCodec(MediaPlayer player) {
        ArrayList<TrackInfo>   trackInfos = player.getTrackInfo();
        // Returns the selected audio track's name, used as the codec label in the toast, or null
        // when none is selected or the index is past the end of the list.
        int     selectedAudioTrackIndex = player.getSelectedAudioStreamIndex();

        NLog.i(TAG, "getCurrentAudioCodec : " + selectedAudioTrackIndex);
        if (selectedAudioTrackIndex == -1 || selectedAudioTrackIndex >= trackInfos.size()) {
            return null;
        }

        TrackInfo     audioTrackInfo = trackInfos.get(selectedAudioTrackIndex);

        return audioTrackInfo != null ? audioTrackInfo.getName() : null;
    }

    private boolean isSupportAudioCodec(MediaPlayer player) {
        int     selectedAudioTrackIndex = player.getSelectedAudioStreamIndex();

        // With no audio track selected (negative index), the codec counts as supported, so no
        // toast is shown.
        if (selectedAudioTrackIndex < 0) {
            return true;
        }

        ArrayList<TrackInfo>   trackInfos = player.getTrackInfo();
        try {
            TrackInfo     audioTrackInfo = trackInfos.get(selectedAudioTrackIndex);

            // 현재 선택된 트랙이 enabled 되어 있지 않다면, SPDIF 출력 중인지 알아본다.
            NLog.i(TAG, "isSupportAudioCodec : " + audioTrackInfo.getName() + " " + audioTrackInfo.isEnabled());
            // A disabled track still counts as supported while SPDIF output is on. An index
            // outside the list is caught below and also treated as supported.
            return audioTrackInfo.isEnabled() || player.isSPDIFOutput();
        } catch (IndexOutOfBoundsException e) {
            // 인덱스가 범위를 벗어나면 지원하는 것으로 간주한다.
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void beginPreview() {
        // 로컬 파일이거나, pro 패키지이면서 셀룰러가 아닐 때 다운샘플을 사용한다.
        String     packageName = getPackageName();
        boolean isLocalFile = false;
        if (mCurrentMediaPlayerItem != null) {
            String      url = mCurrentMediaPlayerItem.getUrl();
            if (url.startsWith("file://") || url.startsWith("/")) {
                isLocalFile = true;
            }
        }

        startScrubbing(isLocalFile || packageName.equalsIgnoreCase("com.peldavo.nplayer.pro") && !Util.isCellular(this));

        // A BUFFERING_END event is always sent, so the listeners and view leave any buffering
        // display during preview.
        setBuffering(false, true);
    }

    @Override
    public void endPreview() {
        // Scrubbing stops before buffering is cleared, and the event is sent only if buffering was
        // still set.
        stopScrubbing();

        // 버퍼링 중이면 버퍼링 상태를 해제한다.
        if (isBuffering()) {
            setBuffering(false, true);
        }
    }

    // Drill Function
    @Override
    public void startScrubbing(boolean useDownSample) {
        // beginPreview decides whether down-sampling is used; without a player the call is
        // dropped.
        if (mMediaPlayer != null) mMediaPlayer.startScrubbing(useDownSample);
    }

    @Override
    public void scrubToTime(double time) {
        mMediaPlayer.scrubToTime(time);
    }

    @Override
    public void stopScrubbing() {
        if (mMediaPlayer != null) mMediaPlayer.stopScrubbing();
    }

    @Override
    public boolean isScrubbing() {
        return mMediaPlayer.isScrubbing();
    }

    @Override
    public void setDrillMode(boolean isUsedDrillMode) {
        mMediaPlayer.setDrillMode(isUsedDrillMode);
    }

    @Override
    public boolean isDrillMode() {
        // Drill mode reads as false and the maximum drill count as 0 when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.isDrillMode() : false;
    }

    @Override
    public void setMaxDrillCount(int count) {
        // The maximum drill count goes to the current player only, so it must be set again after
        // play builds a new one.
        if (mMediaPlayer != null) mMediaPlayer.setMaxDrillCount(count);
    }

    @Override
    public int getMaxDrillCount() {
        return mMediaPlayer != null ? mMediaPlayer.getMaxDrillCount() : 0;
    }

    @Override
    public void showSubtitle(boolean isShow) {
        mMediaPlayer.showSubtitle(isShow);
    }
}
