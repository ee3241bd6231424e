package app.core.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welmenex.filmaa.Firouzeh.R;

/**
 * The app stores the app can be rated in. The arrays are indexed by {@link StoreType#ordinal()}.
 */
public class StoreUtils {

    public enum StoreType {GOOGLEPLAY, BAZAAR, MYKET, IAPPSTORE, IANDROIDSTORE}

    public static int[] nameResIds = {R.string.store_googleplay, R.string.store_bazaar, R.string.store_myket,
            R.string.store_iappstore, R.string.store_iandroidstore};

    public static String[] packageNames = {"com.android.vending", "com.farsitel.bazaar", "ir.mservices.market",
            "com.iappstore.android", "com.iandroidstore.android"};

    /** The store's web page of an app; the package name is appended. */
    public static String[] webUrls = {"https://play.google.com/store/apps/details?id=", "https://cafebazaar.ir/app/",
            "https://myket.ir/app/", "https://play.google.com/store/apps/details?id=",
            "https://play.google.com/store/apps/details?id="};

    public static boolean isInstalled(Context context, StoreType type) {
        try {
            context.getPackageManager().getPackageInfo(packageNames[type.ordinal()], 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens this app's page in whichever store handles market links, else on the web. */
    public static void openDefault(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!start(context, intent))
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrls[0] + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens this app's page (where it is rated) in the given store, else the store's web page. */
    public static void openStore(Activity activity, StoreType type) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.setPackage(packageNames[type.ordinal()]);
        if (!start(activity, intent))
            start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrls[type.ordinal()] + activity.getPackageName())));
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
