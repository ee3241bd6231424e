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
        int first = a.slidesPager.getCurrentItem();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(a.autoScrollDelay + 100));
        assertNotEquals(first, a.slidesPager.getCurrentItem());
        ViewGroup pager = a.slidesPager.getViewPager();
        String link = a.slides.get(a.slidesPager.getCurrentItem()).link;
        for (int i = 0; i < pager.getChildCount(); i++) System.out.println("child " + pager.getChildAt(i).getLeft() + " " + pager.getScrollX()+" "+pager.getWidth());
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(link, i.getDataString());
        System.out.println(context().getPackageManager().resolveActivity(i, 0));
        HomeFragment.RowHolder h = (HomeFragment.RowHolder) f.list.findViewHolderForAdapterPosition(0);
        h.titleText.performClick();
        Intent l = next(a, ProductsListActivity.class);
        assertEquals("New", l.getStringExtra("caption"));
        assertEquals("new", ((ListParams) l.getParcelableExtra("productsParams")).sort);
        h.productsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        System.out.println(next(a, com.welmenex.irib.market.product.ProductActivity.class).getExtras());
    }
}
