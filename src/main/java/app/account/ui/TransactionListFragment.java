/*
 * Loads the user's transactions page by page into an endless RecyclerView, with a header row as
 * the first list item. setupAdapter creates the list with that header, starts loading the current
 * page and attaches a TransactionAdapter. loadPage sends an ApiRequest with action 35 and the page
 * number. onResponse appends the parsed rows and refreshes the adapter, and onRequestDone chooses
 * between the empty view, the last page and the error view. The flags loading, noMorePages and
 * emptyShown are shared across these calls, and pull-to-refresh resets the list to just the header
 * and loads page 1 again.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.product.model.TransactionItem;
import app.network.ApiRequest;
import app.util.net.PagingListener;
import app.util.ui.UiUtils;
import app.util.ui.list.BaseListFragment;
import app.util.ui.list.ListType;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionListFragment extends BaseListFragment
        implements ApiRequest.PagedApiListener, PagingListener, EndlessRecyclerView.Pager {

    /**
     * loading is true from loadPage until a response or error handler clears it; emptyShown
     * records that the empty view was shown, so setupAdapter shows it again instead of reloading.
     */
    public boolean loading = false, emptyShown;
    public boolean noMorePages = false;
    /**
     * onResponse ends paging after a page shorter than 30 rows; onRequestDone after full pages.
     */
    public int page, pageSize = 30;

    /**
     * Holds the header row first whenever it is created or cleared, so its size is one more than
     * the number of loaded rows.
     */
    public List<TransactionItem> transactions;

    public EndlessRecyclerView recyclerView;

    @Override
    public boolean shouldLoad() {
        return !loading && !noMorePages;
    }

    @Override
    public void loadNextPage() {
        // page is advanced before the call, so after page 1 the pager requests 2, 3 and so on.
        loading = true;
        loadPage(++page, true);
    }

    @Override
    public void onRefresh() {
        page = 1;
        // Cleared in place so that the adapter already holding this list sees the change; the
        // header is then added back as the first row.
        transactions.clear();
        addHeaderRow();
        emptyShown = noMorePages = false;
        getView().findViewById(R.id.list_empty_info).setVisibility(View.GONE);
        // Passes silent as false, whereas paging and setupAdapter pass true.
        loadPage(page, false);
    }

    @Override
    public void onRetryClicked() {
        // Removes the error view and runs setup again, which reloads the current page unless
        // noMorePages or emptyShown is set.
        UiUtils.hideErrorFragment(getFragmentManager());
        setupAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page numbering starts at 1 and is kept on the fragment instance across view recreation.
        page = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
        recyclerView = (EndlessRecyclerView) rootView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setPager(this);
        setupSwipeRefresh(rootView, R.id.swipe_refresh_layout);
        // When there is no connection at creation, the retry view is shown straight away.
        if (!UiUtils.isConnected(getContext())) {
            showRetry();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Runs after onCreateView, so recyclerView is already set when setupAdapter uses it.
        setupAdapter();
    }

    @Override
    public boolean onRetryFromError(int action) {
        // Shows the error view and clears loading so that the pager may ask again.
        UiUtils.showErrorFragment(getFragmentManager(), this, R.id.list_container, true);
        loading = false;
        notifyDataChanged();
        return true;
    }

    /**
     * Creates the list with its header on first use. After that it only reattaches an adapter when
     * paging has ended, shows the empty view again if it was shown before, or otherwise reloads
     * the current page and attaches a new adapter.
     */
    public final void setupAdapter() {
        if (transactions == null) {
            transactions = new ArrayList<>();
            addHeaderRow();
        }

        // The size is at least 1 because of the header, so this branch in practice depends on
        // noMorePages alone.
        if (transactions.size() > 0 && noMorePages) {
            recyclerView.setAdapter(new TransactionAdapter(getActivity(), transactions));
            return;
        }
        if (emptyShown) {
            UiUtils.showEmptyView(getView(), R.id.list_empty_info, ListType.GENERAL);
            emptyShown = true;
            return;
        }
        loadPage(page, true);
        recyclerView.setAdapter(new TransactionAdapter(getActivity(), transactions));
    }

    public final void addHeaderRow() {
        // The header reuses TransactionItem with localized column titles and an empty fourth
        // value, and it renders as an ordinary row.
        transactions.add(new TransactionItem(
                getString(R.string.profile_transactions_amount),
                getString(R.string.profile_transactions_date),
                getString(R.string.profile_transactions_type),
                ""));
    }

    /**
     * silent goes straight to ApiRequest.execute; the request carries the user and token plus the
     * page number as a string.
     */
    public void loadPage(int pageNumber, boolean silent) {
        showLoading();
        loading = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(pageNumber));
        ApiRequest apiRequest = new ApiRequest(
                getActivity(),
                AccountUtils.getUserAndToken(getContext(), params),
                35,
                this,
                false);
        apiRequest.execute(BetterActivity.TAG, silent, 0);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        // A reply that arrives after the fragment is detached is dropped without touching the list
        // or the flags.
        if (isDetached()) {
            return;
        }
        try {
            // A missing or non-array transactions key adds nothing and leaves noMorePages as it
            // was; a row that is not an object stops the loop, and the rows already added are
            // kept.
            JSONArray array = response.optJSONArray("transactions");
            if (array != null) {
                JSONObject object;
                TransactionItem transaction;
                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);
                    transaction = new TransactionItem();
                    // Missing fields become empty strings through optString.
                    transaction.price = object.optString("price");
                    transaction.date = object.optString("date");
                    object.optString("payload");
                    transaction.type = object.optString("type");
                    transactions.add(transaction);
                }
                // A short page is the last one.
                noMorePages = array.length() < pageSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // let the adapter pick up the added rows
        recyclerView.getAdapter().notifyDataSetChanged();
        loading = false;
        notifyDataChanged();
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        loading = false;
        notifyDataChanged();
        // With pageSize 30, a header plus one full page is 31 rows, and 31 % 30 == 1. Size 1 means
        // nothing loaded, so the empty view is shown. Sizes 31, 61 and so on mark no more pages. A
        // partial page such as 1 + 12 = 13 matches neither: onResponse has already ended paging.
        if (!networkError && transactions.size() % pageSize == 1) {
            if (transactions.size() == 1) {
                UiUtils.showEmptyView(getView(), R.id.list_empty_info, ListType.GENERAL);
                emptyShown = true;
            } else {
                noMorePages = true;
            }
        }
        // On a network error the error view replaces the list and true is returned; the empty-view
        // and last-page checks above are skipped for it.
        if (networkError) {
            UiUtils.showErrorFragment(getFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }
}
