package app.product.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductsListActivity;

import app.product.model.Product;
import stubs.server.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreListTest extends AppTestBase {
    static ProductListFragment frag(ProductsListActivity a) {
        return (ProductListFragment) a.getSupportFragmentManager().findFragmentByTag(a.TAG);
    }
    static String ids(ProductListFragment f) {
        StringBuilder sb = new StringBuilder();
        if (f.products != null) for (Product p : f.products) sb.append(p.id).append(',');
        return sb.toString();
    }

    @Test
    public void explore() throws Exception {
        ListParams lp = new ListParams();
        lp.providerId = "1554603";
        Intent i = new Intent(context(), ProductsListActivity.class).putExtra("productsParams", lp)
                .putExtra("expandSearch", true).putExtra("caption", "Studio");
        ProductsListActivity a = Robolectric.buildActivity(ProductsListActivity.class, i).setup().get();
        idle(1500);
        ProductListFragment f = frag(a);
        System.out.println("title=" + a.getTitle() + " ids=" + ids(f) + " end=" + f.endReached + " loading=" + f.loading
                + " adapterCount=" + f.recyclerView.getAdapter().getItemCount() + " children=" + f.recyclerView.getChildCount()
                + " sortVis=" + f.sortMenu.getVisibility() + " refreshing=" + f.swipeRefreshLayout.isRefreshing());
        System.out.println("searchView=" + a.searchView + " expanded? " + (a.searchView != null ? a.searchView.isIconified() : null));
        // search
        a.searchView.setQuery("family", true);
        idle(1500);
        f = frag(a);
        System.out.println("after search ids=" + ids(f) + " q=" + f.params.query);
        // sort by name
        f.getView().findViewById(R.id.list_sort_by_name).performClick();
        idle(1500);
        System.out.println("after sort name ids=" + ids(f) + " menuOpen=" + f.sortMenu.isOpened());
        // card tap
        RecyclerView rv = f.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0,0,1000,2000);
        System.out.println("children=" + rv.getChildCount());
        if (rv.getChildCount() > 0) {
            rv.getChildAt(0).performClick();
            Intent n = shadowOf(a).getNextStartedActivity();
            System.out.println("next=" + n + " " + (n != null ? n.getExtras() : null));
        }
        // empty search
        a.searchView.setQuery("zzzz", true);
        idle(1500);
        f = frag(a);
        TextView empty = f.getView().findViewById(R.id.list_empty_info);
        System.out.println("empty vis=" + empty.getVisibility() + " text=" + empty.getText() + " sortVis=" + f.sortMenu.getVisibility());
        // ACTION_SEARCH
        Intent s = new Intent(Intent.ACTION_SEARCH).setClass(context(), ProductsListActivity.class).putExtra(SearchManager.QUERY, "road");
        ProductsListActivity b = Robolectric.buildActivity(ProductsListActivity.class, s).setup().get();
        idle(1500);
        System.out.println("action search ids=" + ids(frag(b)));
        // deep link
        Intent d = new Intent(Intent.ACTION_VIEW, Uri.parse("videoapp://products/?genre=8&sort=name"));
        ProductsListActivity c = Robolectric.buildActivity(ProductsListActivity.class, d).setup().get();
        idle(1500);
        System.out.println("deep ids=" + ids(frag(c)));
        // server down
        server.stop();
        ProductsListActivity e = Robolectric.buildActivity(ProductsListActivity.class, new Intent(context(), ProductsListActivity.class)).setup().get();
        idle(2500);
        View retry = e.findViewById(R.id.list_retry_btn);
        System.out.println("retry=" + retry + " ids=" + ids(frag(e)));
        server = ServerStandIn.start(18089);
        if (retry != null) retry.performClick();
        idle(2500);
        System.out.println("after retry ids=" + ids(frag(e)) + " retry=" + e.findViewById(R.id.list_retry_btn));
    }
}
