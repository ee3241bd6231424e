package com.welmenex.irib.market.product;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.models.ListParams;

import app.product.model.Product;
import app.product.ui.ProductAdapter;
import app.product.ui.ProductListFragment;
import ir.yrajabi.BetterActivity;
import stubs.server.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsListActivityTest extends AppTestBase {
    /**
     * The activity from the most recent open call; frag() always reads through it, so a later open
     * makes earlier fragments unreachable through frag().
     */
    ProductsListActivity a;

    ProductListFragment open(Intent i) {
        a = Robolectric.buildActivity(ProductsListActivity.class, i).setup().get();
        // Idling first gives the looper time to start the load before the wait checks that the
        // refresh has ended.
        idle(300);
        waitUntil(() -> !frag().swipeRefreshLayout.isRefreshing());
        return frag();
    }

    ProductListFragment open(String field, String value) throws Exception {
        ListParams p = new ListParams();
        // getField only finds public fields, so an unknown name throws NoSuchFieldException out of
        // the test; a null field leaves a default, unfiltered ListParams. For example,
        // open("category", "4") sets p.category to "4".
        if (field != null) ListParams.class.getField(field).set(p, value);
        return open(new Intent(context(), ProductsListActivity.class).putExtra("productsParams", p));
    }

    ProductListFragment frag() {
        // The cast assumes the fragment under BetterActivity.TAG is a ProductListFragment.
        return (ProductListFragment) a.getSupportFragmentManager().findFragmentByTag(BetterActivity.TAG);
    }

    static String ids(ProductListFragment f) {
        StringBuilder s = new StringBuilder();
        // The comma goes in only once something has been appended, so an empty list gives "" and
        // one product gives "102".
        for (Product p : f.products) s.append(s.length() > 0 ? "," : "").append(p.id);
        return s.toString();
    }

    static String sent(String key) {
        // Returns the value the server recorded for key in lastRequest(1); tests use it for
        // provider, perpage and page.
        return server.lastRequest(1).get(key);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The provider's search list (as ProviderActivity opens it) shows the provider's products in pages of 24. */
    @Test
    public void providerListShowsItsProducts() throws Exception {
        // 1554603 is the same provider id that ProviderActivityTest expects in the search intent.
        ListParams p = new ListParams();
        p.providerId = "1554603";
        ProductListFragment f = open(new Intent(context(), ProductsListActivity.class).putExtra("productsParams", p)
                .putExtra("expandSearch", true).putExtra("caption", "Studio"));
        assertEquals("Studio", a.getTitle());
        // Six products is less than the 24 sent as perpage, so this first page is short and paging
        // ends at once, which is why endReached is already true.
        assertEquals("106,105,104,103,102,101", ids(f));
        assertEquals(6, f.recyclerView.getAdapter().getItemCount());
        assertEquals("1554603", sent("provider"));
        assertEquals("24", sent("perpage"));
        assertTrue(f.endReached);
    }

    /** A submitted query and an ACTION_SEARCH intent reload the list with it. */
    @Test
    public void searchReloadsWithQuery() throws Exception {
        open(null, null);
        // Submitting the query reloads the same activity, so the wait goes through frag() rather
        // than a fragment held from open.
        a.searchView.setQuery("family", true);
        idle(300);
        waitUntil(() -> !frag().swipeRefreshLayout.isRefreshing());
        assertEquals("106,105,104", ids(frag()));
        // A second activity is opened with the query in SearchManager.QUERY; only product 102
        // matches "road".
        ProductListFragment f = open(new Intent(Intent.ACTION_SEARCH).setClass(context(), ProductsListActivity.class)
                .putExtra(SearchManager.QUERY, "road"));
        assertEquals("102", ids(f));
    }

    /** Each sort button re-sorts the list through the server and closes the menu. */
    @Test
    public void sortMenuReSorts() throws Exception {
        ProductListFragment f = open(null, null);
        // buttons and orders are parallel arrays: each round clicks buttons[i] and expects
        // orders[i] as the server's new order.
        int[] buttons = {R.id.list_sort_by_name, R.id.list_sort_by_visits, R.id.list_sort_by_production_year, R.id.list_sort_by_time};
        String[] orders = {"107,104,105,106,103,101,108,102", "108,107,102,104,105,101,103,106",
                "103,108,102,106,105,104,101,107", "108,107,106,105,104,103,102,101"};
        for (int i = 0; i < 4; i++) {
            // The menu has to be reopened every round, because each sort click closes it, as the
            // last assertion in the loop checks.
            f.sortMenu.open(false);
            idle(200);
            assertTrue(f.sortMenu.isOpened());
            f.getView().findViewById(buttons[i]).performClick();
            idle(300);
            waitUntil(() -> !f.swipeRefreshLayout.isRefreshing());
            assertEquals(orders[i], ids(f));
            assertFalse(f.sortMenu.isOpened());
        }
    }

    /** Tapping a card opens ProductActivity with the product's id, name and thumbnail. */
    @Test
    public void cardTapOpensProduct() throws Exception {
        ProductListFragment f = open("category", "4");
        // Child 1 is the second card; in category 4 the list is 107,103, so the tap opens product
        // 103.
        f.recyclerView.getChildAt(1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, next.getIntExtra("productID", 0));
        assertEquals("Live Concert", next.getStringExtra("productName"));
        // Only the suffix is compared, since the thumbnail comes back as a full URL that carries
        // the server address in front of the media path.
        assertTrue(next.getStringExtra("productThumbImage").endsWith("/media/p103_t.png"));
    }

    /** On a priceless card, pressing dims the icon and releasing restores it. */
    @Test
    public void cardPressDimsIcon() throws Exception {
        ProductListFragment f = open("category", "4");
        // Rebuilding the adapter with PRODUCT_FOOTER_NONE gives cards without a price, the case
        // whose press effect is under test.
        f.recyclerView.setAdapter(new ProductAdapter(a, f.products, f, ProductAdapter.FooterType.PRODUCT_FOOTER_NONE));
        idle(200);
        View card = f.recyclerView.getChildAt(0), icon = card.findViewById(R.id.item_icon);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; the press
        // lands at (1, 1) inside the first card.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(300);
        assertEquals(0.1f, icon.getAlpha(), 0.01);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(600);
        assertEquals(1f, icon.getAlpha(), 0.01);
    }

    /** Every filter of ListParams reaches the server under its key; deep-link keys fill the same fields. */
    @Test
    public void filtersReachServer() throws Exception {
        signInAli();
        // Each row is {ListParams field, value, expected ids}; the field name doubles as the
        // assertion message, so a failure names the filter.
        String[][] cases = {{"favorite", "1", "107,101"}, {"purchases", "1", "102"}, {"packId", "106", "105,104"},
                {"genre", "9", "107,102"}, {"category", "4", "107,103"}, {"query", "tales", "106,105,104"}, {"person", "5", "102,101"}};
        for (String[] c : cases) assertEquals(c[0], c[2], ids(open(c[0], c[1])));
        // After the loop, frag() is the person=5 list (102,101); its second product, 101, has the
        // occupation Director.
        assertEquals("Director", frag().products.get(1).occupation.toString());
        // In this person list, the first card's item_price view holds the occupation "Actor"
        // rather than a price.
        assertEquals("Actor", text(frag().recyclerView.getChildAt(0), R.id.item_price));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("videoapp://products/?genre=8&sort=name&query=tales"));
        assertEquals(ProductsListActivity.class.getName(), context().getPackageManager()
                .resolveActivity(link.setPackage(context().getPackageName()), 0).activityInfo.name);
        // The query "tales" alone gives 106,105,104; adding sort=name flips this to 104,105,106
        // while keeping the same three products, which shows that the link's sort reached the
        // request.
        assertEquals("104,105,106", ids(open(link)));
        open("sort", "random");
        // With sort=random the request asks for 96 per page, and all 8 products come back in one
        // page.
        assertEquals("96", sent("perpage"));
        assertEquals(8, frag().products.size());
    }

    /** Empty states per list kind, dropped by a refresh that finds rows; the retry view while the server is down, and retry once it is back. */
    @Test
    public void emptyStatesAndRetry() throws Exception {
        // User 13 starts with no purchases, so the purchases case below is empty.
        signIn("13", "Reza", "09120000003", "tok-reza");
        String[][] cases = {{"query", "zzz", "Nothing matched your search."}, {"category", "99", "No products in this list."},
                {"purchases", "1", "You have not purchased anything yet."}};
        for (String[] c : cases) {
            ProductListFragment f = open(c[0], c[1]);
            assertEquals(c[2], text(f.getView(), R.id.list_empty_info));
            // The sort menu is hidden while a list is empty and reappears once rows arrive.
            assertEquals(View.GONE, f.sortMenu.getVisibility());
        }
        // frag() is still the purchases list from the last case; marking 104 paid for user 13
        // gives the refresh exactly one row to find.
        server.markPaid("13", 104);
        frag().onRefresh();
        waitUntil(() -> frag().products.size() == 1);
        assertNotEquals(View.VISIBLE, frag().getView().findViewById(R.id.list_empty_info).getVisibility());
        assertEquals(View.VISIBLE, frag().sortMenu.getVisibility());
        // With the server stopped, the load inside open fails and leaves the retry view; finally
        // restarts the server on the same port even if open throws, so the retry and later tests
        // can reach it.
        server.stop();
        try {
            open(null, null);
        } finally {
            server = ServerStandIn.start(18089);
        }
        a.findViewById(R.id.list_retry_btn).performClick();
        idle(300);
        waitUntil(() -> frag().products.size() == 8);
        // After a successful retry the button is gone from the layout altogether, not just hidden,
        // so findViewById returns null.
        assertNull(a.findViewById(R.id.list_retry_btn));
    }

    /** Scrolling to the end asks for the next page and a short page ends paging; after a full last page the empty next
     *  page ends it. Pull to refresh starts over at page 1. */
    @Test
    public void pagingAndRefresh() throws Exception {
        ProductListFragment f = open(null, null);
        // perPage is lowered and the list refreshed, so the 8 unfiltered products span pages of 6:
        // page 1 holds 6 and page 2 holds 2.
        f.perPage = 6;
        f.onRefresh();
        idle(300);
        waitUntil(() -> !f.swipeRefreshLayout.isRefreshing());
        assertEquals("1", sent("page"));
        assertEquals(6, f.products.size());
        // The first scroll loads page 2, whose 2 rows are a short page and end paging; the second
        // scroll must request nothing, so the last page sent stays "2".
        for (int i = 0; i < 2; i++) {
            f.recyclerView.scrollToPosition(f.products.size() - 1);
            idle(300);
            waitUntil(() -> !f.loading);
        }
        assertEquals("2", sent("page"));
        assertEquals(8, f.products.size());
        // With 4 per page, pages 1 and 2 are both full, so a page 3 is requested; it comes back
        // empty and ends paging with 8 products.
        f.perPage = 4;
        f.onRefresh();
        // Each round waits for both the refresh and any page load to settle, then scrolls to the
        // last row; four rounds are enough to reach the empty page 3.
        for (int i = 0; i < 4; i++) {
            idle(300);
            waitUntil(() -> !f.loading && !f.swipeRefreshLayout.isRefreshing());
            f.recyclerView.scrollToPosition(f.products.size() - 1);
        }
        assertEquals("3", sent("page"));
        assertEquals(8, f.products.size());
        assertTrue(f.endReached);
        assertEquals(View.GONE, f.getView().findViewById(R.id.list_empty_info).getVisibility());
    }
}
