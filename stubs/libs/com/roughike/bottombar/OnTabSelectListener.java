// Stand-in for roughike BottomBar (not served by any registry): the tab selection callback.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
