/*
 * Shows the categories from action 21, read from the reply's "categories" array in the default
 * three-column, unpaged grid. A tap opens the products filtered by the category's id, titled with
 * its name.
 */
package app.util.ui.main.categories;

import com.welmenex.irib.market.models.ListParams;

import app.util.ui.main.SimpleListFragment;

import org.json.JSONObject;

/**
 * The categories (action 21); a tap lists the category's products.
 */
public class CategoriesFragment extends SimpleListFragment {
    @Override
    public int getAction() {
        return 21;
    }

    @Override
    public String getListKey() {
        return "categories";
    }

    @Override
    public void onItemClick(JSONObject item) {
        ListParams params = new ListParams();
        // A category without an id sends an empty string as the filter.
        params.category = item.optString("id");
        openProducts(params, item.optString("name"));
    }
}
