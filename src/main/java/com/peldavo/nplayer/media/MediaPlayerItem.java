/*
 * Describes one playable entry: its URL, title, file name, type code and size, plus subtitle
 * lists, playback position and duration, track choices and a Config of preferences. Subtitle lists
 * are created on the first add, and external subtitles skip a URL already present. Items travel
 * between components as a Parcel, whose constructor reads fields in exactly the order
 * writeToParcel writes them; position, duration, track choices and the Config are not part of the
 * parcel, so a rebuilt item has their defaults.
 */
package com.peldavo.nplayer.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPlayerItem implements Parcelable {
    /**
     * Per-item playback preferences; both track indexes default to -1, subtitles start shown and
     * the subtitle delay starts at zero.
     */
    public static class Config {
        public String audioLanguage;
        public String subtitleLanguage;
        public int selectAudioTrackIndex = -1;
        public int selectVideoTrackIndex = -1;
        public boolean showSubtitle = true;
        public HashMap<Integer, Boolean> selectSubtitleTrackMap;
        public double subtitleDelayTime = 0.0f;
    }

    /**
     * Directory and playlist codes have bit 16 set and a zero low word, while every file code
     * below is odd with bit 16 clear; UNKNOWN is zero.
     */
    public static final int FILE_TYPE_DIRECTORY = 0x00010000;
    public static final int FILE_TYPE_PLAYLIST = 0x00030000;
    public static final int FILE_TYPE_UNKNOWN = 0x00000000;
    public static final int FILE_TYPE_GENERIC_FILE = 0x00000001;
    public static final int FILE_TYPE_AUDIO = 0x00000003;
    public static final int FILE_TYPE_VIDEO = 0x00000005;
    public static final int FILE_TYPE_IMAGE = 0x00000007;
    public static final int FILE_TYPE_SUBTITLE = 0x00000009;
    public static final int FILE_TYPE_DIRECT_URL = 0x0000000b;

    private String url;
    private String title;
    private String fileName;
    private int fileType;
    private long fileSize;
    private ArrayList<SubtitleInfo> subtitles;
    private ArrayList<SubtitleInfo> extSubtitles;
    private double mPosition;
    private double mDuration;
    /**
     * Defaults to true and is the last value in the parcel, stored as 1 or 0.
     */
    private boolean isRegRecentPlayInfo = true;

    /**
     * Separate from the same-named Config fields; these setters never read or change config.
     */
    private int selectVideoTrackIndex = -1;
    private int selectAudioTrackIndex = -1;
    private HashMap<Integer, Boolean> selectSubtitleTrackMap;
    private Config config;

    public MediaPlayerItem()
    {
    }

    public MediaPlayerItem(String url, String title, String fileName, int fileType, long fileSize) {
        this.url = url;
        this.title = title;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    /**
     * Unlike addExtSubtitle this keeps duplicates, so the same URL added twice appears twice.
     */
    public void addSubtitle(String name, String url, String language)
    {
        if (subtitles == null) {
            subtitles = new ArrayList<>();
        }

        subtitles.add(new SubtitleInfo(name, url, language));
    }

    /**
     * Each existing entry's URL is compared with equals, so a repeated URL is ignored even when
     * its name or language differs.
     */
    public void addExtSubtitle(String name, String url, String language)
    {
        if (extSubtitles == null) {
            extSubtitles = new ArrayList<>();
        }

        for (SubtitleInfo subtitleInfo : extSubtitles) {
            if (subtitleInfo.getUrl().equals(url)) {
                return;
            }
        }

        extSubtitles.add(new SubtitleInfo(name, url, language));
    }

    /**
     * Uses the title as file name and leaves the size zero and the type UNKNOWN.
     */
    public MediaPlayerItem(String url, String title) {
        this.url = url;
        this.title = title;
        this.fileName = title;
        this.fileType = FILE_TYPE_UNKNOWN;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Null until the first addSubtitle; the list itself is returned, so changes by the caller
     * affect this item.
     */
    public ArrayList<SubtitleInfo> getSubtitles() {
        return subtitles;
    }

    public List<SubtitleInfo> getExtSubtitles() {
        return extSubtitles;
    }

    /**
     * Setting the field back to null makes getExtSubtitles report null rather than an empty list,
     * and the next addExtSubtitle builds a new list.
     */
    public void clearExtSubtitles() {
        if (extSubtitles != null) {
            extSubtitles.clear();
            extSubtitles = null;
        }
    }

    public void setPosition(double position) {
        mPosition = position;
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    public double getPosition() {
        return mPosition;
    }

    public double getDuration() {
        return mDuration;
    }

    public void setRegRecentPlayInfo(boolean isRegRecentPlayInfo) {
        this.isRegRecentPlayInfo = isRegRecentPlayInfo;
    }

    public boolean isRegRecentPlayInfo() {
        return isRegRecentPlayInfo;
    }

    public void setSelectVideoTrackIndex(int selectVideoTrackIndex) {
        this.selectVideoTrackIndex = selectVideoTrackIndex;
    }

    public void setSelectAudioTrackIndex(int selectAudioTrackIndex) {
        this.selectAudioTrackIndex = selectAudioTrackIndex;
    }

    public void setSelectSubtitleTrackMap(HashMap<Integer, Boolean> selectSubtitleTrackMap) {
        this.selectSubtitleTrackMap = selectSubtitleTrackMap;
    }

    public int getSelectVideoTrackIndex() {
        return selectVideoTrackIndex;
    }

    public int getSelectAudioTrackIndex() {
        return selectAudioTrackIndex;
    }

    public HashMap<Integer, Boolean> getSelectSubtitleTrackMap() {
        return selectSubtitleTrackMap;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    // Parcelable

    public static final Parcelable.Creator<MediaPlayerItem> CREATOR = new Parcelable.Creator<MediaPlayerItem>()
    {
        public MediaPlayerItem createFromParcel(Parcel in) {
            return new MediaPlayerItem(in);
        }
        
        public MediaPlayerItem[] newArray(int size) {
            return new MediaPlayerItem[size];
        }
    };

    /**
     * Each subtitle block is a count followed by an array only when the count is positive; a zero
     * count leaves the list null, so an empty list that was written comes back as null.
     */
    public MediaPlayerItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        fileName = in.readString();
        fileType = in.readInt();
        fileSize = in.readLong();
        if (in.readInt() > 0) {
            // SubtitleInfo's class loader is passed so the array elements can be rebuilt as that
            // type.
            Parcelable[] subtitleArray = in.readParcelableArray(SubtitleInfo.class.getClassLoader());
            subtitles = new ArrayList<>();
            for (Parcelable parcelable : subtitleArray) {
                subtitles.add((SubtitleInfo)parcelable);
            }
        }
        if (in.readInt() > 0) {
            Parcelable[] subtitleArray = in.readParcelableArray(SubtitleInfo.class.getClassLoader());
            extSubtitles = new ArrayList<>();
            for (Parcelable parcelable : subtitleArray) {
                extSubtitles.add((SubtitleInfo)parcelable);
            }
        }
        // Any stored value other than 1 reads as false.
        isRegRecentPlayInfo = in.readInt() == 1;
    }
    
    /**
     * No file descriptors are written, so there are no special content flags.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match MediaPlayerItem(Parcel): three strings, type, size, two counted
     * subtitle arrays, then the recent-play flag.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(fileName);
        out.writeInt(fileType);
        out.writeLong(fileSize);
        if (subtitles != null) {
            out.writeInt(subtitles.size());
            // The array is left out for an empty list because the reader only reads one after a
            // positive count.
            if (subtitles.size() > 0) {
                out.writeParcelableArray(subtitles.toArray(new SubtitleInfo[subtitles.size()]), flags);
            }
        }
        else {
            out.writeInt(0);
        }

        if (extSubtitles != null) {
            out.writeInt(extSubtitles.size());
            if (extSubtitles.size() > 0) {
                out.writeParcelableArray(extSubtitles.toArray(new SubtitleInfo[extSubtitles.size()]), flags);
            }
        }
        else {
            out.writeInt(0);
        }

        out.writeInt(isRegRecentPlayInfo? 1 : 0);
    }
}
