/*
 * Stand-in for the app's back-end server, which can't be had here: a small working server on
 * 127.0.0.1 with its state in memory, answering the calls of controller.NetworkController with
 * {"result":…,"message":"…","data":…}. SMS codes go to System.out (the SMS gateway's part).
 */
package com.velvinex.tongchengservice.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerStandIn {

    /** A customer's order as it comes in through addOrder; times are "yyyy-MM-dd HH:mm" or "". */
    public static class Order {
        public String sname = "取货点", smenpai = "", struename = "寄件人", smobile = "13900000001", saddress = "人民路1号";
        public double slat = 30.2741, slng = 120.1551;
        public String ename = "收货点", emenpai = "", etruename = "收件人", emobile = "13900000002", eaddress = "解放路88号";
        public double elat = 30.2592, elng = 120.1700;
        public String servicetype = "文件", weight = "1公斤";
        /** The delivery fee. */
        public double amount = 10;
        public double tip = 0;
        /** The customer's remark (user_beizhu). */
        public String remark = "", tags = "";
        public String reservationtime = "", expectedtime = "";
        /** 0 小轿车, 3 电瓶车. */
        public int vehicletype = 0;
    }

    private static class Account {
        int userid;
        String mobile, password, truename, avatar = "", devicetoken;
    }

    private static class Rec {
        Order o;
        int id, status = 1, driver;
        String sn, addtime, cancelreason;
        double lat, lng;
        final List<String> appeals = new ArrayList<>();
        final Set<Integer> shownTo = new HashSet<>();
    }

    private interface Api {
        Object[] call(Map<String, String> f);
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String[] STATUS = {"", "待接单", "待取货", "已到店", "配送中", "已送达", "已完成", "已取消"};
    private static final double[] FEE_MIN = {0, 10, 20, 50};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final List<Account> users = new ArrayList<>();
    private final List<Rec> orders = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Api> apis = new HashMap<>();
    private String version = "1.1", versionDesc = "修复已知问题，提升稳定性";
    private int uploads;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ServerStandIn start(int port) throws IOException {
        ServerStandIn s = new ServerStandIn();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.routes();
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code sent last to this mobile (null if none), whether used or not. */
    public synchronized String lastCode(String mobile) {
        return sentCodes.get(mobile);
    }

    /** A customer's new order (status 1); returns its id. */
    public synchronized int addOrder(Order o) {
        Rec r = new Rec();
        r.o = o;
        r.id = orders.size() + 1;
        LocalDateTime now = LocalDateTime.now();
        r.sn = now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format(Locale.US, "%06d", r.id);
        r.addtime = now.format(TIME);
        orders.add(r);
        return r.id;
    }

    /** The newest app version that getdriverversion names. */
    public synchronized void setVersion(String version, String desc) {
        this.version = version;
        this.versionDesc = desc;
    }

    /** The device token last uploaded by the user, or null. */
    public synchronized String deviceToken(int userid) {
        Account a = user(String.valueOf(userid));
        return a == null ? null : a.devicetoken;
    }

    /** The appeals stored for the order. */
    public synchronized List<String> appeals(int orderId) {
        Rec r = order(String.valueOf(orderId));
        return r == null ? new ArrayList<>() : new ArrayList<>(r.appeals);
    }

    /** The order's status (1 待接单 … 7 已取消), or 0 for an unknown order. */
    public synchronized int orderStatus(int orderId) {
        Rec r = order(String.valueOf(orderId));
        return r == null ? 0 : r.status;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/Api/App/getdriverversion")) {
                Map<String, Object> v;
                synchronized (this) {
                    v = map("version", version, "desc", versionDesc, "url", url() + "/download/app.apk");
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(v).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/download/app.apk")) {
                String apk;
                synchronized (this) {
                    // The download body here is only a short line of text naming the version, sent
                    // with the Android package content type, unlike the real server, whose update
                    // link serves the app's installable package; an install step that reads this
                    // file will not find a valid package.
                    apk = "stand-in apk, version " + version;
                }
                send(ex, 200, "application/vnd.android.package-archive", apk.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/uploads/avatar/")) {
                byte[] img;
                synchronized (this) {
                    img = files.get(path);
                }
                send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
            } else if (method.equals("POST") && (apis.containsKey(path) || path.equals("/Api/User/editavatar"))) {
                Object[] reply;
                if (path.equals("/Api/User/editavatar")) {
                    reply = editAvatar(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
                } else {
                    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                    synchronized (this) {
                        reply = apis.get(path).call(form);
                    }
                }
                Map<String, Object> env = map("result", reply[0], "message", reply[1], "data", reply[2]);
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, crlf2, start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            int end = next - 2; // the CRLF before the next delimiter
            if (n >= 0 && end >= headEnd + 4) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headEnd + 4, end));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ calls

    private static Object[] ok(String message, Object data) {
        return new Object[]{true, message, data};
    }

    private static Object[] no(String message) {
        return new Object[]{false, message, null};
    }

    private void routes() {
        apis.put("/Api/User/getcodereg", f -> sendCode(f.get("mobile"), false));
        apis.put("/Api/User/getcode", f -> sendCode(f.get("mobile"), true));
        apis.put("/Api/User/register", f -> {
            String mobile = f.getOrDefault("mobile", "");
            if (mobile.isEmpty()) return no("请填写手机号码");
            if (byMobile(mobile) != null) return no("该手机号已注册");
            if (!codeOk(mobile, f.get("code"))) return no("验证码错误");
            String bad = passwordError(f);
            if (bad != null) return no(bad);
            if (f.getOrDefault("truename", "").isEmpty()) return no("请填写真实姓名");
            codes.remove(mobile);
            Account a = new Account();
            a.userid = users.size() + 1;
            a.mobile = mobile;
            a.password = f.get("password");
            a.truename = f.get("truename");
            users.add(a);
            return ok("注册成功", userJson(a));
        });
        apis.put("/Api/User/login", f -> {
            Account a = byMobile(f.getOrDefault("username", ""));
            if (a == null) return no("该手机号未注册");
            if (!a.password.equals(f.get("password"))) return no("密码错误");
            return ok("登录成功", userJson(a));
        });
        apis.put("/Api/User/mobilelogin", f -> {
            Account a = byMobile(f.getOrDefault("mobile", ""));
            if (a == null) return no("该手机号未注册");
            if (!codeOk(a.mobile, f.get("code"))) return no("验证码错误");
            codes.remove(a.mobile);
            return ok("登录成功", userJson(a));
        });
        apis.put("/Api/User/getpassword", f -> changePassword(byMobile(f.getOrDefault("mobile", "")), f, "该手机号未注册", "密码已重置，请登录"));
        apis.put("/Api/User/editpassword", f -> changePassword(user(f.get("userid")), f, "请先登录", "密码修改成功"));
        apis.put("/Api/User/getuserinfo", f -> {
            Account a = user(f.get("userid"));
            return a == null ? no("请先登录") : ok("", userJson(a));
        });
        apis.put("/Api/User/updatedevicetoken", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            a.devicetoken = f.getOrDefault("devicetoken", "");
            return ok("设备已更新", null);
        });
        apis.put("/Api/Chuxing/yuzhiaccount", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            double sum = 0;
            for (Rec r : orders) {
                if (r.driver == a.userid && r.status == 6) sum += r.o.amount + r.o.tip;
            }
            return ok("", map("keyuzhijine", Math.round(sum * 100) / 100.0));
        });
        apis.put("/Api/Chuxing/config", f -> {
            if (user(f.get("userid")) == null) return no("请先登录");
            return ok("", map("ordercancelreason", Arrays.asList("联系不上寄件人", "物品不符合配送要求", "车辆故障", "其他原因")));
        });
        apis.put("/Api/Chuxing/orderlist", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            int page = Math.max(1, num(f.get("page"), 1));
            int status = num(f.get("status"), 0);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (int i = orders.size() - 1; i >= 0; i--) {
                Rec r = orders.get(i);
                boolean match = status == 1 ? r.status == 2 || r.status == 3
                        : status == 2 ? r.status == 4 || r.status == 5 : true;
                if (r.driver == a.userid && match) mine.add(orderJson(r));
            }
            int from = Math.min(mine.size(), (page - 1) * 10);
            return ok("", new ArrayList<>(mine.subList(from, Math.min(mine.size(), from + 10))));
        });
        apis.put("/Api/Chuxing/orderinfo", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            Rec r = order(f.get("order_id"));
            if (r == null) return no("订单不存在");
            if (r.driver != 0 && r.driver != a.userid) return no("这不是您的订单");
            return ok("", orderJson(r));
        });
        apis.put("/Api/Chuxing/arrivals", f -> step(f, 2, "已到达取货点"));
        apis.put("/Api/Chuxing/start", f -> step(f, 3, "已开始配送"));
        apis.put("/Api/Chuxing/end", f -> step(f, 4, "已到达收货点"));
        apis.put("/Api/Chuxing/pickup", f -> step(f, 5, "订单已完成"));
        apis.put("/Api/Chuxing/cancel", f -> {
            Object m = mine(f);
            if (m instanceof Object[]) return (Object[]) m;
            Rec r = (Rec) m;
            String reason = f.getOrDefault("reason", "");
            if (reason.isEmpty()) return no("请选择取消原因");
            if (r.status != 2 && r.status != 3) return no("订单状态不正确");
            r.status = 7;
            r.cancelreason = reason;
            return ok("订单已取消", null);
        });
        apis.put("/Api/Chuxing/shensu", f -> {
            Object m = mine(f);
            if (m instanceof Object[]) return (Object[]) m;
            String content = f.getOrDefault("content", "").trim();
            if (content.isEmpty()) return no("请填写申诉内容");
            ((Rec) m).appeals.add(content);
            return ok("申诉已提交", null);
        });
        apis.put("/Api/Chuxing/vie", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            Rec r = order(f.get("order_id"));
            if (r == null) return no("订单不存在");
            if (r.status != 1) return no("订单已被抢");
            r.status = 2;
            r.driver = a.userid;
            return ok("抢单成功，请尽快前往取货点", null);
        });
        apis.put("/Api/Chuxing/pending", f -> {
            Account a = user(f.get("userid"));
            if (a == null) return no("请先登录");
            double lat = dbl(f.get("lat")), lng = dbl(f.get("lng"));
            int vehicle = num(f.get("vehicletype"), 0);
            int fee = num(f.get("orderfeetype"), 0);
            double min = fee >= 0 && fee < FEE_MIN.length ? FEE_MIN[fee] : 0;
            List<Rec> hits = new ArrayList<>();
            for (Rec r : orders) {
                if (r.status == 1 && r.o.vehicletype == vehicle && r.o.amount >= min) hits.add(r);
            }
            hits.sort((x, y) -> Double.compare(km(lat, lng, x.o.slat, x.o.slng), km(lat, lng, y.o.slat, y.o.slng)));
            int from = Math.min(hits.size(), (Math.max(1, num(f.get("page"), 1)) - 1) * 10);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Rec r : hits.subList(from, Math.min(hits.size(), from + 10))) {
                Order o = r.o;
                list.add(map("id", r.id, "expectprice", money(o.amount), "jiangli", o.tip == 0 ? "" : money(o.tip),
                        "reservationtime", o.reservationtime, "sname", o.sname, "saddress", o.saddress, "ename", o.ename,
                        "sdistance", money(km(lat, lng, o.slat, o.slng)), "edistance", money(km(o.slat, o.slng, o.elat, o.elng)),
                        "user_beizhu", o.remark, "tags", o.tags, "isnew", r.shownTo.add(a.userid)));
            }
            return ok("", list);
        });
    }

    private Object[] sendCode(String mobile, boolean registered) {
        if (mobile == null || mobile.isEmpty()) return no("请填写手机号码");
        if (registered && byMobile(mobile) == null) return no("该手机号未注册");
        if (!registered && byMobile(mobile) != null) return no("该手机号已注册");
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        sentCodes.put(mobile, code);
        System.out.println("[ServerStandIn] SMS to " + mobile + ": 您的验证码是 " + code);
        return ok("验证码已发送", null);
    }

    private boolean codeOk(String mobile, String code) {
        return code != null && code.equals(codes.get(mobile));
    }

    private static String passwordError(Map<String, String> f) {
        String p = f.getOrDefault("password", "");
        if (p.isEmpty()) return "请填写密码";
        if (!p.equals(f.get("repassword"))) return "两次密码不一致";
        return null;
    }

    /** Sets a's password from the form once the code sent to a's mobile checks out. */
    private Object[] changePassword(Account a, Map<String, String> f, String unknown, String done) {
        if (a == null) return no(unknown);
        if (!codeOk(a.mobile, f.get("code"))) return no("验证码错误");
        String bad = passwordError(f);
        if (bad != null) return no(bad);
        codes.remove(a.mobile);
        a.password = f.get("password");
        return ok(done, null);
    }

    /** The order named by the form if the signed-in user is its driver, else the refusal (Object[]). */
    private Object mine(Map<String, String> f) {
        Account a = user(f.get("userid"));
        if (a == null) return no("请先登录");
        Rec r = order(f.get("order_id"));
        if (r == null) return no("订单不存在");
        if (r.driver != a.userid) return no("这不是您的订单");
        return r;
    }

    /** Moves the driver's order one step on from status from. */
    private Object[] step(Map<String, String> f, int from, String done) {
        Object m = mine(f);
        if (m instanceof Object[]) return (Object[]) m;
        Rec r = (Rec) m;
        if (r.status != from) return no("订单状态不正确");
        if (from == 2) {
            r.lat = dbl(f.get("lat"));
            r.lng = dbl(f.get("lng"));
        }
        r.status = from + 1;
        return ok(done, null);
    }

    private Account byMobile(String mobile) {
        for (Account a : users) {
            if (a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    private Account user(String userid) {
        int id = num(userid, 0);
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    private Rec order(String id) {
        int i = num(id, 0);
        return i >= 1 && i <= orders.size() ? orders.get(i - 1) : null;
    }

    private static Map<String, Object> userJson(Account a) {
        return map("userid", a.userid, "mobile", a.mobile, "avatar", a.avatar, "truename", a.truename);
    }

    private static Map<String, Object> orderJson(Rec r) {
        Order o = r.o;
        boolean late = r.status <= 4 && !o.expectedtime.isEmpty()
                && LocalDateTime.now().isAfter(LocalDateTime.parse(o.expectedtime, TIME));
        return map("id", r.id, "status", r.status, "format_status", STATUS[r.status], "sn", r.sn,
                "sname", o.sname, "smenpai", o.smenpai, "struename", o.struename, "smobile", o.smobile,
                "saddress", o.saddress, "slat", o.slat, "slng", o.slng,
                "ename", o.ename, "emenpai", o.emenpai, "etruename", o.etruename, "emobile", o.emobile,
                "eaddress", o.eaddress, "elat", o.elat, "elng", o.elng,
                "servicetype", o.servicetype, "weight", o.weight, "addtime", r.addtime, "user_beizhu", o.remark,
                "reservationtime", o.reservationtime, "expectedtime", o.expectedtime, "overtime", late ? "已超时" : "",
                "amount", money(o.amount), "xiaofei_amount", money(o.tip), "order_amount", money(o.amount + o.tip));
    }

    /** Stores the uploaded avatar and names its URL in the user's profile. */
    private Object[] editAvatar(Map<String, byte[]> parts) {
        byte[] id = parts.get("userid");
        byte[] img = parts.get("avatar");
        synchronized (this) {
            Account a = user(id == null ? null : new String(id, StandardCharsets.UTF_8).trim());
            if (a == null) return no("请先登录");
            if (img == null || img.length == 0) return no("请选择头像");
            String path = "/uploads/avatar/" + a.userid + "_" + (++uploads) + ".jpg";
            files.put(path, img);
            a.avatar = url() + path;
            return ok("头像修改成功", null);
        }
    }

    /** A JSON object from keys and values in turn. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /** Haversine distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
