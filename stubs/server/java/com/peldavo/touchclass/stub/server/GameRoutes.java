/*
 * STAND-IN for the backend's gamification endpoints (GamificationRequest of the app): points, rankings, badges
 * and frames, plus the badge/frame rewards that writes earn. Part of the local stand-in server, see StubServer.
 */
package com.peldavo.touchclass.stub.server;

import static com.peldavo.touchclass.stub.server.StubServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GameRoutes {
    private GameRoutes() {}

    static void register() {
        on("GET /gamification/user_data", r -> {
            r.me();
            Map<String, Object> m = member(r.s("Mb_Mail"));
            if (m == null) throw new Refused("3000", "데이터가 없습니다.");
            Map<String, Object> out = who(obj(), r.s("Mb_Mail"));
            out.put("Mb_Desc", m.get("Mb_Desc"));
            out.put("Sel_Buseo", m.get("Sel_Buseo"));
            out.put("is_Support", m.get("is_Support"));
            out.putAll(summary(m, r.cp()));
            return out;
        });
        on("GET /gamification/ranking_list", r -> { r.me(); return table("rankings"); });
        on("GET /gamification/ranking_course_list", r -> {
            String mail = r.mail();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> mc : table("mycourses"))
                if (mail.equals(mc.get("Mb_Mail"))) out.add(obj("CsT_Id", mc.get("CsT_Id"), "Cs_Name", need("courses", "CsT_Id", str(mc.get("CsT_Id"))).get("Cs_Name")));
            return out;
        });
        on("GET /gamification/ranking_data_v2", r -> {
            // without a Ranking_Uuid (the total tab's group filter sends none) the current period answers
            Map<String, Object> period = r.s("Ranking_Uuid").isEmpty() ? need("rankings", "Ranking_Status", "Ing")
                    : need("rankings", "Ranking_Uuid", r.s("Ranking_Uuid"));
            return ranking(r, m -> points(m, str(period.get("Ranking_SDate")), str(period.get("Ranking_EDate"))), null);
        });
        on("GET /gamification/ranking_course_data_v2", r -> {
            String cst = r.s("CsT_Id");
            need("courses", "CsT_Id", cst);
            return ranking(r, m -> coursePoints(str(m.get("Mb_Mail")), cst), cst);
        });
        on("GET /gamification/badge_list", r -> {
            Map<String, Object> m = r.me();
            // a network's delay: the badge screen asks in onCreate, its two pages exist only after its first layout
            Thread.sleep(200);
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> b : table("badges")) {
                Object got = map(m.get("badges")).get(b.get("Badge_ID"));
                Map<String, Object> item = copy(b);
                item.put("Badge_Cnt", got == null ? "0" : "1");
                item.put("Get_Date", got == null ? "" : got);
                item.put("is_Favorite", favorites(m).contains(b.get("Badge_ID")) ? "1" : "0");
                items.add(item);
            }
            return obj("conf", db.get("badgeConf"), "items", items);  // conf: the badge modes in use
        });
        on("GET /gamification/set_badge_favorite", r -> {
            Map<String, Object> m = r.me();
            String badge = r.s("Badge_ID");
            if (!map(m.get("badges")).containsKey(badge)) throw new Refused("3010", "획득하지 않은 뱃지입니다.");
            List<Object> fav = favorites(m);
            if (!fav.contains(badge)) {
                if (fav.size() >= Integer.parseInt(str(db.get("badgeMaxFavorite")))) throw new Refused("3510", "대표 뱃지는 더 고를 수 없습니다.");
                fav.add(badge);
            }
            return obj("Badge_ID", badge);
        });
        on("GET /gamification/del_badge_favorite", r -> {
            if (!favorites(r.me()).remove(r.s("Badge_ID"))) throw new Refused("3000", "대표 뱃지가 아닙니다.");
            return obj("Badge_ID", r.s("Badge_ID"));
        });
        on("GET /gamification/frame_list", r -> {
            Map<String, Object> m = r.me();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : table("frames")) {
                Object got = map(m.get("frames")).get(f.get("Frame_ID"));
                Map<String, Object> item = copy(f, "Badge_Need");
                item.put("Get_Date", got == null ? "" : got);
                item.put("is_Favorite", f.get("Frame_ID").equals(m.get("Frame_ID")) ? "1" : "0");
                out.add(item);
            }
            return out;
        });
        on("GET /gamification/set_frame_favorite", r -> {
            Map<String, Object> m = r.me();
            if (!map(m.get("frames")).containsKey(r.s("Frame_ID"))) throw new Refused("3010", "획득하지 않은 액자입니다.");
            m.put("Frame_ID", r.s("Frame_ID"));
            return obj("Frame_AppImg", frameImg(m));
        });
        on("GET /gamification/del_frame_favorite", r -> {
            Map<String, Object> m = r.me();
            if (!r.s("Frame_ID").equals(m.get("Frame_ID"))) throw new Refused("3000", "사용 중인 액자가 아닙니다.");
            m.put("Frame_ID", "");
            return obj("Frame_AppImg", "");
        });
    }

    @SuppressWarnings("unchecked")
    static List<Object> favorites(Map<String, Object> m) { return (List<Object>) m.get("Favorite_Badge"); }

    static String frameImg(Map<String, Object> m) {
        Map<String, Object> f = row("frames", "Frame_ID", str(m.get("Frame_ID")));
        return f == null ? "" : str(f.get("Frame_AppImg"));
    }

    /** Points in a period (days "yyyy-MM-dd", inclusive; empty = all). */
    static long points(Map<String, Object> m, String from, String to) {
        long sum = 0;
        for (Map<String, Object> p : list(m.get("points"))) {
            String d = format("yyyy-MM-dd", new java.util.Date(((Double) p.get("D")).longValue() * 1000L));
            if ((from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0)) sum += ((Double) p.get("P")).longValue();
        }
        return sum;
    }

    /** A course's score: 10 a studied page, 5 an opinion. */
    static long coursePoints(String mail, String cst) {
        long score = 0;
        for (Map<String, Object> cc : list(need("courses", "CsT_Id", cst).get("curriculums")))
            for (Map<String, Object> pg : list(cc.get("pages"))) if (!LmsRoutes.studied(mail, str(pg.get("Pg_Id"))).isEmpty()) score += 10;
        for (Map<String, Object> op : table("opinions")) if (mail.equals(op.get("Mb_Mail")) && cst.equals(op.get("CsT_Id"))) score += 5;
        return score;
    }

    /** Members of the group (or of the course) ordered by score; equal scores share an order. */
    static Map<String, Object> ranking(Req r, java.util.function.ToLongFunction<Map<String, Object>> score, String cst) {
        String mail = r.mail(), cp = r.cp(), buseo = r.s("buseo");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : table("members")) {
            if (!"1".equals(map(m.get("groups")).get(cp)) || "1".equals(m.get("withdrawn"))) continue;
            if (cst != null && LmsRoutes.mine(str(m.get("Mb_Mail")), cst) == null) continue;
            if (!buseo.isEmpty() && !map(m.get("Sel_Buseo")).containsKey(buseo) && !map(m.get("Sel_Buseo")).containsValue(buseo)) continue;
            rows.add(who(obj("Mb_Point", String.valueOf(score.applyAsLong(m))), str(m.get("Mb_Mail"))));
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(str(b.get("Mb_Point"))), Long.parseLong(str(a.get("Mb_Point")))));
        Map<String, Object> info = obj("Order", null, "Mb_Point", "0");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            boolean tie = i > 0 && row.get("Mb_Point").equals(rows.get(i - 1).get("Mb_Point"));
            row.put("Order", tie ? rows.get(i - 1).get("Order") : (double) (i + 1));
            row.remove("is_Admin");
            if (mail.equals(row.get("Mb_Mail"))) info = obj("Order", row.get("Order"), "Mb_Point", row.get("Mb_Point"));
        }
        return obj("info", info, "item", page(rows, r.s("Page"), r.s("Cnt")), "cnt", String.valueOf(rows.size()));
    }

    /** Gamification fields of member data and user data: the "gamification" map the profiles read, plus the frame. */
    static Map<String, Object> summary(Map<String, Object> m, String cp) {
        Map<String, Object> g = copy(map(need("groups", "Cp_Id", cp).get("gamification")));
        List<Object> fav = new ArrayList<>();
        for (Object id : favorites(m)) {
            Map<String, Object> b = copy(need("badges", "Badge_ID", str(id)));
            b.put("Badge_Cnt", "1");
            b.put("is_Favorite", "1");
            fav.add(b);
        }
        Map<String, Object> first = fav.isEmpty() ? obj() : map(fav.get(0));
        long mine = points(m, "", "");
        int order = 1;
        for (Map<String, Object> o : table("members"))
            if ("1".equals(map(o.get("groups")).get(cp)) && points(o, "", "") > mine) order++;
        g.putAll(obj("Badge_Name", str(first.get("Badge_Name")), "Badge_AppImg_On", str(first.get("Badge_AppImg_On")),
                "Badge_Get_Cnt", String.valueOf(map(m.get("badges")).size()), "Favorite_Badge", fav, "Frame_Get_Cnt", String.valueOf(map(m.get("frames")).size()),
                "My_Order", String.valueOf(order), "My_Point", String.valueOf(mine)));
        Map<String, Object> out = obj("gamification", g, "View", g.get("View"), "Frame_AppImg", frameImg(m));
        for (String key : new String[] {"Badge_Name", "Badge_AppImg_On", "Badge_Get_Cnt", "Favorite_Badge", "Frame_Get_Cnt", "My_Order", "My_Point"}) out.put(key, g.get(key));
        return out;
    }

    /**
     * Points for an action (seed badge points, 1 without a badge) and the badges and frames it newly earns,
     * answered as the "Badge" and "Frame" lists the app queues.
     */
    static Map<String, Object> reward(Map<String, Object> m, String mode, String title) {
        List<Object> badges = new ArrayList<>(), frames = new ArrayList<>();
        long point = 1;
        for (Map<String, Object> b : table("badges")) {
            if (!mode.equals(b.get("Badge_Mode")) || map(m.get("badges")).containsKey(b.get("Badge_ID"))) continue;
            map(m.get("badges")).put(str(b.get("Badge_ID")), now());
            point += Long.parseLong(str(b.get("Badge_Point")));
            badges.add(badge(b));
            for (Map<String, Object> f : table("frames"))
                if (b.get("Badge_ID").equals(f.get("Badge_Need")) && !map(m.get("frames")).containsKey(f.get("Frame_ID"))) {
                    map(m.get("frames")).put(str(f.get("Frame_ID")), now());
                    frames.add(copy(f, "Badge_Need"));
                }
        }
        list(m.get("points")).add(obj("P", (double) point, "D", (double) (System.currentTimeMillis() / 1000L), "M", mode, "T", title == null ? "" : title));
        return obj("Badge", badges, "Frame", frames);
    }

    static Map<String, Object> badge(Map<String, Object> b) {
        Map<String, Object> out = copy(b);
        out.put("Badge_Cnt", "1");
        return out;
    }

    /** Rewards given outside the app (seed "unseen": badge and frame ids), handed over once with the group home. */
    static Map<String, Object> pending(Map<String, Object> m) {
        Object unseen = m.remove("unseen");
        Map<String, Object> u = unseen == null ? obj() : map(unseen);
        List<Object> badges = new ArrayList<>(), frames = new ArrayList<>();
        for (Object id : (List<?>) u.getOrDefault("Badge", new ArrayList<>())) badges.add(badge(need("badges", "Badge_ID", str(id))));
        for (Object id : (List<?>) u.getOrDefault("Frame", new ArrayList<>())) frames.add(copy(need("frames", "Frame_ID", str(id)), "Badge_Need"));
        return obj("Badge", badges, "Frame", frames);
    }
}
