/*
 * Base for main-screen lists. Subclasses supply the server action, the reply key and the item
 * click, and may add request params, a layout manager, an adapter and a post-load hook.
 * onCreateView builds the views and loads when items is empty. load sends an ApiRequest, and
 * onResponse appends the reply's items, updates the paging flags and notifies the adapter. The
 * paged, loading, endReached and page fields decide when the scroll listener asks for the next
 * page, and reload resets them. A failure ends in a tappable message that calls reload.
 */
package app.util.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductsListActivity;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list the main screen loads with one server action: the reply's array under getListKey() is
 * shown as "name + image" items. A paged list asks for the next page when scrolled to its end.
 * A failed load shows a message that retries on tap.
 */
public abstract class SimpleListFragment extends Fragment
        implements ApiRequest.PagedApiListener, SimpleItemAdapter.ItemClickListener {
    /**
     * Sent as "perpage" for paged lists; a reply with fewer items marks the end.
     */
    public static final int PER_PAGE = 24;
    public List<JSONObject> items = new ArrayList<>();
    public RecyclerView list;
    public View progress;
    public TextView message;
    /**
     * When false, the list makes a single request without page params and counts as finished after
     * the first reply.
     */
    public boolean paged;
    /**
     * True from load until a reply or a message, so repeated scroll events don't send duplicate
     * page requests.
     */
    public boolean loading;
    public boolean endReached;
    /**
     * The 1-based page number, incremented before each further request.
     */
    public int page = 1;

    public abstract int getAction();

    public abstract String getListKey();

    /** Adds the request parameters of this list. */
    public void putParams(HashMap<String, String> params) {
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        // The default is a grid of three columns.
        return new GridLayoutManager(getContext(), 3);
    }

    public RecyclerView.Adapter createAdapter() {
        return new SimpleItemAdapter(items, this);
    }

    /** Called with the whole reply after its items were added. */
    public void onLoaded(JSONObject response) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        progress = view.findViewById(R.id.simple_progress);
        message = view.findViewById(R.id.simple_message);
        // A tap on the error or empty message starts again from page 1.
        message.setOnClickListener(v -> reload());
        list = view.findViewById(R.id.simple_list);
        list.setLayoutManager(createLayoutManager());
        list.setAdapter(createAdapter());
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the bottom is reached; the flags stop a
                // second request while one is pending or after the last page.
                if (paged && !loading && !endReached && !recyclerView.canScrollVertically(1)) {
                    page++;
                    load();
                }
            }
        });
        // items is a fragment field, so a recreated view reuses the loaded items instead of
        // fetching again.
        if (items.isEmpty()) load();
        return view;
    }

    public void reload() {
        // Cleared before the view check so that a later onCreateView sees an empty list and loads.
        items.clear();
        page = 1;
        endReached = false;
        // Without a view the list loads when its view is created.
        if (getView() == null) return;
        // Notifies now so the old rows vanish before the new request is sent.
        list.getAdapter().notifyDataSetChanged();
        load();
    }

    public void load() {
        loading = true;
        progress.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<>();
        // Subclass params go in first, so for paged lists the paging keys below overwrite any
        // "page" or "perpage" they set.
        putParams(params);
        if (paged) {
            params.put("page", String.valueOf(page));
            params.put("perpage", String.valueOf(PER_PAGE));
        }
        // The params pass through AccountUtils.getUserAndToken before sending, and the reply comes
        // back to this fragment's listener methods.
        new ApiRequest(getActivity(), AccountUtils.getUserAndToken(getActivity(), params), getAction(), this, false)
                .execute(BetterActivity.TAG, true, 10);
    }

    public void showMessage(int textRes) {
        loading = false;
        progress.setVisibility(View.GONE);
        message.setText(textRes);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        // A reply that arrives after the view is gone is dropped, and its items are not added.
        if (getView() == null) return;
        JSONArray array = response.optJSONArray(getListKey());
        // A missing or non-array key counts as zero items.
        int count = array != null ? array.length() : 0;
        for (int i = 0; i < count; i++) items.add(array.optJSONObject(i));
        // A full page of 24 leaves more to load, while 10 ends the list. A last page of exactly 24
        // therefore needs one more, empty request before the end is seen.
        endReached = !paged || count < PER_PAGE;
        loading = false;
        progress.setVisibility(View.GONE);
        list.getAdapter().notifyDataSetChanged();
        onLoaded(response);
        // Only an empty total shows the empty text, and showMessage also clears loading.
        if (items.isEmpty()) showMessage(R.string.main_list_empty);
    }

    @Override
    public boolean onRetryFromError(int action) {
        // A retry notice and a finished failed request both end in the tappable retry message,
        // when a view exists.
        if (getView() != null) showMessage(R.string.main_list_retry);
        return true;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        if (getView() != null) showMessage(R.string.main_list_retry);
        return false;
    }

    /** Opens the product list for the filter, titled with the caption. */
    public void openProducts(ListParams params, String caption) {
        // The filter and caption travel as extras to the product list screen.
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        intent.putExtra("productsParams", params);
        intent.putExtra("caption", caption);
        startActivity(intent);
    }
}
