/*
 * Shows a paged, optionally sortable grid of products fetched from the API with filters from a
 * ListParams. refreshList, loadPage and onResponse share state: products (the same list the
 * adapter holds), page, loading, endReached and emptyStateShown. The endless recycler calls
 * shouldLoad and loadNextPage for further pages. Each response is parsed into products that get a
 * random background, then the adapter is notified. Sorting and swipe refresh set products to null
 * and page to 1, so refreshList builds a new list and adapter. The ListParams, including any
 * chosen sort, is saved across recreation.
 */
package app.product.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.product.model.Product;
import app.util.ui.UiUtils;
import app.network.ApiRequest;
import app.util.net.PagingListener;
import app.util.ui.TabTitles;
import app.util.ui.list.BaseListFragment;
import app.util.ui.list.ListType;

import com.github.clans.fab.FloatingActionMenu;
import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListFragment extends BaseListFragment
		implements ProductAdapter.ProductClickListener,
		ApiRequest.PagedApiListener, PagingListener, EndlessRecyclerView.Pager, View.OnClickListener {
	public EndlessRecyclerView recyclerView;

	public ListParams params;
	/**
	 * Shared by reference with the current ProductAdapter. onRefresh and applySort null it and
	 * then call refreshList, which creates a fresh list and a fresh adapter for it.
	 */
	public List<Product> products;
	/**
	 * 1-based number of the last requested page.
	 */
	public int page;
	/**
	 * Set by loadNextPage before its request and cleared by the response, done and retry
	 * callbacks. While true, shouldLoad blocks further pages.
	 */
	public boolean loading = false;
	public boolean endReached = false;
	public boolean sortable;
	public boolean useCache;
	/**
	 * Lets refreshList redisplay the empty view instead of requesting again.
	 */
	public boolean emptyStateShown;
	/**
	 * Assigned only in onCreateView when sortable, so every use is guarded by sortable.
	 */
	public com.github.clans.fab.FloatingActionMenu sortMenu;
	public Random random;
	/**
	 * Page size sent to the API and the threshold for end-of-list checks. loadPage raises it to 96
	 * for random sorts.
	 */
	public int perPage = 24;

	public ProductListFragment() {
		// Empty by fragment lifecycle
	}

	/**
	 * The values are only put into the arguments Bundle, which outlives recreation. onCreate reads
	 * them back into fields.
	 */
	public ProductListFragment(ListParams params, boolean sortable, boolean useCache) {
		Bundle args = new Bundle();
		args.putParcelable("productsParams", params);
		args.putBoolean("productsSortable", sortable);
		args.putBoolean("productsUseCache", useCache);
		this.setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);

		recyclerView = view.findViewById(R.id.base_list);
		recyclerView.setHasFixedSize(true);
		final GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(
				getActivity(), getResources().getInteger(R.integer.product_card_width_dips));

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setPager(this);

		if (sortable) {
			final View timeSort = view.findViewById(R.id.list_sort_by_time);
			timeSort.setOnClickListener(this);
			final View nameSort = view.findViewById(R.id.list_sort_by_name);
			nameSort.setOnClickListener(this);
			final View visitsSort = view.findViewById(R.id.list_sort_by_visits);
			visitsSort.setOnClickListener(this);
			final View recentSort = view.findViewById(R.id.list_sort_by_production_year);
			recentSort.setOnClickListener(this);

			sortMenu = view.findViewById(R.id.list_sort_menu);
			sortMenu.setVisibility(View.VISIBLE);
			sortMenu.setClosedOnTouchOutside(true);
		}

		super.setupSwipeRefresh(view, R.id.swipe_refresh_layout);

		if (!UiUtils.isConnected(getContext())) {
			showRetry();
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if (args != null) {
			params = args.getParcelable("productsParams");
			sortable = args.getBoolean("productsSortable", false);
			// Missing keys give sortable false and useCache true.
			useCache = args.getBoolean("productsUseCache", true);

			// A null params or source throws here and is swallowed, leaving sortable as passed.
			try {
				// If fragment displays a module, don't sort its content
				if (params.source.startsWith("module:")) {
					sortable = false;
				}
			} catch (Exception ignored) { }
		}

		// Saved params win over the arguments, so a sort picked through applySort survives
		// recreation.
		if (savedInstanceState != null) {
			params = savedInstanceState.getParcelable("productsParams");
		}

		// Every new fragment instance starts from page 1, even when params were restored.
		page = 1;
		random = new Random();
	}

	/**
	 * Copies each ListParams field into the request map under the key at the matching index of
	 * ListParams.paramKeys. Paging keys follow, and the request goes out with the user and token
	 * added.
	 */
	public final void loadPage(int targetPage, boolean allowCaching) {
		showLoading();

		HashMap<String, String> allParams = new HashMap<>();

		if (params != null) {
			params.addParam(allParams, ListParams.paramKeys[0], params.source);
			params.addParam(allParams, ListParams.paramKeys[1], params.category);
			params.addParam(allParams, ListParams.paramKeys[2], params.genre);
			params.addParam(allParams, ListParams.paramKeys[3], params.query);
			params.addParam(allParams, ListParams.paramKeys[4], params.country);
			params.addParam(allParams, ListParams.paramKeys[5], params.sort);
			params.addParam(allParams, ListParams.paramKeys[6], params.purchases);
			params.addParam(allParams, ListParams.paramKeys[7], params.year);
			params.addParam(allParams, ListParams.paramKeys[8], params.language);
			params.addParam(allParams, ListParams.paramKeys[9], params.director);
			params.addParam(allParams, ListParams.paramKeys[10], params.actor);
			params.addParam(allParams, ListParams.paramKeys[11], params.person);
			params.addParam(allParams, ListParams.paramKeys[12], params.tag);
			params.addParam(allParams, ListParams.paramKeys[13], params.collection);
			params.addParam(allParams, ListParams.paramKeys[14], params.providerId);
			params.addParam(allParams, ListParams.paramKeys[15], params.favorite);
			params.addParam(allParams, ListParams.paramKeys[16], params.packId);

			// Any sort starting with random, such as random itself, gets 96 items per page and
			// bypasses the cache, since a cached page would repeat the same order.
			if (params.sort != null && params.sort.startsWith("random")) {
				// Random order: larger pages and no caching
				perPage = 96;
				allowCaching = false;
			}
		}

        allParams.put("perpage", String.valueOf(perPage));
        allParams.put("page", String.valueOf(targetPage));
        allParams.put("imdb", "1");

		// Request type 1. The response arrives in onResponse and completion in onRequestDone.
		new ApiRequest(getActivity(), AccountUtils.getUserAndToken(getActivity(), allParams),
				1, this, false).execute(BetterActivity.TAG, allowCaching, 10);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs the first load once the view and recycler exist.
		refreshList();
	}

	public final void showEmptyState() {
		// A search query takes priority over purchases when choosing which empty message to show.
		ListType listType = ListType.PRODUCTS;
		if (params.query != null) {
			listType = ListType.SEARCH_RESULT;
		} else if (params.purchases != null) {
			listType = ListType.PURCHASES;
		}

		UiUtils.showEmptyView(getView(), R.id.list_empty_info, listType);
		emptyStateShown = true;

		// The sort menu is hidden while the list is empty
		if (sortable) {
			sortMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("productsParams", params);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onRetryFromError(int requestType) {
		// Replaces the list container with the error view, with the retry option enabled.
		UiUtils.showErrorFragment(getFragmentManager(), this, R.id.list_container, true);

		loading = false;
		notifyDataChanged();

		return true;
	}

	@Override
	public void onRetryClicked() {
		UiUtils.hideErrorFragment(getFragmentManager());
		refreshList();
	}

	public void refreshList() {
		if (products == null) {
			products = new ArrayList<>();
		}

		// A non-empty list that already reached its end, as when the view is recreated, only gets
		// its adapter reattached and no new request.
		if (products.size() > 0 && endReached) {
			setupAdapter();
			return;
		}

		// Empty state is already shown
		if (emptyStateShown) {
			showEmptyState();
			return;
		}

		// The request starts before the adapter is attached. Results arrive later into the same
		// list, which the adapter then shows after onResponse notifies it.
		loadPage(page, useCache);
		setupAdapter();
	}

	public void setupAdapter() {
		// A person filter switches the footer from price to occupation.
		recyclerView.setAdapter(new ProductAdapter(getContext(), products, this,
				(params.person == null) ? ProductAdapter.FooterType.PRODUCT_FOOTER_PRICE : ProductAdapter.FooterType.PRODUCT_FOOTER_OCCUPATION));
	}

	@Override
	public boolean shouldLoad() {
		return !loading && !endReached;
	}

	@Override
	public void loadNextPage() {
		loading = true;
		// The page advances before the request. After page 2 has loaded, this asks for page 3.
		page += 1;
		loadPage(page, useCache);
	}

	@Override
	public void onRefresh() {
		page = 1;
		products = null;
		emptyStateShown = false;
		// Hides a previously shown empty view before reloading.
		getView().findViewById(R.id.list_empty_info).setVisibility(View.GONE);
		if (sortable) sortMenu.setVisibility(View.VISIBLE);
		refreshList();
	}

	@Override
	public boolean onRequestDone(int requestType, boolean networkError) {
		loading = false;
		notifyDataChanged();

		// A request without a network error that leaves the list empty shows the empty state.
		if (!networkError && products.size() % perPage == 0) {
			if (products.size() == 0) {
				showEmptyState();
			} else {
				endReached = true;
			}
		}

		// A network error replaces the list with the error view and reports true.
		if (networkError) {
			// Reports true so the error is treated as handled here.
			UiUtils.showErrorFragment(getFragmentManager(), this, R.id.list_container, false);
			return true;
		}

		return false;
	}

	@Override
	public void onResponse(int requestType, JSONObject response) {
		// Ignore responses that arrive after the fragment is detached
		if (isDetached()) {
			return;
		}

		try {
			// This local array shadows the field, and this.products is the list shared with the
			// adapter.
			JSONArray products = response.getJSONArray("list");
			for (int index = 0; index < products.length(); index++) {
				JSONObject product = products.getJSONObject(index);
				Product productRecord = new Product();
				productRecord.parse(getContext(), product);

				// Apply random background color for product's thumb and title background
				productRecord.background = TabTitles.backgrounds[random.nextInt(TabTitles.backgrounds.length)];
				this.products.add(productRecord);
			}

			// With 24 per page, a page of 10 marks the end and a page of 24 leaves more to load. A
			// parse exception skips this line and keeps any items already added.
			endReached = products.length() < perPage;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Notifies even after a parse failure, so items added before the failure are shown.
		recyclerView.getAdapter().notifyDataSetChanged();
		loading = false;
		notifyDataChanged();
	}

	public final void applySort(String method) {
		if (params == null) {
			// Creates params when none exist, so the sort can be stored and saved with the
			// instance state.
			params = new ListParams();
		}

		params.sort = method;
		products = null;
		page = 1;

		View view = getView();
		// The view can be null when this runs outside the view lifecycle. The empty-state flags
		// are then left as they are.
		if (view != null) {
			view.findViewById(R.id.list_empty_info).setVisibility(View.INVISIBLE);
			emptyStateShown = false;

			if (sortable) {
				sortMenu.setVisibility(View.VISIBLE);
			}
		}

		refreshList();
	}

	@Override
	public void onClick(View view) {
		// The labelled block lets a non-sortable fragment leave before touching sortMenu, which is
		// null in that case.
		sortClick:
		do {
			if (!sortable) {
				break sortClick;
			}

			switch (view.getId()) {
				case R.id.list_sort_by_time:
					applySort("new");
					break;
				case R.id.list_sort_by_name:
					applySort("name");
					break;
				case R.id.list_sort_by_visits:
					applySort("allvisit");
					break;
				case R.id.list_sort_by_production_year:
					applySort("recent");
					break;
				// Unknown ids apply no sort but still close the menu below.
				default:
			}

			sortMenu.close(true);
		} while (false);
	}

	@Override
    public void onProductClick(View v, int id, String title, String thumbImage) {
        Intent i = new Intent(getActivity(), ProductActivity.class);
        i.putExtra("productID", id);
        i.putExtra("productName", title);
        i.putExtra("productThumbImage", thumbImage);
        startActivity(i);
    }
}
