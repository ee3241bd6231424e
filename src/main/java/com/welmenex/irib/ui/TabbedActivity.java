package com.welmenex.irib.ui;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welmenex.filmaa.Firouzeh.R;

import app.util.ui.list.TabHelper;

import ir.yrajabi.BetterActivity;

/**
 * Activity whose layout holds a ViewPager R.id.viewpager and its TabLayout R.id.tabs.
 */
public class TabbedActivity extends BetterActivity {
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /** Binds adapter to the pager and the tabs, with tab views inflated from tabLayoutRes. */
    public void setupTabs(PagerAdapter adapter, int tabLayoutRes) {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        TabHelper.setupTabs(tabLayout, viewPager, adapter, tabLayoutRes);
    }
}
