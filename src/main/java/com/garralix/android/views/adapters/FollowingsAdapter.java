/*
 * Lists what one member follows, both users and saved search queries, fetching both kinds in one
 * request and giving each kind its own row type.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.SearchQueryFollowHolder;
import com.garralix.android.views.cards.UserDetailsHolder;

import org.json.JSONObject;

public class FollowingsAdapter extends PagedAdapter {

    protected long userId;
    
    public FollowingsAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, long userId) {
        super(recyclerView, swipeRefreshLayout, false);
        this.userId = userId;

        refresh();
    }
    
    @Override
    public ApiCall createRequest() {
        // The type parameter asks for both kinds of followed item, which getViewTypeFor later
        // tells apart by each item's type field.
        return ApiHelper.getUnsecured("/api/user/followings-by-type.json", "userId", userId, "type", "user,search_query");
    }

    /**
     * A member who follows no one and nothing: the screen shows its empty view, as
     * SearchResultsAdapter2 signals its no-results state.
     */
    @Override
    public void handleSuccess(JSONObject jsonResponse, boolean append) {
        super.handleSuccess(jsonResponse, append);
        if (getItems().isEmpty() && loadListener != null) {
            loadListener.onRefreshChanged(true);
        }
    }

    @Override
    public int getViewTypeFor(int position) {
        // Position is bounds-checked; items of any other type, or positions out of range, fall
        // back to the base type.
        if (getItems() != null && position < getItems().size()) {
            JSONObject data = getItems().get(position);
            String type = data.optString("type");
            if ("user".equals(type)) {
                return 19;
            } else if ("search_query".equals(type)) {
                return 20;
            }
        }
        return super.getViewTypeFor(position);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 19 is a user row tagged profilefollowings; every other type, including 20, is drawn
        // as a followed search query.
        if (viewType == 19) {
            return UserDetailsHolder.create(parent, "profilefollowings", getHelper());
        }
        return SearchQueryFollowHolder.create(parent);
    }
}
