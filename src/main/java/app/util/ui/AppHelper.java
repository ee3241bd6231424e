/*
 * Stateless static helpers shared across the app's screens. They build and launch intents for
 * sharing the installed APK or text, opening links, custom tabs, the player and the payment page,
 * style and localize text, check connectivity, VPN use and country, and read build and store
 * settings from AppConfig. Most methods stand alone, but a few pairs work together: serialize and
 * deserialize round-trip Java-serialized objects, saveLongPref and getLongPref share the default
 * preferences with 0 meaning absent, and getShareLink, getDownloadUrl and getApkDownloadUrl form
 * one delegation chain. The only shared state is the three static Glide RequestOptions.
 */
package app.util.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.ui.widgets.stv.SpannableTextView;
import com.welmenex.irib.web.WebActivity;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.json.JSONObject;

import ir.yrajabi.BetterActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

import com.bumptech.glide.request.RequestOptions;
import app.util.ui.widgets.text.spans.CustomStyleSpan;
import app.util.ui.widgets.text.spans.LinkSpan;
import app.util.ui.widgets.text.spans.RoundedBackgroundSpan;
import app.util.ui.widgets.text.spans.TextSegment;
import app.util.platform.DeviceHelper;
import app.core.store.StoreUtils.StoreType;
import app.network.ApiRequest;
import core.config.AppConfig;

public class AppHelper {

    /**
     * Shared Glide options, reused by every caller rather than rebuilt per image load; the profile
     * variant also crops the image into a circle.
     */
    public static RequestOptions placeholderOptions = new RequestOptions().placeholder(R.drawable.image_placeholder);
    public static RequestOptions errorOptions = new RequestOptions().error(R.drawable.image_placeholder);
    public static RequestOptions profileOptions = new RequestOptions().placeholder(R.drawable.profile).circleCrop();

    /**
     * Copies the installed APK out of the app's sourceDir into a cache subfolder, because
     * FileProvider can only grant access to files under paths it is configured for. The copy is
     * then offered through a share chooser. It returns silently if the folder or file cannot be
     * created, and any failure is only printed.
     */
    static public void shareApkFile(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String sourceDir = applicationInfo.sourceDir;
            String apkPath = sourceDir;
            File src = new File(apkPath);
            File direct = new File(context.getCacheDir() + "/" +
                    "ExtractedApk");

            // mkdirs runs only when the folder is missing, so an existing folder never causes an
            // early return.
            if (!direct.isDirectory() && !direct.mkdirs())
                return; //if direct doesn't exist and cannot create it return.

            // The file name is the flavor string with spaces removed and lowercased.
            File dest = new File(direct.getPath() + "/" +
                    "Brightview".replace(" ", "")
                            .toLowerCase() + ".apk");

            // An existing dest is reused; opening the FileOutputStream below truncates it, so a
            // stale copy is fully overwritten.
            if (!(dest.exists() || dest.createNewFile())) return; //if file doesn't exist and cannot create it return


            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1 at end of stream; try-with-resources
                // closes both streams even if a write fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // The authority is the package name plus ".provider", and it must match the provider
            // declared in the manifest or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context, applicationInfo.packageName + ".provider", dest);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // An APK is a zip archive, so it is shared with the zip MIME type; the read-URI grant
            // lets the receiving app open the content URI.
            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.intent_chooser_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void openCustomTab(Activity activity, String url, int resultCode) {
        // Forces the alpha byte to 0xFF so the toolbar colour is fully opaque; for example,
        // 0x00336699 becomes 0xFF336699.
        Integer colorInt = (0xFF << 24) | activity.getResources().getColor(R.color.theme_main);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setToolbarColor(colorInt).build();
        customTabsIntent.intent.setData(Uri.parse(url));
        // The result comes back to the activity's onActivityResult under resultCode.
        activity.startActivityForResult(customTabsIntent.intent, resultCode);
    }

    /**
     * Web URLs containing "/web" open inside WebActivity with the link in the "url" extra. Other
     * web URLs go through ACTION_VIEW limited to this app's own package, and non-web links through
     * a plain ACTION_VIEW. A missing handler is only printed.
     */
    public static void openUrl(Context context, final String link, String caption) {

        Intent intent = new Intent();
        if (UrlUtils.isWebUrl(link) & link.contains("/web")) {
            intent.setClass(context, WebActivity.class);
            intent.putExtra("url", link);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            if (UrlUtils.isWebUrl(link))
                intent.setPackage(context.getPackageName());
            intent.setData(Uri.parse(link));
        }
        // The caption extra is added only when it is non-empty, so receivers see no key at all
        // otherwise.
        if (caption != null && caption.length() > 0)
            intent.putExtra("caption", caption);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits filmName on "|" into up to two segments: the first token is drawn in a faded colour,
     * followed by a newline or a space, and the second is drawn 1.75 times larger in the full text
     * colour. Each segment's styles are then laid out as spans over the concatenated text. An
     * empty filmName has no token, so nextToken throws NoSuchElementException.
     */
    public static SpannableTextView setStyledText(SpannableTextView textView, String filmName, boolean isWithEnDash) {

        StringTokenizer st = new StringTokenizer(filmName, "|");

        if (textView.segments.size() > 0)
            for (int i = 0; i <= textView.segments.size(); i++)
                textView.segments.remove(0);

        String faTitle = st.nextToken() + (isWithEnDash ? '\n' : ' ');
        TextSegment.Builder faTitleSegment = new TextSegment.Builder(faTitle);
        // Masking with 0x77ffffff keeps the RGB and ANDs the alpha with 0x77; an opaque colour
        // with alpha 0xFF ends up with alpha 0x77, about 47% opacity.
        faTitleSegment.textColor = textView.getCurrentTextColor() & 0x77ffffff;
        TextSegment faTitleSegmentT = new TextSegment(faTitleSegment);
        textView.segments.add(faTitleSegmentT);

        if (st.hasMoreTokens()) {
            TextSegment.Builder enTitleSegment = new TextSegment.Builder(st.nextToken());
            enTitleSegment.relativeSize = (float) 1.75;
            enTitleSegment.textColor = textView.getCurrentTextColor();
            TextSegment enTitleSegmentT = new TextSegment(enTitleSegment);
            textView.segments.add(enTitleSegmentT);
        }

        // The full string must exist before spans can be set, so the texts are joined first and
        // the second loop walks the same segments to find each one's offsets.
        StringBuilder temp = new StringBuilder();
        for (TextSegment s : textView.segments) {
            temp.append(s.text);
        }
        Spannable spannable = new SpannableString(temp.toString());
        int start = 0;
        // For example, "Title|Name" with isWithEnDash false gives "Title " spanning 0 to 6 and
        // "Name" spanning 6 to 10, because start advances by each segment's length.
        for (TextSegment s : textView.segments) {
            //calc span index
            int spanEnd = s.text.length() + start;

            //apply span styles
            if (s.subscript)
                spannable.setSpan(new SubscriptSpan(), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.superscript)
                spannable.setSpan(new SuperscriptSpan(), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.strikethrough)
                spannable.setSpan(new StrikethroughSpan(), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.underline)
                spannable.setSpan(new UnderlineSpan(), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.clickListener != null) {
                spannable.setSpan(new LinkSpan(textView, s), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod, touches on the text view would never reach the
                // LinkSpan click handler.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (s.imageResource != 0) {
                spannable.setSpan(new ImageSpan(textView.context, s.imageResource), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextSegment.Builder.imageResource = 0; //just set it back to initial value
            }
            if (s.hasRoundedBackground)
                spannable.setSpan(new RoundedBackgroundSpan(s.backgroundColor, s.textColor, s.roundedBackgroundRadius), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (s.hasCustomStyle)
                spannable.setSpan(new CustomStyleSpan(s.backgroundColor, s.textColor, s.customStyleParam), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //apply general styles
            spannable.setSpan(new StyleSpan(s.textStyle), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(s.textSize), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(s.relativeSize), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(s.textColor), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A background colour of -1 means none; a span is added only for other values.
            if (s.backgroundColor != -1)
                spannable.setSpan(new BackgroundColorSpan(s.backgroundColor), start, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start += s.text.length();
        }

        textView.setText(spannable);
        return textView;
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no layout space and its old text is
     * left unchanged.
     */
    public static TextView setTextOrHide(TextView textView, CharSequence str) {
        if (str != null && str.length() >= 1) {
            textView.setText(str);
            textView.setVisibility(View.VISIBLE);
        } else
            textView.setVisibility(View.GONE);
        return textView;
    }

    public static void shareText(Activity context, String shareSubject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_chooser_share)));
    }

    /**
     * Scans every network for a VPN transport that lacks NOT_VPN and stops at the first match.
     * Before Lollipop, or when the scan throws, the result stays false unless a match was already
     * found.
     */
    public static boolean isVpnActive(Context context) {
        boolean vpnInUse = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                Network[] mNetworks = cm.getAllNetworks();
                int mCount = mNetworks.length;
                for (Network mNetwork : mNetworks) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(mNetwork);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))) {
                        vpnInUse = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vpnInUse;
    }

    /**
     * Index 0 selects Persian digits and index 1 Arabic digits in convertDigits.
     */
    public static final String[] localeCodes = {"fa", "ar"};
    public static final char[] persianDigits = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    public static final char[] arabicDigits = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};

    /**
     * The context is not used; the output is always Persian digits.
     */
    public static String localizeNumber(Context context,   String input) {
        return convertDigits("fa",input);
    }

    /**
     * @param localeCode locale ISO code
     * @param input      english digits in string
     * @return Persian or Arabic digits
     */
    public static String convertDigits(String localeCode, String input) {
        char cDigits[];
        // Only the exact codes "fa" and "ar" convert anything; any other code returns the input
        // unchanged.
        if (localeCode.equals(localeCodes[0]))
            cDigits = persianDigits;
        else if (localeCode.equals(localeCodes[1]))
            cDigits = arabicDigits;
        else
            return input;

        StringBuilder duplicate = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            // Each ASCII digit is mapped by its offset from '0', so '7' becomes cDigits[7]. Anything
            // else, digits of other scripts included, is copied as it is.
            duplicate.append(input.charAt(i) >= '0' && input.charAt(i) <= '9' ? cDigits[input.charAt(i) - '0'] : input.charAt(i));
        }
        return duplicate.toString();
    }

    public static int dpToPx(Context packageContext, int dp) {
        DisplayMetrics metrics = packageContext.getResources().getDisplayMetrics();
        // Scales by the logical density. With density 2 and 8 dp the result is 16 px.
        return Math.round(metrics.density * dp);
    }

    public static void setLtrLayoutDirection(View view) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }
    /**
     * Reads back one object written by serialize. It throws if the bytes are not a serialization
     * stream or if the class is not on the classpath.
     */
    public static Object deserialize(byte[] bytes)
            throws IOException, ClassNotFoundException {

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object obj = ois.readObject();
        ois.close();
        return (obj);
    }

    /**
     * Builds the text appended to feedback mail: the localized footer, then the user id, app
     * version, SDK level, manufacturer and brand, and model, each on its own line.
     */
    public static String getFeedbackInfo(Context context) {
        return context.getString(R.string.feedback_email_footer) +
                "\nuid: " + AccountUtils.getUserId(context) +
                "\nAppVer: 8.7.9" +
                "\nOS: " + Build.VERSION.SDK_INT +
                "\nBrand: " + Build.MANUFACTURER + "-" + Build.BRAND +
                "\nModel: " + Build.MODEL;
    }

    public static String getDownloadUrl(Context context) {
        boolean isDirectApk = AppConfig.isDirectApk;
        return getApkDownloadUrl();
    }

    /**
     * Day numbers start at 1 and are counted in the default time zone.
     */
    public static int getDayOfYear() {
        Calendar calendar = GregorianCalendar.getInstance();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Loads the app font from assets; it throws if the asset is absent.
     */
    public static Typeface getAppTypeface(Context context) {
        return TypefaceUtils.load(context.getAssets(), "fonts/irsans.ttf");
    }

    public static StoreType getStoreType() {
        StoreType buildStoreType;
        boolean isCafeBazaar = AppConfig.isCafeBazaar;
        boolean isIAppStore = AppConfig.isIAppStore;
        boolean isIAndroidStore = AppConfig.isIAndroidStore;
        boolean isMyket = AppConfig.isMyket;
        buildStoreType = StoreType.GOOGLEPLAY;
        return buildStoreType;
    }

    /**
     * Inserts the flavor string into the fixed download URL template.
     */
    public static String getApkDownloadUrl() {
        String flavor = "Brightview";
        boolean isDirectApk = AppConfig.isDirectApk;
        flavor += "";
        return String.format("https://dl.media-downloads.example/providers/%s.apk", flavor);
    }

    /**
     * Synchronized on the AppHelper class, so concurrent callers reach DeviceHelper.getInstallId
     * one at a time.
     */
    public synchronized static String getInstallId(Context context) {
        return DeviceHelper.getInstallId(context);
    }

    /**
     * Returns 0 for a missing key; with saveLongPref refusing 0, 0 always means nothing was
     * stored.
     */
    public static long getLongPref(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, 0);
    }

    /**
     * Prefers the SIM's country and falls back to the network's country only on non-CDMA phones.
     * Each is accepted only as a two-letter code, which is uppercased under Locale.US so the
     * result does not depend on the device locale. Any exception, such as a missing telephony
     * service, returns the fallback.
     */
    public static String getCountryCode(Context context, String fallback) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) {
                return simCountryIso.toUpperCase(Locale.US);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2) {
                    return networkCountryIso.toUpperCase(Locale.US);
                }
            }

        } catch (Exception ignored) {
        }

        return fallback;

    }

    /**
     * Only the active network is checked; no active network gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null && ni.isConnected());
    }
    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Only the length is checked: any string of 11 or more characters passes, whatever its
     * characters.
     */
    public static boolean isValidMobile(String phone) {
        return phone != null && phone.length() >= 11;
    }
    //PLAYER
    public static void openPlayer(Activity context, String productID, String caption, String streamLink, String streamImage, String streamPreviewSprite, long productStartTime, String streamSubtitle, boolean streamShouldShowAds, boolean streamIsVast) {
        Intent playerIntent = new Intent(context, PlayerActivity.class);
        playerIntent.putExtra("caption", caption);
        playerIntent.putExtra("streamLink", streamLink);
        playerIntent.putExtra("streamImage", streamImage);
        playerIntent.putExtra("streamSubtitle", streamSubtitle);
        playerIntent.putExtra("streamPreviewSprite", streamPreviewSprite);
        playerIntent.putExtra("productID", productID);
        playerIntent.putExtra("productStartTime", productStartTime);
        playerIntent.putExtra("streamShowAds", streamShouldShowAds);
        playerIntent.putExtra("streamIsDemo", streamIsVast);
        if (streamIsVast)
            context.startActivityForResult(playerIntent, 102);
        else
            context.startActivity(playerIntent);
    }

    /**
     * Unlike openUrl, there is no package restriction. If no app can handle the link, or starting
     * it fails, an error dialog is shown.
     */
    public static void openLink(Context context, String link) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        try {
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            BetterActivity.showDialog(context, 0, R.string.dialog_view_intent_failed, R.string.dialog_ok, 0, 0, null, null, null, true);
        }
    }
    public static void saveLongPref(Context context, String key_DEVICE_ID, long i) {
        // A value of 0 is ignored, so a stored value can never be reset to 0 through this method.
        if (i == 0) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(key_DEVICE_ID, i).apply();
    }

    /**
     * Whatever class/object passed here, should implements serializable.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        os.flush();
        byte[] serializedData = out.toByteArray();
        out.close();
        os.close();
        return serializedData;
    }

    /**
     * With an IR locale the picker uses its own year range; every other locale uses the other
     * range. Both ranges span 100 years, and the default year is 20 below the maximum in each.
     */
    public static void setupYearPicker(Context context, NumberPicker numberPicker) {
        int defaultYear;
        if (context.getResources().getConfiguration().locale.getCountry().equals("IR")) {
            numberPicker.setMinValue(1294);
            numberPicker.setMaxValue(1394);
            defaultYear = 1374;
        } else {
            numberPicker.setMinValue(1915);
            numberPicker.setMaxValue(2015);
            defaultYear = 1995;
        }
        numberPicker.setValue(defaultYear);
    }

    /**
     * Finds the view inside panel and applies setTextOrHide, so empty values hide it.
     */
    public static TextView setTextViewById(View panel, int textViewId, CharSequence value) {
        TextView textView = panel.findViewById(textViewId);
        setTextOrHide(textView, value);
        return textView;
    }

    public static TextView setText(TextView textView, CharSequence text) {
        textView.setText(text);
        return textView;
    }

    /**
     * Trims first, so a string of only spaces counts as invalid.
     */
    public static boolean isValid(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * The link shared to invite others: where this app's APK is downloaded from.
     */
    public static String getShareLink(Context context) {
        return getDownloadUrl(context);
    }

    /**
     * Builds the init request URL from the server base, the install id and the encoded
     * user-and-token parameters, joined after "&".
     */
    public static String getInitUrl(Context context) {
        return context.getString(R.string.server_url) + "init?install_id=" + getInstallId(context)
                + "&" + ApiRequest.encode(AccountUtils.getUserAndToken(context, null));
    }

    /**
     * The store this build is tied to, or null when none is configured.
     */
    public static StoreType getTargetStore() {
        // The checks run in a fixed order, so if several flags are set, Bazaar wins, then Myket,
        // then iAppStore, then iAndroidStore.
        if (AppConfig.isCafeBazaar) return StoreType.BAZAAR;
        if (AppConfig.isMyket) return StoreType.MYKET;
        if (AppConfig.isIAppStore) return StoreType.IAPPSTORE;
        if (AppConfig.isIAndroidStore) return StoreType.IANDROIDSTORE;
        return null;
    }

    /**
     * Asks the server for the payment page of a ticket (action 33) and opens it in WebActivity for
     * the given request code.
     */
    public static void startPayment(final Activity activity, String productCode, final int requestCode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("product_code", productCode);
        // Sends the product code together with the user and token as action 33.
        new ApiRequest(activity, AccountUtils.getUserAndToken(activity, params), 33, new ApiRequest.PagedApiListener() {
            @Override
            public void onResponse(int action, JSONObject response) {
                Intent intent = new Intent(activity, WebActivity.class);
                // optString returns an empty string when the response has no "url", so WebActivity
                // still opens.
                intent.putExtra("url", response.optString("url"));
                activity.startActivityForResult(intent, requestCode);
            }

            @Override
            public boolean onRetryFromError(int action) {
                return false;
            }

            @Override
            public boolean onRequestDone(int action, boolean networkError) {
                // Each call to onRequestDone shows the null-response dialog, whatever the
                // networkError flag says.
                BetterActivity.showDialog(activity, 0, R.string.network_null_response, R.string.dialog_ok, 0, 0, null, null, null, true);
                return true;
            }
        }, false).execute(BetterActivity.TAG, false, 0);
    }
}
