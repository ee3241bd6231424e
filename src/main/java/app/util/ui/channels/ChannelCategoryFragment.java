/*
 * Narrows the channel list to one category by adding a ch_cat parameter on top of the type filter
 * its parent sends.
 */
package app.util.ui.channels;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The channels of one type within one category ("chType", "chCat").
 */
public class ChannelCategoryFragment extends ChannelListFragment {
    public int chCat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) chCat = getArguments().getInt("chCat");
    }

    @Override
    public void putParams(HashMap<String, String> params) {
        // Calling the parent first keeps ch_type in the request; a missing chCat argument sends 0.
        super.putParams(params);
        params.put("ch_cat", String.valueOf(chCat));
    }
}
