/*
 * Splash screen that waits one second, requests the init URL and shows a progress view. On success
 * it saves the user info and opens ProviderActivity. On failure it shows an error message with a
 * retry button, and also a downloads button when stored downloads exist. ApiRequest2 callbacks
 * (onResponse, onDataReady, shouldRetry) switch the screen between showLoading and showError. The
 * isLaunched flag stops the activity from acting on results once it has started another screen.
 */
package com.welmenex.irib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.provider.ProviderActivity;

import ir.yrajabi.BetterActivity;

import app.util.ui.AppHelper;
import app.util.api.ApiRequest2;
import app.util.ui.download.DownloadController;
import app.util.ui.UiUtils;
import core.config.AppConfig;

import org.json.JSONObject;

public class SplashActivity extends BetterActivity implements ApiRequest2.ApiRequestListener, View.OnClickListener {
	
	public boolean  isLaunched;
	public Handler  handler   = new Handler();
	/**
	 * One shared Runnable is used for both the delayed first request and the removal in onDestroy;
	 * removeCallbacks matches only this same instance.
	 */
	public Runnable retryTask = new Runnable() {
		@Override
		public void run() {
		    fetchData();
		}
	};
	
	/**
	 * Sends the init request with this activity as the listener, then switches the screen to the
	 * loading state.
	 */
	public final void fetchData() {
		UiUtils.sendRequest(SplashActivity.this, SplashActivity.this,
				AppHelper.getInitUrl(this), null, true);
		showLoading();
	}
	
	public final void showLoading() {
		// Error text and retry button become INVISIBLE, so they keep their layout space, while the
		// downloads button becomes GONE.
		findViewById(R.id.splash_error).setVisibility(View.INVISIBLE);
        findViewById(R.id.splash_retry_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_downloads_btn).setVisibility(View.GONE);
	}
	
	public final void showError(boolean isConnectionError) {
		// A true flag (from shouldRetry) shows the no-internet text; a false flag (from
		// onDataReady with an error) shows the null-response text.
		AppHelper.setText(findViewById(R.id.splash_error),
				getString(isConnectionError
						? R.string.connection_error_no_internet
						: R.string.network_null_response));
        findViewById(R.id.splash_error).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_retry_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_progress).setVisibility(View.INVISIBLE);
        DownloadController downloadController = App.getDownloadController();
        downloadController.refresh();
        // The downloads button appears only if the refreshed download store holds at least one
        // entry.
        if (downloadController.downloadStore.getAll().size() > 0) {
            findViewById(R.id.splash_downloads_btn).setVisibility(View.VISIBLE);
        }
        // The VPN warning is shown only for a bad response, not for a connection failure.
        if (!isConnectionError && AppHelper.isVpnActive(SplashActivity.this)) {
            showToast(R.string.toast_please_turn_vpn_off, Toast.LENGTH_LONG, ToastType.TOAST_WARNING);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
        /* Send the first request after a short delay. */
        handler.postDelayed(retryTask, 1000L);
        /* Prepare the retry and downloads buttons. */
        findViewById(R.id.splash_retry_btn).setOnClickListener(this);
        findViewById(R.id.splash_downloads_btn).setOnClickListener(this);
        /* Start splash image animation. */
        ImageView splash = findViewById(R.id.splash_image);
        splash.startAnimation(AnimationUtils.loadAnimation(SplashActivity.this,
                R.anim.fall_appear_from_top));

        // Set by launchActivity; once true, onDataReady ignores further responses.
        isLaunched = false;
	}
	
	@Override
	public void onDestroy() {
		// A splash left within the first second sends no request.
		handler.removeCallbacks(retryTask);
		super.onDestroy();
	}

	@Override
	public void onAuthFailed(int api) {
		boolean logFailures = AppConfig.logFailures;
	}

	@Override
	public void onResponse(int api, JSONObject response) {
		// If onDataReady arrives after this, isLaunched makes it return false instead of opening
		// ProviderActivity a second time.
		AccountUtils.saveUserInfo(this, response, false);
		launchActivity(ProviderActivity.class);
	}
	
	public final void launchActivity(Class<?> classToLaunch) {
        Intent activityIntent = new Intent(SplashActivity.this, classToLaunch);
        startActivity(activityIntent);
        finish();

        // From here on onDataReady returns false without touching the finished activity's views.
        isLaunched = true;
	}

	@Override
	public boolean shouldRetry() {
		// Treated as a connection failure: the no-internet message and the retry button are shown.
		showError(true);
		return true;
	}

	@Override
	public boolean onDataReady(int api, boolean hasError) {
		if (isLaunched) return false;
		boolean logResponses = AppConfig.logResponses;
        if (hasError) {
        	showError(false);
        } else {
        	launchActivity(ProviderActivity.class);
        }
		return true;
	}

	@Override
	public void onClick(View v) {
		// Both buttons first switch to the loading view; for the downloads button, the activity
		// then finishes through launchActivity.
		showLoading();
		switch (v.getId()) {
			case R.id.splash_retry_btn:
				fetchData();
				break;
			case R.id.splash_downloads_btn:
				launchActivity(DownloadsActivity.class);
				break;
		}
	}

}
