package app.account.ui;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.profile.ProfileActivityTest;
import stubs.server.ServerStandIn;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransactionListFragmentTest extends AppTestBase {

    /** The profile's transactions tab. */
    static TransactionListFragment open() {
        // Item 4 selects the fifth tab; the idle gives the pager time to create it before the tag
        // lookup.
        ProfileFragment p = ProfileActivityTest.profile(ProfileActivityTest.open(ResumeAction.POR_SHOW_PROFILE));
        ((ViewPager) p.rootView.findViewById(R.id.viewpager)).setCurrentItem(4);
        idle(100);
        Fragment tab = p.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":4");
        // The list is the first child fragment inside the tab, not the tab itself.
        TransactionListFragment t = (TransactionListFragment) tab.getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> !t.loading);
        return t;
    }

    static void scrollToEnd(TransactionListFragment t) {
        // Scrolling to the last index makes the fragment ask for the next page; waiting on loading
        // keeps the following assertions from racing that load.
        t.recyclerView.scrollToPosition(t.transactions.size() - 1);
        idle(100);
        waitUntil(() -> !t.loading);
    }

    static int emptyInfoVisibility(TransactionListFragment t) {
        return t.requireView().findViewById(R.id.list_empty_info).getVisibility();
    }

    /** A header row, then the first page of 30 from the server; scrolling loads the rest, a short page ends it. */
    @Test
    public void headerThenPages() throws Exception {
        signInAli();
        TransactionListFragment t = open();
        // 31 rows: one header row plus a full first page of 30.
        assertEquals(31, t.recyclerView.getAdapter().getItemCount());
        assertEquals("Amount", t.transactions.get(0).price);
        // Index 0 is the header, so the first server transaction sits at index 1.
        assertEquals("-1000", t.transactions.get(1).price);
        assertEquals("2024-12-28", t.transactions.get(1).date);
        assertEquals("purchase", t.transactions.get(1).type);
        scrollToEnd(t);
        // Page 2 brings six more rows (37 - 31), a short page, which sets noMorePages.
        assertEquals(37, t.recyclerView.getAdapter().getItemCount());
        assertEquals("+225", t.transactions.get(36).price);
        assertTrue(t.noMorePages);
        scrollToEnd(t);
        // A further scroll after the end sends no request, so the last page asked for is still 2.
        assertEquals("2", server.lastRequest(35).get("page"));
    }

    /** No transactions shows the empty state, which a refresh with rows drops; an empty page after full pages ends paging; pull to refresh. */
    @Test
    public void emptyStateEndAndRefresh() throws Exception {
        signIn("12", "Mina", "", "tok-mina");
        TransactionListFragment m = open();
        assertEquals(View.VISIBLE, emptyInfoVisibility(m));
        // With no transactions the list holds only the header row, and the empty info is visible.
        assertEquals(1, m.transactions.size());
        assertEquals("1", server.lastRequest(35).get("page"));
        // One paid item gives Mina a transaction, so the refresh brings two rows and drops the
        // empty state.
        server.markPaid("12", 101);
        m.onRefresh();
        waitUntil(() -> m.transactions.size() == 2);
        assertFalse(m.emptyShown);
        assertNotEquals(View.VISIBLE, emptyInfoVisibility(m));
        signIn("13", "Reza", "09120000003", "tok-reza");
        // Thirty paid items fill exactly one page, so page 2 is asked for, comes back empty and
        // ends paging.
        for (int i = 0; i < 30; i++) server.markPaid("13", 101);
        TransactionListFragment r = open();
        assertEquals(View.GONE, emptyInfoVisibility(r));
        scrollToEnd(r);
        assertEquals("2", server.lastRequest(35).get("page"));
        assertTrue(r.noMorePages);
        // Scrolling back up and down again after the end still sends nothing, so the last page
        // asked for stays 2.
        r.recyclerView.scrollToPosition(0);
        scrollToEnd(r);
        assertEquals("2", server.lastRequest(35).get("page"));
        server.markPaid("13", 101);
        r.onRefresh();
        waitUntil(() -> !r.loading);
        // The refresh starts over at page 1 and holds the header plus the first 30 of Reza's 31
        // transactions.
        assertEquals(31, r.transactions.size());
        assertEquals("Amount", r.transactions.get(0).price);
        assertEquals("1", server.lastRequest(35).get("page"));
    }

    /** A network error shows the retry view; retry loads once the server is back. */
    @Test
    public void retryAfterNetworkError() throws Exception {
        signInAli();
        TransactionListFragment t = open();
        // With the server stopped the refresh fails. The finally block restarts it on the same
        // port so the retry and later tests still reach a server.
        server.stop();
        try {
            t.onRefresh();
            waitUntil(() -> !t.loading);
            // After the failed refresh only the header row is left.
            assertEquals(1, t.transactions.size());
        } finally {
            server = ServerStandIn.start(18089);
        }
        View retry = t.requireView().findViewById(R.id.list_retry_btn);
        retry.performClick();
        waitUntil(() -> !t.loading);
        assertEquals(31, t.recyclerView.getAdapter().getItemCount());
        // After a successful retry the retry view is no longer among the fragment's views.
        assertNull(t.requireView().findViewById(R.id.list_retry_btn));
    }
}
