/*
 * STAND-IN for the backend's member, group, SSO and upload endpoints (MemberRequest, GroupRequest, SsoRequest,
 * UploadRequest of the app). Part of the local stand-in server, see StubServer.
 */
package com.peldavo.touchclass.stub.server;

import static com.peldavo.touchclass.stub.server.StubServer.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MemberRoutes {
    private MemberRoutes() {}

    static void register() {
        on("POST /member/login", MemberRoutes::login);
        on("POST /member/ssologin", MemberRoutes::ssoLogin);
        on("GET /member/getTokenKey", r -> {
            String token = "sso-" + UUID.randomUUID();
            map(db.computeIfAbsent("ssoTokens", k -> new java.util.LinkedHashMap<>())).put(token, r.mail());
            return obj("ssourl", base + "/sso/login", "tokenkey", token);
        });
        on("POST /member/logout", r -> {
            // the app names the device (Dc_Type, Dc_Id: its push token), not the session: that device's sessions end
            SESSIONS.values().removeIf(s -> s.device.equals(r.s("Dc_Type") + " " + r.s("Dc_Id")));
            table("logouts").add(obj("Dc_Type", r.s("Dc_Type"), "Dc_Id", r.s("Dc_Id"), "date", now()));
            return null;
        });
        on("POST /member/join", MemberRoutes::join);
        on("GET /member/mail_check", r -> {
            if (member(r.s("Mb_Mail")) != null) throw new Refused("2020", "이미 가입된 이메일입니다.");
            return null;
        });
        on("GET /member/data", r -> memberData(r.me(), r.cp()));
        on("POST /member/edit", MemberRoutes::edit);
        on("POST /member/pass_change/step1", MemberRoutes::passStep1);
        on("POST /member/pass_change/step2", MemberRoutes::passStep2);
        on("POST /member/change_passwd", r -> {
            Map<String, Object> m = r.me();
            if (!m.get("password").equals(r.s("Passwd"))) throw new Refused("2010", "비밀번호가 일치하지 않습니다.");
            setPassword(m, r.s("Changed_Passwd"));
            return null;
        });
        on("POST /member/config/data", r -> config(r.me()));
        on("POST /member/config/edit", r -> {
            Map<String, Object> config = config(r.me());
            config.put("Cf_NoPushDetail", r.s("Cf_NoPushDetail"));
            // one store of settings: the switches config/data reports follow the list of pushes turned off
            List<String> off = List.of(r.s("Cf_NoPushDetail").trim().split(","));
            String[][] keys = {{"ALL", "Cf_TotalPush"}, {"Notice", "Cf_NoticePush"}, {"Opinion", "Cf_OpinionPush"}, {"Comment", "Cf_CommentPush"}, {"Hash_Tag", "Cf_HashtagPush"}};
            for (String[] k : keys) config.put(k[1], off.contains(k[0]) ? "0" : "1");
            return obj("Cf_NoPushDetail", r.s("Cf_NoPushDetail"));
        });
        on("POST /member/config/edit_v2", r -> {
            Map<String, Object> config = config(r.me());
            for (String key : new String[] {"Cf_TotalPush", "Cf_NoticePush", "Cf_OpinionPush", "Cf_CommentPush", "Cf_HashtagPush"})
                if (r.p.containsKey(key)) config.put(key, r.s(key));
            return copy(config);
        });
        on("GET /member/pointdata", r -> {
            List<Map<String, Object>> points = new ArrayList<>(list(r.me().get("points")));
            points.sort((a, b) -> Double.compare((Double) b.get("D"), (Double) a.get("D")));
            return points;
        });
        on("GET /member/group_list", r -> {
            Map<String, Object> m = r.me();
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, Object> g : map(m.get("groups")).entrySet()) {
                Map<String, Object> cp = need("groups", "Cp_Id", g.getKey());
                // Mb_Home is a flag here: "1" marks the group the member is in now
                items.add(obj("Cp_Id", g.getKey(), "Cp_Name", cp.get("Cp_Name"), "Cp_SiteLogo", cp.get("Cp_SiteLogo"),
                        "Mb_Home", g.getKey().equals(r.session().cp) ? "1" : "0", "Mb_Status", g.getValue(), "Mb_Date", m.get("Mb_Date")));
            }
            return obj("items", items);
        });
        on("GET /member/group_search", r -> {
            Map<String, Object> m = SESSIONS.containsKey(r.s("oAuth_Uuid")) ? r.me() : null;
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> cp : table("groups")) {
                if (!str(cp.get("Cp_Name")).contains(r.s("q")) && !str(cp.get("Cp_Id")).contains(r.s("q"))) continue;
                Object status = m == null ? null : map(m.get("groups")).get(cp.get("Cp_Id"));
                if (items.isEmpty()) db.put("searched", cp.get("Cp_Id"));
                items.add(obj("Cp_Id", cp.get("Cp_Id"), "Cp_Name", cp.get("Cp_Name"), "Cp_SiteLogo", cp.get("Cp_SiteLogo"), "Mb_Status", status == null ? "0" : status));
            }
            return obj("items", items);
        });
        on("POST /member/input_device", r -> null);
        on("POST /member/withdraw", r -> { r.me().put("withdrawn", "1"); return null; });
        on("POST /member/registration", MemberRoutes::registration);
        on("POST /member/thanks", r -> groupAnswer(r, "1"));
        on("POST /member/nothanks", r -> groupAnswer(r, "5"));
        on("POST /member/group_home_v4", MemberRoutes::groupHome);

        // uploads: kept in memory and served back at the path the answer names
        on("POST /files/Upload/Photo", r -> upload(r, "photo"));
        on("POST /files/Upload/Notice", r -> upload(r, "notice"));
        on("POST /files/Upload/Movie", r -> upload(r, "movie"));
        on("POST /files/Upload/Member", r -> {
            Map<String, Object> m = r.me();
            m.put("Mb_Img", upload(r, "member"));
            return str(m.get("Mb_Img"));
        });
        on("POST /files/Upload/Image", r -> {
            Map<String, Object> m = r.me();
            m.put("Mb_Img", "{base}/img/" + r.s("Num") + "_profile.png");
            return str(m.get("Mb_Img")).replace("{base}", base);
        });
    }

    // ------------------------------------------------------------------ login

    /** Undoes the app's Ss_Key encoding (MemberRequest.login) and returns its fields. */
    static Map<String, Object> decodeSsKey(String ssKey) {
        String hh = new String(Base64.getMimeDecoder().decode(ssKey.replace(" ", "")), StandardCharsets.UTF_8);
        int n = hh.length(), count = (n + 1) / 2;
        String[] chunks = new String[count];
        int at = 0;
        for (int i = 0; i < count; i += 2) {
            for (int k : i + 1 < count ? new int[] {i + 1, i} : new int[] {i}) {
                int size = Math.min(2, n - 2 * k);
                chunks[k] = hh.substring(at, at + size);
                at += size;
            }
        }
        String dd = String.join("", chunks).replace(" ", "");
        String zz = new String(Base64.getMimeDecoder().decode(dd), StandardCharsets.UTF_8);
        return GSON.fromJson("{\"" + zz + "\"}", Map.class);
    }

    /** The app's password form: hex(SHA-1(hex(MD5(password)))). */
    static String secret(String password) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(hex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static Object login(Req r) throws Exception {
        Map<String, Object> key;
        try {
            key = decodeSsKey(r.s("Ss_Key"));
        } catch (RuntimeException e) {
            throw new Refused("1003", "잘못된 요청입니다.");
        }
        Map<String, Object> m = member(str(key.get("Mb_Mail")));
        if (m == null) throw new Refused("2001", "등록되지 않은 이메일입니다.");
        if ("1".equals(m.get("withdrawn"))) throw new Refused("2030", "사용이 중지된 계정입니다.");
        if (!secret(str(m.get("password"))).equals(key.get("Mb_Pw_E"))) throw new Refused("2010", "비밀번호가 일치하지 않습니다.");
        return openSession(m, str(key.get("Dc_Key")), str(key.get("Dc_Type")) + " " + str(key.get("Dc_Id")));
    }

    static Object ssoLogin(Req r) {
        Object mail = map(db.getOrDefault("ssoTokens", new java.util.HashMap<>())).remove(r.s("tokenkey"));
        Map<String, Object> m = mail == null ? null : member(str(mail));
        if (m == null) throw new Refused("2000", "로그인 정보가 올바르지 않습니다.");
        return openSession(m, r.s("Dc_Key"), r.s("Dc_Type") + " " + r.s("Dc_Id"));
    }

    /** A new session; the member's sessions on other devices end with 9997. */
    static Map<String, Object> openSession(Map<String, Object> m, String dcKey, String device) {
        for (Session s : SESSIONS.values())
            if (s.mail.equals(m.get("Mb_Mail")) && !s.dcKey.equals(dcKey) && s.ended == null) s.ended = "9997";
        Session session = new Session();
        session.mail = str(m.get("Mb_Mail"));
        session.dcKey = dcKey;
        session.device = device;
        session.cp = str(m.get("Mb_Home"));
        String uuid = UUID.randomUUID().toString();
        SESSIONS.put(uuid, session);
        Map<String, Object> cp = need("groups", "Cp_Id", session.cp);
        return obj("oAuth_Uuid", uuid, "Mb_Mail", m.get("Mb_Mail"), "Mb_Name", m.get("Mb_Name"), "Mb_Img", m.get("Mb_Img"), "Mb_Desc", m.get("Mb_Desc"),
                "Cp_Id", session.cp, "Cp_Name", cp.get("Cp_Name"), "Cp_SiteLogo", cp.get("Cp_SiteLogo"), "Mb_Home", m.get("Mb_Home"),
                "Mb_Status", map(m.get("groups")).get(session.cp), "is_Changed_Pw", m.get("is_Changed_Pw"), "Last_Pw_Date", m.get("Last_Pw_Date"));
    }

    static void setPassword(Map<String, Object> m, String password) {
        if (password.isEmpty()) throw new Refused("1003", "잘못된 요청입니다.");
        m.put("password", password);
        m.put("is_Changed_Pw", "0");
        m.put("Last_Pw_Date", now());
    }

    static Object join(Req r) {
        if (member(r.s("Mb_Mail")) != null) throw new Refused("2020", "이미 가입된 이메일입니다.");
        String cp = r.cp();
        Map<String, Object> m = obj("Mb_Mail", r.s("Mb_Mail"), "password", r.s("Mb_Pw"), "Mb_Name", r.s("Mb_Name"), "Mb_Img", "", "Mb_Desc", "",
                "Mb_Home", cp, "groups", obj(cp, "3"), "Mb_Date", now(), "is_Changed_Pw", "0", "Last_Pw_Date", now(), "is_Support", "0",
                "isNameEditable", "1", "Sel_Buseo", obj(), "Frame_ID", "", "Favorite_Badge", new ArrayList<>(), "badges", obj(), "frames", obj(),
                "config", obj("Cf_TotalPush", "1", "Cf_NoticePush", "1", "Cf_OpinionPush", "1", "Cf_CommentPush", "1", "Cf_HashtagPush", "1", "Cf_NoPushDetail", ""),
                "points", new ArrayList<>());
        table("members").add(m);
        return obj("Mb_Name", m.get("Mb_Name"));
    }

    static Object passStep1(Req r) {
        Map<String, Object> m = member(r.s("Mb_Mail"));
        if (m == null) throw new Refused("2001", "등록되지 않은 이메일입니다.");
        String authKey = String.format("%06d", (int) (Math.random() * 1000000));
        m.put("Auth_Key", authKey);
        m.put("Auth_Time", String.valueOf(System.currentTimeMillis()));
        // the mail the real service would send; kept so a run can read the code
        table("mailbox").add(obj("to", m.get("Mb_Mail"), "Auth_Key", authKey, "date", now()));
        System.out.println("(mail to " + m.get("Mb_Mail") + ": 인증번호 " + authKey + ")");
        return obj("Mail", m.get("Mb_Mail"), "ID", m.get("Mb_Mail"));
    }

    static Object passStep2(Req r) {
        Map<String, Object> m = member(r.s("Mb_Mail"));
        if (m == null || m.get("Auth_Key") == null || !m.get("Auth_Key").equals(r.s("Auth_Key")))
            throw new Refused("2050", "인증번호가 올바르지 않습니다.");
        // the mailed code holds for ten minutes
        if (System.currentTimeMillis() - Long.parseLong(str(m.get("Auth_Time"))) > 600000L) throw new Refused("2060", "인증 시간이 만료되었습니다.");
        m.remove("Auth_Key");
        setPassword(m, r.s("Mb_Pw"));
        return null;
    }

    // ------------------------------------------------------------------ member data

    static Map<String, Object> config(Map<String, Object> m) { return map(m.get("config")); }

    static Object memberData(Map<String, Object> m, String cp) {
        Map<String, Object> out = who(obj(), str(m.get("Mb_Mail")));
        out.put("Mb_Desc", m.get("Mb_Desc"));
        out.put("Cp_Id", cp);
        out.put("Mb_Status", map(m.get("groups")).get(cp));
        out.put("is_Support", m.get("is_Support"));
        out.put("isNameEditable", m.get("isNameEditable"));
        out.put("Sel_Buseo", m.get("Sel_Buseo"));
        Map<String, Object> config = copy(config(m));
        config.put("isNameEditable", m.get("isNameEditable"));
        out.put("config", config);
        out.putAll(GameRoutes.summary(m, cp));
        return out;
    }

    static Object edit(Req r) {
        Map<String, Object> m = r.me();
        if (r.p.containsKey("Mb_Name")) {
            if (!"1".equals(m.get("isNameEditable")) && !r.s("Mb_Name").equals(m.get("Mb_Name")))
                throw new Refused("3010", "이름은 변경할 수 없습니다.");
            m.put("Mb_Name", r.s("Mb_Name"));
        }
        if (r.p.containsKey("Mb_Desc")) m.put("Mb_Desc", r.s("Mb_Desc"));
        Map<String, Object> out = obj("Mb_Name", m.get("Mb_Name"), "Mb_Desc", m.get("Mb_Desc"), "Mb_Img", m.get("Mb_Img"), "Sel_Buseo", m.get("Sel_Buseo"));
        out.putAll(GameRoutes.reward(m, "Profile", null));
        return out;
    }

    // ------------------------------------------------------------------ groups

    /*
     * With the develop domain every group's requests reach this one host, so the host name does not tell the group
     * of a join request or an answer: a join request is for the group the last search found first (the search names
     * no member),
     * an answer for the session's group when it awaits one, else for the member's group that does.
     */
    static Object registration(Req r) {
        Map<String, Object> m = member(r.s("Mb_Mail"));
        if (m == null) throw new Refused("2001", "등록되지 않은 이메일입니다.");
        String cp = r.cp();
        if (db.get("searched") != null) cp = str(db.remove("searched"));
        if (!r.s("Mb_Name").isEmpty()) m.put("Mb_Name", r.s("Mb_Name"));
        map(m.get("groups")).put(cp, "3");
        return obj("Mb_Status", "3");
    }

    /** Accepting (1) or declining an invitation or a join request, taking back a refusal, or cancelling an own request. */
    static Object groupAnswer(Req r, String accepted) {
        Map<String, Object> groups = map(r.me().get("groups"));
        String cp = r.cp();
        String answerable = "2 3 5 6 7 8";
        if (!answerable.contains(str(groups.get(cp))))
            for (Map.Entry<String, Object> g : groups.entrySet()) if (answerable.contains(str(g.getValue()))) { cp = g.getKey(); break; }
        String status = str(groups.get(cp));
        if (status.isEmpty() || !answerable.contains(status)) throw new Refused("3010", "처리할 수 없는 상태입니다.");
        if (status.equals("3") || status.equals("8")) {
            if (accepted.equals("1")) throw new Refused("3010", "처리할 수 없는 상태입니다.");
            groups.remove(cp);
            return obj("Mb_Status", "0");
        }
        if (status.equals("5") || status.equals("7")) {
            // a refusal taken back opens the invitation / the request again; deleted, the group is gone
            if (accepted.equals("1")) groups.put(cp, status.equals("5") ? "2" : "6");
            else groups.remove(cp);
        } else {
            groups.put(cp, accepted.equals("1") ? "1" : status.equals("2") ? "5" : "7");
        }
        return obj("Mb_Status", groups.containsKey(cp) ? groups.get(cp) : "0");
    }

    static Object groupHome(Req r) {
        Map<String, Object> m = r.me();
        String cp = r.cp();
        if (!"1".equals(map(m.get("groups")).get(cp))) throw new Refused("9100", "권한이 없습니다.");
        r.session().cp = cp;
        Map<String, Object> out = copy(need("groups", "Cp_Id", cp));
        out.put("http_url", base);
        out.put("alarm_cnt", LmsRoutes.unreadAlarms(str(m.get("Mb_Mail"))));
        Map<String, Object> reward = GameRoutes.pending(m);
        out.put("badge_img", reward.get("Badge"));
        out.put("frame_img", reward.get("Frame"));
        return out;
    }

    static String upload(Req r, String folder) {
        r.me();
        if (r.files.isEmpty()) throw new Refused("6500", "파일 업로드에 실패했습니다.");
        Map.Entry<String, byte[]> file = r.files.entrySet().iterator().next();
        // the full address, as the app puts it into Op_Img / Cm_Img / Re_Img and loads it from there
        return base + keep(folder, file.getValue(), file.getKey());
    }
}
