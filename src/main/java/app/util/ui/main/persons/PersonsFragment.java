/*
 * Shows the persons from action 23, read from the reply's "persons" array. The "personFullList"
 * argument, read once in onCreate, decides whether scrolling fetches further pages or a single
 * request of PER_PAGE items is made. setQuery stores a name filter and reloads from page 1. A tap
 * opens the person's products.
 */
package app.util.ui.main.persons;

import android.os.Bundle;

import com.welmenex.irib.market.models.ListParams;

import java.util.HashMap;

import app.util.ui.main.SimpleListFragment;

import org.json.JSONObject;

/**
 * The persons (action 23). With "personFullList" every page is loaded as the list scrolls,
 * otherwise only the first. setQuery filters by name.
 */
public class PersonsFragment extends SimpleListFragment {
    public String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave the list unpaged.
        paged = getArguments() != null && getArguments().getBoolean("personFullList");
    }

    @Override
    public int getAction() {
        return 23;
    }

    @Override
    public String getListKey() {
        return "persons";
    }

    @Override
    public void putParams(HashMap<String, String> params) {
        // A null or empty query sends no filter.
        if (query != null && !query.isEmpty()) params.put("query", query);
        // The unpaged base sends no paging keys, so the size is asked for here; paged lists get
        // "perpage" from load.
        if (!paged) params.put("perpage", String.valueOf(PER_PAGE));
    }

    public void setQuery(String query) {
        this.query = query;
        // reload clears the list; without a view, the load waits for onCreateView.
        reload();
    }

    @Override
    public void onItemClick(JSONObject item) {
        ListParams params = new ListParams();
        params.person = item.optString("id");
        openProducts(params, item.optString("name"));
    }
}
