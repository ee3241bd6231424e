/*
 * Tells whether a string is an http or https URL, using Android's URLUtil checks.
 */
package app.util.ui;

import android.webkit.URLUtil;

public class UrlUtils {

    public static boolean isWebUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
