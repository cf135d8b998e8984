/*
 * STAND-IN for the backend's lms endpoints (LmsRequest and AlarmRequest of the app): courses, reports,
 * opinions, comments, likes, store, notices, replies and alarms. Part of the local stand-in server, see StubServer.
 */
package com.peldavo.touchclass.stub.server;

import static com.peldavo.touchclass.stub.server.StubServer.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class LmsRoutes {
    private LmsRoutes() {}

    static void register() {
        on("GET /lms/main", r -> {
            String mail = r.mail();
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> mc : table("mycourses"))
                if (mail.equals(mc.get("Mb_Mail"))) items.add(course(need("courses", "CsT_Id", str(mc.get("CsT_Id"))), mail));
            return obj("items", items, "groups", db.get("categories"));
        });
        on("GET /lms/opencourse", r -> {
            String mail = r.mail();
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> c : table("courses")) if ("1".equals(c.get("open"))) items.add(course(c, mail));
            return items;
        });
        on("GET /lms/course_data/*", r -> {
            Map<String, Object> c = course(need("courses", "CsT_Id", r.tail), r.mail());
            c.put("items", currItems(need("courses", "CsT_Id", r.tail), r.mail()));
            return c;
        });
        on("POST /lms/course_registration", r -> {
            String mail = r.mail();
            Map<String, Object> c = need("courses", "CsT_Id", r.s("CsT_Id"));
            if (!"1".equals(c.get("open")) || now().substring(0, 10).compareTo(str(c.get("CsT_Reg_EndDate"))) > 0) throw new Refused("7030", "수강 신청이 마감되었습니다.");
            if (mine(mail, r.s("CsT_Id")) != null) throw new Refused("3500", "이미 신청한 과정입니다.");
            table("mycourses").add(obj("Mc_Id", id(), "Mb_Mail", mail, "CsT_Id", c.get("CsT_Id"), "Mc_StartDate", now(),
                    "Mc_EndDate", c.get("CsT_EndDate") + " 23:59:59", "Mc_ReviewDate", c.get("CsT_EndDate") + " 23:59:59", "Mc_Favorite", "0", "Mc_Seq", id()));
            return obj("CsT_Id", c.get("CsT_Id"));
        });
        on("GET /lms/curr_list", r -> {
            String mail = r.mail();
            Map<String, Object> c = need("courses", "CsT_Id", r.s("CsT_Id"));
            // "last" only once a page of the course was studied (the detail then starts from it)
            Map<String, Object> last = null;
            for (Map<String, Object> sl : logs(mail, r.s("CsT_Id"))) last = obj("Cc_Id", sl.get("Cc_Id"), "Pg_Id", sl.get("Pg_Id"));
            return obj("items", currItems(c, mail), "last", last, "CsT_Id", c.get("CsT_Id"));
        });
        on("GET /lms/page_list", r -> {
            String mail = r.mail();
            List<Object> pages = new ArrayList<>();
            for (Map<String, Object> pg : list(curriculum(r.s("CsT_Id"), r.s("Cc_Id")).get("pages")))
                pages.add(obj("Pg_Id", pg.get("Pg_Id"), "Pg_Order", pg.get("Pg_Order"), "Pg_Title", pg.get("Pg_Title"), "Sl_Date", studied(mail, str(pg.get("Pg_Id")))));
            return obj("pages", pages);
        });
        on("GET /lms/study_data_v2", r -> {
            String mail = r.mail(), cst = r.s("CsT_Id");
            List<Object> studylog = new ArrayList<>();
            for (Map<String, Object> sl : logs(mail, cst)) studylog.add(obj("Cc_Id", sl.get("Cc_Id"), "Pg_Id", sl.get("Pg_Id"), "Sl_Date", sl.get("Sl_Date")));
            return obj("studylog", studylog, "percent", percent(mail, cst), "Op_Cnt", count(opinions(obj("CsT_Id", cst), mail)),
                    "My_Op_Cnt", count(opinions(obj("CsT_Id", cst, "Mb_Mail", mail), mail)));
        });

        // reports
        on("GET /lms/Report", r -> report(r.mail(), null));
        on("GET /lms/ReportList", r -> reportList(r.mail(), null));
        on("GET /lms/ReportStudy", r -> reportList(r.mail(), "study"));
        on("GET /lms/ReportEnd", r -> reportList(r.mail(), "end"));
        on("GET /lms/ReportOpinion", r -> obj("items", opinions(obj("Mb_Mail", r.mail()), r.mail())));
        on("GET /lms/ReportOpinion/*", r -> obj("items", opinions(obj("Mb_Mail", r.mail(), "CsT_Id", r.tail), r.mail())));
        on("GET /lms/ReportDetail/*", r -> {
            String mail = r.mail();
            Map<String, Object> mc = need("mycourses", "Mc_Id", r.tail);
            if (!mail.equals(mc.get("Mb_Mail"))) throw new Refused("9100", "권한이 없습니다.");
            String cst = str(mc.get("CsT_Id"));
            Map<String, Object> out = obj("MyCourse", course(need("courses", "CsT_Id", cst), mail), "percent", percent(mail, cst), "graph", graph(cst, mail));
            Map<String, Object> counts = report(mail, cst);
            for (String key : new String[] {"LikeCnt", "MyOpCnt", "MyCmCnt", "StoreCnt"}) out.put(key, str(counts.get(key)));
            int students = 0;
            for (Map<String, Object> m : table("mycourses")) if (cst.equals(m.get("CsT_Id"))) students++;
            out.put("TotalStudentCnt", String.valueOf(students));
            out.putAll(copy(mc, "Mb_Mail"));
            return out;
        });
        on("POST /lms/ReportTracking/*", r -> {
            String mail = r.mail(), from = day(r.s("SDate")), to = day(r.s("EDate"));
            List<Object> tracking = new ArrayList<>();
            String lastDay = "";
            for (Map<String, Object> sl : logs(mail, r.tail)) {
                String day = str(sl.get("Sl_Date")).substring(0, 10);
                if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
                Map<String, Object> pos = ViewerRoutes.where(str(sl.get("Pg_Id")));
                if (!day.equals(lastDay)) tracking.add(obj("type", "DATE", "date", day, "time", sl.get("Sl_Date"), "item", obj()));
                lastDay = day;
                Map<String, Object> item = obj("Cc_Order", pos.get("Cc_Order"), "Pg_Order", pos.get("Pg_Order"), "Pa_Order", "1", "Cu_Order", "1", "El_Src", "");
                tracking.add(obj("type", "STUDY_START", "date", day, "time", sl.get("Sl_Date"), "item", item));
                Map<String, Object> end = copy(item);
                end.put("time", str(sl.get("seconds")));
                tracking.add(obj("type", "STUDY_END", "date", day, "time", sl.get("Sl_End"), "item", end));
            }
            return obj("tracking", tracking);
        });

        // opinions
        on("POST /lms/opinion_list_v2", r -> {
            List<Map<String, Object>> all = opinions(r.p, r.mail());
            return obj("items", page(all, r.s("page"), r.s("cnt")), "cnt", count(all));
        });
        on("POST /lms/opinion_cnt_v2", r -> obj("cnt", count(opinions(r.p, r.mail()))));
        on("GET /lms/opinion_detail", r -> {
            String mail = r.mail();
            Map<String, Object> op = row("opinions", "Op_Id", r.s("Op_Id"));
            if (op == null) throw new Refused("9010", "삭제된 게시물입니다.");
            Map<String, Object> out = opinion(op, mail);
            List<Object> comments = new ArrayList<>();
            for (Map<String, Object> cm : list(op.get("comment"))) comments.add(comment(cm, mail));
            out.put("comment", comments);
            return out;
        });
        on("POST /lms/opinion_write_v4", r -> {
            Map<String, Object> m = r.me();
            String mail = str(m.get("Mb_Mail"));
            Map<String, Object> pa = ViewerRoutes.paragraph(r.s("Pa_Id"));
            if (r.s("Op_Desc").isEmpty() && r.s("Op_Stk").isEmpty() && r.s("Op_Img[0]").isEmpty() && r.s("Op_Mov").isEmpty())
                throw new Refused("3000", "내용을 입력해 주세요.");
            Map<String, Object> op = obj("Op_Id", id(), "CsT_Id", r.s("CsT_Id"), "Cc_Id", pa.get("Cc_Id"), "Pg_Id", pa.get("Pg_Id"), "Pg_Order", pa.get("Pg_Order"),
                    "Pa_Id", r.s("Pa_Id"), "Mb_Mail", mail, "Op_Date", now(), "Op_File", "", "likes", new ArrayList<>(), "comment", new ArrayList<>());
            fill(op, r);
            table("opinions").add(op);
            Map<String, Object> out = opinion(op, mail);
            out.putAll(GameRoutes.reward(m, "OpinionWrite", null));
            return out;
        });
        on("POST /lms/opinion_edit", r -> {
            Map<String, Object> op = own(r, "opinions", "Op_Id");
            fill(op, r);
            return opinion(op, r.mail());
        });
        on("POST /lms/opinion_delete", r -> {
            Map<String, Object> op = own(r, "opinions", "Op_Id");
            table("opinions").remove(op);
            table("store").removeIf(st -> "Opinion".equals(st.get("St_Type")) && op.get("Op_Id").equals(st.get("St_Target")));
            return obj("CsT_Id", op.get("CsT_Id"));
        });

        // attachments: the browser fetches {cp}/files/download/opinion/{Op_Id} and .../comment/{Cm_Id}
        on("GET /files/download/opinion/*", r -> attachment(str(need("opinions", "Op_Id", r.tail).get("Op_File_Name"))));
        on("GET /files/download/comment/*", r -> attachment(str(((Map<String, Object>) commentOf(r.tail)[1]).get("Cm_File_Name"))));

        // comments
        on("POST /lms/comment_write_v4", r -> {
            Map<String, Object> m = r.me();
            String mail = str(m.get("Mb_Mail"));
            Map<String, Object> op = need("opinions", "Op_Id", r.s("Op_Id"));
            List<String> tags = new ArrayList<>();
            for (int i = 0; r.p.containsKey("Hash_Tag[" + i + "]"); i++) tags.add(r.s("Hash_Tag[" + i + "]"));
            Map<String, Object> cm = obj("Cm_Id", id(), "Mb_Mail", mail, "Cm_Desc", r.s("Cm_Desc"), "Cm_Date", now(), "Cm_Img", r.s("Cm_Img"),
                    "Cm_File", "", "Cm_File_Name", "", "Cm_Stk", r.s("Cm_Stk"), "Cm_Secret", r.p.getOrDefault("Cm_Secret", "0"), "Hash_Tag", String.join(",", tags));
            list(op.get("comment")).add(cm);
            if (!mail.equals(op.get("Mb_Mail")))
                alarm(str(op.get("Mb_Mail")), "Comment", obj("Op_Id", op.get("Op_Id"), "Cm_Id", cm.get("Cm_Id"), "CsT_Id", op.get("CsT_Id")), mail);
            for (String tag : tags) if (member(tag) != null) alarm(tag, "Hash_Tag", obj("Op_Id", op.get("Op_Id"), "Cm_Id", cm.get("Cm_Id"), "CsT_Id", op.get("CsT_Id")), mail);
            Map<String, Object> out = comment(cm, mail);
            out.put("Op_Id", op.get("Op_Id"));
            out.putAll(GameRoutes.reward(m, "CommentWrite", null));
            return out;
        });
        on("POST /lms/comment_edit", r -> {
            Object[] found = commentOf(r.s("Cm_Id"));
            Map<String, Object> cm = mineOnly(r, (Map<String, Object>) found[1]);
            for (String key : new String[] {"Cm_Desc", "Cm_Stk", "Cm_Secret", "Cm_Img"}) if (r.p.containsKey(key)) cm.put(key, r.s(key));
            return comment(cm, r.mail());
        });
        on("POST /lms/comment_delete", r -> {
            Object[] found = commentOf(r.s("Cm_Id"));
            Map<String, Object> cm = mineOnly(r, (Map<String, Object>) found[1]);
            list(((Map<String, Object>) found[0]).get("comment")).remove(cm);
            return obj("Cm_Id", cm.get("Cm_Id"));
        });

        // likes
        on("POST /lms/like_write", r -> {
            String mail = r.mail();
            Map<String, Object> op = need("opinions", "Op_Id", r.s("Op_Id"));
            for (Map<String, Object> lk : list(op.get("likes"))) if (mail.equals(lk.get("Mb_Mail"))) return obj("Lk_Id", lk.get("Lk_Id"));
            Map<String, Object> lk = obj("Lk_Id", id(), "Mb_Mail", mail);
            list(op.get("likes")).add(lk);
            return obj("Lk_Id", lk.get("Lk_Id"));
        });
        on("POST /lms/like_delete", r -> {
            String mail = r.mail();
            for (Map<String, Object> op : table("opinions"))
                if (list(op.get("likes")).removeIf(lk -> r.s("Lk_Id").equals(lk.get("Lk_Id")) && mail.equals(lk.get("Mb_Mail")))) return obj("Lk_Id", r.s("Lk_Id"));
            throw new Refused("3000", "데이터가 없습니다.");
        });

        // store
        on("GET /lms/store_list", r -> {
            List<Map<String, Object>> all = store(r.mail(), r.s("St_Type"));
            return obj("items", page(all, r.s("page"), r.s("cnt")), "cnt", count(all));
        });
        on("POST /lms/store_write", r -> {
            String mail = r.mail();
            need("opinions", "Op_Id", r.s("St_Target"));
            for (Map<String, Object> st : table("store"))
                if (mail.equals(st.get("Mb_Mail")) && r.s("St_Target").equals(st.get("St_Target"))) return obj("St_Id", st.get("St_Id"));
            Map<String, Object> st = obj("St_Id", id(), "Mb_Mail", mail, "St_Type", r.s("St_Type").isEmpty() ? "Opinion" : r.s("St_Type"), "St_Target", r.s("St_Target"), "St_Date", now());
            table("store").add(st);
            return obj("St_Id", st.get("St_Id"));
        });
        on("POST /lms/store_delete", r -> {
            String mail = r.mail(), stId = r.s("St_Id");
            boolean gone = table("store").removeIf(x -> stId.equals(x.get("St_Id")) && mail.equals(x.get("Mb_Mail")))
                    | table("favorites").removeIf(x -> stId.equals(x.get("Fv_Id")) && mail.equals(x.get("Mb_Mail")))
                    | table("highlights").removeIf(x -> stId.equals(x.get("Hl_Id")) && mail.equals(x.get("Mb_Mail")))
                    | table("memos").removeIf(x -> stId.equals(x.get("Mm_Id")) && mail.equals(x.get("Mb_Mail")));
            if (!gone) throw new Refused("3000", "데이터가 없습니다.");
            return obj("St_Id", stId);
        });
        on("GET /lms/get_site_data", r -> {
            r.me();
            Object site = map(db.get("sites")).get(r.s("url"));
            if (site == null) throw new Refused("3000", "링크 정보를 가져올 수 없습니다.");
            Map<String, Object> out = copy(map(site));
            out.put("url", r.s("url"));
            return out;
        });

        // notices and replies
        on("GET /lms/notice_list/*", r -> {
            r.me();
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> nt : table("notices"))
                if (r.tail.equals("0") || r.tail.equals(nt.get("mode")))
                    all.add(obj("Nt_Id", nt.get("Nt_Id"), "Nt_Title", nt.get("Nt_Title"), "Nt_Date", nt.get("Nt_Date"), "Nt_Desc", nt.get("Nt_Desc"), "Nt_Reply", String.valueOf(list(nt.get("Reply")).size()),
                            "Cs_Name", nt.get("Cs_Name"), "CsT_Id", nt.get("CsT_Id"), "Gr_Id", nt.get("Gr_Id"), "is_Reply", nt.get("is_Reply")));
            all.sort((a, b) -> str(b.get("Nt_Date")).compareTo(str(a.get("Nt_Date"))));
            return obj("items", page(all, r.s("page"), r.s("cnt")), "cnt", count(all));
        });
        on("GET /lms/notice_detail", r -> {
            String mail = r.mail();
            Map<String, Object> nt = need("notices", "Nt_Id", r.s("Nt_Id"));
            Map<String, Object> out = copy(nt, "Reply", "mode");
            List<Object> replies = new ArrayList<>();
            for (Map<String, Object> re : list(nt.get("Reply"))) replies.add(reply(re, mail));
            out.put("Reply", replies);
            return out;
        });
        on("POST /lms/reply_write", r -> {
            String mail = r.mail();
            Map<String, Object> nt = need("notices", "Nt_Id", r.s("Nt_Id"));
            if (!"1".equals(nt.get("is_Reply"))) throw new Refused("3010", "댓글을 달 수 없는 공지입니다.");
            Map<String, Object> re = obj("Re_Id", id(), "Mb_Mail", mail, "Re_Desc", r.s("Re_Desc"), "Re_Img", r.s("Re_Img"), "Re_Secret", r.p.getOrDefault("Re_Secret", "0"), "Re_Date", now());
            list(nt.get("Reply")).add(re);
            return reply(re, mail);
        });
        on("POST /lms/reply_edit", r -> {
            Object[] found = replyOf(r.s("Re_Id"));
            Map<String, Object> re = mineOnly(r, (Map<String, Object>) found[1]);
            for (String key : new String[] {"Re_Desc", "Re_Img", "Re_Secret"}) if (r.p.containsKey(key)) re.put(key, r.s(key));
            return reply(re, r.mail());
        });
        on("POST /lms/reply_delete", r -> {
            Object[] found = replyOf(r.s("Re_Id"));
            Map<String, Object> re = mineOnly(r, (Map<String, Object>) found[1]);
            list(((Map<String, Object>) found[0]).get("Reply")).remove(re);
            return obj("Re_Id", re.get("Re_Id"));
        });

        // alarms
        on("GET /lms/alarm_cnt_v4", r -> obj("alarm_cnt", unreadAlarms(r.mail())));
        on("GET /lms/alarm_list_v5", r -> {
            String mail = r.mail();
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> ar : table("alarms")) if (mail.equals(ar.get("Mb_Mail"))) all.add(ar);
            all.sort((a, b) -> str(b.get("Ar_Date")).compareTo(str(a.get("Ar_Date"))));
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> ar : page(all, r.s("page"), r.s("cnt"))) {
                // Details: the row's fields as strings (opinion or notice, sender), as AlarmListAdapter reads them
                Map<String, Object> details = copy(ar, "Mb_Mail", "From", "Push", "Details");
                Map<String, Object> op = row("opinions", "Op_Id", str(ar.get("Op_Id")));
                if (op != null) {
                    details.putAll(opinion(op, mail));
                    details.putAll(ViewerRoutes.where(str(op.get("Pg_Id"))));
                    details.put("is_Comment", String.valueOf(list(op.get("comment")).size()));
                }
                Map<String, Object> nt = row("notices", "Nt_Id", str(ar.get("Nt_Id")));
                if (nt != null) details.putAll(copy(nt, "Reply", "mode"));
                if (ar.get("Cm_Id") != null && op != null) {
                    Object[] cm = commentOf(str(ar.get("Cm_Id")));
                    details.putAll(copy((Map<String, Object>) cm[1], "Mb_Mail"));
                }
                who(details, ar.get("From") != null ? str(ar.get("From")) : str(op != null ? op.get("Mb_Mail") : mail));
                if (op == null) details.put("Ad_Name", "관리자");
                items.add(obj("Ar_Id", ar.get("Ar_Id"), "Ar_Date", ar.get("Ar_Date"), "is_Read", ar.get("is_Read"), "Push", ar.get("Push"), "Details", details));
                ar.put("is_Read", "1");
            }
            return obj("items", items, "cnt", count(all));
        });
    }

    // ------------------------------------------------------------------ courses

    static Map<String, Object> mine(String mail, String cst) {
        for (Map<String, Object> mc : table("mycourses")) if (mail.equals(mc.get("Mb_Mail")) && cst.equals(mc.get("CsT_Id"))) return mc;
        return null;
    }

    /** A course as the lists read it: the course fields, the member's registration and counts. */
    static Map<String, Object> course(Map<String, Object> c, String mail) {
        Map<String, Object> out = copy(c, "curriculums", "open");
        // the app parses the course's dates as date-times (TCTime.dataFormat)
        for (String key : new String[] {"CsT_StartDate", "CsT_Reg_StartDate"}) out.put(key, str(c.get(key)) + " 00:00:00");
        for (String key : new String[] {"CsT_EndDate", "CsT_Reg_EndDate"}) out.put(key, str(c.get(key)) + " 23:59:59");
        String cst = str(c.get("CsT_Id"));
        Map<String, Object> mc = mine(mail, cst);
        // an open course not taken carries no Mc_ fields: the app reads their presence as taken
        if (mc != null)
            for (String key : new String[] {"Mc_Id", "Mc_StartDate", "Mc_EndDate", "Mc_ReviewDate", "Mc_Favorite", "Mc_Seq"}) out.put(key, mc.get(key));
        out.put("Cc_Cnt", String.valueOf(list(c.get("curriculums")).size()));
        out.put("Op_Cnt", count(opinions(obj("CsT_Id", cst), mail)));
        out.put("percent", percent(mail, cst));
        String today = now().substring(0, 10);
        out.put("Cst_Status", mc == null ? "0" : today.compareTo(str(mc.get("Mc_EndDate"))) <= 0 ? "1" : today.compareTo(str(mc.get("Mc_ReviewDate"))) <= 0 ? "2" : "3");
        return out;
    }

    static Map<String, Object> curriculum(String cst, String ccId) {
        for (Map<String, Object> cc : list(need("courses", "CsT_Id", cst).get("curriculums"))) if (ccId.equals(cc.get("Cc_Id"))) return cc;
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static List<Object> currItems(Map<String, Object> c, String mail) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> cc : list(c.get("curriculums"))) {
            List<Map<String, Object>> pages = list(cc.get("pages"));
            int done = 0;
            String last = "";
            for (Map<String, Object> pg : pages) {
                String date = studied(mail, str(pg.get("Pg_Id")));
                if (!date.isEmpty()) { done++; last = date.compareTo(last) > 0 ? date : last; }
            }
            items.add(obj("Cc_Id", cc.get("Cc_Id"), "Cc_Name", cc.get("Cc_Name"), "Cc_Order", cc.get("Cc_Order"), "Cc_OpenDate", cc.get("Cc_OpenDate"),
                    "CLO_DAY", cc.get("CLO_DAY"), "isOpen", now().compareTo(str(cc.get("Cc_OpenDate"))) >= 0, "Pg_Cnt", String.valueOf(pages.size()),
                    "Pg_Id", pages.isEmpty() ? "" : pages.get(0).get("Pg_Id"), "percent", String.valueOf(pages.isEmpty() ? 0 : done * 100 / pages.size()), "Sl_Date", last));
        }
        return items;
    }

    static List<Map<String, Object>> logs(String mail, String cst) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> sl : table("studylogs")) if (mail.equals(sl.get("Mb_Mail")) && (cst == null || cst.equals(sl.get("CsT_Id")))) out.add(sl);
        out.sort(Comparator.comparing(sl -> str(sl.get("Sl_Date"))));
        return out;
    }

    /** The last time the member studied a page, or "". */
    static String studied(String mail, String pgId) {
        String last = "";
        for (Map<String, Object> sl : table("studylogs"))
            if (mail.equals(sl.get("Mb_Mail")) && pgId.equals(sl.get("Pg_Id")) && str(sl.get("Sl_Date")).compareTo(last) > 0) last = str(sl.get("Sl_Date"));
        return last;
    }

    static String percent(String mail, String cst) {
        int all = 0, done = 0;
        for (Map<String, Object> cc : list(need("courses", "CsT_Id", cst).get("curriculums")))
            for (Map<String, Object> pg : list(cc.get("pages"))) { all++; if (!studied(mail, str(pg.get("Pg_Id"))).isEmpty()) done++; }
        return String.valueOf(all == 0 ? 0 : done * 100 / all);
    }

    static long seconds(String mail, String cst) {
        long total = 0;
        for (Map<String, Object> sl : logs(mail, cst)) total += Long.parseLong(str(sl.get("seconds")).isEmpty() ? "0" : str(sl.get("seconds")));
        return total;
    }

    /** "yyyy-MM-dd" of a date text; the tracking screen sends its own "yyyy.M.d". */
    static String day(String date) {
        String[] p = date.split("[^0-9]+");
        return p.length >= 3 && !p[0].isEmpty() ? String.format("%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])) : date;
    }

    /** The study report of a member (cst null) or of one course: counts as numbers, the best courses and seconds per day. */
    static Map<String, Object> report(String mail, String cst) {
        int study = 0, review = 0, end = 0, likes = 0, comments = 0, stores = 0;
        String today = now();
        List<Map<String, Object>> best = new ArrayList<>();
        for (Map<String, Object> mc : table("mycourses")) {
            if (!mail.equals(mc.get("Mb_Mail")) || cst != null && !cst.equals(mc.get("CsT_Id"))) continue;
            if (today.compareTo(str(mc.get("Mc_EndDate"))) <= 0) study++;
            else if (today.compareTo(str(mc.get("Mc_ReviewDate"))) <= 0) review++;
            else end++;
            long sec = seconds(mail, str(mc.get("CsT_Id")));
            if (sec > 0) best.add(obj("CsT_Id", mc.get("CsT_Id"), "Cs_Name", need("courses", "CsT_Id", str(mc.get("CsT_Id"))).get("Cs_Name"), "study_time", (double) sec));
        }
        best.sort((a, b) -> Double.compare((Double) b.get("study_time"), (Double) a.get("study_time")));
        for (Map<String, Object> op : table("opinions")) {
            if (cst != null && !cst.equals(op.get("CsT_Id"))) continue;
            if (mail.equals(op.get("Mb_Mail"))) likes += list(op.get("likes")).size();
            for (Map<String, Object> cm : list(op.get("comment"))) if (mail.equals(cm.get("Mb_Mail"))) comments++;
        }
        for (Map<String, Object> st : store(mail, "")) if (cst == null || cst.equals(st.get("CsT_Id"))) stores++;
        Map<String, Object> perDay = new java.util.TreeMap<>();
        for (Map<String, Object> sl : logs(mail, cst)) perDay.merge(day(str(sl.get("Sl_Date"))), Double.parseDouble(str(sl.get("seconds"))), (a, b) -> (Double) a + (Double) b);
        String all = percentAll(mail, cst);
        return obj("study_cnt", (double) study, "review_cnt", (double) review, "end_cnt", (double) end, "percent", Double.parseDouble(all),
                "study_time", (double) seconds(mail, cst), "LikeCnt", (double) likes, "MyOpCnt", (double) opinions(cst == null ? obj("Mb_Mail", mail) : obj("Mb_Mail", mail, "CsT_Id", cst), mail).size(),
                "MyCmCnt", (double) comments, "StoreCnt", (double) stores, "BestStudyTime", best, "DayStudyTime", perDay);
    }

    /** Average progress over the member's courses (or of one). */
    static String percentAll(String mail, String cst) {
        int n = 0, sum = 0;
        for (Map<String, Object> mc : table("mycourses"))
            if (mail.equals(mc.get("Mb_Mail")) && (cst == null || cst.equals(mc.get("CsT_Id")))) { n++; sum += Integer.parseInt(percent(mail, str(mc.get("CsT_Id")))); }
        return String.valueOf(n == 0 ? 0 : sum / n);
    }

    /** My courses; kind "study" = still open, "end" = past the end date, null = all. */
    static Map<String, Object> reportList(String mail, String kind) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> mc : table("mycourses")) {
            if (!mail.equals(mc.get("Mb_Mail"))) continue;
            boolean open = now().compareTo(str(mc.get("Mc_EndDate"))) <= 0;
            if ("study".equals(kind) && !open || "end".equals(kind) && open) continue;
            Map<String, Object> c = course(need("courses", "CsT_Id", str(mc.get("CsT_Id"))), mail);
            c.put("study_time", String.valueOf(seconds(mail, str(mc.get("CsT_Id")))));
            items.add(c);
        }
        return obj("items", items, "cnt", String.valueOf(items.size()));
    }

    /** Seconds per day: m = this member, t = all students of the course, u = how many of them studied that day. */
    static Map<String, Object> graph(String cst, String mail) {
        Map<String, Object> days = new java.util.TreeMap<>();
        for (Map<String, Object> sl : table("studylogs")) {
            if (!cst.equals(sl.get("CsT_Id"))) continue;
            Map<String, Object> d = map(days.computeIfAbsent(day(str(sl.get("Sl_Date"))), k -> obj("m", 0.0, "t", 0.0, "u", 0.0, "who", new java.util.HashSet<>())));
            double sec = Double.parseDouble(str(sl.get("seconds")));
            if (mail.equals(sl.get("Mb_Mail"))) d.put("m", (Double) d.get("m") + sec);
            d.put("t", (Double) d.get("t") + sec);
            @SuppressWarnings("unchecked") java.util.Set<Object> who = (java.util.Set<Object>) d.get("who");
            who.add(sl.get("Mb_Mail"));
            d.put("u", (double) who.size());
        }
        for (Object d : days.values()) map(d).remove("who");
        return days;
    }

    // ------------------------------------------------------------------ opinions

    static String count(List<?> l) { return String.valueOf(l.size()); }

    /** Opinions matching the app's filter fields, newest first, as the lists show them. */
    static List<Map<String, Object>> opinions(Map<String, ?> f, String mail) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> op : table("opinions")) {
            boolean ok = true;
            for (String key : new String[] {"CsT_Id", "Cc_Id", "Pg_Id", "Pg_Order", "Pa_Id", "Op_Id", "Mb_Mail"}) {
                Object want = f.get(key);
                if (want != null && !str(want).isEmpty() && !str(want).equals(op.get(key))) ok = false;
            }
            Object text = f.get("Op_Text");
            if (text != null && !str(text).isEmpty()) {
                String t = str(text).startsWith("#") ? str(text).substring(1) : str(text);
                if (!str(op.get("Op_Desc")).contains(t) && !str(op.get("Hash_Tag")).contains(t)) ok = false;
            }
            if (ok) out.add(opinion(op, mail));
        }
        out.sort((a, b) -> str(b.get("Op_Date")).compareTo(str(a.get("Op_Date"))));
        return out;
    }

    static Map<String, Object> opinion(Map<String, Object> op, String mail) {
        Map<String, Object> out = who(copy(op, "likes", "comment", "Mb_Mail"), str(op.get("Mb_Mail")));
        String lk = "";
        for (Map<String, Object> like : list(op.get("likes"))) if (mail.equals(like.get("Mb_Mail"))) lk = str(like.get("Lk_Id"));
        String st = "";
        for (Map<String, Object> s : table("store")) if (mail.equals(s.get("Mb_Mail")) && op.get("Op_Id").equals(s.get("St_Target"))) st = str(s.get("St_Id"));
        Map<String, Object> c = row("courses", "CsT_Id", str(op.get("CsT_Id")));
        out.put("Cs_Name", c == null ? "" : c.get("Cs_Name"));
        out.put("Cc_Order", ViewerRoutes.where(str(op.get("Pg_Id"))).get("Cc_Order"));
        out.put("Lk_Id", lk);
        out.put("is_Like", String.valueOf(list(op.get("likes")).size()));
        out.put("Lk_Cnt", String.valueOf(list(op.get("likes")).size()));
        out.put("St_Id", st);
        int stores = 0;
        for (Map<String, Object> s : table("store")) if (op.get("Op_Id").equals(s.get("St_Target"))) stores++;
        out.put("is_Store", String.valueOf(stores));
        out.put("is_Comment", String.valueOf(list(op.get("comment")).size()));
        out.put("Cm_Cnt", String.valueOf(list(op.get("comment")).size()));
        out.put("is_Mine", mail.equals(op.get("Mb_Mail")) ? "1" : "0");
        if ("1".equals(op.get("Op_Secret")) && !mail.equals(op.get("Mb_Mail"))) out.put("Op_Desc", "");
        return out;
    }

    /** Copies the written fields of opinion_write_v4 / opinion_edit into the stored opinion. */
    static void fill(Map<String, Object> op, Req r) {
        op.put("Op_Desc", r.s("Op_Desc"));
        op.put("Op_Stk", r.s("Op_Stk"));
        op.put("Op_Secret", r.p.getOrDefault("Op_Secret", "0"));
        String url = r.s("Op_Link[url]");
        op.put("Op_Link", url.isEmpty() ? "" : GSON.toJson(obj("url", url, "img", r.s("Op_Link[img]"), "title", r.s("Op_Link[title]"), "desc", r.s("Op_Link[desc]"), "link", r.s("Op_Link[link]"))));
        for (int i = 1; i <= 5; i++) op.put("Op_Img" + i, r.s("Op_Img[" + (i - 1) + "]"));
        op.put("Op_Mov", r.s("Op_Mov"));
        java.util.regex.Matcher tags = java.util.regex.Pattern.compile("#(\\S+)").matcher(r.s("Op_Desc"));
        List<String> found = new ArrayList<>();
        while (tags.find()) found.add(tags.group(1));
        op.put("Hash_Tag", String.join(",", found));
    }

    /** A small text file standing in for an attachment the seed names. */
    static byte[] attachment(String name) {
        if (name.isEmpty()) throw new Refused("3000", "첨부 파일이 없습니다.");
        return (name + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A stored row of this member; another member's row is refused with 3010 (the app's refused edit). */
    static Map<String, Object> own(Req r, String table, String key) {
        return mineOnly(r, need(table, key, r.s(key)));
    }

    static Map<String, Object> mineOnly(Req r, Map<String, Object> row) {
        if (!r.mail().equals(row.get("Mb_Mail"))) throw new Refused("3010", "작성자만 수정하거나 삭제할 수 있습니다.");
        return row;
    }

    static Map<String, Object> comment(Map<String, Object> cm, String mail) {
        Map<String, Object> out = who(copy(cm, "Mb_Mail"), str(cm.get("Mb_Mail")));
        out.put("Cm_Desc_entity", cm.get("Cm_Desc"));
        out.put("Request", mail.equals(cm.get("Mb_Mail")) ? "1" : "0");
        return out;
    }

    /** {opinion, comment} holding the comment id. */
    static Object[] commentOf(String cmId) {
        for (Map<String, Object> op : table("opinions"))
            for (Map<String, Object> cm : list(op.get("comment"))) if (cmId.equals(cm.get("Cm_Id"))) return new Object[] {op, cm};
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static Object[] replyOf(String reId) {
        for (Map<String, Object> nt : table("notices"))
            for (Map<String, Object> re : list(nt.get("Reply"))) if (reId.equals(re.get("Re_Id"))) return new Object[] {nt, re};
        throw new Refused("3000", "데이터가 없습니다.");
    }

    static Map<String, Object> reply(Map<String, Object> re, String mail) {
        Map<String, Object> out = who(copy(re, "Mb_Mail"), str(re.get("Mb_Mail")));
        out.put("Ad_Name", "");
        out.put("Request", mail.equals(re.get("Mb_Mail")) ? "1" : "0");
        if ("1".equals(re.get("Re_Secret")) && !mail.equals(re.get("Mb_Mail"))) out.put("Re_Desc", "");
        return out;
    }

    // ------------------------------------------------------------------ store and alarms

    /** The member's scrapbook: scrapped opinions, favourite pages, highlights and memos; type "" = all. Each item's Details holds the original. */
    static List<Map<String, Object>> store(String mail, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (type.isEmpty() || type.equals("Opinion"))
            for (Map<String, Object> st : table("store")) {
                if (!mail.equals(st.get("Mb_Mail"))) continue;
                Map<String, Object> op = row("opinions", "Op_Id", str(st.get("St_Target")));
                if (op == null) continue;
                Map<String, Object> details = opinion(op, mail);
                details.putAll(ViewerRoutes.where(str(op.get("Pg_Id"))));
                details.put("is_Comment", String.valueOf(list(op.get("comment")).size()));
                out.add(obj("St_Id", st.get("St_Id"), "St_Type", "Opinion", "St_Date", st.get("St_Date"), "CsT_Id", op.get("CsT_Id"), "Details", details));
            }
        String[][] kinds = {{"Favorite", "favorites", "Fv_Id", "Fv_Date"}, {"Highlight", "highlights", "Hl_Id", "Hl_Date"}, {"Memo", "memos", "Mm_Id", "Mm_Date"}};
        for (String[] k : kinds) {
            if (!type.isEmpty() && !type.equals(k[0])) continue;
            for (Map<String, Object> x : table(k[1])) {
                if (!mail.equals(x.get("Mb_Mail"))) continue;
                Map<String, Object> details = who(copy(x, "Mb_Mail"), mail);
                details.putAll(x.get("Pg_Id") != null ? ViewerRoutes.where(str(x.get("Pg_Id"))) : ViewerRoutes.whereColumn(str(x.get("Cu_Id"))));
                out.add(obj("St_Id", x.get(k[2]), "St_Type", k[0], "St_Date", x.get(k[3]), "CsT_Id", x.get("CsT_Id"), "Details", details));
            }
        }
        out.sort((a, b) -> str(b.get("St_Date")).compareTo(str(a.get("St_Date"))));
        return out;
    }

    static String unreadAlarms(String mail) {
        int n = 0;
        for (Map<String, Object> ar : table("alarms")) if (mail.equals(ar.get("Mb_Mail")) && "0".equals(ar.get("is_Read"))) n++;
        return String.valueOf(n);
    }

    static void alarm(String to, String type, Map<String, Object> link, String from) {
        Map<String, Object> ar = obj("Ar_Id", id(), "Mb_Mail", to, "From", from, "Ar_Date", now(), "is_Read", "0",
                "Push", obj("Type", type, "Link", "", "LinkID", link.get("Op_Id"), "CsT_Id", link.get("CsT_Id")), "Details", new ArrayList<>());
        ar.putAll(link);
        table("alarms").add(ar);
    }
}
