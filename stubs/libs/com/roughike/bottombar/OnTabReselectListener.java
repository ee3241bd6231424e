// Stand-in for roughike BottomBar (not served by any registry): the callback for a tap on the selected tab.
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
