/*
 * Reads the provider id from the fragment arguments, attaches a RowsAdapter to the list and
 * requests the rows at once, with the user id and token added to the parameters. onResponse
 * flattens the reply into the shared items list: each row contributes its title string followed by
 * its parsed products, and the adapter tells the two kinds apart by the element's class.
 * onRequestDone hides the progress view and reveals the error view. A product tap opens
 * ProductActivity; a row's "more" tap asks the hosting activity, which must implement
 * ProviderHost, to switch tabs.
 */
package app.util.ui.market.provider;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.product.ProductActivity;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.ApiRequest;
import app.product.model.Product;
import app.util.ui.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider's home tab: its rows (a title with a "more" button, then the row's product cards),
 * loaded with action 25.
 */
public class ProviderFragment extends Fragment implements ApiRequest.PagedApiListener {

    /**
     * Read from the "providerID" argument in onCreateView and sent as the "provider" request
     * parameter.
     */
    public int providerId;
    /** Row titles (String) and product cards (Product) in display order. */
    public final List<Object> items = new ArrayList<>();
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    public View progressView;
    public TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_provider, container, false);
        // Without an arguments bundle the id is 0, and 0 is still sent to the server.
        providerId = getArguments() != null ? getArguments().getInt("providerID") : 0;
        progressView = rootView.findViewById(R.id.provider_progress);
        errorView = rootView.findViewById(R.id.provider_error);
        RecyclerView list = rootView.findViewById(R.id.provider_rows);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RowsAdapter();
        list.setAdapter(adapter);
        // Loading starts only after progressView, errorView and adapter are assigned, because both
        // callbacks use them.
        loadRows();
        return rootView;
    }

    public void loadRows() {
        HashMap<String, String> params = new HashMap<>();
        params.put("provider", String.valueOf(providerId));
        // getUserAndToken puts user_id and token into this same map and returns it, so the request
        // carries provider, user_id and token.
        new ApiRequest(getContext(), AccountUtils.getUserAndToken(getContext(), params), 25, this, false)
                .execute(BetterActivity.TAG, true, 60);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        // A reply that arrives after the view is gone is ignored, so the views touched below are
        // never stale.
        if (getView() == null) return;
        // Clearing first makes a reload replace the rows instead of appending to them.
        items.clear();
        // A missing "rows" array or a malformed entry throws, and the exception is only logged.
        // Items parsed before the failure stay and are shown: if the second row's third product is
        // not an object, the first row and that row's first two products remain.
        try {
            JSONArray rows = response.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                items.add(row.optString("title"));
                JSONArray products = row.optJSONArray("products");
                // optJSONArray yields null for a row without "products", and the null check lets
                // such a row show as a title alone.
                for (int j = 0; products != null && j < products.length(); j++) {
                    Product product = new Product();
                    product.parse(getContext(), products.getJSONObject(j));
                    items.add(product);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The progress view is hidden even when parsing failed part-way.
        progressView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onRetryFromError(int action) {
        return false;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        // Returns false when the view is gone; otherwise it shows the error view and returns true.
        if (getView() == null) return false;
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        return true;
    }

    public class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks a product card and 0 a row title; onCreateViewHolder picks the layout
            // from this value.
            return items.get(position) instanceof Product ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 1 ? R.layout.provider_product_item : R.layout.provider_row_title, parent, false);
            // RecyclerView.ViewHolder is abstract, hence the empty subclass; child views are
            // looked up by id on every bind.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            if (items.get(position) instanceof Product) {
                Product product = (Product) items.get(position);
                ((TextView) view.findViewById(R.id.provider_product_title)).setText(product.title);
                Glide.with(ProviderFragment.this).load(product.thumb).apply(AppHelper.placeholderOptions)
                        .into((ImageView) view.findViewById(R.id.provider_product_image));
                // The listener captures this bind's product, and the next bind of the recycled
                // view replaces it.
                view.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), ProductActivity.class);
                    intent.putExtra("productID", product.id);
                    intent.putExtra("productName", product.title);
                    intent.putExtra("productThumbImage", product.thumb);
                    startActivity(intent);
                });
            } else {
                ((TextView) view.findViewById(R.id.provider_row_title)).setText((String) items.get(position));
                // Every row's button leads to the same products tab. requireActivity throws if the
                // fragment is detached, and the cast fails with ClassCastException unless the host
                // implements ProviderHost.
                view.findViewById(R.id.provider_row_more).setOnClickListener(v -> ((ProviderHost) requireActivity()).showProductsTab());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
