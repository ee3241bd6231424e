/*
 * Offers two share actions, each first logging an APP event through the activity's tracker:
 * sharing a text message that carries the app's share link, or sharing the app's APK file through
 * AppHelper.
 */
package com.welmenex.irib;

import android.os.Bundle;
import android.view.View;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import app.util.ui.AppHelper;
import app.util.ui.UiUtils;
import core.config.AppConfig;

public class ShareActivity extends BetterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        boolean shareEnabled = AppConfig.shareEnabled;
    }

    public void shareLink(View v) {
        UiUtils.logEvent(tracker, "APP", "APP_LINK", "0");
        // The share_message_for_provider string is formatted with two arguments: a provider name
        // and the link returned by AppHelper.getShareLink.
        AppHelper.shareText(ShareActivity.this, getString(R.string.share_message_for_provider,
                "Example Provider", AppHelper.getShareLink(ShareActivity.this)));
    }

    /**
     * Logs the APP_FILE event before handing off to AppHelper.shareApkFile.
     */
    public void shareApk(View v) {
        UiUtils.logEvent(tracker, "APP", "APP_FILE", "0");
        AppHelper.shareApkFile(ShareActivity.this);
    }
}
