// A stand-in for the app's backend, for the tests and the start example: the JDK's HTTP server on 127.0.0.1
// (a free port), speaking the app's own protocol as app.network.SignatureInterceptor and GsonConverterFactory
// write and read it (headers, the signed AppRequest envelope with encrypted data, encrypted `data` in the
// reply, BaseResponse{status,message,data}). State lives in memory. Sign-in and billing are plain stand-ins: a
// login gives a token; an order is never paid, so nobody is a member unless a test calls makeMember(...).
// Use: BackendServer server = BackendServer.start(); (sets System property "wisdomclean.api.url"), then
// server.makeMember(token, forever), server.lastSmsCode(mobile), server.paths(), server.stop().
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltalia.wisdomclean.mvp.model.AppRequest;
import com.seltalia.wisdomclean.utils.CryptoUtils;
import com.seltalia.wisdomclean.utils.Md5Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    public static final String API_PATH = "/camera-api/";

    private static final String[][] PRODUCTS = {
            {"vip_month", "连续包月会员", "19.9"},
            {"vip_year", "年度会员", "98"},
            {"vip_forever", "永久会员", "168"}};

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer http;

    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokenByDevice = new ConcurrentHashMap<>();
    private final Map<String, String> tokenByMobile = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> deviceReports = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> paidOrders = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> agreements = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> refunds = new CopyOnWriteArrayList<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> lastBodies = new ConcurrentHashMap<>();

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(API_PATH, this::handle);
    }

    /** Starts a new server and points the app at it (System property "wisdomclean.api.url"). */
    public static BackendServer start() {
        try {
            BackendServer server = new BackendServer();
            server.http.start();
            System.setProperty("wisdomclean.api.url", server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /** Makes the token's user a member: forever, or a monthly one with an auto-renew agreement. */
    public void makeMember(String token, boolean forever) {
        Map<String, Object> user = users.get(token);
        if (user == null) throw new IllegalArgumentException("unknown token " + token);
        long now = System.currentTimeMillis();
        user.put("expireTime", forever ? now + 100L * 365 * 24 * 3600 * 1000 : now + 31L * 24 * 3600 * 1000);
        user.put("isForever", forever);
        String[] product = forever ? PRODUCTS[2] : PRODUCTS[0];
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("title", product[1]);
        record.put("time", time(now));
        record.put("balance", product[2]);
        record.put("orderid", "T" + now + random.nextInt(1000));
        paidOrders.computeIfAbsent(token, t -> new CopyOnWriteArrayList<>()).add(record);
        if (!forever) {
            Map<String, Object> agreement = new LinkedHashMap<>();
            agreement.put("title", product[1]);
            agreement.put("amount", product[2]);
            agreement.put("signTime", time(now));
            agreement.put("nextTime", time(now + 30L * 24 * 3600 * 1000));
            agreements.put(token, agreement);
        }
    }

    /** The last SMS code sent to the mobile (what the user would read on the phone). */
    public String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The endpoints called so far, in order (e.g. "api/user/visitorlogin"). */
    public List<String> paths() {
        return new ArrayList<>(paths);
    }

    /** The decrypted body of the last call to the endpoint. */
    public Map<String, Object> lastBody(String path) {
        return lastBodies.get(path);
    }

    public Map<String, Object> user(String token) {
        return users.get(token);
    }

    public Map<String, Object> deviceReport(String token) {
        return deviceReports.get(token);
    }

    public List<Map<String, Object>> feedback() {
        return feedback;
    }

    public List<Map<String, Object>> refunds() {
        return refunds;
    }

    public boolean hasAgreement(String token) {
        return agreements.containsKey(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
            String token = header(exchange, "token");
            AppRequest envelope = gson.fromJson(read(exchange.getRequestBody()), AppRequest.class);
            String plain = envelope.getData() == null || envelope.getData().isEmpty()
                    ? "" : CryptoUtils.decrypt(envelope.getData(), CryptoUtils.getKey());
            if (!signatureValid(exchange, token, envelope, plain)) {
                reply(exchange, 403, "签名错误", null);
                return;
            }
            Map<String, Object> body = plain.isEmpty() ? new LinkedHashMap<>()
                    : gson.fromJson(plain, new TypeToken<Map<String, Object>>() {}.getType());
            paths.add(path);
            lastBodies.put(path, body);
            answer(exchange, path, token, body);
        } catch (RuntimeException e) {
            reply(exchange, 500, "服务器错误: " + e, null);
        }
    }

    /** sign = md5(token:channel:ts), check = md5(sign's raw:body), new-session = md5(ts), last-session = base64(ts). */
    private boolean signatureValid(HttpExchange exchange, String token, AppRequest envelope, String plain) {
        String ts = new String(Base64.getDecoder().decode(header(exchange, "last-session")), StandardCharsets.UTF_8);
        String raw = token + ":" + envelope.getChannel() + ":" + ts;
        return Md5Utils.md5(ts).equals(header(exchange, "new-session"))
                && Md5Utils.md5(raw).equals(envelope.getSign())
                && Md5Utils.md5(raw + ":" + plain).equals(envelope.getCheck())
                && "com.seltalia.wisdomclean".equals(header(exchange, "pkgName"));
    }

    private void answer(HttpExchange exchange, String path, String token, Map<String, Object> body) throws IOException {
        switch (path) {
            case "api/user/visitorlogin": {
                String device = String.valueOf(body.get("device"));
                String known = tokenByDevice.get(device);
                Map<String, Object> user = known != null ? users.get(known) : newUser();
                tokenByDevice.put(device, (String) user.get("token"));
                reply(exchange, 200, "登录成功", current(user));
                return;
            }
            case "api/user/sendMobileCode": {
                String mobile = String.valueOf(body.get("mobile"));
                if (!mobile.matches("1\\d{10}")) {
                    reply(exchange, 400, "请输入正确的手机号", null);
                    return;
                }
                smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
                reply(exchange, 200, "验证码已发送", null);
                return;
            }
            case "api/user/mobilelogin": {
                String mobile = String.valueOf(body.get("mobile"));
                String code = smsCodes.get(mobile);
                if (code == null || !code.equals(body.get("smsCode"))) {
                    reply(exchange, 400, "验证码错误", null);
                    return;
                }
                smsCodes.remove(mobile);
                String known = tokenByMobile.get(mobile);
                if (known == null) known = tokenByDevice.get(String.valueOf(body.get("device")));
                Map<String, Object> user = known != null ? users.get(known) : newUser();
                user.put("mobile", mobile);
                tokenByMobile.put(mobile, (String) user.get("token"));
                tokenByDevice.put(String.valueOf(body.get("device")), (String) user.get("token"));
                reply(exchange, 200, "登录成功", current(user));
                return;
            }
            case "appNa/checkUpgrade": {
                Map<String, Object> version = new LinkedHashMap<>();
                version.put("versionName", "1.0.0");
                reply(exchange, 200, "已是最新版本", version);
                return;
            }
            default:
                break;
        }
        Map<String, Object> user = users.get(token);
        if (user == null) {
            reply(exchange, 401, "登录已失效，请重新登录", null);
            return;
        }
        switch (path) {
            case "api/user/baseMsg":
                reply(exchange, 200, "成功", current(user));
                break;
            case "api/user/saveTerminalInfo":
                deviceReports.put(token, body);
                reply(exchange, 200, "成功", null);
                break;
            case "api/user/feedback":
                if (String.valueOf(body.get("reason")).trim().isEmpty() && String.valueOf(body.get("remarks")).trim().isEmpty()) {
                    reply(exchange, 400, "请填写反馈内容", null);
                    break;
                }
                feedback.add(body);
                reply(exchange, 200, "提交成功", null);
                break;
            case "api/vip/getVipProducts": {
                List<Map<String, Object>> products = new ArrayList<>();
                for (String[] p : PRODUCTS) {
                    Map<String, Object> product = new LinkedHashMap<>();
                    product.put("pid", p[0]);
                    product.put("title", p[1]);
                    product.put("price", p[2]);
                    products.add(product);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("products", products);
                reply(exchange, 200, "成功", data);
                break;
            }
            case "api/vip/getVipPayParams": {
                String pid = String.valueOf(body.get("pid"));
                boolean known = false;
                for (String[] p : PRODUCTS) known |= p[0].equals(pid);
                if (!known) {
                    reply(exchange, 400, "商品不存在", null);
                    break;
                }
                String tid = "T" + System.currentTimeMillis() + random.nextInt(1000);
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("tid", tid);
                order.put("token", token);
                order.put("pid", pid);
                order.put("payChannel", body.get("payChannel"));
                order.put("paid", false);
                orders.put(tid, order);
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("tid", tid);
                // These pay parameters only have the shape of WeChat Pay's app-payment fields:
                // appid and partnerid are fixed strings, and sign is just the MD5 of the prepay
                // id, whereas real WeChat Pay signs every field with the merchant's key.
                params.put("appid", "wx-stand-in");
                params.put("partnerid", "stand-in");
                params.put("prepayid", "prepay_" + tid);
                params.put("package", "Sign=WXPay");
                params.put("noncestr", Md5Utils.md5(tid));
                params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                params.put("sign", Md5Utils.md5("prepay_" + tid));
                reply(exchange, 200, "成功", params);
                break;
            }
            case "api/vip/queryVipOrder": {
                Map<String, Object> order = orders.get(String.valueOf(body.get("tid")));
                if (order == null || !token.equals(order.get("token"))) {
                    reply(exchange, 400, "订单不存在", null);
                    break;
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("tid", order.get("tid"));
                data.put("paid", order.get("paid"));
                reply(exchange, 200, "订单未支付", data);
                break;
            }
            case "api/vip/payError":
                reply(exchange, 200, "成功", null);
                break;
            case "api/vip/getOrderList": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("records", paidOrders.getOrDefault(token, new ArrayList<>()));
                data.put("agreement", agreements.get(token));
                reply(exchange, 200, "成功", data);
                break;
            }
            case "api/vip/unSign":
                if (agreements.remove(token) == null) {
                    reply(exchange, 400, "暂未开通自动续费", null);
                } else {
                    reply(exchange, 200, "已取消自动续费", new LinkedHashMap<>());
                }
                break;
            case "api/vip/reqfundV1": {
                Map<String, Object> refund = new LinkedHashMap<>(body);
                refund.put("token", token);
                refunds.add(refund);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("refundId", "R" + refunds.size());
                reply(exchange, 200, "退款申请已提交，我们将在1-3个工作日内处理", data);
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    /** A monthly membership ends at its expireTime: from then on the user is a non-member (expireTime 0). */
    private static Map<String, Object> current(Map<String, Object> user) {
        long expireTime = ((Number) user.get("expireTime")).longValue();
        if (!Boolean.TRUE.equals(user.get("isForever")) && expireTime > 0 && expireTime < System.currentTimeMillis()) {
            user.put("expireTime", 0L);
        }
        return user;
    }

    private Map<String, Object> newUser() {
        Map<String, Object> user = new LinkedHashMap<>();
        String token = Md5Utils.md5(System.nanoTime() + ":" + random.nextLong());
        user.put("token", token);
        user.put("idcode", String.valueOf(100000 + users.size() + 1));
        user.put("expireTime", 0L);
        user.put("isForever", false);
        user.put("activiteFlag", 0);
        users.put(token, user);
        return user;
    }

    private String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** HTTP 200 with BaseResponse{status,message,data}; data (a JSON object) travels encrypted. */
    private void reply(HttpExchange exchange, int status, String message, Object data) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", status);
        response.put("message", message);
        response.put("data", data == null ? null : CryptoUtils.encrypt(gson.toJson(data), CryptoUtils.getKey()));
        byte[] bytes = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
