/*
 * Connects the app's player interface to a Cast receiver, so play, pause, seek, volume, track
 * choice and subtitles are forwarded to a RemoteMediaClient instead of being decoded locally. One
 * constructor attaches to a given RemoteMediaClient at once; the other waits for Cast session
 * events. Loading starts when update() gets the "onSubtitleDownloadComplete" notification or when
 * a session starts: loadMedia sets up an HLS session on the shared HttpServer, MakeSubtitleTask
 * builds the MediaInfo in the background (subtitles are exported as VTT tracks), and
 * MediaResultCallback marks the client prepared and notifies listeners through mHandler. Receiver
 * status updates go through updatePlaybackState, which turns them into info and completion
 * callbacks. Selected subtitles are kept in mSelectSubtitleMap under global subtitle indexes and
 * sent to the receiver as active track ids.
 */
package com.peldavo.nplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.net.GooglecastDevice;
import com.peldavo.nplayer.net.HLSSession;
import com.peldavo.nplayer.net.HttpServer;
import com.peldavo.nplayer.net.IDevice;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that NotificationCenter can call update(); both constructors register for
 * the subtitle-download notification and release() unregisters.
 */
public class GooglecastMediaClient implements IMediaPlayer, Observer {
    public static final String TAG = "ChromecastMediaClient";
    /**
     * Set by setDataSource; loadMedia takes the receiver's title from it and passes it to the HTTP
     * server for the proxy URL and the HLS session.
     */
    private String mUrl;
    /**
     * Returned by getDecoderName when no GooglecastDevice was given.
     */
    private String mFriendlyName;
    /**
     * Set only by the device constructor; update() uses it to find the current CastSession, so
     * with the other constructor that lookup is skipped.
     */
    private SessionManager mSessionManager;

    private SessionManagerListenerImpl mSessionManagerListener = new SessionManagerListenerImpl();
    private Context mContext;
    /**
     * Set only by the device constructor; update() asks it to connect when no remote client can be
     * found.
     */
    private GooglecastDevice mCastDevice;
    /**
     * Filled by onSessionStarted or by update(); setStreamVolume acts only while it is set, and
     * stop() clears it.
     */
    private CastSession mCastSession;
    /**
     * Replaced on each loadMedia, with the old session stopped first; its video and audio tracks
     * lead the combined list returned by getTrackInfo.
     */
    private HLSSession mHLSSession;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnVideoDecoderChangedListener mOnVideoDecoderChangedListener;
    private OnVideoStreamChangedListener mOnVideoStreamChangedListener;
    private OnAudioStreamChangedListener mOnAudioStreamChangedListener;
    private OnSubtitleTrackSelectedListener mOnSubtitleTrackSelectedListener;
    /**
     * Registered with a 100 ms interval; the position and duration getters return these cached
     * values instead of asking the receiver.
     */
    private RemoteMediaClient.ProgressListener mProgressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            mCurrentPosition = progressMs;
            mDuration = durationMs;
        }
    };

    /**
     * Only onStatusUpdated does any work; the other callbacks just log.
     */
    private RemoteMediaClient.Listener mListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            Log.i(TAG, "onStatusUpdated");
            updatePlaybackState();
        }

        @Override
        public void onMetadataUpdated() {
            Log.i(TAG, "onMetadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {
            Log.i(TAG, "onQueueStatusUpdated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Log.i(TAG, "onPreloadStatusUpdated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Log.i(TAG, "onSendingRemoteMediaRequest");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            Log.i(TAG, "onAdBreakStatusUpdated");
        }
    };

    /**
     * Null after stop(); the play, pause, seek and selection paths check it before use.
     */
    private RemoteMediaClient mRemoteMediaClient;
    /**
     * Written by MakeSubtitleTask on its background thread and read in onPostExecute on the main
     * thread.
     */
    private MediaInfo mMediaInfo;
    private MakeSubtitleTask mMakeSubtitleTask;
    /**
     * scrubToTime only records a time while this is true; stopScrubbing then makes a single seek.
     */
    private boolean mIsScrubbing = false;
    private double mLastScrubbingTime;
    private boolean mIsFullyStyledAss;
    private boolean mIsLooping = false;
    /**
     * Cleared by loadMedia and set only by a successful load result; until then selectTrack,
     * selectVideoTrack and deselectTrack return early and updatePlaybackState ignores receiver
     * statuses.
     */
    private boolean mIsPrepared = false;
    /**
     * Last receiver state mapped to a PlaybackState constant; updatePlaybackState compares against
     * it so that most info events fire only on a change.
     */
    private int mPlaybackState = PlaybackState.STATE_NONE;
    /**
     * Bound to the thread that built this object; stop() sets it to null under the instance lock,
     * and every post site checks for null under a lock first.
     */
    private Handler mHandler = new Handler();

    /**
     * Filled by buildMediaInfo with one entry per exported subtitle track; getTrackCount reports
     * its size.
     */
    private ArrayList<TrackInfo> mTrackInfoList = new ArrayList<TrackInfo>();
    private int mSelectTrack = -1;

    /**
     * Both stay -1 until the first progress callback or a successful load result fills them.
     */
    private long mCurrentPosition = -1;
    private long mDuration = -1;

    /**
     * Keys are global subtitle indexes, counting tracks across mSubtitleList in order; they double
     * as Cast MediaTrack ids because buildMediaInfo numbers text tracks with the same running
     * counter. Only true is stored, and deselecting removes the key.
     */
    private HashMap<Long, Boolean> mSelectSubtitleMap = new HashMap<Long, Boolean>();

    private ArrayList<Subtitle> mSubtitleList;

    /**
     * Indexes among audio-only and video-only tracks, not among the combined list; loadMedia sends
     * them to the HLS session as DefaultAudioTrack and DefaultVideoTrack.
     */
    private int mCurrentAudioTrack = 0;
    private int mCurrentVideoTrack = 0;

    /**
     * Attaches to an existing RemoteMediaClient right away, so status and progress updates flow
     * without waiting for a session.
     */
    public GooglecastMediaClient(Context context, String friendlyName, RemoteMediaClient remoteMediaClient) {
        mContext = context;
        mFriendlyName = friendlyName;
        mRemoteMediaClient = remoteMediaClient;
        mRemoteMediaClient.addListener(mListener);
        mRemoteMediaClient.addProgressListener(mProgressListener, 100);
        mSubtitleList = new ArrayList<Subtitle>();

        // The notification handled in update() is what starts loadMedia.
        NotificationCenter.defaultCenter().addObserver("onSubtitleDownloadComplete", this);
    }

    /**
     * No remote client exists yet; it comes later from the session manager in update() or from
     * onSessionStarted.
     */
    public GooglecastMediaClient(Context context, IDevice device) {
        mContext = context;

        mCastDevice = (GooglecastDevice)device;

        mSessionManager = CastContext.getSharedInstance(mContext).getSessionManager();
        mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);

        mSubtitleList = new ArrayList<Subtitle>();

        NotificationCenter.defaultCenter().addObserver("onSubtitleDownloadComplete", this);

    }

    /**
     * Unregisters from notifications and session events, tears down playback through stop(), then
     * releases each subtitle that is still in the list.
     */
    @Override
    public void release() {
        NotificationCenter.defaultCenter().removeObserver("onSubtitleDownloadComplete", this);

        if(mSessionManagerListener != null && mSessionManager != null)
            mSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        // Nulled so that a second release() skips the removal.
        mSessionManagerListener = null;

        stop();

        for(Subtitle subtitle : mSubtitleList) {
            subtitle.release();
        }
    }

    /**
     * Only stores the URL; the receiver is contacted later, in loadMedia.
     */
    @Override
    public void setDataSource(String url) throws IllegalArgumentException, IllegalStateException, SecurityException, IOException {
        mUrl = url;
        Log.i(TAG, "setDataSource : " + mUrl);
    }

    /**
     * Releases every subtitle but leaves the objects in mSubtitleList.
     */
    @Override
    public void reset() {
        if(mSubtitleList != null) {
            for(Subtitle subtitle : mSubtitleList) {
                subtitle.release();
            }
        }
    }

    /**
     * Does not load anything: it reports the opening state and asks for subtitle downloads, and
     * the load follows once update() receives onSubtitleDownloadComplete.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        if(mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENING, 0);
            mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_SUBTITLE_REQUEST_DOWNLOAD, 0);
        }
    }

    @Override
    public void prepareAsync() {
        // Runs prepare synchronously; any exception is printed and not passed to the error
        // listener.
        try {
            prepare();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the receiver; the PendingResult is not checked, so state changes show up only
     * through onStatusUpdated.
     */
    @Override
    public void start() {
        if(mRemoteMediaClient != null) {
            mRemoteMediaClient.play();
        }
    }

    @Override
    public void pause() {
        if(mRemoteMediaClient != null) {
            mRemoteMediaClient.pause();
        }
    }

    /**
     * Teardown order matters: the handler is cleared first so queued runnables are dropped and
     * later posts are skipped, then the HLS session stops, then the receiver listeners are
     * detached and the client is dropped.
     */
    @Override
    public void stop() {
        // Locks on this, like MediaResultCallback and MakeSubtitleTask.onPostExecute, so a load or
        // a post cannot interleave with the teardown.
        synchronized (this) {
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if( mCastSession != null )
            mCastSession = null;

        if( mHLSSession != null) {
            mHLSSession.stop();
            mHLSSession = null;
        }

        Log.i(TAG, "stop : " + mRemoteMediaClient);

        synchronized (this) {
            if (mRemoteMediaClient != null) {
                if (mListener != null) {
                    mRemoteMediaClient.removeListener(mListener);
                    Log.i(TAG, "Remove-Listener : " + mListener.hashCode());
                }
                if (mProgressListener != null)
                    mRemoteMediaClient.removeProgressListener(mProgressListener);
                // With the client dropped, receiver callbacks stop reaching this object and the
                // control methods do nothing.
                mListener = null;
                mProgressListener = null;
                mRemoteMediaClient = null;
            }
        }

        // Runnables that are already running check these for null, so clearing them silences
        // completion and error callbacks after stop.
        mOnCompletionListener = null;
        mOnErrorListener = null;
    }

    @Override
    public void setLooping(boolean looping) {
        mIsLooping = looping;
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    /**
     * The double is truncated to whole milliseconds, e.g. 1500.7 becomes 1500.
     */
    @Override
    public void seekTo(double msec) {
        if(mRemoteMediaClient != null) {
            mRemoteMediaClient.seek((long)msec);
        }
    }

    /**
     * Only the first argument is used: it is truncated to long and passed to seek unchanged.
     */
    @Override
    public void seekTo(double seekSeconds, double increaseSeconds, double msec) {
        if(mRemoteMediaClient != null) {
            mRemoteMediaClient.seek((long)seekSeconds);
        }
    }

    @Override
    public boolean isPlaying() {
        if(mRemoteMediaClient != null)
            return mRemoteMediaClient.isPlaying();
        return false;
    }

    /**
     * Returns the cached value, which can be -1 while a client is attached but no update has come
     * in yet, and 0 once no client is attached.
     */
    @Override
    public double getDuration() {
        if(mRemoteMediaClient != null)
            return mDuration;
        return 0;
    }

    /**
     * Same caching rule as getDuration: -1 before the first update, 0 without a client.
     */
    @Override
    public double getCurrentPosition() {
        if(mRemoteMediaClient != null) {
            return mCurrentPosition;
        }
        return 0;
    }

    /**
     * Playback is drawn by the receiver, so the surface and display calls below have no effect.
     */
    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void setSurfaceChanged(Surface surface, int format, int width) {

    }

    @Override
    public void setDisplay(SurfaceHolder sh) {

    }

    /**
     * No effect; receiver volume is set through setStreamVolume.
     */
    @Override
    public void setVolume(double volume) {

    }

    @Override
    public double getVolume() {
        return 1.0;
    }

    /**
     * Collects keys whose value is true, sorts them ascending and unboxes them. For example, a map
     * {2:true, 0:true} gives [0, 2]. It never returns null and gives an empty array when nothing
     * is selected.
     */
    private long[] getSelectTracksIds() {
        List<Long> trackIds = new ArrayList<Long>();

        for( Long trackId : mSelectSubtitleMap.keySet() ) {
            // Unboxing is safe here because every key comes from keySet of the same map and every
            // value stored is true.
            boolean isSelected = mSelectSubtitleMap.get(trackId);
            if(isSelected) {
                trackIds.add(trackId);
            }
        }
       Collections.sort(trackIds, new Comparator<Long>() {
           @Override
           public int compare(Long lhs, Long rhs) {
               return lhs.compareTo(rhs);
           }
       });
        long[] longTrackIds = new long[trackIds.size()];
        for(int i = 0, count = trackIds.size(); i < count; i++) {
            longTrackIds[i] = trackIds.get(i);
        }
        return longTrackIds;
    }

    /**
     * Counts the audio entries of getTrackInfo() that come before the one matching trackInfo via
     * isEqual. For the list [video, audioA, audioB, subtitle] and audioB the result is 1. No match
     * also yields 0, the same as the first audio track.
     */
    private int _getAudioIndex(TrackInfo trackInfo) {
        int audioIndex = 0;

        ArrayList<TrackInfo> trackInfoList = getTrackInfo();
        if(trackInfoList != null) {
            for (int i = 0, count = trackInfoList.size(); i < count; i++) {
                TrackInfo info = trackInfoList.get(i);
                if (info.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_AUDIO) continue;
                if(trackInfo.isEqual(info)) {
                    return audioIndex;
                }
                audioIndex++;
            }
        }
        return 0;
    }

    /**
     * Same counting as _getAudioIndex, over video entries; no match yields 0.
     */
    private int _getVideoIndex(TrackInfo trackInfo) {
        int videoIndex = 0;

        ArrayList<TrackInfo> trackInfoList = getTrackInfo();
        if(trackInfoList != null) {
            for (int i = 0, count = trackInfoList.size(); i < count; i++) {
                TrackInfo info = trackInfoList.get(i);
                if (info.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_VIDEO) continue;
                if(trackInfo.isEqual(info)) {
                    return videoIndex;
                }
                videoIndex++;
            }
        }
        return 0;
    }

    /**
     * Counts subtitle entries before the one that matches through equals rather than isEqual; no
     * match yields 0. The result is the global subtitle index used as the map key and track id.
     */
    private int _getSubtitleIndex(TrackInfo trackInfo) {
        int subtitleIndex = 0;

        ArrayList<TrackInfo> trackInfoList = getTrackInfo();
        if(trackInfoList != null) {
            for (int i = 0, count = trackInfoList.size(); i < count; i++) {
                TrackInfo info = trackInfoList.get(i);
                if (info.getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) continue;
                if(trackInfo.equals(info)) {
                    return subtitleIndex;
                }
                subtitleIndex++;
            }
        }
        return 0;
    }

    /**
     * i indexes the combined getTrackInfo() list (HLS video, HLS audio, then subtitles). A video
     * or audio choice that differs from the current one reloads the media with a new default
     * track; a subtitle choice is added to the selection and pushed to the receiver. Nothing
     * happens before prepare completes.
     */
    @Override
    public void selectTrack(int i) {
        if(!mIsPrepared) {
            return;
        }

        Log.i(TAG, "selectTrack : " + i);
        int prevSelectTrack = mSelectTrack;

        if(i >= 0) {
            ArrayList<TrackInfo> trackInfos = getTrackInfo();
            if( trackInfos != null ) {
                // get throws IndexOutOfBoundsException when i is not below the list size.
                TrackInfo trackInfo = trackInfos.get(i);
                if( trackInfo != null ) {
                    if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO ) {
                        int videoIndex = _getVideoIndex(trackInfo);
                        // A reload happens only on a real change; loadMedia clears mIsPrepared, so
                        // further selections are ignored until the new load succeeds.
                        if( mCurrentVideoTrack != videoIndex ) {
                            mCurrentVideoTrack = videoIndex;
                            loadMedia();
                        }
                    }
                    else if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO ) {
                        int audioIndex = _getAudioIndex(trackInfo);
                        if( mCurrentAudioTrack != audioIndex ) {
                            mCurrentAudioTrack = audioIndex;
                            loadMedia();
                        }
                    }
                    else if( trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ) {
                        int subtitleIndex = _getSubtitleIndex(trackInfo);

                        // Stored under the global subtitle index, which is also the Cast track id
                        // from buildMediaInfo.
                        mSelectSubtitleMap.put((long)subtitleIndex, true);

                        int subtitleCount = 0;
                        // Finds which Subtitle owns the global index. With two subtitles of 2 and
                        // 3 tracks and index 3: 3 < 2 fails and the count becomes 2, then 3 < 5
                        // holds, so the second subtitle gets local track 1.
                        for(Subtitle subtitle : mSubtitleList) {
                            if( subtitleIndex < subtitle.getTrackCount()+subtitleCount ) {
                                subtitle.selectTrack(subtitleIndex-subtitleCount);
                                break;
                            }
                            subtitleCount += subtitle.getTrackCount();
                        }

                        // The full sorted set of selected ids is sent, so earlier selections stay
                        // active on the receiver together with the new one.
                        if(mRemoteMediaClient != null) {
                            long[] trackIds = getSelectTracksIds();
                            if (trackIds != null) {
                                mRemoteMediaClient.setActiveMediaTracks(trackIds);
                            }
                        }

                        if(mOnSubtitleTrackSelectedListener != null)
                            mOnSubtitleTrackSelectedListener.onSubtitleTrackSelected(i, true);
                    }
                }
            }
        }
        mSelectTrack = prevSelectTrack;
    }

    /**
     * Turns the nth video track into its index in the combined list and hands it to selectTrack; a
     * number past the last video track does nothing.
     */
    @Override
    public void selectVideoTrack(int video) {
        if( !mIsPrepared ) {
            return;
        }
        ArrayList<TrackInfo> trackInfos = getTrackInfo();
        if(trackInfos != null) {
            int realIndex = 0;
            int videoIndex = 0;
            for(TrackInfo trackInfo : trackInfos) {
                if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    if(videoIndex == video) {
                        selectTrack(realIndex);
                        break;
                    }
                    videoIndex++;
                }
                realIndex++;
            }
        }
    }

    /**
     * Same mapping for audio; there is no prepared check here, but selectTrack applies its own.
     */
    @Override
    public void selectAudioTrack(int audio) {
        ArrayList<TrackInfo> trackInfos = getTrackInfo();
        if(trackInfos != null) {
            int realIndex = 0;
            int audioIndex = 0;
            for(TrackInfo trackInfo : trackInfos) {
                if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if(audioIndex == audio) {
                        selectTrack(realIndex);
                        break;
                    }
                    audioIndex++;
                }
                realIndex++;
            }
        }
    }

    /**
     * The boolean picks the action: true marks subTitle selected and selects it in its Subtitle,
     * false removes it and deselects it. subTitle is used directly as the global subtitle index.
     * This works before prepare as well, but the listener is told only once prepared.
     */
    @Override
    public void selectSubtitleTrack(int subTitle, boolean suppressExternalSubtitles) {
        ArrayList<TrackInfo> trackInfos = getTrackInfo();
        if(trackInfos != null) {
            int subTitleIndex = 0;
            for(TrackInfo trackInfo : trackInfos) {
                if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    if(subTitleIndex == subTitle) {
                        int subtitleCount = 0;
                        for(Subtitle subtitle : mSubtitleList) {
                            // Same ownership search as in selectTrack, using the running track
                            // count of each Subtitle.
                            if( subTitle < subtitle.getTrackCount()+subtitleCount ) {
                                Log.i(TAG, "selectSubtitleTrack : " + subTitle + " " + suppressExternalSubtitles);
                                if( suppressExternalSubtitles ) {
                                    mSelectSubtitleMap.put((long)subTitle, true);
                                    subtitle.selectTrack(subTitle - subtitleCount);
                                } else {
                                    mSelectSubtitleMap.remove((long) subTitle);
                                    subtitle.deselectTrack(subTitle-subtitleCount);
                                }
                                break;
                            }
                            subtitleCount += subtitle.getTrackCount();
                        }

                        // The receiver gets the updated full selection whether a track was added
                        // or removed.
                        if(mRemoteMediaClient != null) {
                            long[] trackIds = getSelectTracksIds();
                            if (trackIds != null) {
                                mRemoteMediaClient.setActiveMediaTracks(trackIds);
                            }
                        }
                        if(mIsPrepared && mOnSubtitleTrackSelectedListener != null)
                            mOnSubtitleTrackSelectedListener.onSubtitleTrackSelected(subTitle, suppressExternalSubtitles);
                        break;
                    }
                    subTitleIndex++;
                }
            }
        }

    }

    /**
     * Only subtitle entries of the combined list can be deselected; video and audio indexes return
     * without effect. Unlike selectSubtitleTrack, no listener is called.
     */
    @Override
    public void deselectTrack(int index) {
        if( !mIsPrepared ) {
            return;
        }

        if(index < 0) {
            return;
        }

        ArrayList<TrackInfo> trackInfos = getTrackInfo();
        if( trackInfos == null )
            return;

        // index must be below the list size or get throws.
        TrackInfo trackInfo = trackInfos.get(index);
        if(trackInfo == null)
            return;

        if(trackInfo.getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_VIDEO) return;
        if(trackInfo.getTrackType()==TrackInfo.MEDIA_TRACK_TYPE_AUDIO) return;
        if(trackInfo.getTrackType()!=TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) return;

        int subtitleIndex = _getSubtitleIndex(trackInfo);
        // Removing the key is how deselection is recorded; getSelectTracksIds then leaves this id
        // out.
        mSelectSubtitleMap.remove((long)subtitleIndex);

        int subtitleCount = 0;
        for(Subtitle subtitle : mSubtitleList) {
            if( subtitleIndex < subtitle.getTrackCount()+subtitleCount ) {
                subtitle.deselectTrack(subtitleIndex-subtitleCount);
                break;
            }
            subtitleCount += subtitle.getTrackCount();
        }

        // Sends the remaining selection, which may be an empty array when the last subtitle was
        // turned off.
        if(mRemoteMediaClient != null) {
            long[] trackIds = getSelectTracksIds();
            if (trackIds != null) {
                mRemoteMediaClient.setActiveMediaTracks(trackIds);
            }
        }
    }

    /**
     * Counts only the subtitle tracks exported by the last buildMediaInfo, so it can differ from
     * getTrackInfo().size(), which also holds HLS video and audio tracks.
     */
    @Override
    public int getTrackCount() {
        return mTrackInfoList.size();
    }

    /**
     * Builds a new list on each call: HLS video tracks, then HLS audio tracks, then one entry per
     * subtitle track read from its JSON description. The index helpers and selectTrack rely on
     * this order.
     */
    @Override
    public ArrayList<TrackInfo> getTrackInfo() {
        ArrayList<TrackInfo> trackInfos = new ArrayList<TrackInfo>();

        if( mHLSSession != null ) {
            ArrayList<TrackInfo> videoTracks = mHLSSession.getVideoTracks();
            ArrayList<TrackInfo> audioTracks = mHLSSession.getAudioTracks();
            if (videoTracks != null && videoTracks.size() > 0) {
                trackInfos.addAll(videoTracks);
            }
            if (audioTracks != null && audioTracks.size() > 0) {
                trackInfos.addAll(audioTracks);
            }

            Log.i(TAG, "");
        }

        for(Subtitle subtitle : mSubtitleList) {
            for (int i = 0; i < subtitle.getTrackCount(); i++) {
                String jsonStr = subtitle.getTrack(i);
                try {
                    // getString and getBoolean throw when a key is absent, so such a track is left
                    // out of the list.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String name = jsonObj.getString("name");
                    String language = jsonObj.getString("language");
                    String dataType = jsonObj.getString("dataType");
                    boolean enabled = jsonObj.getBoolean("enabled");

                    Map<String, String> formatMap = new HashMap<>();
                    formatMap.put("dataType", dataType);
                    // Built with the same arguments as in buildMediaInfo, so both lists describe a
                    // subtitle track the same way.
                    TrackInfo trackInfo = new TrackInfo(
                            3,
                            formatMap,
                            name,
                            0,
                            language,
                            enabled);

                    trackInfos.add(trackInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return trackInfos;
    }

    /**
     * Only stored and returned; nothing else in this class reads it.
     */
    @Override
    public void setFullyStyledAss(boolean isFullyStyledAss) {
        mIsFullyStyledAss = isFullyStyledAss;
    }

    @Override
    public boolean isFullyStyledAss() {
        return mIsFullyStyledAss;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Frames are rendered by the receiver, so there is nothing to capture.
     */
    @Override
    public Bitmap getSnapshot() {
        return null;
    }

    @Override
    public void setNetworkCacheSize(int cacheSize) {

    }

    /**
     * Sets device volume through the Cast session, where volume is a 0.0–1.0 level; it does
     * nothing unless mCastSession has been set.
     */
    @Override
    public void setStreamVolume(double volume) {
        if(mCastSession != null) {
            try {
                mCastSession.setVolume(volume);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed values; stream indexes are not tracked here, and the current audio and video choices
     * are kept in mCurrentAudioTrack and mCurrentVideoTrack.
     */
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
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnVideoDecoderChangedListener(OnVideoDecoderChangedListener listener) {
        mOnVideoDecoderChangedListener = listener;
    }

    @Override
    public void setOnVideoStreamChangedListener(OnVideoStreamChangedListener listener) {
        mOnVideoStreamChangedListener = listener;
    }

    @Override
    public void setOnAudioStreamChangedListener(OnAudioStreamChangedListener listener) {
        mOnAudioStreamChangedListener = listener;
    }

    @Override
    public void setOnSubtitleTrackSelectedListener(OnSubtitleTrackSelectedListener listener) {
        mOnSubtitleTrackSelectedListener = listener;
    }

    @Override
    public void setOnFontCacheUpdateListener(OnFontCacheUpdateListener listener) {

    }

    /**
     * Prefers the connected device's name and falls back to the name given to the first
     * constructor.
     */
    @Override
    public String getDecoderName() {
        if(mCastDevice != null)
            return mCastDevice.getFriendlyName();
        else
            return mFriendlyName;
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public String getLyrics() {
        return null;
    }

    @Override
    public void setPlaybackRate(double rate) {

    }

    @Override
    public double getPlaybackRate() {
        return 1.0;
    }

    @Override
    public double getRealPlayTime() {
        return 0;
    }

    @Override
    public double getPlayTime() {
        return 0;
    }

    @Override
    public double getNetworkBufferTime() {
        return 0;
    }

    @Override
    public void setNetworkBufferTime(double time) {

    }

    /**
     * For example startScrubbing, scrubToTime(5000), scrubToTime(8000) and then stopScrubbing lead
     * to a single seekTo(8000).
     */
    @Override
    public void startScrubbing() {
        mIsScrubbing = true;
    }

    @Override
    public boolean isScrubbing() {
        return mIsScrubbing;
    }

    @Override
    public void scrubToTime(double time) {
        // Calls made while not scrubbing are ignored.
        if(mIsScrubbing)
            mLastScrubbingTime = time;
    }

    @Override
    public void stopScrubbing() {
        // The flag is cleared after the seek, and a stopScrubbing without a start does nothing.
        if(mIsScrubbing) {
            seekTo(mLastScrubbingTime);
            mIsScrubbing = false;
        }
    }

    /**
     * The first subtitle added gets its track 0 selected and global id 0 marked as selected, so
     * the first load shows that track by default.
     */
    @Override
    public void addSubtitle(Subtitle subtitle) {
        if(getSubtitles().size() == 0) {
            subtitle.selectTrack(0);
            mSelectSubtitleMap.put((long)0, true);
        }
        mSubtitleList.add(subtitle);
    }

    /**
     * Removes the entry without calling release on it.
     */
    @Override
    public void removeSubtitle(Subtitle subtitle) {
        mSubtitleList.remove(subtitle);
    }

    @Override
    public List<Subtitle> getSubtitles() {
        // Each call wraps the same list in a new synchronized view; iterating it still needs the
        // caller to synchronize on the view.
        return Collections.synchronizedList(mSubtitleList);
    }

    @Override
    public Subtitle getEmbeddedSubtitle() {
        return null;
    }

    @Override
    public void setUserAgent(String userAgent) {

    }

    @Override
    public void setEnabledEmbeddedSubtitleFonts(boolean enable) {

    }

    @Override
    public boolean getHardwareCodecEnabled(String mimeType) {
        return false;
    }

    @Override
    public void setHardwareCodecEnabled(String mimeType, boolean enabled) {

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
    public void setAudioBoost(double audioBoost) {

    }

    @Override
    public double getAudioBoost() {
        return 1.0;
    }

    @Override
    public void setAudioDelayTime(double time) {

    }

    @Override
    public double getAudioDelayTime() {
        return 0;
    }

    @Override
    public Bitmap getAttachedPicture() {
        return null;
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
    public void setSPDIFOutput(boolean enable) {

    }

    @Override
    public boolean isSPDIFOutput() {
        return false;
    }

    @Override
    public String getFileHash() {
        return null;
    }

    /**
     * arg must be a HashMap with a "notificationName" String. On the subtitle-download
     * notification it looks up the current session through the session manager (device constructor
     * only) and its client, then loads; with no client it asks the device to connect, and
     * onSessionStarted loads instead.
     */
    @Override
    public void update(Observable o, Object arg) {
        HashMap<String, Object> map = (HashMap<String, Object>)arg;
        String notificationName = (String)map.get("notificationName");
        // Compared without regard to case; all other notifications are ignored.
        if(notificationName.equalsIgnoreCase("onSubtitleDownloadComplete")) {
            if(mSessionManager != null)
                mCastSession = mSessionManager.getCurrentCastSession();
            if(mCastSession != null)
                mRemoteMediaClient = mCastSession.getRemoteMediaClient();
            if(mRemoteMediaClient!=null) {
                loadMedia();
            }
            else {
                // Connecting leads to onSessionStarted, which sets mCastSession and calls
                // loadMedia because mRemoteMediaClient is still null.
                mCastDevice.connect();
                Log.i(TAG, "connect : select Route : " + mSessionManagerListener);
            }
        }
    }

    /**
     * Builds options around a plain Cast.Listener, so Cast API events reach no custom handler
     * through these options.
     */
    protected Cast.CastOptions.Builder getCastOptionBuilder(CastDevice castDevice) {
        return new Cast.CastOptions.Builder(castDevice, new Cast.Listener());
    }

    /**
     * Maps the receiver's player state onto PlaybackState and reports the changes through the info
     * and completion listeners. Statuses are ignored while no client is attached or before the
     * load succeeds.
     */
    private void updatePlaybackState() {
        if( mRemoteMediaClient == null ) return;
        if( !mIsPrepared ) return;

        int playerState = mRemoteMediaClient.getPlayerState();
        int idleReason = mRemoteMediaClient.getIdleReason();

        switch ( playerState ) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                // When playback resumes after buffering, buffering end is reported before the
                // playing event.
                if( mPlaybackState == PlaybackState.STATE_BUFFERING ) {
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                    }
                }
                if( mPlaybackState != PlaybackState.STATE_PLAYING ) {
                    mPlaybackState = PlaybackState.STATE_PLAYING;
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING, 0);
                    }
                }
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                if(mPlaybackState != PlaybackState.STATE_PAUSED) {
                    mPlaybackState = PlaybackState.STATE_PAUSED;

                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED, 0);
                    }
                }
                break;

            // Unlike the other branches, buffering start is reported on every buffering status,
            // even repeated ones.
            case MediaStatus.PLAYER_STATE_BUFFERING:
                mPlaybackState = PlaybackState.STATE_BUFFERING;
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                }
                break;

            case MediaStatus.PLAYER_STATE_IDLE:
                // Only an idle state with reason FINISHED is handled; other idle reasons leave the
                // state as it is.
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    // Completion fires once per play-through. For example, PLAYING then
                    // IDLE/FINISHED posts completion and sets STOPPED, and a second FINISHED
                    // status finds STOPPED and posts nothing. A finish that arrives while the
                    // state is still NONE is not reported either.
                    if( mPlaybackState != PlaybackState.STATE_NONE &&
                        mPlaybackState != PlaybackState.STATE_STOPPED) {
                        Log.i(TAG, "updatePlaybackState : FINISHED " + mPlaybackState);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnCompletionListener != null) {
                                    Log.i(TAG, "Complete-Listener : " + mOnCompletionListener.hashCode() + " " + mPlaybackState);
                                    mOnCompletionListener.onCompletion(GooglecastMediaClient.this);
                                }
                            }
                        });
                    }
                    mPlaybackState = PlaybackState.STATE_STOPPED;
                }

                break;

            default:
                Log.d(TAG, "State default : " + playerState);
                break;
        }

    }

    /**
     * Runs on MakeSubtitleTask's background thread. It rebuilds mTrackInfoList, exports each
     * subtitle track as a VTT file in the HTTP server's document root, adds a text MediaTrack for
     * each one exported, and wraps the URL with a movie title and a text style into a buffered
     * MediaInfo.
     */
    private MediaInfo buildMediaInfo( String mediaName, String url, List<Subtitle> subtitleList) {
        mTrackInfoList.clear();
        List<MediaTrack> mediaTracks = new ArrayList<>();

        if (subtitleList != null) {
            // id counts every track across all subtitles and is incremented even when the export
            // fails, so it always equals the global subtitle index used as the key in
            // mSelectSubtitleMap. Subtitles with 2 and 1 tracks give 0.vtt, 1.vtt and 2.vtt.
            int id = 0;
            for( int subtitleIndex = 0, count = subtitleList.size(); subtitleIndex < count; subtitleIndex++ ) {
                Subtitle subtitle = subtitleList.get(subtitleIndex);

                String documentRoot = HttpServer.sharedServer().getDocuemtnRoot();

                int trackCount = subtitle.getTrackCount();
                for (int i = 0; i < trackCount; i++) {
                    String filename = String.format("%d.vtt", id);
                    // Tracks whose export fails get neither a TrackInfo nor a MediaTrack, but
                    // their id is still used up.
                    if( subtitle.exportVTT(i, documentRoot + "/" + filename) ) {
                        String jsonStr = subtitle.getTrack(i);
                        try {
                            JSONObject jsonObj = new JSONObject(jsonStr);
                            String name = jsonObj.getString("name");
                            String language = jsonObj.getString("language");
                            String dataType = jsonObj.getString("dataType");
                            boolean enabled = jsonObj.getBoolean("enabled");

                            Map<String, String> formatMap = new HashMap<>();
                            formatMap.put("dataType", dataType);
                            TrackInfo trackInfo = new TrackInfo(
                                    3,
                                    formatMap,
                                    name,
                                    0,
                                    language,
                                    enabled);

                            mTrackInfoList.add(trackInfo);

                            String subUrl = String.format("file://%s/%d%s", documentRoot, id, ".vtt");
                            String proxyUrl = HttpServer.sharedServer().getProxyUrl(subUrl);
                            // Name and language are left empty on the Cast track; the TrackInfo in
                            // mTrackInfoList keeps them.
                            mediaTracks.add(new MediaTrack.Builder(id, MediaTrack.TYPE_TEXT)
                                    .setName("")
                                    .setContentId(proxyUrl)
                                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                    .setContentType("text/vtt")
                                    .setLanguage("")
                                    .build());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    id++;
                }
            }
        }

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaName);

        // Black outline edges at 1.3 times font scale; the background alpha of 1 out of 255 makes
        // it nearly transparent.
        TextTrackStyle trackStyle = new TextTrackStyle();
        trackStyle.setEdgeColor(Color.BLACK);
        trackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
        trackStyle.setFontStyle(TextTrackStyle.FONT_STYLE_NORMAL);
        trackStyle.setFontFamily("aria");
        trackStyle.setFontScale(1.3f);
        trackStyle.setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Always sent as buffered video/mp4 with stream duration 0, whether url is the proxy URL
        // or the HLS index URL.
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .setMediaTracks(mediaTracks)
                .setTextTrackStyle(trackStyle)
                .setStreamDuration(0)
                .build();
    }

    /**
     * Needs mUrl and either a client or a CastSession. It reattaches the receiver listeners, sets
     * up a new HLS session with the current default tracks and passthrough settings, picks the URL
     * to send, clears the prepared flag and starts MakeSubtitleTask, which builds the MediaInfo
     * and performs the load.
     */
    private void loadMedia() {
        if( mRemoteMediaClient == null ) {
            if( mCastSession != null ) {
                mRemoteMediaClient = mCastSession.getRemoteMediaClient();
            }
        }

        mRemoteMediaClient.addListener(mListener);
        Log.i(TAG, "Add-Listener : " + mListener.hashCode());
        mRemoteMediaClient.addProgressListener(mProgressListener, 100);

        // The decoded file name becomes the receiver's title.
        String mediaName = Util.getFileName(Util.urlDecoding(mUrl, "UTF-8"));
        String url = HttpServer.sharedServer().getProxyUrl(mUrl);

        // Options handed to createHLSSession; the two default-track entries carry the choices made
        // through selectTrack.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Type", "GoogleCast");
            jsonObject.put("DefaultAudioTrack", mCurrentAudioTrack);
            jsonObject.put("DefaultVideoTrack", mCurrentVideoTrack);
            jsonObject.put("Passthru.Dolby.AC3", SettingManager.getDolbyAC3PassthroughChromecastEnabled(mContext));
            jsonObject.put("Passthru.Dolby.EAC3", SettingManager.getDolbyEAC3PassthroughChromecastEnabled(mContext));
            // The previous session is stopped before it is replaced, for example when a track
            // change calls loadMedia again.
            if( mHLSSession != null )
                mHLSSession.stop();
            mHLSSession = HttpServer.sharedServer().createHLSSession(mUrl, jsonObject);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Without passthrough the receiver plays the HLS session's index instead of the plain proxy URL
        if( mHLSSession != null ) {
            // When passthrough is possible the new session is not started and url stays the plain
            // proxy URL.
            if( !mHLSSession.canPassthru() ) {
                url = mHLSSession.getIndexUrl();
                mHLSSession.start();
            }
        }

        // A synchronized view over the live list, so subtitles added before the task runs are
        // exported too.
        List<Subtitle> subtitleList = getSubtitles();
        // Cleared before the load so that selections and status updates wait for
        // MediaResultCallback's success path.
        mIsPrepared = false;

        mMakeSubtitleTask = new MakeSubtitleTask(mediaName, url, subtitleList);
        mMakeSubtitleTask.execute();
    }

    /**
     * Only onSessionStarted and onSessionEnded change state; the other callbacks log.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarting(CastSession session) {
            Log.e(TAG, "onSessionStarting");
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.i(TAG, "onSessionStarted");
            // A load starts only when no client exists yet, so a session that starts while a
            // client is attached does not trigger a second load.
            mCastSession = session;
            if(mRemoteMediaClient == null) {
                loadMedia();
            }
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.e(TAG, "onsessionStartFailed");
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.e(TAG, "onSessionEnding");
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Log.e(TAG, "onSessionResumed");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.e(TAG, "onSessionResumeFailed");
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.e(TAG, "onSessionSuspended");
        }

        /**
         * Ending a session that still has a client reports error (0, 0) through the handler; with
         * no client, or after stop(), nothing is reported.
         */
        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.i(TAG, "onSessionEnded : " + error);
            if( mRemoteMediaClient != null ) {
                if( mOnErrorListener != null ) {
                    synchronized (GooglecastMediaClient.class) {
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOnErrorListener != null)
                                        mOnErrorListener.onError(GooglecastMediaClient.this, 0,0);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.i(TAG, "onSessionResuming");
        }
    }

    /**
     * Handles the result of RemoteMediaClient.load; the operation name only appears in the failure
     * log.
     */
    private class MediaResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
        private final String mOperationName;

        public MediaResultCallback(String operationName) {
            mOperationName = operationName;
        }

        @Override
        public void onResult(RemoteMediaClient.MediaChannelResult result) {
            final Status status = result.getStatus();

            Log.i(TAG, "onResult : " + status.isSuccess() );
            Log.i(TAG, "onResult : " + status.getStatusCode() );
            Log.i(TAG, "onResult : " + status.getStatusMessage() );

            // A failed load posts the status code to the error listener; mIsPrepared stays false,
            // so the selection methods keep returning early.
            if (!status.isSuccess()) {
                synchronized (GooglecastMediaClient.this) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnErrorListener != null)
                                    mOnErrorListener.onError(GooglecastMediaClient.this, status.getStatusCode(),0);
                            }
                        });
                    }
                }

                Log.w(TAG, mOperationName + " failed: " + status.getStatusCode());
            }
            else {
                // Marked prepared here, before the posted runnable runs, so status updates begin
                // to be mapped at once.
                mIsPrepared = true;

                if (mRemoteMediaClient != null) {
                    // Seeds the cached position and duration so the getters have values before the
                    // first progress callback.
                    mCurrentPosition = mRemoteMediaClient.getApproximateStreamPosition();
                    mDuration = mRemoteMediaClient.getStreamDuration();
                }

                synchronized (GooglecastMediaClient.this) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if( mHLSSession != null ) {
                                    // An HLS session that reports no video tracks is treated as an
                                    // error, and the code passed along is the status code of this
                                    // successful result; opened and prepared are then never
                                    // reported.
                                    if( mHLSSession.getVideoTracks() == null || mHLSSession.getVideoTracks().size() == 0 ) {
                                        synchronized (GooglecastMediaClient.this) {
                                            if (mHandler != null) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mOnErrorListener != null)
                                                            mOnErrorListener.onError(GooglecastMediaClient.this, status.getStatusCode(),0);
                                                    }
                                                });
                                            }
                                        }
                                        return;
                                    }
                                }

                                if (mOnInfoListener != null)
                                    mOnInfoListener.onInfo(GooglecastMediaClient.this, MediaPlayer.MEDIA_INFO_OPENSTATE_OPENED, 0);

                                mRemoteMediaClient.getPlayerState();

                                if (mOnPreparedListener != null) {
                                    mOnPreparedListener.onPrepared(GooglecastMediaClient.this);
                                }

                                // Active tracks are set in a separate post that runs after
                                // onPrepared returns, so any subtitles selected inside onPrepared
                                // are included.
                                synchronized (GooglecastMediaClient.this) {
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                long[] trackIds = getSelectTracksIds();
                                                if (trackIds != null) {
                                                    mRemoteMediaClient.setActiveMediaTracks(trackIds);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Builds the MediaInfo off the main thread, since buildMediaInfo writes VTT files, and then
     * issues the load on the main thread in onPostExecute.
     */
    private class MakeSubtitleTask extends AsyncTask<Void, Void, Void> {
        private String mMediaName;
        private String mUrl;
        private List<Subtitle> mSubtitles;

        public MakeSubtitleTask(final String mediaName, final String url, final List<Subtitle> subtitles) {
            mMediaName = mediaName;
            mUrl = url;
            mSubtitles = subtitles;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Stores the result in the outer field, which onPostExecute reads once the background
            // step is done.
            mMediaInfo = buildMediaInfo(mMediaName, mUrl, mSubtitles);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Shares the instance lock with stop(); if stop already cleared the client, the load
            // is skipped.
            synchronized (GooglecastMediaClient.this) {
                if (mRemoteMediaClient != null && mMediaInfo != null) {
                    // Loads with autoplay false, so playback waits for start(); the result is
                    // handled by MediaResultCallback.
                    PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = mRemoteMediaClient.load(mMediaInfo, false);
                    pendingResult.setResultCallback(new MediaResultCallback(""));
                }
            }
        }
    }
}
