/*
 * Sets up the process. onCreate initializes security helpers, preferences, the video player SDK,
 * Kakao, Facebook and Stetho, and swaps the default sans typeface for a bundled font. It keeps two
 * static handles for other code: the application instance, and the activity most recently created,
 * started or resumed, which a lifecycle callback keeps current. The instance must be stored before
 * KakaoSDK.init, because the Kakao adapter returns it as its application context.
 */
package com.peldavo.touchclass;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public class TCApplication extends MultiDexApplication {

	public final String TAG = "TCApplication";
	
	/**
	 * Set in onCreate and cleared in onTerminate; null before onCreate has run.
	 */
	private static volatile TCApplication instance = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		MultiDex.install(this);

		SecureUtil.init(this);

		// Registered early so each activity created after this point updates currentActivity.
		registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		
		instance = this;

		// A failure here is only logged, so the app keeps the system font.
		overrideFont(this, "sans", "NotoSansKR-DemiLight-Hestia.otf");
		
		//Create preference
		TCPreferences.init(this);
		
		//초기화
		NewinVideoView.initNPlayerSDK(this);

		KakaoSDK.init(new KakaoSDKAdapter());

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		//Stetho 설정. 네트워킹 디버깅용
		//크롬에서 chrome://inspect로 접속해 확인 가능
		Stetho.initializeWithDefaults(this);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		nPlayerSDK.release();

		unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		
		instance = null;
	}
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	public static void setCurrentActivity(Activity mCurrentActivity) {
		TCApplication.currentActivity = mCurrentActivity;
	}
	
	public static TCApplication getGlobalApplicationContext() {
		return instance;
	}
	
	/**
	 * Written on create, start and resume only; the other callbacks leave it unchanged.
	 */
	private static volatile Activity currentActivity = null;
	Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStopped(Activity activity) {
		}
		@Override
		public void onActivityStarted(Activity activity) {
			setCurrentActivity(activity);
		}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}
		@Override
		public void onActivityResumed(Activity activity) {
			setCurrentActivity(activity);
		}
		@Override
		public void onActivityPaused(Activity activity) {
		}
		@Override
		public void onActivityDestroyed(Activity activity) {
		}
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			setCurrentActivity(activity);
		}
	};
	
	/**
	 * Kakao login setup: all Kakao login types, secure mode, individual approval, no webview
	 * timer, and form data saved.
	 */
	private static class KakaoSDKAdapter extends KakaoAdapter {
		@Override
		public ISessionConfig getSessionConfig() {
			return new ISessionConfig() {

				@Override
				public AuthType[] getAuthTypes() {
					return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
				}

				@Override
				public boolean isUsingWebviewTimer() {
					return false;
				}

				@Override
				public boolean isSecureMode() {
					return true;
				}

				@Override
				public ApprovalType getApprovalType() {
					return ApprovalType.INDIVIDUAL;
				}

				@Override
				public boolean isSaveFormData() {
					return true;
				}
			};
		}

		@Override
		public IApplicationConfig getApplicationConfig() {
			return new IApplicationConfig() {
				@Override
				public Context getApplicationContext() {
					return TCApplication.getGlobalApplicationContext();
				}
			};
		}
	}
	
	/**
	 * Loads the asset font and writes it by reflection into the static Typeface field with the
	 * given name, so views using that family draw with it. A missing asset, missing field or
	 * blocked access is logged, and the call returns with nothing changed.
	 */
	public void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
		try {
			final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
			final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
			defaultFontTypefaceField.setAccessible(true);
			defaultFontTypefaceField.set(null, customFontTypeface);
			
		} catch(RuntimeException e1) {
			TCUtil.printStatckTrack(e1);
			
		} catch (NoSuchFieldException e) {
			TCUtil.printStatckTrack(e);
			
		} catch (IllegalAccessException e) {
			TCUtil.printStatckTrack(e);
			
		}
	}
	
	@SuppressWarnings("unused")
	private String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);

		try {
			Throwable tmp = throwable;
			while (tmp != null) {
				tmp.printStackTrace(pw);
				tmp = tmp.getCause();
			}
			return sw.toString();
		} catch(RuntimeException e) {
			TCUtil.printStatckTrack(e);
			
		} finally {
			pw.close();
		}
		return null;
	}
}
