package com.welmenex.irib.market.category;

import android.os.Bundle;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.models.ListParams;

import ir.yrajabi.BetterActivity;

import app.product.ui.ProductListFragment;
import app.util.ui.api.DialogHelper;

/**
 * The products of one category ("catID"), titled with the "caption" extra when there is one.
 */
public class CategoryActivity extends BetterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_ex);
        Bundle extras = getIntent().getExtras();
        String caption = extras == null ? null : extras.getString("caption");
        if (caption != null) setTitle(caption);
        if (savedInstanceState == null) {
            ListParams params = new ListParams();
            // The id arrives as a String from the category list and as the product's category id
            // from the product page.
            Object catId = extras == null ? null : extras.get("catID");
            params.category = catId == null ? null : String.valueOf(catId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ProductListFragment(params, true, true), TAG)
                    .commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogHelper.cancelRequests(this, TAG);
    }
}
