// Replacement for the app's own server, which cannot be had: it answers the app's calls to
// https://api.example and https://service.example (both mapped to the loopback address by the
// test JVM's hosts file) from in-memory state seeded from <stubs.data>/server.json.
package com.talretix.redpacket.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.SignUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Where the running server is kept, so a server started from another class loader is found. */
    private static final String KEY = "stubs.server";

    public static class User {
        public String id;
        public String unionid;
        public String imei;
        public String sid;
        public String wxname;
        public String avatar;
        /** Balance in cents. */
        public int score;
        /** Earnings and withdrawals, newest first. */
        public List<JSONObject> records = new ArrayList<>();
        /** Share offers ("share:<id>") and plan steps ("plan:<package_id>:<n>") already credited. */
        public Set<String> claimed = new HashSet<>();
        /** Package ids reported by /plan/down. */
        public Set<String> installs = new HashSet<>();
    }

    private final JSONObject data;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> bySid = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private int nextId = 1;

    /** Stops any server started before, from any class loader, and starts a fresh one. */
    public static StubServer start() {
        Object old = System.getProperties().get(KEY);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }
        try {
            StubServer stub = new StubServer();
            System.getProperties().put(KEY, stub.server);
            return stub;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private StubServer() throws IOException, GeneralSecurityException {
        String dir = System.getProperty("stubs.data", "stubs/data");
        // All users, balances, tokens and claims live only in this object, seeded from server.json
        // on each start, so nothing earned survives a new start().
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dir, "server.json")),
                StandardCharsets.UTF_8));
        for (JSONObject seed : data.getJSONArray("users").toJavaList(JSONObject.class)) {
            User u = new User();
            u.id = seed.getString("id");
            u.unionid = seed.getString("unionid");
            u.imei = seed.getString("imei");
            u.sid = Md5Util.md5(u.imei + "#");
            u.wxname = seed.getString("wxname");
            u.avatar = seed.getString("avatar");
            u.score = seed.getIntValue("score");
            if (seed.containsKey("records")) {
                u.records.addAll(seed.getJSONArray("records").toJavaList(JSONObject.class));
            }
            users.add(u);
            bySid.put(u.sid, u);
            nextId = Math.max(nextId, Integer.parseInt(u.id) + 1);
        }
        System.getProperties().putIfAbsent("java.awt.headless", "true");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        server.setExecutor(pool);
        server.start();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        // JDK providers by name: the Android test sandbox may put another provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS tables are built once, on the first engine, from the first EC provider;
        // the sandbox's Conscrypt can't describe every curve, so build them without it.
        Provider[] providers = Security.getProviders();
        if (providers.length > 0 && providers[0].getName().equals("Conscrypt")) {
            Security.removeProvider("Conscrypt");
            try {
                ctx.createSSLEngine();
            } finally {
                Security.insertProviderAt(providers[0], 1);
            }
        }
        return ctx;
    }

    // ---- test hooks ----

    public synchronized User user(String unionid) {
        return findUser(unionid);
    }

    /** The live seed: changes (e.g. to "version" or "tixian") show in later replies. */
    public JSONObject data() {
        return data;
    }

    /** Paths of the requests served so far, in order. */
    public List<String> log() {
        return log;
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            log.add(path);
            if (path.endsWith(".png") || path.endsWith(".jpg")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            if (path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Object reply;
            synchronized (this) {
                reply = route(path, q, ex.getRequestHeaders().getFirst("X-Auth-Signature"));
            }
            if (reply instanceof Integer) {
                send(ex, (Integer) reply, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=utf-8",
                        JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** A JSON reply, or an Integer HTTP status for a reply without a body. */
    private Object route(String path, Map<String, String> q, String header) {
        switch (path) {
            case "/version":
                return version();
            case "/login":
                return login(q);
            case "/bind": {
                User u = bySid.get(Md5Util.md5(q.get("imei") + "#"));
                return u == null ? rlt(0, "设备未注册") : userReply(u);
            }
            case "/token":
                return token(q.get("sid"));
            case "/detail":
                return detail(q);
            case "/banner":
                return data.getJSONArray("banners");
            case "/withdraw/check":
            case "/withdraw":
                return withdraw(q, path.equals("/withdraw"));
            case "/share/notify":
                return shareNotify(q);
            case "/share/info":
                return new JSONObject().fluentPut("code", 0).fluentPut("data", data.getJSONObject("share"));
            case "/plan/index":
                return new JSONObject().fluentPut("code", 0).fluentPut("data", data.getJSONArray("plans"));
            case "/plan/deep":
                return new JSONObject().fluentPut("code", 0).fluentPut("data", data.getJSONArray("deep"));
            case "/plan/down":
                return planDown(q);
            case "/plan/activate":
                return activate(q, header);
            default:
                return 404;
        }
    }

    private JSONObject version() {
        JSONObject r = new JSONObject();
        for (String k : new String[] {"version", "des", "force_flag", "apk_address", "splash"}) {
            r.put(k, data.get(k));
        }
        r.put("time", System.currentTimeMillis() / 1000);
        return r;
    }

    private JSONObject login(Map<String, String> q) {
        String unionid = q.get("unionid");
        String imei = q.get("imei");
        if (isEmpty(unionid) || isEmpty(imei)) {
            return rlt(0, "参数错误");
        }
        User u = findUser(unionid);
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextId++);
            u.unionid = unionid;
            u.wxname = "";
            u.avatar = "";
            users.add(u);
        }
        u.imei = imei;
        u.sid = Md5Util.md5(imei + "#");
        if (!isEmpty(q.get("nickname"))) {
            u.wxname = q.get("nickname");
        }
        if (!isEmpty(q.get("avatar"))) {
            u.avatar = q.get("avatar");
        }
        bySid.put(u.sid, u);
        return userReply(u);
    }

    private User findUser(String unionid) {
        for (User u : users) {
            if (u.unionid.equals(unionid)) {
                return u;
            }
        }
        return null;
    }

    private User byId(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject userReply(User u) {
        JSONObject content = new JSONObject()
                .fluentPut("id", u.id).fluentPut("father_id", "0")
                .fluentPut("user_score_u", u.score).fluentPut("useful_flag", "1")
                .fluentPut("wxname", u.wxname).fluentPut("wxtxurl", u.avatar);
        List<User> ranked = new ArrayList<>(users);
        ranked.sort(Comparator.comparingInt((User x) -> -x.score));
        JSONArray paihang = new JSONArray();
        for (User x : ranked) {
            paihang.add(new JSONObject().fluentPut("wxtxurl", x.avatar)
                    .fluentPut("wxname", x.wxname).fluentPut("user_score_u", x.score));
        }
        return rlt(1, "").fluentPut("tixian", tixian()).fluentPut("rlt_content", content)
                .fluentPut("son_info", "[]").fluentPut("paihang", paihang.toJSONString());
    }

    private JSONObject token(String sid) {
        if (isEmpty(sid)) {
            return code(1, "参数错误");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        tokens.put(sid, hex.toString());
        JSONObject d = new JSONObject().fluentPut("token", hex.toString())
                .fluentPut("timeout", System.currentTimeMillis() / 1000 + 3600);
        return new JSONObject().fluentPut("code", 0).fluentPut("data", d);
    }

    private JSONObject detail(Map<String, String> q) {
        User u = byId(q.get("user_id"));
        if (u == null) {
            return rlt(0, "用户不存在");
        }
        int page = Math.max(0, parseInt(q.get("page")));
        int from = Math.min(u.records.size(), page * 10);
        int to = Math.min(u.records.size(), from + 10);
        return rlt(1, "").fluentPut("rlt_content", new JSONArray(new ArrayList<>(u.records.subList(from, to))));
    }

    private JSONObject withdraw(Map<String, String> q, boolean apply) {
        String did = q.get("did");
        boolean ok = apply
                ? signed(q.get("sign"), did, did, q.get("time"), q.get("v"), q.get("account"), q.get("name"))
                : signed(q.get("sign"), did, did, q.get("time"), q.get("v"));
        if (!ok) {
            return code(1, "签名错误");
        }
        User u = bySid.get(did);
        if (u == null) {
            return code(1, "设备未注册");
        }
        int need = tixian() * 100;
        if (u.score < need) {
            return code(1, "余额不足" + tixian() + "元");
        }
        if (!apply) {
            return code(0, "");
        }
        credit(u, "提现到支付宝", -need);
        return code(0, "提现申请成功");
    }

    private JSONObject shareNotify(Map<String, String> q) {
        String did = q.get("did");
        if (!signed(q.get("sign"), did, "1", did, q.get("hb_num"), q.get("wxname"), q.get("time"), q.get("v"))) {
            return code(1, "签名错误");
        }
        User u = bySid.get(did);
        if (u == null) {
            return code(1, "设备未注册");
        }
        JSONObject share = data.getJSONObject("share");
        int hb = share.getIntValue("hb_num");
        if (!String.valueOf(hb).equals(q.get("hb_num"))) {
            return code(1, "红包金额不符");
        }
        if (!u.claimed.add("share:" + share.getString("id"))) {
            return code(1, "该红包已领取");
        }
        credit(u, "分享红包", hb);
        return code(0, "分享成功");
    }

    private JSONObject planDown(Map<String, String> q) {
        User u = byId(q.get("user_id"));
        if (u == null || isEmpty(q.get("package_id"))) {
            return code(1, "参数错误");
        }
        u.installs.add(q.get("package_id"));
        return new JSONObject().fluentPut("code", 0);
    }

    private Object activate(Map<String, String> q, String header) {
        String pid = q.get("package_id");
        String n = q.get("n");
        if (!signed(header, q.get("sid"), q.get("sid"), q.get("time"), q.get("v"), pid,
                q.get("idfa"), q.get("user_id"), n)) {
            return 403;
        }
        User u = byId(q.get("user_id"));
        if (u == null) {
            return code(1, "用户不存在");
        }
        String title = null;
        int amount = 0;
        if ("0".equals(n)) {
            for (JSONObject p : data.getJSONArray("plans").toJavaList(JSONObject.class)) {
                if (pid.equals(p.getString("package_id")) && "running".equals(p.getString("status"))) {
                    title = "完成《" + p.getJSONObject("package").getString("name") + "》任务";
                    amount = p.getIntValue("price");
                }
            }
        } else {
            for (JSONObject app : data.getJSONArray("deep").toJavaList(JSONObject.class)) {
                for (JSONObject d : app.getJSONArray("planDeepings").toJavaList(JSONObject.class)) {
                    if (pid.equals(d.getString("package_id")) && n.equals(d.getString("day_num"))
                            && "running".equals(d.getString("status"))) {
                        title = "签到《" + app.getString("name") + "》任务";
                        amount = d.getIntValue("amount");
                    }
                }
            }
        }
        if (title == null) {
            return code(1, "任务不存在");
        }
        if (!u.claimed.add("plan:" + pid + ":" + n)) {
            return code(1, "奖励已发放");
        }
        credit(u, title, amount);
        return new JSONObject().fluentPut("code", 0);
    }

    /** The app's signature: sorted values joined, ".sign", the token last issued for sid. */
    private boolean signed(String sign, String sid, String... values) {
        String token = tokens.get(sid);
        if (isEmpty(sign) || token == null || Arrays.asList(values).contains(null)) {
            return false;
        }
        String[] sorted = values.clone();
        Arrays.sort(sorted);
        return sign.equals(SignUtil.sign(String.join("", sorted) + ".sign" + token));
    }

    private void credit(User u, String title, int amount) {
        u.score += amount;
        u.records.add(0, new JSONObject().fluentPut("title", title).fluentPut("amount", amount)
                .fluentPut("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
    }

    private int tixian() {
        return data.getIntValue("tixian");
    }

    private static JSONObject rlt(int flag, String msg) {
        return new JSONObject().fluentPut("rlt_flag", flag).fluentPut("rlt_msg", msg);
    }

    private static JSONObject code(int code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg);
    }

    // ---- files ----

    /** A 64x64 PNG in one colour picked from the path. */
    private static byte[] png(String path) throws IOException {
        // Every .png or .jpg path gets a generated picture, not a stored one. It is 64x64 and
        // filled with one colour, the path's hash masked to 24 bits, so the same path always shows
        // the same colour.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A small zip with a manifest entry and 4 KB of bytes derived from the path. */
    private static byte[] apk(String path) throws IOException {
        // Every .apk path gets generated bytes, not a real package. They form a zip holding a
        // manifest that names the path and 4096 bytes from a Random seeded by the path's hash, so
        // each request for the same path returns the same bytes.
        byte[] body = new byte[4096];
        new Random(path.hashCode()).nextBytes(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + path + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(body);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
