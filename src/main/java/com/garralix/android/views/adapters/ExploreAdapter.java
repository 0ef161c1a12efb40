/*
 * Lays out the explore page of top search queries as a one-column grid whose rows are a header,
 * paired two-item rows or full-width rows. Items arrive by index, from the app's pending requests
 * at construction or from a parsed response, and addItemToList turns each into a row, holding an
 * odd item in pendingRow until its partner arrives. A leftover odd item becomes a full-width row,
 * and each finished list is saved to AppStateCache on a separate executor. When a load leaves the
 * list empty, onLoadSuccess falls back to a static list shared by all instances, then to that
 * cache.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.ExploreHeaderHolder;
import com.garralix.android.views.cards.ExploreRowHolder;
import com.garralix.android.views.cards.TwoColumnRowHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreAdapter extends PagedAdapter {

	/**
	 * Static, so once filled from the cache it is reused by every later instance, and
	 * onLoadSuccess does not read the cache again.
	 */
	static final List<JSONObject> recentQueries = new ArrayList<>();
	int contentWidth;
	int imageWidth;
	int spacing;
	CraftLocale locale;
	int screenWidth;
	GridSpacingItemDecoration spacingDecoration;
	GridLayoutManagerWrapper layoutManager;
	List<JSONObject> items;
	// view types: 18 header, 16 two-column row, 15 full-width row
	int lastViewType = 16;
	String sourceName;
	boolean onboardingMode;
	ExploreRowHolder.OnRowActionListener listener;
	JSONObject pendingRow = null;
	/**
	 * Counts rows added, not source items; a pair counts once.
	 */
	int itemCount = 0;
	int headerHeight;
	AppStateCache cache;
	boolean showFollow;

	public ExploreAdapter(RecyclerView view, SwipeRefreshLayout swipeRefreshLayout,
						  int headerHeight, boolean showFollow, String sourceName,
						  ExploreRowHolder.OnRowActionListener listener) {
		super(view, swipeRefreshLayout, false);
		this.listener = listener;
		// Onboarding mode skips all row building: addItemToList ignores items and every holder is
		// a full-width row with immediate image loading.
		this.onboardingMode = "onboardingconsistent".equals(sourceName);
		this.sourceName = sourceName;
		this.locale = CraftLocale.getDefault();

		this.cache = AppStateCache.getInstance();
		this.headerHeight = headerHeight;
		this.showFollow = showFollow;
		populateFromCache();
	}

	public void populateFromCache() {
		ArrayList<JSONObject> pendingRequests = CraftApplication.getInstance().getPendingRequests();
		// Only a non-empty pending list replaces the content; otherwise nothing changes until a
		// load runs.
		if (pendingRequests != null && pendingRequests.size() > 0) {
			showEmptyView = false;
			hasMore = false;

			items = new ArrayList<>();
			int index = 0;
			for (JSONObject json : pendingRequests) {
				addItemToList(json, index++, false);
			}
			setItems(items);
			// Flushes an odd leftover item as a full-width row and saves the list to the cache.
			onItemUpdated(new JSONObject());
			notifyDataSetChanged();
		}
	}

	@Override
	protected void setupView() {
		int inset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
		spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_eights);
		screenWidth = DisplayUtils.getScreenWidth(getContext());
		// The grid has one column, so content width is the screen width less two half-insets, and
		// images span the whole screen; a 1080 px screen with a 16 px inset gives 1048.
		contentWidth = (screenWidth - inset * 2) / 1;
		imageWidth = screenWidth;

		layoutManager = new GridLayoutManagerWrapper(getContext(), 1);
		spacingDecoration = new GridSpacingItemDecoration(getContext(), spacing, 1, false);

		// Both fields are set before super.setupView(); createLayoutManager and
		// createItemDecoration return them unchanged, so they would be null if read before this
		// point.
		super.setupView();
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
		return layoutManager;
	}

	@Override
	public RecyclerView.ItemDecoration createItemDecoration() {
		return spacingDecoration;
	}

	@Override
	public ApiCall createRequest() {
		return ApiHelper.getUnsecured("/api/search/top-queries.json",
				"size", 96);
	}

	@Override
	public void refresh() {
		// Clears the pairing state so items from the previous list cannot pair with new ones.
		pendingRow = null;
		itemCount = 0;

		setItems(new ArrayList<JSONObject>());

		super.refresh();
	}

	@Override
	public int getViewTypeFor(int position) {
		if (getItems() != null && position < getItems().size()) {
			if (onboardingMode) {
				return super.getViewTypeFor(position);
			} else {
				JSONObject item = getItems().get(position);
				// optInt gives 0 for an item without _viewType, which createItemViewHolder treats
				// as a full-width row.
				return item.optInt("_viewType");
			}
		} else {
			return super.getViewTypeFor(position);
		}
	}

	@Override
	public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
		BaseExploreHolder holder;
		if (onboardingMode) {
			holder = ExploreRowHolder.create(parent, locale, imageWidth, true, sourceName);
			((ExploreRowHolder)holder).setListener(listener);
			((ExploreRowHolder) holder).getImageView().setPriorityImmediate(true);
		} else {
			// Any type other than 18 or 16 gets a full-width row.
			if (viewType == 18) {
				holder = ExploreHeaderHolder.create(parent, locale, imageWidth, headerHeight, sourceName);
				((ExploreHeaderHolder)holder).setListener(listener);
			} else if (viewType == 16) {
				holder = TwoColumnRowHolder.createWithColumns(parent, locale, imageWidth, true, sourceName, showFollow);
				((TwoColumnRowHolder)holder).setListener(listener);
			} else {
				holder = ExploreRowHolder.create(parent, locale, imageWidth, true, sourceName);
				((ExploreRowHolder)holder).setListener(listener);
			}
		}
		return holder;
	}

	@Override
	public void onItemBound(final JSONObject item, final int position) {
		addItemToList(item, position, true);
	}

	/**
	 * Positions 0..3 are fixed: 0 is the header, 1 and 2 share one two-column row, and 3 is full
	 * width. From 4 on, items pair up except at each multiple of ten, which is full width and also
	 * makes the next item full width with _topSpacing. Trace: 4-5, 6-7 and 8-9 pair; 10 is full
	 * width; 11 is full width with spacing; 12-13 pair. Rows are appended to the items field,
	 * which populateFromCache or parseItems creates first.
	 */
	public void addItemToList(JSONObject item, final int position, boolean bindNow) {
		if (item != null && !onboardingMode) {
			try {
				if (position == 0) {
					item.put("_viewType", 18);
					items.add(item);
					itemCount++;
				} else if (position <= 2) {
					if (pendingRow == null) {
						pendingRow = wrapInGroup(item);
					} else {
						// The second item completes the row, which only then enters items.
						pendingRow.optJSONArray("items").put(item);
						items.add(pendingRow);
						pendingRow = null;
						itemCount++;
					}
				} else if (position == 3) {
					item.put("_viewType", 15);
					items.add(item);
					itemCount++;
					lastViewType = 16;
				} else if (position > 3) {
					// every tenth item and the one after it get a full-width row, the rest are paired
					if (lastViewType == 15) {
						item.put("_viewType", 15);
						item.put("_topSpacing", spacing);
						items.add(item);
						lastViewType = 16;
						itemCount++;
					} else if (position % 10 == 0 && lastViewType == 16) {
						lastViewType = 15;
						item.put("_viewType", 15);
						items.add(item);
						itemCount++;
					} else {
						if (pendingRow == null) {
							pendingRow = wrapInGroup(item);
						} else {
							pendingRow.optJSONArray("items").put(item);
							items.add(pendingRow);
							pendingRow = null;
							itemCount++;
						}
					}
				}
			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
		}
	}

	/**
	 * Starts a two-column row holding one item; its type is exploreList, and the partner is added
	 * to its items array later.
	 */
	protected JSONObject wrapInGroup(JSONObject item) {
		JSONObject row = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			row.put("items", array);
			row.put("type", "exploreList");
			row.put("_viewType", 16);
			array.put(item);
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
		return row;
	}

	@Override
	public boolean canLoadMore() {
		return false;
	}

	@Override
	public int getLayoutType() {
		return 2;
	}

	@Override
	public void onItemUpdated(JSONObject updated) {
		super.onItemUpdated(updated);
		// A row still half-filled after the update is turned into a full-width row so its item
		// still shows.
		if (pendingRow != null) {
			flushPendingRow(getItems());
			notifyDataSetChanged();
		}

		saveToCache(getItems());
	}

	private void flushPendingRow(List<JSONObject> target) {
		try {
			// Only the first item is taken, since a pending group holds exactly one.
			JSONObject item = pendingRow.optJSONArray("items").optJSONObject(0);
			item.put("_viewType", 15);
			target.add(item);
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
		pendingRow = null;
	}

	private void saveToCache(List<JSONObject> list) {
		// The cache is written on the single executor, off the calling thread, from a copy of the
		// list. An empty list is never saved, so it cannot overwrite a stored page.
		final ArrayList<JSONObject> snapshot = new ArrayList<>(list);
		CraftApplication.singleExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (snapshot.size() > 0) {
					try {
						cache.saveItems("explore_page_v1", snapshot);
					} catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		});
	}

	@Override
	protected void onLoadSuccess(ApiFailure failure) {
		// Falls back only when the response produced no rows: first the static copy, then the
		// cached page; with neither, the empty view is shown.
		if (getItems().size() == 0) {
			if (recentQueries.size() == 0) {
				ArrayList<JSONObject> items = cache.getItems("explore_page_v1");
				if (items != null && items.size() > 0) {
					// Filling the static list lets later instances skip the cache read.
					recentQueries.addAll(new ArrayList<>(items));
					setItems(items);
				} else {
					showEmptyView = true;
				}
			} else {
				setItems(recentQueries);
			}
		}
		// Paging is always off for this list; canLoadMore also returns false.
		hasMore = false;

		updateDecoration();
		notifyDataSetChanged();
		if (loadListener != null) {
			loadListener.onLoadFinished(failure);
		}

		stopRefreshing();
	}

	@Override
	public List<JSONObject> parseItems(JSONArray jsonArray) {
		// Rebuilds the row list from scratch. Any odd item left over is flushed into the new list.
		items = new ArrayList<>();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			addItemToList(jsonArray.optJSONObject(i), i, false);
		}
		if (pendingRow != null) {
			flushPendingRow(items);
		}
		saveToCache(items);
		return items;
	}
}
