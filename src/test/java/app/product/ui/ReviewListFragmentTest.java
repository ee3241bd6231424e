package app.product.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.profile.ProfileActivity;

import app.account.ui.ResumeAction;
import app.product.model.Comment;
import app.util.ui.api.DialogHelper;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewListFragmentTest extends AppTestBase {
    /**
     * Set by reviewsOf and read by dialog() and the login-intent check, so it always refers to the
     * activity from the latest reviewsOf call.
     */
    ProductActivity a;

    /**
     * Searches depth first through the manager's fragments and, for each fragment that is not a
     * review list, its child manager. Returns the first ReviewListFragment found, or null when
     * none is attached yet. The recursion lets it find the fragment even when the pager page nests
     * it inside another fragment.
     */
    static ReviewListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            ReviewListFragment r = f instanceof ReviewListFragment ? (ReviewListFragment) f : find(f.getChildFragmentManager());
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Selects the tab, then idles 300 ms so the pager can create the page. It then polls until the
     * fragment is found and its first load has ended. waitUntil fails the test after 10 s if that
     * never happens.
     */
    static ReviewListFragment show(ViewPager pager, int tab, FragmentManager fm) {
        pager.setCurrentItem(tab);
        idle(300);
        // find runs twice because the first call may return null, and the refresh check needs a
        // fragment to read.
        waitUntil(() -> find(fm) != null && !find(fm).swipeRefreshLayout.isRefreshing());
        return find(fm);
    }

    /**
     * Launches ProductActivity with the productID extra and opens tab index 4. It waits for the
     * pager's adapter first, so that setCurrentItem in show has pages to select.
     */
    ReviewListFragment reviewsOf(int product) {
        a = Robolectric.buildActivity(ProductActivity.class, new Intent(context(), ProductActivity.class)
                .putExtra("productID", product)).setup().get();
        waitUntil(() -> a.viewPager != null && a.viewPager.getAdapter() != null);
        return show(a.viewPager, 4, a.getSupportFragmentManager());
    }

    /**
     * Writes one "id owner rating points text;" entry per comment, in list order. For example, id
     * 2, owner Mina Test, rating 3.0f and points -1 give "2 Mina Test 3.0 -1 Nice but slow.;". The
     * rating prints with ".0" because it is a float.
     */
    static String list(ReviewListFragment f) {
        StringBuilder s = new StringBuilder();
        for (Comment c : f.comments) s.append(c.id).append(' ').append(c.ownerName).append(' ').append(c.rating)
                .append(' ').append(c.points).append(' ').append(c.text).append(';');
        return s.toString();
    }

    /**
     * getChildAt indexes the laid-out child views, so index i matches adapter position i only
     * while the list sits at its top. It returns null past the last attached row.
     */
    static View row(ReviewListFragment f, int i) {
        return f.commentList.getChildAt(i);
    }

    /**
     * Idles 200 ms so a pending dialog transaction can commit. It returns null when no fragment
     * tagged "reviewDialog" is attached, and the tests use that null to detect that the dialog
     * closed.
     */
    ProductReviewDialog dialog() {
        idle(200);
        return (ProductReviewDialog) a.getSupportFragmentManager().findFragmentByTag("reviewDialog");
    }

    static ReviewListFragment reload(ReviewListFragment f) {
        // Without clearing the cache, the refresh could be answered from a stored reply and show
        // the list as it was before the vote or post.
        DialogHelper.clearCache(context());
        f.onRefresh();
        idle(300);
        waitUntil(() -> !f.swipeRefreshLayout.isRefreshing());
        return f;
    }

    /** The reviews tab lists the product's reviews; the first row's stars and button open the dialog with them. */
    @Test
    public void reviewsTabAndFirstRow() throws Exception {
        signInAli();
        ReviewListFragment f = reviewsOf(101);
        assertEquals("2 Mina Test 3.0 -1 Nice but slow.;1 Ali Test 4.0 2 Lovely film, worth it.;", list(f));
        assertEquals("24", server.lastRequest(13).get("perpage"));
        assertTrue(f.endReached);
        assertEquals("Mina Test", ((TextView) row(f, 1).findViewById(R.id.review_owner_name)).getText().toString());
        ((RatingBar) row(f, 0).findViewById(R.id.user_rate_bar)).setRating(3);
        row(f, 0).findViewById(R.id.user_review_btn).performClick();
        assertEquals(3, dialog().ratingBar.getRating(), 0);
    }

    /** A tap flips a card; votes change the points on the server, report reaches it; logged out a vote asks for login. */
    @Test
    public void flipVoteReportAndLogin() throws Exception {
        signInAli();
        ReviewListFragment f = reviewsOf(102);
        ViewFlipper flipper = row(f, 1).findViewById(R.id.review_flipper);
        // A tap on a row shows the flipper's second child; a vote button flips the card back to
        // child 0.
        row(f, 1).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        row(f, 1).findViewById(R.id.review_pos_btn).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        idle(500);
        // After the positive vote, the reloaded review carries 1 point.
        assertEquals("3 Reza Test 5.0 1 Best of the year.;", list(reload(f)));
        row(f, 1).findViewById(R.id.review_neg_btn).performClick();
        idle(500);
        // After the negative vote the points go from 1 to -1, not 0.
        assertEquals("3 Reza Test 5.0 -1 Best of the year.;", list(reload(f)));
        row(f, 1).findViewById(R.id.review_report_btn).performClick();
        waitUntil(() -> server.lastRequest(17) != null);
        Map<String, String> report = server.lastRequest(17);
        assertEquals("3", report.get("comment"));
        assertEquals("11", report.get("user_id"));
        // Removing the token signs the user out, so the next vote starts ProfileActivity with a
        // resume action instead of voting.
        AccountUtils.deleteToken(context());
        row(f, 1).findViewById(R.id.review_pos_btn).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(ResumeAction.POR_WRITE_REVIEW, login.getSerializableExtra("resumeAction"));
    }

    /** The empty state offers a button that opens the review dialog (no stars); a refresh after the first review drops it. */
    @Test
    public void emptyStateButtonOpensDialog() throws Exception {
        signIn("13", "Reza Test", "09120000003", "tok-reza");
        ReviewListFragment f = reviewsOf(105);
        // Product 105 has no reviews, so the fragment shows its empty-state text and button.
        assertEquals("No reviews yet. Be the first to write one.", ((TextView) f.getView().findViewById(R.id.list_empty_info)).getText().toString());
        f.getView().findViewById(R.id.list_empty_btn).performClick();
        ProductReviewDialog d = dialog();
        // The empty-state button opens the dialog with zero stars, unlike the row button in the
        // first test.
        assertEquals(0, d.ratingBar.getRating(), 0);
        d.ratingBar.setRating(5);
        d.reviewText.setText("First!");
        d.getView().findViewById(R.id.review_submit_btn).performClick();
        waitUntil(() -> dialog() == null);
        assertEquals(1, reload(f).comments.size());
        // assertNotEquals accepts GONE or INVISIBLE; it only requires that the empty views are no
        // longer visible.
        assertNotEquals(View.VISIBLE, f.getView().findViewById(R.id.list_empty_info).getVisibility());
        assertNotEquals(View.VISIBLE, f.getView().findViewById(R.id.list_empty_btn).getVisibility());
    }

    /** 0 stars warns and sends nothing; with stars the review is posted, the dialog closes, a reload lists it. */
    @Test
    public void reviewDialogPostsReview() throws Exception {
        signIn("13", "Reza Test", "09120000003", "tok-reza");
        ReviewListFragment f = reviewsOf(103);
        a.showReviewDialog(0);
        ProductReviewDialog d = dialog();
        Map<String, String> before = server.lastRequest(15);
        d.getView().findViewById(R.id.review_submit_btn).performClick();
        idle(300);
        // The toast uses a custom layout, so its text is read from the toast_text view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(a.getString(R.string.review_zero_rating_warn), toast.getText().toString());
        assertSame(before, server.lastRequest(15));
        d.ratingBar.setRating(4);
        d.reviewText.setText("Great night.");
        d.getView().findViewById(R.id.review_submit_btn).performClick();
        waitUntil(() -> dialog() == null);
        // Only the end of the list is checked, because the server assigns the new review's id. A
        // fresh review carries 0 points.
        assertTrue(list(reload(f)).endsWith(" Reza Test 4.0 0 Great night.;"));
    }

    /** "My reviews" lists the user's reviews with product name, stars, coloured points, time and text; a tap opens the product, but not while the list rebinds. */
    @Test
    public void myReviews() throws Exception {
        signInAli();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, new Intent(context(), ProfileActivity.class)).setup().get();
        idle(500);
        // Tab index 2 of the profile pager holds the user's own reviews.
        ReviewListFragment f = show(p.findViewById(R.id.viewpager), 2, p.getSupportFragmentManager());
        // Each row lists product name, rating, points text, text colour as ARGB hex, time and
        // review text. Zero points draw in ffff0000 (opaque red) and positive points in ff00aa00.
        String[][] rows = {{"Family Tales 1", "2.0", "+۰", "ffff0000", "2024-04-02", "Not my taste."},
                {"Morning Light", "4.0", "+۲", "ff00aa00", "2024-02-01", "Lovely film, worth it."}};
        for (int i = 0; i < 2; i++) {
            View r = row(f, i);
            TextView points = r.findViewById(R.id.review_points);
            assertArrayEquals(rows[i], new String[]{((TextView) r.findViewById(R.id.review_product_name)).getText().toString(),
                    String.valueOf(((RatingBar) r.findViewById(R.id.review_rate)).getRating()), points.getText().toString(),
                    Integer.toHexString(points.getCurrentTextColor()), ((TextView) r.findViewById(R.id.review_time)).getText().toString(),
                    ((TextView) r.findViewById(R.id.review_text)).getText().toString()});
        }
        // Forces the adapter to rebind. A tap straight after it is expected to start no activity.
        f.commentList.getAdapter().notifyDataSetChanged();
        row(f, 0).performClick();
        assertNull(shadowOf(p).getNextStartedActivity());
        // Once 100 ms have run on the looper the rebind is over, so a tap on the second row opens
        // product 101.
        idle(100);
        row(f, 1).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("productID", 0));
    }
}
