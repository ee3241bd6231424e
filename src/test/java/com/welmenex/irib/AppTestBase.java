package com.welmenex.irib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.ui.api.DialogHelper;
import com.welmenex.account.AccountUtils;
import stubs.server.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in once per test class (fresh seed each time) and drives the main looper. */
public abstract class AppTestBase {
    protected static ServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerStandIn.start(18089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearCachedReplies() {
        DialogHelper.clearCache(context());
        App.downloadController = null; // a fresh controller over this test's own files
        validateNetwork();
    }

    /** The device's network is up and validated (ExoPlayer's downloads wait for that). */
    static void validateNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (fails after 10 s). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Runs the main looper for about the given time, so replies in flight arrive. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
    }

    /** Signs in as a seeded user, as the OTP login reply would. */
    protected static void signIn(String userId, String name, String mobile, String token) throws Exception {
        AccountUtils.saveUserInfo(context(), new JSONObject().put("token", token).put("user",
                new JSONObject().put("id", userId).put("name", name).put("mobile", mobile)), false);
    }

    protected static void signInAli() throws Exception {
        signIn("11", "Ali", "09120000001", "tok-ali");
    }
}
