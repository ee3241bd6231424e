package app.product.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.profile.ProfileActivity;

import app.product.model.Comment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreReviewTest extends AppTestBase {
    static ReviewListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof ReviewListFragment) return (ReviewListFragment) f;
            ReviewListFragment r = find(f.getChildFragmentManager());
            if (r != null) return r;
        }
        return null;
    }
    static String dump(ReviewListFragment f) {
        StringBuilder sb = new StringBuilder();
        if (f.comments != null) for (Comment c : f.comments) sb.append(c.id).append(':').append(c.ownerName).append(':').append(c.rating).append(':').append(c.pointsText).append(':').append(c.productName).append(';');
        return sb.toString();
    }
    static void layout(View rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
    }

    @Test
    public void explore() throws Exception {
        signInAli();
        ProductActivity a = Robolectric.buildActivity(ProductActivity.class, new Intent(context(), ProductActivity.class).putExtra("productID", 101)).setup().get();
        waitUntil(() -> a.viewPager != null && a.viewPager.getAdapter() != null);
        a.viewPager.setCurrentItem(4);
        idle(1500);
        ReviewListFragment f = find(a.getSupportFragmentManager());
        System.out.println("reviews=" + dump(f) + " end=" + f.endReached);
        RecyclerView rv = f.commentList;
        layout(rv);
        System.out.println("children=" + rv.getChildCount());
        View row0 = rv.getChildAt(0);
        ((android.widget.RatingBar) row0.findViewById(R.id.user_rate_bar)).setRating(3);
        row0.findViewById(R.id.user_review_btn).performClick();
        idle(300);
        ProductReviewDialog d = (ProductReviewDialog) a.getSupportFragmentManager().findFragmentByTag("reviewDialog");
        System.out.println("dialog=" + d + " stars=" + (d != null ? d.ratingBar.getRating() : -1));
        d.dismiss(); idle(200);
        View card = rv.getChildAt(1);
        android.widget.ViewFlipper fl = card.findViewById(R.id.review_flipper);
        card.performClick();
        System.out.println("flipped=" + fl.getDisplayedChild());
        card.findViewById(R.id.review_pos_btn).performClick();
        idle(1000);
        System.out.println("after vote flip=" + fl.getDisplayedChild() + " toast=" + ShadowToast.getTextOfLatestToast());
        f.onRefresh(); idle(1500); layout(rv);
        System.out.println("after refresh " + dump(f));
        com.welmenex.account.AccountUtils.class.getName();
    }

    @Test
    public void myReviews() throws Exception {
        signInAli();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, new Intent(context(), ProfileActivity.class)).setup().get();
        idle(1500);
        ViewPager vp = p.findViewById(R.id.viewpager);
        System.out.println("vp=" + vp);
        vp.setCurrentItem(2);
        idle(1500);
        ReviewListFragment f = find(p.getSupportFragmentManager());
        System.out.println("mine=" + dump(f));
        layout(f.commentList);
        View c = f.commentList.getChildAt(0);
        TextView pts = c.findViewById(R.id.review_points);
        System.out.println("name=" + ((TextView) c.findViewById(R.id.review_product_name)).getText() + " pts=" + pts.getText() + " color=" + Integer.toHexString(pts.getCurrentTextColor()));
        c.performClick();
        Intent n = shadowOf(p).getNextStartedActivity();
        System.out.println("next=" + n + " " + (n != null ? n.getExtras() : null));
    }
}
