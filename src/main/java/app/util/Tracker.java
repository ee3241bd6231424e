package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.common.base.Store;
import app.util.common.base.StoreHost;

/**
 * The app's own usage tracker: it keeps the registration and counts sessions on the device (no
 * network of its own).
 */
public class Tracker {

    private static final String PREFS = "tracker";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void register(Context context, String appId, int channel, String installId, int versionCode) {
        getPrefs(context).edit()
                .putString("app_id", appId)
                .putInt("channel", channel)
                .putString("install_id", installId)
                .putInt("version_code", versionCode)
                .apply();
    }

    /**
     * Starts a session: counts it, stamps its start time and publishes both in the host's store.
     */
    public static void start(Context context, StoreHost host, boolean debug) {
        SharedPreferences prefs = getPrefs(context);
        int sessions = prefs.getInt("sessions", 0) + 1;
        long now = System.currentTimeMillis();
        prefs.edit().putInt("sessions", sessions).putLong("session_start", now).apply();
        Store store = host.getStore();
        store.appId = prefs.getString("app_id", null);
        store.installId = prefs.getString("install_id", null);
        store.sessionCount = sessions;
        store.sessionStart = now;
        if (debug) Log.d("Tracker", "session " + sessions + " of " + store.appId + " started");
    }
}
