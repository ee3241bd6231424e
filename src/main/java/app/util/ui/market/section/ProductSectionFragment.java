/*
 * Builds a grid whose adapter is given the products list, then immediately requests the product's
 * series parts, handing the progress view to ApiRequest. onResponse refills that same list in
 * place and notifies the adapter, and shows the empty message when nothing came back.
 * onRequestDone shows either the error or the empty message. Card taps return through
 * onProductClick, which opens ProductActivity with the same extras ProviderFragment uses.
 */
package app.util.ui.market.section;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.ApiRequest;
import app.product.model.Product;
import app.product.ui.ProductAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product page's section tab: the other parts of the product's series (request 32) in a grid.
 * A tap opens that product.
 */
public class ProductSectionFragment extends Fragment
        implements ApiRequest.PagedApiListener, ProductAdapter.ProductClickListener {
    public List<Product> products = new ArrayList<>();
    public RecyclerView list;
    public TextView emptyInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_section, container, false);
        list = view.findViewById(R.id.base_list);
        // Column width comes from the product_card_width_dips integer resource.
        list.setLayoutManager(new GridAutofitLayoutManager(getActivity(),
                getResources().getInteger(R.integer.product_card_width_dips)));
        list.setAdapter(new ProductAdapter(getContext(), products, this, ProductAdapter.FooterType.PRODUCT_FOOTER_PRICE));
        emptyInfo = view.findViewById(R.id.list_empty_info);

        HashMap<String, String> params = new HashMap<>();
        // With no arguments bundle the request asks for product 0.
        params.put("product", String.valueOf(getArguments() == null ? 0 : getArguments().getInt("productID")));
        new ApiRequest(getActivity(), params, 32, this, view.findViewById(R.id.progress_view))
                .execute(BetterActivity.TAG, true, 60);
        return view;
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        if (getView() == null) return;
        // The list object is cleared and refilled instead of being replaced, so the adapter built
        // in onCreateView stays bound to it.
        products.clear();
        JSONArray items = response.optJSONArray("products");
        // A reply without a "products" array leaves the list empty and ends in the empty message.
        for (int i = 0; items != null && i < items.length(); i++) {
            Product product = new Product();
            product.parse(getContext(), items.optJSONObject(i));
            products.add(product);
        }
        list.getAdapter().notifyDataSetChanged();
        // The message view is only ever made visible here, never hidden again.
        if (products.isEmpty()) showInfo(R.string.product_section_empty);
    }

    @Override
    public boolean onRetryFromError(int action) {
        return false;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        // A network error gets the error text; any other outcome gets the empty text. Nothing is
        // shown once the view is gone.
        if (getView() != null)
            showInfo(networkError ? R.string.product_section_error : R.string.product_section_empty);
        return false;
    }

    public void showInfo(int textRes) {
        emptyInfo.setText(textRes);
        emptyInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProductClick(View v, int id, String title, String thumb) {
        Intent intent = new Intent(getActivity(), ProductActivity.class);
        intent.putExtra("productID", id);
        intent.putExtra("productName", title);
        intent.putExtra("productThumbImage", thumb);
        startActivity(intent);
    }
}
