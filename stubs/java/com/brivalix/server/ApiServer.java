// Stands in for the app's backend API (RestApi.kt, the chapter downloads and the bank page): an in-memory server
// on a free loopback port, built on the JDK's HttpServer and Gson.
package com.brivalix.server;

import com.brivalix.crypto.VavDecipher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.crypto.Cipher;

public class ApiServer {
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** The lowest app version check_version accepts. */
    public volatile String minVersion = "1.0";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, Pending> codes = new HashMap<>();
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<String, int[]> promotions = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Long> coupons = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final Map<String, GiftCode> giftCodes = new LinkedHashMap<>();
    private final Map<String, Discount> discounts = new HashMap<>();
    private final Map<String, Long> prices = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();

    static class User {
        int id;
        String email = "", password = "", cellphone = "", firstname = "", lastname = "", picture, firebaseToken;
        long credit;
        boolean phoneConfirmed;
        final Set<Integer> owned = new HashSet<>(), wished = new HashSet<>();
    }

    static class Book {
        int id;
        String title, genre, compiler, voiceActor, producer, translator, cover;
        long price, undiscounted;
        boolean comingSoon;
        int[] similar;
        final List<Chapter> chapters = new ArrayList<>();
        final Map<Integer, int[]> rates = new HashMap<>();
        byte[] sample;
    }

    static class Chapter {
        int id, index, duration;
        String uuid, caption;
        byte[] sealed;
    }

    static class Comment {
        int id, target, userId;
        String body;
        long timestamp;
    }

    static class Pending {
        int userId;
        String code;
    }

    static class GiftCode {
        int id, bookId, buyerId, receiverId;
    }

    static class Discount {
        int bookId, percent, userId;
    }

    /** A bank order. The bank never pays here; only a test may set {@code paid}. */
    public static class Order {
        public final int id;
        final int userId, bookId;
        final String kind;
        public final long amount;
        public volatile boolean paid;
        boolean done;

        Order(int id, int userId, int bookId, String kind, long amount) {
            this.id = id;
            this.userId = userId;
            this.bookId = bookId;
            this.kind = kind;
            this.amount = amount;
        }
    }

    static class Fail extends RuntimeException {
        final int status;
        final Object body;

        Fail(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private ApiServer() throws IOException {
        seed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }


    /** Forgets every change and goes back to the seed data, as at start. */
    public synchronized void reset() {
        nextId = 100;
        for (Map<?, ?> m : Arrays.asList(users, accessTokens, refreshTokens, codes, books, promotions, coupons, giftCodes,
                discounts, prices, media)) m.clear();
        comments.clear();
        usedCoupons.clear();
        orders.clear();
        seed();
    }

    /** The last code sent to this cellphone by SMS, or null. */
    public synchronized String lastCode(String cellphone) {
        Pending p = codes.get(cellphone);
        return p == null ? null : p.code;
    }

    /** Every access token issued so far stops working; refresh tokens still do. */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    public synchronized Order lastOrder() {
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    public synchronized String firebaseToken(int userId) {
        return users.get(userId).firebaseToken;
    }


    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            byte[] in = readAll(ex.getRequestBody());
            synchronized (this) {
                body = route(ex, in);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = map("detail", String.valueOf(e));
        }
        Raw raw = body instanceof Raw ? (Raw) body
                : new Raw("application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.body);
        }
    }

    private Object route(HttpExchange ex, byte[] in) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        List<Integer> ids = new ArrayList<>();
        for (String s : path.split("/")) if (s.matches("\\d+")) ids.add(Integer.parseInt(s));
        String key = method + " " + path.replaceAll("(^|/)\\d+(?=/)", "$1#");

        if (key.startsWith("GET users/reset_password/")) return resetPassword(path.split("/")[2]);
        if (key.startsWith("GET image/")) return media(path.split("/")[1]);
        if (key.startsWith("PATCH users/#/")) return updateProfile(ex, ids.get(0), in);
        JsonObject body = in.length == 0 ? new JsonObject() : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (key) {
            case "GET check_version/": return map("accepted", compareVersions(q.getOrDefault("android_version", ""), minVersion) >= 0);
            case "POST o/token/": return oauthToken(body);
            case "POST users/login_with_email/": return loginWithEmail(body);
            case "POST users/": return registerWithEmail(body);
            case "POST users/register_with_cellphone/": return registerWithCellphone(body);
            case "POST users/login_with_cellphone/": return loginWithCellphone(body);
            case "POST users/send_code_again/": return sendCodeAgain(body);
            case "POST users/set_cellphone/": return setCellphone(me(ex), body);
            case "POST users/verify_cellphone/": return verifyCellphone(body);
            case "GET users/me/": return fullUser(me(ex));
            case "GET users/check_email/": return map("status", !me(ex).email.isEmpty());
            case "POST users/update_firebase_token/": me(ex).firebaseToken = str(body, "token"); return map("detail", "ok");
            case "GET users/#/": return publicUser(user(ids.get(0)));
            case "GET users/#/reviews/": return reviews(user(ids.get(0)), q);
            case "GET users/my_gifts/": return myGifts(me(ex));
            case "POST users/charge_credit/": return chargeCredit(me(ex), body);
            case "POST coupon/": return coupon(me(ex), body);
            case "POST gift_code/": return giftCode(me(ex), body);
            case "POST check_order/": return checkOrder(me(ex), body);
            case "GET book/": return bookList(optionalUser(ex), q, path);
            case "GET book/library/": return library(me(ex));
            case "GET book/genres/": return books.values().stream().map(b -> b.genre).distinct().collect(Collectors.toList());
            case "GET book/promotions/": return promotions();
            case "GET book/#/": return bookItem(book(ids.get(0)), optionalUser(ex));
            case "GET book/#/sample/": return sample(book(ids.get(0)));
            case "GET book/#/encrypted_chapter/#/": return encryptedChapter(me(ex), book(ids.get(0)), ids.get(1));
            case "POST book/#/purchase/": return purchase(me(ex), book(ids.get(0)), false);
            case "POST book/#/send_gift/": return purchase(me(ex), book(ids.get(0)), true);
            case "PUT book/#/rate/": return rate(me(ex), book(ids.get(0)), body);
            case "POST book/#/add_to_wish_list/": return wish(me(ex), book(ids.get(0)), true);
            case "DELETE book/#/remove_from_wish_list/": return wish(me(ex), book(ids.get(0)), false);
            case "GET comments/": return commentList(q, path);
            case "POST comments/": return addComment(me(ex), body);
            case "GET bank/": return new Raw("text/html; charset=utf-8", ("<html><body><h1>Bank</h1><p>Order "
                    + q.get("order_id") + ": online payment is not available here.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            default: throw new Fail(404, map("detail", "Not found."));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Fail fieldError(String field, String message) {
        return new Fail(400, map(field, Arrays.asList(message)));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    private Map<String, Object> page(List<?> all, Map<String, String> q, String path) throws IOException {
        int limit = Math.max(1, intParam(q, "limit", 10)), offset = Math.max(0, intParam(q, "offset", 0)), n = all.size();
        return map("count", n,
                "next", offset + limit < n ? link(path, q, offset + limit) : null,
                "previous", offset > 0 ? link(path, q, Math.max(0, offset - limit)) : null,
                "results", all.subList(Math.min(offset, n), Math.min(offset + limit, n)));
    }

    private String link(String path, Map<String, String> q, int offset) throws IOException {
        Map<String, String> p = new LinkedHashMap<>(q);
        p.put("offset", String.valueOf(offset));
        StringBuilder s = new StringBuilder(baseUrl()).append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : p.entrySet()) {
            s.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            sep = '&';
        }
        return s.toString();
    }

    private String randomCode(int length, String alphabet) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    // ---- users and tokens

    private User optionalUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Integer id = accessTokens.get(auth.substring(7).trim());
        return id == null ? null : users.get(id);
    }

    private User me(HttpExchange ex) {
        User u = optionalUser(ex);
        if (u == null) throw new Fail(401, map("detail", "Authentication credentials were not provided or have expired."));
        return u;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, map("detail", "Not found."));
        return u;
    }

    private User userBy(String field, String value) {
        for (User u : users.values())
            if (!value.isEmpty() && value.equalsIgnoreCase("email".equals(field) ? u.email : u.cellphone)) return u;
        return null;
    }

    private Map<String, Object> publicUser(User u) {
        return map("id", String.valueOf(u.id), "email", "", "credit", 0, "firstname", u.firstname, "lastname", u.lastname,
                "profile_picture", u.picture);
    }

    private Map<String, Object> fullUser(User u) {
        Map<String, Object> m = publicUser(u);
        m.put("email", u.email);
        m.put("credit", u.credit);
        return m;
    }

    private Map<String, Object> token(User u) {
        String access = randomCode(30, "0123456789abcdef"), refresh = randomCode(30, "0123456789abcdef");
        accessTokens.put(access, u.id);
        refreshTokens.put(refresh, u.id);
        return map("access_token", access, "expires_in", 36000, "refresh_token", refresh, "token_type", "Bearer",
                "scope", "read write", "confirmed", u.phoneConfirmed);
    }

    private Object oauthToken(JsonObject in) {
        boolean clientOk = CLIENT_ID.equals(str(in, "client_id")) && CLIENT_SECRET.equals(str(in, "client_secret"));
        if ("refresh_token".equals(str(in, "grant_type"))) {
            // 400, not 401: the app's authenticator would answer a 401 here with another refresh.
            Integer id = refreshTokens.remove(str(in, "refresh_token"));
            if (!clientOk || id == null) throw new Fail(400, map("error", "invalid_grant"));
            return token(users.get(id));
        }
        User u = userBy("email", str(in, "username"));
        if (!clientOk || !"password".equals(str(in, "grant_type")) || u == null || !u.password.equals(str(in, "password")))
            throw new Fail(401, map("error", "invalid_grant"));
        return token(u);
    }

    private Object loginWithEmail(JsonObject in) {
        User u = userBy("email", str(in, "email"));
        if (u == null || !u.password.equals(str(in, "password"))) throw new Fail(401, map("detail", "Invalid email or password."));
        return token(u);
    }

    private Object registerWithEmail(JsonObject in) {
        String email = str(in, "email"), password = str(in, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fieldError("email", "Enter a valid email address.");
        if (userBy("email", email) != null) throw fieldError("email", "A user with this email already exists.");
        if (password.length() < 6) throw fieldError("password", "Ensure this field has at least 6 characters.");
        User u = addUser(str(in, "firstname"), str(in, "lastname"), 0);
        u.email = email;
        u.password = password;
        return fullUser(u);
    }

    private Object registerWithCellphone(JsonObject in) {
        String phone = str(in, "cellphone");
        if (!phone.matches("\\d{10}")) throw fieldError("cellphone", "Enter a valid cellphone.");
        if (userBy("cellphone", phone) != null) throw fieldError("cellphone", "A user with this cellphone already exists.");
        User u = addUser(str(in, "firstname"), str(in, "lastname"), 0);
        u.cellphone = phone;
        sendCode(phone, u.id);
        return fullUser(u);
    }

    private Object loginWithCellphone(JsonObject in) {
        String phone = str(in, "cellphone");
        User u = userBy("cellphone", phone);
        if (u == null) throw new Fail(404, map("detail", "No user with this cellphone."));
        return sendCode(phone, u.id);
    }

    private Object sendCodeAgain(JsonObject in) {
        String phone = str(in, "cellphone");
        Pending p = codes.get(phone);
        User u = userBy("cellphone", phone);
        if (p == null && u == null) throw new Fail(404, map("detail", "No user with this cellphone."));
        return sendCode(phone, p != null ? p.userId : u.id);
    }

    private Object setCellphone(User me, JsonObject in) {
        String phone = str(in, "cellphone");
        if (!phone.matches("\\d{10}")) throw fieldError("cellphone", "Enter a valid cellphone.");
        User other = userBy("cellphone", phone);
        if (other != null && other != me) throw fieldError("cellphone", "A user with this cellphone already exists.");
        return sendCode(phone, me.id);
    }

    /**
     * No SMS is sent here, unlike the real service, which texts the code to the phone. The code is
     * only stored under the phone number, replacing any earlier one, where lastCode and
     * verifyCellphone read it.
     */
    private Object sendCode(String phone, int userId) {
        Pending p = new Pending();
        p.userId = userId;
        p.code = String.format("%05d", random.nextInt(100000));
        codes.put(phone, p);
        return map("detail", "Code sent.");
    }

    private Object verifyCellphone(JsonObject in) {
        String phone = str(in, "cellphone");
        Pending p = codes.get(phone);
        if (p == null || !p.code.equals(str(in, "code"))) throw new Fail(401, map("detail", "Invalid code."));
        codes.remove(phone);
        User u = users.get(p.userId);
        u.cellphone = phone;
        u.phoneConfirmed = true;
        return token(u);
    }

    /**
     * No e-mail is sent here, although the reply says one was. The only check made is that some
     * user has this address.
     */
    private Object resetPassword(String email) {
        if (userBy("email", email) == null) throw fieldError("email", "No user with this email.");
        return map("detail", "Password reset e-mail has been sent.");
    }

    private Object updateProfile(HttpExchange ex, int id, byte[] in) {
        User u = me(ex);
        if (u.id != id) throw new Fail(403, map("detail", "You can only change your own profile."));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null ? null : type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        if (boundary == null || boundary.equals(type)) throw new Fail(400, map("detail", "Multipart body expected."));
        String all = new String(in, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split), content = part.substring(split + 4).replaceFirst("\r\n$", "");
            String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name.equals("firstname")) u.firstname = new String(bytes, StandardCharsets.UTF_8);
            else if (name.equals("lastname")) u.lastname = new String(bytes, StandardCharsets.UTF_8);
            else if (name.equals("profile_picture_image") && bytes.length > 0) {
                String file = "avatar-" + u.id + "-" + nextId++;
                media.put(file, bytes);
                u.picture = file;
            }
        }
        return fullUser(u);
    }

    private Object media(String file) {
        byte[] bytes = media.get(file);
        if (bytes == null) throw new Fail(404, map("detail", "Not found."));
        return new Raw("image/jpeg", bytes);
    }

    // ---- catalogue

    private Book book(int id) {
        Book b = books.get(id);
        if (b == null) throw new Fail(404, map("detail", "Not found."));
        return b;
    }

    private long priceFor(User u, Book b) {
        return u == null ? b.price : prices.getOrDefault(u.id + ":" + b.id, b.price);
    }

    private double averageRate(Book b) {
        return b.rates.values().stream().filter(r -> r[0] > 0).mapToInt(r -> r[0]).average().orElse(0);
    }

    private long rateCount(Book b) {
        return b.rates.values().stream().filter(r -> r[0] > 0).count();
    }

    private Map<String, Object> slide(Book b) {
        return map("id", b.id, "title", b.title, "compiler", b.compiler, "voice_actor", b.voiceActor, "cover_image", b.cover,
                "coming_soon", b.comingSoon, "average_rate", averageRate(b), "rate_count", rateCount(b));
    }

    private Map<String, Object> bookItem(Book b, User u) {
        boolean owned = u != null && u.owned.contains(b.id);
        int[] mine = u == null ? null : b.rates.get(u.id);
        List<Object> chapters = new ArrayList<>();
        if (owned || b.price == 0) for (Chapter c : b.chapters)
            chapters.add(map("uuid", c.uuid, "id", c.id, "caption", c.caption, "size", c.sealed.length, "index", c.index,
                    "duration", c.duration, "book_id", b.id));
        Map<String, Object> m = slide(b);
        m.putAll(map("producer", b.producer, "translator", b.translator,
                "description", b.title + ", compiled by " + b.compiler + " and read by " + b.voiceActor + ".",
                "price", priceFor(u, b), "undiscounted_price", b.undiscounted,
                "size", b.chapters.stream().mapToLong(c -> c.sealed.length).sum(),
                "duration", b.chapters.stream().mapToInt(c -> c.duration).sum(),
                "wished", u != null && u.wished.contains(b.id), "has_sample", b.sample != null, "owned", owned,
                "is_free", b.price == 0, "has_comment", comments.stream().anyMatch(c -> c.target == b.id),
                "my_rate", map("book", mine == null ? 0 : mine[0], "voice", mine == null ? 0 : mine[1]),
                "similar_books", Arrays.stream(b.similar).mapToObj(i -> slide(books.get(i))).collect(Collectors.toList()),
                "chapters", chapters));
        return m;
    }

    private Object bookList(User u, Map<String, String> q, String path) throws IOException {
        boolean wished = "true".equalsIgnoreCase(q.get("wished")), owned = "true".equalsIgnoreCase(q.get("owned"));
        if ((wished || owned) && u == null) throw new Fail(401, map("detail", "Authentication credentials were not provided."));
        String genre = q.getOrDefault("genres", ""), search = q.getOrDefault("search", "").toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Book b : books.values()) {
            if (!genre.isEmpty() && !genre.equals(b.genre)) continue;
            if (wished && !u.wished.contains(b.id) || owned && !u.owned.contains(b.id)) continue;
            if (!search.isEmpty() && !(b.title + " " + b.compiler + " " + b.voiceActor).toLowerCase().contains(search)) continue;
            list.add(slide(b));
        }
        return page(list, q, path);
    }

    private Object library(User u) {
        return books.values().stream().filter(b -> u.owned.contains(b.id)).map(b -> bookItem(b, u)).collect(Collectors.toList());
    }

    private Object promotions() {
        List<Object> sliders = new ArrayList<>();
        promotions.forEach((title, ids) -> sliders.add(map("title", title,
                "items", Arrays.stream(ids).mapToObj(i -> slide(books.get(i))).collect(Collectors.toList()))));
        return sliders;
    }

    private Object sample(Book b) {
        if (b.sample == null) throw new Fail(404, map("detail", "This book has no sample."));
        return new Raw("audio/wav", b.sample);
    }

    private Object encryptedChapter(User u, Book b, int chapterId) {
        if (!u.owned.contains(b.id) && b.price != 0) throw new Fail(403, map("detail", "You don't own this book."));
        Chapter c = b.chapters.stream().filter(x -> x.id == chapterId).findFirst()
                .orElseThrow(() -> new Fail(404, map("detail", "Not found.")));
        return new Raw("application/octet-stream", c.sealed);
    }

    private Object wish(User u, Book b, boolean add) {
        if (add) u.wished.add(b.id);
        else u.wished.remove(b.id);
        return map("wished", add);
    }

    // ---- comments, ratings and reviews

    private Map<String, Object> commentJson(Comment c) {
        return map("id", c.id, "body", c.body, "target", c.target, "timestamp", c.timestamp, "user", publicUser(users.get(c.userId)));
    }

    private Object commentList(Map<String, String> q, String path) throws IOException {
        int target = intParam(q, "target", -1);
        return page(comments.stream().filter(c -> target < 0 || c.target == target)
                .sorted(Comparator.comparingLong((Comment c) -> c.timestamp).thenComparingInt(c -> c.id).reversed())
                .map(this::commentJson).collect(Collectors.toList()), q, path);
    }

    private Object addComment(User u, JsonObject in) {
        Book b = book(in.has("target") ? in.get("target").getAsInt() : -1);
        String body = str(in, "body");
        if (body.isEmpty()) throw fieldError("body", "This field may not be blank.");
        return commentJson(addComment(u.id, b.id, body, System.currentTimeMillis()));
    }

    private Comment addComment(int userId, int bookId, String body, long timestamp) {
        Comment c = new Comment();
        c.id = nextId++;
        c.userId = userId;
        c.target = bookId;
        c.body = body;
        c.timestamp = timestamp;
        comments.add(c);
        return c;
    }

    private Object rate(User u, Book b, JsonObject in) {
        int rate = in.has("rate") ? in.get("rate").getAsInt() : 0, type = in.has("rate_type") ? in.get("rate_type").getAsInt() : 0;
        if (rate < 1 || rate > 5 || type < 1 || type > 2) throw fieldError("rate", "Rate 1 to 5, rate_type 1 (book) or 2 (voice).");
        b.rates.computeIfAbsent(u.id, k -> new int[2])[type - 1] = rate;
        return map("average_rate", averageRate(b), "rate_count", rateCount(b));
    }

    private Object reviews(User u, Map<String, String> q) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Book b : books.values()) {
            List<String> said = comments.stream().filter(c -> c.userId == u.id && c.target == b.id).map(c -> c.body).collect(Collectors.toList());
            int[] r = b.rates.getOrDefault(u.id, new int[2]);
            if (!said.isEmpty() || r[0] > 0 || r[1] > 0)
                list.add(map("title", b.title, "comments", said, "book_id", b.id, "cover_image", b.cover, "book_rate", r[0], "voice_rate", r[1]));
        }
        return page(list, q, "users/" + u.id + "/reviews/");
    }

    // ---- money

    private Object purchase(User u, Book b, boolean gift) {
        if (!gift && u.owned.contains(b.id)) throw new Fail(400, map("detail", "You already own this book."));
        long price = priceFor(u, b);
        if (u.credit < price) return bankOrder(u, b.id, gift ? "gift" : "book", price);
        u.credit -= price;
        if (!gift) {
            u.owned.add(b.id);
            return map("status", "book purchased");
        }
        String code = randomCode(8, CODE_LETTERS);
        addGiftCode(code, b.id, u.id);
        return map("status", "book purchased", "gift_code", code);
    }

    private GiftCode addGiftCode(String code, int bookId, int buyerId) {
        GiftCode g = new GiftCode();
        g.id = nextId++;
        g.bookId = bookId;
        g.buyerId = buyerId;
        giftCodes.put(code, g);
        return g;
    }

    private Object bankOrder(User u, int bookId, String kind, long amount) {
        Order o = new Order(orders.size() + 1, u.id, bookId, kind, amount);
        orders.add(o);
        return map("url", baseUrl() + "bank/?order_id=" + o.id, "order_id", o.id);
    }

    private Object chargeCredit(User u, JsonObject in) {
        long amount = in.has("price") ? in.get("price").getAsLong() : 0;
        if (amount <= 0) throw fieldError("price", "Enter a positive amount.");
        return bankOrder(u, 0, "charge", amount);
    }

    private Object checkOrder(User u, JsonObject in) {
        int id = in.has("order_id") ? in.get("order_id").getAsInt() : 0;
        Order o = id < 1 || id > orders.size() ? null : orders.get(id - 1);
        if (o == null || o.userId != u.id) throw new Fail(404, map("detail", "No such order."));
        if (o.paid && !o.done) {
            o.done = true;
            if (o.kind.equals("book")) u.owned.add(o.bookId);
            else if (o.kind.equals("gift")) addGiftCode(randomCode(8, CODE_LETTERS), o.bookId, u.id);
            else u.credit += o.amount;
        }
        return map("order_id", o.id, "completed", o.paid);
    }

    private Object coupon(User u, JsonObject in) {
        String code = str(in, "code").toUpperCase();
        Long credit = coupons.get(code);
        if (credit == null) throw new Fail(404, map("detail", "Invalid coupon."));
        if (!usedCoupons.add(code + ":" + u.id)) throw new Fail(409, map("detail", "This coupon has been used."));
        u.credit += credit;
        return map("data", map("credit", u.credit));
    }

    private Object giftCode(User u, JsonObject in) {
        String code = str(in, "code").toUpperCase();
        Integer forBook = in.has("bookId") && !in.get("bookId").isJsonNull() ? in.get("bookId").getAsInt() : null;
        GiftCode g = giftCodes.get(code);
        if (g != null) {
            if (g.receiverId != 0) throw new Fail(409, map("detail", "This code has been used."));
            if (u.owned.contains(g.bookId)) throw new Fail(400, map("detail", "You already own this book."));
            g.receiverId = u.id;
            u.owned.add(g.bookId);
            return map("data", map("book_id", g.bookId));
        }
        Discount d = discounts.get(code);
        if (d == null) throw new Fail(404, map("detail", "Invalid code."));
        if (d.userId != 0) throw new Fail(409, map("detail", "This code has been used."));
        if (forBook == null) throw new Fail(400, map("detail", "A discount code is used on the purchase page."));
        if (forBook == d.bookId) {
            d.userId = u.id;
            prices.put(u.id + ":" + d.bookId, books.get(d.bookId).price * (100 - d.percent) / 100);
        }
        return map("data", map("book_id", d.bookId, "percent", d.percent));
    }

    private Object myGifts(User u) {
        List<Object> list = new ArrayList<>();
        giftCodes.forEach((code, g) -> {
            if (g.buyerId == u.id) list.add(map("id", g.id, "gift_code", code, "recieved", g.receiverId != 0,
                    "book_name", books.get(g.bookId).title, "book_id", String.valueOf(g.bookId), "book_cover", books.get(g.bookId).cover));
        });
        return list;
    }

    // ---- seed

    private User addUser(String firstname, String lastname, long credit) {
        User u = new User();
        u.id = users.size() + 1;
        u.firstname = firstname;
        u.lastname = lastname;
        u.credit = credit;
        users.put(u.id, u);
        return u;
    }

    public synchronized void addBook(int id, String title, String genre, String compiler, String voiceActor, String translator,
                         long price, long undiscounted, int chapters, int... similar) {
        Book b = new Book();
        b.id = id;
        b.title = title;
        b.genre = genre;
        b.compiler = compiler;
        b.voiceActor = voiceActor;
        b.producer = "Brivalix Studio";
        b.translator = translator;
        b.cover = "cover-" + id;
        b.price = price;
        b.undiscounted = undiscounted;
        b.comingSoon = chapters == 0;
        b.similar = similar;
        for (int i = 1; i <= chapters; i++) {
            Chapter c = new Chapter();
            c.id = id * 10 + i;
            c.index = i;
            c.uuid = UUID.randomUUID().toString();
            c.caption = "Chapter " + i;
            c.duration = 3;
            c.sealed = seal(tone(220 * (i + 1), c.duration));
            b.chapters.add(c);
        }
        if (chapters > 0) b.sample = tone(330, 2);
        books.put(id, b);
    }

    /** The chapter file format VavDecipher reads: a random IV, then the audio encrypted under it. */
    private byte[] seal(byte[] audio) {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        try {
            return ByteBuffer.allocate(16 + audio.length).put(iv).put(VavDecipher.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(audio)).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A WAV file: a sine tone, 8 kHz mono 16-bit PCM. */
    static byte[] tone(double hz, int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
        return b.array();
    }

    private void seed() {
        addBook(1, "The Quiet Orchard", "Novel", "Laleh Farahani", "Kian Moradi", null, 150000, 150000, 3, 2, 6);
        addBook(2, "Rivers of Memory", "Novel", "Darius Kaveh", "Mina Sadeghi", null, 200000, 200000, 2, 1, 3);
        addBook(3, "A Short History of Stars", "Science", "Parisa Nouri", "Arash Tehrani", "Babak Rostami", 120000, 150000, 3, 2, 5);
        addBook(4, "Tales for the Night", "Children", "Sima Jafari", "Nazanin Akbari", null, 0, 0, 2, 1);
        addBook(5, "Mountains Within", "Poetry", "Kamran Shafiei", "Leila Hosseini", null, 90000, 90000, 0, 3);
        addBook(6, "Letters from the Coast", "Biography", "Farid Amini", "Roya Karimi", null, 250000, 250000, 2, 1, 2);
        promotions.put("New releases", new int[]{6, 5, 3});
        promotions.put("Best sellers", new int[]{1, 2, 4});

        User sara = addUser("Sara", "Ahmadi", 500000);
        sara.email = "sara@example.com";
        sara.password = "secret123";
        sara.cellphone = "9121234567";
        sara.phoneConfirmed = true;
        sara.owned.add(1);
        sara.wished.add(2);
        User reza = addUser("Reza", "Karimi", 50000);
        reza.email = "reza@example.com";
        reza.password = "secret456";
        User ali = addUser("Ali", "Rahimi", 0);
        ali.cellphone = "9351234567";
        ali.phoneConfirmed = true;

        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        addComment(sara.id, 1, "A calm and beautiful reading.", now - 2 * day);
        addComment(ali.id, 1, "The narrator's voice is wonderful.", now - day);
        books.get(1).rates.put(sara.id, new int[]{4, 5});
        books.get(1).rates.put(ali.id, new int[]{5, 4});
        books.get(3).rates.put(ali.id, new int[]{3, 4});

        coupons.put("WELCOME", 200000L);
        coupons.put("SPRING", 100000L);
        addGiftCode("GIFTB3", 3, sara.id);
        addGiftCode("GIFTB2", 2, sara.id).receiverId = reza.id;
        reza.owned.add(2);
        discountSeed("OFF30B2", 2, 30, 0);
        discountSeed("FREEB3", 3, 100, 0);
        discountSeed("USEDB6", 6, 20, ali.id);
    }

    private void discountSeed(String code, int bookId, int percent, int userId) {
        Discount d = new Discount();
        d.bookId = bookId;
        d.percent = percent;
        d.userId = userId;
        discounts.put(code, d);
    }
}
