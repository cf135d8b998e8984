/*
 * Exposes one MediaRouter route as an IDevice, so a cast target can be handled like other device
 * kinds. The id, name and description are read live from the current RouteInfo, so they change
 * after setRouteInfo. connect selects the route on the router. disconnect ends the session held by
 * the shared CastContext rather than one tied to this route.
 */
package com.peldavo.nplayer.net;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class GooglecastDevice implements IDevice{
	public static final String TAG = "GooglecastDevice";
	private Context mContext;
	private MediaRouter mMediaRouter;
	private RouteInfo mRouteInfo;
	private RemoteMediaClient mRemoteMediaClient;
	
	/**
	 * Keeps the router so connect can select this route later without looking it up again.
	 */
	public GooglecastDevice(Context context, MediaRouter mr, RouteInfo ri) {
		mContext = context;
		mMediaRouter = mr; 
		mRouteInfo = ri;
	}
	
	@Override
	public String getId() {
		return mRouteInfo.getId();
	}

	@Override
	public String getFriendlyName() {
		return mRouteInfo.getName();
	}

	@Override
	public String getModelDescription() {
		return mRouteInfo.getDescription();
	}

	public MediaRouter getMediaRouter() {
		return mMediaRouter;
	}
	
	public RouteInfo getRouteInfo() {
		return mRouteInfo;
	}
	
	/**
	 * Rebuilt from the route's extras bundle on every call, never cached; it yields null when the
	 * extras carry no cast device.
	 */
	public CastDevice getCastDevice() {
		return CastDevice.getFromBundle(getRouteInfo().getExtras());
	}
	
	@Override
	public int getDeviceType() {
		return 2;
	}
	
	public void connect() {
		mMediaRouter.selectRoute(mRouteInfo);
	}
	
	public void disconnect() {
		SessionManager sessionManager = CastContext.getSharedInstance(mContext).getSessionManager();
		// Passing true also asks the receiver to stop its current playback.
		if(sessionManager != null)
            sessionManager.endCurrentSession(true);
	}
	
	public void setRouteInfo(RouteInfo ri) {
		mRouteInfo = ri;
	}
}
