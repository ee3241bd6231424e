/*
 * Fetches the category list with API request 21 when the activity is created and keeps each object
 * from the response's "categories" array in categories. Each row shows a category's name and its
 * image, which Glide loads. The adapter is backed by that same list object, so onResponse refills
 * the list in place and notifies the adapter. A tap reads the category at the tapped position and
 * starts CategoryActivity with its id and name. Requests tagged with TAG are cancelled when the
 * activity stops.
 */
package com.welmenex.irib.market.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the product categories (request 21). A tap opens that category's products.
 */
public class CategoriesActivity extends BetterActivity implements ApiRequest.PagedApiListener {
    /**
     * This is the adapter's backing list, so change its contents rather than reassigning it, or
     * the adapter keeps showing the old list.
     */
    public List<JSONObject> categories = new ArrayList<>();
    public ArrayAdapter<JSONObject> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        setTitle(R.string.categories_title);
        // Passing category_name as the text view lets the base getView inflate and recycle rows;
        // the text it sets is overwritten below with the category's name.
        adapter = new ArrayAdapter<JSONObject>(this, R.layout.category_row, R.id.category_name, categories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject category = getItem(position);
                ((TextView) row.findViewById(R.id.category_name)).setText(category.optString("name"));
                Glide.with(CategoriesActivity.this).load(category.optString("image"))
                        .placeholder(R.drawable.image_placeholder)
                        .into((ImageView) row.findViewById(R.id.category_image));
                return row;
            }
        };
        ListView listView = findViewById(R.id.base_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            JSONObject category = categories.get(position);
            Intent intent = new Intent(this, CategoryActivity.class);
            intent.putExtra("catID", category.optString("id"));
            intent.putExtra("caption", category.optString("name"));
            startActivity(intent);
        });
        // The request goes out with an empty parameter map as action 21, with this activity as the
        // listener and the progress view shown while it runs.
        new ApiRequest(this, new HashMap<>(), 21, this, findViewById(R.id.progress_view))
                .execute(TAG, true, 60);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        // Clearing first makes a repeated response replace the rows instead of appending to them.
        categories.clear();
        JSONArray items = response.optJSONArray("categories");
        // A response without a "categories" array leaves the list empty, and the empty-info view
        // is then shown.
        for (int i = 0; items != null && i < items.length(); i++)
            categories.add(items.optJSONObject(i));
        adapter.notifyDataSetChanged();
        findViewById(R.id.list_empty_info).setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onRetryFromError(int action) {
        return false;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        TextView info = findViewById(R.id.list_empty_info);
        // networkError picks the load-error text over the empty-list text, and the info view is
        // made visible in both cases.
        info.setText(networkError ? R.string.categories_load_error : R.string.categories_empty);
        info.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogHelper.cancelRequests(this, TAG);
    }
}
