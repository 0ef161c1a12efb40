/*
 * Searches mutual followers for a text query: setQuery stores the text and refreshes the list, and
 * createRequest builds the search call from the stored text.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CollectionUserHolder;

public class MutualFollowerSearchAdapter extends PagedAdapter
{
  /**
   * Starts empty, so the first request sends a blank q.
   */
  private String query = "";

  public MutualFollowerSearchAdapter(RecyclerView recyclerView)
  {
    super(recyclerView, null, true);
  }

  @Override
  public ApiCall createRequest()
  {
    final String searchUrl = "/api/secure/graph/search-mutual-follower.json";

    // A null or empty query puts "?q=" straight into the URL instead of passing q as a parameter.
    if (TextUtils.isEmpty(query))
    {
      return ApiHelper.getUnsecured(searchUrl + "?q=");
    }
    else
    {
      return ApiHelper.getUnsecured(searchUrl, "q", query);
    }
  }

  @Override
  public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
  {
    // viewType is ignored: each row is a CollectionUserHolder created with 2.
    return CollectionUserHolder.create(parent, 2);
  }

  public void setQuery(String query)
  {
    this.query = query;

    // Each call refreshes at once, even when the query has not changed.
    refresh();
  }

  @Override
  public int getDefaultSpan() 
  {
    return 2;
  }

  @Override
  public int getLayoutType()
  {
    return 2;
  }
}
