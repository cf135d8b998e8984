package com.peldavo.nplayer.net;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Named in the manifest (OPTIONS_PROVIDER_CLASS_NAME) for CastContext.getSharedInstance, which
 * GooglecastManager, GooglecastDevice and GooglecastMediaClient use. Sessions open the default
 * media receiver, which plays the MediaInfo that GooglecastMediaClient loads.
 */
public class GooglecastOptionsProvider implements OptionsProvider {
	@Override
	public CastOptions getCastOptions(Context context) {
		return new CastOptions.Builder()
				.setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
				.build();
	}

	@Override
	public List<SessionProvider> getAdditionalSessionProviders(Context context) {
		return null;
	}
}
