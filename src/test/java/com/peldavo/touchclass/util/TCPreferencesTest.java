/*
 * Checks two flags that TCPreferences keeps across init, which acts as an app restart here. The
 * login flag is off on fresh storage and stays on once set. The update prompt stays off after it
 * is marked for the installed version, and it is due again once the package's versionCode changes.
 */
package com.peldavo.touchclass.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts with init on the application Robolectric creates for that test.
        TCPreferences.init(app);
    }

    @Test
    public void loginFlagIsOffUntilSetAndOutlivesARestart() {
        assertFalse(TCPreferences.getInstance().isLogin());
        TCPreferences.getInstance().setLogin(true);
        // A second init reads the stored values again, as a restart would.
        TCPreferences.init(app);
        assertTrue(TCPreferences.getInstance().isLogin());
        TCPreferences.getInstance().setLogin(false);
        assertFalse(TCPreferences.getInstance().isLogin());
    }

    @Test
    public void updatePromptShowsOncePerInstalledVersion() throws Exception {
        assertTrue(TCPreferences.getInstance().isAppUpdateNotification());
        TCPreferences.getInstance().updateAppUpdateNotification();
        TCPreferences.init(app);
        assertFalse(TCPreferences.getInstance().isAppUpdateNotification());

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Raising versionCode and reinstalling leaves the stored mark on an older version, so the
        // prompt is due again with no new init.
        info.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(TCPreferences.getInstance().isAppUpdateNotification());
    }
}
