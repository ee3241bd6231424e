package app.util.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.network.ApiRequest;

import org.json.JSONObject;

/**
 * API call for account screens: the same POST as ApiRequest, with the outcome reported through
 * ApiRequestListener.
 */
public class ApiRequest2 {

    public interface ApiRequestListener {
        /** A good reply; onDataReady(action, false) follows. */
        void onResponse(int action, JSONObject response);

        /** The call is over; hasError is true when no good reply came. */
        boolean onDataReady(int action, boolean hasError);

        /** The server refused the user's token. */
        void onAuthFailed(int action);

        /** The server could not be reached. Return true when handled (no onDataReady follows). */
        boolean shouldRetry();
    }

    public final Context context;
    public final Map<String, String> params;
    public final int action;
    public final ApiRequestListener listener;
    /** When true an "auth" error reply goes to onAuthFailed instead of onDataReady. */
    public final boolean reportAuth;
    /** Full URL fetched with GET instead of the API POST, when set. */
    public String url;

    public ApiRequest2(Context context, Map<String, String> params, int action, ApiRequestListener listener, boolean reportAuth) {
        this.context = context;
        this.params = params != null ? params : new HashMap<>();
        this.action = action;
        this.listener = listener;
        this.reportAuth = reportAuth;
    }

    public void execute(String tag) {
        String form;
        String target;
        if (url != null) {
            String query = ApiRequest.encode(params);
            target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
            form = null;
        } else {
            TreeMap<String, String> all = new TreeMap<>(params);
            all.put("action", String.valueOf(action));
            target = ApiRequest.apiUrl(context);
            form = ApiRequest.encode(all);
        }
        ApiRequest.post(context, tag, target, form, null, this::deliver);
    }

    void deliver(JSONObject reply) {
        if (reply == null) {
            if (!listener.shouldRetry()) listener.onDataReady(action, true);
        } else if (reply.has("error")) {
            if (reportAuth && "auth".equals(reply.optString("error"))) listener.onAuthFailed(action);
            else listener.onDataReady(action, true);
        } else {
            listener.onResponse(action, reply);
            listener.onDataReady(action, false);
        }
    }
}
