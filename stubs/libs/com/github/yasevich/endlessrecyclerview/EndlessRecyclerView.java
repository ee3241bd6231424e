// Stand-in for yasevich endless-recyclerview 1.x (not served by any registry): a RecyclerView that asks its Pager for the next page when scrolled near the end.
package com.github.yasevich.endlessrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerView extends RecyclerView {

    public interface Pager {
        boolean shouldLoad();

        void loadNextPage();
    }

    private static final int THRESHOLD = 1;
    private Pager pager;

    public EndlessRecyclerView(Context context) {
        super(context);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        if (layout != null && !(layout instanceof LinearLayoutManager))
            throw new IllegalArgumentException("layout manager must be an instance of LinearLayoutManager");
        super.setLayoutManager(layout);
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        LinearLayoutManager layout = (LinearLayoutManager) getLayoutManager();
        Adapter<?> adapter = getAdapter();
        if (pager == null || layout == null || adapter == null || adapter.getItemCount() == 0) return;
        if (layout.findLastVisibleItemPosition() >= adapter.getItemCount() - THRESHOLD && pager.shouldLoad())
            // Posted, so the page is asked for outside the layout pass that reported the scroll.
            post(() -> {
                if (pager != null && pager.shouldLoad()) pager.loadNextPage();
            });
    }
}
