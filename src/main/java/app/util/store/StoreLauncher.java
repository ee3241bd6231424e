package app.util.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.core.store.StoreUtils;
import app.core.store.StoreUtils.StoreType;

public class StoreLauncher {

    /** The store's page of the developer's apps; the developer id (the package name here) is appended. */
    public static String[] developerUris = {"market://dev?id=", "bazaar://collection?slug=by_author&aid=",
            "myket://developer/", "market://dev?id=", "market://dev?id="};

    /**
     * Opens the developer's apps in the given store; false when that store is not there to handle it.
     */
    public static boolean openDeveloperApps(Activity activity, StoreType type, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(developerUris[type.ordinal()] + packageName));
        intent.setPackage(StoreUtils.packageNames[type.ordinal()]);
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        activity.startActivity(intent);
        return true;
    }
}
