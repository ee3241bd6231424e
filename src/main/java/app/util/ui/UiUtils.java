package app.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.profile.ProfileActivity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import app.account.ui.ResumeAction;
import app.util.api.ApiRequest2;
import app.util.net.PagingListener;
import app.util.ui.list.ListType;

import ir.yrajabi.BetterActivity;

/**
 * Screen helpers: connection state, list retry/empty views, login and purchase screens, analytics,
 * requests by URL and purchase signatures.
 */
public class UiUtils {
    static final String RETRY_TAG = "RetryFragment";

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Puts a retry view into containerId; its button calls listener.onRetryClicked(). The text
     * says "no connection" when connectionError, else "could not load".
     */
    public static void showErrorFragment(FragmentManager fm, PagingListener listener, int containerId, boolean connectionError) {
        RetryFragment fragment = new RetryFragment();
        Bundle args = new Bundle();
        args.putBoolean("connectionError", connectionError);
        fragment.setArguments(args);
        fragment.listener = listener;
        fm.beginTransaction().replace(containerId, fragment, RETRY_TAG).commitAllowingStateLoss();
    }

    /** Removes the retry view that showErrorFragment put in. */
    public static void hideErrorFragment(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(RETRY_TAG);
        if (fragment != null) fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /** Shows the empty-state TextView emptyViewId of root with the text for type. */
    public static void showEmptyView(View root, int emptyViewId, ListType type) {
        if (root == null) return;
        TextView empty = root.findViewById(emptyViewId);
        empty.setText(emptyText(type));
        empty.setVisibility(View.VISIBLE);
    }

    /** showEmptyView plus the button buttonId, which calls listener. */
    public static void showEmptyWithButton(View root, int emptyViewId, int buttonId, View.OnClickListener listener, ListType type) {
        if (root == null) return;
        showEmptyView(root, emptyViewId, type);
        View button = root.findViewById(buttonId);
        button.setOnClickListener(listener);
        // Only a product's reviews offer "write a review"; the user's own list has no product to review.
        button.setVisibility(type == ListType.COMMENTS ? View.VISIBLE : View.GONE);
    }

    static int emptyText(ListType type) {
        switch (type) {
            case COMMENTS: return R.string.list_empty_comments;
            case USER_COMMENTS: return R.string.list_empty_user_comments;
            case PRODUCTS: return R.string.list_empty_products;
            case SEARCH_RESULT: return R.string.list_empty_search;
            case PURCHASES: return R.string.list_empty_purchases;
            default: return R.string.list_empty_general;
        }
    }

    /**
     * Opens the account screen with the action to resume after login and an optional link; for a
     * result when requestCode > 0.
     */
    public static void startLogin(Activity activity, ResumeAction action, String link, int requestCode) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("resumeAction", action);
        intent.putExtra("link", link);
        if (requestCode > 0) activity.startActivityForResult(intent, requestCode);
        else activity.startActivity(intent);
    }

    public static void startLogin(Activity activity, ResumeAction action) {
        startLogin(activity, action, null, 0);
    }

    /**
     * Opens the purchase screen: the provider's subscription when productId is 0, else the
     * product. For a result when requestCode > 0.
     */
    public static void startPurchase(Activity activity, int providerId, int productId, int requestCode) {
        Intent intent = new Intent(activity, PurchaseActivity.class);
        intent.putExtra("purchaseType", productId == 0 ? 0 : 1);
        intent.putExtra("providerID", providerId);
        intent.putExtra("productID", productId);
        intent.putExtra("canGift", false);
        if (requestCode > 0) activity.startActivityForResult(intent, requestCode);
        else activity.startActivity(intent);
    }

    /** Records the event category with its action and label. */
    public static void logEvent(FirebaseAnalytics tracker, String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        tracker.logEvent(category, bundle);
    }

    public static void logShare(FirebaseAnalytics analytics, String contentType, String itemName, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * GET of url (params, if any, added to its query), reported to listener as action 0 the way
     * ApiRequest2 reports; reportAuth as there.
     */
    public static void sendRequest(Activity activity, ApiRequest2.ApiRequestListener listener, String url,
                                   Map<String, String> params, boolean reportAuth) {
        ApiRequest2 request = new ApiRequest2(activity, params, 0, listener, reportAuth);
        request.url = url;
        request.execute(BetterActivity.TAG);
    }

    /** True when signature is a valid SHA1withRSA signature of signedData under the base64 key. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Whether visit counts are shown (setting "stats_enabled", on by default). */
    public static boolean isStatsEnabled(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("stats_enabled", true);
    }

    /** The retry view of a list: a message and a retry button. */
    public static class RetryFragment extends Fragment {
        public PagingListener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.list_retry, container, false);
            boolean connectionError = getArguments() != null && getArguments().getBoolean("connectionError");
            ((TextView) view.findViewById(R.id.list_retry_text)).setText(connectionError
                    ? R.string.list_retry_message : R.string.list_load_failed);
            view.findViewById(R.id.list_retry_btn).setOnClickListener(v -> {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                if (listener != null) listener.onRetryClicked();
            });
            return view;
        }
    }
}
