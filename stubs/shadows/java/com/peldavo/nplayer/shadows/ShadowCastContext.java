package com.peldavo.nplayer.shadows;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stands in for the part of CastContext that Play services runs (its dynamite module, not on the
 * host): the real getSharedInstance still reads the OptionsProvider named in the manifest. The
 * context starts the stand-in Cast discovery (StubCastRouteProvider) and, like the framework, opens
 * a session on the SessionManager (ShadowSessionManager) when a Cast route of the options' app id
 * is selected through MediaRouter and ends it when the route is unselected.
 */
@Implements(value = CastContext.class, isInAndroidSdk = false)
public class ShadowCastContext {

	private static StubCastRouteProvider sProvider;
	private static MediaRouter.Callback sCallback;
	private SessionManager mSessionManager;

	// the last parameter is Play services' MediaRouter wrapper (obfuscated name of cast-framework 21.0.1)
	@Implementation
	protected void __constructor__(final Context context, final CastOptions options, List<SessionProvider> providers,
			com.google.android.gms.internal.cast.zzaj router) {
		mSessionManager = new SessionManager(null, context);
		final String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
		MediaRouter mediaRouter = MediaRouter.getInstance(context);
		sProvider = new StubCastRouteProvider(context);
		mediaRouter.addProvider(sProvider);
		sCallback = new MediaRouter.Callback() {
			@Override
			public void onRouteSelected(MediaRouter r, MediaRouter.RouteInfo route) {
				if (route.supportsControlCategory(category))
					((ShadowSessionManager) Shadow.extract(mSessionManager)).start(context, category, route);
			}

			@Override
			public void onRouteUnselected(MediaRouter r, MediaRouter.RouteInfo route) {
				((ShadowSessionManager) Shadow.extract(mSessionManager)).end(route, false);
			}
		};
		mediaRouter.addCallback(new MediaRouteSelector.Builder().addControlCategory(category).build(), sCallback);
	}

	@Implementation
	protected SessionManager getSessionManager() {
		return mSessionManager;
	}

	@Resetter
	public static void reset() {
		// the shared instance (static field of cast-framework 21.0.1)
		ReflectionHelpers.setStaticField(CastContext.class, "zzc", null);
		if (sProvider != null) {
			MediaRouter mediaRouter = MediaRouter.getInstance(sProvider.getContext());
			mediaRouter.removeCallback(sCallback);
			mediaRouter.removeProvider(sProvider);
			sProvider = null;
		}
	}
}
