/*
 * Lists users recommended for following from a single endpoint, each shown as a user details card
 * tagged "userstofollow" with its top space turned off.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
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

public class FollowRecommendationAdapter extends PagedAdapter
{
  public FollowRecommendationAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout)
  {
    super(recyclerView, swipeRefreshLayout, true);
  }

  @Override
  public ApiCall createRequest()
  {
    // The request takes no parameters.
    return ApiHelper.getUnsecured("/api/graph/follow/recommendation.json");
  }

  @Override
  public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
  {
    // viewType is ignored: each row gets the same holder, which uses the adapter's image loader.
    return RecommendationViewHolder.create(parent, getHelper());
  }

  @Override
  public int getLayoutType()
  {
    return 2;
  }

  public static class RecommendationViewHolder extends UserDetailsHolder
  {
    /**
     * Inflates the user details layout without attaching it to the container; the RecyclerView
     * attaches the view itself.
     */
    public static RecommendationViewHolder create(ViewGroup container, ImageLoader imageLoader)
    {
      View view = LayoutInflater.from(container.getContext()).
        inflate(R.layout.list_item_user_details, container, false);

      return new RecommendationViewHolder(view, imageLoader);
    }

    public RecommendationViewHolder(View itemView, ImageLoader imageLoader)
    {
      // Passes the tag "userstofollow" to the user details holder.
      super(itemView, "userstofollow", imageLoader);
    }

    @Override
    public boolean isTopSpaceVisible()
    {
      return false;
    }
  }
}
