package app.util.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welmenex.filmaa.Firouzeh.R;

/**
 * Binds a pager adapter to the ViewPager R.id.viewpager and the TabLayout R.id.tabs of a view, with
 * tab views inflated from a layout.
 */
public class TabHelper {

    /** scrollable selects TabLayout.MODE_SCROLLABLE (else MODE_FIXED); the pager opens at page. */
    public static void setupTabs(View root, PagerAdapter adapter, int tabLayoutRes, boolean scrollable, int page) {
        TabLayout tabLayout = root.findViewById(R.id.tabs);
        ViewPager viewPager = root.findViewById(R.id.viewpager);
        tabLayout.setTabMode(scrollable ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        setupTabs(tabLayout, viewPager, adapter, tabLayoutRes);
        viewPager.setCurrentItem(page);
    }

    /**
     * Each tab view shows the page title in its TextView android:id/text1, or in the layout itself
     * when that is a TextView.
     */
    public static void setupTabs(TabLayout tabLayout, ViewPager viewPager, PagerAdapter adapter, int tabLayoutRes) {
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View view = inflater.inflate(tabLayoutRes, tabLayout, false);
            TextView text = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
            text.setText(adapter.getPageTitle(i));
            tabLayout.getTabAt(i).setCustomView(view);
        }
    }
}
