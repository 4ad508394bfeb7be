// A stand-in for the platform's sign-in and billing server, for local runs and tests only.
// It keeps everything in memory and listens on 127.0.0.1 only.
// Run: java -cp <gson jar> stubs/ApiServer.java [port=8090] [gameKey=demo_key_123]
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.*;
import java.util.stream.Collectors;

public class ApiServer {

    static class Account {
        String id, userName, password, phone, realname = "", idCard = "", ticket = hex(16);
        Account(String id, String userName, String password, String phone) {
            this.id = id; this.userName = userName; this.password = password; this.phone = phone;
        }
    }

    private static final Map<Integer, HttpServer> SERVERS = new HashMap<>();
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>(); // by user name
    private static final Map<String, String> CODES = new HashMap<>();          // valid codes by phone
    private static final Map<String, String> LAST_SENT = new HashMap<>();      // last code sent, by phone
    private static final Set<String> RESET_ALLOWED = new HashSet<>();
    private static final Map<String, Map<String, String>> ORDERS = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, String>>> RECORDS = new HashMap<>();
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static int nextId = 10001, nextOrder = 1;

    // ---------------------------------------------------------------- public API

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String key = args.length > 1 ? args[1] : "demo_key_123";
        start(port, key);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/api (key " + key + ")");
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already started on that port. */
    public static synchronized HttpServer start(int port, String gameKey) {
        HttpServer existing = SERVERS.get(port);
        if (existing != null) return existing;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            int real = s.getAddress().getPort(); // differs from port only when port is 0
            s.createContext("/", ex -> handle(ex, real, gameKey));
            s.start();
            SERVERS.put(real, s);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start on port " + port, e);
        }
    }

    /** The last code sent to that phone (kept even after it was used), or null. */
    public static synchronized String smsCode(String phone) {
        return LAST_SENT.get(phone);
    }

    /** Recorded data maps of requests of that service (roleCreate, enter, upload_log, orderCreate, status...). */
    public static synchronized List<Map<String, String>> records(String service) {
        return RECORDS.getOrDefault(service, List.of()).stream()
                .map(m -> (Map<String, String>) new LinkedHashMap<>(m)).collect(Collectors.toList());
    }

    /** Forgets all accounts, codes, orders and records (servers keep running). */
    public static synchronized void reset() {
        ACCOUNTS.clear(); CODES.clear(); LAST_SENT.clear(); RESET_ALLOWED.clear();
        ORDERS.clear(); RECORDS.clear(); nextId = 10001; nextOrder = 1;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex, int port, String key) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/api")) {
                Map<String, Object> answer;
                synchronized (ApiServer.class) { answer = api(form, port, key); }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer));
            } else if (path.equals("/status")) {
                String want = md5(form.getOrDefault("gameid", "") + form.getOrDefault("platformid", "")
                        + form.getOrDefault("ditchid", "") + setting("stub.status_key", "YOUR_APP_KEY"));
                synchronized (ApiServer.class) { record("status", form); }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(want.equals(form.get("sign"))
                        ? map("status", setting("stub.status", "1")) : map("status", "0", "msg", "sign error")));
            } else if (path.startsWith("/pay/")) {
                Map<String, String> o;
                synchronized (ApiServer.class) { o = ORDERS.get(path.substring(5)); }
                if (o == null) page(ex, 404, "Not found", "<p>订单不存在</p>");
                else page(ex, 200, "支付", "<p>订单号: " + esc(o.get("order_id"))
                        + "</p><p>商品: " + esc(o.get("goods_name")) + "</p><p>金额: " + esc(o.get("money"))
                        + "</p><p>状态: 未支付</p>");
            } else if (path.equals("/agreement")) {
                page(ex, 200, "用户协议", "<p>游戏 " + esc(q.getOrDefault("game_id", ""))
                        + " 用户协议（本地测试页面）。</p><p>This is a local test agreement page.</p>");
            } else if (path.equals("/float")) {
                String g = q.getOrDefault("game_id", ""), u = q.getOrDefault("user_id", ""), t = q.getOrDefault("time", "");
                String body = md5("game_id=" + g + "user_id=" + u + "time=" + t + key).equals(q.get("sign"))
                        ? "<p>game_id: " + esc(g) + "</p><p>user_id: " + esc(u) + "</p>" : "<p>sign error</p>";
                page(ex, 200, "用户中心", body);
            } else if (path.equals("/notice")) {
                page(ex, 200, "公告", "<p>这是一条本地测试公告。</p>");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b); // closed by ex.close()
    }

    private static void page(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    // ---------------------------------------------------------------- services

    private static Map<String, Object> api(Map<String, String> form, int port, String key) {
        String service = form.getOrDefault("service", ""), time = form.getOrDefault("time", "");
        Map<String, String> d;
        try {
            // a flat object; numbers and booleans are kept as written
            d = GSON.fromJson(form.getOrDefault("data", "{}"), new TypeToken<LinkedHashMap<String, String>>() {}.getType());
        } catch (RuntimeException e) {
            d = null;
        }
        if (d == null) return fail("data error");
        String joined = new TreeMap<>(d).entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        String sign = form.get("sign");
        if (sign == null || !sign.equalsIgnoreCase(md5(joined + service + time + key))) return fail("sign error");
        d.values().removeIf(Objects::isNull);

        String base = "http://127.0.0.1:" + port;
        switch (service) {
            case "login": {
                Account a = ACCOUNTS.get(d.getOrDefault("user_name", ""));
                if (a == null || !a.password.equals(d.get("password"))) return fail("用户名或密码错误");
                a.ticket = hex(16);
                Map<String, Object> r = map("id", a.id, "user_name", a.userName, "ticket", a.ticket, "expires_in", 7200,
                        "status", banned(a.userName) ? "0" : "1", "isAdult", isAdult(a),
                        "pop_login_idcard", a.idCard.isEmpty() ? setting("stub.pop_login_idcard", "0") : "0",
                        "pop_login_phone", a.phone.isEmpty() ? setting("stub.pop_login_phone", "0") : "0");
                return ok("登录成功", common(r, base));
            }
            case "quick_reg": {
                String name;
                do name = "g" + String.format("%08d", RND.nextInt(100_000_000)); while (ACCOUNTS.containsKey(name));
                String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                StringBuilder pw = new StringBuilder();
                for (int i = 0; i < 8; i++) pw.append(abc.charAt(RND.nextInt(abc.length())));
                Account a = newAccount(name, md5(pw.toString()), "");
                Map<String, Object> r = map("name", name, "password", pw.toString(), "id", a.id, "ticket", a.ticket,
                        "expires_in", 7200, "pop_reg_idcard", setting("stub.pop_reg_idcard", "0"),
                        "pop_reg_phone", setting("stub.pop_reg_phone", "0"));
                return ok("注册成功", common(r, base));
            }
            case "send_phone_verify": {
                String phone = d.getOrDefault("phone", "");
                if (!phone.matches("^1[3-9]\\d{9}$")) return fail("手机号格式错误");
                String code = String.format("%06d", RND.nextInt(1_000_000));
                CODES.put(phone, code);
                LAST_SENT.put(phone, code);
                System.out.println("SMS code for " + phone + ": " + code);
                return ok("发送成功", Map.of("phone", phone));
            }
            case "register": {
                String type = d.getOrDefault("register_type", "1"), phone = d.getOrDefault("phone", "");
                String name = type.equals("2") ? phone : d.getOrDefault("user_name", "");
                String pw = d.getOrDefault("password", "");
                if (!type.matches("[123]")) return fail("注册类型错误");
                if (type.equals("2") ? !name.matches("^1[3-9]\\d{9}$") : !name.matches("^[a-zA-Z0-9]{6,20}$"))
                    return fail(type.equals("2") ? "手机号格式错误" : "用户名格式错误");
                if (pw.isEmpty()) return fail("密码不能为空");
                if (ACCOUNTS.containsKey(name)) return fail("用户名已存在");
                if (!type.equals("1")) {
                    if (!phone.matches("^1[3-9]\\d{9}$")) return fail("手机号格式错误");
                    if (!codeMatches(phone, d.get("verify"))) return fail("验证码错误");
                    CODES.remove(phone);
                } else phone = "";
                Account a = newAccount(name, pw, phone);
                Map<String, Object> r = map("id", a.id, "user_name", a.userName, "ticket", a.ticket, "expires_in", 7200,
                        "pop_reg_idcard", setting("stub.pop_reg_idcard", "0"),
                        "pop_reg_phone", phone.isEmpty() ? setting("stub.pop_reg_phone", "0") : "0");
                return ok("注册成功", common(r, base));
            }
            case "find_pwd_users": {
                String phone = d.getOrDefault("phone", "");
                if (!codeMatches(phone, d.get("verify"))) return fail("验证码错误");
                List<Object> list = new ArrayList<>();
                for (Account a : ACCOUNTS.values()) {
                    if (!a.phone.equals(phone)) continue;
                    RESET_ALLOWED.add(a.userName);
                    list.add(map("id", a.id, "user_name", a.userName));
                }
                if (list.isEmpty()) return fail("该手机号未绑定账号");
                CODES.remove(phone);
                return ok("ok", Map.of("list", list));
            }
            case "set_pwd": {
                String name = d.getOrDefault("user_name", ""), pw = d.getOrDefault("password", "");
                Account a = ACCOUNTS.get(name);
                if (a == null || !RESET_ALLOWED.remove(name)) return fail("请先验证手机");
                if (pw.isEmpty()) return fail("密码不能为空");
                a.password = pw;
                return ok("密码修改成功", Map.of());
            }
            case "real_name": {
                Account a = ACCOUNTS.get(d.getOrDefault("user_name", ""));
                if (a == null || !a.password.equals(d.get("password"))) return fail("用户名或密码错误");
                String id = d.getOrDefault("id_card", ""), rn = d.getOrDefault("realname", "");
                if (!validIdCard(id)) return fail("身份证号格式错误");
                if (!rn.matches("^[\\p{IsHan}A-Za-z]{2,20}$")) return fail("姓名格式错误");
                a.idCard = id.toUpperCase();
                a.realname = rn;
                return ok("实名认证成功", Map.of("isAdult", isAdult(a)));
            }
            case "bind_phone": {
                String phone = d.getOrDefault("phone", "");
                if (!codeMatches(phone, d.get("verify"))) return fail("验证码错误");
                Account a = byId(d.getOrDefault("user_id", ""));
                if (a == null) return fail("用户不存在");
                CODES.remove(phone);
                a.phone = phone;
                return ok("绑定成功", Map.of());
            }
            case "orderCreate": {
                Account a = byId(d.getOrDefault("user_id", ""));
                if (a == null || !a.userName.equals(d.get("user_name"))) return fail("用户不存在");
                if (!d.getOrDefault("money", "").matches("^[1-9]\\d*$")) return fail("金额错误");
                String orderId = "O" + (nextOrder++);
                Map<String, String> o = new LinkedHashMap<>(d);
                o.put("order_id", orderId);
                o.put("paid", "0");
                ORDERS.put(orderId, o);
                record(service, d);
                Map<String, Object> r = map("order_id", orderId, "pay_info", base + "/pay/" + orderId);
                String pt = d.getOrDefault("payment_type", "");
                if (pt.equals("7") || pt.equals("8")) r.put("qr_code_url", base + "/pay/" + orderId + "?qr=1");
                r.put("h5_pay_redirect", setting("stub.h5_pay_redirect", "0"));
                return ok("下单成功", r);
            }
            case "roleCreate": case "enter": case "roleLevelUp": case "upload_log":
                record(service, d);
                return ok("ok", Map.of());
            default:
                return fail("unknown service");
        }
    }

    private static Account newAccount(String name, String password, String phone) {
        Account a = new Account(String.valueOf(nextId++), name, password, phone);
        ACCOUNTS.put(name, a);
        return a;
    }

    private static Account byId(String id) {
        for (Account a : ACCOUNTS.values()) if (a.id.equals(id)) return a;
        return null;
    }

    private static boolean codeMatches(String phone, String code) {
        return code != null && code.equals(CODES.get(phone));
    }

    private static void record(String service, Map<String, String> data) {
        RECORDS.computeIfAbsent(service, k -> new ArrayList<>()).add(new LinkedHashMap<>(data));
    }

    /** Adds the fields shared by login and registration answers. */
    private static Map<String, Object> common(Map<String, Object> r, String base) {
        r.put("float_window", intSetting("stub.float_window"));
        r.put("float_window_url", base + "/float");
        r.put("popup_notice", intSetting("stub.popup_notice"));
        r.put("popup_notice_url", base + "/notice");
        String discount = setting("stub.discount", "");
        if (!discount.isEmpty()) r.put("discount", discount);
        return r;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static boolean banned(String name) {
        return Arrays.stream(setting("stub.banned", "").split(",")).map(String::trim).anyMatch(name::equals);
    }

    private static int isAdult(Account a) {
        if (a.idCard.isEmpty()) return -1;
        LocalDate birth = birthDate(a.idCard);
        return birth != null && !birth.plusYears(18).isAfter(LocalDate.now()) ? 1 : 0;
    }

    private static LocalDate birthDate(String id) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
        try { return LocalDate.parse(id.substring(6, 14), f); } catch (RuntimeException e) { return null; }
    }

    private static boolean validIdCard(String id) {
        if (!id.matches("^\\d{17}[\\dXx]$") || birthDate(id) == null) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static String setting(String name, String def) {
        return System.getProperty(name, def).trim();
    }

    private static int intSetting(String name) {
        try { return Integer.parseInt(setting(name, "0")); } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, Object> ok(String msg, Map<String, ?> data) { return answer(1, msg, data); }
    private static Map<String, Object> fail(String msg) { return answer(0, msg, Map.of()); }

    private static Map<String, Object> answer(int code, String msg, Map<String, ?> data) {
        return map("state", map("code", code, "msg", msg), "data", data);
    }

    // ---------------------------------------------------------------- helpers

    static String md5(String s) {
        try { return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return toHex(b); }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
