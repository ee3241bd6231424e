package app.util.ui.api;

import android.content.Context;

import app.network.ApiRequest;

/**
 * Request queue helpers: cancelling a screen's calls and dropping cached replies.
 */
public class DialogHelper {

    /** Calls with this tag started from context deliver nothing any more. */
    public static void cancelRequests(Context context, String tag) {
        ApiRequest.cancel(context, tag);
    }

    public static void clearCache(Context context) {
        ApiRequest.clearCache();
    }
}
