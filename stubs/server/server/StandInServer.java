/*
 * Stand-in for the bookstore's servers (www.bookhub.example, bookhub.example, <host>.bookhub.example,
 * <prefix>.pagehall.example): not part of the app. A plain JDK HTTP server that answers every service
 * the app calls, by path, with in-memory state started from the seed data in stubs/server/seed.json:
 * users and passwords, SMS codes (written to its log in place of an SMS gateway), phone binding,
 * nicknames, gold and rewards, the catalog, favourites, chapter and book purchases, progress sync,
 * book keys and book files (with HTTP Range). Its SmsForBaiDu answers are a billing stand-in's: orders
 * stay unpaid. The app is pointed at it with the system property pelverix.server.
 *
 * Run on its own:  java -cp <test classpath> server.StandInServer [port] [seed.json]
 * In tests:        StandInServer s = new StandInServer(); int port = s.start(0); ... s.stop();
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelverix.model.AdvertLocation;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.CloundInfo;
import com.pelverix.model.Comments;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.NewKeyModel;
import com.pelverix.model.OnLineBatchChapterConfig;
import com.pelverix.model.OnLineBuyResult;
import com.pelverix.model.OnLineChapterContent;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.model.Rank;
import com.pelverix.model.Result;
import com.pelverix.model.Special;
import com.pelverix.model.UpdateProgressParam;
import com.pelverix.model.User;
import com.pelverix.model.XPathModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {

    /** Seed data, relative to the module directory (the working directory of mvn and of the tests). */
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** Rows per page: the app asks for a next page only after a full one (BookListActivity, 25). */
    private static final int PAGE_SIZE = 25;

    /** Last SMS code sent to each phone, shared by every instance (the tests read it). */
    private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final JsonObject seed;

    private final List<Book> books = new ArrayList<>();
    private final Map<String, JsonObject> bookExtras = new HashMap<>();
    private final Map<String, List<OnLineChapterInfo>> chapters = new HashMap<>();
    private final Map<String, String> chapterTexts = new HashMap<>();
    /** Chapters edited after the start: id to the time of the edit. */
    private final Map<String, Long> chapterEdits = new HashMap<>();
    private final Map<String, String> bookKeys = new HashMap<>();
    /** Files under /GoodBooks/ by path: book files, made at start. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final List<Member> members = new ArrayList<>();
    private final Set<String> verifiedPhones = new LinkedHashSet<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Map<String, String>> smsOrders = new LinkedHashMap<>();
    /** Alipay trades the billing side has notified: order id to trade_status. */
    private final Map<String, String> alipayTrades = new HashMap<>();
    private int nextUserId = 20001;
    private int nextOrderId = 1;

    private HttpServer http;
    private ExecutorService executor;
    private int port;

    /** A user account as the server keeps it. */
    static class Member {
        String userID, userName, password, nickName, tel, iconUrl, email;
        float gold;
        final Set<String> tickets = new LinkedHashSet<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> boughtBooks = new LinkedHashSet<>();
        final Map<String, Set<String>> boughtChapters = new HashMap<>();
        /** reward product id (or kind) -> day it was given */
        final Map<String, String> rewards = new HashMap<>();
        final Map<String, UpdateProgressParam> progress = new LinkedHashMap<>();
        final Map<String, Long> progressTimes = new HashMap<>();

        Set<String> bought(String bookId) {
            Set<String> s = boughtChapters.get(bookId);
            if (s == null) {
                s = new LinkedHashSet<>();
                boughtChapters.put(bookId, s);
            }
            return s;
        }

        User toUser() {
            User u = new User();
            u.setUserID(userID);
            u.setNickName(nickName);
            u.setUserIconURL(iconUrl);
            u.setTel(tel);
            u.setAndroidGoldNum(gold);
            return u;
        }
    }

    public StandInServer() throws IOException {
        this(new File(DEFAULT_SEED));
    }

    public StandInServer(File seedFile) throws IOException {
        this.seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        loadSeed();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = args.length > 1 ? new StandInServer(new File(args[1])) : new StandInServer();
        server.start(port);
        System.out.println("StandInServer on http://127.0.0.1:" + server.getPort()
                + "  (run the app with -Dpelverix.server=http://127.0.0.1:" + server.getPort() + ")");
    }

    // ------------------------------------------------------------------ start, stop, log

    /** Listens on the loopback address; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        this.port = http.getAddress().getPort();
        log("started on port " + this.port);
        return this.port;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** "http://127.0.0.1:PORT", the value for the system property pelverix.server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The last SMS code "sent" to the phone, or null. */
    public static String lastSmsCode(String phone) {
        return phone == null ? null : SMS_CODES.get(phone.trim());
    }

    /** Every line of the log so far: one per request ("METHOD path params"), and the SMS sent. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Paths of the requests so far, in order. */
    public List<String> getRequestPaths() {
        List<String> paths = new ArrayList<>();
        for (String line : getLog()) {
            String[] parts = line.split(" ");
            if (parts.length > 1 && (parts[0].equals("GET") || parts[0].equals("POST"))) {
                paths.add(parts[1]);
            }
        }
        return paths;
    }

    /**
     * The seed's online parameters of the analytics service (e.g. "CoinAct", the channel gold gift),
     * which the analytics stand-in's MobclickAgent.updateOnlineConfig loads.
     */
    public Map<String, String> getOnlineConfig() {
        return gson.fromJson(seed.get("onlineConfig"), new TypeToken<Map<String, String>>() {}.getType());
    }

    /** Gold balance of a user (by id, name or phone), or -1 if unknown. */
    public synchronized float goldOf(String user) {
        Member m = find(user);
        return m == null ? -1 : m.gold;
    }

    /** Adds a chapter at the end of a serial book (a new instalment), priced as its last one. */
    public synchronized void addChapter(String bookId, String text) {
        List<OnLineChapterInfo> list = chapters.get(bookId);
        int n = list.size();
        OnLineChapterInfo c = chapter(bookId + "_chapter_" + n, "第" + n + "章", n, 0, list.get(n - 1).getCoin());
        list.add(c);
        chapterTexts.put(c.getId(), c.getName() + "\n\n" + text);
    }

    /** Renames a chapter (an edit): a client that last updated before it is sent it as a replace. */
    public synchronized void renameChapter(String bookId, String chapterId, String name) {
        for (OnLineChapterInfo c : chapters.get(bookId)) {
            if (c.getId().equals(chapterId)) {
                c.setName(name);
                chapterEdits.put(chapterId, System.currentTimeMillis());
            }
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[StandInServer] " + line);
    }

    // ------------------------------------------------------------------ seed

    private void loadSeed() {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            Member m = new Member();
            m.userID = str(o, "userID");
            m.userName = str(o, "userName");
            m.password = str(o, "password");
            m.nickName = str(o, "nickName");
            m.tel = str(o, "tel");
            m.gold = o.has("androidGoldNum") ? o.get("androidGoldNum").getAsFloat() : 0;
            if (o.has("favorites")) {
                for (JsonElement f : o.getAsJsonArray("favorites")) m.favorites.add(f.getAsString());
            }
            members.add(m);
        }
        for (JsonElement e : seed.getAsJsonArray("books")) {
            JsonObject o = e.getAsJsonObject();
            Book book = gson.fromJson(o, Book.class);
            books.add(book);
            bookExtras.put(book.getBookID(), o);
            bookKeys.put(book.getBookID(), makeKey(book.getBookID()));
            if (o.has("chapterPlan")) {
                makeChapters(book, o.getAsJsonObject("chapterPlan"));
            }
            if (o.has("text")) {
                byte[] file = BookFiles.make(book, o, bookKeys.get(book.getBookID()));
                files.put(book.getBookURL(), file);
                book.setBookSize(file.length);
            }
        }
    }

    /**
     * A serial book's chapters: a volume header (type 1), then free chapters, then paid ones; the
     * first chapter is the book's entry chapter (type 2), the one a download of the book fetches.
     * Chapter ids are "<bookID>_chapter_<n>": the app takes a bought-id file of 10 bytes or less
     * for empty, so one short id (["2002_3"]) would not count.
     */
    private void makeChapters(Book book, JsonObject plan) {
        List<OnLineChapterInfo> list = new ArrayList<>();
        int free = plan.get("free").getAsInt(), paid = plan.get("paid").getAsInt(), coin = plan.get("coin").getAsInt();
        String text = plan.get("text").getAsString();
        OnLineChapterInfo volume = chapter(book.getBookID() + "_chapter_0", "第一卷", 0, 1, 0);
        list.add(volume);
        for (int i = 1; i <= free + paid; i++) {
            OnLineChapterInfo c = chapter(book.getBookID() + "_chapter_" + i, "第" + i + "章", i, i == 1 ? 2 : 0, i > free ? coin : 0);
            list.add(c);
            chapterTexts.put(c.getId(), c.getName() + "\n\n" + text.replace("{n}", String.valueOf(i)));
        }
        chapters.put(book.getBookID(), list);
    }

    private OnLineChapterInfo chapter(String id, String name, int order, int type, int coin) {
        OnLineChapterInfo c = new OnLineChapterInfo();
        c.setId(id);
        c.setName(name);
        c.setOrder(order);
        c.setType(type);
        c.setCoin(coin);
        return c;
    }

    /** A book's key: 128 hex characters derived from its id. */
    private static String makeKey(String bookId) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            byte[] d1 = md.digest(("key1:" + bookId).getBytes(StandardCharsets.UTF_8));
            byte[] d2 = md.digest(("key2:" + bookId).getBytes(StandardCharsets.UTF_8));
            for (byte b : d1) sb.append(String.format("%02x", b));
            for (byte b : d2) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            log(ex.getRequestMethod() + " " + path + " " + p);
            String lower = path.toLowerCase(Locale.ROOT);
            String name = lower.substring(lower.lastIndexOf('/') + 1);
            if (name.endsWith(".aspx")) {
                name = name.substring(0, name.length() - 5);
                Object answer;
                synchronized (this) {
                    answer = lower.contains("/smsforbaidu/") ? billing(name, p) : service(name, p, baseOf(ex));
                }
                if (answer == null) {
                    send(ex, 404, "text/plain", "no such service".getBytes(StandardCharsets.UTF_8));
                } else if (answer instanceof byte[]) {
                    send(ex, 200, "image/png", (byte[]) answer);
                } else if (answer instanceof String) {
                    send(ex, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parseQuery(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private volatile int paceBytes;
    private volatile long paceMillis;

    /** Paces the book files written: bytesPerChunk bytes, then a pause (0 bytes: no pacing, the default). */
    public void setFilePace(int bytesPerChunk, long millisBetweenChunks) {
        paceBytes = bytesPerChunk;
        paceMillis = millisBetweenChunks;
    }

    private void sendFile(HttpExchange ex, int code, String type, byte[] body, boolean book) throws IOException {
        int chunk = paceBytes;
        if (!book || chunk <= 0) {
            send(ex, code, type, body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += chunk, java.util.concurrent.locks.LockSupport.parkNanos(paceMillis * 1000000L)) {
                out.write(body, i, Math.min(chunk, body.length - i));
                out.flush();
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Where the URLs handed out point: this server, as the client reached it. */
    private String baseOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + port;
        return "http://" + host + "/GoodBooks/";
    }

    /** Book files (with Range), and generated images for covers, adverts and captchas; the update apk. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        String rel = path.startsWith("/GoodBooks/") ? path.substring("/GoodBooks/".length()) : path.substring(1);
        byte[] data = files.get(rel);
        String lower = rel.toLowerCase(Locale.ROOT);
        String type = "application/octet-stream";
        if (data == null && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".pngx")
                || lower.endsWith(".jpgx"))) {
            // A missing image path is answered with a generated 60 by 80 PNG of one colour instead
            // of a 404. The colour comes from the path's hash, so each path keeps the same colour,
            // and no real picture is ever served.
            data = png(60, 80, 0x406080 + (rel.hashCode() & 0x3f3f3f));
            type = "image/png";
        } else if (data == null && lower.endsWith(".apk")) {
            // An .apk path answers a short text naming the path, sent with the Android package
            // content type; it is not an installable package.
            data = ("stand-in apk " + rel).getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        } else if (data == null && lower.equals("disclaimer.html")) {
            // The disclaimer page is fixed text built here and does not come from the seed.
            data = ("<html><head><meta charset=\"utf-8\"><title>云端书库免责声明</title></head><body>"
                    + "<h3>云端书库免责声明</h3><p>书库中的作品由作者、出版方和用户提供，版权归原作者所有。</p>"
                    + "<p>作品内容仅代表作者观点，与本应用无关。</p><p>如有侵权，请与我们联系，我们将及时处理。</p>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            log("range " + range + " of " + rel);
            String[] r = range.substring(6).split("-", -1);
            long start = r[0].isEmpty() ? 0 : Long.parseLong(r[0].trim());
            long end = r.length > 1 && !r[1].trim().isEmpty() ? Long.parseLong(r[1].trim()) : data.length - 1;
            end = Math.min(end, data.length - 1);
            if (start >= data.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            sendFile(ex, 206, type, part, files.containsKey(rel));
            return;
        }
        sendFile(ex, 200, type, data, files.containsKey(rel));
    }

    // ------------------------------------------------------------------ replies

    private static <T> Result<T> ok(T data) {
        return ok(data, null);
    }

    private static <T> Result<T> ok(T data, Map<String, String> extend) {
        Result<T> r = new Result<>();
        r.setStatus("0");
        r.setMessage("success");
        r.setReturnJSON(data);
        r.setExtendInfo(extend);
        return r;
    }

    private static Result<String> fail(String status, String message) {
        Result<String> r = new Result<>();
        r.setStatus(status);
        r.setMessage(message);
        return r;
    }

    private static final String NOT_LOGGED_IN = "用户名或密码错误,请重新登录";

    // ------------------------------------------------------------------ services

    private Object service(String name, Map<String, String> p, String base) {
        switch (name) {
            // ---- accounts
            case "jpegimage": {
                String code = String.valueOf(1000 + random.nextInt(9000));
                captchas.put(p.getOrDefault("deviceID", ""), code);
                log("CAPTCHA " + p.get("deviceID") + " " + code);
                // The captcha image is a plain light grey rectangle with no digits drawn on it.
                // The code is kept only in captchas under the device id and written to the log, so
                // it can be read from getLog but not from the picture.
                return png(80, 30, 0xdddddd);
            }
            case "registerforajax": return registerForAjax(p);
            case "validateuser": return loginAnswer(auth(p.get("BookStore_uID"), p.get("BookStore_pWD")));
            case "validateuserbytel": return loginAnswer(auth(p.get("tel"), p.get("password")));
            case "registerforopenid": return registerForOpenId(p);
            case "sendvalidcode": return sendValidCode(p.get("tel"));
            case "registerbytel": return registerByTel(p);
            case "validcodebydahan": return validCode(p);
            case "changepwd": return changePwd(p);
            case "modifyuser": return modifyUser(p);
            case "userrechargehistory": return reward(p);
            case "updateprogress": return updateProgress(p, base);
            case "getrechargestatusbyorderid": return alipayStatus(p.get("orderIDStr"));
            case "alipaynotify":
                // Any request to this path that carries out_trade_no records its trade_status,
                // with no signature or sender check. A later alipayStatus call answers "1" for
                // that order only when the recorded status is TRADE_SUCCESS.
                alipayTrades.put(p.get("out_trade_no"), p.get("trade_status"));
                return "success";
            case "getpurchasechaptersbyuserid":
            case "getboughtchapterids": return boughtChapterIds(p);
            // ---- catalog
            case "getbooklistbycategory": return page(byCategory(p), p, base);
            case "getbooklistbyspecial": return page(tagged("specials", p.get("seriesID")), p, base);
            case "getbooklistbyrank": return page(tagged("ranks", p.get("rankID")), p, base);
            case "getbooklistbyhottag": return page(tagged("tags", p.get("tagID")), p, base);
            case "getbooklistbyauthor": return page(byAuthor(p.get("author")), p, base);
            case "getbooklistbypartner": return page(byPartner(p.get("partnerID")), p, base);
            case "getbooklistbyids": return ok(views(byIds(p.get("bookIDs")), base));
            case "searchbooks": return page(byKeyword(p.get("keyWords")), p, base);
            case "getrelatedbooks": return ok(views(related(p.get("bookID")), base));
            case "getopeninitbooks": return ok(views(byIds(String.join(",", list("openInitBooks", new TypeToken<List<String>>() {}))), base));
            case "getuploadbooks": return uploadBooks(p, base);
            case "getfavoritebooks": return favoriteBooks(p, base);
            case "addfavorite": return favorite(p, true);
            case "removefavorite": return favorite(p, false);
            case "getcategorylist": return ok(list("categories", new TypeToken<List<Category>>() {}));
            case "getspeciallist": return ok(pageOf(list("specials", new TypeToken<List<Special>>() {}), p));
            case "getranklist": return ok(list("ranks", new TypeToken<List<Rank>>() {}));
            case "getcomments": return comments(p);
            case "getadvertlocation": return ok(advertLocation(base));
            case "getonlineconfig": return getOnlineConfig();
            case "getconfiginfo": return ok(gson.fromJson(seed.get("configInfo"), ConfigInfo.class));
            case "gethosts": return ok(list("hosts", new TypeToken<List<String>>() {}));
            case "getcloundinfo": return ok(gson.fromJson(seed.get("cloundInfo"), CloundInfo.class));
            case "getupdateinfo": return updateInfo(base);
            case "getupdatechannel": return ok(seed.get("updateChannel").getAsInt());
            case "getxpathlist": return ok(list("xpaths", new TypeToken<List<XPathModel>>() {}));
            // ---- purchases and online chapters
            case "buybook": return buyBook(p);
            case "getchapterlist": return chapterList(p.get("bookID"));
            case "getupdatedchapterlist": return updatedChapters(p);
            case "getchaptercontent": return chapterContent(p);
            case "buychapters": return buyChapters(p);
            case "getbatchchapterconfig": return batchConfigs(p);
            // ---- book keys
            case "getcover2": {
                String key = bookKeys.get(p.get("bookID"));
                return key == null ? "error" : key;
            }
            case "getkeybyfilename": return keyByFileName(p.get("bookfilename"));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ users

    private Member find(String idOrName) {
        if (idOrName == null || idOrName.trim().isEmpty()) return null;
        String s = idOrName.trim();
        for (Member m : members) {
            if (s.equalsIgnoreCase(m.userID) || s.equalsIgnoreCase(m.userName)) return m;
        }
        for (Member m : members) {
            if (s.equals(m.tel)) return m;
        }
        return null;
    }

    private Member byTel(String tel) {
        if (tel == null || tel.trim().isEmpty()) return null;
        for (Member m : members) {
            if (tel.trim().equals(m.tel) || tel.trim().equalsIgnoreCase(m.userName)) return m;
        }
        return null;
    }

    /** The user (by id, name or phone) if the password, or a login ticket from an SMS check, is right. */
    private Member auth(String idOrName, String password) {
        Member m = find(idOrName);
        if (m == null || password == null) return null;
        return password.equals(m.password) || m.tickets.contains(password) ? m : null;
    }

    /** A failed login answers "error", which the app cannot read as a user (JsonSyntaxException). */
    private Object loginAnswer(Member m) {
        return m == null ? "error" : ok(m.toUser());
    }

    private Member newMember(String userName, String password, String nickName, String tel) {
        Member m = new Member();
        m.userID = String.valueOf(nextUserId++);
        m.userName = userName;
        m.password = password;
        m.nickName = nickName;
        m.tel = tel;
        members.add(m);
        log("new user " + m.userID + " " + userName);
        return m;
    }

    private String registerForAjax(Map<String, String> p) {
        String userName = p.get("username");
        if (blank(userName) || blank(p.get("password"))) return "error:用户名和密码不能为空";
        String captcha = captchas.get(p.getOrDefault("deviceID", ""));
        if (captcha == null || !captcha.equalsIgnoreCase(trim(p.get("yzm")))) return "yzm error";
        captchas.remove(p.getOrDefault("deviceID", ""));
        if (find(userName) != null) return "error:用户名已存在";
        Member m = newMember(userName.trim(), p.get("password"), blank(p.get("nickname")) ? userName : p.get("nickname"), null);
        m.email = p.get("email");
        return "success";
    }

    /** Sign-in by QQ/Sina: the account's password is the app's normalized form of the open id. */
    private String registerForOpenId(Map<String, String> p) {
        String openId = p.get("username");
        if (blank(openId)) return "error";
        Member m = find(openId);
        if (m == null) {
            m = newMember(openId.trim(), normalizeOpenId(openId.trim()), p.get("nickname"), null);
        } else if (!blank(p.get("nickname"))) {
            m.nickName = p.get("nickname");
        }
        if (!blank(p.get("iconurl"))) m.iconUrl = p.get("iconurl");
        return "success";
    }

    private static String normalizeOpenId(String s) {
        return s.toLowerCase(Locale.ROOT).replace('9', '0').replace('a', '1').replace('b', '2').replace('c', '3')
                .replace('d', '4');
    }

    private static boolean isPhone(String tel) {
        return tel != null && tel.trim().matches("1\\d{10}");
    }

    private Result<HashMap<String, String>> sendValidCode(String tel) {
        HashMap<String, String> answer = new HashMap<>();
        if (!isPhone(tel)) {
            answer.put("msg", "error");
            return ok(answer);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        SMS_CODES.put(tel.trim(), code);
        log("SMS " + tel.trim() + " " + code);
        answer.put("msg", "success");
        return ok(answer);
    }

    /** Takes the SMS code sent to the phone if it matches. */
    private static boolean takeCode(String tel, String code) {
        if (tel == null || code == null) return false;
        String sent = SMS_CODES.get(tel.trim());
        if (sent == null || !sent.equals(code.trim())) return false;
        SMS_CODES.remove(tel.trim());
        return true;
    }

    private String registerByTel(Map<String, String> p) {
        String tel = trim(p.get("tel"));
        if (!isPhone(tel) || blank(p.get("password"))) return "error:手机号或密码不正确";
        if (byTel(tel) != null) return "tel exists";
        if (!takeCode(tel, p.get("yzm"))) return "yzm error";
        newMember(tel, p.get("password"), tel, tel);
        return "success";
    }

    /**
     * Checks an SMS code: status 1 = right (for a login by an existing phone, extendInfo "userTick"
     * is a login ticket), 2 = no user for that phone (password reset), 3 = wrong code, 99 = missing
     * parameters. A checked phone may then register, reset its password or be bound (ChangePwd).
     */
    private Result<String> validCode(Map<String, String> p) {
        String tel = trim(p.get("phone"));
        String isValid = trim(p.get("isValid"));
        if (blank(tel) || blank(p.get("code"))) return fail("99", "参数错误");
        Member m = byTel(tel);
        if ("2".equals(isValid) && m == null) return fail("2", "未找到该用户");
        if (!takeCode(tel, p.get("code"))) return fail("3", "验证码错误");
        verifiedPhones.add(tel);
        Result<String> r = fail("1", "success");
        if ("1".equals(isValid) && m != null) {
            String ticket = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            m.tickets.add(ticket);
            Map<String, String> extend = new HashMap<>();
            extend.put("userTick", ticket);
            extend.put("userID", m.userID);
            r.setExtendInfo(extend);
            r.setReturnJSON(m.userID);
        }
        return r;
    }

    /** type Bind: binds a checked phone; Register: new account of a checked phone; Set: new password. */
    private String changePwd(Map<String, String> p) {
        String type = trim(p.get("type"));
        String tel = trim(p.get("phone"));
        if ("Bind".equalsIgnoreCase(type)) {
            Member m = find(p.get("userID"));
            if (m == null || !isPhone(tel) || !verifiedPhones.contains(tel)) return "0";
            Member other = byTel(tel);
            if (other != null && other != m) return "phone exists";
            if (!blank(m.tel)) return "user exists";
            m.tel = tel;
            verifiedPhones.remove(tel);
            return "1";
        } else if ("Register".equalsIgnoreCase(type)) {
            if (!verifiedPhones.contains(tel) || blank(p.get("newPwd"))) return "0";
            if (byTel(tel) != null) return "该手机已注册";
            newMember(tel, p.get("newPwd"), tel, tel);
            verifiedPhones.remove(tel);
            return "1";
        } else if ("Set".equalsIgnoreCase(type)) {
            Member m = byTel(tel);
            if (m == null || !verifiedPhones.contains(tel) || blank(p.get("newPwd"))) return "0";
            m.password = p.get("newPwd");
            verifiedPhones.remove(tel);
            return "1";
        }
        Member m = auth(p.get("userID"), p.get("oldPwd"));
        if (m == null || blank(p.get("newPwd"))) return "0";
        m.password = p.get("newPwd");
        return "1";
    }

    private String modifyUser(Map<String, String> p) {
        Member m = find(p.get("userID"));
        if (m == null || blank(p.get("nickName"))) return "0";
        m.nickName = p.get("nickName").trim();
        return "1";
    }

    /**
     * Gold rewards by product id: "sign" once a day ("today signed"), "share" once a day, "bind" once
     * per bound phone ("tel is received"), "ca_..." (channel gift) once per user ("user is received").
     */
    private String reward(Map<String, String> p) {
        Member m = find(p.get("userID"));
        String product = trim(p.get("productID")).toLowerCase(Locale.ROOT);
        float gold;
        try {
            gold = Float.parseFloat(trim(p.get("goldNum")));
        } catch (NumberFormatException e) {
            return "0";
        }
        if (m == null || gold <= 0) return "0";
        String today = LocalDate.now().toString();
        if (product.equals("sign")) {
            if (today.equals(m.rewards.get("sign"))) return "today signed";
            m.rewards.put("sign", today);
        } else if (product.equals("share")) {
            if (today.equals(m.rewards.get("share"))) return "0";
            m.rewards.put("share", today);
        } else if (product.equals("bind")) {
            if (blank(m.tel)) return "0";
            for (Member o : members) {
                if (o.rewards.containsKey("bind") && (o == m || m.tel.equals(o.rewards.get("bind")))) {
                    return "tel is received";
                }
            }
            m.rewards.put("bind", m.tel);
        } else if (product.startsWith("ca_")) {
            if (m.rewards.containsKey("ca_")) return "user is received";
            m.rewards.put("ca_", today);
        } else {
            return "0";
        }
        m.gold += gold;
        log("reward " + product + " " + gold + " -> " + m.userID + " (" + m.gold + ")");
        return "1";
    }

    /**
     * Keeps each record the client sends when newer than the stored one, and answers the stored
     * records changed since the client's last sync that the client did not just send.
     */
    private Object updateProgress(Map<String, String> p, String base) {
        Member m = auth(p.get("userid"), p.get("password"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        List<UpdateProgressParam> sent = gson.fromJson(p.getOrDefault("jsonData", "[]"),
                new TypeToken<List<UpdateProgressParam>>() {}.getType());
        Set<String> sentIds = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        if (sent != null) {
            for (UpdateProgressParam r : sent) {
                if (r == null || blank(r.getBookid())) continue;
                sentIds.add(r.getBookid());
                UpdateProgressParam old = m.progress.get(r.getBookid());
                if (old == null || time(r.getRecordDate()) >= time(old.getRecordDate())) {
                    m.progress.put(r.getBookid(), r);
                    m.progressTimes.put(r.getBookid(), now);
                }
            }
        }
        long since = time(p.get("lastUpdateDate"));
        List<UpdateProgressParam> answer = new ArrayList<>();
        for (UpdateProgressParam r : m.progress.values()) {
            if (m.progressTimes.get(r.getBookid()) < since) continue;
            UpdateProgressParam mine = null;
            for (UpdateProgressParam s : sent == null ? new ArrayList<UpdateProgressParam>() : sent) {
                if (s != null && r.getBookid().equals(s.getBookid())) mine = s;
            }
            if (mine == r) continue;
            UpdateProgressParam copy = gson.fromJson(gson.toJson(r), UpdateProgressParam.class);
            copy.setUserId(m.userID);
            Book b = book(r.getBookid());
            if (b != null && "1".equals(p.get("returnBookInfo"))) {
                Book v = view(b, base);
                copy.setBookTitle(v.getBookTitle());
                copy.setBookAuthor(v.getBookAuthor());
                copy.setBookCoverURL(v.getBookCoverURL());
                copy.setEbookURL(v.getBookURL());
                copy.setBookSize(v.getBookSize());
                copy.setBookScore((int) v.getBookScore());
            }
            answer.add(copy);
        }
        return ok(answer);
    }

    /** Millis of "yyyy-MM-dd HH:mm:ss" (or "/" dates, or a plain number); 0 when blank or unreadable. */
    private static long time(String s) {
        if (blank(s)) return 0;
        s = s.trim();
        if (s.matches("\\d{9,}")) return Long.parseLong(s);
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f, Locale.ENGLISH).parse(s).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /** Recharge orders of this store are never paid here (status "0" = not yet confirmed). */
    private Result<List<Map<String, String>>> orderStatus(String ids) {
        List<Map<String, String>> answer = new ArrayList<>();
        if (!blank(ids)) {
            for (String id : ids.split(":::")) {
                if (blank(id)) continue;
                Map<String, String> item = new HashMap<>();
                item.put("orderID", id.trim());
                item.put("status", "0");
                answer.add(item);
            }
        }
        return ok(answer);
    }

    /** The notified Alipay orders among the ids: "1" when paid, "0" while unpaid; unknown ids are left out. */
    private Result<List<Map<String, String>>> alipayStatus(String ids) {
        List<Map<String, String>> answer = new ArrayList<>();
        for (String id : blank(ids) ? new String[0] : ids.split(":::")) {
            String trade = alipayTrades.get(id.trim());
            if (trade == null) continue;
            Map<String, String> item = new HashMap<>();
            item.put("orderID", id.trim());
            item.put("status", "TRADE_SUCCESS".equals(trade) ? "1" : "0");
            answer.add(item);
        }
        return ok(answer);
    }

    // ------------------------------------------------------------------ billing stand-in (SmsForBaiDu)

    /** The billing service's SMS number for each carrier (PhoneNumberUtil's names, sent as the order's type). */
    private static final Map<String, String> SMS_NUMBERS = Map.of("yidong", "10658008", "liantong", "10655008", "dianxin", "10659008");

    private Object billing(String name, Map<String, String> p) {
        switch (name) {
            case "payrequest": {
                if (!isPhone(p.get("mobile"))) return fail("-1", "手机号码不正确");
                if (find(p.get("userID")) == null) return fail("-1", "用户不存在");
                String orderId = "SMS" + System.currentTimeMillis() + (nextOrderId++);
                Map<String, String> order = new HashMap<>();
                order.put("orderID", orderId);
                order.put("userID", p.get("userID"));
                order.put("payMoney", p.get("payMoney"));
                order.put("goldNum", p.get("goldNum"));
                order.put("mobile", p.get("mobile"));
                order.put("smsNumber", SMS_NUMBERS.get(p.get("type")));
                order.put("smsContent", String.format(Locale.US, "CZ%s#%.2f", orderId, intOf(p.get("payMoney"), 0) / 100.0));
                smsOrders.put(orderId, order);
                log("billing order " + orderId + " (unpaid)");
                return ok(orderId, new HashMap<>(order));
            }
            case "validatecodebybaidu":
                return fail("-1", "支付未完成");
            case "getorderstatusforid":
                return orderStatus(p.get("orderIDStr"));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ catalog

    private Book book(String id) {
        if (id == null) return null;
        for (Book b : books) {
            if (b.getBookID().equals(id.trim())) return b;
        }
        return null;
    }

    /** A copy of the book as handed out: cover and file URLs point at this server. */
    private Book view(Book b, String base) {
        Book v = gson.fromJson(gson.toJson(b), Book.class);
        if (!blank(v.getBookCoverURL()) && !v.getBookCoverURL().startsWith("http")) v.setBookCoverURL(base + v.getBookCoverURL());
        if (!blank(v.getBookURL()) && !v.getBookURL().startsWith("http")) v.setBookURL(base + v.getBookURL());
        return v;
    }

    private List<Book> views(List<Book> list, String base) {
        List<Book> out = new ArrayList<>();
        for (Book b : list) out.add(view(b, base));
        return out;
    }

    private <T> List<T> pageOf(List<T> list, Map<String, String> p) {
        int page = Math.max(1, intOf(p.get("page"), 1));
        int from = (page - 1) * PAGE_SIZE;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private Result<List<Book>> page(List<Book> list, Map<String, String> p, String base) {
        return ok(views(pageOf(list, p), base));
    }

    private List<Book> byCategory(Map<String, String> p) {
        int category = intOf(p.get("categoryID"), 0);
        String type = trim(p.get("type")).toLowerCase(Locale.ROOT).replace("_", "");
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            if (category != 0 && intOf(str(bookExtras.get(b.getBookID()), "categoryID"), 0) != category) continue;
            if (type.equals("realfree") && b.getBookScore() > 0) continue;
            out.add(b);
        }
        if (type.equals("free")) {
            // 热门: by popularity, the books listed on the most ranks first
            out.sort(Comparator.comparingInt((Book b) -> bookExtras.get(b.getBookID()).has("ranks")
                    ? bookExtras.get(b.getBookID()).getAsJsonArray("ranks").size() : 0).reversed());
        } else if (type.equals("new")) {
            out.sort(Comparator.comparing((Book b) -> trim(b.getEndDate())).reversed());
        } else if (type.equals("comments")) {
            out.sort(Comparator.comparingInt((Book b) -> commentsOf(b.getBookID()).size()).reversed());
        } else if (type.equals("recommended")) {
            out.sort(Comparator.comparingDouble((Book b) -> b.getBookAverageRating()).reversed());
        }
        return out;
    }

    /** Books whose seed entry lists the value under the key (specials, ranks, tags, related). */
    private List<Book> tagged(String key, String value) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            JsonObject o = bookExtras.get(b.getBookID());
            if (value != null && o.has(key)) {
                for (JsonElement e : o.getAsJsonArray(key)) {
                    if (e.getAsString().equalsIgnoreCase(value.trim())) out.add(b);
                }
            }
        }
        return out;
    }

    private List<Book> byAuthor(String author) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            if (author != null && author.trim().equalsIgnoreCase(trim(b.getBookAuthor()))) out.add(b);
        }
        return out;
    }

    private List<Book> byPartner(String partner) {
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            if (partner != null && (partner.trim().equalsIgnoreCase(trim(b.getBookPartner()))
                    || partner.trim().equalsIgnoreCase(str(bookExtras.get(b.getBookID()), "partnerID")))) out.add(b);
        }
        return out;
    }

    private List<Book> byIds(String ids) {
        List<Book> out = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split("[,;]")) {
                Book b = book(id);
                if (b != null) out.add(b);
            }
        }
        return out;
    }

    private List<Book> byKeyword(String kw) {
        List<Book> out = new ArrayList<>();
        if (blank(kw)) return out;
        String k = kw.trim().toLowerCase(Locale.ROOT);
        for (Book b : books) {
            if (trim(b.getBookTitle()).toLowerCase(Locale.ROOT).contains(k)
                    || trim(b.getBookAuthor()).toLowerCase(Locale.ROOT).contains(k)
                    || trim(b.getBookDesc()).toLowerCase(Locale.ROOT).contains(k)) out.add(b);
        }
        return out;
    }

    private List<Book> related(String bookId) {
        List<Book> out = new ArrayList<>();
        JsonObject o = bookExtras.get(trim(bookId));
        if (o != null && o.has("related")) {
            for (JsonElement e : o.getAsJsonArray("related")) {
                Book b = book(e.getAsString());
                if (b != null) out.add(b);
            }
        }
        return out;
    }

    private Object uploadBooks(Map<String, String> p, String base) {
        Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        List<Book> out = new ArrayList<>();
        for (Book b : books) {
            String up = trim(b.getBookUploadedUserName());
            if (up.equalsIgnoreCase(m.userName) || up.equalsIgnoreCase(m.userID)) out.add(b);
        }
        return page(out, p, base);
    }

    private Object favoriteBooks(Map<String, String> p, String base) {
        Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        List<Book> out = new ArrayList<>();
        for (String id : m.favorites) {
            Book b = book(id);
            if (b != null) out.add(b);
        }
        return page(out, p, base);
    }

    private Object favorite(Map<String, String> p, boolean add) {
        Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        String id = trim(p.get("bookID"));
        if (book(id) == null) return fail("-1", "书籍不存在");
        if (add) m.favorites.add(id);
        else m.favorites.remove(id);
        return ok("1");
    }

    private <T> List<T> list(String key, TypeToken<List<T>> type) {
        List<T> l = gson.fromJson(seed.get(key), type.getType());
        return l == null ? new ArrayList<T>() : l;
    }

    private List<Comments> commentsOf(String bookId) {
        JsonObject o = bookExtras.get(trim(bookId));
        if (o == null || !o.has("comments")) return new ArrayList<>();
        return gson.fromJson(o.get("comments"), new TypeToken<List<Comments>>() {}.getType());
    }

    private Result<List<Comments>> comments(Map<String, String> p) {
        List<Comments> all = commentsOf(p.get("bookID"));
        int size = Math.max(1, intOf(p.get("pageSize"), PAGE_SIZE));
        int page = Math.max(1, intOf(p.get("page"), 1));
        int from = (page - 1) * size;
        List<Comments> out = from >= all.size() ? new ArrayList<Comments>()
                : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
        Map<String, String> extend = new HashMap<>();
        extend.put("total", String.valueOf(all.size()));
        return ok(out, extend);
    }

    private AdvertLocation advertLocation(String base) {
        AdvertLocation a = gson.fromJson(seed.get("advertLocation"), AdvertLocation.class);
        if (a.getCategory() != null) {
            a.getCategory().forEach(item -> {
                if (!blank(item.getCoverUrl()) && !item.getCoverUrl().startsWith("http")) item.setCoverUrl(base + item.getCoverUrl());
            });
        }
        return a;
    }

    private Result<HashMap<String, String>> updateInfo(String base) {
        HashMap<String, String> info = gson.fromJson(seed.get("updateInfo"), new TypeToken<HashMap<String, String>>() {}.getType());
        String url = info.get("CurrentVerURL");
        if (url != null && !url.startsWith("http")) info.put("CurrentVerURL", base + url);
        return ok(info);
    }

    private Object keyByFileName(String fileName) {
        if (!blank(fileName)) {
            for (Book b : books) {
                String url = trim(b.getBookURL());
                if (!url.isEmpty() && url.substring(url.lastIndexOf('/') + 1).equalsIgnoreCase(fileName.trim())) {
                    NewKeyModel k = new NewKeyModel();
                    k.setKey(bookKeys.get(b.getBookID()));
                    return ok(k);
                }
            }
        }
        return fail("-1", "未找到书籍");
    }

    // ------------------------------------------------------------------ purchases

    /** Buys a file book at its price (bookScore x 100 gold); answers the gold left. */
    private Object buyBook(Map<String, String> p) {
        Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        Book b = book(p.get("bookID"));
        if (b == null) return fail("-1", "书籍不存在");
        if (!m.boughtBooks.contains(b.getBookID())) {
            int price = Math.round(b.getBookScore() * 100);
            if (m.gold < price) return fail("-2", "余额不足，请先充值！");
            m.gold -= price;
            m.boughtBooks.add(b.getBookID());
            log("book " + b.getBookID() + " bought by " + m.userID + " for " + price + " (" + m.gold + " left)");
        }
        return ok(String.valueOf(m.gold));
    }

    private Object boughtChapterIds(Map<String, String> p) {
        Member m = find(p.get("BookStore_uID"));
        if (m == null) return fail("-1", "用户不存在");
        return ok(new ArrayList<>(m.bought(trim(p.get("bookID")))));
    }

    private Object chapterList(String bookId) {
        List<OnLineChapterInfo> list = chapters.get(trim(bookId));
        return list == null ? fail("-1", "章节不存在") : ok(list);
    }

    /**
     * Chapters after the client's last order, to be added; with chapters edited since the client's
     * last update time among them, all are sent as a replace.
     */
    private Object updatedChapters(Map<String, String> p) {
        List<OnLineChapterInfo> list = chapters.get(trim(p.get("bookID")));
        if (list == null) return fail("-1", "章节不存在");
        int last = intOf(p.get("lastOrder"), 0);
        long since = time(p.get("lastUpdateTime"));
        List<OnLineChapterInfo> out = new ArrayList<>();
        boolean edited = false;
        for (OnLineChapterInfo c : list) {
            Long at = chapterEdits.get(c.getId());
            boolean edit = c.getOrder() <= last && at != null && at >= since;
            edited |= edit;
            if (c.getOrder() > last || edit) out.add(c);
        }
        Map<String, String> extend = new HashMap<>();
        extend.put("type", edited ? "replace" : "add");
        return ok(out, extend);
    }

    private OnLineChapterInfo chapterOf(Book b, String id) {
        List<OnLineChapterInfo> list = chapters.get(b.getBookID());
        if (list != null && id != null) {
            for (OnLineChapterInfo c : list) {
                if (c.getId().equals(id.trim())) return c;
            }
        }
        return null;
    }

    private OnLineChapterContent content(OnLineChapterInfo c) {
        OnLineChapterContent oc = new OnLineChapterContent();
        oc.setID(c.getId());
        oc.setContent(chapterTexts.get(c.getId()));
        return oc;
    }

    /** Free chapters to anyone, every chapter of a limited-free book, others only to their buyers. */
    private Object chapterContent(Map<String, String> p) {
        Book b = book(p.get("bookID"));
        if (b == null) return fail("-1", "书籍不存在");
        OnLineChapterInfo c = chapterOf(b, p.get("chapterID"));
        if (c == null || c.getType() == 1) return fail("-1", "章节不存在");
        if (c.getCoin() > 0 && !b.hasFree()) {
            Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
            if (m == null) return fail("-1", NOT_LOGGED_IN);
            if (!m.bought(b.getBookID()).contains(c.getId())) return fail("-1", "该章节需要购买");
        }
        return ok(content(c));
    }

    /** Readable chapters (volume headers out) of an online book. */
    private List<OnLineChapterInfo> readable(Book b) {
        List<OnLineChapterInfo> out = new ArrayList<>();
        List<OnLineChapterInfo> list = chapters.get(b.getBookID());
        if (list != null) {
            for (OnLineChapterInfo c : list) {
                if (c.getType() != 1) out.add(c);
            }
        }
        return out;
    }

    /** Index of the start chapter: an id, or for "-1"/"-2"/"-3" (and unknown ids) the first priced one. */
    private int startIndex(List<OnLineChapterInfo> list, String id, Set<String> bought) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(trim(id))) return i;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCoin() > 0 && !bought.contains(list.get(i).getId())) return i;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCoin() > 0) return i;
        }
        return list.isEmpty() ? -1 : 0;
    }

    /** Discount rate of a batch offer by chapter count, from the seed ("10": 0.9, ...). */
    private float batchRate(int count) {
        JsonObject offers = seed.getAsJsonObject("batchOffers");
        return offers != null && offers.has(String.valueOf(count)) ? offers.get(String.valueOf(count)).getAsFloat() : 1f;
    }

    /**
     * Buys count chapters from the start chapter (count 10086 with "-1" = the whole book at its
     * price, bookScore x 100). Chapters already bought cost nothing; a discount book charges its
     * discount per chapter; a batch offer count takes its rate. Answers the gold taken and the texts.
     */
    private Object buyChapters(Map<String, String> p) {
        Member m = auth(p.get("BookStore_uID"), p.get("BookStore_pWD"));
        if (m == null) return fail("-1", NOT_LOGGED_IN);
        Book b = book(p.get("bookID"));
        if (b == null) return fail("-1", "书籍不存在");
        List<OnLineChapterInfo> list = readable(b);
        Set<String> bought = m.bought(b.getBookID());
        String startId = trim(p.get("chapterID"));
        int count = Math.max(1, intOf(p.get("count"), 1));
        boolean discount = "1".equals(p.get("discount")) && b.hasDiscount();
        boolean wholeBook = "-1".equals(startId) && count >= 10086;
        int start = wholeBook ? 0 : startIndex(list, startId, bought);
        if (start < 0) return fail("-1", "章节不存在");
        List<OnLineChapterInfo> chosen = new ArrayList<>();
        int price = 0;
        for (int i = start; i < list.size() && (wholeBook || chosen.size() < count); i++) {
            OnLineChapterInfo c = list.get(i);
            chosen.add(c);
            if (c.getCoin() > 0 && !bought.contains(c.getId())) price += discount ? b.getDiscountGoldNum() : c.getCoin();
        }
        if (wholeBook) {
            price = Math.min(price, Math.round(b.getBookScore() * 100));
        } else if (!discount) {
            price = (int) (price * batchRate(count));
        }
        if (m.gold < price) return fail("-2", "余额不足，请先充值！");
        m.gold -= price;
        OnLineBuyResult r = new OnLineBuyResult();
        r.setBuyCoin(price);
        List<OnLineChapterContent> contents = new ArrayList<>();
        for (OnLineChapterInfo c : chosen) {
            if (c.getCoin() > 0) bought.add(c.getId());
            contents.add(content(c));
        }
        r.setContentlist(contents);
        log("chapters " + chosen.size() + " of " + b.getBookID() + " bought by " + m.userID + " for " + price
                + " (" + m.gold + " left)");
        return ok(r);
    }

    /**
     * Batch offers from the start chapter: ID 0 = that chapter alone, 10/40/100 = that many priced
     * chapters when there are so many left; coin = their price before the offer's rate, name = the
     * last chapter's name.
     */
    private Object batchConfigs(Map<String, String> p) {
        Book b = book(p.get("bookID"));
        if (b == null) return fail("-1", "书籍不存在");
        List<OnLineChapterInfo> list = readable(b);
        int start = startIndex(list, p.get("chapterID"), new LinkedHashSet<String>());
        List<OnLineBatchChapterConfig> out = new ArrayList<>();
        if (start < 0) return ok(out);
        for (int count : new int[]{0, 10, 40, 100}) {
            int n = Math.max(count, 1);
            if (start + n > list.size()) break;
            int coin = 0;
            for (int i = start; i < start + n; i++) coin += list.get(i).getCoin();
            OnLineBatchChapterConfig c = new OnLineBatchChapterConfig();
            c.setID(count);
            c.setCoin(coin);
            c.setName(list.get(start + n - 1).getName());
            out.add(c);
        }
        return ok(out);
    }

    // ------------------------------------------------------------------ helpers

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int intOf(String s, int dflt) {
        try {
            return Integer.parseInt(trim(s));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A plain PNG of one colour (covers, adverts, captcha). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 255);
                    raw.write(rgb >> 8 & 255);
                    raw.write(rgb & 255);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
                dz.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
