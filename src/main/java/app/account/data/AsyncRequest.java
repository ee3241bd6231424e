package app.account.data;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import app.network.ApiRequest;

import org.json.JSONObject;

/**
 * OTP call (request or submit): the same POST as ApiRequest, reported to an OtpRequestListener
 * with the action as its tag.
 */
public class AsyncRequest {

    public interface OtpRequestListener {
        /** The call failed (error reply or no connection). */
        boolean handleRequestFailure(int reqTag, boolean showSnackbar);

        void handleRequestSuccess(int reqTag, JSONObject response);
    }

    public final Context context;
    public final Map<String, String> params;
    public final int action;
    public final OtpRequestListener listener;
    public final boolean showSnackbar;

    public AsyncRequest(Context context, Map<String, String> params, int action, OtpRequestListener listener, boolean showSnackbar) {
        this.context = context;
        this.params = params;
        this.action = action;
        this.listener = listener;
        this.showSnackbar = showSnackbar;
    }

    public void execute() {
        TreeMap<String, String> form = new TreeMap<>(params);
        form.put("action", String.valueOf(action));
        ApiRequest.post(context, "AsyncRequest", ApiRequest.apiUrl(context), ApiRequest.encode(form), null, reply -> {
            if (reply == null || reply.has("error")) listener.handleRequestFailure(action, showSnackbar);
            else listener.handleRequestSuccess(action, reply);
        });
    }
}
