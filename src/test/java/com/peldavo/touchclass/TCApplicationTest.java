package com.peldavo.touchclass;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.peldavo.touchclass.util.TCPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application: onCreate runs through its SDKs with no network. */
@RunWith(RobolectricTestRunner.class)
public class TCApplicationTest {

    @Test
    public void onCreateSetsUpPreferencesAndTheSdks() {
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TCApplication.getGlobalApplicationContext());
        assertNotNull(TCPreferences.getInstance());
        assertTrue(FacebookSdk.isInitialized());
    }
}
