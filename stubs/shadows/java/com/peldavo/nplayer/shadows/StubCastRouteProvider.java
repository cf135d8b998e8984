package com.peldavo.nplayer.shadows;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

/**
 * STAND-IN for the Cast route provider of Play services and the Cast receiver it finds on the
 * network (a TV, which is a device): while a discovery request asks for Cast categories it
 * publishes one TV route that supports them. Selecting the route opens a session
 * (ShadowCastContext); the receiver's playback is ShadowRemoteMediaClient.
 */
final class StubCastRouteProvider extends MediaRouteProvider {

	static final String ROUTE_ID = "stub-cast-receiver-0001";
	/** CastMediaControlIntent.categoryForCast(appId) is this, "/" and the app id. */
	private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

	StubCastRouteProvider(Context context) {
		super(context);
	}

	@Override
	public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
		if (request == null)
			return;
		IntentFilter filter = new IntentFilter();
		for (String category : request.getSelector().getControlCategories())
			if (category.startsWith(CAST_CATEGORY))
				filter.addCategory(category);
		if (filter.countCategories() == 0)
			return;
		MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, "거실 TV")
				.setDescription("캐스트 수신기")
				.setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
				.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
				.addControlFilter(filter)
				.setEnabled(true)
				.build();
		setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
	}

	@Override
	public RouteController onCreateRouteController(String routeId) {
		return ROUTE_ID.equals(routeId) ? new RouteController() {} : null;
	}
}
