/*
 * STAND-IN for the app's backend (member, group, lms, viewer, gamification, upload and resource hosts), which
 * cannot be had. A small working replacement for local runs and tests: it listens on 127.0.0.1 at a free port,
 * keeps its data in memory (seeded from stubs/server/data.json) and answers the way the app's request classes
 * (com.peldavo.touchclass.api.request.*) and GeneralResponse read. Not part of the app.
 */
package com.peldavo.touchclass.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class StubServer {

    /** A route: returns a Map or List (JSON), a String (text), a byte[] (file) or null (empty object). */
    interface Route { Object handle(Req r) throws Exception; }

    /** A refused request: answered as {"errNum": num, "errMsg": msg}, which GeneralResponse reads as failure. */
    static final class Refused extends RuntimeException {
        final String num;
        Refused(String num, String msg) { super(msg); this.num = num; }
    }

    /** One logged-in device. ended holds the code a later request gets once this session is over. */
    static final class Session {
        /** device: "Dc_Type Dc_Id" as the login named it, the key of a logout */
        String mail, dcKey, device, cp, ended;
        long at = System.currentTimeMillis();
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Map<String, Route> ROUTES = new HashMap<>();
    static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();
    static final AtomicInteger SEQ = new AtomicInteger(20000);
    /** Session lifetime in seconds (system property stub.server.sessionTtl; default one day). */
    static long ttl() { return Long.getLong("stub.server.sessionTtl", 86400L); }

    static Map<String, Object> db;
    static HttpServer server;
    static String base;

    private StubServer() {}

    static {
        MemberRoutes.register();
        LmsRoutes.register();
        ViewerRoutes.register();
        GameRoutes.register();
    }

    static void on(String key, Route route) { ROUTES.put(key, route); }

    /** Starts the server (once) on 127.0.0.1 at a free port (after a stop: the same one if free) and returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws IOException {
        if (server != null) return base;
        db = load();
        // a restart takes the port it had, so addresses the app kept from an earlier start (its session's domains) still answer
        int port = base == null ? 0 : Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (java.net.BindException e) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        SESSIONS.clear();
        UPLOADS.clear();
    }

    public static String baseUrl() { return base; }

    /** The live data (seeded from data.json at start): what the server stored, for tests to read or to seed. */
    public static Map<String, Object> data() { return db; }

    public static int port() { return server.getAddress().getPort(); }

    /** Start command: runs the server with the JVM routing of StubNetwork until the process is ended. */
    public static void main(String[] args) throws Exception {
        String url = start();
        StubNetwork.apply(url);
        System.out.println("stub server " + url + " (proxy 127.0.0.1:" + StubNetwork.proxyPort() + ", trust store "
                + System.getProperty("javax.net.ssl.trustStore") + ")");
        Thread.currentThread().join();
    }

    static Map<String, Object> load() throws IOException {
        String path = System.getProperty("stub.server.data");
        byte[] bytes;
        if (path != null) {
            bytes = Files.readAllBytes(new File(path).toPath());
        } else {
            File file = new File("stubs/server/data.json");
            if (file.exists()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                try (InputStream in = StubServer.class.getResourceAsStream("/data.json")) {
                    bytes = in.readAllBytes();
                }
            }
        }
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
    }

    // ------------------------------------------------------------------ request / response

    static final class Req {
        String method, path, host, tail;
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        HttpExchange ex;

        String s(String key) { String v = p.get(key); return v == null ? "" : v; }

        /** The member of this request's session; refuses with the session codes the app handles. */
        Map<String, Object> me() {
            Session session = SESSIONS.get(s("oAuth_Uuid"));
            if (session == null) throw new Refused("9999", "로그인 정보가 없습니다. 다시 로그인해 주세요.");
            if (session.ended != null) throw new Refused(session.ended, "다른 기기에서 로그인하여 접속이 끊어졌습니다.");
            if (System.currentTimeMillis() - session.at > ttl() * 1000L) throw new Refused("9998", "로그인 시간이 만료되었습니다.");
            Map<String, Object> m = member(session.mail);
            if (m == null || "1".equals(m.get("withdrawn"))) throw new Refused("9996", "탈퇴한 회원입니다.");
            return m;
        }

        String mail() { return (String) me().get("Mb_Mail"); }

        Session session() { me(); return SESSIONS.get(s("oAuth_Uuid")); }

        /** The group asked for: from a "<cp>-m." host name, else the session's current group, else "kb". */
        String cp() {
            if (host != null && host.matches("[a-z0-9]+-m\\..*")) return host.substring(0, host.indexOf("-m."));
            Session session = SESSIONS.get(s("oAuth_Uuid"));
            return session != null && session.cp != null ? session.cp : "kb";
        }
    }

    static void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        Object out;
        int status = 200;
        try {
            parse(r);
            Route route = find(r);
            out = route != null ? route.handle(r) : staticFile(r);
            if (out == null && route == null) { status = 404; out = "Not Found"; }
            else if (out == null) out = new LinkedHashMap<>();
        } catch (Refused e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("errNum", e.num);
            err.put("errMsg", e.getMessage());
            out = err;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e);
        }
        if (System.getProperty("j14log") != null) System.out.println("SRV " + r.method + " " + r.path + " " + r.p + " -> " + status + " " + String.valueOf(out instanceof byte[] ? "bytes" : out).substring(0, Math.min(300, String.valueOf(out instanceof byte[] ? "bytes" : out).length())));
        byte[] body;
        String type;
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = contentType(r.path);
        } else if (out instanceof String) {
            body = ((String) out).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            type = r.path.endsWith(".css") ? "text/css; charset=utf-8" : r.path.endsWith(".html") || r.path.startsWith("/member/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        } else {
            body = GSON.toJson(out).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }

    static Route find(Req r) {
        String m = r.method.equals("HEAD") ? "GET" : r.method;
        Route route = ROUTES.get(m + " " + r.path);
        if (route == null && r.path.lastIndexOf('/') > 0) {
            int cut = r.path.lastIndexOf('/');
            r.tail = r.path.substring(cut + 1);
            route = ROUTES.get(m + " " + r.path.substring(0, cut) + "/*");
        }
        return route;
    }

    static void parse(Req r) throws IOException {
        form(r.p, r.ex.getRequestURI().getRawQuery());
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = r.ex.getRequestBody().readAllBytes();
        if (type == null || body.length == 0) return;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.p, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            multipart(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }
    }

    static void form(Map<String, String> p, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body: text parts become parameters, parts with a filename become files. */
    static void multipart(Req r, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                r.files.put(file.group(1), bytes);
            } else {
                r.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ------------------------------------------------------------------ static files and uploads

    /** GETs nothing routes: uploads, the data file's "files", generated placeholder images and sticker packs. */
    static Object staticFile(Req r) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return null;
        byte[] upload = UPLOADS.get(r.path);
        if (upload != null) return upload;
        Object file = map(db.get("files")).get(r.path);
        if (file instanceof String) return file;
        if (file != null) return GSON.toJson(file);
        if (r.path.endsWith("/pack.zip")) return stickerPack(r.path);
        if (r.path.matches(".*\\.(png|jpg|jpeg|gif|webp)$")) return image(r.path);
        return null;
    }

    /** Keeps an upload and returns the path it is served back at. */
    static String keep(String folder, byte[] bytes, String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String path = "/files/" + folder + "/" + UUID.randomUUID().toString().substring(0, 8) + ext;
        UPLOADS.put(path, bytes);
        return path;
    }

    /** A plain solid square, coloured by its path, for images the seed data names. */
    static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A sticker pack as TCStickerManager unpacks it: app/<item>.png plus the icons. */
    static byte[] stickerPack(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("app/"));
            zip.closeEntry();
            for (String name : new String[] {"app/01.png", "app/02.png", "icon.png", "icon_on.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(image(path + name));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String contentType(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ data helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) { return (List<Map<String, Object>>) o; }

    static List<Map<String, Object>> table(String name) {
        return list(db.computeIfAbsent(name, k -> new ArrayList<>()));
    }

    static Map<String, Object> row(String table, String key, String value) {
        for (Map<String, Object> m : table(table)) if (value != null && value.equals(m.get(key))) return m;
        return null;
    }

    /** A row that must exist, else the request is refused (errNum 3000). */
    static Map<String, Object> need(String table, String key, String value) {
        Map<String, Object> m = row(table, key, value);
        if (m == null) throw new Refused("3000", "데이터가 없습니다.");
        return m;
    }

    static Map<String, Object> member(String mail) { return row("members", "Mb_Mail", mail); }

    static String id() { return String.valueOf(SEQ.incrementAndGet()); }

    /** The server's clock is Korean time, as the app reads its times (TCTime). */
    static final TimeZone SEOUL = TimeZone.getTimeZone("Asia/Seoul");

    static String now() { return format("yyyy-MM-dd HH:mm:ss", new Date()); }

    static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(SEOUL);
        return format.format(date);
    }

    static String str(Object o) { return o == null ? "" : o instanceof Double ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }

    /** Builds a map from key, value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A copy of a row without the given keys (nested lists the answer builds itself, secrets). */
    static Map<String, Object> copy(Map<String, Object> m, String... drop) {
        Map<String, Object> c = new LinkedHashMap<>(m);
        for (String d : drop) c.remove(d);
        return c;
    }

    /** The public member fields (Mb_*, frame) that lists and details carry beside a row. */
    static Map<String, Object> who(Map<String, Object> target, String mail) {
        Map<String, Object> m = member(mail);
        target.put("Mb_Mail", mail);
        target.put("Mb_Name", m == null ? "" : m.get("Mb_Name"));
        target.put("Mb_Img", m == null ? "" : m.get("Mb_Img"));
        target.put("Mb_Desc", m == null ? "" : m.get("Mb_Desc"));
        target.put("Frame_AppImg", m == null ? "" : GameRoutes.frameImg(m));
        target.put("is_Admin", "0");
        for (String ad : new String[] {"Ad_Mail", "Ad_Name", "Ad_Img"}) target.putIfAbsent(ad, "");
        return target;
    }

    /** Cuts a list to page (1-based) and cnt; no page asked gives everything. */
    static <T> List<T> page(List<T> all, String page, String cnt) {
        if (page.isEmpty() || cnt.isEmpty()) return all;
        int size = Integer.parseInt(cnt), from = (Math.max(1, Integer.parseInt(page)) - 1) * size;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    static Map<String, Object> items(List<?> items) { return obj("items", items, "cnt", String.valueOf(items.size())); }
}
