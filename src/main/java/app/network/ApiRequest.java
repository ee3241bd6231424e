package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.welmenex.filmaa.Firouzeh.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One API call: HTTP POST to server_url + "api" with the form body action=N plus the params. The
 * call runs on a background thread and its reply is delivered on the main looper. Replies may be
 * served from an in-memory cache, and calls can be cancelled by tag (see DialogHelper).
 */
public class ApiRequest {

    public interface PagedApiListener {
        /** A good reply (no "error" key). */
        void onResponse(int action, JSONObject response);

        /** The server could not be reached. Return true when handled (no onRequestDone follows). */
        boolean onRetryFromError(int action);

        /**
         * The call ended without data: networkError is true after an unhandled connection failure, or
         * after an "auth" reply when authAsFailure is set.
         */
        boolean onRequestDone(int action, boolean networkError);
    }

    /** Receives a reply on the main looper; null means the server could not be reached. */
    public interface Reply {
        void deliver(JSONObject reply);
    }

    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    static final Map<String, Cached> cache = new HashMap<>();

    public final Context context;
    public final Map<String, String> params;
    public final int action;
    public final PagedApiListener listener;
    /** When true an "auth" error reply is reported as onRequestDone(action, true). */
    public boolean authAsFailure;
    public View progressView;

    public ApiRequest(Context context, Map<String, String> params, int action, PagedApiListener listener, boolean authAsFailure) {
        this.context = context;
        this.params = params != null ? params : new HashMap<>();
        this.action = action;
        this.listener = listener;
        this.authAsFailure = authAsFailure;
    }

    public ApiRequest(Context context, Map<String, String> params, int action, PagedApiListener listener, View progressView) {
        this(context, params, action, listener, false);
        this.progressView = progressView;
    }

    /**
     * Sends the call. With useCache a reply cached less than cacheMinutes ago is used instead; a
     * good reply is cached when cacheMinutes is above 0.
     */
    public void execute(String tag, boolean useCache, int cacheMinutes) {
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
        TreeMap<String, String> form = new TreeMap<>(params);
        form.put("action", String.valueOf(action));
        String body = encode(form);
        String key = action + "?" + body;
        Cached cached = cache.get(key);
        if (useCache && cached != null && cached.until > System.currentTimeMillis()) {
            post(context, tag, null, null, cached.reply, this::deliver);
            return;
        }
        post(context, tag, apiUrl(context), body, null, reply -> {
            if (reply != null && !reply.has("error") && cacheMinutes > 0) {
                cache.put(key, new Cached(reply, System.currentTimeMillis() + cacheMinutes * 60000L));
            }
            deliver(reply);
        });
    }

    void deliver(JSONObject reply) {
        if (progressView != null) progressView.setVisibility(View.GONE);
        if (listener == null) return;
        if (reply == null) {
            if (!listener.onRetryFromError(action)) listener.onRequestDone(action, true);
        } else if (reply.has("error")) {
            listener.onRequestDone(action, authAsFailure && "auth".equals(reply.optString("error")));
        } else {
            listener.onResponse(action, reply);
        }
    }

    public static String apiUrl(Context context) {
        return context.getString(R.string.server_url) + "api";
    }

    /** Form-encodes the params (UTF-8). */
    public static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Runs a call in the background: POST of form to url, or GET when form is null (or the given
     * cached reply when url is null). The reply reaches done on the main looper unless the call
     * was cancelled first.
     */
    public static void post(Context owner, String tag, String url, String form, JSONObject cached, Reply done) {
        Call call = new Call(owner, tag);
        calls.add(call);
        executor.execute(() -> {
            JSONObject reply = cached;
            if (url != null) {
                try {
                    reply = parse(fetch(url, form));
                } catch (IOException e) {
                    reply = null;
                }
            }
            JSONObject result = reply;
            new Handler(Looper.getMainLooper()).post(() -> {
                calls.remove(call);
                if (!call.cancelled) done.deliver(result);
            });
        });
    }

    /** Cancels the running calls with this tag that were started from owner (any owner if null). */
    public static void cancel(Context owner, String tag) {
        synchronized (calls) {
            for (Call call : calls) {
                if ((owner == null || call.owner == owner) && (tag == null ? call.tag == null : tag.equals(call.tag))) {
                    call.cancelled = true;
                }
            }
        }
    }

    public static void clearCache() {
        cache.clear();
    }

    static String fetch(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return "{\"error\":\"http_" + code + "\"}";
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject(Collections.singletonMap("error", "bad_reply"));
        }
    }

    static class Call {
        final Context owner;
        final String tag;
        volatile boolean cancelled;

        Call(Context owner, String tag) {
            this.owner = owner;
            this.tag = tag;
        }
    }

    static class Cached {
        final JSONObject reply;
        final long until;

        Cached(JSONObject reply, long until) {
            this.reply = reply;
            this.until = until;
        }
    }
}
