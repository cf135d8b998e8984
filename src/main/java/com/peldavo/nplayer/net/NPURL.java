/*
 * Helpers that decide whether a URL points at YouTube and pull a video id out of a URL.
 */
package com.peldavo.nplayer.net;

import android.net.Uri;

public class NPURL {
	public static boolean isYoutubeURL(String url) {
		// The input is lower-cased so matching ignores case; any URL containing ".youtube." is
		// accepted by the first test alone.
		if(url.toLowerCase().indexOf(".youtube.") != -1)
			return true;
		else if(url.toLowerCase().startsWith("https://www.youtube.com/watch?v="))
			return true;
		else if(url.toLowerCase().startsWith("https://youtu.be/"))
			return true;

		return false;
	}
	
	public static String youtubeVideoID(String url) {
		Uri url_uri = Uri.parse(url);

	    // A URL that counts as YouTube but lacks the "&_YT_VID_=" marker yields null at once; URLs
	    // that do not count as YouTube go on to parsing.
	    if(isYoutubeURL(url_uri.toString()) && url_uri.toString().indexOf("&_YT_VID_=") == -1)
	        return null;

	    String videoid = null;

	    // The host check is exact and case-sensitive. Other hosts try the "v" query parameter,
	    // then the last segment of an "embed/" path, then the "_YT_VID_" parameter, and null is
	    // returned if none is found.
	    if(url_uri.getHost().compareTo("youtube.be")==0) {
	        videoid = url_uri.getLastPathSegment();
		}
	    else {
			videoid = url_uri.getQueryParameter("v");
			if(videoid==null && url_uri.getPath().startsWith("embed/"))
				videoid = url_uri.getLastPathSegment();
			if(videoid==null)
				videoid = url_uri.getQueryParameter("_YT_VID_");
		}
	    return videoid;
	}
}
