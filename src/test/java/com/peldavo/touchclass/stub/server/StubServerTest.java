/*
 * Starts the stub server once for the class and calls it with OkHttp, shaping each request the way
 * the app does: form posts, query GETs with a Referer header, multipart uploads and requests to
 * fixed https hosts. startServer must run first, because it sets the shared base address and
 * client that every helper uses. The helpers build on one another: login goes through post, post
 * and get go through text, and text asserts a 200 status before it hands back the body. Tests log
 * in with their own device keys and read the server's answers as raw Gson maps.
 */
package com.peldavo.touchclass.stub.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in server over plain HTTP, with requests shaped like the app's request classes. */
public class StubServerTest {
    /**
     * Address returned by StubServer.start; every helper puts it in front of the request path.
     */
    static String base;
    /**
     * Shared by every helper and set once in startServer, so no call can come before that method
     * has run.
     */
    static OkHttpClient HTTP;
    /**
     * Gson parses every answer into a raw Map, where JSON numbers would arrive as Double; the
     * counts here are cast to String and parsed with Integer.parseInt, so the server sends them as
     * strings.
     */
    static final Gson GSON = new Gson();

    @BeforeClass
    public static void startServer() throws Exception {
        // start comes first because apply needs the address it returns.
        base = StubServer.start();
        StubNetwork.apply(base);
        // built after apply(), as the app builds a client per request: it reads the proxy and trust settings
        HTTP = new OkHttpClient();
    }

    /** MemberRequest.login's Ss_Key, built the same way (Base64.DEFAULT: lines of 76 and a final line break). */
    static String ssKey(String mail, String password, String device) throws Exception {
        // LinkedHashMap keeps insertion order, so the random four-character key with its random
        // eight-character value comes first and makes each Ss_Key differ, even for the same user
        // and device; the fixed fields follow in a set order.
        Map<String, Object> part = new LinkedHashMap<>();
        part.put(UUID.randomUUID().toString().substring(0, 4), UUID.randomUUID().toString().substring(0, 8));
        part.put("Mb_Mail", mail);
        // The password is hashed with MD5 and written as lowercase hex, then that hex text is
        // hashed with SHA-1 and written as hex again, giving 40 hex characters.
        part.put("Mb_Pw_E", hex(MessageDigest.getInstance("SHA-1").digest(hex(MessageDigest.getInstance("MD5").digest(password.getBytes())).getBytes())));
        part.put("Dc_Type", "Android");
        part.put("Dc_Key", device);
        String zz = GSON.toJson(part);
        // Gson's compact output here starts with {" and ends with "}, because the last value is a
        // string; cutting two characters from each end leaves the inner text, for example
        // abcd":"12345678",...,"Dc_Key":"dev-a.
        zz = zz.substring(2, zz.length() - 2);
        String dd = b64(zz);
        List<String> ss = new ArrayList<>();
        // Splits the Base64 text into two-character pieces; an odd length leaves a last piece of
        // one character.
        for (int i = 0; i < dd.length(); i += 2) ss.add(dd.substring(i, Math.min(dd.length(), i + 2)));
        StringBuilder hh = new StringBuilder();
        // Swaps each neighbouring pair of pieces and keeps a lone last piece as it is: the pieces
        // AB, CD and EF give CDABEF.
        for (int n = 0; n < ss.size(); n += 2) hh.append(n + 1 < ss.size() ? ss.get(n + 1) + ss.get(n) : ss.get(n));
        // The swapped text is encoded a second time, and that result is the Ss_Key value.
        return b64(hh.toString());
    }

    static String b64(String s) {
        // The MIME encoder breaks the output into 76-character lines joined by \n, one more \n is
        // appended, and then every \n becomes a space; the result therefore ends in a space and
        // has a space after each full line.
        return (Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "\n").replaceAll("\n", " ");
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // A byte formatted with %02x prints as its unsigned value, so -1 gives ff and every byte
        // yields exactly two digits.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String text(Request request) throws IOException {
        // try-with-resources closes the response even when the assertion below fails.
        try (Response response = HTTP.newCall(request).execute()) {
            // Any status other than 200 fails the test before the body is read, so the server's
            // error codes reach the tests as errNum values inside a 200 answer.
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    static Map<?, ?> post(String path, String... kv) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments alternate key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        return GSON.fromJson(text(new Request.Builder().url(base + path).post(form.build()).build()), Map.class);
    }

    static String getText(String path, String... kv) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(base + path).newBuilder();
        for (int i = 0; i < kv.length; i += 2) url.addQueryParameter(kv[i], kv[i + 1]);
        // Every GET carries the header Referer: kb.
        return text(new Request.Builder().url(url.build()).header("Referer", "kb").build());
    }

    static Map<?, ?> get(String path, String... kv) throws IOException {
        return GSON.fromJson(getText(path, kv), Map.class);
    }

    static String login(String mail, String password, String device) throws Exception {
        // Logs in with the same Ss_Key form the app sends and fails the test on any errNum, so
        // callers always get back an oAuth_Uuid from a successful login.
        Map<?, ?> answer = post("/member/login", "Ss_Key", ssKey(mail, password, device));
        assertFalse(answer.containsKey("errNum"));
        return (String) answer.get("oAuth_Uuid");
    }

    @Test
    public void loginChecksPasswordAndAnswersSessionFields() throws Exception {
        // The right mail and password give the member's session fields and a session id.
        Map<?, ?> ok = post("/member/login", "Ss_Key", ssKey("hong@example.com", "test1234!", "dev-a"));
        assertFalse(ok.containsKey("errNum"));
        assertEquals("홍길동", ok.get("Mb_Name"));
        assertEquals("1", ok.get("Mb_Status"));
        assertEquals("kb", ok.get("Cp_Id"));
        assertNotNull(ok.get("oAuth_Uuid"));

        // The same mail and device with a wrong password give errNum 2010 and a message instead of
        // a session.
        Map<?, ?> wrong = post("/member/login", "Ss_Key", ssKey("hong@example.com", "nope", "dev-a"));
        assertEquals("2010", wrong.get("errNum"));
        assertNotNull(wrong.get("errMsg"));
    }

    @Test
    public void opinionsAreStoredCountedEditedAndDeleted() throws Exception {
        // Two members log in so that one can act on an opinion the other wrote.
        String hong = login("hong@example.com", "test1234!", "dev-b");
        String kim = login("kim@example.com", "kim5678!", "dev-k");
        // The count is read first, and the later checks compare against it rather than against a
        // fixed number.
        int before = Integer.parseInt((String) post("/lms/opinion_cnt_v2", "oAuth_Uuid", hong, "CsT_Id", "101").get("cnt"));

        Map<?, ?> written = post("/lms/opinion_write_v4", "oAuth_Uuid", hong, "CsT_Id", "101", "Pa_Id", "501", "Op_Desc", "새 의견 #새기능", "Op_Stk", "");
        String opId = (String) written.get("Op_Id");
        assertEquals(before + 1, Integer.parseInt((String) post("/lms/opinion_cnt_v2", "oAuth_Uuid", hong, "CsT_Id", "101").get("cnt")));
        // kim searches for the hashtag that hong wrote; exactly one hit requires that no other
        // stored opinion carries #새기능.
        assertEquals(1, ((List<?>) post("/lms/opinion_list_v2", "oAuth_Uuid", kim, "Op_Text", "#새기능", "Sorting", "Op_Date-DESC").get("items")).size());

        // kim is not the author, so editing hong's opinion gives errNum 3010.
        assertEquals("3010", post("/lms/opinion_edit", "oAuth_Uuid", kim, "Op_Id", opId, "Op_Desc", "x", "Op_Stk", "").get("errNum"));
        post("/lms/comment_write_v4", "oAuth_Uuid", kim, "Op_Id", opId, "Cm_Desc", "좋아요");
        // The comment kim wrote shows up in the detail that hong reads.
        assertEquals(1, ((List<?>) get("/lms/opinion_detail", "oAuth_Uuid", hong, "Op_Id", opId).get("comment")).size());

        // Delete answers with the opinion's course id, and the count goes back to its starting
        // value.
        assertEquals("101", post("/lms/opinion_delete", "oAuth_Uuid", hong, "Op_Id", opId).get("CsT_Id"));
        assertEquals(before, Integer.parseInt((String) post("/lms/opinion_cnt_v2", "oAuth_Uuid", hong, "CsT_Id", "101").get("cnt")));
    }

    @Test
    public void sessionCodes() throws Exception {
        // A session id the server does not know gives 9999.
        assertEquals("9999", get("/member/data", "oAuth_Uuid", "unknown").get("errNum"));

        Map<?, ?> joined = post("/member/join", "Mb_Mail", "new@example.com", "Mb_Pw", "pw1", "Mb_Name", "신입");
        assertEquals("신입", joined.get("Mb_Name"));
        // Logging in on a second device ends the first session, which then answers 9997.
        String first = login("new@example.com", "pw1", "phone-1");
        login("new@example.com", "pw1", "phone-2");
        assertEquals("9997", get("/member/data", "oAuth_Uuid", first).get("errNum"));

        // A fresh login on phone-2 gives a live session for the expiry check.
        String second = login("new@example.com", "pw1", "phone-2");
        // The property is set after the server has started, so the 9998 answer only comes if the
        // server reads it on each request; the 5 ms sleep makes the session older than a lifetime
        // of zero.
        System.setProperty("stub.server.sessionTtl", "0");
        try {
            Thread.sleep(5);
            assertEquals("9998", get("/member/data", "oAuth_Uuid", second).get("errNum"));
        } finally {
            // Cleared in finally so that a failed assertion does not leave a zero lifetime for
            // later tests.
            System.clearProperty("stub.server.sessionTtl");
        }
        // After withdraw, the same session id answers 9996.
        post("/member/withdraw", "oAuth_Uuid", second);
        assertEquals("9996", get("/member/data", "oAuth_Uuid", second).get("errNum"));
    }

    @Test
    public void uploadsAreKeptAndServedBack() throws Exception {
        String hong = login("hong@example.com", "test1234!", "dev-c");
        // Seven bytes that open with the JPEG start marker FF D8 and close with the end marker FF
        // D9.
        byte[] jpg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "image.jpg", RequestBody.create(MediaType.parse("multipart/form-data"), jpg))
                .addFormDataPart("oAuth_Uuid", hong).build();
        // The upload answers with plain text: the URL the file is served from.
        String url = text(new Request.Builder().url(base + "/files/Upload/Photo/").post(body).build());
        try (Response back = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            // The bytes served back must equal the upload exactly.
            assertTrue(java.util.Arrays.equals(jpg, back.body().bytes()));
        }
    }

    @Test
    public void fixedHttpsHostsReachTheServer() throws Exception {
        // The host is not base, so the request reaches the stub only through what
        // StubNetwork.apply set up.
        Map<?, ?> version = GSON.fromJson(text(new Request.Builder().url("https://img.learnapp.example/app/version/android_kb_version.txt").build()), Map.class);
        assertEquals("18", version.get("release_version"));
        assertEquals(Boolean.FALSE, version.get("network_restriction_opinion"));
        String hong = login("hong@example.com", "test1234!", "dev-d");
        Map<?, ?> token = GSON.fromJson(text(new Request.Builder().url("https://kb-m.learnapp.example/member/getTokenKey?oAuth_Uuid=" + hong).build()), Map.class);
        // The token from getTokenKey logs in through ssologin, which answers with the same
        // member's mail.
        Map<?, ?> sso = post("/member/ssologin", "tokenkey", (String) token.get("tokenkey"), "Dc_Key", "dev-d");
        assertEquals("hong@example.com", sso.get("Mb_Mail"));
    }

    @Test
    public void gamificationAndViewerState() throws Exception {
        String kim = login("kim@example.com", "kim5678!", "dev-k");
        // kim setting badge B2 as a favourite gives errNum 3010.
        assertEquals("3010", get("/gamification/set_badge_favorite", "oAuth_Uuid", kim, "Badge_ID", "B2").get("errNum"));
        Map<?, ?> start = post("/viewer/study_start", "oAuth_Uuid", kim, "CsT_Id", "101", "Cc_Id", "1012", "Pg_Id", "10121", "Agent", "Android");
        assertNotNull(start.get("Sl_Id"));
        post("/viewer/memo/write", "oAuth_Uuid", kim, "CsT_Id", "101", "Cu_Id", "903", "Mm_Idx", "0", "Mm_Word", "차트", "Mm_Desc", "메모");
        // After one study start and one memo on course 101, the viewer data holds one memo and one
        // study log entry.
        Map<?, ?> data = get("/viewer/data_v4", "oAuth_Uuid", kim, "CsT_Id", "101", "Cc_Id", "1012", "Cc_Order", "2");
        assertEquals(1, ((List<?>) data.get("Memos")).size());
        assertEquals(1, ((List<?>) data.get("studylog")).size());
        Map<?, ?> ranking = get("/gamification/ranking_course_data_v2", "oAuth_Uuid", kim, "CsT_Id", "101", "Page", "1", "Cnt", "30");
        assertEquals(3, ((List<?>) ranking.get("item")).size()); // hong, kim and park take course 101
    }
}
