package app.util.ui;

import com.roughike.bottombar.OnTabReselectListener;
import com.welmenex.irib.MainActivity;

/**
 * Tapping the tab already shown opens the search of that section.
 */
public class TabReselectListener implements OnTabReselectListener {
    public MainActivity activity;

    public TabReselectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabReSelected(int tabId) {
        MainActivity.openSearchFrom(activity);
    }
}
