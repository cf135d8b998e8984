/*
 * Shows a draggable popup that lists the player's video, audio and subtitle tracks, with one
 * checkable row per track, and lets the user switch tracks. The constructor fetches the track list
 * from the MediaPlayer and then calls init(), which builds the rows from that list. Each row's
 * checkbox is tagged with the track's position in the full list. A click passes that position to
 * selectTrack or deselectTrack, then updateTrackInfo reloads the list and rewrites every row's
 * text and checked state from what the player now reports.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.sdk.R;

import java.util.ArrayList;
import java.util.Locale;

public class TrackInfoSettingView extends DragPopupView {
    /**
     * Source of the track list and target of every select and deselect call made from the
     * checkboxes.
     */
    private MediaPlayer mMediaPlayer;
    private ViewGroup mVideoTrackInfoLayout;
    private ViewGroup mAudioTrackInfoLayout;
    private ViewGroup mSubtitleTrackInfoLayout;
    /**
     * Outer container of the subtitle section, hidden at the end of init when no subtitle rows
     * were added.
     */
    private ViewGroup mSubtitleLayout;

    /**
     * Latest track list from the player; positions in it are what the checkbox tags hold, and it
     * is reloaded on each refresh.
     */
    private ArrayList<TrackInfo> mTrackInfos;

    /**
     * The track list is fetched before init() because init iterates mTrackInfos to create the
     * rows.
     */
    public TrackInfoSettingView(Context context, View anchorView, MediaPlayer mediaPlayer) {
        super(context);
        mMediaPlayer = mediaPlayer;
        mTrackInfos = mMediaPlayer.getTrackInfo();
        init();
    }

    /**
     * The tag is the track's position in the full track list, not its row number within the video
     * section.
     */
    private View.OnClickListener mVideoCheckClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer index = (Integer) view.getTag();

            mMediaPlayer.selectTrack(index);

            // Refreshes every row, not just the clicked one, so the checked state of all rows
            // follows what the player reports after the change.
            updateTrackInfo();
        }
    };

    private View.OnClickListener mAudioCheckClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer index = (Integer) view.getTag();

            mMediaPlayer.selectTrack(index);

            updateTrackInfo();
        }
    };

    /**
     * Subtitles are the only section whose click handler can turn a track off as well as on.
     */
    private View.OnClickListener mSubtitleCheckClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer index = (Integer) view.getTag();

            CheckBox checkBox = (CheckBox)view;
            // By the time onClick runs, the CheckBox has already toggled itself, so unchecked here
            // means the user just cleared it and the track is deselected.
            if(checkBox.isChecked() == false) {
                mMediaPlayer.deselectTrack(index);
            }
            else {
                mMediaPlayer.selectTrack(index);
            }

            updateTrackInfo();
        }
    };


    /**
     * Reloads the track list and rewrites each existing row in place. Rows are neither added nor
     * removed, so the sections keep the layout built in init.
     */
    private void updateTrackInfo() {
        mTrackInfos = mMediaPlayer.getTrackInfo();
        int size = mTrackInfos.size();
        // Only logs each enabled subtitle track with its list position; nothing here changes the
        // rows.
        for (int i = 0; i < size; i++) {
            TrackInfo trackInfo = mTrackInfos.get(i);
            boolean bEnabled = trackInfo.isEnabled();
            if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && bEnabled) {
                Log.i("", "selectTrackIndex : " + trackInfo.getName() + " " + i);
            }
        }


        int numberOfVideoTrackInfoView = mVideoTrackInfoLayout.getChildCount();
        for (int i = 0; i < numberOfVideoTrackInfoView; i++) {
            TrackInfoItemView trackInfoItemView = (TrackInfoItemView)mVideoTrackInfoLayout.getChildAt(i);

            // The stored position indexes the freshly loaded list. This assumes the player returns
            // the tracks in the same order and number as when the rows were built.
            int trackIndex = (Integer)trackInfoItemView.getCheckBox().getTag();
            trackInfoItemView.setTag(mTrackInfos.get(trackIndex));

            TrackInfo trackInfo = (TrackInfo)trackInfoItemView.getTag();
            String title = trackInfo.getName().toUpperCase(Locale.getDefault());

            String languageCode = trackInfo.getLanguage();

            String strWidth = trackInfo.getMediaFormat().get("width");
            String strHeight = trackInfo.getMediaFormat().get("height");

            boolean bEnabled = trackInfo.isEnabled();

            // Example: name "h264", width "1920", height "1080", language "en" gives "H264 /
            // 1920x1080 / English", with the language name rendered in the device's default
            // locale.
            String description = String.format("%s / %sx%s / %s", title, strWidth, strHeight, new Locale(languageCode).getDisplayLanguage());

            // The label uses the row's child position plus one, which matches the per-type counter
            // init used when it created the row.
            trackInfoItemView.setTrackInfo(String.format("#TRACK %d", i + 1), description, bEnabled);
        }

        int numberOfAudioTrackInfoView = mAudioTrackInfoLayout.getChildCount();
        for (int i = 0; i < numberOfAudioTrackInfoView; i++) {
            TrackInfoItemView trackInfoItemView = (TrackInfoItemView)mAudioTrackInfoLayout.getChildAt(i);

            int trackIndex = (Integer)trackInfoItemView.getCheckBox().getTag();
            trackInfoItemView.setTag(mTrackInfos.get(trackIndex));

            TrackInfo trackInfo = (TrackInfo)trackInfoItemView.getTag();
            String title = trackInfo.getName().toUpperCase(Locale.getDefault());

            String languageCode = trackInfo.getLanguage();

            String strSampleRate = trackInfo.getMediaFormat().get("sampleRate");
            String strChannel = trackInfo.getMediaFormat().get("channel");

            boolean bEnabled = trackInfo.isEnabled();

            // The channel value comes before the sample rate in the text, the same order init
            // uses.
            String description = String.format("%s / %s / %s / %s", title, strChannel, strSampleRate, new Locale(languageCode).getDisplayLanguage());

            trackInfoItemView.setTrackInfo(String.format("#TRACK %d", i + 1), description, bEnabled);
        }

        int numberOfSubtitleTrackInfoView = mSubtitleTrackInfoLayout.getChildCount();
        for (int i = 0; i < numberOfSubtitleTrackInfoView; i++) {
            TrackInfoItemView trackInfoItemView = (TrackInfoItemView)mSubtitleTrackInfoLayout.getChildAt(i);

            int trackIndex = (Integer)trackInfoItemView.getCheckBox().getTag();
            trackInfoItemView.setTag(mTrackInfos.get(trackIndex));

            TrackInfo trackInfo = (TrackInfo)trackInfoItemView.getTag();
            String title = trackInfo.getName().toUpperCase(Locale.getDefault());

            String languageCode = trackInfo.getLanguage();

            String strDataType = trackInfo.getMediaFormat().get("dataType");
            // The data type is upper-cased the same way as the track name.
            strDataType = strDataType.toUpperCase(Locale.getDefault());

            boolean bEnabled = trackInfo.isEnabled();

            String description = String.format("%s / %s / %s", title, strDataType, new Locale(languageCode).getDisplayLanguage());

            trackInfoItemView.setTrackInfo(String.format("#TRACK %d", i + 1), description, bEnabled);
        }
    }

    @Override
    protected void init() {
        // The superclass setup runs first, then this popup's own layout is inflated into it.
        super.init();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_info_setting_view, this);

        mVideoTrackInfoLayout = (ViewGroup)findViewById(R.id.video_track_info_layout);
        mAudioTrackInfoLayout = (ViewGroup)findViewById(R.id.audio_track_info_layout);
        mSubtitleTrackInfoLayout = (ViewGroup)findViewById(R.id.subtitle_track_info_layout);
        mSubtitleLayout = (ViewGroup)findViewById(R.id.subtitle_layout);

        findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // video tracks
        int trackType = 1;
        // Example: for a list of video, audio, subtitle, audio, the audio rows get checkbox tags 1
        // and 3 and labels "#TRACK 1" and "#TRACK 2".
        int index = 0;
        for (TrackInfo trackInfo : mTrackInfos) {
            if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                String title = trackInfo.getName().toUpperCase(Locale.getDefault());
                String languageCode = trackInfo.getLanguage();
                String strWidth = trackInfo.getMediaFormat().get("width");
                String strHeight = trackInfo.getMediaFormat().get("height");
                boolean bEnabled = trackInfo.isEnabled();

                String description = String.format("%s / %sx%s / %s", title, strWidth, strHeight, new Locale(languageCode).getDisplayLanguage());

                TrackInfoItemView trackInfoItemView = new TrackInfoItemView(getContext());
                trackInfoItemView.setTrackInfo(String.format("#TRACK %d", trackType), description, bEnabled);
                // The row tag holds the TrackInfo object itself; updateTrackInfo replaces it with
                // the freshly loaded one on each refresh.
                trackInfoItemView.setTag(trackInfo);

                // The checkbox tag, unlike the row tag, keeps the list position that the click
                // listeners pass to the player.
                trackInfoItemView.getCheckBox().setTag(index);

                mVideoTrackInfoLayout.addView(trackInfoItemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                trackInfoItemView.getCheckBox().setOnClickListener(mVideoCheckClickListener);
                trackType++;
            }

            // Advances for every track regardless of type, so the index stays a position in
            // mTrackInfos.
            index++;
        }

        // audio tracks
        trackType = 1;
        index = 0;
        for (TrackInfo trackInfo : mTrackInfos) {
            if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                String title = trackInfo.getName().toUpperCase(Locale.getDefault());
                String languageCode = trackInfo.getLanguage();
                String strSampleRate = trackInfo.getMediaFormat().get("sampleRate");
                String strChannel = trackInfo.getMediaFormat().get("channel");
                boolean bEnabled = trackInfo.isEnabled();

                String description = String.format("%s / %s / %s / %s", title, strChannel, strSampleRate, new Locale(languageCode).getDisplayLanguage());

                TrackInfoItemView trackInfoItemView = new TrackInfoItemView(getContext());
                trackInfoItemView.setTrackInfo(String.format("#TRACK %d", trackType), description, bEnabled);
                trackInfoItemView.setTag(trackInfo);

                trackInfoItemView.getCheckBox().setTag(index);

                mAudioTrackInfoLayout.addView(trackInfoItemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                trackInfoItemView.getCheckBox().setOnClickListener(mAudioCheckClickListener);
                trackType++;
            }

            // As in the video loop, this counts every track so the audio tags remain positions in
            // the full list.
            index++;
        }

        // subtitle tracks
        trackType = 1;
        index = 0;
        for (TrackInfo trackInfo : mTrackInfos) {
            if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                String title = trackInfo.getName().toUpperCase(Locale.getDefault());
                String languageCode = trackInfo.getLanguage();
                String strDataType = trackInfo.getMediaFormat().get("dataType");
                strDataType = strDataType.toUpperCase(Locale.getDefault());
                boolean bEnabled = trackInfo.isEnabled();

                String description = String.format("%s / %s/ %s", title, strDataType, new Locale(languageCode).getDisplayLanguage());

                TrackInfoItemView trackInfoItemView = new TrackInfoItemView(getContext());
                trackInfoItemView.setTrackInfo(String.format("#TRACK %d", trackType), description, bEnabled);
                trackInfoItemView.setTag(trackInfo);

                trackInfoItemView.getCheckBox().setTag(index);

                mSubtitleTrackInfoLayout.addView(trackInfoItemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                trackInfoItemView.getCheckBox().setOnClickListener(mSubtitleCheckClickListener);
                trackType++;
            }

            // As in the other loops, this counts every track so the subtitle tags remain positions
            // in the full list.
            index++;
        }

        // Only the subtitle section is hidden when it has no rows; the video and audio sections
        // stay visible even when empty.
        if(mSubtitleTrackInfoLayout.getChildCount() == 0) {
            mSubtitleLayout.setVisibility(View.GONE);
        }
    }
}
