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

	private SessionManager mSessionManager;

	// the last parameter is Play services' MediaRouter wrapper (obfuscated name of cast-framework 21.0.1)
	@Implementation
	protected void __constructor__(final Context context, final CastOptions options, List<SessionProvider> providers,
			com.google.android.gms.internal.cast.zzaj router) {
		mSessionManager = new SessionManager(null, context);
		final String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
		MediaRouter mediaRouter = MediaRouter.getInstance(context);
		mediaRouter.addProvider(new StubCastRouteProvider(context));
		mediaRouter.addCallback(new MediaRouteSelector.Builder().addControlCategory(category).build(), new MediaRouter.Callback() {
			@Override
			public void onRouteSelected(MediaRouter r, MediaRouter.RouteInfo route) {
				if (route.supportsControlCategory(category))
					((ShadowSessionManager) Shadow.extract(mSessionManager)).start(context, route);
			}

			@Override
			public void onRouteUnselected(MediaRouter r, MediaRouter.RouteInfo route) {
				((ShadowSessionManager) Shadow.extract(mSessionManager)).end(route, false);
			}
		});
	}

	@Implementation
	protected SessionManager getSessionManager() {
		return mSessionManager;
	}

	/**
	 * Forgets the shared instance (static field of cast-framework 21.0.1) and androidx MediaRouter's
	 * router, which belong to the app process, as a new process would. Robolectric runs no resetter of
	 * these shadows, so a test that casts calls this when it ends.
	 */
	public static void reset() {
		ReflectionHelpers.setStaticField(CastContext.class, "zzc", null);
		ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
	}
}
