/*
 * Searches users for the given query and lists them with the shared user-details row. The
 * constructor stores the query before calling refresh, because createRequest reads it, and each
 * request asks for up to 50 results.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.UserDetailsHolder;

import org.json.JSONObject;

public class UserSearchAdapter extends PagedAdapter {

	protected String query;

	public UserSearchAdapter(RecyclerView rv, String searchQuery) {
		super(rv, null, false);
		this.query = searchQuery;
		refresh();
	}

	@Override
	public int getLayoutType() {
		return 2;
	}

	@Override
	public ApiCall createRequest() {
		return ApiHelper.getUnsecured("/api/user/search.json",
				"q", query,
				"size", 50);
	}

	/**
	 * A query that finds nobody: the screen shows its no-results message, as FollowingsAdapter
	 * signals its empty list.
	 */
	@Override
	public void handleSuccess(JSONObject jsonResponse, boolean append) {
		super.handleSuccess(jsonResponse, append);
		// Checked after super.handleSuccess, so getItems already reflects this response.
		if (getItems().isEmpty() && loadListener != null) {
			loadListener.onRefreshChanged(true);
		}
	}

	@Override
	public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
		return UserSearchViewHolder.create(parent, getHelper());
	}

	public static class UserSearchViewHolder extends UserDetailsHolder {

		public UserSearchViewHolder(View itemView, ImageLoader helper) {
			// Rows pass findfriends as their source name to UserDetailsHolder.
			super(itemView, "findfriends", helper);
		}
		
		@Override
		public boolean isTopSpaceVisible() {
			// These rows never show the top space.
			return false;
		}

		public static UserSearchViewHolder create(ViewGroup parent, ImageLoader helper) {
			// Inflated against the parent without attaching, so the row's layout params are built
			// for the list.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_details, parent, false);
			return new UserSearchViewHolder(v, helper);
		}
	}

}
