/*
 * Calls each request group's factory methods against StubServer with StubNetwork's routing
 * applied, and checks parsed bodies and failure messages. run enqueues a call with a listener that
 * records the body or the message, then pumps the main looper until the listener fires; ok wraps
 * run and fails on any message. login stores the returned oAuth_Uuid and the mail in TCSession.
 * Later requests carry whichever uuid is set there, as lmsRequestAndRefusedEdit shows by swapping
 * it. assertExpiry covers the expiry codes, which bypass the listener and end on the login screen.
 */
package com.peldavo.touchclass.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCApplication;
import com.peldavo.touchclass.TCLoginActivity;
import com.peldavo.touchclass.api.request.AlarmRequest;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.api.request.GroupRequest;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.api.request.SsoRequest;
import com.peldavo.touchclass.api.request.StickerRequest;
import com.peldavo.touchclass.api.request.UploadRequest;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.stub.server.StubNetwork;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCURL;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's request classes (ApiProvider, GeneralResponse) against the stand-in server, one test per request group. */
@RunWith(RobolectricTestRunner.class)
public class ApiStubServerTest {
    Context context;
    /**
     * Root URL of the running stub server, used both to route requests and as the expected host in
     * responses.
     */
    String base;

    /** What a call delivered: the success body or the failure message. */
    static final class Result {
        Object body;
        String failed;
        /**
         * Set by either listener method, so a success with a null body can be told from a call
         * that never answered.
         */
        boolean done;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The server is started first because the network routing is built from the base it
        // returns.
        base = StubServer.start();
        StubNetwork.apply(base);
        // the manifest's provider brings Firebase up, as on a phone (login asks FirebaseInstanceId for the token)
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.peldavo.touchclass.firebaseinitprovider");
        // the develop-domain setting of TCResetPasswordActivity's hidden panel, pointed at the stand-in
        TCURL.getInst().setDevelopSetting("kb", base, base, true, true);
    }

    @After
    public void tearDown() {
        // Clears the activity set by sessionExpiryOpensLogin, so the next test's failures reach
        // listeners instead of dialogs.
        TCApplication.setCurrentActivity(null);
    }

    static <T> Result run(ApiCall<T> call) throws InterruptedException {
        final Result result = new Result();
        call.enqueue(null, new ApiCallbackListener<T>() {
            @Override
            public void onSuccess(T body) { result.body = body; result.done = true; }

            @Override
            public void onFailed(String message) { result.failed = message; result.done = true; }
        });
        // Up to 1000 rounds of looper idle plus a 10 ms sleep, about ten seconds, give the network
        // thread time to answer. On timeout, done stays false.
        for (int i = 0; i < 1000 && !result.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    static Map ok(ApiCall<?> call) throws InterruptedException {
        Result r = run(call);
        // The failure message doubles as the assertion text, so a refused call shows the server's
        // reason.
        assertNull(r.failed, r.failed);
        assertTrue(r.done);
        // Bodies that are not maps, such as lists or plain strings, come back as null here; tests
        // needing them use run instead.
        return r.body instanceof Map ? (Map) r.body : null;
    }

    void login(String mail, String password) throws InterruptedException {
        Map session = ok(MemberRequest.login(mail, password, context));
        // The session uuid the server issued is what later requests send.
        TCSession.getInst().setAuthUuid((String) session.get("oAuth_Uuid"));
        TCSession.getInst().setEmail(mail);
    }

    @Test
    public void memberRequest() throws Exception {
        // no current activity: GeneralResponse hands over the server's errMsg
        assertEquals("비밀번호가 일치하지 않습니다.", run(MemberRequest.login("hong@example.com", "wrong", context)).failed);
        login("hong@example.com", "test1234!");
        assertEquals("홍길동", ok(MemberRequest.memberData()).get("Mb_Name"));
        ok(MemberRequest.memberEdit("홍길동", "새 소개"));
        assertEquals("새 소개", ok(MemberRequest.memberData()).get("Mb_Desc"));
        ok(MemberRequest.configEdit("ALL"));
        assertEquals("ALL", ok(MemberRequest.configData()).get("Cf_NoPushDetail"));
        // pointData's body is a list, so run is used, since ok would return null for it.
        assertTrue(((List) run(MemberRequest.pointData()).body).size() >= 3);
        // the version file's fixed https host, reached through StubNetwork's proxy
        assertEquals("18", ok(MemberRequest.version()).get("release_version"));
    }

    @Test
    public void groupAndSsoRequest() throws Exception {
        login("hong@example.com", "test1234!");
        // The group set answers with the server's own base as http_url.
        assertEquals(base, ok(GroupRequest.requestGroupSet("kb", "Android")).get("http_url"));
        // An empty search term lists every group in the server data.
        assertEquals(((List) StubServer.data().get("groups")).size(), ((List) ok(GroupRequest.groupSearch("")).get("items")).size());
        Map token = ok(SsoRequest.ssoToken("kb"));
        // The token key from the first call is what the SSO login is made with.
        assertEquals("hong@example.com", ok(SsoRequest.ssoLogin("kb", (String) token.get("tokenkey"), context)).get("Mb_Mail"));
    }

    @Test
    public void lmsRequestAndRefusedEdit() throws Exception {
        login("kim@example.com", "kim5678!");
        // Kim's uuid is kept before hong logs in, so the edit can later be sent under kim's
        // session.
        String kim = TCSession.getInst().getAuthUuid();
        login("hong@example.com", "test1234!");
        Map<String, String> filter = new HashMap<>();
        filter.put("CsT_Id", "102");
        // The count arrives as a string and is parsed to compare it with before plus one.
        int before = Integer.parseInt((String) ok(LmsRequest.opinionCount(filter)).get("cnt"));
        Map written = ok(LmsRequest.opinionWrite(null, "102", "510", "보고서 의견", null, null, null, null, null, "", null, 0, null));
        assertEquals(String.valueOf(before + 1), ok(LmsRequest.opinionCount(filter)).get("cnt"));
        String opId = (String) written.get("Op_Id");

        TCSession.getInst().setAuthUuid(kim);
        // Under kim's session, editing hong's opinion is refused with the author-only message.
        assertEquals("작성자만 수정하거나 삭제할 수 있습니다.", run(LmsRequest.opinionEdit(opId, "남의 글", null, null, null, null, null, "", null, 0, null)).failed);
        // Kim may still comment on and like the opinion.
        ok(LmsRequest.commentWrite(opId, "댓글", null, null, null, null));
        ok(LmsRequest.likeWrite(opId));
        assertEquals(1, ((List) ok(LmsRequest.opinionDetail(opId)).get("comment")).size());
        assertEquals(1, ((List) ok(LmsRequest.myCourse()).get("items")).size());
    }

    @Test
    public void alarmRequest() throws Exception {
        login("hong@example.com", "test1234!");
        String unread = (String) ok(AlarmRequest.alarmCount()).get("alarm_cnt");
        assertTrue(Integer.parseInt(unread) > 0);
        assertTrue(((List) ok(AlarmRequest.alarmList(1, 30)).get("items")).size() >= 3);
        // Listing the alarms marks them read, so the unread count drops to "0" afterwards.
        assertEquals("0", ok(AlarmRequest.alarmCount()).get("alarm_cnt"));
        assertEquals(3, ((List) ok(AlarmRequest.noticeList(TCSession.getInst().getAuthUuid(), "1", "30", 0)).get("items")).size());
    }

    @Test
    public void viewerRequest() throws Exception {
        login("hong@example.com", "test1234!");
        Map data = ok(ViewerRequest.viewerData("101", "1011", "1"));
        assertEquals(2, ((List) data.get("pages")).size());
        Map<String, Object> memo = new HashMap<>();
        memo.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        memo.put("CsT_Id", "101");
        memo.put("Cu_Id", "902");
        memo.put("Mm_Idx", "0");
        memo.put("Mm_Word", "SUM");
        memo.put("Mm_Desc", "합계 함수");
        String mmId = (String) ok(ViewerRequest.memoWrite(memo)).get("Mm_Id");
        // Numbers in the body come back as Double, as gamificationRequest also asserts, so okNum
        // is compared with 1000.0.
        assertEquals(1000.0, ok(ViewerRequest.orderCheck("101", "1011", "10111")).get("okNum"));
        // elementStart's body is a plain string, so run is used rather than ok.
        String seq = (String) run(ViewerRequest.elementStart("101", "1011", "10111", "movie.mp4", "video", "Android")).body;
        assertNotNull(seq);
        ok(ViewerRequest.memoDelete(mmId));
    }

    @Test
    public void gamificationRequest() throws Exception {
        login("hong@example.com", "test1234!");
        Map ranking = ok(GamificationRequest.rankingData(0, "R2026-12", 1, null));
        // Numeric fields in the parsed body are Double.
        assertTrue(((Map) ranking.get("info")).get("Order") instanceof Double);
        assertEquals(4, ((List) ok(GamificationRequest.badgeList()).get("items")).size());
        // Only the presence of a failure message is asserted, not its text.
        assertNotNull(run(GamificationRequest.badgeState("B2", true)).failed);
        assertEquals(2, ((List) run(GamificationRequest.frameList()).body).size());
    }

    @Test
    public void uploadAndStickerRequest() throws Exception {
        login("hong@example.com", "test1234!");
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        // The upload URL is built from the opinion image format and the current CP domain.
        String path = (String) run(UploadRequest.uploadImage(String.format(TCURL.TOUCHCLASS_API_OPINION_IMAGE_UPLOAD, TCURL.getCpDomain()), file)).body;
        // The server answers with a path under its files/photo folder.
        assertTrue(path.startsWith(base + "/files/photo/"));
        Map stickers = ok(StickerRequest.stickerList());
        assertNotNull(stickers.get("common"));
    }

    @Test
    public void sessionExpiryOpensLogin() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a current activity set, the expiry codes become a dialog on it instead of a
        // listener call.
        TCApplication.setCurrentActivity(activity);

        // A uuid the server never issued gives 9999.
        TCSession.getInst().setAuthUuid("unknown");
        assertExpiry(activity, 9999);

        ok(MemberRequest.signUp("kb", "expiry@example.com", "pw-1", "만료"));
        // Two logins of one account under different android_uuid values. The first session, used
        // after the second login, is answered with 9997.
        TCPreferences.getInstance().setStringPreferences("android_uuid", "phone-1");
        login("expiry@example.com", "pw-1");
        String first = TCSession.getInst().getAuthUuid();
        TCPreferences.getInstance().setStringPreferences("android_uuid", "phone-2");
        login("expiry@example.com", "pw-1");
        String second = TCSession.getInst().getAuthUuid();
        TCSession.getInst().setAuthUuid(first);
        assertExpiry(activity, 9997);

        TCSession.getInst().setAuthUuid(second);
        // A zero session lifetime lets the second session expire, and the 5 ms sleep makes sure
        // some time has passed. The property is cleared in finally so later tests keep the default
        // lifetime.
        System.setProperty("stub.server.sessionTtl", "0");
        try {
            Thread.sleep(5);
            assertExpiry(activity, 9998);
        } finally {
            System.clearProperty("stub.server.sessionTtl");
        }

        // After withdrawal, the same session gives 9996.
        ok(MemberRequest.withdraw());
        assertExpiry(activity, 9996);
    }

    /** 9996-9999 reach no listener: a dialog shows, and its button opens the login screen with the code. */
    void assertExpiry(Activity activity, int code) throws Exception {
        final Result r = new Result();
        // The latest dialog before the call is kept so the loop below can tell when a new one
        // appears.
        Object before = ShadowDialog.getLatestDialog();
        MemberRequest.memberData().enqueue(null, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map body) { r.done = true; }

            @Override
            public void onFailed(String message) { r.done = true; }
        });
        // Waits for a new dialog rather than for the listener, which these codes never reach.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The listener must not have been called.
        assertTrue(!r.done);
        // The dialog's ok button is found by its text and clicked.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.tc_ok)));
        shadowOf(Looper.getMainLooper()).idle();
        // The login screen started from the dialog carries the expiry code as the auth_key_expire
        // extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TCLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getIntExtra("auth_key_expire", 0));
    }

    static boolean click(View view, String text) {
        // Searches depth-first and clicks the first clickable TextView whose text equals the given
        // one exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isClickable()) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
