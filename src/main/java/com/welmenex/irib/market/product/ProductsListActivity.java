/*
 * Shows a product list in one fragment, driven by a ListParams object that onCreate builds in
 * layers: extras first, then deep-link query parameters, then a search intent's query, with each
 * later source overwriting the earlier ones. A submit in the toolbar search view edits the same
 * object and swaps in a new fragment.
 */
package com.welmenex.irib.market.product;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.models.ListParams;

import androidx.fragment.app.FragmentTransaction;

import ir.yrajabi.BetterActivity;

import app.util.ui.api.DialogHelper;
import app.product.ui.ProductListFragment;

public class ProductsListActivity extends BetterActivity {

	public String caption;
	public ListParams listParams;
	public SearchView searchView;
	public boolean expandSearch;
	/**
	 * Stays true unless the caller passes productsUseCache, and is handed to each new
	 * ProductListFragment.
	 */
	public boolean useCache = true;
	public String headerImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_ex);
		listParams = new ListParams();

		//retrieve caption and items from calling intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			caption = extras.getString("caption");
			// Replaces the default built above; extras without this key yield null, which the
			// check below turns back into an empty ListParams.
			listParams = extras.getParcelable("productsParams");
			expandSearch = extras.getBoolean("expandSearch");
			useCache = extras.getBoolean("productsUseCache", true);
			headerImage = extras.getString("headerImage");
		}
		//setTitle (replaces title in xml)
		if (caption != null && caption.length() > 1) {
			// Captions of one character or fewer are skipped, here and in the search hint.
			setTitle(caption);
		}

		if (listParams == null)
			listParams = new ListParams();

		//deep-linking part
		Uri data = getIntent().getData();
		if (data != null) {
			try {
				// Each field reads the parameter named at the matching index of
				// ListParams.paramKeys, so that array's order must match these lines; a parameter
				// absent from the URI sets its field to null, discarding any value from extras.
				listParams.source = data.getQueryParameter(ListParams.paramKeys[0]);
				listParams.category = data.getQueryParameter(ListParams.paramKeys[1]);
				listParams.genre = data.getQueryParameter(ListParams.paramKeys[2]);
				listParams.query = data.getQueryParameter(ListParams.paramKeys[3]);
				listParams.country = data.getQueryParameter(ListParams.paramKeys[4]);
				listParams.sort = data.getQueryParameter(ListParams.paramKeys[5]);
				listParams.purchases = data.getQueryParameter(ListParams.paramKeys[6]);
				listParams.year = data.getQueryParameter(ListParams.paramKeys[7]);
				listParams.language = data.getQueryParameter(ListParams.paramKeys[8]);
				listParams.director = data.getQueryParameter(ListParams.paramKeys[9]);
				listParams.actor = data.getQueryParameter(ListParams.paramKeys[10]);
				listParams.person = data.getQueryParameter(ListParams.paramKeys[11]);
				listParams.tag = data.getQueryParameter(ListParams.paramKeys[12]);
				listParams.collection = data.getQueryParameter(ListParams.paramKeys[13]);
			} catch (Exception e) {
				// A failure part way through leaves the fields already assigned in place.
				e.printStackTrace();
			}
		}

		// Verify the intent is a search query
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Get the search query from the intent
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			// Applied after the deep link, so a search query wins over a query parameter.
			listParams.query = query;
		}

		showProducts(true);
	}

	/**
	 * With reuseFragment true, a fragment already registered under TAG, such as one restored after
	 * recreation, is put back as it is; false always builds a new fragment from the current
	 * listParams, which a search submit relies on.
	 */
	public final void showProducts(boolean reuseFragment) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
		if (!reuseFragment || fragment == null) {
			fragment = new ProductListFragment(listParams, true, useCache);
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, TAG);
		transaction.commit();
	}

	@Override
	public void onStop() {
		super.onStop();
		DialogHelper.cancelRequests(this, TAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_view, menu);
		MenuItem searchItem = menu.findItem(R.id.search);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		if (caption != null && caption.length() > 1) {
			searchView.setQueryHint(getString(R.string.search_in_hint) + " " + caption);
		}
		if (expandSearch) searchItem.expandActionView();

		if (searchView != null) {
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Writes into the shared listParams, so the new fragment keeps every other
					// filter and only the query changes.
					listParams.query = query;
					searchView.clearFocus(); //to hide keyboard
					showProducts(false);

					//GA tracking
					Bundle bundle = new Bundle();
					bundle.putString("search_term", query);
					firebaseAnalytics.logEvent("search", bundle);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing alone does nothing; only a submit reloads the list.
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}

		return true;
	}
}
