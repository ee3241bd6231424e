// Stand-in for roughike BottomBar (not served by any registry): reads its tabs (<tab id="@+id/.." title=".."/>)
// from the XML resource named by app:bb_tabXmlResource and shows them as a row of buttons.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

public class BottomBar extends LinearLayout {
    private int currentTabId;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) addTabs(attrs.getAttributeResourceValue(i, 0));
        }
    }

    private void addTabs(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                // Only the id and title attributes of each tab are read. The library also shows
                // each tab's icon, which this stub skips, so tabs are plain text buttons.
                if (ev != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) continue;
                Button tab = new Button(getContext());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    int res = parser.getAttributeResourceValue(i, 0);
                    if ("id".equals(parser.getAttributeName(i))) tab.setId(res);
                    else if ("title".equals(parser.getAttributeName(i)))
                        tab.setText(res != 0 ? getResources().getText(res) : parser.getAttributeValue(i));
                }
                tab.setGravity(Gravity.CENTER);
                tab.setMinWidth(0);
                tab.setMinimumWidth(0);
                tab.setPadding(0, 0, 0, 0);
                tab.setAllCaps(false);
                tab.setOnClickListener(v -> selectTabWithId(v.getId()));
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                if (currentTabId == 0) currentTabId = tab.getId();
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad tab XML resource " + xmlRes, e);
        }
        markSelected();
    }

    private void markSelected() {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(getChildAt(i).getId() == currentTabId);
    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    /** Selects the tab; the listener hears a change, the reselect listener a repeat. */
    public void selectTabWithId(int tabId) {
        if (tabId == currentTabId) {
            if (reselectListener != null) reselectListener.onTabReSelected(tabId);
            return;
        }
        currentTabId = tabId;
        markSelected();
        if (selectListener != null) selectListener.onTabSelected(tabId);
    }

    /** As in the library, the listener is told of the current tab at once. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && getChildCount() > 0) listener.onTabSelected(currentTabId);
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public void setTabTitleTypeface(Typeface typeface) {
        for (int i = 0; i < getChildCount(); i++) ((Button) getChildAt(i)).setTypeface(typeface);
    }
}
