/*
 * STAND-IN for the backend's viewer endpoints (ViewerRequest of the app): page data, study log, favourites,
 * highlights, memos, quizzes, element log, order check and content search. Part of the local stand-in server,
 * see StubServer.
 */
package com.peldavo.touchclass.stub.server;

import static com.peldavo.touchclass.stub.server.StubServer.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ViewerRoutes {
    private ViewerRoutes() {}

    static void register() {
        syncRoutes();
        on("GET /viewer/data_v4", ViewerRoutes::data);
        // the outside certification page a course names (CsT_Cert_Url): it answers the app through touchclass://?status=
        on("GET /cert/check.html", r -> "<html><body><p>" + r.s("Mb_Mail") + " 본인 확인</p><a href=\"touchclass://cert?status=success\">확인</a></body></html>");
        on("GET /viewer/order_check", r -> {
            String mail = r.mail();
            Map<String, Object> c = need("courses", "CsT_Id", r.s("CsT_Id"));
            if (!"1".equals(c.get("CsT_OrderStudy"))) return obj("okNum", 1000);
            // in-order study: every page before this one must have been studied
            for (Map<String, Object> cc : list(c.get("curriculums")))
                for (Map<String, Object> pg : list(cc.get("pages"))) {
                    if (pg.get("Pg_Id").equals(r.s("Pg_Id"))) return obj("okNum", 1000);
                    if (LmsRoutes.studied(mail, str(pg.get("Pg_Id"))).isEmpty()) return obj("okNum", 1010, "Pg_Id", pg.get("Pg_Id"));
                }
            return obj("okNum", 1000);
        });
        on("GET /viewer/search", r -> {
            r.me();
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> cc : list(need("courses", "CsT_Id", r.s("CsT_Id")).get("curriculums"))) {
                if (!r.s("Cc_Id").isEmpty() && !r.s("Cc_Id").equals(cc.get("Cc_Id"))) continue;
                for (Map<String, Object> pg : list(cc.get("pages")))
                    for (Map<String, Object> pa : list(pg.get("paragraphs")))
                        for (Map<String, Object> cu : list(pa.get("columns")))
                            if (!r.s("Cu_Desc").isEmpty() && str(cu.get("Cu_Desc")).contains(r.s("Cu_Desc")))
                                items.add(obj("Cu_Desc", cu.get("Cu_Desc"), "Pa_Id", pa.get("Pa_Id"), "Pg_Id", pg.get("Pg_Id"), "Pg_Order", pg.get("Pg_Order"),
                                        "Cc_Id", cc.get("Cc_Id"), "Cc_Order", cc.get("Cc_Order")));
            }
            return StubServer.items(items);
        });

        // study log
        on("POST /viewer/study_start", r -> {
            Map<String, Object> m = r.me();
            Map<String, Object> pos = where(r.s("Pg_Id"));
            if (LmsRoutes.mine(str(m.get("Mb_Mail")), r.s("CsT_Id")) == null) throw new Refused("9100", "권한이 없습니다.");
            Map<String, Object> sl = obj("Sl_Id", id(), "Mb_Mail", m.get("Mb_Mail"), "CsT_Id", r.s("CsT_Id"), "Cc_Id", pos.get("Cc_Id"), "Pg_Id", r.s("Pg_Id"),
                    "Sl_Date", now(), "Sl_End", now(), "seconds", "0", "at", String.valueOf(System.currentTimeMillis()));
            table("studylogs").add(sl);
            Map<String, Object> out = obj("Sl_Id", sl.get("Sl_Id"));
            out.putAll(GameRoutes.reward(m, "StudyStart", str(pos.get("Cs_Name"))));
            return out;
        });
        on("POST /viewer/study_end", r -> {
            Map<String, Object> sl = ownLog(r);
            sl.put("Sl_End", now());
            sl.put("seconds", String.valueOf((System.currentTimeMillis() - Long.parseLong(str(sl.get("at")))) / 1000));
            return obj("Sl_Id", sl.get("Sl_Id"), "seconds", sl.get("seconds"));
        });
        on("POST /viewer/study_delete", r -> {
            Map<String, Object> sl = ownLog(r);
            // a page left before any time was counted leaves no log
            if ("0".equals(sl.get("seconds"))) table("studylogs").remove(sl);
            return obj("Sl_Id", sl.get("Sl_Id"));
        });
        on("POST /viewer/element/start", r -> {
            String seq = id();
            table("elementlogs").add(obj("seq", seq, "Mb_Mail", r.mail(), "CsT_Id", r.s("CsT_Id"), "Cc_Id", r.s("Cc_Id"), "Pg_Id", r.s("Pg_Id"),
                    "Src", r.s("Src"), "EType", r.s("EType"), "Agent", r.s("Agent"), "start", now()));
            return seq;
        });
        on("POST /viewer/element/end", r -> {
            r.me();
            need("elementlogs", "seq", r.s("seq")).put("end", now());
            return "ok";
        });

        // favourites, highlights, memos
        on("POST /viewer/favorite/write", r -> {
            Map<String, Object> pos = where(r.s("Pg_Id"));
            Map<String, Object> fv = obj("Fv_Id", id(), "Mb_Mail", r.mail(), "CsT_Id", pos.get("CsT_Id"), "Pg_Id", r.s("Pg_Id"), "Fv_Date", now());
            table("favorites").add(fv);
            return obj("Fv_Id", fv.get("Fv_Id"));
        });
        on("POST /viewer/favorite/delete", r -> {
            Map<String, Object> fv = LmsRoutes.mineOnly(r, need("favorites", "Fv_Id", r.s("Fv_Id")));
            table("favorites").remove(fv);
            return obj("Fv_Id", fv.get("Fv_Id"));
        });
        on("POST /viewer/highlight/write", r -> {
            String mail = r.mail();
            Map<String, Object> pos = whereColumn(r.s("Cu_Id"));
            table("highlights").add(obj("Hl_Id", id(), "Mb_Mail", mail, "CsT_Id", pos.get("CsT_Id"), "Cu_Id", r.s("Cu_Id"), "Hl_Idx", r.s("Hl_Idx"),
                    "Hl_Word", r.s("Hl_Word"), "Hl_Class", r.s("Hl_Class"), "Hl_Date", now()));
            return obj("Cu_Id", r.s("Cu_Id"), "Pa_Id", pos.get("Pa_Id"), "Highlights", mark("highlights", mail, r.s("Cu_Id")),
                    "columns", mark("highlights", mail, r.s("Cu_Id")));
        });
        on("POST /viewer/highlight/edit", r -> {
            LmsRoutes.mineOnly(r, need("highlights", "Hl_Id", r.s("Hl_Id"))).put("Hl_Class", r.s("Hl_Class"));
            return "ok";
        });
        on("POST /viewer/highlight/delete", r -> {
            table("highlights").remove(LmsRoutes.mineOnly(r, need("highlights", "Hl_Id", r.s("Hl_Id"))));
            return "ok";
        });
        on("POST /viewer/memo/write", r -> {
            Map<String, Object> pos = whereColumn(r.s("Cu_Id"));
            if (r.s("Mm_Desc").isEmpty()) throw new Refused("3000", "메모를 입력해 주세요.");
            Map<String, Object> mm = obj("Mm_Id", id(), "Mb_Mail", r.mail(), "CsT_Id", pos.get("CsT_Id"), "Cu_Id", r.s("Cu_Id"), "Mm_Idx", r.s("Mm_Idx"),
                    "Mm_Word", r.s("Mm_Word"), "Mm_Desc", r.s("Mm_Desc"), "Mm_Date", now());
            table("memos").add(mm);
            Map<String, Object> out = copy(mm, "Mb_Mail");
            out.putAll(pos);
            return out;
        });
        on("POST /viewer/memo/edit", r -> {
            Map<String, Object> mm = LmsRoutes.mineOnly(r, need("memos", "Mm_Id", r.s("Mm_Id")));
            mm.put("Mm_Desc", r.s("Mm_Desc"));
            return copy(mm, "Mb_Mail");
        });
        on("POST /viewer/memo/delete", r -> {
            Map<String, Object> mm = LmsRoutes.mineOnly(r, need("memos", "Mm_Id", r.s("Mm_Id")));
            table("memos").remove(mm);
            return obj("Mm_Id", mm.get("Mm_Id"));
        });

        // quizzes: answers are kept per member and column and come back in data_v4 "solve"
        on("POST /viewer/question/solve_v2", r -> {
            String mail = r.mail();
            Map<String, Object> qs = map(column(r.s("Cu_Id")).get("Qs_Item"));
            List<Map<String, Object>> options = qs == null ? new ArrayList<>() : list(qs.get("q"));
            List<Object> answers = new ArrayList<>();
            boolean right = !options.isEmpty();
            for (int i = 0; r.p.containsKey("ans[" + i + "]") || r.p.containsKey("text[" + i + "]"); i++) {
                answers.add(obj("ans", r.s("ans[" + i + "]"), "text", r.s("text[" + i + "]")));
                right &= i < options.size() && r.s("ans[" + i + "]").equals(str(options.get(i).get("ans")));
            }
            Map<String, Object> solve = null;
            for (Map<String, Object> s : table("solves")) if (mail.equals(s.get("Mb_Mail")) && r.s("Cu_Id").equals(s.get("Cu_Id"))) solve = s;
            if (solve == null) table("solves").add(solve = obj("Mb_Mail", mail, "Cu_Id", r.s("Cu_Id"), "CsT_Id", r.s("CsT_Id"), "attempts", 0));
            int attempts = ((Number) solve.get("attempts")).intValue() + 1;
            // tries left after this one (max from the question); below 0 the question is closed
            int cnt = Integer.parseInt(qs == null || str(qs.get("max")).isEmpty() ? "2" : str(qs.get("max"))) - 1 - attempts;
            String isAns = right ? "Y" : "N";
            solve.putAll(obj("Qs_Id", r.s("Qs_Id"), "Cu_Type", r.s("Cu_Type"), "attempts", attempts, "date", now(),
                    "QsS_Desc", obj("q", answers, "cnt", (double) cnt, "is_ans", isAns), "QsS_Disp", right || cnt < 0 ? "1" : "0"));
            List<Object> item = new ArrayList<>();
            for (Map<String, Object> o : options) item.add(copy(o));
            // data_v4 "solve" carries cnt as a number (NewinQuiz), this answer as text (NewinScrollWebView)
            return obj("q", answers, "item", item, "is_ans", isAns, "Qs_Id", r.s("Qs_Id"), "cnt", String.valueOf(cnt));
        });
        on("POST /viewer/question/confirm", r -> {
            table("confirms").add(obj("Mb_Mail", r.mail(), "CsT_Id", r.s("CsT_Id"), "Cu_Id", r.s("Cu_Id"), "Cu_Type", r.s("Cu_Type"), "is_Confirm", "1", "date", now()));
            return null;
        });
    }

    /** The outside LMS a course syncs with (CsT_Sync_Url): its callback settings, and the callbacks it receives. */
    static void syncRoutes() {
        on("GET /sync/data", r -> obj("callback_url", base + "/sync/callback", "callback_method", "POST", "callback_data", "course=" + r.s("CsT_Id"),
                "error", obj("errorCode", member(r.s("Mb_Mail")) == null ? "1" : "0", "message", member(r.s("Mb_Mail")) == null ? "회원 정보가 없습니다." : "")));
        Route callback = r -> {
            if (!"init".equals(r.s("set"))) table("syncCalls").add(obj("method", r.method, "params", new java.util.LinkedHashMap<>(r.p), "date", now()));
            return "ok";
        };
        on("GET /sync/callback", callback);
        on("POST /sync/callback", callback);
    }

    static Map<String, Object> ownLog(Req r) {
        return LmsRoutes.mineOnly(r, need("studylogs", "Sl_Id", r.s("Sl_Id")));
    }

    /** The viewer's data for one curriculum: course, pages (with this member's highlights and memos), study log. */
    static Object data(Req r) {
        String mail = r.mail(), cst = r.s("CsT_Id");
        Map<String, Object> c = need("courses", "CsT_Id", cst);
        Map<String, Object> mc = LmsRoutes.mine(mail, cst);
        if (mc == null) throw new Refused("9100", "권한이 없습니다.");
        Map<String, Object> cc = null;
        // the table of contents lists the curriculums as the course detail does
        List<Object> curriculums = LmsRoutes.currItems(c, mail);
        for (Map<String, Object> x : list(c.get("curriculums"))) {
            if (x.get("Cc_Id").equals(r.s("Cc_Id")) || cc == null && x.get("Cc_Order").equals(r.s("Cc_Order"))) cc = x;
        }
        if (cc == null) throw new Refused("3000", "데이터가 없습니다.");
        List<Object> pages = new ArrayList<>();
        List<Object> studylog = new ArrayList<>();
        for (Map<String, Object> pg : list(cc.get("pages"))) {
            Map<String, Object> page = copy(pg, "paragraphs");
            // Fv_Id only on a bookmarked page: the viewer takes any Fv_Id as "bookmarked"
            String fv = null;
            for (Map<String, Object> f : table("favorites")) if (mail.equals(f.get("Mb_Mail")) && pg.get("Pg_Id").equals(f.get("Pg_Id"))) fv = str(f.get("Fv_Id"));
            if (fv != null) page.put("Fv_Id", fv);
            page.put("Cc_Id", cc.get("Cc_Id"));
            List<Object> paragraphs = new ArrayList<>();
            for (Map<String, Object> pa : list(pg.get("paragraphs"))) {
                Map<String, Object> paragraph = copy(pa, "columns");
                List<Object> columns = new ArrayList<>();
                for (Map<String, Object> cu : list(pa.get("columns"))) {
                    Map<String, Object> column = copy(cu);
                    column.put("Highlights", mark("highlights", mail, str(cu.get("Cu_Id"))));
                    column.put("Memos", mark("memos", mail, str(cu.get("Cu_Id"))));
                    columns.add(column);
                }
                paragraph.put("columns", columns);
                paragraph.put("Op_Cnt", LmsRoutes.count(LmsRoutes.opinions(obj("Pa_Id", pa.get("Pa_Id")), mail)));
                paragraphs.add(paragraph);
            }
            page.put("paragraphs", paragraphs);
            pages.add(page);
            String date = LmsRoutes.studied(mail, str(pg.get("Pg_Id")));
            if (!date.isEmpty()) studylog.add(obj("Pg_Id", pg.get("Pg_Id"), "Sl_Date", date));
        }
        List<Object> solve = new ArrayList<>(), confirm = new ArrayList<>();
        for (Map<String, Object> s : table("solves")) if (mail.equals(s.get("Mb_Mail")) && cst.equals(s.get("CsT_Id"))) solve.add(copy(s, "Mb_Mail", "attempts"));
        for (Map<String, Object> s : table("confirms")) if (mail.equals(s.get("Mb_Mail")) && cst.equals(s.get("CsT_Id"))) confirm.add(copy(s, "Mb_Mail"));
        Map<String, Object> contents = copy(c, "curriculums", "open");
        return obj("mycourse", obj("Mc_Id", mc.get("Mc_Id"), "Mc_StartDate", mc.get("Mc_StartDate"), "Mc_EndDate", mc.get("Mc_EndDate"), "Mc_ReviewDate", mc.get("Mc_ReviewDate")),
                "contents", contents, "curriculums", curriculums, "pages", pages, "studylog", studylog, "alarm_cnt", LmsRoutes.unreadAlarms(mail),
                "solve", solve, "confirm", confirm, "Memos", mark("memos", mail, null), "Highlights", mark("highlights", mail, null));
    }

    /** The member's highlights or memos, of one column or (cuId null) of all. */
    static List<Object> mark(String table, String mail, String cuId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : table(table))
            if (mail.equals(x.get("Mb_Mail")) && (cuId == null || cuId.equals(x.get("Cu_Id")))) out.add(copy(x, "Mb_Mail"));
        return out;
    }

    /** Course, curriculum and page of a page id (refused when unknown). */
    static Map<String, Object> where(String pgId) {
        for (Map<String, Object> c : table("courses"))
            for (Map<String, Object> cc : list(c.get("curriculums")))
                for (Map<String, Object> pg : list(cc.get("pages")))
                    if (pgId.equals(pg.get("Pg_Id")))
                        return obj("CsT_Id", c.get("CsT_Id"), "Cs_Name", c.get("Cs_Name"), "Cc_Id", cc.get("Cc_Id"), "Cc_Name", cc.get("Cc_Name"),
                                "Cc_Order", cc.get("Cc_Order"), "Pg_Id", pg.get("Pg_Id"), "Pg_Order", pg.get("Pg_Order"));
        throw new Refused("3000", "데이터가 없습니다.");
    }

    /** Like where(), for the paragraph holding a column. */
    static Map<String, Object> whereColumn(String cuId) {
        for (Map<String, Object> pa : paragraphs())
            for (Map<String, Object> cu : list(pa.get("columns")))
                if (cuId.equals(cu.get("Cu_Id"))) return paragraph(str(pa.get("Pa_Id")));
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static Map<String, Object> paragraph(String paId) {
        for (Map<String, Object> c : table("courses"))
            for (Map<String, Object> cc : list(c.get("curriculums")))
                for (Map<String, Object> pg : list(cc.get("pages")))
                    for (Map<String, Object> pa : list(pg.get("paragraphs")))
                        if (paId.equals(pa.get("Pa_Id"))) {
                            Map<String, Object> out = where(str(pg.get("Pg_Id")));
                            out.put("Pa_Id", paId);
                            return out;
                        }
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static Map<String, Object> column(String cuId) {
        for (Map<String, Object> pa : paragraphs())
            for (Map<String, Object> cu : list(pa.get("columns")))
                if (cuId.equals(cu.get("Cu_Id"))) return cu;
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static List<Map<String, Object>> paragraphs() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : table("courses"))
            for (Map<String, Object> cc : list(c.get("curriculums")))
                for (Map<String, Object> pg : list(cc.get("pages"))) out.addAll(list(pg.get("paragraphs")));
        return out;
    }
}
