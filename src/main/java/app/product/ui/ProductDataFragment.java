/*
 * Reloads product data through the API: refresh calls prepareRefresh, then sends the arguments'
 * productID, or 0 without arguments, as the product parameter, with this fragment as listener and
 * the force flag passed on to execute.
 */
package app.product.ui;

import android.os.Bundle;

import java.util.HashMap;

import app.network.ApiRequest;
import app.product.base.BaseProductFragment;

public class ProductDataFragment extends BaseProductFragment {

    @Override
    public void refresh(boolean force) {
        prepareRefresh();
        Bundle b = getArguments();
        int pid;
        if (b != null) {
            pid = b.getInt("productID");
        } else {
            pid = 0;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(pid));
        new ApiRequest(getActivity(), params, 41, this, false)
                .execute(getBetterActivity().TAG, force, 60);
    }
}
