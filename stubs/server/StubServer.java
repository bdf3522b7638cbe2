/*
 * Stand-in for the app's backend: a small working replacement of the server behind every URL in
 * res/values/urls.xml, for development and tests. It runs on the JDK's built-in HTTP server with
 * Gson, reads its users, orders, shows, turnaround times, listings and banner tree from
 * stubs/server/data.json, and computes every answer from that data and from what the app sent.
 * Saves (profile, photo, shares, device subscriptions) are kept in memory for the life of the
 * process. Start: java -cp <classes>:<gson jar> stubs.server.StubServer [port] [data file]
 * (defaults 18765 and stubs/server/data.json); tests call StubServer.ensureStarted().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {
    public static final int DEFAULT_PORT = 18765;
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The value of R.string.membership_token_key: the header that carries the token. */
    static final String TOKEN_HEADER = "MembershipToken";
    /** Query keys of the eBay ads call (the values of R.string.api_key_specno and the others). */
    static final String Q_SPEC = "specno", Q_KEYWORD = "keyword", Q_GRADED = "gradedonly", Q_COUNT = "count";

    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static HttpServer server;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final JsonObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    /** Device subscriptions per kind ("orders", "offers"), then per user name: DeviceID to DeviceTypeID. */
    private final Map<String, Map<String, Map<String, String>>> devices = new HashMap<>();
    private int uploadCount;

    StubServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String path = args.length > 1 ? args[1] : DEFAULT_DATA;
        start(port, path);
        System.out.println("Stub server listening on http://localhost:" + port + "/ with " + path);
    }

    /** Starts the server once per JVM on the default port; the system property spans class loaders. */
    public static synchronized void ensureStarted() {
        if (server != null || System.getProperty("stubs.server.port") != null) return;
        try {
            start(DEFAULT_PORT, DEFAULT_DATA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static synchronized void start(int port, String path) throws IOException {
        File file = new File(path);
        InputStream in = file.exists() ? new FileInputStream(file) : StubServer.class.getResourceAsStream("data.json");
        if (in == null) throw new IOException("data file not found: " + path);
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        StubServer stub = new StubServer(data);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", stub::handle);
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        server = s;
        System.setProperty("stubs.server.port", String.valueOf(port));
    }

    // ---------------------------------------------------------------- plumbing

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    /** Base address the app used, so that links point back at this server whatever its port. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "localhost:" + ex.getLocalAddress().getPort() : host) + "/";
    }

    private Reply json(HttpExchange ex, int status, JsonElement body) {
        String text = gson.toJson(body).replace("{base}", base(ex));
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply json(HttpExchange ex, JsonElement body) {
        return json(ex, 200, body);
    }

    private Reply error(HttpExchange ex, int status, String message) {
        return json(ex, status, new JsonPrimitive(message));
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        if (p[0].equals("api")) return api(ex, method, p, q);
        if (p[0].equals("firebase") || p[0].equals("firebase.json")) return firebase(ex, p);
        if (p[0].equals("images") || (p[0].equals("market") && !(p.length > 1 && p[1].equals("item")))) return image(p);
        return page(ex, p, q);
    }

    private Reply api(HttpExchange ex, String method, String[] p, Map<String, String> q) throws IOException {
        String what = p.length > 1 ? p[1] : "";
        // Calls that need no token.
        if (what.equals("login")) return login(ex);
        if (what.equals("shows")) return shows(ex);
        if (what.equals("turnaround") && p.length > 2)
            return json(ex, data.get(p[2].equals("coins") ? "TurnaroundCoins" : "TurnaroundBanknotes"));
        if (what.equals("market")) return ebayAds(ex, q);
        if (what.equals("orders") && p.length > 3 && p[2].equals("detail")) return orderDetail(ex, p[3]);
        // Account calls: the token names the user.
        JsonObject user = userByToken(ex.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (user == null) return error(ex, 401, "Unknown or missing membership token");
        switch (what) {
            case "membership": return json(ex, membership(user));
            case "profile":
                if (p.length == 2) return json(ex, profile(user));
                if (p[2].equals("update")) return updateProfile(ex, user);
                if (p[2].equals("photo")) return uploadPhoto(ex, user);
                break;
            case "orders": return orders(ex, user, p, q);
            case "tracker": return tracker(ex, p.length > 2 ? p[2] : "");
            case "notifications": return notifications(ex, method, user, p);
            default: break;
        }
        return error(ex, 404, "No such call: " + ex.getRequestURI());
    }

    // ---------------------------------------------------------------- users, membership, profile

    private JsonArray users() {
        return data.getAsJsonArray("Users");
    }

    private JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonElement u : users()) {
            if (token.equals(str(u.getAsJsonObject(), "Token"))) return u.getAsJsonObject();
        }
        return null;
    }

    private static String userName(JsonObject user) {
        return str(user.getAsJsonObject("Profile"), "UserName");
    }

    /** Sign-in: form or JSON fields UserName and Password give that user's token as a JSON string. */
    private Reply login(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        if (type.startsWith("application/json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                fields.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            }
        } else {
            fields = query(body);
        }
        for (JsonElement u : users()) {
            JsonObject user = u.getAsJsonObject();
            if (userName(user).equalsIgnoreCase(String.valueOf(fields.get("UserName")).trim())
                    && str(user, "Password").equals(fields.get("Password"))) {
                return json(ex, new JsonPrimitive(str(user, "Token")));
            }
        }
        return error(ex, 401, "Wrong user name or password");
    }

    private JsonObject membership(JsonObject user) {
        JsonObject m = user.getAsJsonObject("Membership");
        LocalDate today = LocalDate.now();
        String expire = str(m, "ExpireDate");
        JsonObject out = new JsonObject();
        if (expire != null) {
            LocalDate end = LocalDate.parse(expire);
            long days = ChronoUnit.DAYS.between(today, end);
            out.addProperty("ExpireDate", end + "T00:00:00");
            out.addProperty("ExpireDateDisplay", end.format(DateTimeFormatter.ofPattern("MMM dd", Locale.US)));
            out.addProperty("DaysToExpireDisplay", days >= 0 ? days + (days == 1 ? " day" : " days") : "Expired");
            out.addProperty("ValidSubscription", days >= 0);
        } else {
            out.addProperty("ValidSubscription", false);
        }
        out.addProperty("SinceYear", m.get("SinceYear").getAsInt());
        out.addProperty("VoucherCount", m.getAsJsonArray("vouchers").size());
        out.add("vouchers", m.getAsJsonArray("vouchers"));
        JsonArray recent = new JsonArray();
        List<JsonObject> orders = sortedOrders(user);
        for (int i = 0; i < orders.size() && i < data.get("RecentOrderCount").getAsInt(); i++) {
            recent.add(recentOrder(orders.get(i)));
        }
        out.add("RecentOrders", recent);
        LocalDate quarterEnd = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 3);
        out.addProperty("QuarterlySpecialEndDate", quarterEnd.withDayOfMonth(quarterEnd.lengthOfMonth()).format(US_DATE));
        return out;
    }

    /** The stored profile with the state and country lists and the selected indexes of its address. */
    private JsonObject profile(JsonObject user) {
        JsonObject out = user.getAsJsonObject("Profile").deepCopy();
        out.add("StateList", data.getAsJsonArray("StateList"));
        out.add("CountryList", data.getAsJsonArray("CountryList"));
        JsonObject address = out.getAsJsonObject("PrimaryAddress");
        if (address != null) {
            address.addProperty("StateCodeSelectedIndex", indexOfKey("StateList", str(address, "StateCode")));
            address.addProperty("CountryCodeSelectedIndex", indexOfKey("CountryList", str(address, "CountryCode")));
        }
        return out;
    }

    private int indexOfKey(String list, String key) {
        JsonArray items = data.getAsJsonArray(list);
        for (int i = 0; i < items.size(); i++) {
            if (str(items.get(i).getAsJsonObject(), "Key").equals(key)) return i;
        }
        return 0;
    }

    /** Stores the fields the app sent; the lists and the account's own fields stay the server's. */
    private Reply updateProfile(HttpExchange ex, JsonObject user) throws IOException {
        JsonObject sent = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject stored = user.getAsJsonObject("Profile");
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            if (!e.getKey().matches("StateList|CountryList|CustomerNo|IsDealer|ProfileImage")) stored.add(e.getKey(), e.getValue());
        }
        return json(ex, new JsonPrimitive(true));
    }

    /** Multipart upload: stores part "file" under a new name that becomes the profile's ProfileImage. */
    private Reply uploadPhoto(HttpExchange ex, JsonObject user) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) return error(ex, 400, "Expected multipart/form-data");
        byte[] file = multipartPart(readAll(ex.getRequestBody()), type.substring(b + 9).split(";")[0].replace("\"", "").trim(), "file");
        if (file == null || file.length == 0) return error(ex, 400, "No part named file");
        String name = userName(user).replaceAll("[^A-Za-z0-9]", "") + "-upload-" + (++uploadCount) + ".jpg";
        uploads.put(name, file);
        user.getAsJsonObject("Profile").addProperty("ProfileImage", name);
        return json(ex, new JsonPrimitive(name));
    }

    /** Returns the content of the named part of a multipart body, or null. */
    static byte[] multipartPart(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*\\bname=\"" + name + "\".*")) {
                byte[] part = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, part, 0, part.length);
                return part;
            }
            at = next + 2;
        }
        return null;
    }

    // ---------------------------------------------------------------- orders

    private static LocalDate received(JsonObject order) {
        return LocalDate.parse(str(order, "DateReceived"));
    }

    /** The user's orders, newest received first. */
    private static List<JsonObject> sortedOrders(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement o : user.getAsJsonArray("Orders")) list.add(o.getAsJsonObject());
        list.sort(Comparator.comparing(StubServer::received).reversed());
        return list;
    }

    private JsonObject status(int id) {
        for (JsonElement s : data.getAsJsonArray("Statuses")) {
            if (s.getAsJsonObject().get("orderStatusID").getAsInt() == id) return s.getAsJsonObject();
        }
        return new JsonObject();
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** Order-level flags follow the lines: every line (every = true) or any line has the key set. */
    private static boolean linesHave(JsonObject order, String key, boolean every) {
        JsonArray lines = order.getAsJsonArray("Lines");
        for (JsonElement e : lines) {
            boolean set = key.equals("Images") ? e.getAsJsonObject().has("Images") : flag(e.getAsJsonObject(), key);
            if (every && !set) return false;
            if (!every && set) return true;
        }
        return every && lines.size() > 0;
    }

    private static String shipped(JsonObject order) {
        String d = str(order, "DateShipped");
        return d == null ? "N/A" : LocalDate.parse(d).format(US_DATE);
    }

    /** The keys OrderModel, RecentOrderModel and OrderDetailModel share. */
    private JsonObject orderBase(JsonObject o) {
        JsonObject out = new JsonObject();
        out.addProperty("OrderNo", str(o, "OrderNo"));
        out.addProperty("SubmissionNo", str(o, "SubmissionNo"));
        out.addProperty("DateReceived", received(o).format(US_DATE));
        out.addProperty("DateShipped", shipped(o));
        out.addProperty("DisplayStatus", str(status(o.get("OrderStatusID").getAsInt()), "statusName"));
        return out;
    }

    private JsonObject orderSummary(JsonObject o) {
        JsonObject out = orderBase(o);
        out.addProperty("OrderID", o.get("OrderID").getAsInt());
        out.addProperty("Service", str(o, "Service"));
        out.addProperty("ItemCount", o.getAsJsonArray("Lines").size());
        out.addProperty("OrderStatusID", o.get("OrderStatusID").getAsInt());
        out.addProperty("StatusShort", str(status(o.get("OrderStatusID").getAsInt()), "statusNameShort"));
        out.addProperty("IsOrderShared", flag(o, "IsOrderShared"));
        out.addProperty("Courier", str(o, "Courier"));
        out.addProperty("TrackingUrl", o.has("TrackingNo") ? "{base}track/" + str(o, "TrackingNo") : "");
        return out;
    }

    private JsonObject recentOrder(JsonObject o) {
        JsonObject out = orderBase(o);
        out.addProperty("GradeReady", linesHave(o, "GradeReady", true));
        out.addProperty("IsImageReady", linesHave(o, "Images", false));
        out.addProperty("Error", str(o, "Error"));
        out.addProperty("ErrorDescription", str(o, "ErrorDescription"));
        out.addProperty("Quantity", o.getAsJsonArray("Lines").size());
        out.addProperty("ServiceLevel", str(o, "Service"));
        return out;
    }

    private JsonObject orderDetailJson(JsonObject o) {
        JsonObject out = orderSummary(o);
        out.remove("StatusShort");
        out.remove("Courier");
        out.addProperty("Error", str(o, "Error"));
        out.addProperty("ErrorDescription", str(o, "ErrorDescription"));
        out.addProperty("GradeReady", linesHave(o, "GradeReady", true));
        out.addProperty("IsImageReady", linesHave(o, "Images", false));
        out.addProperty("IsBeingImaged", linesHave(o, "IsBeingImaged", false));
        out.addProperty("IsInvoiceAvailable", flag(o, "IsInvoiceAvailable"));
        JsonArray lines = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("Lines")) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            line.addProperty("OrderNo", str(o, "OrderNo"));
            line.addProperty("IsImageReady", line.has("Images"));
            for (String key : new String[]{"GradeReady", "IsBeingImaged", "DisplayCertNoLink"}) line.addProperty(key, flag(line, key));
            lines.add(line);
        }
        out.add("OrderLines", lines);
        JsonArray steps = new JsonArray();
        for (JsonElement id : data.getAsJsonArray("StatusSteps")) steps.add(status(id.getAsInt()));
        out.add("OrderStatusSetting", steps);
        return out;
    }

    private Reply orderList(HttpExchange ex, List<JsonObject> orders) {
        JsonArray out = new JsonArray();
        for (JsonObject o : orders) out.add(orderSummary(o));
        return json(ex, out);
    }

    private Reply orders(HttpExchange ex, JsonObject user, String[] p, Map<String, String> q) {
        List<JsonObject> all = sortedOrders(user), found = new ArrayList<>();
        String sub = p.length > 2 ? p[2] : "";
        if (sub.equals("years")) {
            TreeSet<Integer> years = new TreeSet<>();
            for (JsonObject o : all) years.add(received(o).getYear());
            JsonArray out = new JsonArray();
            for (Integer y : years) out.add(y);
            return json(ex, out);
        }
        if (sub.equals("search")) {
            String text = q.containsKey("text") ? q.get("text").trim().toLowerCase(Locale.US) : "";
            for (JsonObject o : all) {
                if (str(o, "OrderNo").toLowerCase(Locale.US).contains(text) || str(o, "SubmissionNo").toLowerCase(Locale.US).contains(text)) found.add(o);
            }
            return orderList(ex, found);
        }
        if (sub.equals("pending")) {
            JsonArray pending = data.getAsJsonArray("PendingStatusIDs");
            for (JsonObject o : all) if (pending.contains(o.get("OrderStatusID"))) found.add(o);
            return orderList(ex, found);
        }
        if (p.length == 4) {
            JsonObject order = null;
            for (JsonObject o : all) {
                if (p[3].equals("share") && String.valueOf(o.get("OrderID").getAsInt()).equals(sub)) order = o;
                if (p[3].equals("invoice") && str(o, "OrderNo").equals(sub)) order = o;
            }
            if (order == null) return error(ex, 404, "No such order of this user: " + sub);
            if (p[3].equals("share")) {
                order.addProperty("IsOrderShared", !flag(order, "IsOrderShared"));
                return json(ex, new JsonPrimitive(true));
            }
            if (!flag(order, "IsInvoiceAvailable")) return error(ex, 404, "No invoice yet for order " + sub);
            return new Reply(200, "application/pdf", invoice(user, order));
        }
        // The list: year (%1$s) or last N months (%2$s) before today.
        String year = q.get("year"), months = q.get("months");
        LocalDate today = LocalDate.now();
        for (JsonObject o : all) {
            LocalDate d = received(o);
            if (year != null && !year.isEmpty()) {
                if (d.getYear() == Integer.parseInt(year)) found.add(o);
            } else if (months != null && !months.isEmpty()) {
                if (!d.isBefore(today.minusMonths(Integer.parseInt(months))) && !d.isAfter(today)) found.add(o);
            } else {
                found.add(o);
            }
        }
        return orderList(ex, found);
    }

    private JsonObject[] findOrder(String key, String value) {
        for (JsonElement u : users()) {
            for (JsonElement o : u.getAsJsonObject().getAsJsonArray("Orders")) {
                if (value.equals(str(o.getAsJsonObject(), key))) return new JsonObject[]{u.getAsJsonObject(), o.getAsJsonObject()};
            }
        }
        return null;
    }

    /** Detail for the owner; for anyone else (token or not) only while the order is shared. */
    private Reply orderDetail(HttpExchange ex, String orderNo) {
        JsonObject[] found = findOrder("OrderNo", orderNo);
        if (found == null) return error(ex, 404, "No such order: " + orderNo);
        JsonObject user = userByToken(ex.getRequestHeaders().getFirst(TOKEN_HEADER));
        if (user != found[0] && !flag(found[1], "IsOrderShared")) return error(ex, 403, "Order " + orderNo + " is not shared");
        return json(ex, orderDetailJson(found[1]));
    }

    private Reply tracker(HttpExchange ex, String trackingNo) {
        JsonObject out = new JsonObject();
        out.addProperty("PackageFound", false);
        for (JsonElement e : data.getAsJsonArray("Packages")) {
            if (str(e.getAsJsonObject(), "TrackingNo").equalsIgnoreCase(trackingNo.trim())) {
                out.addProperty("PackageFound", true);
                out.addProperty("PackageDate", str(e.getAsJsonObject(), "PackageDate"));
            }
        }
        out.addProperty("SearchDays", data.get("TrackerSearchDays").getAsInt());
        return json(ex, out);
    }

    /** POST subscribe/unsubscribe stores or drops the device; GET reads the user's devices back. */
    private Reply notifications(HttpExchange ex, String method, JsonObject user, String[] p) {
        if (p.length < 3) return error(ex, 404, "No such call");
        Map<String, Map<String, String>> kind = devices.computeIfAbsent(p[2], k -> new HashMap<>());
        Map<String, String> mine = kind.computeIfAbsent(userName(user), k -> new LinkedHashMap<>());
        String device = ex.getRequestHeaders().getFirst("DeviceID");
        if (p.length > 3 && p[3].equals("subscribe")) {
            mine.put(String.valueOf(device), String.valueOf(ex.getRequestHeaders().getFirst("DeviceTypeID")));
        } else if (p.length > 3 && p[3].equals("unsubscribe")) {
            if (device == null) mine.clear(); else mine.remove(device);
        } else if (method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (Map.Entry<String, String> d : mine.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("DeviceID", d.getKey());
                o.addProperty("DeviceTypeID", d.getValue());
                out.add(o);
            }
            return json(ex, out);
        }
        return json(ex, new JsonPrimitive(true));
    }

    // ---------------------------------------------------------------- shows, listings, banner

    private static String slug(String title) {
        return title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Shows that have not ended yet, soonest first, with their page and directions links. */
    private Reply shows(HttpExchange ex) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Shows")) {
            JsonObject show = e.getAsJsonObject();
            if (!LocalDate.parse(str(show, "EndDate").substring(0, 10)).isBefore(LocalDate.now())) list.add(show);
        }
        list.sort(Comparator.comparing(s -> str(s, "StartDate")));
        JsonArray out = new JsonArray();
        for (JsonObject show : list) {
            JsonObject o = show.deepCopy();
            o.addProperty("ShowUrl", "{base}shows/" + slug(str(show, "Title")));
            o.addProperty("DirectionsUrl", "{base}directions?to=" + encode(str(show, "Location") + ", " + str(show, "City") + ", " + str(show, "State")));
            out.add(o);
        }
        return json(ex, out);
    }

    /**
     * Listings whose spec number is the one sent are the exact results; the others that share the
     * sent keyword, or the keyword or country of an exact result, are the similar ones.
     */
    private Reply ebayAds(HttpExchange ex, Map<String, String> q) {
        String spec = String.valueOf(q.get(Q_SPEC)), keyword = q.containsKey(Q_KEYWORD) ? q.get(Q_KEYWORD).trim() : "";
        boolean gradedOnly = "true".equals(q.get(Q_GRADED));
        int count = q.containsKey(Q_COUNT) ? Integer.parseInt(q.get(Q_COUNT)) : Integer.MAX_VALUE;
        List<JsonObject> exact = new ArrayList<>(), others = new ArrayList<>(), similar = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("Listings")) {
            JsonObject l = e.getAsJsonObject();
            if (gradedOnly && !flag(l, "Graded")) continue;
            (str(l, "SpecNo").equals(spec) ? exact : others).add(l);
        }
        Set<String> keywords = new HashSet<>(), countries = new HashSet<>();
        if (!keyword.isEmpty()) keywords.add(keyword.toLowerCase(Locale.US));
        for (JsonObject x : exact) {
            keywords.add(str(x, "Keyword").toLowerCase(Locale.US));
            countries.add(str(x, "Country"));
        }
        for (JsonObject l : others) if (keywords.contains(str(l, "Keyword").toLowerCase(Locale.US))) similar.add(l);
        for (JsonObject l : others) if (!similar.contains(l) && countries.contains(str(l, "Country"))) similar.add(l);
        JsonObject out = new JsonObject();
        out.add("ExactSearchResultItems", listingItems(exact, count));
        out.add("SimilarSearchResultItems", listingItems(similar, count));
        out.addProperty("TimeLeftTitle", "Time left");
        return json(ex, out);
    }

    private static JsonArray listingItems(List<JsonObject> listings, int count) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < listings.size() && i < count; i++) {
            JsonObject l = listings.get(i), item = new JsonObject();
            String id = str(l, "ItemID");
            item.addProperty("ItemID", id);
            item.addProperty("Description", str(l, "Description"));
            if (l.has("BuyItNowPrice")) item.add("BuyItNowPrice", l.get("BuyItNowPrice"));
            if (l.has("CurrentBidPrice")) item.add("CurrentBidPrice", l.get("CurrentBidPrice"));
            item.addProperty("TimeLeft", str(l, "TimeLeft"));
            item.addProperty("TopRatedSeller", flag(l, "TopRatedSeller"));
            item.addProperty("PictureURL", "{base}market/m/" + id + "/140");
            item.addProperty("EBayURL", "{base}market/item/" + id);
            out.add(item);
        }
        return out;
    }

    /** The banner tree (or the subtree at the path), as the database stand-in reads it: /firebase.json. */
    private Reply firebase(HttpExchange ex, String[] p) {
        // Every request method only reads the tree here, and query parameters such as shallow,
        // orderBy or limitToFirst are ignored. The Firebase Realtime Database REST API, by
        // contrast, writes on PUT, POST, PATCH and DELETE and applies those parameters.
        JsonElement node = data.get("Firebase");
        // The walk stops at the first node that is not an object. So a path that goes below a leaf
        // value gives back that leaf, and a path into an array gives the whole array. Firebase
        // instead gives null below a leaf and treats array indexes as ordinary child keys.
        for (int i = 1; i < p.length && node != null && node.isJsonObject(); i++) {
            String key = p[i].replaceAll("\\.json$", "");
            if (!key.isEmpty()) node = node.getAsJsonObject().get(key);
        }
        return json(ex, node == null ? JsonNull.INSTANCE : node);
    }

    // ---------------------------------------------------------------- pages and images

    private JsonObject findLine(String key, String value) {
        for (JsonElement u : users()) {
            for (JsonElement o : u.getAsJsonObject().getAsJsonArray("Orders")) {
                for (JsonElement l : o.getAsJsonObject().getAsJsonArray("Lines")) {
                    if (value.equalsIgnoreCase(str(l.getAsJsonObject(), key))) return l.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String lineText(JsonObject line) {
        return str(line, "CoinDescription") + (str(line, "DisplayGrade").isEmpty() ? "" : ", " + str(line, "DisplayGrade"))
                + (str(line, "CertNo").isEmpty() ? "" : ", cert " + str(line, "CertNo"));
    }

    private Reply orderPage(String title, JsonObject order, String... extra) {
        List<String> lines = new ArrayList<>();
        lines.add("Submission " + str(order, "SubmissionNo") + ", " + str(order, "Service") + " service, "
                + str(status(order.get("OrderStatusID").getAsInt()), "statusName"));
        for (JsonElement l : order.getAsJsonArray("Lines")) lines.add(lineText(l.getAsJsonObject()));
        for (String e : extra) lines.add(e);
        return html(200, title, lines.toArray(new String[0]));
    }

    private Reply page(HttpExchange ex, String[] p, Map<String, String> q) {
        String a = p.length > 1 ? p[1] : "", b = p.length > 2 ? p[2] : "";
        switch (p[0]) {
            case "cert": {
                boolean banknote = a.equals("banknote");
                String no = banknote ? b : a;
                JsonObject line = findLine("CertNo", no);
                if (line == null || no.isEmpty()) return html(404, "Certificate " + no, "No certificate with this number.");
                return html(200, (banknote ? "Banknote certificate " : "Certificate ") + no, lineText(line), "Country: " + str(line, "Country"));
            }
            case "coinfacts": {
                JsonObject line = findLine("SpecNo", a);
                if (line == null) return html(404, "Spec " + a, "No coin with this spec number.");
                return html(200, "Spec " + a + ": " + str(line, "CoinDescription"), "Country: " + str(line, "Country"));
            }
            case "valueview": {
                JsonObject line = findLine("SpecNo", a);
                if (line == null) return html(404, "Spec " + a, "No note with this spec number.");
                return html(200, "Value guide: spec " + a + ", grade " + b, str(line, "CoinDescription") + " in grade " + b);
            }
            case "setregistry": {
                JsonObject[] found = findOrder("OrderID", b);
                if (found == null) return html(404, "Set registry", "No order with id " + b + ".");
                return orderPage("Set registry: order " + str(found[1], "OrderNo"), found[1],
                        "true".equals(q.get("webview")) ? "Shown in the app's web view." : "Shown in a browser.");
            }
            case "shared-orders": {
                JsonObject[] found = findOrder("OrderNo", a);
                if (found == null) return html(404, "Order " + a, "No such order.");
                if (!flag(found[1], "IsOrderShared")) return html(403, "Order " + a, "This order is not public.");
                return orderPage("Shared order " + a, found[1], "Shared by " + str(found[0].getAsJsonObject("Profile"), "Name"));
            }
            case "track": {
                JsonObject[] found = findOrder("TrackingNo", a);
                if (found == null) return html(404, "Package " + a, "No package with this tracking number.");
                return html(200, "Package " + a, "Order " + str(found[1], "OrderNo") + " shipped on " + shipped(found[1])
                        + " by " + str(found[1], "Courier") + ".");
            }
            case "shows":
                for (JsonElement e : data.getAsJsonArray("Shows")) {
                    JsonObject s = e.getAsJsonObject();
                    if (slug(str(s, "Title")).equals(a)) {
                        return html(200, str(s, "Title"), str(s, "Location") + ", " + str(s, "City") + ", " + str(s, "State"),
                                "From " + str(s, "StartDate").substring(0, 10) + " to " + str(s, "EndDate").substring(0, 10),
                                "Badges: " + s.getAsJsonArray("Badges").toString().replaceAll("[\\[\\]\"]", "").replaceAll(",+", ", "));
                    }
                }
                return html(404, "Show", "No such show.");
            case "directions":
                return html(200, "Directions", "Directions to " + q.get("to") + ".");
            case "market": {
                for (JsonElement e : data.getAsJsonArray("Listings")) {
                    JsonObject l = e.getAsJsonObject();
                    if (str(l, "ItemID").equals(b)) {
                        JsonObject price = l.has("BuyItNowPrice") ? l.getAsJsonObject("BuyItNowPrice") : l.getAsJsonObject("CurrentBidPrice");
                        return html(200, "Listing " + b, str(l, "Description"), str(price, "Title") + " " + str(price, "Price"), "Time left: " + str(l, "TimeLeft"));
                    }
                }
                return html(404, "Listing " + b, "No such listing.");
            }
            case "join": {
                List<String> lines = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("MembershipPlans")) {
                    JsonObject plan = e.getAsJsonObject();
                    lines.add(str(plan, "Name") + ": " + str(plan, "Price") + ", " + plan.get("Vouchers").getAsInt() + " grading voucher(s)");
                }
                return html(200, "Join the collectors club", lines.toArray(new String[0]));
            }
            case "quarterly-special": {
                JsonObject special = data.getAsJsonObject("QuarterlySpecial");
                LocalDate today = LocalDate.now(), end = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 3);
                return html(200, str(special, "Title"), str(special, "Offer"),
                        "Ends " + end.withDayOfMonth(end.lengthOfMonth()).format(US_DATE) + ".");
            }
            default:
                return html(404, "Not found", "Nothing at /" + String.join("/", p));
        }
    }

    private static Reply html(int status, String title, String... lines) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title)).append("</h1>\n");
        for (String line : lines) sb.append("<p>").append(escape(line)).append("</p>\n");
        return new Reply(status, "text/html; charset=utf-8", sb.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Images: uploaded profile photos as stored; otherwise a PNG drawn from the name, for names
     * the data knows (profile images, the banner image, order line images, listing pictures).
     */
    private Reply image(String[] p) {
        String name = p[p.length - 1];
        if (p[0].equals("images") && p.length == 3 && p[1].equals("profile")) {
            if (uploads.containsKey(name)) return new Reply(200, "image/jpeg", uploads.get(name));
            for (JsonElement u : users()) {
                if (name.equals(str(u.getAsJsonObject().getAsJsonObject("Profile"), "ProfileImage"))) return new Reply(200, "image/png", png(160, 160, name));
            }
        } else if (p[0].equals("images") && p.length == 3 && p[1].equals("banner")) {
            if (data.get("Firebase").toString().contains("images/banner/" + name + "\"")) return new Reply(200, "image/png", png(640, 200, name));
        } else if (p[0].equals("images") && p.length == 2) {
            String stem = name.toLowerCase(Locale.US).replaceAll("(_max|_small|_large)?\\.[a-z]+$", "");
            int width = name.toLowerCase(Locale.US).contains("_small") ? 160 : name.toLowerCase(Locale.US).contains("_large") ? 640 : 1000;
            for (JsonElement u : users()) {
                for (JsonElement o : u.getAsJsonObject().getAsJsonArray("Orders")) {
                    for (JsonElement l : o.getAsJsonObject().getAsJsonArray("Lines")) {
                        JsonArray images = l.getAsJsonObject().getAsJsonArray("Images");
                        if (images != null && images.toString().toLowerCase(Locale.US).contains("images/" + stem + "_max.")) {
                            return new Reply(200, "image/png", png(width, width * 3 / 4, stem));
                        }
                    }
                }
            }
        } else if (p[0].equals("market") && (p.length == 4 || p.length == 5)) {
            String id = p.length == 4 ? p[2] : p[4];
            for (JsonElement e : data.getAsJsonArray("Listings")) {
                if (str(e.getAsJsonObject(), "ItemID").equals(id)) return new Reply(200, "image/png", p.length == 4 ? png(140, 140, id) : png(600, 600, id));
            }
        }
        return new Reply(404, "text/plain; charset=utf-8", ("No image " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A plain RGB PNG: a colour from the name's hash with a lighter disc in the middle. */
    static byte[] png(int w, int h, String seed) {
        int hash = seed.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        byte[] raw = new byte[h * (1 + w * 3)];
        int radius = Math.min(w, h) / 3, i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - h / 2;
                boolean disc = dx * dx + dy * dy < radius * radius;
                raw[i++] = (byte) (disc ? 255 - r / 2 : r);
                raw[i++] = (byte) (disc ? 255 - g / 2 : g);
                raw[i++] = (byte) (disc ? 255 - b / 2 : b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", idat.toByteArray());
            chunk(d, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] content) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        d.writeInt(content.length);
        d.write(t);
        d.write(content);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- invoice PDF

    /** The order's invoice: customer, order, one line per item with the service fee, and the total. */
    private byte[] invoice(JsonObject user, JsonObject order) {
        JsonObject profile = user.getAsJsonObject("Profile");
        String service = str(order, "Service");
        BigDecimal fee = new BigDecimal(data.getAsJsonObject("ServiceFees").get(service).getAsString());
        List<String> lines = new ArrayList<>();
        lines.add("INVOICE - order " + str(order, "OrderNo"));
        lines.add("");
        lines.add("Customer: " + str(profile, "Name") + " (customer no. " + str(profile, "CustomerNo") + ")");
        lines.add("Submission: " + str(order, "SubmissionNo"));
        lines.add("Received: " + received(order).format(US_DATE) + "    Shipped: " + shipped(order));
        lines.add("Service: " + service + " at $" + fee + " per item");
        lines.add("");
        JsonArray items = order.getAsJsonArray("Lines");
        for (JsonElement e : items) {
            JsonObject l = e.getAsJsonObject();
            lines.add("Line " + l.get("LineNo").getAsInt() + " item " + l.get("ItemNo").getAsInt() + ": " + lineText(l) + "    $" + fee);
        }
        lines.add("");
        lines.add("Items: " + items.size() + "    Total: $" + fee.multiply(BigDecimal.valueOf(items.size())));
        return pdf(lines);
    }

    /** A one-page PDF with the given text lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 11 Tf\n14 TL\n50 790 Td\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();   // ASCII only, so characters are bytes
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
