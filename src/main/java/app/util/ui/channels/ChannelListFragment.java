/*
 * Feeds the generic list fragment with action 24, the "channels" key of the reply and a ch_type
 * filter taken from the arguments, and opens the player on a tapped item's stream.
 */
package app.util.ui.channels;

import android.os.Bundle;

import java.util.HashMap;

import app.util.ui.AppHelper;
import app.util.ui.main.SimpleListFragment;

import org.json.JSONObject;

/**
 * The channels of one type (action 24; "chType" 0 TV, 1 radio, 2 webcam); a tap plays the
 * channel's stream.
 */
public class ChannelListFragment extends SimpleListFragment {
    public int chType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments chType stays 0, so the list asks for TV channels.
        if (getArguments() != null) chType = getArguments().getInt("chType");
    }

    @Override
    public int getAction() {
        return 24;
    }

    @Override
    public String getListKey() {
        return "channels";
    }

    @Override
    public void putParams(HashMap<String, String> params) {
        params.put("ch_type", String.valueOf(chType));
    }

    @Override
    public void onItemClick(JSONObject item) {
        // The name, stream URL and image come from the item; optString turns any absent key into
        // an empty string.
        AppHelper.openPlayer(getActivity(), null, item.optString("name"), item.optString("stream"),
                item.optString("image"), "", 0, null, false, false);
    }
}
