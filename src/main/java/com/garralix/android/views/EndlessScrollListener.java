/*
 * Calls onLoadMore when scrolling reaches the end of a list laid out by a
 * StaggeredGridLayoutManager, and uses a loading flag to stop repeat calls. After each trigger it
 * waits until the item count grows past the last recorded count before it allows another. reset,
 * which the constructor also calls, restores that waiting state.
 */
package com.garralix.android.views;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * {@link RecyclerView.OnScrollListener} that enables endless scrolling.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener implements Resettable {
    private StaggeredGridLayoutManager layoutManager;

    private int lastItemCount;
    private boolean loading;

    @Override
    public void reset() {
        // Starting in the loading state means the first scroll with any items only records the
        // count instead of loading at once.
        lastItemCount = 0;
        loading = true;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        reset();
    }

    /**
     * Called when the end of the list has been reached and more data should be loaded.
     */
    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = recyclerView.getChildCount();
        int itemCount = this.layoutManager.getItemCount();
        int firstVisibleItem = 0;
        int[] firstVisibleItems = this.layoutManager
                .findFirstCompletelyVisibleItemPositions(null);
        // Only the first span's position is used; with no completely visible item it stays 0.
        if (firstVisibleItems != null && firstVisibleItems.length > 0) {
            firstVisibleItem = firstVisibleItems[0];
        }

        if (loading) {
            if (lastItemCount < itemCount) {
                loading = false;
                lastItemCount = itemCount;
            }
        } else {
            // E.g. first visible 14, six attached children, 20 items: 14 + 6 >= 20, so a load is
            // triggered.
            if (firstVisibleItem + visibleItemCount >= itemCount) {
                onLoadMore();
                loading = true;
            }
        }
    }
}
