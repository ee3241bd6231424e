/*
 * Shows the genres from action 22, read from the reply's "genres" array in a two-column grid,
 * without paging. A tap opens the products filtered by the genre's id, titled with the genre's
 * name.
 */
package app.util.ui.main.home;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.irib.market.models.ListParams;

import app.util.ui.main.SimpleListFragment;

import org.json.JSONObject;

/**
 * The genres (action 22); a tap lists the genre's products.
 */
public class GenresFragment extends SimpleListFragment {
    @Override
    public int getAction() {
        return 22;
    }

    @Override
    public String getListKey() {
        return "genres";
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Two columns instead of the base grid's three.
        return new GridLayoutManager(getContext(), 2);
    }

    @Override
    public void onItemClick(JSONObject item) {
        ListParams params = new ListParams();
        // Only the genre field of the filter is set; the rest stay at ListParams' defaults.
        params.genre = item.optString("id");
        openProducts(params, item.optString("name"));
    }
}
