/*
 * Robolectric tests that drive the share, feedback and rate screens by clicking their buttons and
 * checking the intents they start. `open` builds an activity through create, start and resume and
 * keeps it in `a`, which `chosen`, `opened` and the assertions all read, so each test must call
 * `open` first. `chosen` clicks a button and unwraps the real intent from the chooser it starts.
 * `install` registers fake store packages with single-color icons, so the rate list can be checked
 * by icon color. `reset` clears the static `AppConfig.isMyket` flag after every test.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import com.welmenex.filmaa.Firouzeh.R;

import core.config.AppConfig;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackRateTest {
    /**
     * The activity most recently opened; it is replaced on every `open` call, so later helpers
     * always act on the newest screen.
     */
    Activity a;

    Activity open(Class<? extends Activity> type) {
        // The assignment and the return share one expression, so callers can chain `findViewById`
        // on the result while `a` is also set.
        return a = Robolectric.buildActivity(type, new Intent(getApplication(), type)).setup().get();
    }

    // the intent in the chooser the button starts
    Intent chosen(int button) {
        a.findViewById(button).performClick();
        // `getNextStartedActivity` removes the intent from the queue, so each `chosen` call sees
        // only the intent its own click started.
        Intent c = shadowOf(a).getNextStartedActivity();
        // The button has to wrap its intent in a chooser; the intent the test checks sits in
        // `EXTRA_INTENT`.
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @After
    public void reset() {
        // The flag is static and lives for the whole JVM, so the value set in
        // `rateOpensStoreDirectly` would otherwise leak into later tests.
        AppConfig.isMyket = false;
    }

    /** Share text with the link; share the APK copy through the FileProvider. */
    @Test
    public void shareLinkAndApk() throws Exception {
        open(ShareActivity.class);
        Intent t = chosen(R.id.share_link_btn);
        assertEquals("text/plain Watch Example Provider in this app: https://dl.media-downloads.example/providers/Brightview.apk",
                t.getType() + " " + t.getStringExtra(Intent.EXTRA_TEXT));
        Intent f = chosen(R.id.share_apk_btn);
        // The middle value is the flags masked with `FLAG_GRANT_READ_URI_PERMISSION`, whose value
        // is 1, so "1" means the read grant is set.
        assertEquals("application/zip 1 content://com.welmenex.filmaa.Firouzeh.provider/apk/brightview.apk",
                f.getType() + " " + (f.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) + " " + f.getParcelableExtra(Intent.EXTRA_STREAM));
        // The installed APK at `sourceDir` and the cached copy under `ExtractedApk` must match
        // byte for byte, which shows the share copies the whole APK before exposing it.
        assertArrayEquals(Files.readAllBytes(new File(a.getApplicationInfo().sourceDir).toPath()),
                Files.readAllBytes(new File(a.getCacheDir(), "ExtractedApk/brightview.apk").toPath()));
    }

    /** Email chooser (label, device info); rate opens RateActivity, closes. */
    @Test
    public void feedbackEmailAndRate() {
        open(FeedbackActivity.class);
        Intent e = chosen(R.id.feedback_email_btn);
        assertEquals(Intent.ACTION_VIEW + " mailto:android@videoapp.example " + App.getAppLabel(a),
                e.getAction() + " " + e.getDataString() + " " + e.getStringExtra(Intent.EXTRA_SUBJECT));
        // The check stops at "OS: " because the OS text that follows depends on the SDK the test
        // runs on.
        assertTrue(e.getStringExtra(Intent.EXTRA_TEXT).contains("\nuid: 0\nAppVer: 8.7.9\nOS: "));
        a.findViewById(R.id.feedback_comments_btn).performClick();
        assertEquals(RateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * The color given to each package becomes its icon, so a test can tell which store's icon a
     * list row shows by reading the color back.
     */
    static void install(String pkg, int color) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(getApplication().getPackageManager()).installPackage(p);
        shadowOf(getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(color));
    }

    // the app's page in that store was opened
    void opened(String pkg) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Data and target package are joined into one string; a null package prints as "null", so
        // `opened(null)` expects an intent with no store package set.
        assertEquals("market://details?id=" + a.getPackageName() + " " + pkg, i.getDataString() + " " + i.getPackage());
    }

    /** Two installed stores listed (name, icon); a tap opens one. */
    @Test
    public void rateListsInstalledStores() {
        install("com.farsitel.bazaar", 1);
        install("ir.mservices.market", 2);
        ListView list = open(RateActivity.class).findViewById(R.id.rate_markets_list);
        // `populateItems` makes the adapter create its child views, so `getChildAt` works without
        // a layout pass.
        shadowOf(list).populateItems();
        // Row 1 must be the second store installed, `ir.mservices.market`: it is expected to show
        // the name Myket and the icon of color 2.
        assertEquals("Myket", ((TextView) list.getChildAt(1).findViewById(R.id.market_name)).getText().toString());
        assertEquals(2, ((ColorDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.market_logo)).getDrawable()).getColor());
        shadowOf(list).performItemClick(1);
        opened("ir.mservices.market");
        assertEquals(a.getString(R.string.toast_please_wait), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }

    /** None, one installed or a configured store: opens it, closes. */
    @Test
    public void rateOpensStoreDirectly() {
        // With no store installed, the screen opens the market link with no package and finishes
        // at once.
        assertTrue(open(RateActivity.class).isFinishing());
        opened(null);
        // With a single store installed, the screen goes to that store directly instead of listing
        // it.
        install("com.farsitel.bazaar", 0);
        assertTrue(open(RateActivity.class).isFinishing());
        opened("com.farsitel.bazaar");
        install("ir.mservices.market", 0);
        // Two stores are now installed, which would normally show the list; setting `isMyket`
        // makes the screen pick Myket directly.
        AppConfig.isMyket = true;
        assertTrue(open(RateActivity.class).isFinishing());
        opened("ir.mservices.market");
    }
}
