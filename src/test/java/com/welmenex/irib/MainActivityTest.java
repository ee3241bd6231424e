package com.welmenex.irib;

import android.content.Intent;
import android.content.pm.*;
import android.graphics.Color;
import android.net.*;
import android.view.*;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.person.PersonsListActivity;
import com.welmenex.irib.market.product.*;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import app.account.ui.ResumeAction;
import app.product.ui.ProductListFragment;
import app.util.ui.GiftCodeDialog;
import app.util.ui.main.SimpleListFragment;
import app.util.ui.main.home.HomeFragment;
import app.util.ui.main.models.Slide;
import stubs.server.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
    MainActivity a;

    // as the start sends a link: resolved by the manifest
    MainActivity open(String uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(context().getPackageName());
        // Checks that the manifest sends this link to MainActivity before the activity is built
        // directly with it.
        assertEquals(MainActivity.class.getName(), context().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(100);
        return a;
    }

    SimpleListFragment shown() {
        idle(50);
        // Idles first so a pending fragment transaction commits. The cast fails if the container
        // holds another fragment type, which is why the bookmarks tab is read separately as a
        // ProductListFragment.
        SimpleListFragment f = (SimpleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> f.getView() != null && !f.loading);
        return f;
    }

    String names() {
        StringBuilder sb = new StringBuilder(a.toolbar.getTitle());
        // Uses name, falls back to title and then to an empty string. A list under the title "
        // Radio" gives " Radio,Radio Talk".
        for (JSONObject o : shown().items) sb.append(',').append(o.optString("name", o.optString("title")));
        return sb.toString();
    }

    void tab(int id) {
        a.bottomBar.findViewById(id).performClick();
    }

    static void tap(RecyclerView l, int pos) {
        // Throws NullPointerException if the position has not been laid out.
        l.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    Intent next(Class<?> type) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Links open sections; unknown paths do nothing. */
    @Test
    public void deepLinksOpenSections() {
        open("filmaa://channels/radio");
        assertEquals(" Radio,Radio Talk", names());
        assertEquals(" Movies", open("http://videoapp.example/videos/movies").toolbar.getTitle());
        // An unknown path leaves the activity on SECTION_MAIN.
        assertEquals(MainActivity.Section.SECTION_MAIN, open("filmaa://other/tv").currentSection);
    }

    /** Gift-code link: login first (linking back), then the dialog with the code. */
    @Test
    public void giftCodeLink() throws Exception {
        open("filmaa://giftcode?code=GIFT100");
        // Signed out, the gift-code link starts ProfileActivity with a resume action and a "link"
        // extra. Opening that link again after signing in shows the dialog with the code filled
        // in.
        Intent login = next(ProfileActivity.class);
        assertEquals(ResumeAction.POR_GIFTCODE_SUBMIT, login.getSerializableExtra("resumeAction"));
        signInAli();
        GiftCodeDialog d = (GiftCodeDialog) open(login.getStringExtra("link")).getSupportFragmentManager().findFragmentByTag("GiftCodeDialog");
        assertEquals("GIFT100", text(d.codeEdit));
    }

    /** Tabs load lists, set title, last_section; taps, reselect. */
    @Test
    public void bottomBarSections() throws Exception {
        signInAli();
        open("filmaa://start");
        for (String s : new String[]{"tv TV,Channel One,News 24", "ziarat Pilgrimage,Shrine Cam",
                "genres Genres,Drama,Comedy,History", "categories Categories,Pilgrimage,Movies,Series,Documentary",
                "persons People,Sara Ahmadi,Reza Karimi,Nima Rad,Laleh Sadri"}) {
            // Each entry holds the tab's id suffix, a space, then the expected title and names.
            // For example, "tv" resolves to R.id.tab_tv, and the text from the space onward, "
            // TV,Channel One,News 24", keeps the title's leading space.
            tab(a.getResources().getIdentifier("tab_" + s.split(" ")[0], "id", a.getPackageName()));
            assertEquals(s.substring(s.indexOf(' ')), names());
        }
        // The tab chosen last is saved under last_section.
        assertEquals("SECTION_PERSONS", android.preference.PreferenceManager.getDefaultSharedPreferences(a).getString("last_section", ""));
        tap(shown().list, 1);
        // A tap on the person at position 1 opens a product list filtered by person "6".
        assertEquals("6", ((ListParams) next(ProductsListActivity.class).getParcelableExtra("productsParams")).person);
        tab(R.id.tab_persons);
        // Selecting the persons tab again, while it is already shown, opens PersonsListActivity
        // with the search expanded.
        assertTrue(next(PersonsListActivity.class).getBooleanExtra("expandSearch", false));
        tab(R.id.tab_tv);
        tap(shown().list, 0);
        assertTrue(next(PlayerActivity.class).getStringExtra("streamLink").endsWith("ch1.m3u8"));
        tab(R.id.tab_bookmarks);
        idle(100);
        ProductListFragment p = (ProductListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> p.products != null && !p.loading);
        // The bookmarks request is expected to send favorite "1" and return two products, the
        // first with id 107. The slides pager is hidden there.
        assertEquals("1 2 107", server.lastRequest(1).get("favorite") + " " + p.products.size() + " " + p.products.get(0).id);
        assertEquals(View.GONE, a.slidesPager.getVisibility());
    }

    /** Home: slides (indicator, auto-scroll, tap, shuffle, bad colour 0), rows. */
    @Test
    public void homeSlidesAndRows() throws Exception {
        open("filmaa://start");
        assertEquals("Video App,New,Featured,Most viewed", names());
        // Slides arrive after the first screen, so the test waits for both to be delivered.
        waitUntil(() -> a.slides.size() == 2);
        assertEquals(View.VISIBLE, a.slidesPager.getVisibility());
        assertNotNull(a.slidesPager.getIndicator());
        a.slidesPager.getViewPager().getChildAt(0).performClick();
        assertEquals(a.slides.get(0).link, shadowOf(a).getNextStartedActivity().getDataString());
        // Moving the looper 5.1 s ahead is expected to auto-scroll the slides to page 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(1, a.slidesPager.getCurrentItem());
        HomeFragment.RowHolder h = (HomeFragment.RowHolder) shown().list.findViewHolderForAdapterPosition(0);
        h.titleText.performClick();
        assertEquals("new", ((ListParams) next(ProductsListActivity.class).getParcelableExtra("productsParams")).sort);
        tap(h.productsList, 0);
        assertEquals(108, next(ProductActivity.class).getIntExtra("productID", 0));
        JSONArray s = new JSONArray();
        // Nine slides are built, and only the first has a parseable colour. The colours add up to
        // Color.RED, so each bad colour must become 0. The order check expects the slides to be
        // shuffled on delivery.
        for (int i = 0; i < 9; i++) s.put(new JSONObject().put("link", "" + i).put("bgcolor", i == 0 ? "#FF0000" : "red1"));
        MainActivity.deliverSlides(a, s, 3000);
        String order = "";
        int sum = 0;
        for (Slide x : a.slides) {
            order += x.link;
            sum += x.bgColor;
        }
        assertNotEquals("012345678", order);
        assertEquals(Color.RED, sum);
    }

    void drawer(int id) {
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    static String msg() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /** Drawer items; other apps: store, else web. */
    @Test
    public void drawerItems() {
        open("filmaa://start");
        // Each entry pairs a drawer item with either the expected data URI of the started intent
        // or the activity class it should start.
        Object[][] t = {{R.id.telegram, "https://t.me/videoapp_example"}, {R.id.news, "http://news.videoapp.example"}, {R.id.help, "http://videoapp.example/faq"}, {R.id.other_apps, "http://vendor.example/apps/dl.php?flavor=vendor"},
                {R.id.downloads, DownloadsActivity.class}, {R.id.messages, MessagesDbActivity.class},
                {R.id.persons, PersonsListActivity.class}, {R.id.giftcode, ProfileActivity.class}};
        for (Object[] x : t) {
            drawer((int) x[0]);
            if (x[1] instanceof Class) next((Class<?>) x[1]);
            else assertEquals(x[1], shadowOf(a).getNextStartedActivity().getDataString());
        }
        drawer(R.id.subscription);
        // Subscription opens PurchaseActivity with this provider id.
        assertEquals(1554603, next(PurchaseActivity.class).getIntExtra("providerID", 0));
        drawer(R.id.bookmarks);
        Intent b = next(ProductsListActivity.class);
        // Concatenates the favorite value "1" with productsUseCache, which must be false.
        assertEquals("1false", ((ListParams) b.getParcelableExtra("productsParams")).favorite + b.getBooleanExtra("productsUseCache", true));
        drawer(R.id.aboutus);
        assertEquals("Version 1.0", msg());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + a.getPackageName())).setPackage("com.android.vending");
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        // Once a store app can resolve the store intent, "other apps" opens the store intent
        // instead of the web link used earlier in the table.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, r);
        drawer(R.id.other_apps);
        assertTrue(store.filterEquals(shadowOf(a).getNextStartedActivity()));
    }

    /** Menu items; failed load: retry; cache clear. */
    @Test
    public void menuItemsAndListErrors() throws Exception {
        open("filmaa://start");
        menu(R.id.action_search);
        next(ProductsListActivity.class);
        menu(R.id.action_share_app);
        next(ShareActivity.class);
        menu(R.id.action_feedback);
        next(FeedbackActivity.class);
        menu(R.id.action_latest_changes);
        assertEquals(a.getString(R.string.last_changes), msg());
        menu(R.id.action_display_intro);
        // The intro item is expected to start no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        tab(R.id.tab_genres);
        shown();
        // With the server down, the genres tab still lists names from cached replies. After the
        // cache is cleared, the load fails and the list shows the retry message.
        server.stop();
        View m;
        try {
            tab(R.id.tab_tv);
            tab(R.id.tab_genres);
            assertEquals(" Genres,Drama,Comedy,History", names());
            menu(R.id.action_clear_cache);
            assertEquals(a.getString(R.string.dialog_cache_cleared), msg());
            tab(R.id.tab_tv);
            tab(R.id.tab_genres);
            assertEquals(a.getString(R.string.main_list_retry), text(m = shown().message));
        } finally {
            // Started again in finally, so later tests and the @AfterClass stop have a server even
            // when an assertion fails.
            server = ServerStandIn.start(18089);
        }
        // With the server back, a tap on the retry message reloads the genres.
        m.performClick();
        assertEquals(" Genres,Drama,Comedy,History", names());
    }

    void menu(int id) {
        shadowOf(a).clickMenuItem(id);
    }

    /**
     * 40 rounds of computeScroll and 20 ms of looper time, 800 ms in all, give the drawer time to
     * finish its animation.
     */
    void frames() {
        for (int i = 0; i < 40; i++) {
            a.drawerLayout.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Header; back: drawer, pop, 2nd press exits. */
    @Test
    public void drawerHeaderAndBack() throws Exception {
        open("filmaa://start");
        View h = a.navigationView.getHeaderView(0), btn = h.findViewById(R.id.navigation_profile_btn);
        a.drawerLayout.openDrawer(a.navigationView, false);
        // Signed out, the header button offers registration or login.
        assertEquals(a.getString(R.string.profile_navigation_reg_login), text(btn));
        btn.performClick();
        frames();
        assertEquals(ResumeAction.POR_SHOW_PROFILE, next(ProfileActivity.class).getSerializableExtra("resumeAction"));
        assertFalse(a.drawerLayout.isDrawerOpen(a.navigationView));
        signIn("12", "", "09120000002", "tok-mina");
        a.drawerLayout.openDrawer(a.navigationView, false);
        // With an empty user name, the header shows the mobile number in localized digits, and the
        // button reads the profile title.
        assertEquals("۰۹۱۲۰۰۰۰۰۰۲" + a.getString(R.string.title_profile), text(h.findViewById(R.id.navigation_profile_name)) + text(btn));
        a.onBackPressed();
        frames();
        assertFalse(a.drawerLayout.isDrawerOpen(a.navigationView));
        // A dummy back-stack entry lets the next back press pop it. The sum of 0 proves the stack
        // is empty and lastBackPressTime stayed 0.
        a.getSupportFragmentManager().beginTransaction().add(new androidx.fragment.app.Fragment(), "x").addToBackStack(null).commit();
        idle(50);
        a.onBackPressed();
        idle(50);
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount() + a.lastBackPressTime);
        a.onBackPressed();
        assertEquals(a.getString(R.string.main_double_back_exit_hint), text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)));
        // Moving the last press 2.1 s into the past makes it too old. The next press therefore
        // only warns again, and the press after that finishes the activity.
        a.lastBackPressTime -= 2100;
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** VPN on: snackbar until OK. */
    @Test
    public void vpnSnackbar() {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // Every network reports VPN transport without NOT_VPN, which is expected to trigger the
        // snackbar at start.
        for (Network n : cm.getAllNetworks()) shadowOf(cm).setNetworkCapabilities(n, caps);
        View v = open("filmaa://start").getWindow().getDecorView();
        idle(500);
        View t = v.findViewById(R.id.snackbar_text);
        assertEquals(a.getString(R.string.toast_turn_vpn_off_to_speedup), text(t));
        assertTrue(t.isShown());
        v.findViewById(R.id.snackbar_action).performClick();
        idle(500);
        assertFalse(t.isShown());
    }
}
