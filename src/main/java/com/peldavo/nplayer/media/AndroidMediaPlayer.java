/*
 * Wraps the platform android.media.MediaPlayer behind the app's IMediaPlayer interface. Playback,
 * seeking, surface and listener calls are forwarded to the platform player, and many interface
 * features return fixed defaults. A source path may end in "#t=start,end" given in seconds:
 * setDataSource turns this into millisecond bounds, the prepared callback clamps the end and seeks
 * to the start, and seekTo, getDuration and getCurrentPosition convert between absolute and
 * section-relative time. While the section plays, a 100 ms timer pauses and rewinds at the end.
 * mIsPrepared is set only by the wrapper that setOnPreparedListener installs and is cleared by
 * setDataSource and stop. It gates the position, duration and playback-rate paths, so a caller
 * must install a prepared listener before preparing.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.utils.NLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the display can be handed to the platform player only once
 * the surface actually exists.
 */
class AndroidMediaPlayer implements IMediaPlayer, SurfaceHolder.Callback {

    /**
     * The fully qualified class name is used as the NLog tag for every log line in this class.
     */
    public final String TAG = AndroidMediaPlayer.class.getName();

    /**
     * Created in init() and set to null by release(). Only getTrackInfo, getMediaType,
     * selectPlatformTrack and the surface callbacks check it for null before use.
     */
    private android.media.MediaPlayer mMediaPlayer;

    /**
     * The holder this object is registered on as a callback. setDisplay and the surface callbacks
     * replace it, and surfaceDestroyed clears it.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * When true, positions and durations are reported relative to mSectionStartPos, and the
     * section timer runs while playing.
     */
    private boolean mIsSectionPlayMode = false;
    /**
     * Absolute media positions in milliseconds, parsed from the "#t=" suffix. stop() resets the
     * end to -1 but leaves the start as it is.
     */
    private int mSectionStartPos = 0;
    private int mSectionEndPos = -1;
    /**
     * Bound to the looper of the thread that constructs this object. Timer ticks and rate
     * notifications are posted here, so listeners run on that thread rather than on the Timer
     * thread.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer;

    /**
     * Starts true and is set by start, pause, stop and release. The section timer skips its check
     * while this is true.
     */
    private boolean mIsPause = true;
    private boolean mIsPrepared = false;

    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;

    /**
     * Lets setDisplay know whether it can pass the holder to the player immediately or must wait
     * for surfaceCreated.
     */
    private boolean mIsSufaceCreated = false;

    /**
     * List order defines the flat track numbering used by selectTrack and deselectTrack, and the
     * order in which getTrackInfo appends subtitle entries.
     */
    private ArrayList<Subtitle> mSubtitleList;

    private boolean mIsScrubbing = false;

    private boolean mIsFullyStyledAss;

    /**
     * Holds the last requested rate even when setPlaybackRate could not apply it to the player.
     */
    private double mPlaybackRate = 1.0;

    AndroidMediaPlayer() {
        init();
    }

    /**
     * This override and the ones through stopScrubbing have no platform counterpart here. Each
     * returns a fixed value (null, false, 0, 1 or -1) or ignores its argument.
     */
    @Override
    public Bitmap getAttachedPicture() {
        return null;
    }

    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    @Override
    public String getFileHash() {
        return null;
    }

    @Override
    public String getLyrics() {
        return null;
    }

    @Override
    public boolean isSPDIFOutput() {
        return false;
    }

    @Override
    public void setSPDIFOutput(boolean enable) {}

    @Override
    public boolean isHardwareVideoDecodingAvailable() {
        return false;
    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        return false;
    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean enable) {}

    @Override
    public boolean getHardwareCodecEnabled(String decoder) {
        return false;
    }

    @Override
    public void setHardwareCodecEnabled(String decoder, boolean enable) {}

    @Override
    public double getVolume() {
        return 1;
    }

    @Override
    public double getAudioBoost() {
        return 1;
    }

    @Override
    public double getAudioDelayTime() {
        return 0;
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public int getCurrentAudioStreamIndex() {
        return 0;
    }

    @Override
    public int getCurrentVideoStreamIndex() {
        return 0;
    }

    @Override
    public Subtitle getEmbeddedSubtitle() {
        return null;
    }

    @Override
    public double getNetworkBufferTime() {
        return 0;
    }

    @Override
    public double getPlayTime() {
        return 0;
    }

    @Override
    public double getRealPlayTime() {
        return 0;
    }

    @Override
    public int getSelectedAudioStreamIndex() {
        return -1;
    }

    @Override
    public int getSelectedVideoStreamIndex() {
        return -1;
    }

    @Override
    public void setAudioBoost(double audioBoost) {}

    @Override
    public void setAudioDelayTime(double audioDelayTime) {}

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean enabled) {}

    @Override
    public void setNetworkBufferTime(double networkBufferTime) {}

    @Override
    public void setNetworkCacheSize(int networkCacheSize) {}

    @Override
    public void setStreamVolume(double volume) {

    }

    @Override
    public void setUserAgent(String userAgent) {}

    @Override
    public void setVolume(double volume) {}

    @Override
    public void startScrubbing() {}

    @Override
    public void stopScrubbing() {}

    /**
     * Called only from the constructor. Every instance starts with an idle platform player and an
     * empty subtitle list.
     */
    private void init() {
        NLog.i(TAG, "init");
        mSurfaceHolder = null;

        mMediaPlayer = new android.media.MediaPlayer();
        mSubtitleList = new ArrayList<>();
    }

    /**
     * These four listener setters discard their argument, so the null passed by stop() has no
     * effect.
     */
    @Override
    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {

    }

    @Override
    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {

    }

    @Override
    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {

    }

    @Override
    public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener) {

    }

    /**
     * mIsPause is set before the player is released and nulled. A section-timer check already
     * posted to the handler therefore returns early instead of calling the released player.
     */
    @Override
    public void release() {
        mIsPause = true;
        stopSectionTimer();
        // 자막 삭제
        for (Subtitle subtitle : mSubtitleList) {
            // Each added subtitle is released, but the objects stay in mSubtitleList.
            subtitle.release();
        }

        mMediaPlayer.release();
        mMediaPlayer = null;

    }

    /**
     * Moves the callback registration from the old holder to the new one. If a surface already
     * exists it is handed to the player now; otherwise surfaceCreated does it later.
     */
    @Override
    public void setDisplay(SurfaceHolder holder) {
        if(mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }

        if(holder != null) {
            holder.addCallback(this);
            NLog.i(TAG, "setDisplay " + holder.isCreating());
        }

        // The music stream type is set on every setDisplay call, including calls with a null
        // holder.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mSurfaceHolder = holder;

        if( mIsSufaceCreated )
            mMediaPlayer.setDisplay(mSurfaceHolder);
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    /**
     * Only logs the new size; the player is not told about it.
     */
    @Override
    public void setSurfaceChanged(Surface surface, int width, int height) {

        NLog.i(TAG, "setSurfaceChanged : " + width + " " + height);
    }

    /**
     * Clears the prepared flag, strips the file scheme, splits off an optional section suffix, and
     * then hands the path to the platform player either directly or as the URL returned by
     * HttpServer.getProxyUrl.
     */
    @Override
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        mIsPrepared = false;

        if( path.indexOf("file://")==0 ) {
            path = path.replace("file://", "");
        }

        int markPos = path.lastIndexOf("#t=");
        if( markPos != -1 ) {
            String section = path.substring(markPos+3);
            String[] sectionTime = section.split(",");
            if( sectionTime.length == 2 ) {
                // Integer.valueOf throws NumberFormatException for non-integer seconds such as
                // "1.5", and that exception propagates to the caller.
                mSectionStartPos = Integer.valueOf(sectionTime[0])*1000;
                mSectionEndPos = Integer.valueOf(sectionTime[1])*1000;
                mIsSectionPlayMode = true;
            }
            path = path.substring(0, markPos);
        } else {
            mIsSectionPlayMode = false;
        }

        try {
            // check encrypted url
            if (path.startsWith("/") && path.indexOf("_NDRM_KEY_")!=-1 && path.indexOf("_NDRM_UKEY_") != -1) {
                mMediaPlayer.setDataSource(path);
            } else {
                path = HttpServer.sharedServer().getProxyUrl(path);
                mMediaPlayer.setDataSource(path);
            }

        } catch (IOException e) {
            // retry using proxy server
            path = HttpServer.sharedServer().getProxyUrl(path);
            // An IOException from either branch leads to one retry with getProxyUrl applied to the
            // current value of path. A second IOException propagates to the caller.
            mMediaPlayer.setDataSource(path);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        // OPENING is reported only after the synchronous prepare returns. In prepareAsync it is
        // reported right after preparation starts, before the prepared callback.
        mMediaPlayer.prepare();
        if( mOnInfoListener != null ) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING, 0);
        }
    }

    @Override
    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
        if( mOnInfoListener != null ) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING, 0);
        }
    }

    @Override
    public void start() {
        // The section timer starts only in section mode, and mIsPause is cleared after the
        // platform start call.
        mMediaPlayer.start();
        if( mIsSectionPlayMode == true ){
            startSectionTimer();
        }
        mIsPause = false;

        if( mOnInfoListener != null ) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING, 0);
        }
    }

    @Override
    public void pause() {
        // Stopping the timer while paused means no end-of-section check runs until start() creates
        // a new timer.
        mMediaPlayer.pause();
        mIsPause = true;
        if(mIsSectionPlayMode == true) {
            stopSectionTimer();
        }
        if( mOnInfoListener != null ) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
        }
    }

    /**
     * Unregisters the surface callback, stops the timer and leaves section mode. It calls the
     * platform stop and reports STOPPED then CLOSED only if prepared. Finally it detaches
     * listeners, so callers must register them again before reusing the player.
     */
    @Override
    public void stop() {

        if(mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }

        mIsPause = true;
        if(mIsSectionPlayMode == true) {
            stopSectionTimer();
        }
        mIsSectionPlayMode = false;

        if( mIsPrepared ) {
            if( mOnInfoListener != null ) {
                // Both events go to mOnInfoListener before the listeners are cleared below; after
                // this call they would no longer arrive.
                mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED, 0);
                mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_OPENSTATE_CLOSED, 0);
            }

            mMediaPlayer.stop();
        }
        mIsPrepared = false;
        mSectionEndPos = -1;

        setOnCompletionListener(null);
        setOnErrorListener(null);
        setOnInfoListener(null);
        // Passing null still installs a fresh platform wrapper, so a later prepare will still set
        // mIsPrepared.
        setOnPreparedListener(null);
        setOnVideoDecoderChangedListener(null);
        setOnVideoSizeChangedListener(null);
    }

    /**
     * In section mode msec is relative to the section start and is clamped to the end. With start
     * 10000 and end 25000, seekTo(5000) seeks to 15000, while seekTo(20000) gives 30000, which
     * exceeds the end, so it seeks to 25000.
     */
    @Override
    public void seekTo(double msec) {
        if( mIsSectionPlayMode == true ) {

            // adjust position in section playing mode
            if( mSectionStartPos + msec> mSectionEndPos) {
                mMediaPlayer.seekTo(mSectionEndPos);
            } else {
                mMediaPlayer.seekTo((int) (mSectionStartPos + msec));
            }

        } else {

            mMediaPlayer.seekTo((int) msec);

        }
    }

    /**
     * tolerance and flags are ignored. On API 26 and later the seek uses SEEK_CLOSEST_SYNC, which
     * lands on the nearest sync frame; older versions use the plain seek. Section offsets and
     * clamping match seekTo(double).
     */
    @Override
    public void seekTo(double msec, double tolerance, double flags) {
        if( mIsSectionPlayMode == true ) {

            // adjust position in section playing mode
            if( mSectionStartPos + msec> mSectionEndPos) {
                if( Build.VERSION.SDK_INT >= 26 ) {
                    mMediaPlayer.seekTo(mSectionEndPos, android.media.MediaPlayer.SEEK_CLOSEST_SYNC);
                } else {
                    mMediaPlayer.seekTo(mSectionEndPos);
                }
            } else {
                if( Build.VERSION.SDK_INT >= 26 ) {
                    mMediaPlayer.seekTo((int) (mSectionStartPos + msec), android.media.MediaPlayer.SEEK_CLOSEST_SYNC);
                } else {
                    mMediaPlayer.seekTo((int) (mSectionStartPos + msec));
                }
            }

        } else {
            if( Build.VERSION.SDK_INT >= 26 ) {
                mMediaPlayer.seekTo((int) (msec), android.media.MediaPlayer.SEEK_CLOSEST_SYNC);
            } else {
                mMediaPlayer.seekTo((int) (msec));
            }
        }
    }
    /**
     * Scrubbing is a plain seekTo, so section offsets apply, and mIsScrubbing is not changed.
     */
    @Override
    public void scrubToTime(double time) {
        seekTo(time);
    }

    @Override
    public boolean isPlaying() {

        // Returns false until the prepared wrapper has run, and again after setDataSource or stop,
        // without asking the platform player.
        if( !mIsPrepared ) {
            return false;
        }

        return mMediaPlayer.isPlaying();
    }

    @Override
    public double getDuration() {

        // Returns -1 when not prepared. For the 10000 to 25000 section, the result is 15000, using
        // the end as clamped in onPrepared.
        if( !mIsPrepared ) {
            return -1;
        }

        return mIsSectionPlayMode==true ? mSectionEndPos - mSectionStartPos : mMediaPlayer.getDuration();
    }

    @Override
    public double getCurrentPosition() {

        if( !mIsPrepared ) {
            return -1;
        }

        // In section mode an absolute position of 17000 with start 10000 is reported as 7000.
        return mIsSectionPlayMode==true ? mMediaPlayer.getCurrentPosition() - mSectionStartPos : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    /**
     * Treats the tracks of all added subtitles as one numbering in list order. With two subtitles
     * of 2 and 3 tracks, index 3 fails the 3 < 2 test, then matches 3 < 5 and selects track 1 of
     * the second. An index past the total is ignored.
     */
    @Override
    public void selectTrack(int index) {

        int startIndex = 0;
        for(Subtitle subtitle : mSubtitleList ) {
            if( index < startIndex + subtitle.getTrackCount() ) {
                subtitle.selectTrack(index - startIndex);
                return;
            }
            startIndex += subtitle.getTrackCount();
        }
    }

    /**
     * Uses the same flat index mapping as selectTrack.
     */
    @Override
    public void deselectTrack(int index) {

        int startIndex = 0;
        for(Subtitle subtitle : mSubtitleList ) {
            if( index < startIndex + subtitle.getTrackCount() ) {
                subtitle.deselectTrack(index - startIndex);
                return;
            }
            startIndex += subtitle.getTrackCount();
        }
    }

    /**
     * Counts audio entries in the merged list. When streamIndex is found, selectPlatformTrack
     * turns that audio ordinal into a platform track index. getTrackInfo lists audio only when the
     * duration is positive and the API level is at least 21, so otherwise nothing is selected.
     */
    @Override
    public void selectAudioTrack(int streamIndex) {

        ArrayList<TrackInfo> trackInfoArray = getTrackInfo();
        if( trackInfoArray == null ) {
            return;
        }

        int trackIndex = 0;
        int audioIndex = 0;

        for (TrackInfo trackInfo : trackInfoArray ) {
            if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO ) {
                if( audioIndex == streamIndex) {
                    // selectPlatformTrack compares 2 with the platform getTrackType values, where
                    // android.media.MediaPlayer.TrackInfo uses 2 for audio.
                    selectPlatformTrack(2, streamIndex);
                    return;
                }
                audioIndex++;
            }
            trackIndex++;
        }

    }

    @Override
    public void selectVideoTrack(int streamIndex) {
        ArrayList<TrackInfo> trackInfoArray = getTrackInfo();
        if( trackInfoArray == null ) {
            return;
        }

        int trackIndex = 0;
        int videoIndex = 0;

        for (TrackInfo trackInfo : trackInfoArray ) {
            if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO ) {
                if( videoIndex == streamIndex) {
                    // 1 is the platform value for video track type in selectPlatformTrack.
                    selectPlatformTrack(1, streamIndex);
                    return;
                }
                videoIndex++;
            }
            trackIndex++;
        }
    }

    /**
     * Finds the streamIndex-th subtitle-typed entry in the merged list and then selects or
     * deselects that number through the flat subtitle index. The listener is notified with
     * streamIndex and false.
     */
    @Override
    public void selectSubtitleTrack(int streamIndex, boolean enable) {
        ArrayList<TrackInfo> trackInfoArray = getTrackInfo();
        if( trackInfoArray == null ) {
            return;
        }

        int trackIndex = 0;
        int subtitleIndex = 0;

        for (TrackInfo trackInfo : trackInfoArray ) {
            if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ) {
                if( subtitleIndex == streamIndex) {
                    if( enable == true) {
                        selectTrack(subtitleIndex);
                    } else {
                        deselectTrack(subtitleIndex);
                    }

                    if( mOnSubtitleTrackSelectedListener != null ) {
                        mOnSubtitleTrackSelectedListener.onSubtitleTrackSelected(streamIndex, false);
                    }

                    return;
                }
                subtitleIndex++;
            }
            trackIndex++;
        }
    }

    @Override
    public int getTrackCount() {

        // The platform track list needs API 16, so older devices report no tracks.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            return 0;
        }

        // Counts every platform track, including types that getTrackInfo skips, and excludes
        // tracks of added subtitles, so the result can differ from getTrackInfo().size().
        if (mMediaPlayer.getTrackInfo() != null) {
            return mMediaPlayer.getTrackInfo().length;
        } else {
            return 0;
        }
    }

    /**
     * Returns a new list that is never null. Platform video and audio entries are added only when
     * the duration is positive and the API level is at least 21, which getSelectedTrack requires.
     * Entries for every added subtitle track follow.
     */
    @Override
    public ArrayList<TrackInfo> getTrackInfo() {
        ArrayList<TrackInfo> trackInfoArray = new ArrayList<>();

        if(mMediaPlayer != null && mMediaPlayer.getDuration() > 0) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

                android.media.MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
                if (trackInfo != null) {

                    int index = 0;
                    for (android.media.MediaPlayer.TrackInfo info : trackInfo) {
                        // Other platform track types are not listed but still advance index,
                        // keeping index equal to the platform position that getSelectedTrack
                        // returns.
                        if( info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO ) {

                            String trackName = "";
                            MediaFormat mediaFormat = info.getFormat();
                            HashMap<String, String> properties = new HashMap<>();

                            // Without a MediaFormat the name is cut out of the track's string
                            // form. A description containing "mime=video/avc, width=..." yields
                            // "avc". If no comma follows the MIME type, the name stays empty.
                            if( mediaFormat == null) {

                                // no format available, read the mime type from the track description
                                String trackInfoString = info.toString();
                                String mimetype = "mime=";
                                int pos = trackInfoString.indexOf(mimetype);
                                if( pos != -1 ) {
                                    // pos+5 skips the five characters of "mime=".
                                    String sub = trackInfoString.substring(pos+5);
                                    pos = sub.indexOf(",");
                                    if( pos != -1 ) {
                                        sub = sub.substring(0, pos);
                                        trackName = sub.replace("video/", "");
                                    }
                                }

                            } else {

                                if( mediaFormat != null ) {
                                    if (mediaFormat.getString(MediaFormat.KEY_MIME) != null) {
                                        trackName = mediaFormat.getString(MediaFormat.KEY_MIME).replace("video/", "");
                                    }
                                }

                            }

                            String subTrackName = info.getLanguage();
                            // 1 asks the platform for the selected video track. The entry is
                            // marked selected when that index matches this track's position.
                            boolean isCurrentlySelected = index == mMediaPlayer.getSelectedTrack(1);

                            // Platform entries carry an empty properties map.
                            trackInfoArray.add(new TrackInfo(1, properties, trackName, 0, subTrackName, isCurrentlySelected));

                        } else if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {

                            String trackName = "";
                            MediaFormat mediaFormat = info.getFormat();
                            HashMap<String, String> properties = new HashMap<>();

                            if( mediaFormat == null) {

                                // no format available, read the mime type from the track description
                                String trackInfoString = info.toString();
                                String mimetype = "mime=";
                                int pos = trackInfoString.indexOf(mimetype);
                                if( pos != -1 ) {
                                    String sub = trackInfoString.substring(pos+5);
                                    pos = sub.indexOf(",");
                                    if( pos != -1 ) {
                                        sub = sub.substring(0, pos);
                                        trackName = sub.replace("audio/", "");
                                    }
                                }

                            } else {

                                if( mediaFormat != null ) {
                                    if (mediaFormat.getString(MediaFormat.KEY_MIME) != null) {
                                        trackName = mediaFormat.getString(MediaFormat.KEY_MIME).replace("audio/", "");
                                    }
                                }

                            }

                            String subTrackName = info.getLanguage();
                            // 2 asks the platform for the selected audio track.
                            boolean isCurrentlySelected = index == mMediaPlayer.getSelectedTrack(2);

                            trackInfoArray.add(new TrackInfo(2, properties, trackName, 0, subTrackName, isCurrentlySelected));

                        }

                        index++;
                    }
                }

            }

        }

        // collect subtitle track info if available
        for(Subtitle subtitle : mSubtitleList) {
            // Each getTrack(i) string is parsed as JSON with the keys name, language, dataType and
            // enabled. A missing key or malformed JSON throws JSONException, which prints a stack
            // trace and skips only that entry.
            for(int i = 0; i<subtitle.getTrackCount(); i++) {

                String trackInfo = subtitle.getTrack(i);

                try {
                    JSONObject trackJson = new JSONObject(trackInfo);
                    String trackName = trackJson.getString("name");
                    String lang = trackJson.getString("language");
                    String dataType = trackJson.getString("dataType");
                    boolean enabled = trackJson.getBoolean("enabled");

                    Map<String, String> properties = new HashMap<>();
                    properties.put("dataType", dataType);

                    // dataType is kept in properties, and the enabled flag becomes the entry's
                    // selected state.
                    trackInfoArray.add(new TrackInfo(3, properties, trackName, 0, lang, enabled));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return trackInfoArray;
    }

    @Override
    public int getFrameWidth() {
        // Frame size is the same as the video size reported by the platform player.
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getFrameHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public double getPlaybackRate() {
        return mPlaybackRate;
    }

    @Override
    public void setPlaybackRate(final double rate) {

        mPlaybackRate = rate;
        // The value is stored first. The player changes speed only on API 24 and later, and only
        // once prepared.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if( !mIsPrepared ) {
            return;
        }

        if( mMediaPlayer.isPlaying()) {
            // Setting playback parameters on a player that is not playing starts it, so pause()
            // follows right away to keep it paused at the new speed.
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed((float) rate));
        } else {
            mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed((float) rate));
            mMediaPlayer.pause();
        }

        // Posting defers the notification until this call returns and delivers it on the handler's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(AndroidMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYBACK_RATE_UPDATE, 0);
                }
            }
        });
    }

    @Override
    public void setFullyStyledAss(boolean enabled) {
        mIsFullyStyledAss = enabled;
    }

    @Override
    public boolean isFullyStyledAss() {
        return mIsFullyStyledAss;
    }

    @Override
    public int getMediaType() {
        // Returns 0 for unknown, 1 when any video track exists, and 2 when audio but no video is
        // found. A video track returns 1 at once even if audio tracks come first.
        if(mMediaPlayer == null) {
            return 0;
        }

        // 0: unknown, 1: video, 2: audio only
        int mediaType = 0;
        // The tracks are inspected only once prepared, with a positive duration and on API 16 or
        // later; otherwise the result is 0.
        if( mIsPrepared && mMediaPlayer.getDuration() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            try {

                android.media.MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
                if (trackInfo == null) {
                    return 0;
                }

                for (android.media.MediaPlayer.TrackInfo info : trackInfo) {
                    if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        return 1;
                    }else if( info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO ){
                        mediaType = 2;
                    }
                }

                return mediaType;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return mediaType;
    }

    /**
     * Replaces any running timer with one that ticks every 100 ms from now on the Timer thread.
     * Each tick posts the end check to the handler, so the player and listeners are touched on the
     * handler's thread. The end can be overshot by up to one period plus the handler delay.
     */
    private void startSectionTimer() {
        NLog.i(TAG, "startSectionTimer");

        // start timer
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( mIsPause == true ) {
                            return;
                        }

                        // At the end the player pauses, reports PAUSED, rewinds to the section
                        // start and fires completion. mIsPause stays false, so ticks continue, but
                        // the rewound position is below the end until playback reaches it again.
                        if( mMediaPlayer.getCurrentPosition() >= mSectionEndPos ) {
                            mMediaPlayer.pause();
                            if( mOnInfoListener != null ) {
                                mOnInfoListener.onInfo(AndroidMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
                            }
                            mMediaPlayer.seekTo(mSectionStartPos);
                            if( mOnCompletionListener != null ) {
                                mOnCompletionListener.onCompletion(AndroidMediaPlayer.this);
                            }
                        }
                    }
                });

            }
        }, 0, 100);

    }

    /**
     * Maps an ordinal among platform tracks of one type to an absolute track index. With tracks
     * [video, audio, audio], trackType 2 and streamIndex 1 select i=2. An ordinal that is out of
     * range does nothing.
     */
    private void selectPlatformTrack(int trackType, int streamIndex) {
        if (mMediaPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        try {
            android.media.MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
            int typeIndex = 0;
            for (int i = 0; trackInfo != null && i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == trackType) {
                    if (typeIndex == streamIndex) {
                        mMediaPlayer.selectTrack(i);
                        return;
                    }
                    typeIndex++;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called repeatedly; it does nothing when no timer is running.
     */
    private void stopSectionTimer() {
        NLog.i(TAG, "stopSectionTimer");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The wrapper is the only place mIsPrepared becomes true. In section mode it clamps the end to
     * the duration (an end of 25000 on 20000 ms media becomes 20000) and seeks to the start. Then
     * it reports OPENED before calling the caller's listener.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                mIsPrepared = true;

                if( mIsSectionPlayMode ) {
                    if (mSectionEndPos > mMediaPlayer.getDuration()) {
                        mSectionEndPos = mMediaPlayer.getDuration();
                    }

                    mMediaPlayer.seekTo(mSectionStartPos);
                }

                if( mOnInfoListener != null ) {
                    mOnInfoListener.onInfo(AndroidMediaPlayer.this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED, 0);
                }
                if( listener != null ) {
                    listener.onPrepared(AndroidMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // Stored in a field so the section timer can fire the same completion listener. Platform
        // completion reports PAUSED first and then completion.
        mOnCompletionListener = listener;
        mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if( mOnInfoListener != null ) {
                    mOnInfoListener.onInfo(AndroidMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
                }

                if( mOnCompletionListener != null ) {
                    mOnCompletionListener.onCompletion(AndroidMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        // The field serves this class's own events. Platform info events go to the captured
        // listener, and the result is false when there is none.
        mOnInfoListener = listener;
        mMediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                NLog.i(TAG, String.format("onInfo : %d %d", what, extra));
                return listener != null && listener.onInfo(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // With no listener, true is returned, so the error counts as handled; otherwise
                // the listener's own result is returned.
                return listener == null || listener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        // Size changes are forwarded with this wrapper as the source, and they are dropped when
        // the listener is null.
        mMediaPlayer.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                if( listener != null ) {
                    listener.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
                }
            }
        });
    }

    @Override
    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
        mOnSubtitleTrackSelectedListener = listener;
    }

    /**
     * Attaches the new surface to the player and records that it exists, so later setDisplay calls
     * attach at once.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        NLog.i(TAG, "surfaceCreated");
        mSurfaceHolder = holder;
        if(mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
        mIsSufaceCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NLog.i(TAG, "surfaceChanged");
        // The holder is passed to the player again on every change.
        mSurfaceHolder = holder;
        if(mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The holder and the flag are cleared, but the player is not told to drop its display.
        mSurfaceHolder = null;
        mIsSufaceCreated = false;
        NLog.i(TAG, "surfaceDestroyed");
    }

    @Override
    public boolean isScrubbing() {
        return mIsScrubbing;
    }

    @Override
    public String getDecoderName() {
        // Returns the device model string rather than a codec name.
        return Build.MODEL;
    }

    @Override
    public void addSubtitle(Subtitle subtitle) {
        // The first subtitle added gets its track 0 selected; later ones keep whatever selection
        // they had. Its tracks take the highest flat indices.
        if( getSubtitles().size() == 0 ) {
            subtitle.selectTrack(0);
        }
        mSubtitleList.add(subtitle);
    }

    @Override
    public void removeSubtitle(Subtitle subtitle) {
        mSubtitleList.remove(subtitle);
    }

    @Override
    public List<Subtitle> getSubtitles() {
        // Returns a synchronized view backed by mSubtitleList rather than a copy, so changes
        // through it reach this class. This class itself reads and writes mSubtitleList directly,
        // not through the view.
        return Collections.synchronizedList(mSubtitleList);
    }

}
