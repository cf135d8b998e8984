/*
 * Drives a UPnP renderer device as an IMediaPlayer. setDataSource only stores the media URL, and
 * prepare only announces opening and asks for subtitle downloads; the real load happens in
 * loadMedia once the onSubtitleDownloadComplete notification reaches update. loadMedia writes each
 * subtitle track to a numbered SRT file under the shared HttpServer's document root, creates a
 * UPnPControlPoint and hands it a proxied media URL plus the URL of the selected SRT file.
 * Renderer callbacks update mState and mStatus and are turned into info, prepared, completion and
 * error events for the registered listeners. Changing the selected subtitle track while a control
 * point exists tears it down, repeats loadMedia, and seeks back to the saved position once the new
 * load reports a duration. Times are in seconds on the control point side and in milliseconds on
 * this class's public side.
 */
package com.peldavo.nplayer.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.IDevice;
import com.peldavo.nplayer.net.UPnPControlPoint;
import com.peldavo.nplayer.net.UPnPDevice;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UPnPMediaPlayer implements IMediaPlayer, Observer {
    public final String TAG = "UPnPMediaPlayer";

    public static final Integer PLAY  =      0;
    public static final Integer PAUSE =      1;
    
    private UPnPDevice mUPnPDevice;
    private MediaPlayer mMediaPlayer;
    
    /**
     * Translates renderer events into this player's listener callbacks, and reads and writes
     * mChangeTrack, mIsPrepared and mIsFristDurationChanged, which the track-switch code resets
     * before each reload.
     */
    private UPnPControlPoint.OnUPnPControlPointListener mOnUPnPControlPointListener = new UPnPControlPoint.OnUPnPControlPointListener()
    {
        @Override
        public void onTransportStatusChanged(UPnPControlPoint controlPoint, int status) {
            // Every status is stored, but only ERROR_OCCURRED reaches a listener, as onError with
            // both codes 0.
            mStatus = status;
            if (status == UPnPControlPoint.Status.UPNP_TRANSPORT_STATUS_UNKNOWN) {
                Log.i(TAG, "onTransportStatusChanged UPNP_TRANSPORT_STATUS_UNKNOWN");
            } else if (status == UPnPControlPoint.Status.UPNP_TRANSPORT_STATUS_OK) {
                Log.i(TAG, "onTransportStatusChanged UPNP_TRANSPORT_STATUS_OK");
            } else if (status == UPnPControlPoint.Status.UPNP_TRANSPORT_STATUS_ERROR_OCCURRED) {
                Log.i(TAG, "onTransportStatusChanged UPNP_TRANSPORT_STATUS_ERROR_OCCURRED");
                if (mOnErrorListener != null)
                    mOnErrorListener.onError(UPnPMediaPlayer.this, 0, 0);
            } else if (status == UPnPControlPoint.Status.UPNP_TRANSPORT_STATUS_VENDER) {
                Log.i(TAG, "onTransportStatusChanged UPNP_TRANSPORT_STATUS_VENDER");
            }
        }
        @Override
        public void onTransportStateChanged(UPnPControlPoint controlPoint, int state) {
            // mState is stored before the listener check, so isPlaying stays current even while a
            // track-switch reload holds back the info events below.
            mState = state;
            Log.i(TAG, "onTransportStateChanged " + state);
            // While mChangeTrack is set, the stop and restart caused by a subtitle switch are not
            // reported to the info listener.
            if (mOnInfoListener != null && !mChangeTrack)
            {
                if (state == UPnPControlPoint.State.UPNP_TRANSPORT_STATE_PLAYING)
                {
                    mPlayCount = 0;
                    mOnInfoListener.onInfo(UPnPMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING, 0);
                }
                else if (state == UPnPControlPoint.State.UPNP_TRANSPORT_STATE_PAUSED_PLAYBACK)
                {
                    mOnInfoListener.onInfo(UPnPMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
                }
                else if (state == UPnPControlPoint.State.UPNP_TRANSPORT_STATE_STOPPED)
                {
                    Log.i(TAG, "UPNP_TRANSPORT_STATE_STOPPED");
                    // A STOPPED state seen while mIsPrepared is still false, that is before the
                    // first prepared callback, is not reported.
                    if (mIsPrepared)
                        mOnInfoListener.onInfo(UPnPMediaPlayer.this, MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED, 0);
                }
            }
        }
        @Override
        public void onEndOfMedia(UPnPControlPoint controlPoint) {
            Log.i(TAG, "onEndOfMedia");
            if(mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(UPnPMediaPlayer.this);
        }
        @Override
        public void onCurrentTrackDurationChanged(UPnPControlPoint controlPoint, double duration) {
            Log.i(TAG, "onCurrentTrackDurationChanged : " + duration);
            // A duration of 0.0 is ignored and does not use up the first-duration flag, so a later
            // nonzero report still opens the media.
            if (duration == 0.0)
                return;

            // Only the first nonzero duration after each load is acted on; later duration changes
            // are only logged. Both subtitle-select paths clear mIsFristDurationChanged before
            // reloading, so the next load is handled again.
            if (!mIsFristDurationChanged)
            {
                mIsFristDurationChanged = true;
                if (mOnInfoListener != null)
                    mOnInfoListener.onInfo(UPnPMediaPlayer.this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED, 0);

                // On the initial load this fires onPrepared and sets mIsPrepared. After a
                // track-switch reload it instead clears mChangeTrack and seeks to mPrevPosition,
                // which is already in seconds because it came from getCurrentTime, so a saved 75.5
                // is passed straight to seek as 75.5.
                if (!mChangeTrack)
                {
                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared(UPnPMediaPlayer.this);
                    mIsPrepared = true;
                }
                else
                {
                    // Reloaded after a track change: resume from the saved position
                    mChangeTrack = false;
                    controlPoint.seek(mPrevPosition);
                }
            }
        }
    };
    
    private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnVideoDecoderChangedListener mOnVideoDecoderChangedListener;

    private boolean mIsLooping = false;
    private ArrayList<Subtitle> mSubtitleList;
    private boolean mIsFullyStyledAss;
    private boolean mIsScrubbing = false;
    private double mLastScrubbingTime;

    private UPnPControlPoint mUPnPControlPoint;
    private String mUPnPSubtitlePath;
    private String mUrl = null;
    /**
     * Last transport status and state reported by the renderer; isPlaying reads mState.
     */
    private int mStatus = UPnPControlPoint.Status.UPNP_TRANSPORT_STATUS_UNKNOWN;
    private int mState = UPnPControlPoint.State.UPNP_TRANSPORT_STATE_UNKNOWN;
    private Handler mHandler = new Handler();
    /**
     * Subtitle tracks that the latest loadMedia exported successfully; getTrackCount returns its
     * size.
     */
    private ArrayList<TrackInfo> mTrackInfoList = new ArrayList<TrackInfo>();
    private HttpServer.UPnPProxyUrl mProxyUrl;

    /**
     * Global subtitle track index across all entries of mSubtitleList, -1 when none is selected;
     * loadMedia uses it as the number in the SRT URL.
     */
    private int mSelectTrack = -1;
    /**
     * True from a subtitle-switch teardown until the reloaded media reports its first nonzero
     * duration; meanwhile it holds back state and opening info events and the prepared callback.
     */
    private boolean mChangeTrack = false;
    /**
     * Set only by the first prepared callback and never cleared in this class; it gates STOPPED
     * reports and the reloads in _deselectTrack and selectSubtitleTrack.
     */
    private boolean mIsPrepared = false;
    private boolean mIsFristDurationChanged = false;
    /**
     * Playback position in seconds, saved before a track-switch reload.
     */
    private double mPrevPosition;

    private boolean mIsTryPause = false;
    private int mPauseCount = 0;

    private boolean mIsTryPlay = false;
    private int mPlayCount = 0;

    private Queue<Integer> mEventQueue = new LinkedList<Integer>();
    /**
     * device must be a UPnPDevice, since any other IDevice throws ClassCastException at this cast.
     * The registration for onSubtitleDownloadComplete is what later triggers loadMedia, and
     * release removes it.
     */
    public UPnPMediaPlayer(IDevice device, MediaPlayer mediaPlayer) {
        mUPnPDevice = (UPnPDevice) device;
        mMediaPlayer = mediaPlayer;

        mSubtitleList = new ArrayList<Subtitle>();

        NotificationCenter.defaultCenter().addObserver("onSubtitleDownloadComplete", this);
    }

    @Override
    public void release() {
        // Unregistering comes first so a late download notification cannot start a new load on a
        // released player; then the subtitles and any control point are released.
        NotificationCenter.defaultCenter().removeObserver("onSubtitleDownloadComplete", this);

        for (Subtitle subtitle : mSubtitleList) {
            subtitle.release();
        }

        if(mUPnPControlPoint != null) {
            mUPnPControlPoint.release();
            mUPnPControlPoint = null;
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {}

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        mUrl = path;
    }

    @Override
    public void reset() {
        // Releases each subtitle but keeps them in mSubtitleList, and leaves the control point and
        // the selection untouched.
        if (mSubtitleList != null) {
            for (Subtitle subtitle : mSubtitleList) {
                subtitle.release();
            }
        }
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        // Drops any existing control point, because loadMedia returns early while one exists.
        // Nothing is loaded here; SUBTITLE_REQUEST_DOWNLOAD asks the listener to fetch subtitles,
        // and the load follows when onSubtitleDownloadComplete arrives.
        if(mUPnPControlPoint != null) {
            mUPnPControlPoint.release();
            mUPnPControlPoint = null;
        }

        if (mOnInfoListener != null && !mChangeTrack)
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING, 0);

        if (mOnInfoListener != null && !mChangeTrack)
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_SUBTITLE_REQUEST_DOWNLOAD, 0);
    }

    @Override
    public void prepareAsync() {
        // Runs prepare on the calling thread; exceptions are printed and are not passed to the
        // error listener.
        try {
            prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void start() {
        // play and pause do nothing until loadMedia has created a control point, and again after
        // stop.
        if(mUPnPControlPoint != null) {
            Log.i(TAG, "start");
            mUPnPControlPoint.play();
        }
    }

    @Override
    public void pause() {
        if(mUPnPControlPoint != null) {
            Log.i(TAG, "pause");
            mUPnPControlPoint.pause();
       }
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        // Stopping also releases the control point, so a later start does nothing until another
        // load creates one.
        if(mUPnPControlPoint != null) {
            mUPnPControlPoint.stop();
            mUPnPControlPoint.release();
            mUPnPControlPoint = null;
        }
    }

    @Override
    public void setLooping(boolean looping) {
        mIsLooping = looping;
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public void seekTo(double msec) {
        Log.i(TAG, "seekTo : " + msec);

        if(mUPnPControlPoint != null) {
            // Public times are milliseconds and the control point takes seconds: seekTo(90000)
            // becomes seek(90.0).
            mUPnPControlPoint.seek(msec / 1000.0);
       }
    }

    @Override
    public void seekTo(double msec, double timeMarginPrev, double timeMarginNext) {
        // The two margin arguments are ignored; the conversion is the same as in the
        // single-argument seekTo.
        if(mUPnPControlPoint != null) {
            mUPnPControlPoint.seek(msec / 1000.0);
        }
    }

    @Override
    public boolean isPlaying() {
        // Reflects only the last state the renderer reported; the device is not queried.
        return (mState == UPnPControlPoint.State.UPNP_TRANSPORT_STATE_PLAYING);
    }

    @Override
    public double getDuration() {
        if(mUPnPControlPoint != null) {
            // Seconds from the control point scaled to milliseconds, e.g. 125.0 becomes 125000.0;
            // 0.0 when no control point exists.
            return mUPnPControlPoint.getDuration() * 1000.0;
        }

        return 0.0;
    }

    @Override
    public double getCurrentPosition() {
        if(mUPnPControlPoint != null) {
            return mUPnPControlPoint.getCurrentTime() * 1000.0;
        }

        return 0.0;
    }

    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    @Override
    public Bitmap getAttachedPicture() {
        return null;
    }

    @Override
    public String getLyrics() {
        return null;
    }

    @Override
    public int getTrackCount() {
        // Counts the tracks exported by the last loadMedia. This can differ from getTrackInfo,
        // which rebuilds its list from the current subtitles on every call.
        return mTrackInfoList.size();
    }



    @Override
    public ArrayList<TrackInfo> getTrackInfo() {
       // Each track's description is a JSON string with name, language, dataType and enabled
       // fields. A track whose JSON is malformed or lacks one of them is skipped, so later tracks
       // move up one position in the returned list.
       ArrayList<TrackInfo> subtitleTracks = new ArrayList<TrackInfo>();
       for (Subtitle subtitle : mSubtitleList) {
           for (int i = 0; i < subtitle.getTrackCount(); i++) {
               String trackContent = subtitle.getTrack(i);
               try {
                   JSONObject json = new JSONObject(trackContent);
                   String title = json.getString("name");
                   String language = json.getString("language");
                   String dataType = json.getString("dataType");
                   boolean enabled = json.getBoolean("enabled");

                   Map<String, String> info = new HashMap<String, String>();
                   info.put("dataType", dataType);
                   // Each entry is created with track type 3 and carries dataType in its info map.
                   TrackInfo trackInfo = new TrackInfo(3, info, title, 0, language, enabled);
                   subtitleTracks.add(trackInfo);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
           }
       }
       return subtitleTracks;
    }

    @Override
    public void selectTrack(int track) {
        _selectTrack(track, true);
    }

    /**
     * selectTrack calls this with now=true; selectSubtitleTrack passes now=false and handles the
     * reload itself.
     */
    private void _selectTrack(int track, boolean now) {
        int oldSelectedTrack = mSelectTrack;
        int offset = 0;
        // A negative index changes no selection, so mSelectTrack keeps its value and no reload
        // follows.
        if (track >= 0)
        {
            // Remove All Selected
            int tempCount = 0;
            for (Subtitle subtitle : mSubtitleList) {
                tempCount = subtitle.getTrackCount();
                for(int i = 0; i < tempCount; i++) {
                    subtitle.deselectTrack(i);
                }
            }

            // Maps the global index onto a subtitle and a local index by subtracting the track
            // counts of earlier subtitles. With counts 2 and 3, track 3 passes the first subtitle
            // (offset becomes 2) and selects local track 1 of the second. An index past the total
            // leaves every track deselected and mSelectTrack unchanged.
            offset = 0;
            for (Subtitle subtitle : mSubtitleList) {
                if (track < offset + subtitle.getTrackCount())
                {
                    subtitle.selectTrack(track - offset);
                    mSelectTrack = track;
                    break;
                }
                else
                    offset += subtitle.getTrackCount();
            }
        }

        // A reload happens only when the selection actually changed and a control point exists.
        // The position is saved in seconds, and the control point is torn down so loadMedia builds
        // a new one. mChangeTrack plus the cleared duration flag make the next first duration seek
        // back instead of firing onPrepared.
        if(now && oldSelectedTrack != mSelectTrack) {
            if(mUPnPControlPoint != null)
            {
                mPrevPosition = mUPnPControlPoint.getCurrentTime();

                mUPnPControlPoint.stop();
                mUPnPControlPoint.release();
                mUPnPControlPoint = null;
                mChangeTrack = true;
                mIsFristDurationChanged = false;
                Log.i(TAG, "PrevPostion : " + mPrevPosition);
                loadMedia();
            }
        }
    }

    private void _deselectTrack(int track, boolean now) {
        // mSelectTrack is cleared when the deselected index is the selected one. A prepared player reloads immediately,
        // without saving the position or setting mChangeTrack, so playback does not resume at the
        // old time.
        int offset = 0;
        // Uses the same offset mapping as _selectTrack but deselects only the matching track,
        // leaving the others as they are.
        if (track >= 0)
        {
            offset = 0;
            for (Subtitle subtitle : mSubtitleList) {
                if (track < offset + subtitle.getTrackCount())
                {
                    subtitle.deselectTrack(track - offset);
                    if (mSelectTrack == track)
                        mSelectTrack = -1;
                    break;
                }
                else
                    offset += subtitle.getTrackCount();
            }
        }

        if(now && mIsPrepared) {
            if(mUPnPControlPoint != null)
            {
                mUPnPControlPoint.stop();
                mUPnPControlPoint.release();
                mUPnPControlPoint = null;
                loadMedia();
            }
        }
    }

    @Override
    public void selectVideoTrack(int track) {
        // track counts only the video-type entries of getTrackInfo. The nth such entry, counting
        // from zero, is converted to its position in the full list and passed to selectTrack; with
        // fewer matches nothing happens.
        ArrayList<TrackInfo> tracks = getTrackInfo();
        if (tracks != null)
        {
            int index = 0;
            int video_track = 0;
            for(TrackInfo info: tracks)
            {
                if(info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    if(video_track == track) {
                        selectTrack(index);
                        return;
                    }

                    video_track++;
                }
                index++;
            }
        }
    }

    @Override
    public void selectAudioTrack(int track) {
        // Same ordinal-to-position mapping as selectVideoTrack, applied to audio-type entries.
        ArrayList<TrackInfo> tracks = getTrackInfo();
        if (tracks != null)
        {
            int index = 0;
            int audio_track = 0;
            for(TrackInfo info: tracks)
            {
                if(info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if(audio_track == track) {
                        selectTrack(index);
                        return;
                    }

                    audio_track++;
                }
                index++;
            }
        }
    }

    @Override
    public void selectSubtitleTrack(int track, boolean enable) {
        // Captured before any change so that the reload check at the end compares against the
        // selection on entry.
        int oldSelectedTrack = mSelectTrack;
        ArrayList<TrackInfo> tracks = getTrackInfo();
        if (tracks != null)
        {
            int index = 0;
            int subtitle_track = 0;
            for(TrackInfo info: tracks)
            {
                if(info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    if(subtitle_track == track) {
                        if (enable) {
                            // When enabling, _selectTrack receives the ordinal track and selects
                            // that global index without reloading, then mSelectTrack is
                            // overwritten with the entry's position in the full list. When
                            // disabling, the list position goes to _deselectTrack.
                            _selectTrack(track, false);
                            mSelectTrack = index;
                        } else {
                            _deselectTrack(index, false);
                        }
                        // The listener is called only when a matching entry was found, and it
                        // receives the ordinal and flag exactly as passed in.
                        if(mOnSubtitleTrackSelectedListener != null)
                            mOnSubtitleTrackSelectedListener.onSubtitleTrackSelected(track, enable);
                        break;
                    }

                    subtitle_track++;
                }
                index++;
            }
        }

        // Same teardown and reload steps as in _selectTrack, but this path also requires
        // mIsPrepared.
        if(mIsPrepared && oldSelectedTrack != mSelectTrack) {
            if(mUPnPControlPoint != null)
            {
                mPrevPosition = mUPnPControlPoint.getCurrentTime();

                mUPnPControlPoint.stop();
                mUPnPControlPoint.release();
                mUPnPControlPoint = null;
                mChangeTrack = true;
                mIsFristDurationChanged = false;
                Log.i(TAG, "PrevPostion : " + mPrevPosition);
                loadMedia();
            }
        }
    }

    @Override
    public void deselectTrack(int track) {
        _deselectTrack(track, true);
    }

    @Override
    public int getSelectedVideoStreamIndex() {
        return -1;
    }

    @Override
    public int getSelectedAudioStreamIndex() {
        return -1;
    }

    @Override
    public int getCurrentVideoStreamIndex() {
        return 0;
    }

    @Override
    public int getCurrentAudioStreamIndex() {
        return 0;
    }

    @Override
    public String getDecoderName() {
        // Reports the renderer's friendly name in place of a decoder name.
        return mUPnPDevice.getFriendlyName();
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getFrameWidth() {
        return 0;
    }

    @Override
    public int getFrameHeight() {
        return 0;
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be a HashMap with a notificationName entry; only onSubtitleDownloadComplete,
        // matched ignoring case, starts a load.
        HashMap hash = (HashMap)data;
        String notificationName = (String)hash.get("notificationName");
        if(notificationName.equalsIgnoreCase("onSubtitleDownloadComplete")) {
            loadMedia();
        }
    }

    private void loadMedia() {
        // Does nothing while a control point exists, so repeated download notifications do not
        // start a second load; every reload path releases and nulls it first.
        if(mUPnPControlPoint == null) {
            String subtitlePath = "";
            mTrackInfoList.clear();
            List<Subtitle> subtitles = getSubtitles();
            if (subtitles != null) {
                   // Export every subtitle track as an SRT file served by the local HTTP server
                   int subtitleCount = subtitles.size();
                   // exportIndex counts only successful exports across all subtitles, so the files
                   // are numbered consecutively: subtitles with 2 and 1 tracks that all export
                   // give 0.SRT, 1.SRT and 2.SRT.
                   int exportIndex = 0;
                   for (int subtitleIndex = 0; subtitleIndex < subtitleCount; subtitleIndex++) {
                       Subtitle subtitle = subtitles.get(subtitleIndex);
                       String documentRoot = HttpServer.sharedServer().getDocuemtnRoot();
                       int trackCount = subtitle.getTrackCount();
                       for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                           String exportFilePath = documentRoot + "/" + String.format("%d.SRT", exportIndex);
                           boolean ret = subtitle.exportSRT(trackIndex, exportFilePath);
                           // A track that fails to export adds no TrackInfo and does not use up a
                           // file number.
                           if(ret) {
                               String trackContent = subtitle.getTrack(trackIndex);
                               try {
                                   JSONObject json = new JSONObject(trackContent);
                                   String title = json.getString("name");
                                   String language = json.getString("language");
                                   String dataType = json.getString("dataType");
                                   boolean enabled = json.getBoolean("enabled");

                                   Map<String, String> info = new HashMap<String, String>();
                                   info.put("dataType", dataType);
                                   TrackInfo trackInfo = new TrackInfo(3, info, title, 0, language, enabled);
                                   mTrackInfoList.add(trackInfo);
                               } catch (JSONException e) {
                                   e.printStackTrace();
                               }
                               exportIndex++;
                           }
                       }
                   }
               }

              // The control point is created even when mUrl is null; in that case load is never
              // called on it.
              mUPnPControlPoint = new UPnPControlPoint(mUPnPDevice, mOnUPnPControlPointListener);
            String url = mUrl;
            // A subtitle URL is built only when at least one track was exported and one is
            // selected. It points at the file numbered mSelectTrack on the local server's address
            // and port; otherwise no subtitle URL is built.
            if(mTrackInfoList != null && mTrackInfoList.size() > 0 && mSelectTrack >= 0)
            {
                subtitlePath = String.format("http://%s:%d/%d.SRT", HttpServer.sharedServer().getLocalAddress(), HttpServer.sharedServer().getPort(), mSelectTrack);
            }
            if (mUrl != null)
            {
                // The renderer gets the proxy URL from HttpServer instead of mUrl, along with the
                // subtitle URL. The title comes from the URL-decoded mUrl through
                // Util.getFileName.
                mProxyUrl = HttpServer.sharedServer().getUPnPProxyUrl(mUrl, subtitlePath);
                url = mProxyUrl.getUrl();
                mUPnPControlPoint.load(Util.getFileName(Util.urlDecoding(mUrl, "UTF-8")), url, subtitlePath);
            }
        }
    }

    @Override
    public void setPlaybackRate(double rate) {
    }

    @Override
    public double getPlaybackRate() {
        // Reported as a constant 1.0, whatever was passed to setPlaybackRate.
        return 1.0;
    }

    @Override
    public void addSubtitle(Subtitle pSubtitle) {
        // When this is the first subtitle, its track 0 is selected and mSelectTrack is set to 0,
        // so it is the selected subtitle on the next load.
        if (getSubtitles().size() == 0) {
            pSubtitle.selectTrack(0);
            mSelectTrack = 0;
        }
        mSubtitleList.add(pSubtitle);
    }

    @Override
    public void removeSubtitle(Subtitle pSubtitle) {
        // mSelectTrack is not changed here.
        mSubtitleList.remove(pSubtitle);
    }

    @Override
    public List<Subtitle> getSubtitles(){
        // Returns a synchronized wrapper over mSubtitleList, so changes made through it go to the
        // same backing list.
        List<Subtitle> list = Collections.synchronizedList(mSubtitleList);
        return list;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void startScrubbing() {
        mIsScrubbing = true;
    }

    @Override
    public void scrubToTime(double time) {
        // Only records the target while scrubbing; no seek is sent until stopScrubbing.
        if (mIsScrubbing)
            mLastScrubbingTime = time;
    }

    @Override
    public void stopScrubbing() {
        if (mIsScrubbing) {
            // A single seek is issued with the last recorded time, which seekTo treats as
            // milliseconds.
            seekTo(mLastScrubbingTime);
            mIsScrubbing = false;
        }
    }

    @Override
    public boolean isScrubbing() {
        return mIsScrubbing;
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
    public int getMediaType() {
        return 0;
    }

    @Override
    public Subtitle getEmbeddedSubtitle() {
        return null;
    }

    @Override
    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
        mOnSubtitleTrackSelectedListener = listener;
    }

    @Override
    public void setFullyStyledAss(boolean bFullyStyledAss) {
        mIsFullyStyledAss = bFullyStyledAss;
    }

    @Override
    public boolean isFullyStyledAss() {
        return mIsFullyStyledAss;
    }

    @Override
    public boolean getHardwareCodecEnabled(String codec) {
        return false;
    }

    @Override
    public void setHardwareCodecEnabled(String codec, boolean enabled) {

    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean enabled) {

    }

    @Override
    public void setUserAgent(String userAgent) {

    }

    @Override
    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {

    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {

    }

    @Override
    public void setAudioBoost(double audioBoost) {

    }

    @Override
    public double getAudioBoost() {
        return 1.0;
    }

    @Override
    public void setStreamVolume(double streamVolume) {
    }

    @Override
    public double getVolume() {
        // Volume and audio boost are reported as a constant 1.0; the matching setters do not
        // change them.
        return 1.0;
    }

    @Override
    public void setVolume(double volume) {
    }

    @Override
    public void setSPDIFOutput(boolean enable) {
    }

    @Override
    public boolean isSPDIFOutput() {
        return false;
    }

    @Override
    public void setAudioDelayTime(double audioDelayTime) {

    }

    @Override
    public double getAudioDelayTime() {
        return 0.0;
    }

    @Override
    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {
        mOnVideoDecoderChangedListener = listener;
    }

    @Override
    public void setNetworkCacheSize(int cacheSize) {

    }

    @Override
    public double getNetworkBufferTime() {
        return 0.0;
    }

    @Override
    public void setNetworkBufferTime(double networkBufferTime) {
    }

    @Override
    public void setHardwareVideoDecodingEnabled(boolean enable) {
    }

    @Override
    public boolean isHardwareVideoDecodingEnabled() {
        return false;
    }

    @Override
    public boolean isHardwareVideoDecodingAvailable() {
        return false;
    }

    @Override
    public String getFileHash() {
        return null;
    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void setSurfaceChanged(Surface surface, int width, int height) {

    }

    @Override
    public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener) {

    }
}
