/*
 * Reuses SimpleListFragment's loading with action 25, but each item of "rows" becomes a titled row
 * of product cards in a vertical list. RowsAdapter binds each row's title and fills a horizontal
 * RecyclerView with a fresh ProductAdapter built from the row's "products". After each reply,
 * onLoaded passes the reply's slides and autoscroll value to MainActivity. Taps lead two ways: a
 * row title builds a ListParams filter from the row's "params", and a card opens ProductActivity.
 */
package app.util.ui.main.home;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.MainActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.product.model.Product;
import app.product.ui.ProductAdapter;
import app.util.ui.TabTitles;
import app.util.ui.main.SimpleListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The featured page (action 25): hands its slides to the main screen and shows rows of product
 * cards. A card opens its product; a row title opens the row's full list.
 */
public class HomeFragment extends SimpleListFragment implements ProductAdapter.ProductClickListener {
    /**
     * One generator per fragment, drawn from on every bind, so card colours can change when a row
     * is rebound.
     */
    public Random random = new Random();

    @Override
    public int getAction() {
        return 25;
    }

    @Override
    public String getListKey() {
        return "rows";
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // A vertical list with one entry per row, replacing the base grid.
        return new LinearLayoutManager(getContext());
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new RowsAdapter();
    }

    @Override
    public void onLoaded(JSONObject response) {
        // optJSONArray gives null when the reply has no slides, and optInt gives 0 when it has no
        // "autoscroll".
        MainActivity.deliverSlides(getActivity(), response.optJSONArray("slides"), response.optInt("autoscroll"));
    }

    /** A row title opens the row's filter, its params keys naming ListParams fields. */
    @Override
    public void onItemClick(JSONObject row) {
        JSONObject p = row.optJSONObject("params");
        // v holds one value per key, in ListParams.paramKeys order. The assignments below read
        // indexes 0 to 16, so they depend on that order and on the array having at least 17 keys.
        String[] v = new String[ListParams.paramKeys.length];
        for (int i = 0; p != null && i < v.length; i++)
            v[i] = p.has(ListParams.paramKeys[i]) ? p.optString(ListParams.paramKeys[i]) : null;
        ListParams params = new ListParams();
        params.source = v[0]; params.category = v[1]; params.genre = v[2]; params.query = v[3];
        params.country = v[4]; params.sort = v[5]; params.purchases = v[6]; params.year = v[7];
        params.language = v[8]; params.director = v[9]; params.actor = v[10]; params.person = v[11];
        params.tag = v[12]; params.collection = v[13]; params.providerId = v[14]; params.favorite = v[15];
        params.packId = v[16];
        openProducts(params, row.optString("title"));
    }

    @Override
    public void onProductClick(View v, int id, String title, String thumbImage) {
        Intent i = new Intent(getActivity(), ProductActivity.class);
        // The product's id, title and thumbnail travel as extras to the product screen.
        i.putExtra("productID", id);
        i.putExtra("productName", title);
        i.putExtra("productThumbImage", thumbImage);
        startActivity(i);
    }

    public class RowsAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Rows come from the base class's items list, filled by onResponse.
            JSONObject row = items.get(position);
            holder.titleText.setText(row.optString("title"));
            holder.titleText.setOnClickListener(v -> onItemClick(row));
            // The products are rebuilt from JSON on each bind and get a new ProductAdapter, so
            // nothing from the holder's previous row is kept.
            List<Product> products = new ArrayList<>();
            JSONArray array = row.optJSONArray("products");
            for (int i = 0; array != null && i < array.length(); i++) {
                Product product = new Product();
                product.parse(getContext(), array.optJSONObject(i));
                // A random card background, as in the product grid
                product.background = TabTitles.backgrounds[random.nextInt(TabTitles.backgrounds.length)];
                products.add(product);
            }
            holder.productsList.setAdapter(new ProductAdapter(getContext(), products, HomeFragment.this,
                    ProductAdapter.FooterType.PRODUCT_FOOTER_PRICE));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public class RowHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public RecyclerView productsList;

        /**
         * An inner class, so it reads the fragment's resources and context, which requires the
         * fragment to be attached.
         */
        public RowHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.home_row_title);
            productsList = itemView.findViewById(R.id.home_row_list);
            // Converts dips to pixels; for example, 120 dips at density 2.0 gives 240 px, with the
            // cast truncating any fraction.
            int cardWidth = (int) (getResources().getInteger(R.integer.product_card_width_dips)
                    * getResources().getDisplayMetrics().density);
            // Cards are as wide as in the product grid, side by side.
            productsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    // Overwrites the width of each layout params checked here with cardWidth and
                    // accepts them, so every card gets the same width whatever its item layout
                    // says.
                    lp.width = cardWidth;
                    return true;
                }
            });
        }
    }
}
