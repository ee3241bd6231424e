/*
 * Hosts a PersonsFragment in R.id.container, created with "personFullList" set to true only when
 * none is found under TAG. The options menu's search pushes a submitted query into the fragment
 * and clears it when the search collapses. Typing alone changes nothing. With the "expandSearch"
 * extra, the search field opens as soon as the menu is built.
 */
package com.welmenex.irib.market.person;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import app.util.ui.api.DialogHelper;
import app.util.ui.main.persons.PersonsFragment;

/**
 * The full persons list; its search ("expandSearch" opens it at once) filters the list by name.
 */
public class PersonsListActivity extends BetterActivity {
    public PersonsFragment fragment;
    public boolean expandSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_ex);
        setTitle(R.string.main_persons);
        expandSearch = getIntent().getBooleanExtra("expandSearch", false);
        // Looking the fragment up by TAG first reuses the one restored after a recreation instead
        // of adding a second one.
        fragment = (PersonsFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PersonsFragment();
            Bundle args = new Bundle();
            args.putBoolean("personFullList", true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG).commit();
        }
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
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_in_hint) + " " + getTitle());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dropping focus from the field after a submit leaves the list visible under the
                // closed keyboard.
                searchView.clearFocus();
                fragment.setQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true consumes each keystroke, so the list is filtered only on submit.
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search shows every person again.
                if (fragment.query != null) fragment.setQuery(null);
                return true;
            }
        });
        // This runs after both listeners are attached, and onMenuItemActionExpand returns true, so
        // the expansion goes ahead.
        if (expandSearch) searchItem.expandActionView();
        return true;
    }
}
