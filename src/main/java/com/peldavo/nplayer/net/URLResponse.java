/*
 * Read-only record of a connection's URL, content length and filename, built by
 * URLConnection.onConnect from the native connect event and handed to the listener.
 */
package com.peldavo.nplayer.net;

public class URLResponse {
    private long mContentLength;
    private String mUrl;
    private String mFilename;

    public URLResponse(String url, long contentLength, String filename)
    {
        mUrl = url;
        mContentLength = contentLength;
        mFilename = filename;
    }

    public String getUrl()
    {
        return mUrl;
    }
    public String getFilename()
    {
        return mFilename;
    }
    public long getContentLenght()
    {
        return mContentLength;
    }
}
