/*
 * Sets up process-wide state when the app starts. It publishes itself in a static field, creates
 * the Store that getStore returns, and installs a ViewPump with a Calligraphy interceptor so
 * inflated views get the default font. It then initializes Firebase Analytics and schedules
 * Tracker registration one second later. The static accessors depend on onCreate having set
 * instance first; getDownloadController in particular builds its controller from that instance's
 * application context.
 */
package com.welmenex.irib;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.filmaa.Firouzeh.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.Tracker;
import app.util.common.base.Store;
import app.util.common.base.StoreHost;
import app.util.ui.AppHelper;
import app.util.ui.download.DownloadController;

import core.config.AppConfig;

import io.github.inflationx.viewpump.Interceptor;
import io.github.inflationx.viewpump.ViewPump;

public class App extends Application implements StoreHost {

    /**
     * Assigned in onCreate and read by getApplication, so static helpers that go through it work
     * only after the application has been created.
     */
    public static App instance;
    public static DownloadController downloadController;
    public Store store;
    public boolean ready;
    public boolean started;


    @Override
    public void onCreate() {
        super.onCreate();
        // initialize things
        instance = this;
        store = new Store();

        // create typeface config
        ArrayList interceptors = new ArrayList<>();
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_default_file))
                .setFontAttrId(R.attr.fontPath)
                .build();
        interceptors.add(new CalligraphyInterceptor(config));
        // One interceptor is added above, so size is 1 and the singleton branch is taken; the
        // other branches keep the loop below working with zero or several interceptors.
        int size = interceptors.size();
        List interceptorList;
        if (size != 0) {
            if (size != 1) {
                interceptorList = new ArrayList<>(interceptors);
            } else {
                interceptorList = Collections.singletonList(interceptors.get(0));
            }
        } else {
            interceptorList = Collections.emptyList();
        }
        // install the font interceptor for all inflated views
        ViewPump.Builder viewPump = ViewPump.builder();
        for (Object interceptor : interceptorList) viewPump.addInterceptor((Interceptor) interceptor);
        // Installed globally in Application.onCreate, which runs before any activity inflates its
        // layouts.
        ViewPump.init(viewPump.build());
        FirebaseAnalytics.getInstance(this);

        boolean useSlides = AppConfig.useSlides;
        // The Handler is created on the main thread, so the lambda runs on the main looper about
        // 1000 ms after launch; inside it, this is the App instance passed to Tracker.start.
        new Handler().postDelayed(() -> {
            Tracker.register(getApplicationContext(), "YOUR_APP_ID", 43, AppHelper.getInstallId(App.this), 879);
            Tracker.start(getApplicationContext(), this, false);
        }, 1000);

        getResources().getStringArray(R.array.secrets);

        boolean log = AppConfig.logging;

        started = false;
    }

    @Override
    public Store getStore() {
        return store;
    }

    public static App getApplication() {
        return instance;
    }

    public static String getAppLabel(Context c) {
        return "\u0641\u06cc\u0631\u0648\u0632\u0647";
    }

    public static DownloadController getDownloadController() {
        // Created on first call and reused afterwards; if onCreate has not yet set instance,
        // getApplication returns null and this call fails.
        if (downloadController == null){
            downloadController = new DownloadController(App.getApplication().getApplicationContext());
        }
        return downloadController;
    }

    public static int getVersionCode() {
        // Same fixed number that onCreate passes as the last argument of Tracker.register.
        return 879;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
