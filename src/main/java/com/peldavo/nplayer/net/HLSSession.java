/*
 * Java handle for a native HLS session that HttpServer.createHLSSession returns. mNativeContext
 * holds the native pointer, and zero means it has been freed. release frees it once, and finalize
 * calls release as a fallback. The track getters turn a JSON array string from native code into
 * TrackInfo objects.
 */
package com.peldavo.nplayer.net;

import com.peldavo.nplayer.media.TrackInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HLSSession {
	/**
	 * Non-zero only between construction and release; the zero check makes repeated release calls
	 * harmless.
	 */
	private long mNativeContext;
	
	public HLSSession(long nativeContext) {
		mNativeContext = nativeContext;
	}
	
	@Override
	protected void finalize()
	{
		release();
	}
	
	public void release() {
		if(mNativeContext != 0)
		{
			releaseNativeContext();
			// Zeroed after freeing, so a later finalize does not free the same pointer twice.
			mNativeContext = 0;
		}
	}
	
	public void start() {
		startNative();
	}
	
	public void stop() {
		stopNative();
	}
	
	public void close() {
		closeNative();
	}
	
	public String getIndexUrl() {
		return getIndexUrlNative();
	}
	
	public boolean canPassthru() {
		return canPassthruNative();
	}
	
	public ArrayList getVideoTracks() {
		ArrayList videoTrackList = new ArrayList();
		try {
			// Each array element becomes one TrackInfo. If parsing fails partway, the catch falls
			// through and returns the tracks parsed before the failure, or an empty list if the
			// array itself was invalid.
			JSONArray jsonArray = new JSONArray(getVideoTracksNative());
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				TrackInfo trackInfo = new TrackInfo(item);
				videoTrackList.add(trackInfo);
			}
			
			return videoTrackList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return videoTrackList;
	}

	public ArrayList getAudioTracks() {
		ArrayList audioTrackList = new ArrayList();
		try {
			// Same parsing as the video tracks: a partial list comes back on a JSON error.
			JSONArray jsonArray = new JSONArray(getAudioTracksNative());
			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				TrackInfo trackInfo = new TrackInfo(item);
				audioTrackList.add(trackInfo);
			}
			
			return audioTrackList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return audioTrackList;
	}

	private native long newNativeContext(long mediaParserNativeContext);
	private native void releaseNativeContext();
	private native void startNative();
	private native void stopNative();
	private native void closeNative();
	private native String getIndexUrlNative();
	private native boolean canPassthruNative();
	private native String getVideoTracksNative();
	private native String getAudioTracksNative();
}
