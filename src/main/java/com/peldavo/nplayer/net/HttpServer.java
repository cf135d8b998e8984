/*
 * Thin wrapper over a native HTTP server whose state lives behind mNativeContext. init(port)
 * creates that context, and release frees it and zeroes the field. It also builds proxy URLs,
 * manages credentials and creates HLS sessions through native calls. onPutFile hands upload
 * reports to one registered listener.
 */
package com.peldavo.nplayer.net;

import android.util.Log;

import org.json.JSONObject;

public class HttpServer {
    public final String TAG = "HttpServer";
    
    private long mNativeContext;
    /**
     * Created lazily on the first sharedServer call; instances made with the public constructor
     * are separate from it.
     */
    private static HttpServer sSharedServer = null;

    private OnPutFileListener mOnPutFileListener;

    public static HttpServer sharedServer() {
    	if(sSharedServer == null)
    		sSharedServer = new HttpServer();
    	return sSharedServer;
    }
    
    public static String getLocalAddress() {
    	return getLocalAddressNative();
    }
    
	public void init(int port)
	{
		// Until this sets a non-zero context, isRunning reports false without calling native code.
		mNativeContext = newNativeContext(port);
	}
	
	@Override
	protected void finalize()
	{
		release();
	}
	
	/**
	 * The listener is cleared before the native context is freed, so no put-file report reaches
	 * the client during teardown. The zero check makes a second release, or the one from finalize,
	 * a no-op.
	 */
	public void release() {
		Log.e(TAG, "HttpServer release start : " + mNativeContext);
		mOnPutFileListener = null;
		if(mNativeContext != 0)
		{
			releaseNativeContext();
			mNativeContext = 0;
		}
		Log.e(TAG, "HttpServer release end");
	}
	
	public void start() {
		startNative();
	}
	
	public void stop() {
		Log.e(TAG, "HttpServer stop start");
		stopNative();
		Log.e(TAG, "HttpServer stop end");
	}
	
	public void restart() {
		restartNative();
	}
	
	public String getDocuemtnRoot() {
		return getDocumentRootNative();
	}
	public void setDocumentRoot(String path) {
		setDocumentRootNative(path);
	}
	
	public String getProxyUrl(String url) {
		return getProxyUrlNative(url);
	}
	
	public UPnPProxyUrl getUPnPProxyUrl(String serviceType, String url) {
		return new UPnPProxyUrl(this, serviceType, url);
	}
	
	public HLSSession createHLSSession(String url, JSONObject options) {
		// Options are passed to native code as their JSON text; a zero context from native code
		// means creation failed, and null is returned.
		long nativeContext = createHLSSessionNative(url, options.toString());
		if(nativeContext != 0)
		{
			// The caller owns the session and frees its native context with HLSSession.release.
			HLSSession session = new HLSSession(nativeContext);
			return session;
		}
		
		return null;
	}
	
	public void addCredential(String user, String password) {
		addCredentialNative(user, password);
	}
	
	public void removeCredential(String user) {
		removeCredentialNative(user);
	}
	
	public void removeCredentialAll() {
		removeCredentialAllNative();
	}
	
	public boolean isRunning() {
		// Avoids a native call when no context exists, such as before init or after release.
		if(mNativeContext == 0)
			return false;
		return isRunningNative();
	}

	public int getPort() {
		return getPortNative();
	}
	
	public void setOnPutFileListener(OnPutFileListener listener) {
		mOnPutFileListener = listener;
	}

	/**
	 * Logs the path and forwards it with the offset and size; nothing happens when no listener is
	 * set.
	 */
	protected void onPutFile(String path, long offset, long size) {
		Log.i(TAG, "onPutFile : " + path);
		if(mOnPutFileListener != null)
			mOnPutFileListener.onPutFile(this, path, offset, size);
	}
	
	public interface OnPutFileListener {
		void onPutFile(HttpServer server, String path, long offset, long size);
	}
	
	/**
	 * Holds a proxy URL that native code produced for a service type. finalize hands the string
	 * back to the server to be freed, so the URL should be used only while this object is
	 * reachable.
	 */
	public class UPnPProxyUrl {
		private String mUrl;
		private HttpServer mServer;
		
		public UPnPProxyUrl(HttpServer server, String serviceType, String url) {
			mServer = server;
			mUrl = server.getUPnPProxyUrlNative(serviceType, url);
		}
		@Override
		protected void finalize() {
			mServer.freeUPnPProxyUrlNative(mUrl);
		}
		public String getUrl() {
			return mUrl;
		}
	}
	
	private static native String getLocalAddressNative();
	private native long newNativeContext(int port);
	private native void releaseNativeContext();
	private native void startNative();
	private native void stopNative();
	private native void restartNative();
	private native void setDocumentRootNative(String path);
	private native String getDocumentRootNative();
	private native String getProxyUrlNative(String url);
	private native void addCredentialNative(String user, String realm);
	private native void removeCredentialNative(String user);
	private native void removeCredentialAllNative();
	private native String getUPnPProxyUrlNative(String serviceType, String url);
	private native void freeUPnPProxyUrlNative(String url);
	private native long createHLSSessionNative(String url, String options);
	private native boolean isRunningNative();
	private native int getPortNative();
}
