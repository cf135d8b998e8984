/*
 * Runs the OAuth2 code flow for the Google Drive configuration. Requesting the authorize URL
 * without following redirects yields a 302 whose Location is the redirect URI carrying a code.
 * Logging in with that code once succeeds, while reusing it and a wrong code each produce an
 * error. Results are counted after idling the main looper.
 */
package com.peldavo.nplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** J16: cloud login: the sign-in page hands back a code, and the code logs in once; a wrong code fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudLoginTest {

    @Test
    public void signInCodeLogsInOnceAndAWrongCodeFails() throws Exception {
        // newGoogleDrive gives the OAuth2 setup whose authorize URL, redirect URI and provider
        // name are used below.
        OAuth2 drive = OAuth2.newGoogleDrive();
        final List<JSONObject> logins = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        OAuth2.OnOAuth2Listener listener = new OAuth2.OnOAuth2Listener() {
            public void onLogin(OAuth2 auth, JSONObject response) { logins.add(response); }
            public void onError(OAuth2 auth, String domain, int code, String message) { errors.add(message); }
        };

        // the user signs in on the authorize page; the browser comes back to the redirect URI with a code
        HttpURLConnection page = (HttpURLConnection) new URL(drive.getAuthorizeUrl()).openConnection();
        // Redirect following is off, so the 302 and its Location header can be read instead of
        // followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String location = page.getHeaderField("Location");
        assertTrue(location.startsWith(drive.getRedirectUri()));
        // The code is taken from the redirect's query string, as a browser returning to the app
        // would deliver it.
        String code = Uri.parse(location).getQueryParameter("code");

        drive.login(code, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // One idle is enough for the code exchange to complete and report.
        assertEquals(1, logins.size());
        assertEquals("Google Drive", logins.get(0).getString("provider"));
        // Only a non-empty token is required; its value is not checked.
        assertTrue(logins.get(0).getString("access_token").length() > 0);

        // The same code is used again alongside an invalid one. Logins stay at one and errors
        // become two, so a code works only once.
        drive.login(code, listener);
        drive.login("wrong", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logins.size());
        assertEquals(2, errors.size());
        drive.release();
    }
}
