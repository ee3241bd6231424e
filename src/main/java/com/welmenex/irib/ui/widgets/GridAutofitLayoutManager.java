package com.welmenex.irib.ui.widgets;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose span count is as many columns of the given width (in dp) as fit the list's width,
 * at least one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    public final int columnWidth;
    public int lastWidth;

    public GridAutofitLayoutManager(Context context, int columnWidthDp) {
        super(context, 1);
        columnWidth = Math.max(1, Math.round(columnWidthDp * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && width != lastWidth) {
            lastWidth = width;
            setSpanCount(Math.max(1, width / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
