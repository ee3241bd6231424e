/*
 * Lets the user pick an app store in which to rate the app. It builds two parallel lists in the
 * same order: marketNames holds display names and marketTypes holds the matching StoreType values.
 * The candidates are the configured target store alone, or else every StoreType reported as
 * installed. With zero or one candidate the activity opens a store directly and finishes. With two
 * or more it shows a ListView backed by MarketAdapter, and a tapped row opens the store at the
 * same index.
 */
package com.welmenex.irib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

import app.util.ui.AppHelper;
import app.core.store.StoreUtils;
import app.core.store.StoreUtils.StoreType;

public class RateActivity extends BetterActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list of MarketAdapter; index i here must describe the same store as marketTypes
     * index i, which both getView and onItemClick rely on.
     */
    public ArrayList<String>    marketNames;
    public ArrayList<StoreType> marketTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        marketNames = new ArrayList<String>();
        marketTypes = new ArrayList<StoreUtils.StoreType>();
        // A configured store is offered alone; otherwise every installed store is listed.
        StoreType targetStore = AppHelper.getTargetStore();
        if (targetStore == null) {
            for (StoreType type : StoreType.values()) {
                if (StoreUtils.isInstalled(RateActivity.this, type)) {
                    marketNames.add(getString(StoreUtils.nameResIds[type.ordinal()]));
                    marketTypes.add(type);
                }
            }
        } else {
            marketNames.add(getString(StoreUtils.nameResIds[targetStore.ordinal()]));
            marketTypes.add(targetStore);
        }
        // Example: one installed store gives size 1, so that store opens with a toast; no
        // installed store and no target gives size 0, so StoreUtils.openDefault is used instead;
        // either way the list is never bound.
        if (marketNames.size() < 2) {
            if (marketNames.isEmpty()) {
                StoreUtils.openDefault(RateActivity.this);
            } else {
                StoreUtils.openStore(this, marketTypes.get(0));
                showToast(R.string.toast_please_wait, Toast.LENGTH_SHORT, ToastType.TOAST_NONE);
            }
            finish();
            return;
        }

        final MarketAdapter adapter = new MarketAdapter(this);

        final ListView marketsList = (ListView) findViewById(R.id.rate_markets_list);
        marketsList.setOnItemClickListener(this);
        marketsList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes marketTypes directly because the adapter rows were built from
        // marketNames in the same order.
        StoreUtils.openStore(this, marketTypes.get(position));
        showToast(R.string.toast_please_wait, Toast.LENGTH_SHORT, ToastType.TOAST_NONE);
    }

    /**
     * The adapter class for the markets list view.
     */
    public class MarketAdapter extends ArrayAdapter<String> {

        public MarketAdapter(Context context) {
            super(context, R.layout.markets_row, R.id.market_name, marketNames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base ArrayAdapter inflates or reuses markets_row and fills market_name from
            // marketNames; the name and logo are then set on that row.
            View view = super.getView(position, convertView, parent);

            TextView marketName = (TextView) view.findViewById(R.id.market_name);
            marketName.setText(marketNames.get(position));

            ImageView marketLogo = (ImageView) view.findViewById(R.id.market_logo);
            Drawable marketLogoDrawable = null;
            try {
                // The logo is looked up by the store's package name, found through the StoreType
                // ordinal; if the package is not found, the drawable stays null, so a recycled row
                // shows no logo rather than another store's.
                marketLogoDrawable = getPackageManager()
                        .getApplicationIcon(StoreUtils.packageNames[marketTypes.get(position).ordinal()]);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            marketLogo.setImageDrawable(marketLogoDrawable);

            return view;
        }
    }

}
