/*
 * Shows the strings held in Logger.descriptions as a list of text rows. loadDescriptions wraps
 * each string in a JSONObject and hands the list to setItems. refresh runs the parent refresh,
 * reloads that list and then clears hasMore. Each row is a padded FrameLayout holding one TextView
 * built in code, and a click reports the row's JSON and position to the listener.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.views.DividerDecoration;
import com.garralix.android.views.cards.BaseExploreHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DescriptionListAdapter extends PagedListAdapter {

	public DescriptionListAdapter(RecyclerView recyclerView,
			SwipeRefreshLayout swipeRefreshLayout) {
		super(recyclerView, swipeRefreshLayout);
	}
	
	public void loadDescriptions() {
		// Each string is wrapped as {"description": description}. If a put fails, it is logged and
		// that string is skipped.
		List<JSONObject> descriptionItems = new ArrayList<>();
		for (String description : Logger.descriptions) {
			JSONObject item = new JSONObject();
			try {
				item.put("description", description);
				descriptionItems.add(item);
			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
		}

		setItems(descriptionItems);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		loadDescriptions();
		// Cleared after super.refresh() and the reload, so whatever those calls leave in hasMore
		// is overridden and the list is treated as complete.
		hasMore = false;
	}
	
	@Override
	public RecyclerView.ItemDecoration createItemDecoration() {
		return new DividerDecoration(getContext());
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
	}

	@Override
	public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return DescriptionViewHolder.create(parent);
	}

	public static class DescriptionViewHolder extends BaseExploreHolder {
		/**
		 * Builds the row in code rather than from a layout: text is cut to three lines with an
		 * ellipsis at the end, and the frame gets the spacing_inset dimension as padding on all
		 * four sides.
		 */
		public static DescriptionViewHolder create(ViewGroup parent) {
			FrameLayout v = new FrameLayout(parent.getContext());
			TextView tv = new TextView(parent.getContext());
			tv.setMaxLines(3);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			v.addView(tv);
			int space = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
			v.setPadding(space, space, space, space);
			return new DescriptionViewHolder(v);
		}
		
		TextView description;
		
		public DescriptionViewHolder(View v) {
			super(v);
			// Assumes the view came from create(): it must be a FrameLayout whose first child is
			// the TextView, or the casts throw.
			description = (TextView)((FrameLayout)v).getChildAt(0);
		}
		
		@Override
		public void bind(final JSONObject json, final int position,
				final OnItemClickListener listener) {
			// A row without a description key shows an empty string, since optString returns ""
			// for a missing name.
			description.setText(json.optString("description"));
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener leaves the click with no effect.
					if (listener != null) {
						listener.onItemClick(json, position, DescriptionViewHolder.this);
					}
				}
			});
		}
		
	}
}
