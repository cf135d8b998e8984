/*
 * Uses the TCApplication that Robolectric creates from the manifest before each test. The first
 * test checks that onCreate set the static app holder, the preferences singleton and the Facebook
 * SDK. The second test starts the Firebase init provider itself, then calls the FCM token and
 * Crashlytics the way the login code does.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.peldavo.touchclass.fcm.FCMToken;
import com.peldavo.touchclass.util.TCPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application: onCreate runs through its SDKs with no network. */
@RunWith(RobolectricTestRunner.class)
public class TCApplicationTest {

    @Test
    public void onCreateSetsUpPreferencesAndTheSdks() {
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        // The static holder must be this very instance, not an equal one.
        assertSame(app, TCApplication.getGlobalApplicationContext());
        assertNotNull(TCPreferences.getInstance());
        assertTrue(FacebookSdk.isInitialized());
    }

    /** Robolectric starts no provider by itself; the manifest's one brings Firebase up for the login calls. */
    @Test
    public void firebaseComesUpFromTheManifestForTheLoginCalls() {
        // The authority string given here is the one the provider is registered under.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.peldavo.touchclass.firebaseinitprovider");
        // With no network, the code expects an empty token string rather than an exception.
        assertEquals("", FCMToken.getFCMToken());
        FirebaseCrashlytics.getInstance().setUserId("user@example.com");
    }
}
