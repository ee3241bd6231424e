package app.util.platform;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceHelper {

    /** A random id made on first use and kept for the life of the installation. */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String installId = prefs.getString("install_id", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", installId).apply();
        }
        return installId;
    }
}
