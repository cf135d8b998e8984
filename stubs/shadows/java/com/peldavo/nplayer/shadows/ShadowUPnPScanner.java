package com.peldavo.nplayer.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native SSDP search behind com.peldavo.nplayer.net.UPnPScanner, which cannot be
 * had: start and refresh announce the stand-in renderer (StubRenderer) through onAddDevice with the
 * address of its device description, as a search answer would; stop ends the search.
 */
@Implements(className = "com.peldavo.nplayer.net.UPnPScanner", isInAndroidSdk = false)
public class ShadowUPnPScanner {

	@RealObject
	private Object realScanner;
	private String mFilterCriteria;

	@Implementation
	protected long newNativeContext() {
		return 1;
	}

	@Implementation
	protected void releaseNativeContext() {
	}

	@Implementation
	protected void startNative() {
		try {
			ReflectionHelpers.callInstanceMethod(realScanner, "onAddDevice", ClassParameter.from(String.class, StubRenderer.descriptionUrl()));
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected void stopNative() {
	}

	@Implementation
	protected void refreshNative() {
		startNative();
	}

	@Implementation
	protected void setFilterCriteriaNative(String filterCriteria) {
		mFilterCriteria = filterCriteria;
	}

	@Implementation
	protected String getFilterCriteriaNative() {
		return mFilterCriteria;
	}
}
