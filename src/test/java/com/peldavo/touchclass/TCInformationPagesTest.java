/*
 * Opens the information screens under settings on a logged-in device and checks which address each
 * web view loaded, or which asset text a screen shows. For web pages, the test also fetches the
 * loaded address itself to confirm that it answers with the expected page text. closeUntil walks
 * back between screens with the title bar's left button, and fetch reads a whole response body.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Terms and privacy pages, FAQ, program information with the open-source licences. */
@RunWith(RobolectricTestRunner.class)
public class TCInformationPagesTest {

    /** Both pages come from the group's server, under the title of each. */
    @Test
    public void termsAndPrivacyPagesLoadFromTheGroupServer() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            device.step("click program_information");
            String screen = device.step("click terms_and_conditions");
            assertTrue(device.top() instanceof TCTermActivity);
            assertTrue(screen.contains("[title_bar_text] 이용약관"));
            String url = shadowOf((WebView) device.find("web_term")).getLastLoadedUrl();
            // The terms page is expected at the agree path under the stub server's base address.
            assertEquals(StubServer.baseUrl() + "/member/agree", url);
            assertTrue(fetch(url).contains("제1조 목적"));
            // Going back is needed because the privacy entry sits on the program information
            // screen, not on the terms page.
            closeUntil(device, TCProgramInformationActivity.class);

            screen = device.step("click privacy_terms");
            assertTrue(screen.contains("[title_bar_text] 개인정보 처리방침"));
            url = shadowOf((WebView) device.find("web_term")).getLastLoadedUrl();
            assertEquals(StubServer.baseUrl() + "/member/privacy", url);
            assertTrue(fetch(url).contains("수집 항목"));
        } finally {
            device.stop();
        }
    }

    /** The FAQ address of the flavor, answered by the stand-in through the phone's network. */
    @Test
    public void faqLoadsTheFlavorsPage() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            device.step("click setting_faq");
            assertTrue(device.top() instanceof TCFAQActivity);
            String url = shadowOf((WebView) device.find("faq_web")).getLastLoadedUrl();
            // The FAQ address comes from the flavor constant, so the check follows whichever
            // flavor the tests are built for.
            assertEquals(TCFlavor.FLAVOR_FAQ_URL, url);
            assertTrue(fetch(url).contains("자주 묻는 질문"));
        } finally {
            device.stop();
        }
    }

    /** The licences screen shows the LEGAL.txt asset whole. */
    @Test
    public void programInformationShowsTheLicences() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click setting_button");
            String screen = device.step("click program_information");
            assertTrue(screen.contains("[opensource_license] 오픈소스 라이선스"));
            device.step("click opensource_license");
            assertTrue(device.top() instanceof TCOpensourceLicenseActivity);
            String legal;
            // The asset is read from the activity's own assets so the comparison uses the same
            // file the screen loaded; the text must match as a whole, not just contain the licence
            // name.
            try (InputStream in = device.top().getAssets().open("LEGAL.txt")) {
                legal = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            assertEquals(legal, ((TextView) device.find("legal_text")).getText().toString());
            assertTrue(legal.contains("Apache License, Version 2.0"));
            closeUntil(device, TCProgramInformationActivity.class);
        } finally {
            device.stop();
        }
    }

    /** Taps the close button until the given screen is on top again. */
    static void closeUntil(Device device, Class<?> screen) throws Exception {
        // There are at most three presses: the loop stops as soon as the wanted screen is on top,
        // and the assertion after it fails if three presses were not enough.
        for (int i = 0; i < 3 && !screen.isInstance(device.top()); i++) device.step("click left_button");
        assertTrue(screen.isInstance(device.top()));
    }

    private static String fetch(String url) throws Exception {
        // The body is read whole and decoded as UTF-8, which the Korean page text needs in order
        // to compare correctly.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
