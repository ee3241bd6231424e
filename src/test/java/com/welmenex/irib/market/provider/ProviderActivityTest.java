package com.welmenex.irib.market.provider;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.category.CategoriesActivity;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.stream.Collectors;

import app.account.ui.ResumeAction;
import app.product.ui.ProductListFragment;
import app.util.ui.GiftCodeDialog;
import app.util.ui.market.provider.ProviderFragment;
import stubs.server.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest extends AppTestBase {

    static ProviderActivity open() {
        ProviderActivity a = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        // The FAB icon doubles as the loaded signal here: it stays 0 until the provider request
        // has been answered or has failed.
        waitUntil(() -> icon(a) != 0);
        return a;
    }

    /** The FAB's icon (0 while loading). */
    static int icon(ProviderActivity a) {
        // mIcon is read by reflection; Robolectric's drawable shadow then reports which resource
        // id the drawable was created from.
        Drawable d = ReflectionHelpers.getField(a.infoButton, "mIcon");
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static String text(Object o, int id) {
        // Accepts only a Dialog or a FragmentActivity; any other object fails the cast.
        return ((TextView) (o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((FragmentActivity) o).findViewById(id))).getText().toString();
    }

    static String text(int id) {
        // Reads from whichever dialog was shown last, from any activity.
        return text(ShadowDialog.getLatestDialog(), id);
    }

    static String ids(FragmentActivity a) {
        // Only the first ProductListFragment is used; an activity without one gives null, which
        // then fails the caller's assertEquals.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof ProductListFragment) {
                ProductListFragment l = (ProductListFragment) f;
                // Waits until the list has been assigned and no page is loading, so the ids are
                // those of a finished load.
                waitUntil(() -> l.products != null && !l.loading);
                // Ids are joined with spaces here, while ProductsListActivityTest joins them with
                // commas.
                return l.products.stream().map(p -> "" + p.id).collect(Collectors.joining(" "));
            }
        return null;
    }

    static Intent next(FragmentActivity a, Class<?> type) {
        // getNextStartedActivity takes the intent out of Robolectric's queue, so each started
        // activity can be checked only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void drawer(ProviderActivity a, int id) {
        // performIdentifierAction runs the drawer item's action as a tap would, with no flags.
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        idle(300);
    }

    /** Ends a drawer animation (Robolectric does not draw, so its settling step runs here). */
    static void settle(ProviderActivity a) {
        // Advancing the clock by one second runs the drawer's timed steps; computeScroll then
        // applies its settling position.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.drawerLayout.computeScroll();
        idle(50);
    }

    /** Title, icon, tab 0 the rows, tab 1 only this provider's products; collapsing hides the FAB; a given id is loaded. */
    @Test
    public void providerHomeLoadsWithItsTwoTabs() {
        ProviderActivity a = open();
        assertEquals("Example Studio", ((CollapsingToolbarLayout) a.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals(R.drawable.ic_buy, icon(a));
        // Page 1 is the "Products" tab, whose list ids(a) reads.
        assertEquals(2, a.viewPager.getAdapter().getCount());
        assertEquals("Products", a.viewPager.getAdapter().getPageTitle(1));
        assertEquals("106 105 104 103 102 101", ids(a));
        // Assumes the first fragment the manager lists is the ProviderFragment of tab 0.
        ProviderFragment home = (ProviderFragment) a.getSupportFragmentManager().getFragments().get(0);
        waitUntil(() -> !home.items.isEmpty());
        assertEquals("New", home.items.get(0));
        AppBarLayout bar = a.findViewById(R.id.appbar);
        // The second false collapses the bar without animation; the idle lets the offset listener
        // hide the FAB and avatar.
        bar.setExpanded(false, false);
        idle(100);
        assertTrue(a.infoButton.isHidden() && a.avatarImage.getVisibility() == View.INVISIBLE);
        bar.setExpanded(true, false);
        idle(100);
        assertFalse(a.infoButton.isHidden());
        // A second activity with providerID 7 shows that an extra id replaces the default
        // provider; the wait looks for "7" under id in the server's lastRequest(5).
        Robolectric.buildActivity(ProviderActivity.class, new Intent(context(), ProviderActivity.class).putExtra("providerID", 7)).setup();
        waitUntil(() -> "7".equals(server.lastRequest(5).get("id")));
    }

    /** Logged out → login; logged in → subscription; subscribed → expiry; free → provider info. */
    @Test
    public void fabFollowsSubscriptionState() throws Exception {
        ProviderActivity a = open();
        // Logged out, the FAB starts ProfileActivity for result with request code 100.
        a.infoButton.performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, r.requestCode);
        assertEquals(ProfileActivity.class.getName(), r.intent.getComponent().getClassName());
        signInAli();
        // After signing in, the same activity's FAB now starts PurchaseActivity with code 101 for
        // the default provider 1554603.
        a.infoButton.performClick();
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, r.requestCode);
        assertEquals(1554603, r.intent.getIntExtra("providerID", 0));
        assertEquals(PurchaseActivity.class.getName(), r.intent.getComponent().getClassName());
        // User 12 is subscribed, and a new activity is opened so the subscription is read on load;
        // the FAB then shows ic_checked, and its dialog gives the expiry date.
        signIn("12", "Mina", "", "tok-mina");
        ProviderActivity b = open();
        assertEquals(R.drawable.ic_checked, icon(b));
        b.infoButton.performClick();
        assertTrue(text(android.R.id.text1).contains("2099-12-31"));
        // Feeding a response by hand for request 5 with free set swaps in a free provider, which
        // turns the FAB into the info button whose dialog shows the phone.
        b.onResponse(5, new JSONObject("{\"provider\":{\"name\":\"Open Docs\",\"free\":true,\"phone\":\"021\"}}"));
        assertEquals(R.drawable.ic_info_white_24dp, icon(b));
        b.infoButton.performClick();
        assertEquals("Phone: 021", text(R.id.provider_phone));
    }

    /** A failed load turns the FAB into retry; once the server is back, retry loads the provider. */
    @Test
    public void failedLoadRetriesFromFab() throws Exception {
        // Stopping the server before open makes the load fail, so open returns once the refresh
        // icon is set.
        server.stop();
        ProviderActivity a = open();
        assertEquals(R.drawable.ic_refresh, icon(a));
        // The server is back before the click, so the retry can load the provider and restore the
        // buy icon.
        server = ServerStandIn.start(18089);
        a.infoButton.performClick();
        waitUntil(() -> icon(a) == R.drawable.ic_buy);
        assertEquals("Example Studio", a.provider.name);
    }

    /** 102 + result 1 and 100 + a login's result (resume action + 1) recreate (cached load); 101 reloads uncached; clear cache empties it. */
    @Test
    public void resultsAndClearCache() throws Exception {
        // The controller is kept because a recreate puts a new activity into it; c.get() then
        // returns that new instance.
        ActivityController<ProviderActivity> c = Robolectric.buildActivity(ProviderActivity.class).setup();
        ProviderActivity a = c.get();
        waitUntil(() -> icon(a) != 0);
        // With the server down, only a load answered from the cache can still end with the buy
        // icon.
        server.stop();
        try {
            // Request 102 with result 1 recreates the activity, and the new one loads from the
            // cache, so it reaches ic_buy.
            a.onActivityResult(102, 1, null);
            idle(50);
            ProviderActivity b = c.get();
            assertNotSame(a, b);
            waitUntil(() -> icon(b) == R.drawable.ic_buy);
            // Request 101 reloads without the cache, and with the server down this ends at
            // ic_refresh.
            b.onActivityResult(101, 0, null);
            waitUntil(() -> icon(b) == R.drawable.ic_refresh);
            shadowOf(b).clickMenuItem(R.id.action_clear_cache);
            assertEquals(b.getString(R.string.dialog_cache_cleared), text(android.R.id.message));
            // Request 100 takes the resume action's ordinal plus 1 as its result code, so a valid
            // action never arrives as 0; the cache was just cleared, so the recreated activity
            // also fails to the refresh icon.
            b.onActivityResult(100, ResumeAction.POR_WATCH_PRODUCT.ordinal() + 1, null);
            idle(50);
            ProviderActivity d = c.get();
            assertNotSame(b, d);
            waitUntil(() -> icon(d) == R.drawable.ic_refresh);
        } finally {
            server = ServerStandIn.start(18089);
        }
    }

    /** The header shows login or the user's name (none after a logout); header and its button open the profile. */
    @Test
    public void drawerHeaderOpensProfile() throws Exception {
        ProviderActivity a = open();
        a.drawerLayout.openDrawer(Gravity.START);
        settle(a);
        // Logged out, the header button leads to login with POR_SHOW_PROFILE and the drawer
        // closes.
        a.findViewById(R.id.navigation_profile_btn).performClick();
        assertEquals(ResumeAction.POR_SHOW_PROFILE, next(a, ProfileActivity.class).getSerializableExtra("resumeAction"));
        settle(a);
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.START));
        signInAli();
        a.drawerLayout.openDrawer(Gravity.START);
        settle(a);
        assertEquals("Ali", text(a, R.id.navigation_profile_name));
        assertEquals("Profile", text(a, R.id.navigation_profile_btn));
        // The header view itself also starts ProfileActivity, not just its button.
        a.navigationView.getHeaderView(0).performClick();
        next(a, ProfileActivity.class);
        settle(a);
        // Deleting the token logs out; the name view is hidden again the next time the drawer
        // opens.
        AccountUtils.deleteToken(a);
        a.drawerLayout.openDrawer(Gravity.START);
        settle(a);
        assertEquals(View.GONE, a.findViewById(R.id.navigation_profile_name).getVisibility());
    }

    /** Categories lists the server's categories; a tap opens that category's products. */
    @Test
    public void categoriesOpenCategoryProducts() {
        ProviderActivity a = open();
        drawer(a, R.id.categories);
        CategoriesActivity cats = Robolectric.buildActivity(CategoriesActivity.class, next(a, CategoriesActivity.class)).setup().get();
        ListView list = cats.findViewById(R.id.base_list);
        // The server's category list has 4 entries; item 1 is the category holding products 102
        // and 101.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        shadowOf(list).performItemClick(1);
        assertEquals("102 101", ids(Robolectric.buildActivity(CategoryActivity.class, next(cats, CategoryActivity.class)).setup().get()));
    }

    /** Gift code redeems when logged in (a bad code shows its error), else asks for login. */
    @Test
    public void giftCodeRedeemsOrAsksLogin() throws Exception {
        ProviderActivity a = open();
        drawer(a, R.id.giftcode);
        // Logged out, the gift code item leads to login with POR_GIFTCODE_SUBMIT, so the redeem
        // can resume after it.
        assertEquals(ResumeAction.POR_GIFTCODE_SUBMIT, next(a, ProfileActivity.class).getSerializableExtra("resumeAction"));
        signInAli();
        drawer(a, R.id.giftcode);
        GiftCodeDialog d = (GiftCodeDialog) a.getSupportFragmentManager().findFragmentByTag("GiftCodeDialog");
        // Each pair is {code, expected message}; the same dialog serves both, so a rejected code
        // leaves it open for the next try.
        for (String[] t : new String[][]{{"nope", "This gift code is not valid"}, {"gift100", "100 coins were added to your credit"}}) {
            d.codeEdit.setText(t[0]);
            d.getView().findViewById(R.id.giftcode_submit_btn).performClick();
            // The progress view hides once the server has answered, and only then is the message
            // checked.
            waitUntil(() -> d.progressView.getVisibility() != View.VISIBLE);
            assertEquals(t[1], d.messageText.getText().toString());
        }
    }

    /** Downloads, about, messages, share and search (limited to this provider). */
    @Test
    public void drawerAndMenuItems() {
        ProviderActivity a = open();
        drawer(a, R.id.downloads);
        next(a, DownloadsActivity.class);
        drawer(a, R.id.aboutus);
        // About us opens a dialog with the default provider's phone.
        assertEquals("Phone: 021-5550100", text(R.id.provider_phone));
        drawer(a, R.id.messages);
        MessagesDbActivity m = Robolectric.buildActivity(MessagesDbActivity.class, next(a, MessagesDbActivity.class)).setup().get();
        ListView list = m.findViewById(R.id.messages_list);
        // The message list loads 2 rows; the first title is "Welcome".
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Welcome", m.messages.get(0).get("title"));
        shadowOf(a).clickMenuItem(R.id.action_share_provider);
        next(a, ShareActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_search);
        Intent s = next(a, ProductsListActivity.class);
        assertTrue(s.getBooleanExtra("expandSearch", false));
        // Search is limited to this provider through providerId, so the opened list matches tab
        // 1's six products.
        assertEquals("1554603", ((ListParams) s.getParcelableExtra("productsParams")).providerId);
        assertEquals("106 105 104 103 102 101", ids(Robolectric.buildActivity(ProductsListActivity.class, s).setup().get()));
    }
}
