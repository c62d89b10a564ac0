// Stand-in for the payment vendor's "open API" server, used by tests and local runs only.
// It keeps all state in memory and computes every answer from that state.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OpenApiServer {

    public static final String HOST = "openapi.sdkvendor.example";
    public static final String BASE = "https://" + HOST + "/";

    private static final int OK = 200;
    private static final int EMPTY_PARAM = 101;
    private static final int ORDER_NOT_EXIST = 303;
    private static final int PAYMENT_NOT_COMPLETE = 307;
    private static final int BALANCE_INSUFFICIENT = 2001;
    private static final int ILLEGAL_CLIENT = 10000;
    private static final int TOKEN_EXPIRED = 20000;
    private static final int AUTH_FAILED = 30000;
    private static final int RECHARGE_FAILED = 40000;
    private static final int PAYMENT_FAILED = 50000;
    private static final int INTERFACE_NOT_EXIST = 40000;
    private static final int SERVER_ERROR = 50000;
    private static final int PAGE_SIZE = 10;

    private static final class User {
        final String id;
        final String name;
        int mcoins;
        final List<Map<String, Object>> recharges = new ArrayList<>();
        final List<Map<String, Object>> consumes = new ArrayList<>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Order {
        final String id;
        final String owner;
        final String itemId;
        final String amount;
        final String kind;
        boolean paid;

        Order(String id, String owner, String itemId, String amount, String kind, boolean paid) {
            this.id = id;
            this.owner = owner;
            this.itemId = itemId;
            this.amount = amount;
            this.kind = kind;
            this.paid = paid;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> tokenUser = new HashMap<>();
    private static final Map<String, Long> tokenExpiry = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static long nextUserId = 10001;
    private static long nextOrderId = 1;
    private static HttpsServer server;

    private OpenApiServer() {
    }

    // ---- lifecycle ----

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            String path = System.getProperty("javax.net.ssl.trustStore");
            String pass = System.getProperty("javax.net.ssl.trustStorePassword", "");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, pass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the
            // providers; set up later, they fail on Conscrypt's EC parameters.
            ctx.createSSLEngine();

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "openapi-standin");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", OpenApiServer::handle);
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(s::start, "openapi-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in open API server failed to start", e);
        }
    }

    // ---- test hooks ----

    public static String issueToken(String userName, int expiresInSeconds) {
        synchronized (LOCK) {
            User u = userFor(userName);
            String token = UUID.randomUUID().toString().replace("-", "");
            tokenUser.put(token, u.name);
            tokenExpiry.put(token, System.currentTimeMillis() + expiresInSeconds * 1000L);
            return token;
        }
    }

    public static void setBalance(String userName, int mcoins) {
        synchronized (LOCK) {
            userFor(userName).mcoins = mcoins;
        }
    }

    public static int balance(String userName) {
        synchronized (LOCK) {
            User u = users.get(userName);
            return u == null ? 0 : u.mcoins;
        }
    }

    public static void expire(String token) {
        synchronized (LOCK) {
            if (tokenExpiry.containsKey(token)) {
                tokenExpiry.put(token, System.currentTimeMillis());
            }
        }
    }

    public static void clearOrders() {
        synchronized (LOCK) {
            orders.clear();
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            tokenUser.clear();
            tokenExpiry.clear();
            orders.clear();
            nextUserId = 10001;
            nextOrderId = 1;
        }
    }

    // ---- state helpers (callers hold LOCK) ----

    private static User userFor(String name) {
        User u = users.get(name);
        if (u == null) {
            u = new User(String.valueOf(nextUserId++), name);
            users.put(name, u);
        }
        return u;
    }

    private static User userByToken(String token) {
        if (token == null) {
            return null;
        }
        Long exp = tokenExpiry.get(token);
        if (exp == null || exp <= System.currentTimeMillis()) {
            return null;
        }
        return users.get(tokenUser.get(token));
    }

    private static Order newOrder(String owner, String itemId, String amount, String kind, boolean paid) {
        String id = "OA" + (100000000L + nextOrderId++);
        Order o = new Order(id, owner, itemId, amount, kind, paid);
        orders.put(id, o);
        return o;
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (LOCK) {
                route(ex, path, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, obj("status", SERVER_ERROR));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "topupapi/userinfo": userInfo(ex, p); break;
            case "topupapi/accountinfo": accountInfo(ex, p); break;
            case "topupapi/recharge_record": rechargeRecord(ex, p); break;
            case "topupapi/consumer_record": consumerRecord(ex, p); break;
            case "topupapi/purchase": purchase(ex, p); break;
            case "topupapi/auth_check": authCheck(ex, p); break;
            case "api/order_check": orderCheck(ex, p); break;
            case "google/payment": googlePayment(ex, p); break;
            case "google/verify": googleVerify(ex, p); break;
            case "topupapi/user_login": loginPage(ex, p); break;
            case "topupapi/user_login/submit": loginSubmit(ex, p); break;
            case "topupapi/recharge": rechargePage(ex, p); break;
            case "topupapi/recharge/submit": rechargeSubmit(ex, p); break;
            case "topupapi/payment": paymentPage(ex, p); break;
            case "topupapi/payment/submit": paymentSubmit(ex, p); break;
            default: sendJson(ex, 404, obj("status", INTERFACE_NOT_EXIST)); break;
        }
    }

    // ---- JSON endpoints ----

    private static void userInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        sendJson(ex, 200, u == null ? obj("status", TOKEN_EXPIRED)
                : obj("status", OK, "u_id", u.id, "u_name", u.name, "u_icon", ""));
    }

    private static void accountInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        sendJson(ex, 200, u == null ? obj("status", TOKEN_EXPIRED) : obj("status", OK, "u_mcoins", u.mcoins));
    }

    private static void rechargeRecord(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        sendJson(ex, 200, u == null ? obj("status", TOKEN_EXPIRED) : page(u.recharges, "recharge_record", p));
    }

    private static void consumerRecord(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        sendJson(ex, 200, u == null ? obj("status", TOKEN_EXPIRED) : page(u.consumes, "consumer_record", p));
    }

    private static String page(List<Map<String, Object>> records, String key, Map<String, String> p) {
        int page = Math.max(1, toInt(p.get("page"), 1));
        int total = (records.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = Math.min(records.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(records.size(), from + PAGE_SIZE);
        return obj("status", OK, "total_page", total, key, new ArrayList<>(records.subList(from, to)));
    }

    private static void purchase(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        String itemId = p.getOrDefault("item_id", "");
        int price = toInt(p.get("item_price"), -1);
        if (u == null) {
            sendJson(ex, 200, obj("status", TOKEN_EXPIRED));
        } else if (itemId.isEmpty() || price < 0) {
            sendJson(ex, 200, obj("status", EMPTY_PARAM));
        } else if (u.mcoins < price) {
            sendJson(ex, 200, obj("status", BALANCE_INSUFFICIENT));
        } else {
            u.mcoins -= price;
            Order o = newOrder(u.name, itemId, String.valueOf(price), "purchase", true);
            u.consumes.add(0, map("order_id", o.id, "item_id", itemId, "item_name", p.getOrDefault("item_name", ""),
                    "item_price", price, "pay_time", System.currentTimeMillis()));
            sendJson(ex, 200, obj("status", OK, "order_id", o.id));
        }
    }

    private static void authCheck(HttpExchange ex, Map<String, String> p) throws IOException {
        sendJson(ex, 200, obj("status", userByToken(p.get("oauth_token")) == null ? TOKEN_EXPIRED : OK));
    }

    private static void orderCheck(HttpExchange ex, Map<String, String> p) throws IOException {
        int status;
        if (userByToken(p.get("oauth_token")) == null) {
            status = TOKEN_EXPIRED;
        } else {
            Order o = orders.get(p.getOrDefault("item_id", ""));
            status = o == null ? ORDER_NOT_EXIST : o.paid ? OK : PAYMENT_NOT_COMPLETE;
        }
        sendJson(ex, 200, obj("status", status));
    }

    private static void googlePayment(HttpExchange ex, Map<String, String> p) throws IOException {
        String clientId = p.getOrDefault("client_id", "");
        String itemId = p.getOrDefault("item_id", "");
        if (clientId.isEmpty() || itemId.isEmpty()) {
            sendJson(ex, 200, obj("status", EMPTY_PARAM));
            return;
        }
        Order o = newOrder(p.getOrDefault("device_id", ""), itemId, p.getOrDefault("money", ""), "google", false);
        sendJson(ex, 200, obj("status", OK, "orderId", o.id));
    }

    private static void googleVerify(HttpExchange ex, Map<String, String> p) throws IOException {
        String data = p.getOrDefault("data", "");
        String payload = field(data, "developerPayload");
        String productId = field(data, "productId");
        String purchaseTime = field(data, "purchaseTime");
        Order o = orders.get(payload);
        if (o != null && o.kind.equals("google") && !o.paid && o.itemId.equals(productId)) {
            o.paid = true;
            sendJson(ex, 200, obj("state", "success", "orderId", o.id, "productId", productId,
                    "purchaseTime", purchaseTime));
        } else {
            sendJson(ex, 200, obj("state", "failed", "orderId", payload, "productId", productId));
        }
    }

    // ---- HTML pages ----

    private static void loginPage(HttpExchange ex, Map<String, String> p) throws IOException {
        sendHtml(ex, form("Sign in", "topupapi/user_login/submit", p,
                "<label>User name <input type=\"text\" name=\"user_name\" value=\"\"></label><br>\n"
                        + "<label>Password <input type=\"password\" name=\"password\" value=\"\"></label><br>\n"
                        + "<input type=\"submit\" value=\"Sign in\">\n",
                "user_name", "password"));
    }

    private static void loginSubmit(HttpExchange ex, Map<String, String> p) throws IOException {
        String name = p.getOrDefault("user_name", "");
        if (p.getOrDefault("client_id", "").isEmpty()) {
            redirect(ex, "sdk/redirect/error", "status", ILLEGAL_CLIENT);
        } else if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            redirect(ex, "sdk/redirect/error", "status", AUTH_FAILED);
        } else {
            String token = issueToken(name, 3600);
            User u = users.get(name);
            redirect(ex, "sdk/user/auth", "status", OK, "access_token", token, "expires_in", 3600,
                    "user_id", u.id, "user_name", u.name);
        }
    }

    private static void rechargePage(HttpExchange ex, Map<String, String> p) throws IOException {
        if (userByToken(p.get("oauth_token")) == null) {
            redirect(ex, "sdk/redirect/error", "status", TOKEN_EXPIRED);
            return;
        }
        sendHtml(ex, form("Recharge", "topupapi/recharge/submit", p,
                "<label>Amount <input type=\"text\" name=\"amount\" value=\"100\"></label><br>\n"
                        + "<input type=\"submit\" value=\"Recharge\">\n",
                "amount"));
    }

    private static void rechargeSubmit(HttpExchange ex, Map<String, String> p) throws IOException {
        User u = userByToken(p.get("oauth_token"));
        int amount = toInt(p.get("amount"), 0);
        if (u == null) {
            redirect(ex, "sdk/redirect/error", "status", TOKEN_EXPIRED);
        } else if (amount <= 0) {
            redirect(ex, "sdk/redirect/error", "status", RECHARGE_FAILED);
        } else {
            u.mcoins += amount;
            Order o = newOrder(u.name, p.getOrDefault("item_id", ""), String.valueOf(amount), "recharge", true);
            u.recharges.add(0, map("order_id", o.id, "pay_type", toInt(p.get("recharge_type"), 0),
                    "currency", "USD", "amount", amount, "mcoins", amount, "extra_mcoins", 0, "more_mcoins", 0,
                    "pay_time", System.currentTimeMillis(), "title", "Recharge " + amount + " mcoins"));
            redirect(ex, "sdk/payment/recharge", "status", OK);
        }
    }

    private static void paymentPage(HttpExchange ex, Map<String, String> p) throws IOException {
        sendHtml(ex, form("Payment", "topupapi/payment/submit", p,
                "<p>Item " + esc(p.getOrDefault("item_id", "")) + ": " + esc(p.getOrDefault("money", ""))
                        + " " + esc(p.getOrDefault("currency", "")) + "</p>\n"
                        + "<input type=\"submit\" value=\"Confirm\">\n"));
    }

    private static void paymentSubmit(HttpExchange ex, Map<String, String> p) throws IOException {
        String itemId = p.getOrDefault("item_id", "");
        if (p.getOrDefault("client_id", "").isEmpty() || itemId.isEmpty()) {
            redirect(ex, "sdk/redirect/error", "status", PAYMENT_FAILED);
        } else {
            Order o = newOrder(p.getOrDefault("device_id", ""), itemId, p.getOrDefault("money", ""), "pay", true);
            redirect(ex, "sdk/payment/pay_cash", "status", OK, "order_id", o.id);
        }
    }

    /** A page with one form; every request param except the visible fields travels as a hidden input. */
    private static String form(String title, String action, Map<String, String> p, String visible, String... own) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body>\n<h1>").append(esc(title)).append("</h1>\n")
                .append("<form method=\"post\" action=\"").append(esc(BASE + action)).append("\">\n");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!List.of(own).contains(e.getKey())) {
                sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">\n");
            }
        }
        return sb.append(visible).append("</form>\n</body></html>\n").toString();
    }

    // ---- HTTP helpers ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodeInto(p, ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            decodeInto(p, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** Adds the form-encoded pairs of s to p; the report server parses its queries with it too. */
    static void decodeInto(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(body);
            }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, body);
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String path, Object... query) throws IOException {
        StringBuilder sb = new StringBuilder(BASE).append(path);
        for (int i = 0; i < query.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(query[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(query[i + 1]), StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Location", sb.toString());
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- tiny JSON / text helpers ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    private static String obj(Object... kv) {
        return json(map(kv));
    }

    private static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':')
                        .append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char c : String.valueOf(v).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Reads one top-level-looking field of a flat JSON object; returns "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))")
                .matcher(json);
        if (!m.find()) {
            return "";
        }
        if (m.group(2) != null) {
            return m.group(2);
        }
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer sb = new StringBuffer();
        while (esc.find()) {
            String e = esc.group(1);
            String r;
            switch (e.charAt(0)) {
                case 'u': r = String.valueOf((char) Integer.parseInt(e.substring(1), 16)); break;
                case 'n': r = "\n"; break;
                case 't': r = "\t"; break;
                case 'r': r = "\r"; break;
                case 'b': r = "\b"; break;
                case 'f': r = "\f"; break;
                default: r = e;
            }
            esc.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        esc.appendTail(sb);
        return sb.toString();
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
