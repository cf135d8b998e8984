/*
 * Finds cast receivers for one app id through MediaRouter and reports them to a single listener.
 * The constructor builds a route selector, and scanStart then seeds a map from routes the router
 * already knows before it registers a callback that keeps the map current. Only TV and speaker
 * routes that are not the default route are kept, each wrapped once as a GooglecastDevice under
 * its route id. The callback also tracks the selected route. scanStop unregisters the callback and
 * ends any open session.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.Callback;
import androidx.mediarouter.media.MediaRouter.ProviderInfo;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.peldavo.nplayer.utils.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglecastManager {
	public final String TAG = "GooglecastManager";
	
	public interface OnCastManagerListener {
		public void onAddDevice(GooglecastDevice scanDevice);
		public void onRouteSelected(GooglecastDevice scanDevice);
		public void onRouteChanged(GooglecastDevice scanDevice);
		public void onRemoveDevice(GooglecastDevice scanDevice);
	};
	/**
	 * May be null; every callback checks it before notifying.
	 */
	private OnCastManagerListener mOnCastScannerListener;
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	/**
	 * Keyed by route id; a lookup here stops the same route from being announced twice.
	 */
	private Map<String, GooglecastDevice> mCastDeviceMap;
	private Context mContext;
	private String mAppId;
	private SessionManager mSessionManager;
	/**
	 * Set on selection and cleared only when that same route id is unselected, or in release.
	 */
	private RouteInfo mSelectRouteInfo;
	
	public GooglecastManager(Context context, String appId) {
		mContext = context;
		mAppId = appId;
		
		init();
	}	

	public void clear() {
		mCastDeviceMap.clear();
	}

	public void release() {
		// The session manager is only set by scanStart, so calling release before any scan does
		// nothing except clear the selection.
		if(mSessionManager != null) {
			mSessionManager.endCurrentSession(true);
			mSessionManager = null;
		}
		mSelectRouteInfo = null;
	}
	
	/**
	 * Known routes are reported to the listener first; routes found later come through the
	 * callback.
	 */
	public void scanStart(OnCastManagerListener l) {
		NLog.i(TAG, "scanStart");
		clear();
		mOnCastScannerListener = l;
		updateDeviceList(mOnCastScannerListener);
		
		mSessionManager = CastContext.getSharedInstance(mContext).getSessionManager();
		// Active scan makes the router probe the network for receivers, not just list cached ones,
		// until removeCallback in scanStop.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCB, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}

	public void scanStop() {
		mMediaRouter.removeCallback(mMediaRouterCB);
		mOnCastScannerListener = null;
		mMediaRouter = null;
		clear();
		release();
	}

	private void init() {
		mCastDeviceMap = new HashMap<String, GooglecastDevice>();
		mMediaRouter = MediaRouter.getInstance(mContext);
		// Only routes that support the Cast control category for this receiver app id match, so
		// routes for other apps never reach the callbacks.
		mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
				CastMediaControlIntent.categoryForCast(mAppId)).build();
	}

	/**
	 * Rebuilds the map from scratch and announces each kept route to l, which may be null for a
	 * silent refresh.
	 */
	private void updateDeviceList(OnCastManagerListener l) {
		clear();
		List<RouteInfo> routes = mMediaRouter.getRoutes();
		for(RouteInfo ri : routes) {
			// The default route is the phone's own output, not a receiver.
			if(ri.isDefault())
				continue;
			if(ri.getDeviceType() != RouteInfo.DEVICE_TYPE_TV && ri.getDeviceType() != RouteInfo.DEVICE_TYPE_SPEAKER)
				continue;

			GooglecastDevice scanDevice = new GooglecastDevice(mContext, mMediaRouter, ri);
			mCastDeviceMap.put(ri.getId(), scanDevice);
			if(l != null)
				l.onAddDevice(scanDevice);
		}
	}

	private final Callback mMediaRouterCB = new Callback() {
		@Override
		public void onProviderAdded(MediaRouter router, ProviderInfo provider) {
			
		}
		
		@Override
		public void onProviderChanged(MediaRouter router, ProviderInfo provider) {
			
		}
		
		@Override
		public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {
			
		}
		
		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo info) {
			NLog.i(TAG, "onRouteAdded : " + info.getId() + " " + info.getName());
			// The listener hears of the device before it enters the map. A route already in the
			// map is ignored, so repeated add events cause no duplicate notification.
			if((info.getDeviceType() == RouteInfo.DEVICE_TYPE_TV || info.getDeviceType() == RouteInfo.DEVICE_TYPE_SPEAKER) && mCastDeviceMap.get(info.getId()) == null) {
				GooglecastDevice scanDevice = new GooglecastDevice(mContext, router, info);
				if(mOnCastScannerListener != null)
					mOnCastScannerListener.onAddDevice(scanDevice);
				mCastDeviceMap.put(info.getId(), scanDevice);
			}
		}
		
		@Override
		public void onRouteChanged(MediaRouter router, RouteInfo info) {
			Log.i(TAG, "onRouteChanged : " + info.getId() + " " + info.getName());
			// A change to a matching route not yet in the map is treated as an addition. For a
			// route already known, the stored GooglecastDevice keeps its old RouteInfo and no
			// change is reported.
			if((info.getDeviceType() == RouteInfo.DEVICE_TYPE_TV || info.getDeviceType() == RouteInfo.DEVICE_TYPE_SPEAKER) && mCastDeviceMap.get(info.getId()) == null) {
				GooglecastDevice scanDevice = new GooglecastDevice(mContext, router, info);
				if(mOnCastScannerListener != null)
					mOnCastScannerListener.onAddDevice(scanDevice);
				mCastDeviceMap.put(info.getId(), scanDevice);
			}
		}
		
		@Override
		public void onRouteVolumeChanged(MediaRouter router, RouteInfo info) {
			
		}
		
		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo info) {
			Log.d(TAG, "onRouteRemoved: route=" + info.getName());
			String routeId = info.getId();
			GooglecastDevice castDevice = mCastDeviceMap.get(routeId);
			// Routes that were filtered out never entered the map, so their removal gives no
			// callback.
			if (castDevice != null) {
				mCastDeviceMap.remove(routeId);
				
				if(mOnCastScannerListener != null)
					mOnCastScannerListener.onRemoveDevice(castDevice);
			}
		}
		
		@Override
	    public void onRouteSelected(MediaRouter router, RouteInfo info) {
            Log.d(TAG, "onRouteSelected: route=" + info.getName());
            mSelectRouteInfo = info;
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo info) {
            Log.d(TAG, "onRouteUnselected: route=" + info.getName());
			// Compared by id so that unselecting some other route leaves the tracked selection in
			// place.
			if(mSelectRouteInfo != null && mSelectRouteInfo.getId().equals(info.getId())) {
				mSelectRouteInfo = null;
			}
        }
        
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        	
        }
    };
}
