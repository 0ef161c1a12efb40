package com.garralix.android.views;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once the last item is visible, then waits for the item count to grow before
 * calling it again.
 */
public abstract class EndlessGridScrollListener extends RecyclerView.OnScrollListener implements Resettable {

  // The total number of items in the dataset after the last load
  private int previousTotal = 0;
  // True if we are still waiting for the last set of data to load.
  private boolean loading = true;
  private GridLayoutManager layoutManager;

  @Override
  public void reset() {
    previousTotal = 0;
    loading = true;
  }

  public EndlessGridScrollListener(GridLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
    reset();
  }

  @Override
  public void onScrolled(RecyclerView view, int dx, int dy) {
    super.onScrolled(view, dx, dy);

    int visibleItemCount = view.getChildCount();
    int totalItemCount = layoutManager.getItemCount();
    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

    if (loading) {
      // If a load adds no items, loading stays true and onLoadMore is not called again until reset
      // or until the count grows.
      if (totalItemCount > previousTotal) {
        loading = false;
        previousTotal = totalItemCount;
      }
    } else if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
      // The end of the list is visible, load more.
      onLoadMore();
      loading = true;
    }
  }

  public abstract void onLoadMore();
}
