/*
 * Stand-in for the app's back-end server, which can't be had: a small working replacement on
 * loopback, state in memory, built on the JDK's HTTP server and Gson. Every /o/ call is a form POST
 * answering {"result":0|1,"msg":..,"data":..}, with no data on failure; user calls need the phone and
 * access_token that login gave. The SMS code is "sent" by printing it to this server's log (the
 * SMS outbox). Orders move by Constants.OrderState; only the payment provider, through
 * /pay/notify/, marks one paid. The catalogue, activities and pages come from data.json beside
 * this file.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class BackendServer {
    /** The merchant key the payment providers sign their notifications with. */
    public static final String PROVIDER_KEY = "kongdoctor-provider-key";

    static final int CUSTOMER = 1;
    static final int WORKER = 2;

    static class Item {
        String code;
        String title;
        float fee;
        String desc;
    }

    static class Review {
        int rate;
        String content;
    }

    static class Account {
        transient int role;
        String phone;
        String first_name = "";
        String last_name = "";
        int gender;
        transient String avatar = "";
        transient String number;
        transient boolean onWork;
        transient float balance;
        transient float totalEarn;
    }

    static class Order {
        String number;
        int service_type;
        String air_brand, air_brand_code, air_model, air_model_code;
        String address, address_to, issue_desc, issue_desc_code;
        String loc_latitude, loc_longitude;
        long input_time;
        int state = 1;
        List<Item> diagnosis = new ArrayList<Item>();
        float total_fee;
        Review review;
        transient Account customer;
        transient Account worker;
        transient Set<String> ignoredBy = new HashSet<String>();
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<String> smsOutbox = new ArrayList<String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private int orderSeq;

    private BackendServer(int port) throws IOException {
        data = gson.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS messages sent so far, oldest first. */
    public synchronized List<String> smsOutbox() {
        return new ArrayList<String>(smsOutbox);
    }

    /** The signature a payment provider puts on its notification. */
    public static String notifySign(String outTradeNo, String totalFee) {
        return md5(outTradeNo + "&" + totalFee + "&key=" + PROVIDER_KEY);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/media/")) {
                byte[] bytes = media(path.substring("/media/".length()));
                reply(ex, bytes == null ? 404 : 200, "image/png", bytes == null ? new byte[0] : bytes);
            } else if (path.startsWith("/n/")) {
                JsonArray page = data.getAsJsonObject("pages").getAsJsonArray(path);
                String html = page == null ? "<h1>404</h1>" : "<html><head><meta charset=\"utf-8\"><title>"
                        + page.get(0).getAsString() + "</title></head><body><h1>" + page.get(0).getAsString()
                        + "</h1><p>" + page.get(1).getAsString() + "</p></body></html>";
                reply(ex, page == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, byte[]> files = new HashMap<String, byte[]>();
                Map<String, String> form = parseForm(ex, files);
                String body = path.equals("/pay/notify/") ? payNotify(form) : gson.toJson(api(path, form, files, base));
                reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> api(String path, Map<String, String> form, Map<String, byte[]> files, String base) {
        int role = parseInt(form.get("role_type"), CUSTOMER);
        String phone = form.get("phone");
        switch (path) {
            case "/o/config/check/":
                return ok(data.get("config"));
            case "/o/report/device/":
                if (form.get("udid") == null || form.get("device_type") == null) {
                    return fail("缺少设备信息");
                }
                devices.put(form.get("udid"), form);
                return ok(null);
            case "/o/getphonecode/": {
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return fail("手机号码不正确");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(role + ":" + phone, code);
                String sms = "SMS to " + phone + ": 您的验证码是 " + code;
                smsOutbox.add(sms);
                System.out.println("[backend] " + sms);
                return ok(null);
            }
            case "/o/userlogin/": {
                String code = codes.get(role + ":" + phone);
                if (code == null || !code.equals(form.get("phone_code"))) {
                    return fail("验证码错误");
                }
                codes.remove(role + ":" + phone);
                Account account = accounts.get(role + ":" + phone);
                if (account == null) {
                    account = new Account();
                    account.role = role;
                    account.phone = phone;
                    account.number = String.format("W%04d", accounts.size() + 1);
                    accounts.put(role + ":" + phone, account);
                }
                String token = md5(phone + random.nextLong());
                sessions.put(token, account);
                Map<String, Object> login = new HashMap<String, Object>();
                login.put("access_token", token);
                return ok(login);
            }
            case "/o/activity/list/": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("activities")) {
                    JsonObject item = e.getAsJsonObject().deepCopy();
                    if (item.get("role_type").getAsInt() == role) {
                        item.addProperty("link", base + item.get("link").getAsString());
                        item.addProperty("screenshot", base + item.get("screenshot").getAsString());
                        list.add(item);
                    }
                }
                return ok(list);
            }
        }
        Account me = sessions.get(form.get("access_token"));
        if (me == null || !me.phone.equals(phone) || me.role != role) {
            return fail("请先登录");
        }
        if ((path.contains("/customer/") && role != CUSTOMER) || (path.contains("/worker/") && role != WORKER)) {
            return fail("无权访问");
        }
        switch (path) {
            case "/o/userlogout/":
                sessions.remove(form.get("access_token"));
                return ok(null);
            case "/o/profile/get/":
                return ok(profile(me, base));
            case "/o/profile/update/":
                me.first_name = form.containsKey("first_name") ? form.get("first_name") : me.first_name;
                me.last_name = form.containsKey("last_name") ? form.get("last_name") : me.last_name;
                me.gender = parseInt(form.get("gender"), me.gender);
                if (files.containsKey("upload_file")) {
                    String name = "avatar-" + md5(me.phone + random.nextLong()) + ".jpg";
                    media.put(name, files.get("upload_file"));
                    me.avatar = "/media/" + name;
                }
                return ok(null);
            case "/o/summary/customer/": {
                List<JsonObject> open = new ArrayList<JsonObject>();
                for (Order o : orders.values()) {
                    if (o.customer == me && o.state < 9) {
                        open.add(json(o, base));
                    }
                }
                return ok(map("orders", open));
            }
            case "/o/summary/worker/": {
                List<JsonObject> dispatched = new ArrayList<JsonObject>();
                List<JsonObject> working = new ArrayList<JsonObject>();
                for (Order o : orders.values()) {
                    if (o.worker == me && o.state == 3) {
                        dispatched.add(json(o, base));
                    } else if (o.worker == me && o.state >= 4 && o.state <= 7) {
                        working.add(json(o, base));
                    }
                }
                Map<String, Object> summary = map("worker_info", workInfo(me));
                summary.put("dispatched_orders", dispatched);
                summary.put("working_orders", working);
                return ok(summary);
            }
            case "/o/order/customer/submit/":
                return submit(me, form);
            case "/o/order/customer/list/":
            case "/o/order/worker/list/": {
                List<JsonObject> mine = new ArrayList<JsonObject>();
                for (Order o : orders.values()) {
                    if (o.customer == me || o.worker == me) {
                        mine.add(0, json(o, base));
                    }
                }
                return ok(mine);
            }
            case "/o/order/customer/detail/":
            case "/o/order/worker/detail/": {
                Order o = orders.get(form.get("number"));
                return o != null && (o.customer == me || o.worker == me) ? ok(json(o, base)) : fail("订单不存在");
            }
            case "/o/order/customer/action/":
            case "/o/order/worker/action/":
                return action(me, form);
            case "/o/state/worker/change/":
                me.onWork = "1".equals(form.get("is_on_work"));
                for (Order o : orders.values()) {
                    dispatch(o);
                }
                return ok(null);
            case "/o/revenue/worker/list/": {
                List<JsonObject> earned = new ArrayList<JsonObject>();
                for (Order o : orders.values()) {
                    if (o.worker == me && (o.state == 8 || o.state == 9)) {
                        earned.add(0, json(o, base));
                    }
                }
                Map<String, Object> revenue = map("worker_info", workInfo(me));
                revenue.put("orders", earned);
                return ok(revenue);
            }
            case "/o/payment/weixin/get/prepay/parameters/":
            case "/o/payment/alipay/get/parameters/":
                return prepay(me, form, path.contains("alipay"), base);
        }
        return fail("未知接口");
    }

    private Map<String, Object> submit(Account me, Map<String, String> form) {
        Order o = new Order();
        o.number = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++orderSeq);
        o.service_type = parseInt(form.get("service_type"), 0);
        o.air_brand = form.get("air_brand");
        o.air_brand_code = form.get("air_brand_code");
        o.air_model = form.get("air_model");
        o.air_model_code = form.get("air_model_code");
        o.address = form.get("address");
        o.address_to = form.get("address_to");
        o.issue_desc = form.get("issue_desc");
        o.issue_desc_code = form.get("issue_desc_code");
        o.loc_latitude = form.get("loc_latitude");
        o.loc_longitude = form.get("loc_longitude");
        o.input_time = System.currentTimeMillis() / 1000;
        o.customer = me;
        orders.put(o.number, o);
        dispatch(o);
        return ok(actionRes(o));
    }

    /** A waiting order goes to the first worker on duty who has not turned it down. */
    private void dispatch(Order o) {
        if (o.state != 1) {
            return;
        }
        for (Account w : accounts.values()) {
            if (w.role == WORKER && w.onWork && !o.ignoredBy.contains(w.phone)) {
                o.worker = w;
                o.state = 3;
                return;
            }
        }
    }

    private Map<String, Object> action(Account me, Map<String, String> form) {
        Order o = orders.get(form.get("number"));
        if (o == null || (o.customer != me && o.worker != me)) {
            return fail("订单不存在");
        }
        int action = parseInt(form.get("action"), 0);
        if (me.role == CUSTOMER && action == 2 && o.state < 4) {
            o.state = 10;
        } else if (me.role == CUSTOMER && action == 10 && o.state == 8 && form.get("content") != null
                && !form.get("content").isEmpty()) {
            o.review = new Review();
            o.review.rate = parseInt(form.get("rate"), 0);
            o.review.content = form.get("content");
            o.state = 9;
        } else if (me.role == WORKER && action == 4 && o.state == 3) {
            o.state = 4;
        } else if (me.role == WORKER && action == 5 && o.state == 3) {
            o.ignoredBy.add(me.phone);
            o.worker = null;
            o.state = 1;
            dispatch(o);
        } else if (me.role == WORKER && action == 6 && o.state == 4) {
            List<Item> items = form.get("diagnosis") == null ? null
                    : gson.<List<Item>>fromJson(form.get("diagnosis"), new TypeToken<List<Item>>() { }.getType());
            if (items == null || items.isEmpty()) {
                return fail("请添加服务项目");
            }
            o.diagnosis = items;
            o.total_fee = 0;
            for (Item item : items) {
                o.total_fee += item.fee;
            }
            o.state = 5;
        } else if (me.role == WORKER && action == 9 && o.state == 6) {
            o.state = 8;
            me.balance += o.total_fee;
            me.totalEarn += o.total_fee;
        } else {
            return fail("当前订单状态不能进行此操作");
        }
        return ok(actionRes(o));
    }

    private Map<String, Object> prepay(Account me, Map<String, String> form, boolean alipay, String base) {
        Order o = orders.get(form.get("out_trade_no"));
        if (o == null || o.customer != me || o.state != 5) {
            return fail("订单不能支付");
        }
        if (Math.abs(parseFloat(form.get("total_fee")) - o.total_fee) > 0.001) {
            return fail("支付金额不符");
        }
        Map<String, Object> req = new LinkedHashMap<String, Object>();
        if (alipay) {
            String info = "partner=\"kongdoctor\"&out_trade_no=\"" + o.number + "\"&subject=\"" + form.get("subject")
                    + "\"&body=\"" + form.get("body") + "\"&total_fee=\"" + form.get("total_fee")
                    + "\"&notify_url=\"" + base + "/pay/notify/\"";
            req.put("order_info", info + "&sign=\"" + md5(info + PROVIDER_KEY) + "\"");
        } else {
            req.put("appid", "kongdoctor-wx");
            req.put("partnerid", "kongdoctor");
            req.put("prepayid", "wx" + md5(o.number + random.nextLong()));
            req.put("package", "Sign=WXPay");
            req.put("noncestr", md5(String.valueOf(random.nextLong())));
            req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            req.put("sign", md5(req.toString() + PROVIDER_KEY).toUpperCase());
        }
        return ok(req);
    }

    private String payNotify(Map<String, String> form) {
        Order o = orders.get(form.get("out_trade_no"));
        String fee = form.get("total_fee");
        if (o == null || fee == null || !notifySign(o.number, fee).equals(form.get("sign")) || o.state != 5
                || Math.abs(parseFloat(fee) - o.total_fee) > 0.001) {
            return "fail";
        }
        o.state = 6;
        return "success";
    }

    private JsonObject json(Order o, String base) {
        JsonObject json = gson.toJsonTree(o).getAsJsonObject();
        json.addProperty("customer", o.customer.phone);
        json.add("customer_profile", gson.toJsonTree(profile(o.customer, base)));
        if (o.worker != null) {
            json.addProperty("worker", o.worker.phone);
            json.add("worker_profile", gson.toJsonTree(profile(o.worker, base)));
        }
        return json;
    }

    private JsonObject profile(Account a, String base) {
        JsonObject json = gson.toJsonTree(a).getAsJsonObject();
        String name = a.first_name + a.last_name;
        json.addProperty("bus_name", name.isEmpty() ? a.phone : name);
        json.addProperty("avatar", a.avatar.isEmpty() ? "" : base + a.avatar);
        return json;
    }

    private Map<String, Object> workInfo(Account w) {
        boolean busy = false;
        for (Order o : orders.values()) {
            busy |= o.worker == w && o.state >= 4 && o.state <= 7;
        }
        Map<String, Object> info = map("balance", w.balance);
        info.put("total_earn", w.totalEarn);
        info.put("is_on_work", w.onWork);
        info.put("is_busy", busy);
        info.put("is_valid", true);
        info.put("number", w.number);
        return info;
    }

    private static Map<String, Object> actionRes(Order o) {
        Map<String, Object> res = map("number", o.number);
        res.put("state", o.state);
        return res;
    }

    private byte[] media(String name) {
        if (media.containsKey(name)) {
            return media.get(name);
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("media/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> res = map("result", 0);
        res.put("msg", "");
        res.put("data", data);
        return res;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> res = map("result", 1);
        res.put("msg", msg);
        return res;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a URL-encoded or multipart form; for a repeated field the first value counts. */
    private static Map<String, String> parseForm(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> form = new HashMap<String, String>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, boundary, 0);
            while (pos >= 0) {
                int start = pos + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    files.put(name, value);
                } else {
                    form.putIfAbsent(name, new String(value, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
