/*
 * Serves the app's HTTP API from memory. Each request's query string and, for POST, its form body
 * are merged into one map, with body keys winning. /api is then dispatched by its action number
 * and /init answers from the token map, both inside a block locked on the server object. lastOtp,
 * lastRequest, markPaid and payPage take that same lock, so the shared product, user, token, OTP
 * and comment state is touched by one thread at a time. An ApiError thrown in an action becomes an
 * HTTP 200 JSON error, while any other exception becomes a 500 whose body is the exception text.
 * Media replies are built afresh from the file name alone and touch no state.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Server stand-in for the app's backend (test side): a JDK HttpServer on 127.0.0.1 with its state in memory, seeded
 * from seed.json (class path, else stubs/server/stubs/server/seed.json). {@code start(port)} (0 = a free port),
 * {@code stop()}, {@code getPort()}; for tests {@code lastOtp(mobileOrEmail)}, {@code markPaid(userId, productId)},
 * {@code lastRequest(action)} (the form of that action's last /api request) and
 * {@code maintenance} (while set, /api and /init answer {@code {"error":"maintenance","message":maintenance}}).
 *
 * <p>Requests
 * <ul>
 * <li>{@code POST /api}, form body (the query string is read too): {@code action=<n>} plus the action's parameters.
 * Auth = {@code user_id} + {@code token}. Replies are HTTP 200 with a JSON object; an error is
 * {@code {"error":"<code>","message":".."}}; an action that needs a user, called without a valid token, gets "auth".</li>
 * <li>{@code GET /init?install_id=[&user_id=&token=]} → without a token {@code {"install_id":..}} (no "user": the stored
 * sign-in stays); with one {@code {"user":user}}, or {@code {"user":{"id":"0"}}} when it is no longer valid.</li>
 * <li>{@code GET /media/<name>}: {@code .png} a small PNG (a name with "sprite": 5×5 tiles of 64×36), {@code .m3u8} an
 * HLS media playlist of three 2 s segments {@code <name>-seg<i>.mp3} (a channel's {@code ch<id>.m3u8}: a master playlist
 * of 360p and 720p variants {@code ch<id>-360.m3u8}, {@code ch<id>-720.m3u8}), {@code .mp3} 2 s of silent MP3, {@code .srt} a
 * subtitle, anything else a 2 s 8 kHz WAV tone.</li>
 * <li>{@code GET /pay?code=&user=}: the ticket payment page (HTML). It charges nothing and changes nothing: only a
 * test's own {@link #markPaid} gives a ticket.</li>
 * </ul>
 * <p>Objects. user {@code {id,name,mobile,username,email,birthYear,gender,credit}}. card (Product)
 * {@code {id,title,thumb,subscribed (1 paid, 0 free),hd,multiple,online,imdb (list action: when imdb=1; series and home
 * rows: always),occupation (when person=)}}.
 * product (ProductData) {@code {id,name,image,thumb,sprite,subtitle,stream (demo),ticket_stream,ticket_sale,
 * ticket_stream_url (ticket holders only),price,price_label,purchased,pack,type,duration,length,category_id,
 * category_name,provider_id,hd,visits,teaser,year,description,imdb,has_sub,genres:[{id,name}],tags:[{id,name}],summary,
 * product_code,files:[file],sources:[file]}}, files and sources only when free or owned (bought, in a bought pack, or
 * under a live subscription to its provider; tickets only when bought). file
 * {@code {url,quality (0 audio, 1 SD, 2 HD, 3 Full HD),title,size (bytes)}}. comment
 * {@code {id,product_id,product_name,owner,rating,points (sum of votes),time,text}}.
 *
 * <p>Actions (params → reply; "+auth" needs a user)
 * <ul>
 * <li>1 list: source ("module:x" or a kind: movies/clips/series/live), category, genre, query (name contains), country,
 * sort (new|name|allvisit|recent|random), purchases (+auth), year, language, director, actor, person, tag, collection,
 * provider, favorite (+auth), pack, page, perpage (24), imdb → {@code {"list":[card]}}; an empty page → error "empty"</li>
 * <li>2 with product → {@code {"product":product,"streamPolicy":"all|hls|file","favorit":b,"showAd":b,
 * "buy_type":"product|subscription|ticket","fullChannel":b,"chPr":[{title,time}]}}; 2 without product = profile
 * (+auth) → {@code {"user":user}}</li>
 * <li>3 remove account (+auth) → {}; 4 profile edit (+auth; name, birth_year, gender) → {@code {"user":user}};
 * 9 logout (+auth; drops this token) → {}</li>
 * <li>5 provider (id) → {@code {"provider":{name,phone,email,website,description (absent when none),avatar,header,free,
 * subscribed,expire_date}}}; 6 view log (product) → {} (visits + 1)</li>
 * <li>7 request OTP (mobile or email) → {@code {"message":..}}, keeps a random 4-digit code; 8 submit OTP (mobile or
 * email, code (or pin), install_id) → {@code {"user":user,"token":..}}, the user created when new; wrong → bad_code</li>
 * <li>13 comments (product, or user_id for that user's reviews; page, perpage 24) → {@code {"comments":[comment]}},
 * newest first (an empty page → error "empty"); 14 ratings (product) → {@code {"rates":{"average":f,"count":n}}} from
 * the reviews' stars</li>
 * <li>15 review (+auth; product, rate 1-5, text) → {}; 16 vote (+auth; comment, rate 1/-1, one per user) →
 * {@code {"points":n}}; 17 report comment (+auth; comment) → {}; 42 report product (+auth; product, text) → {}</li>
 * <li>20 gift code (+auth; code) → {@code {"message":..}} adding its coins, each code once; else bad_code</li>
 * <li>21 → {@code {"categories":[{id,name,image}]}}; 22 → {@code {"genres":[{id,name}]}}; 23 (query, page, perpage
 * 24) → {@code {"persons":[{id,name,image}]}}; 24 (ch_type 0 tv/1 radio/2 webcam, ch_cat) →
 * {@code {"channels":[{id,name,image,stream}]}}</li>
 * <li>25 home (provider) → {@code {"slides":[{link,bgcolor,bg}],"autoscroll":ms,"rows":[{title,params,products:[card]}]}};
 * 26 → {@code {"messages":[{id,title,text,time}]}}</li>
 * <li>28 / 29 add / remove favorite (+auth; product) → {}</li>
 * <li>30 purchase info (purchase_type 0 subscription/1 product/2 credit, provider, product) →
 * {@code {"title","price","sku"}}, sku sub_&lt;provider&gt;, product_&lt;id&gt; or credit_&lt;coins&gt;</li>
 * <li>31 purchase verify (+auth; sku, purchase_data, signature, purchase_type, provider, product) → {@code {"ok":true}}
 * when purchase_data's productId is the sku of 30, its purchaseToken (or token, orderId) unused and a signature given: then
 * the product is bought / the subscription extended / the coins added, with a transaction; else bad_purchase</li>
 * <li>32 section (product) → {@code {"products":[card]}}, the other parts of its series</li>
 * <li>33 ticket payment (+auth; product_code) → {@code {"url":"<base>pay?code=..&user=.."}}</li>
 * <li>35 transactions (+auth; page, perpage 30) → {@code {"transactions":[{price,date,type,payload}]}}, newest first (an empty page → error "empty")</li>
 * <li>41 data tab (product) → {@code {"data":[{title,value}]}}</li>
 * </ul>
 */
public class ServerStandIn {
    private final HttpServer http;
    private final String base;
    private final JSONObject seed;
    private final Map<String, JSONObject> products = new LinkedHashMap<>(), providers = new HashMap<>(),
            users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), otps = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>(), reports = new ArrayList<>();
    private final Set<String> usedCodes = new HashSet<>(), usedPurchases = new HashSet<>();
    private final Random random = new Random();
    private int nextId = 1000;
    public volatile String maintenance;
    private final Map<Integer, Map<String, String>> lastRequests = new HashMap<>();

    /** An error reply. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static ServerStandIn start(int port) throws IOException {
        return new ServerStandIn(port);
    }

    private ServerStandIn(int port) throws IOException {
        InputStream res = ServerStandIn.class.getResourceAsStream("seed.json");
        try (InputStream in = res != null ? res : new FileInputStream("stubs/server/stubs/server/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        index(seed.optJSONArray("products"), products);
        index(seed.optJSONArray("providers"), providers);
        index(seed.optJSONArray("users"), users);
        for (JSONObject u : users.values()) tokens.put(u.optString("token"), u.optString("id"));
        JSONArray c = seed.optJSONArray("comments");
        for (int i = 0; i < c.length(); i++) comments.add(c.optJSONObject(i));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The code action 7 last issued for this mobile number or email (null when none is pending). */
    public synchronized String lastOtp(String mobileOrEmail) {
        return otps.get(mobileOrEmail);
    }

    public synchronized Map<String, String> lastRequest(int action) {
        return lastRequests.get(action);
    }

    /** A test's own payment: the user now holds the product (or its ticket), with a transaction. */
    public synchronized void markPaid(String userId, int productId) {
        JSONObject u = users.get(userId);
        u.optJSONArray("bought").put(productId);
        addTx(u, "-" + products.get(String.valueOf(productId)).optInt("price"), "purchase", String.valueOf(productId));
    }

    private static void index(JSONArray a, Map<String, JSONObject> into) {
        for (int i = 0; i < a.length(); i++) into.put(a.optJSONObject(i).optString("id"), a.optJSONObject(i));
    }

    /** A JSON object of key, value pairs. */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] body;
        int status = 200;
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            if (path.equals("/api") || path.equals("/init")) {
                JSONObject reply;
                try {
                    if (maintenance != null) throw new ApiError("maintenance", maintenance);
                    synchronized (this) {
                        reply = path.equals("/api") ? api(q) : !q.containsKey("token") ? o("install_id", q.get("install_id"))
                                : o("user", user(q) != null ? userJson(user(q)) : o("id", "0"));
                    }
                } catch (ApiError e) {
                    reply = o("error", e.code, "message", e.getMessage());
                }
                body = reply.toString().getBytes(UTF_8);
            } else if (path.startsWith("/media/")) {
                String name = path.substring(7), ext = name.substring(name.lastIndexOf('.') + 1);
                type = ext.equals("png") ? "image/png" : ext.equals("m3u8") ? "application/vnd.apple.mpegurl"
                        : ext.equals("mp3") ? "audio/mpeg" : ext.equals("srt") ? "application/x-subrip" : "audio/wav";
                body = ext.equals("png") ? png(name) : ext.equals("m3u8") ? playlist(name) : ext.equals("mp3") ? mp3()
                        : ext.equals("srt") ? srt(name) : wav();
            } else if (path.equals("/pay")) {
                type = "text/html; charset=utf-8";
                body = payPage(q.getOrDefault("code", "")).getBytes(UTF_8);
            } else {
                status = 404;
                body = "not found".getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private String img(String name) {
        return base + "media/" + name + ".png";
    }

    private String media(String file) {
        return base + "media/" + file;
    }

    // ---- API ----

    private JSONObject api(Map<String, String> q) {
        JSONObject u = user(q), r = new JSONObject();
        int action = num(q, "action", 0);
        lastRequests.put(action, q);
        switch (action) {
            case 1:
                if (q.containsKey("purchases") || q.containsKey("favorite")) need(u);
                JSONArray list = new JSONArray();
                for (JSONObject p : page(select(q, u), q, 24)) list.put(card(p, q.get("person"), "1".equals(q.get("imdb"))));
                if (list.length() == 0) throw new ApiError("empty", "Nothing found");
                return o("list", list);
            case 2:
                return q.containsKey("product") ? productReply(product(q.get("product")), u) : o("user", userJson(need(u)));
            case 3:
                String gone = need(u).optString("id");
                users.remove(gone);
                tokens.values().removeIf(gone::equals);
                return r;
            case 4:
                need(u);
                if (q.containsKey("name")) put(u, "name", q.get("name"));
                if (q.containsKey("birth_year")) put(u, "birthYear", num(q, "birth_year", 0));
                if (q.containsKey("gender")) put(u, "gender", q.get("gender"));
                return o("user", userJson(u));
            case 5:
                return o("provider", providerJson(find(providers, q.get("id")), u));
            case 6:
                JSONObject viewed = product(q.get("product"));
                put(viewed, "visits", viewed.optLong("visits") + 1);
                return r;
            case 7:
                String key = otpKey(q);
                otps.put(key, String.format(Locale.US, "%04d", random.nextInt(10000)));
                return o("message", "A code was sent to " + key);
            case 8:
                return login(q);
            case 9:
                need(u);
                tokens.remove(q.get("token"));
                return r;
            case 13:
                JSONArray out = new JSONArray();
                int pid = num(q, "product", 0);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject c : comments)
                    if (pid > 0 ? c.optInt("p") == pid : c.optString("u").equals(q.get("user_id"))) found.add(0, c);
                for (JSONObject c : page(found, q, 24)) out.put(commentJson(c));
                if (out.length() == 0) throw new ApiError("empty", "No reviews");
                return o("comments", out);
            case 14:
                String rated = product(q.get("product")).optString("id");
                double sum = 0;
                int count = 0;
                for (JSONObject c : comments)
                    if (c.optString("p").equals(rated)) {
                        sum += c.optDouble("r");
                        count++;
                    }
                return o("rates", o("average", count > 0 ? sum / count : 0, "count", count));
            case 15:
                need(u);
                double rate = o("r", q.getOrDefault("rate", "")).optDouble("r", 0);
                if (!(rate > 0 && rate <= 5)) throw new ApiError("bad_rate", "Choose 1 to 5 stars");
                comments.add(o("id", nextId++, "p", product(q.get("product")).optInt("id"), "u", u.optString("id"),
                        "r", rate, "t", q.getOrDefault("text", ""), "time", LocalDate.now().toString(), "v", new JSONObject()));
                return r;
            case 16:
                JSONObject voted = comment(q.get("comment"));
                put(voted.optJSONObject("v"), need(u).optString("id"), num(q, "rate", 0) > 0 ? 1 : -1);
                return o("points", points(voted));
            case 17:
                reports.add(o("comment", comment(q.get("comment")).optInt("id"), "user", need(u).optString("id")));
                return r;
            case 20:
                return o("message", redeem(need(u), q.getOrDefault("code", "").trim().toUpperCase(Locale.US)));
            case 21:
                return o("categories", named(seed.optJSONArray("categories"), "cat", null, 0, 1000));
            case 22:
                return o("genres", named(seed.optJSONArray("genres"), null, null, 0, 1000));
            case 23:
                int per = num(q, "perpage", 24);
                return o("persons", named(seed.optJSONArray("persons"), "person", q.get("query"),
                        (Math.max(1, num(q, "page", 1)) - 1) * per, per));
            case 24:
                JSONArray all = seed.optJSONArray("channels"), channels = new JSONArray();
                String cat = q.getOrDefault("ch_cat", "");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.optJSONObject(i);
                    String id = c.optString("id");
                    if (c.optInt("type") == num(q, "ch_type", 0) && (cat.isEmpty() || cat.equals(c.optString("cat"))))
                        channels.put(o("id", id, "name", c.optString("name"), "image", img("ch" + id),
                                "stream", media("ch" + id + ".m3u8")));
                }
                return o("channels", channels);
            case 25:
                return home(q.get("provider"), u);
            case 26:
                return o("messages", seed.optJSONArray("messages"));
            case 28:
            case 29:
                String fav = product(q.get("product")).optString("id");
                JSONArray favs = need(u).optJSONArray("fav");
                for (int i = favs.length() - 1; i >= 0; i--) if (String.valueOf(favs.opt(i)).equals(fav)) favs.remove(i);
                if (action == 28) favs.put(Integer.parseInt(fav));
                return r;
            case 30:
                String[] offer = offer(q);
                return o("title", offer[0], "price", offer[1], "sku", offer[2]);
            case 31:
                return verify(q, need(u));
            case 32:
                JSONObject part = product(q.get("product"));
                JSONArray parts = new JSONArray();
                for (JSONObject p : products.values())
                    if (part.has("series") && part.optString("series").equals(p.optString("series")) && p != part)
                        parts.put(card(p, null, true));
                return o("products", parts);
            case 33:
                need(u);
                String code = q.getOrDefault("product_code", "");
                for (JSONObject p : products.values())
                    if (!code.isEmpty() && code.equals(p.optString("code")))
                        return o("url", base + "pay?code=" + code + "&user=" + u.optString("id"));
                throw new ApiError("not_found", "No such ticket");
            case 35:
                JSONArray txs = new JSONArray(), tx = need(u).optJSONArray("tx");
                List<JSONArray> rows = new ArrayList<>();
                for (int i = 0; i < tx.length(); i++) rows.add(tx.optJSONArray(i));
                for (JSONArray t : page(rows, q, 30))
                    txs.put(o("price", t.opt(0), "date", t.opt(1), "type", t.opt(2), "payload", t.opt(3)));
                if (txs.length() == 0) throw new ApiError("empty", "No transactions");
                return o("transactions", txs);
            case 41:
                return o("data", dataTab(product(q.get("product"))));
            case 42:
                reports.add(o("product", product(q.get("product")).optInt("id"), "user", need(u).optString("id"),
                        "text", q.getOrDefault("text", "")));
                return r;
            default:
                throw new ApiError("bad_action", "Unknown action " + action);
        }
    }

    private JSONObject user(Map<String, String> q) {
        String id = q.get("user_id"), token = q.get("token");
        return id != null && token != null && id.equals(tokens.get(token)) ? users.get(id) : null;
    }

    private static JSONObject need(JSONObject u) {
        if (u == null) throw new ApiError("auth", "Please sign in again");
        return u;
    }

    private static int num(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static JSONObject find(Map<String, JSONObject> map, String id) {
        JSONObject found = id == null ? null : map.get(id.trim());
        if (found == null) throw new ApiError("not_found", "Not found: " + id);
        return found;
    }

    private JSONObject product(String id) {
        return find(products, id);
    }

    private JSONObject comment(String id) {
        for (JSONObject c : comments) if (c.optString("id").equals(id)) return c;
        throw new ApiError("not_found", "No such comment");
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(v)) return true;
        return false;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> q, int defPer) {
        int per = Math.max(1, num(q, "perpage", defPer)), from = (Math.max(1, num(q, "page", 1)) - 1) * per;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + per));
    }

    private String name(String table, String id) {
        JSONArray a = seed.optJSONArray(table);
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i).optString("name");
        return "";
    }

    private boolean subscribed(JSONObject u, String provider) {
        String exp = u == null ? "" : u.optJSONObject("subs").optString(provider);
        return !exp.isEmpty() && !LocalDate.parse(exp).isBefore(LocalDate.now());
    }

    /** Bought (itself or in a bought pack), or, viaSubscription, under a live subscription (never a ticket). */
    private boolean owns(JSONObject u, JSONObject p, boolean viaSubscription) {
        if (u == null) return false;
        JSONArray bought = u.optJSONArray("bought");
        for (int i = 0; i < bought.length(); i++) {
            JSONObject b = products.get(String.valueOf(bought.opt(i)));
            if (b != null && (b == p || has(b.optJSONArray("items"), p.optString("id")))) return true;
        }
        return viaSubscription && !p.optBoolean("ticket") && subscribed(u, p.optString("prov"));
    }

    private static void keep(List<JSONObject> list, Map<String, String> q, String key, BiPredicate<JSONObject, String> t) {
        String v = q.get(key);
        if (v != null && !v.isEmpty()) list.removeIf(p -> !t.test(p, v));
    }

    private List<JSONObject> select(Map<String, String> q, JSONObject u) {
        List<JSONObject> l = new ArrayList<>(products.values());
        keep(l, q, "source", (p, v) -> v.startsWith("module:") ? has(p.optJSONArray("mod"), v.substring(7)) : v.equals(p.optString("kind")));
        keep(l, q, "category", (p, v) -> v.equals(p.optString("cat")));
        keep(l, q, "genre", (p, v) -> has(p.optJSONArray("genres"), v));
        keep(l, q, "query", (p, v) -> p.optString("name").toLowerCase(Locale.ROOT).contains(v.toLowerCase(Locale.ROOT)));
        keep(l, q, "country", (p, v) -> v.equalsIgnoreCase(p.optString("country")));
        keep(l, q, "purchases", (p, v) -> owns(u, p, false));
        keep(l, q, "year", (p, v) -> v.equals(p.optString("year")));
        keep(l, q, "language", (p, v) -> v.equalsIgnoreCase(p.optString("lang")));
        keep(l, q, "director", (p, v) -> has(p.optJSONArray("dir"), v));
        keep(l, q, "actor", (p, v) -> has(p.optJSONArray("act"), v));
        keep(l, q, "person", (p, v) -> has(p.optJSONArray("dir"), v) || has(p.optJSONArray("act"), v));
        keep(l, q, "tag", (p, v) -> has(p.optJSONArray("tags"), v));
        keep(l, q, "collection", (p, v) -> v.equals(p.optString("coll")));
        keep(l, q, "provider", (p, v) -> v.equals(p.optString("prov")));
        keep(l, q, "favorite", (p, v) -> has(u.optJSONArray("fav"), p.optString("id")));
        keep(l, q, "pack", (p, v) -> products.containsKey(v) && has(products.get(v).optJSONArray("items"), p.optString("id")));
        String sort = q.getOrDefault("sort", "new");
        Comparator<JSONObject> newest = Comparator.comparingInt(p -> -p.optInt("id"));
        if (sort.startsWith("random")) Collections.shuffle(l, random);
        else l.sort(sort.equals("name") ? Comparator.comparing(p -> p.optString("name"))
                : sort.equals("allvisit") ? Comparator.comparingLong(p -> -p.optLong("visits"))
                : sort.equals("recent") ? Comparator.<JSONObject, String>comparing(p -> p.optString("year")).reversed()
                .thenComparing(newest) : newest);
        return l;
    }

    private JSONObject card(JSONObject p, String person, boolean imdb) {
        JSONObject c = o("id", p.optInt("id"), "title", p.optString("name"), "thumb", img("p" + p.optString("id") + "_t"),
                "subscribed", p.optInt("price") > 0 ? 1 : 0, "hd", p.optBoolean("hd"),
                "multiple", p.has("items") || p.has("series"), "online", p.optBoolean("online"));
        if (imdb && p.has("imdb")) put(c, "imdb", p.optString("imdb"));
        if (person != null)
            put(c, "occupation", has(p.optJSONArray("dir"), person) ? "Director" : has(p.optJSONArray("act"), person) ? "Actor" : "");
        return c;
    }

    private JSONObject productReply(JSONObject p, JSONObject u) {
        String id = p.optString("id"), pre = "p" + id;
        int price = p.optInt("price");
        boolean ticket = p.optBoolean("ticket"), own = owns(u, p, true), open = price <= 0 || own;
        JSONObject d = o("id", p.optInt("id"), "name", p.optString("name"), "image", img(pre), "thumb", img(pre + "_t"),
                "sprite", img(pre + "_sprite"), "subtitle", p.optBoolean("sub") ? media(pre + ".srt") : "",
                "stream", p.optBoolean("demo") ? media(pre + "_demo.m3u8") : "", "ticket_stream", ticket,
                "ticket_sale", ticket, "ticket_stream_url", ticket && own ? media(pre + "_live.m3u8") : "",
                "price", price, "price_label", String.format(Locale.US, "%,d Toman", price), "purchased", price > 0 && own,
                "pack", p.has("items"), "type", p.optInt("type"), "duration", p.optInt("dur"), "length", p.optInt("len"),
                "category_id", p.optString("cat"), "category_name", name("categories", p.optString("cat")),
                "provider_id", p.optInt("prov"), "hd", p.optBoolean("hd"), "visits", p.optLong("visits"),
                "teaser", media(pre + "_teaser.wav"), "year", p.optString("year"), "description", p.optString("desc"),
                "imdb", p.optString("imdb"), "has_sub", p.optBoolean("sub"), "genres", tags("genres", p.optJSONArray("genres")),
                "tags", tags("tags", p.optJSONArray("tags")), "summary", p.optString("sum"), "product_code", p.optString("code"),
                "files", open ? files(p, "files", "_f") : new JSONArray(), "sources", open ? files(p, "src", "_s") : new JSONArray());
        return o("product", d, "streamPolicy", p.optString("policy", "all"),
                "favorit", u != null && has(u.optJSONArray("fav"), id), "showAd", price <= 0,
                "buy_type", p.optString("buy", "subscription"), "fullChannel", p.optBoolean("full"),
                "chPr", p.has("chpr") ? p.optJSONArray("chpr") : new JSONArray());
    }

    private JSONArray tags(String table, JSONArray ids) {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) out.put(o("id", ids.optString(i), "name", name(table, ids.optString(i))));
        return out;
    }

    /** Seed entries [quality, extension, size] become files {url, quality, title, size}. */
    private JSONArray files(JSONObject p, String key, String infix) {
        JSONArray in = p.optJSONArray(key), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONArray f = in.optJSONArray(i);
            out.put(o("url", media("p" + p.optString("id") + infix + i + "." + f.optString(1)), "quality", f.optInt(0),
                    "title", "", "size", f.optLong(2)));
        }
        return out;
    }

    private JSONArray dataTab(JSONObject p) {
        JSONArray out = new JSONArray();
        for (String[] row : new String[][]{{"Director", "dir"}, {"Cast", "act"}}) {
            JSONArray ids = p.optJSONArray(row[1]);
            StringBuilder names = new StringBuilder();
            for (int i = 0; ids != null && i < ids.length(); i++) names.append(i > 0 ? ", " : "").append(name("persons", ids.optString(i)));
            if (names.length() > 0) out.put(o("title", row[0], "value", names.toString()));
        }
        String[][] plain = {{"Year", p.optString("year")}, {"Length", p.optInt("len") + " min"}, {"Country", p.optString("country")},
                {"Language", p.optString("lang")}, {"Category", name("categories", p.optString("cat"))},
                {"Provider", name("providers", p.optString("prov"))}};
        for (String[] row : plain) if (!row[1].isEmpty()) out.put(o("title", row[0], "value", row[1]));
        return out;
    }

    private static JSONObject userJson(JSONObject u) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "name", "mobile", "username", "email", "birthYear", "gender", "credit"}) put(o, k, u.opt(k));
        return o;
    }

    private JSONObject providerJson(JSONObject p, JSONObject u) {
        String id = p.optString("id");
        JSONObject o = o("avatar", img("prov" + id), "header", img("prov" + id + "_header"), "subscribed", subscribed(u, id),
                "expire_date", u == null ? "" : u.optJSONObject("subs").optString(id));
        for (String k : new String[]{"name", "phone", "email", "website", "description", "free"}) if (p.has(k)) put(o, k, p.opt(k));
        return o;
    }

    private static int points(JSONObject c) {
        int sum = 0;
        JSONObject v = c.optJSONObject("v");
        for (Iterator<String> it = v.keys(); it.hasNext(); ) sum += v.optInt(it.next());
        return sum;
    }

    private JSONObject commentJson(JSONObject c) {
        JSONObject owner = users.get(c.optString("u")), p = products.get(c.optString("p"));
        return o("id", c.optInt("id"), "product_id", c.optInt("p"), "product_name", p == null ? "" : p.optString("name"),
                "owner", owner == null ? "" : owner.optString("name"), "rating", c.optDouble("r"), "points", points(c),
                "time", c.optString("time"), "text", c.optString("t"));
    }

    private JSONArray named(JSONArray all, String image, String query, int from, int count) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length() && out.length() < count; i++) {
            JSONObject e = all.optJSONObject(i);
            if (query != null && !e.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)) || from-- > 0)
                continue;
            JSONObject n = o("id", e.optString("id"), "name", e.optString("name"));
            out.put(image == null ? n : put(n, "image", img(image + e.optString("id"))));
        }
        return out;
    }

    private JSONObject home(String provider, JSONObject u) {
        JSONArray slides = new JSONArray(), rows = new JSONArray(), seedSlides = seed.optJSONArray("slides"), seedRows = seed.optJSONArray("rows");
        for (int i = 0; i < seedSlides.length(); i++) {
            JSONObject s = seedSlides.optJSONObject(i);
            slides.put(o("link", s.optString("link"), "bgcolor", s.optString("bgcolor"), "bg", img(s.optString("bg"))));
        }
        for (int i = 0; i < seedRows.length(); i++) {
            JSONObject row = seedRows.optJSONObject(i), params = new JSONObject();
            Map<String, String> rq = new HashMap<>();
            for (Iterator<String> it = row.optJSONObject("params").keys(); it.hasNext(); ) {
                String k = it.next();
                rq.put(k, row.optJSONObject("params").optString(k));
            }
            if (provider != null) rq.put("provider", provider);
            JSONArray cards = new JSONArray();
            for (JSONObject p : select(rq, u)) if (cards.length() < 10) cards.put(card(p, null, true));
            for (Map.Entry<String, String> e : rq.entrySet()) put(params, e.getKey(), e.getValue());
            rows.put(o("title", row.optString("title"), "params", params, "products", cards));
        }
        return o("slides", slides, "autoscroll", seed.optInt("autoscroll"), "rows", rows);
    }

    private static String otpKey(Map<String, String> q) {
        String mobile = q.getOrDefault("mobile", "").trim(), email = q.getOrDefault("email", "").trim();
        if (mobile.isEmpty() && email.isEmpty()) throw new ApiError("bad_request", "A mobile number or email is needed");
        return mobile.isEmpty() ? email : mobile;
    }

    private JSONObject login(Map<String, String> q) {
        String key = otpKey(q), code = q.containsKey("code") ? q.get("code") : q.get("pin"), field = key.contains("@") ? "email" : "mobile";
        if (code == null || !code.trim().equals(otps.get(key))) throw new ApiError("bad_code", "The code is not correct");
        otps.remove(key);
        JSONObject u = null;
        for (JSONObject each : users.values()) if (key.equals(each.optString(field))) u = each;
        if (u == null) {
            String id = String.valueOf(nextId++);
            u = o("id", id, "name", "", "mobile", "", "email", "", "username", key, "birthYear", 0, "gender", "", "credit", 0,
                    "fav", new JSONArray(), "bought", new JSONArray(), "subs", new JSONObject(), "tx", new JSONArray());
            users.put(id, put(u, field, key));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.optString("id"));
        return o("user", userJson(u), "token", token);
    }

    private String redeem(JSONObject u, String code) {
        JSONObject gifts = seed.optJSONObject("gifts");
        if (!gifts.has(code)) throw new ApiError("bad_code", "This gift code is not valid");
        if (!usedCodes.add(code)) throw new ApiError("bad_code", "This gift code was already used");
        int amount = gifts.optInt(code);
        put(u, "credit", u.optLong("credit") + amount);
        addTx(u, "+" + amount, "gift code", code);
        return amount + " coins were added to your credit";
    }

    /** Newest first. */
    private void addTx(JSONObject u, String price, String type, String payload) {
        JSONArray tx = u.optJSONArray("tx"), updated = new JSONArray().put(new JSONArray().put(price)
                .put(LocalDate.now().toString()).put(type).put(payload));
        for (int i = 0; i < tx.length(); i++) updated.put(tx.opt(i));
        put(u, "tx", updated);
    }

    /** [title, price label, sku, amount (days, coins or product id), price] of what purchase_type/provider/product name. */
    private String[] offer(Map<String, String> q) {
        int type = num(q, "purchase_type", 1);
        JSONObject p = type == 0 ? find(providers, q.get("provider")) : type == 2 ? seed.optJSONObject("credit") : product(q.get("product"));
        String label = String.format(Locale.US, "%,d Toman", p.optInt("price"));
        return type == 0 ? new String[]{p.optString("name") + " subscription, " + p.optInt("days") + " days", label,
                "sub_" + p.optString("id"), p.optString("days"), p.optString("price")}
                : type == 2 ? new String[]{p.optInt("amount") + " coins", label, "credit_" + p.optInt("amount"),
                p.optString("amount"), p.optString("price")}
                : new String[]{p.optString("name"), label, "product_" + p.optString("id"), p.optString("id"), p.optString("price")};
    }

    private JSONObject verify(Map<String, String> q, JSONObject u) {
        String[] o = offer(q);
        JSONObject data;
        try {
            data = new JSONObject(q.getOrDefault("purchase_data", ""));
        } catch (JSONException e) {
            throw new ApiError("bad_purchase", "The purchase data is not readable");
        }
        String token = data.optString("purchaseToken", data.optString("token", data.optString("orderId")));
        if (!o[2].equals(data.optString("productId")) || q.containsKey("sku") && !o[2].equals(q.get("sku"))
                || data.optInt("purchaseState") != 0 || token.isEmpty() || q.getOrDefault("signature", "").isEmpty()
                || !usedPurchases.add(token))
            throw new ApiError("bad_purchase", "The purchase could not be verified");
        int type = num(q, "purchase_type", 1);
        if (type == 0) {
            String prov = find(providers, q.get("provider")).optString("id"), exp = u.optJSONObject("subs").optString(prov);
            LocalDate from = exp.isEmpty() || LocalDate.parse(exp).isBefore(LocalDate.now()) ? LocalDate.now() : LocalDate.parse(exp);
            put(u.optJSONObject("subs"), prov, from.plusDays(Integer.parseInt(o[3])).toString());
        } else if (type == 2) put(u, "credit", u.optLong("credit") + Integer.parseInt(o[3]));
        else u.optJSONArray("bought").put(Integer.parseInt(o[3]));
        addTx(u, (type == 2 ? "+" + o[3] : "-" + o[4]), type == 0 ? "subscription" : type == 2 ? "credit" : "purchase", o[2]);
        return o("ok", true);
    }

    private synchronized String payPage(String code) {
        String name = "";
        for (JSONObject p : products.values()) if (code.equals(p.optString("code"))) name = p.optString("name");
        return "<html><body><h1>Ticket payment</h1><p>Ticket " + code.replaceAll("[^A-Za-z0-9]", "")
                + (name.isEmpty() ? " is unknown." : " for " + name + ".") + "</p><p>Online payment is not available here:"
                + " nothing was charged and no ticket was issued.</p></body></html>";
    }

    // ---- media ----

    private static byte[] playlist(String name) {
        String stem = name.substring(0, name.length() - 5);
        if (stem.matches("ch\\d+")) // a channel: a master playlist of a 360p and a 720p variant
            return ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,CODECS=\"avc1.42e01e,mp4a.40.34\"\n" + stem
                    + "-360.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.34\"\n"
                    + stem + "-720.m3u8\n").getBytes(UTF_8);
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < 3; i++) s.append("#EXTINF:2.0,\n").append(stem).append("-seg").append(i).append(".mp3\n");
        return s.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8);
    }

    /** 2 s of silent MPEG-1 Layer III: 56 frames of 144 bytes (32 kbit/s, 32 kHz, mono) with zero side info. */
    private static byte[] mp3() {
        ByteBuffer b = ByteBuffer.allocate(56 * 144);
        for (int f = 0; f < 56; f++) b.putInt(f * 144, 0xFFFB18C0);
        return b.array();
    }

    /** 2 s of a 440 Hz tone, 8 kHz 8-bit mono PCM. */
    private static byte[] wav() {
        int n = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(UTF_8)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        return b.array();
    }

    private static byte[] srt(String name) {
        String t = name.substring(0, name.length() - 4);
        return ("1\n00:00:00,000 --> 00:00:02,000\n" + t + ": first line\n\n2\n00:00:02,000 --> 00:00:04,000\n" + t
                + ": second line\n\n3\n00:00:04,000 --> 00:00:06,000\n" + t + ": last line\n").getBytes(UTF_8);
    }

    /** 64×64 in a colour picked from the name, with a light band; a sprite is 5×5 tiles of 64×36 in steps of shade. */
    private static byte[] png(String name) throws IOException {
        boolean sprite = name.contains("sprite");
        int w = sprite ? 320 : 64, h = sprite ? 180 : 64, rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DataOutputStream d = new DataOutputStream(new DeflaterOutputStream(z))) {
            for (int y = 0; y < h; y++) {
                d.write(0);
                for (int x = 0; x < w; x++) {
                    int c = sprite ? (rgb + (x / 64 + y / 36 * 5) * 0x0A0A0A) & 0xFFFFFF : y > h / 3 && y < h / 2 ? 0xF0F0F0 : rgb;
                    d.write(c >> 16);
                    d.writeShort(c);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeLong(0x89504E470D0A1A0AL);
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(d, "IDAT", z.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
