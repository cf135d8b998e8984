package com.peldavo.nplayer.shadows;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Play services' side of SessionManager and its CastSession: one Cast session at a
 * time, opened and ended by ShadowCastContext as MediaRouter selects and unselects the receiver's
 * route, and reported to the listeners added here; the session holds the receiver's media client
 * (ShadowRemoteMediaClient). Ending with stopCasting stops the receiver's media and unselects the
 * route.
 */
@Implements(value = SessionManager.class, isInAndroidSdk = false)
public class ShadowSessionManager {

	private final List<SessionManagerListener> mListeners = new CopyOnWriteArrayList<>();
	private CastSession mSession;
	private MediaRouter.RouteInfo mRoute;
	private Context mContext;

	@Implementation
	protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
		mListeners.add(listener);
	}

	@Implementation
	protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
		mListeners.remove(listener);
	}

	@Implementation
	protected CastSession getCurrentCastSession() {
		return mSession;
	}

	@Implementation
	protected Session getCurrentSession() {
		return mSession;
	}

	@Implementation
	protected void endCurrentSession(boolean stopCasting) {
		MediaRouter.RouteInfo route = mRoute;
		end(route, stopCasting);
		if (route != null && route.isSelected())
			MediaRouter.getInstance(mContext).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
	}

	/**
	 * CastSession's constructor binds to Play services, so the session is made without it and given
	 * the receiver's media client (field of cast-framework 21.0.1), which getRemoteMediaClient returns.
	 */
	private static CastSession newSession() {
		try {
			java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			field.setAccessible(true);
			Object unsafe = field.get(null);
			CastSession session = (CastSession) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CastSession.class);
			ReflectionHelpers.setField(session, "zzi", new RemoteMediaClient(null));
			return session;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	void start(Context context, MediaRouter.RouteInfo route) {
		if (mSession != null)
			end(mRoute, false);
		mContext = context;
		String sessionId = UUID.randomUUID().toString();
		CastSession session = newSession();
		for (SessionManagerListener listener : mListeners)
			listener.onSessionStarting(session);
		mSession = session;
		mRoute = route;
		for (SessionManagerListener listener : mListeners)
			listener.onSessionStarted(session, sessionId);
	}

	@SuppressWarnings("unchecked")
	void end(MediaRouter.RouteInfo route, boolean stopCasting) {
		CastSession session = mSession;
		if (session == null || route == null || !route.getId().equals(mRoute.getId()))
			return;
		for (SessionManagerListener listener : mListeners)
			listener.onSessionEnding(session);
		if (stopCasting) {
			RemoteMediaClient client = session.getRemoteMediaClient();
			((ShadowRemoteMediaClient) Shadow.extract(client)).stopReceiver();
		}
		mSession = null;
		mRoute = null;
		for (SessionManagerListener listener : mListeners)
			listener.onSessionEnded(session, 0);
	}
}
