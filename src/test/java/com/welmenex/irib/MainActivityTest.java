package com.welmenex.irib;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.person.PersonsListActivity;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;
import com.welmenex.irib.profile.ProfileActivity;

import app.account.ui.ResumeAction;
import app.product.model.Product;
import app.product.ui.ProductListFragment;
import app.util.ui.GiftCodeDialog;
import app.util.ui.main.SimpleListFragment;
import app.util.ui.main.home.HomeFragment;
import com.welmenex.irib.market.models.ListParams;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /** Opens the main screen the way the start does: a VIEW intent for this app's package, resolved by the manifest. */
    static MainActivity open(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), context().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(100);
        return a;
    }

    static SimpleListFragment shown(MainActivity a) {
        idle(50);
        SimpleListFragment f = (SimpleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> f.getView() != null && !f.loading);
        idle(50);
        return f;
    }

    static String names(SimpleListFragment f) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject o : f.items) sb.append(o.has("name") ? o.optString("name") : o.optString("title")).append(',');
        return sb.toString();
    }

    static void tab(MainActivity a, int id) {
        a.bottomBar.findViewById(id).performClick();
    }

    static void tapItem(SimpleListFragment f, int pos) {
        RecyclerView l = f.list;
        l.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 1080, 1920);
        l.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    static Intent next(MainActivity a, Class<?> type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static String title(MainActivity a) {
        return a.toolbar.getTitle().toString();
    }

    /** F43: section links open their section (custom scheme and web path); an unknown path leaves the start section. */
    @Test
    public void deepLinksOpenSections() {
        MainActivity a = open("filmaa://channels/radio");
        assertEquals(" Radio", title(a));
        assertEquals("Radio Talk,", names(shown(a)));
        assertEquals("1", server.lastRequest(24).get("ch_type"));
        assertEquals(" Movies", title(open("http://videoapp.example/videos/movies")));
        assertEquals(MainActivity.Section.SECTION_MAIN, open("filmaa://videos/series").currentSection);
        assertEquals(MainActivity.Section.SECTION_MAIN, open("filmaa://other/tv").currentSection);
    }

    /** F43: a gift-code link asks for login first, carrying a link that reopens it; logged in, the dialog redeems the code. */
    @Test
    public void giftCodeLink() throws Exception {
        MainActivity a = open("filmaa://giftcode?code=GIFT100");
        Intent login = next(a, ProfileActivity.class);
        assertEquals(ResumeAction.POR_GIFTCODE_SUBMIT, login.getSerializableExtra("resumeAction"));
        signInAli();
        MainActivity b = open(login.getStringExtra("link"));
        GiftCodeDialog d = (GiftCodeDialog) b.getSupportFragmentManager().findFragmentByTag("GiftCodeDialog");
        assertEquals("GIFT100", d.codeEdit.getText().toString());
        d.getView().findViewById(R.id.giftcode_submit_btn).performClick();
        waitUntil(() -> d.messageText.getVisibility() == View.VISIBLE);
        assertEquals("100 coins were added to your credit", d.messageText.getText().toString());
    }

    /** F21/F22: each tab loads its section's list from the server, sets the title and stores last_section; taps lead on. */
    @Test
    public void bottomBarSections() throws Exception {
        signInAli();
        MainActivity a = open("filmaa://start");
        String[][] t = {{"tab_tv", " TV", "Channel One,News 24,"}, {"tab_webcam", " Webcams", "Shrine Cam,City Cam,"},
                {"tab_ziarat", " Pilgrimage", "Shrine Cam,"}, {"tab_genres", " Genres", "Drama,Comedy,History,"},
                {"tab_categories", " Categories", "Pilgrimage,Movies,Series,Documentary,"},
                {"tab_persons", " People", "Sara Ahmadi,Reza Karimi,Nima Rad,Laleh Sadri,"}};
        for (String[] s : t) {
            tab(a, a.getResources().getIdentifier(s[0], "id", a.getPackageName()));
            assertEquals(s[1], title(a));
            assertEquals(s[0], s[2], names(shown(a)));
        }
        assertEquals("SECTION_PERSONS", android.preference.PreferenceManager.getDefaultSharedPreferences(a).getString("last_section", ""));
        assertEquals("1", server.lastRequest(23).get("page"));
        tapItem(shown(a), 1);
        assertEquals("6", ((com.welmenex.irib.market.models.ListParams) next(a, ProductsListActivity.class).getParcelableExtra("productsParams")).person);
        tab(a, R.id.tab_persons);
        assertTrue(next(a, PersonsListActivity.class).getBooleanExtra("expandSearch", false));
        tab(a, R.id.tab_tv);
        tapItem(shown(a), 0);
        assertTrue(next(a, PlayerActivity.class).getStringExtra("streamLink").endsWith("ch1.m3u8"));
        tab(a, R.id.tab_tv);
        assertTrue(next(a, ProductsListActivity.class).getBooleanExtra("expandSearch", false));
        tab(a, R.id.tab_bookmarks);
        idle(100);
        ProductListFragment p = (ProductListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> p.products != null && !p.loading);
        StringBuilder ids = new StringBuilder();
        for (Product x : p.products) ids.append(x.id).append(' ');
        assertEquals("107 101 ", ids.toString());
        assertEquals("1", server.lastRequest(1).get("favorite"));
        assertEquals(View.GONE, a.slidesPager.getVisibility());
    }

    /** F41: Home's slides reach the activity (shuffled, indicator, auto-scroll); a tap opens the slide's link. */
    @Test
    public void homeSlidesAndRows() {
        MainActivity a = open("filmaa://start");
        SimpleListFragment f = shown(a);
        assertEquals("New,Featured,Most viewed,", names(f));
        waitUntil(() -> a.slides.size() == 2);
        assertEquals(View.VISIBLE, a.slidesPager.getVisibility());
        assertNotNull(a.slidesPager.getIndicator());
        ViewGroup pager = a.slidesPager.getViewPager();
        assertEquals(0, pager.getChildAt(0).getLeft());
        pager.getChildAt(0).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(a.slides.get(0).link, i.getDataString());
        System.out.println(context().getPackageManager().resolveActivity(i, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(a.autoScrollDelay + 100));
        assertEquals(1, a.slidesPager.getCurrentItem());
        HomeFragment.RowHolder h = (HomeFragment.RowHolder) f.list.findViewHolderForAdapterPosition(0);
        h.titleText.performClick();
        Intent l = next(a, ProductsListActivity.class);
        assertEquals("New", l.getStringExtra("caption"));
        assertEquals("new", ((ListParams) l.getParcelableExtra("productsParams")).sort);
        h.productsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        System.out.println(next(a, com.welmenex.irib.market.product.ProductActivity.class).getExtras());
    }

    static void drawer(MainActivity a, int id) {
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    static String msg(android.app.Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** F23–F34: drawer items start what the code builds; "other apps" opens the store page, or the web page without a store. */
    @Test
    public void drawerItems() {
        MainActivity a = open("filmaa://start");
        Object[][] t = {{R.id.telegram, "https://t.me/videoapp_example"}, {R.id.instagram, "https://instagram.com/videoapp_example"},
                {R.id.news, "http://news.videoapp.example"}, {R.id.support, "http://videoapp.example/contact"},
                {R.id.help, "http://videoapp.example/faq"}, {R.id.other_apps, "http://vendor.example/apps/dl.php?flavor=vendor"},
                {R.id.downloads, DownloadsActivity.class}, {R.id.messages, MessagesDbActivity.class},
                {R.id.persons, PersonsListActivity.class}, {R.id.giftcode, ProfileActivity.class}};
        for (Object[] x : t) {
            drawer(a, (int) x[0]);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(x[1] instanceof String ? x[1] : ((Class<?>) x[1]).getName(), x[1] instanceof String ? i.getDataString() : i.getComponent().getClassName());
        }
        drawer(a, R.id.subscription);
        assertEquals(1554603, next(a, PurchaseActivity.class).getIntExtra("providerID", 0));
        drawer(a, R.id.bookmarks);
        Intent b = next(a, ProductsListActivity.class);
        assertEquals("1", ((ListParams) b.getParcelableExtra("productsParams")).favorite);
        assertFalse(b.getBooleanExtra("productsUseCache", true));
        drawer(a, R.id.aboutus);
        assertEquals("Version 1.0", msg(ShadowDialog.getLatestDialog()));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + a.getPackageName())).setPackage("com.android.vending");
        android.content.pm.ResolveInfo r = new android.content.pm.ResolveInfo();
        r.activityInfo = new android.content.pm.ActivityInfo();
        r.activityInfo.packageName = "com.android.vending";
        r.activityInfo.name = "Store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, r);
        drawer(a, R.id.other_apps);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(store.getDataString() + store.getPackage(), i.getDataString() + i.getPackage());
    }

    /** F35–F40: search, share, feedback, latest changes, clear cache (the next load misses the cache), intro does nothing. */
    @Test
    public void menuItemsAndListErrors() throws Exception {
        MainActivity a = open("filmaa://start");
        Object[][] t = {{R.id.action_search, ProductsListActivity.class}, {R.id.action_share_app, ShareActivity.class},
                {R.id.action_feedback, FeedbackActivity.class}};
        for (Object[] x : t) {
            shadowOf(a).clickMenuItem((int) x[0]);
            next(a, (Class<?>) x[1]);
        }
        shadowOf(a).clickMenuItem(R.id.action_latest_changes);
        assertEquals(a.getString(R.string.last_changes), msg(ShadowDialog.getLatestDialog()));
        shadowOf(a).clickMenuItem(R.id.action_display_intro);
        assertNull(shadowOf(a).getNextStartedActivity());
        tab(a, R.id.tab_genres);
        shown(a);
        server.stop();
        tab(a, R.id.tab_categories);
        assertEquals(a.getString(R.string.main_list_retry), shown(a).message.getText().toString());
        tab(a, R.id.tab_genres);
        assertEquals("Drama,Comedy,History,", names(shown(a)));
        shadowOf(a).clickMenuItem(R.id.action_clear_cache);
        assertEquals(a.getString(R.string.dialog_cache_cleared), msg(ShadowDialog.getLatestDialog()));
        tab(a, R.id.tab_tv);
        tab(a, R.id.tab_genres);
        SimpleListFragment f = shown(a);
        assertEquals(View.VISIBLE, f.message.getVisibility());
        server = stubs.server.ServerStandIn.start(18089);
        f.message.performClick();
        assertEquals("Drama,Comedy,History,", names(shown(a)));
        assertEquals(View.GONE, f.message.getVisibility());
    }

    /** Draws frames, so the drawer's slide runs. */
    static void frames(MainActivity a) {
        android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(9, 9, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            a.getWindow().getDecorView().draw(c);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static TextView toast() {
        return ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
    }

    /** F42: back closes the drawer, then pops the back stack, then exits only on a second press within 2 s. */
    @Test
    public void backPress() {
        MainActivity a = open("filmaa://start");
        a.drawerLayout.openDrawer(a.navigationView, false);
        idle(50);
        a.onBackPressed();
        frames(a);
        assertFalse(a.drawerLayout.isDrawerOpen(a.navigationView));
        a.getSupportFragmentManager().beginTransaction().add(new androidx.fragment.app.Fragment(), "x").addToBackStack(null).commit();
        idle(50);
        a.onBackPressed();
        idle(50);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, a.lastBackPressTime);
        a.onBackPressed();
        assertEquals(a.getString(R.string.main_double_back_exit_hint), toast().getText().toString());
        a.lastBackPressTime -= 2100;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** F44: with a VPN on, a snackbar asks to turn it off until OK is tapped; without one there is none. */
    @Test
    public void vpnSnackbar() {
        String text = context().getString(R.string.toast_turn_vpn_off_to_speedup);
        View root = open("filmaa://start").getWindow().getDecorView();
        assertFalse(hasText(root, text));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        for (android.net.Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, caps);
        System.out.println("VPN " + app.util.ui.AppHelper.isVpnActive(context()));
        View vpn = open("filmaa://start").getWindow().getDecorView();
        idle(500);
        View sn = vpn.findViewById(R.id.snackbar_text);
        System.out.println("SNACK " + sn + " " + (sn != null ? ((TextView) sn).getText() + " " + sn.isShown() + " " + ((View) sn.getParent().getParent()).getVisibility() : ""));
        assertTrue(hasText(vpn, text));
        vpn.findViewById(R.id.snackbar_action).performClick();
        idle(500);
        assertFalse(hasText(vpn, text));
    }

    /** F45: opening the drawer fills the header (login prompt, or the user's name); its button opens the profile and closes the drawer. */
    @Test
    public void drawerHeader() throws Exception {
        MainActivity a = open("filmaa://start");
        View h = a.navigationView.getHeaderView(0);
        TextView btn = h.findViewById(R.id.navigation_profile_btn);
        a.drawerLayout.openDrawer(a.navigationView, false);
        idle(50);
        assertEquals(a.getString(R.string.profile_navigation_reg_login), btn.getText().toString());
        btn.performClick();
        frames(a);
        assertEquals(ResumeAction.POR_SHOW_PROFILE, next(a, ProfileActivity.class).getSerializableExtra("resumeAction"));
        assertFalse(a.drawerLayout.isDrawerOpen(a.navigationView));
        signIn("12", "", "09120000002", "tok-mina");
        a.drawerLayout.openDrawer(a.navigationView, false);
        idle(50);
        assertEquals("۰۹۱۲۰۰۰۰۰۰۲", ((TextView) h.findViewById(R.id.navigation_profile_name)).getText().toString());
        assertEquals(a.getString(R.string.title_profile), btn.getText().toString());
    }
}
