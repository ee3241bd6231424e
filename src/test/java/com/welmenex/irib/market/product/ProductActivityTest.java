package com.welmenex.irib.market.product;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.gallery.FullImageActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.web.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.account.ui.ResumeAction;
import app.util.ui.AppHelper;
import stubs.server.ServerStandIn;

import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest extends AppTestBase {
    /**
     * The controller is kept so a test can recreate the page; recreation replaces the activity,
     * which is why `loaded` reads `a` back from `ctl.get()`.
     */
    ActivityController<ProductActivity> ctl;
    ProductActivity a;

    void open(Intent i) {
        ctl = Robolectric.buildActivity(ProductActivity.class, i).setup();
        loaded();
    }

    void loaded() {
        // The idle lets posted main-looper work run first; the page counts as loaded only once
        // `viewPager` is set and the rating layout is shown.
        idle(500);
        waitUntil(() -> ctl.get().viewPager != null && ctl.get().findViewById(R.id.product_rating_layout).isShown());
        a = ctl.get();
    }

    static Intent byId(int id) {
        // Opens the page by id through the extras; `productName` is set because the page receives
        // it alongside the id.
        return new Intent(context(), ProductActivity.class).putExtra("productID", id).putExtra("productName", "P");
    }

    static Intent link(int id) {
        // Opens the page by deep link, with the id in the `id` query parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("videoapp://product/?id=" + id));
    }

    static void signInReza() throws Exception {
        signIn("13", "Reza", "09120000003", "tok-reza");
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // The idle lets posted UI work, such as dialogs and fragments, appear before the next
        // assertion.
        idle(300);
    }

    void clickDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    View fragmentView(String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // Null means the fragment is not added, for example after it was dismissed, and tests use
        // that to check a dialog has closed.
        return f == null ? null : f.getView();
    }

    IntentForResult next(Class<?> type, int request) {
        // The next started-for-result intent is removed from the queue, so consecutive calls check
        // consecutive starts.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(type.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        return r;
    }

    Intent next(Class<?> type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    void resume(IntentForResult login, ResumeAction action) {
        // The result code is the ordinal plus one, so the action with ordinal 0 arrives as 1.
        // `loaded` runs again because the page reloads after a login result.
        shadowOf(a).receiveResult(login.intent, action.ordinal() + 1, null);
        loaded();
    }

    static String texts(View v) {
        // Visible TextViews are collected depth-first, each followed by "|": for example, a group
        // with shown texts "A" and "B" gives "A|B|". Hidden TextViews, and those inside hidden
        // groups, are left out because `isShown` checks the ancestors too.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "|" : "");
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) sb.append(texts(((ViewGroup) v).getChildAt(k)));
        return sb.toString();
    }

    String tab(int t) {
        a.viewPager.setCurrentItem(t);
        // This is the tag FragmentPagerAdapter gives each page, "android:switcher:<pager
        // id>:<position>".
        String tag = "android:switcher:" + R.id.viewpager + ":" + t;
        waitUntil(() -> fragmentView(tag) != null && !texts(fragmentView(tag)).isEmpty());
        // Part of a tab's content fills in after its first text appears, so the test idles a
        // further second before reading.
        idle(1000);
        return texts(fragmentView(tag));
    }

    /** A deep link loads the product, its ratings and every tab from the server. */
    @Test
    public void deepLinkLoadsProductAndTabs() {
        // Product 104 is used here because it fills every tab, including the reviews and related
        // items.
        open(link(104));
        assertEquals("Family Tales 1", text(R.id.product_name));
        assertEquals("Family Tales 1", text(R.id.toolbar_product_name));
        assertEquals("Series", text(R.id.product_category));
        assertTrue(a.findViewById(R.id.product_visits).isShown() && text(R.id.product_visits).startsWith("Visits:"));
        assertTrue(a.findViewById(R.id.product_buttons_layout).isShown());
        assertTrue(text(R.id.product_rating_count).contains("/"));
        // The idle lets both header images load before the test checks for bitmaps.
        idle(1000);
        assertTrue(((ImageView) a.findViewById(R.id.product_image_small)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) a.findViewById(R.id.product_header_bg)).getDrawable() instanceof BitmapDrawable);
        // For a product that is not a pack, tab 3 is labelled Related; a pack labels it Pack items
        // instead.
        assertEquals("Related", a.tabLayout.getTabAt(3).getText());
        // There is one expected string per tab, checked in order for tabs 0 to 4.
        String[] expected = {"Genres:", "Family Tales 2", "Director", "Family Tales", "Not my taste."};
        for (int t = 0; t < 5; t++) assertTrue(expected[t], tab(t).contains(expected[t]));
    }

    /** Header rules: the HD badge, visits only with stats on, a pack opens on its items tab. */
    @Test
    public void headerAndPackFollowProduct() {
        // The setting is committed synchronously before opening, so the page reads stats as off
        // and leaves the visits text empty.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("stats_enabled", false).commit();
        open(byId(101));
        assertTrue(a.findViewById(R.id.product_hd_badge).isShown());
        assertEquals("", text(R.id.product_visits));
        // Product 106 is a pack, so the page starts on tab 3, which lists its items.
        open(byId(106));
        assertFalse(a.findViewById(R.id.product_hd_badge).isShown());
        assertEquals(3, a.viewPager.getCurrentItem());
        assertEquals("Pack items", a.tabLayout.getTabAt(3).getText());
        assertTrue(tab(3).contains("Family Tales 2"));
    }

    /** A failed load shows the retry button; retry loads the product. */
    @Test
    public void failedLoadOffersRetry() throws Exception {
        server.stop();
        // `open` is not used here because `loaded` waits for the rating layout, which a failed
        // load never shows.
        ctl = Robolectric.buildActivity(ProductActivity.class, byId(101)).setup();
        a = ctl.get();
        waitUntil(() -> a.findViewById(R.id.product_retry_btn).isShown());
        assertFalse(a.findViewById(R.id.product_buttons_layout).isShown());
        // The server is restarted on the port the app calls, so retry can succeed.
        server = ServerStandIn.start(18089);
        click(R.id.product_retry_btn);
        loaded();
        assertEquals("Morning Light", text(R.id.product_name));
    }

    /** Watch logged out goes to login; after login the page comes back and plays the one source. */
    @Test
    public void watchAfterLoginResumesPlaying() throws Exception {
        open(byId(107));
        click(R.id.product_watch_btn);
        // A logged-out watch starts login for result 100 and passes the action to resume after
        // login.
        IntentForResult login = next(ProfileActivity.class, 100);
        assertEquals(ResumeAction.POR_WATCH_PRODUCT, login.intent.getSerializableExtra("resumeAction"));
        signInAli();
        // Returning this action's result makes the page repeat the watch; with a single source, it
        // plays directly without a chooser.
        resume(login, ResumeAction.POR_WATCH_PRODUCT);
        idle(500);
        Intent play = next(PlayerActivity.class);
        assertTrue(play.getStringExtra("streamLink").endsWith("/media/p107_s0.m3u8"));
        assertEquals("107", play.getStringExtra("productID"));
        // The default is true, so the assertion fails if the extra is missing.
        assertFalse(play.getBooleanExtra("streamIsDemo", true));
    }

    /** Watch branches: chooser, pack guide, tickets, demo (102, then purchase), purchase, no mobile. */
    @Test
    public void watchBranches() throws Exception {
        signInAli();
        open(byId(101));
        click(R.id.product_watch_btn);
        // Product 101 has several sources, so watching opens a chooser whose row 1 is SD.
        ListView sources = ShadowDialog.getLatestDialog().findViewById(R.id.base_list);
        assertEquals("SD", ((TextView) sources.getAdapter().getView(1, null, sources)).getText().toString());
        shadowOf(sources).performItemClick(1);
        assertTrue(next(PlayerActivity.class).getStringExtra("streamLink").endsWith("p101_s1.wav"));
        // Once Ali has paid for the pack, watching shows the pack guide instead of playing.
        server.markPaid("11", 106);
        open(byId(106));
        click(R.id.product_watch_btn);
        assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).startsWith(a.getString(R.string.product_pack_guide)));
        open(byId(103));
        click(R.id.product_watch_btn);
        // Unpaid ticket product 103 opens the ticket dialog fragment.
        assertNotNull(fragmentView("ProductTicketDialog"));
        server.markPaid("11", 103);
        // After paying, the page is reopened through the deep link, and watching plays the live
        // stream.
        open(link(103));
        click(R.id.product_watch_btn);
        assertTrue(next(PlayerActivity.class).getStringExtra("streamLink").endsWith("p103_live.m3u8"));
        signInReza();
        open(byId(102));
        click(R.id.product_watch_btn);
        // For Reza, product 102 starts the demo for result 102; when the demo returns RESULT_OK,
        // the page goes on to purchase 102 with request code 101.
        IntentForResult demo = next(PlayerActivity.class, 102);
        assertTrue(demo.intent.getBooleanExtra("streamIsDemo", false));
        assertTrue(demo.intent.getStringExtra("streamLink").endsWith("p102_demo.m3u8"));
        shadowOf(a).receiveResult(demo.intent, Activity.RESULT_OK, null);
        assertEquals(102, next(PurchaseActivity.class, 101).intent.getIntExtra("productID", 0));
        open(byId(104));
        click(R.id.product_watch_btn);
        next(PurchaseActivity.class, 101);
        // Mina has an empty mobile number, so watching a ticket product asks for one; confirming
        // leads to the profile screen.
        signIn("12", "Mina", "", "tok-mina");
        open(byId(103));
        click(R.id.product_watch_btn);
        clickDialog();
        next(ProfileActivity.class, 100);
    }

    /** Download gate: logged out asks to log in; a product sold by subscription goes to the purchase; tickets hide it. */
    @Test
    public void downloadNeedsLoginAndOwnership() throws Exception {
        open(byId(101));
        click(R.id.product_download_btn);
        // A logged-out download first asks to log in; confirming the dialog opens login for result
        // 100.
        clickDialog();
        next(ProfileActivity.class, 100);
        signInReza();
        open(byId(104));
        click(R.id.product_download_btn);
        next(PurchaseActivity.class, 101);
        open(byId(103));
        // Ticket products hide the download button altogether.
        assertFalse(a.findViewById(R.id.product_download_btn).isShown());
    }

    /** Category, provider (once loaded), image open their screens; rating opens the review dialog after login. */
    @Test
    public void headerLinksOpenTheirScreens() throws Exception {
        // A provider click made before the product reply has been handled must start nothing; the
        // click runs while the test holds the server object's monitor.
        synchronized (server) {
            ProductActivity early = Robolectric.buildActivity(ProductActivity.class, byId(101)).setup().get();
            early.findViewById(R.id.product_provider).performClick();
            assertNull(shadowOf(early).getNextStartedActivity());
        }
        open(byId(101));
        click(R.id.product_category);
        Intent cat = next(CategoryActivity.class);
        assertEquals("2", cat.getStringExtra("catID"));
        Activity c = Robolectric.buildActivity(CategoryActivity.class, cat).setup().get();
        // The category screen is opened with the intent the page built, and must load a list
        // containing that title.
        waitUntil(() -> texts(c.findViewById(R.id.container)).contains("The Long Road"));
        click(R.id.product_provider);
        Intent prov = next(ProviderActivity.class);
        assertEquals(1554603, prov.getIntExtra("providerID", 0));
        // `providerRef` tells the provider screen that it was opened from the product page.
        assertEquals("ProductPage", prov.getStringExtra("providerRef"));
        click(R.id.product_image_small);
        Intent img = next(FullImageActivity.class);
        assertTrue(img.getStringExtra("url").endsWith("/media/p101.png"));
        Activity f = Robolectric.buildActivity(FullImageActivity.class, img).setup().get();
        // The test waits for the full image to load; the screen's title is set to the product
        // name.
        waitUntil(() -> ((ImageView) f.findViewById(R.id.full_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Morning Light", f.getTitle().toString());
        click(R.id.product_rating_layout);
        IntentForResult login = next(ProfileActivity.class, 100);
        signInAli();
        // Resuming with the write-review action must open the review dialog instead of starting
        // login again.
        resume(login, ResumeAction.POR_WRITE_REVIEW);
        assertNotNull(fragmentView("reviewDialog"));
    }

    int icon() {
        idle(300);
        // The idle lets the menu refresh; the icon's source drawable id shows which bookmark state
        // the page displays.
        return shadowOf(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_favorite_product)
                .getIcon()).getCreatedFromResId();
    }

    /** Favorite needs login (and is added after it, once, even when the page is recreated); removing reaches the server; the icon follows. */
    @Test
    public void favoriteTogglesOnServer() throws Exception {
        open(byId(107));
        shadowOf(a).clickMenuItem(R.id.action_favorite_product);
        IntentForResult login = next(ProfileActivity.class, 100);
        signInReza();
        resume(login, ResumeAction.POR_FAVORITE_PRODUCT);
        // After login the favorite is added on the server; the flag changes asynchronously, so the
        // test polls for it.
        waitUntil(() -> a.favorite);
        assertEquals(R.drawable.ic_action_bookmark_filled, icon());
        shadowOf(a).clickMenuItem(R.id.action_favorite_product);
        waitUntil(() -> !a.favorite);
        assertEquals(R.drawable.ic_action_bookmark_empty, icon());
        // After recreation the favorite must stay off, which shows the earlier login resume action
        // is not replayed to add it again.
        ctl.recreate();
        loaded();
        idle(1000);
        assertFalse(a.favorite);
    }

    /** Share builds the text; report needs login, posts the text and closes; cancel closes. */
    @Test
    public void shareAndReport() throws Exception {
        open(byId(101));
        shadowOf(a).clickMenuItem(R.id.action_share_product);
        // Share goes through a chooser; the text is read from the wrapped intent.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Morning Light\nA baker's son finds his voice.\n"
                + "http://videoapp.example/product/?id=101\n\nA warm family drama."));
        shadowOf(a).clickMenuItem(R.id.action_report_product);
        // Reporting while logged out starts login; the test signs in directly and reports again,
        // without a resume result.
        next(ProfileActivity.class, 100);
        signInAli();
        shadowOf(a).clickMenuItem(R.id.action_report_product);
        idle(300);
        ((EditText) fragmentView("reportDialog").findViewById(R.id.report_text)).setText("Wrong subtitle");
        fragmentView("reportDialog").findViewById(R.id.report_submit_btn).performClick();
        // Submitting posts the text, and the dialog closes only once that completes, so the test
        // polls for it to be removed.
        waitUntil(() -> fragmentView("reportDialog") == null);
        shadowOf(a).clickMenuItem(R.id.action_report_product);
        idle(300);
        fragmentView("reportDialog").findViewById(R.id.report_cancel_btn).performClick();
        idle(300);
        assertNull(fragmentView("reportDialog"));
    }

    /** The ticket dialog's button opens the payment page (101); returning reloads and the button watches again; others buy in PurchaseActivity. */
    @Test
    public void ticketDialogPaysAndReloads() throws Exception {
        signInReza();
        open(byId(103));
        click(R.id.product_watch_btn);
        fragmentView("ProductTicketDialog").findViewById(R.id.ticket_purchase_btn).performClick();
        // The payment page starts only after the ticket request is answered; `peek` waits without
        // taking the intent from the queue.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult pay = next(WebActivity.class, 101);
        assertTrue(pay.intent.getStringExtra("url").contains("pay?code=TK103"));
        TextView watch = a.findViewById(R.id.product_watch_btn);
        assertEquals(a.getString(R.string.product_purchase_ticket_btn), watch.getText().toString());
        server.markPaid("13", 103);
        // Even RESULT_CANCELED makes the page reload; since the ticket is now paid, the reload
        // fills `ticketStreamUrl` and the button reads watch.
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> !a.product.ticketStreamUrl.isEmpty());
        assertEquals(a.getString(R.string.product_watch_btn), watch.getText().toString());
        open(byId(102));
        // `onPurchase` is called directly on product 102; the purchase intent must carry type 1
        // and `canGift` set to false, with a default of true so a missing extra fails.
        a.onPurchase();
        IntentForResult buy = next(PurchaseActivity.class, 101);
        assertEquals(1, buy.intent.getIntExtra("purchaseType", 0));
        assertFalse(buy.intent.getBooleanExtra("canGift", true));
    }

    /** The info tab shows the details and chips (digits of any script); the teaser button opens the player without ads; a reply without chPr still binds. */
    @Test
    public void infoTabAndTeaser() throws Exception {
        open(byId(101));
        String info = tab(0);
        // The year is compared in the digits `localizeNumber` gives for the current locale.
        for (String s : new String[]{AppHelper.localizeNumber(a, "1399"), "95 min", "Subtitle", "7.1",
                "A warm family drama.", "Genres: Drama", "Tags: Family"})
            assertTrue(s, info.contains(s));
        fragmentView("android:switcher:" + R.id.viewpager + ":0").findViewById(R.id.product_teaser_btn).performClick();
        Intent teaser = next(PlayerActivity.class);
        assertTrue(teaser.getStringExtra("streamLink").endsWith("p101_teaser.wav"));
        assertFalse(teaser.getBooleanExtra("streamShowAds", true));
        // A mix of digit scripts must come out in a single script.
        assertEquals("۱۳۹۹", AppHelper.localizeNumber(a, "۱۳99"));
        JSONObject reply = new JSONObject(new String(new URL("http://127.0.0.1:18089/api?action=2&product=102")
                .openStream().readAllBytes()));
        reply.remove("chPr");
        // The raw reply for action 2 and product 102 is fetched from the server, stripped of
        // `chPr` and passed to `onResponse`; the product must still bind.
        a.onResponse(2, reply);
        assertEquals("The Long Road", a.product.name);
    }
}
