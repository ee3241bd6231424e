package com.welmenex.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import app.account.data.AsyncRequest;
import app.account.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user and the token, kept in the "account" preferences, and the OTP login calls.
 */
public class AccountUtils {

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** True when a token is stored for a real user (id other than "0"). */
    public static boolean isLoggedIn(Context context) {
        return !prefs(context).getString("token", "").isEmpty() && !getUserId(context).equals("0");
    }

    /** Adds user_id and token to params (a new map when null) and returns it. */
    public static Map<String, String> getUserAndToken(Context context, Map<String, String> params) {
        if (params == null) params = new HashMap<>();
        params.put("user_id", getUserId(context));
        params.put("token", prefs(context).getString("token", ""));
        return params;
    }

    public static UserInfo getUserInfo(Context context) {
        UserInfo info = new UserInfo();
        try {
            info.parse(new JSONObject(prefs(context).getString("user", "{}")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Stores the reply's "user" object and "token" (each only when present). With clearFirst the
     * stored user and token are dropped before.
     */
    public static void saveUserInfo(Context context, JSONObject response, boolean clearFirst) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (clearFirst) editor.clear();
        JSONObject user = response.optJSONObject("user");
        if (user != null) editor.putString("user", user.toString());
        String token = response.optString("token", null);
        if (token != null) editor.putString("token", token);
        editor.apply();
    }

    public static String getUserId(Context context) {
        return getUserInfo(context).id;
    }

    public static String getUserMobile(Context context) {
        return getUserInfo(context).mobile;
    }

    /** Signs the user out on this device: the token and the stored user are dropped. */
    public static void deleteToken(Context context) {
        prefs(context).edit().remove("token").remove("user").apply();
    }

    /** Asks the server (action 7) to send a one-time pin to the mobile number or email. */
    public static void requestOtp(Context context, String site, String label, String labelEn, String flavor,
                                  AsyncRequest.OtpRequestListener listener, String mobile, String email, boolean showSnackbar) {
        Map<String, String> params = otpParams(site, label, labelEn, flavor, mobile, email);
        new AsyncRequest(context, params, 7, listener, showSnackbar).execute();
    }

    /** Sends the pin (action 8); a good reply holds the user and the token. */
    public static void submitOtp(Context context, String site, String label, String labelEn, String flavor,
                                 AsyncRequest.OtpRequestListener listener, String mobile, String email, String pin,
                                 String installId, boolean showSnackbar) {
        Map<String, String> params = otpParams(site, label, labelEn, flavor, mobile, email);
        params.put("pin", pin);
        params.put("install_id", installId);
        new AsyncRequest(context, params, 8, listener, showSnackbar).execute();
    }

    static Map<String, String> otpParams(String site, String label, String labelEn, String flavor, String mobile, String email) {
        Map<String, String> params = new HashMap<>();
        params.put("site", site);
        params.put("label", label);
        params.put("label_en", labelEn);
        params.put("flavor", flavor);
        params.put("mobile", mobile);
        params.put("email", email);
        return params;
    }
}
