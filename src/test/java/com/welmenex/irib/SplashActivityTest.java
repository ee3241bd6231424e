package com.welmenex.irib;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.provider.ProviderActivity;

import app.util.ui.market.models.ProductFile;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import stubs.server.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    /** The init reply arrives from the server and the splash opens the provider home and finishes. */
    @Test
    public void initReplyOpensProviderHome() {
        // `setup` runs create through resume, and that is what sends the init request.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The reply is handled off the test thread, so the test polls until the activity finishes
        // instead of asserting at once.
        waitUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProviderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isLaunched);
        // On success the error view stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_error).getVisibility());
    }

    /** Inflated text gets the default font; the Tracker registers and starts a session after 1 s. */
    @Test
    public void appStartAppliesFontAndStartsTracker() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // `assertSame` holds only if `load` returns the cached Typeface for the same asset path,
        // so the view's font must come from the default font file.
        assertSame(TypefaceUtils.load(splash.getAssets(), splash.getString(R.string.font_default_file)),
                ((TextView) splash.findViewById(R.id.splash_error)).getTypeface());
        // No session exists right after start-up; the 1100 ms idle goes just past the tracker's 1
        // s delay, and exactly one session must then be recorded.
        assertEquals(0, App.instance.store.sessionCount);
        idle(1100);
        assertEquals(1, App.instance.store.sessionCount);
        // The store also records the app id the tracker registered with.
        assertEquals("YOUR_APP_ID", App.instance.store.appId);
    }

    /** The init request carries the stored sign-in; its reply refreshes the user, or signs out a dead token. */
    @Test
    public void initReplySavesUserInfo() throws Exception {
        // The stored name "Old name" differs from the name the server returns for `tok-ali`, so
        // reading "Ali Test" afterwards proves the reply was saved.
        signIn("11", "Old name", "09120000001", "tok-ali");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(splash::isFinishing);
        assertEquals("Ali Test", AccountUtils.getUserInfo(context()).name);
        // The same user is signed in again with another token; the reply for this token must leave
        // the app signed out.
        signIn("11", "Ali", "09120000001", "tok-stale");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(again::isFinishing);
        assertFalse(AccountUtils.isLoggedIn(context()));
    }

    /** Server down gives "no internet" and retry; retry once it is back goes on to the provider home. */
    @Test
    public void serverDownShowsNoInternetThenRetryGoesOn() throws Exception {
        // With the server stopped, the request fails at the connection, and the splash must show
        // the no-internet text.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.splash_retry_btn);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.connection_error_no_internet), text(splash, R.id.splash_error));
        // No downloads are stored yet, so the downloads button stays GONE.
        assertEquals(View.GONE, splash.findViewById(R.id.splash_downloads_btn).getVisibility());
        // The server is restarted on the same port the app calls; the field is reassigned so later
        // code refers to the running instance.
        server = ServerStandIn.start(18089);
        retry.performClick();
        waitUntil(splash::isFinishing);
        assertEquals(ProviderActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** An error reply shows the server-error text and VPN toast; stored downloads add the downloads button. */
    @Test
    public void errorReplyShowsServerErrorAndDownloads() {
        // A maintenance text makes the server send an error reply instead of the init data.
        server.maintenance = "Back soon";
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // Every network is given VPN transport and loses `NOT_VPN`, so the app sees a VPN and adds
        // the turn-VPN-off toast to the error.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, vpn);
        // The `finally` block removes all downloads and clears the maintenance text, even if an
        // assertion fails.
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            View retry = splash.findViewById(R.id.splash_retry_btn), downloads = splash.findViewById(R.id.splash_downloads_btn);
            waitUntil(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(splash.getString(R.string.network_null_response), text(splash, R.id.splash_error));
            assertEquals(splash.getString(R.string.toast_please_turn_vpn_off),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
            assertEquals(View.GONE, downloads.getVisibility());
            ProductFile file = new ProductFile();
            file.url = "http://127.0.0.1:18089/media/splash.wav";
            file.title = "Morning Light SD";
            App.getDownloadController().startDownload(null, file, null);
            // The download is recorded asynchronously, so the test waits until the store holds
            // exactly one entry.
            waitUntil(() -> App.getDownloadController().downloadStore.getAll().size() == 1);
            // Retry runs the init again; this time the download store is not empty, so the error
            // state must also show the downloads button.
            retry.performClick();
            waitUntil(() -> downloads.getVisibility() == View.VISIBLE);
            downloads.performClick();
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
            // `DownloadsActivity` is built from the very intent the splash started, so any extras
            // it carries are applied.
            ListView list = Robolectric.buildActivity(DownloadsActivity.class, next).setup().get().findViewById(R.id.downloads_list);
            assertEquals(1, list.getAdapter().getCount());
            // Each adapter item is a map, and the download's title is stored under the key
            // "title".
            assertEquals("Morning Light SD", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
        } finally {
            App.getDownloadController().downloadManager.manager.removeAllDownloads();
            server.maintenance = null;
        }
    }

    /**
     * Reads a TextView's text as a plain String; the cast fails if the id is not a TextView.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
