package com.garralix.android.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Same rule as the grid version, but only downward scrolls are checked.
 */
public abstract class EndlessLinearScrollListener extends RecyclerView.OnScrollListener implements  Resettable{

  // The total number of items in the dataset after the last load
  private int previousTotal = 0;
  // True if we are still waiting for the last set of data to load.
  private boolean loading = true;
  private LinearLayoutManager layoutManager;

  public EndlessLinearScrollListener(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  @Override
  public void reset() {
    loading = true;
    previousTotal = 0;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    // A finished load is only noticed on the next downward scroll, which clears loading.
    if (dy > 0) { //check for scroll down
      int visibleItemCount = recyclerView.getChildCount();
      int totalItemCount = layoutManager.getItemCount();
      int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

      if (loading) {
        // If a load adds no items, loading stays true and onLoadMore is not called again until
        // reset or until the count grows.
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
  }

  public abstract void onLoadMore();
}
