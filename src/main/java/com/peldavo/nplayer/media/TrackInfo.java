/*
 * Describes one media track, built either from explicit values or from a JSON object or string.
 * JSON parsing requires type, name, subtype, language and enabled, reads description when present,
 * and fills a string map of format fields that depend on the type: width and height for video,
 * sampleRate and channel for audio, nothing otherwise. isEqual compares type, name, subtype,
 * language and that map, ignoring enabled, description and the packed flag.
 */
package com.peldavo.nplayer.media;

import android.util.Log;

import com.peldavo.nplayer.utils.JsonUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo {
	public final static String TAG = "TrackInfo";

	public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 3;

    private Map<String, String> mMediaFormat;
	private String mName = "Unknown";
	private int mSubtype = 0;
	private String mLanguage = "und";
	private int mTrackType = 0;
	private boolean mEnabled = false;
	private String mDescription;
    /**
     * Set only when a video track is parsed from JSON; read back through get("isDivxPacked").
     */
    private boolean mIsDivxPacked;

    public TrackInfo(JSONObject jsonObject) throws JSONException {
    	init(jsonObject);
    }

	/**
	 * Keeps the given map object itself; mDescription stays null and mIsDivxPacked stays false on
	 * this path.
	 */
	public TrackInfo(int type, Map<String, String> mediaFormat, String name, int subtype, String language, boolean enabled) {
		mTrackType = type;
		mMediaFormat = mediaFormat;
		mName = name;
		mSubtype = subtype;
		mLanguage = language;
		mEnabled = enabled;
	}

    public TrackInfo(String json) throws JSONException {
    	init(new JSONObject(json));
    }

    /**
     * getString, getInt and getBoolean throw JSONException when a required key is missing, so a
     * track without name or language is rejected rather than given defaults.
     */
    private void init(JSONObject jsonObject) throws JSONException {
    	String type = jsonObject.getString("type");
    	String name = jsonObject.getString("name");
    	int subtype = jsonObject.getInt("subtype");
    	String language = jsonObject.getString("language");
    	boolean enabled = jsonObject.getBoolean("enabled");

    	if (jsonObject.has("description")) {
    		mDescription = jsonObject.getString("description");
    	}

    	// The type match ignores case, so "video" and "VIDEO" both select this branch.
    	if (type.equalsIgnoreCase("Video")) {
    		String width = jsonObject.getString("width");
    		String height = jsonObject.getString("height");

			// divx_packed is optional; false is passed as the default.
			mIsDivxPacked = JsonUtil.getBoolean(jsonObject, "divx_packed", false);
			Log.i(TAG, "isDivxPacked "+mIsDivxPacked);

    		Map<String, String> mediaFormat = new HashMap<String, String>();
    		mediaFormat.put("width", width);
    		mediaFormat.put("height", height);

    		mTrackType = MEDIA_TRACK_TYPE_VIDEO;
    		mMediaFormat = mediaFormat;
    		mName = name;
    		mSubtype = subtype;
    		mLanguage = language;
    		mEnabled = enabled;
    	} else if(type.equalsIgnoreCase("Audio")) {
    		String sampleRate = jsonObject.getString("sampleRate");
    		String channel = jsonObject.getString("channel");

    		Map<String, String> mediaFormat = new HashMap<String, String>();
    		mediaFormat.put("sampleRate", sampleRate);
    		mediaFormat.put("channel", channel);

    		mTrackType = MEDIA_TRACK_TYPE_AUDIO;
    		mMediaFormat = mediaFormat;
    		mName = name;
    		mSubtype = subtype;
    		mLanguage = language;
    		mEnabled = enabled;
    	} else {
    		Map<String, String> mediaFormat = new HashMap<String, String>();

    		mTrackType = MEDIA_TRACK_TYPE_UNKNOWN;
    		mMediaFormat = mediaFormat;
    		mName = name;
    		mSubtype = subtype;
    		mLanguage = language;
    		mEnabled = enabled;
    	}    	
    }

    public Map<String, String> getMediaFormat() {
    	return mMediaFormat;
    }

    public String getName() {
    	return mName;
    }

    public int getSubtype() {
    	return mSubtype;
    }

    public String getLanguage() {
    	return mLanguage;
    }

    public int getTrackType() {
    	return mTrackType;
    }

    public boolean isEnabled() {
    	return mEnabled;
    }

	public String getDescription() {
		return mDescription;
	}

    /**
     * Only "isDivxPacked", in any case, is recognized; any other name returns false.
     */
    public boolean get(String name) {
        if (name.equalsIgnoreCase("isDivxPacked")) {
            return mIsDivxPacked;
        }
        return false;
    }

	public boolean isEqual(TrackInfo otherTrackInfo) {
		if (getTrackType() != otherTrackInfo.getTrackType()) return false;
		if (getName().compareTo(otherTrackInfo.getName()) != 0) return false;
		if (getSubtype() != otherTrackInfo.getSubtype()) return false;
		if (getLanguage().compareTo(otherTrackInfo.getLanguage()) != 0) return false;
		if (!compareEntries(getMediaFormat(), otherTrackInfo.getMediaFormat())) return false;

		return true;
	}

	/**
	 * Walks the union of both key sets: a key present in only one map, or differing values,
	 * returns false at once. {width=1920, height=1080} against {width=1920} fails on height. Both
	 * maps must be non-null.
	 */
	private static <K extends Comparable<? super K>, V> boolean compareEntries(Map<K, V> leftMap, Map<K, V> rightMap) {
		Collection<K> allKeys = new HashSet<K>();
		Map<K, Boolean> result = new TreeMap<K, Boolean>();

		allKeys.addAll(leftMap.keySet());
		allKeys.addAll(rightMap.keySet());

		for (K k : allKeys) {
			boolean containsLeft = leftMap.containsKey(k);
			boolean containsRight = rightMap.containsKey(k);
			if (containsLeft != containsRight) {
				return false;
			}
			if (!equal(leftMap.get(k), rightMap.get(k)))
				return false;
		}
		return true;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null against a non-null is not.
	 */
	private static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
