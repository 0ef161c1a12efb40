/*
 * Lists a member's reactions, each shown as a craft item card with its reaction strip and top
 * space turned off. The constructor stores the member id and loads right away. filterArray keeps
 * only object entries from each page. handleSuccess tells the load listener when the list is still
 * empty. removeReaction deletes a matching row locally without sending a request.
 */
package com.garralix.android.views.adapters;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.common.ImageLoader;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.cards.CraftItemViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionListAdapter extends PagedAdapter
{
  /**
   * Sent as "userId" by createRequest, so it must be set before the constructor calls refresh.
   */
  protected long userId;

  public static class ReactionViewHolder extends CraftItemViewHolder
  {
    public static ReactionViewHolder create(ViewGroup container, ImageLoader imageLoader)
    {
      View view = CraftItemViewHolder.inflateItemView(LayoutInflater.from(container.getContext()), container);

      return new ReactionViewHolder(view, imageLoader);
    }

    public ReactionViewHolder(View itemView, ImageLoader imageLoader)
    {
      // Creates the craft item holder with false and the tag "user_reaction_list".
      super(itemView, false, imageLoader, "user_reaction_list");
    }

    @Override
    public boolean hasReactions()
    {
      return false;
    }

    @Override
    public boolean showTopSpace()
    {
      return false;
    }
  }

  public ReactionListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, long userId)
  {
    super(recyclerView, swipeRefreshLayout, false);
    this.userId = userId;

    // The first load starts during construction.
    refresh();
  }

  @Override
  public ApiCall createRequest()
  {
    return ApiHelper.getUnsecured("/api/reaction/list-for-profile.json", "userId", userId);
  }

  /**
   * A member with no reactions: the screen shows its empty view, as FollowingsAdapter signals its
   * empty list.
   */
  @Override
  public void handleSuccess(JSONObject jsonResponse, boolean append)
  {
    super.handleSuccess(jsonResponse, append);
    // Fires after each success that leaves the list empty, whether or not the page was appended.
    if (getItems().isEmpty() && loadListener != null)
    {
      loadListener.onRefreshChanged(true);
    }
  }

  @Override
  public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType)
  {
    return ReactionViewHolder.create(parent, getHelper());
  }

  /**
   * Null arguments change nothing. Only the first row whose subject id and reaction string both
   * match is removed. Rows with no subject id read as 0 and a subject with no id reads as -1, so
   * the two never match. Example: subject {"id":42} with "like" removes the first row whose
   * subject id is 42 and whose reaction is "like".
   */
  public void removeReaction(JSONObject subject, String reaction)
  {
    int index;

    if ((reaction == null) || (subject == null))
    {
      return;
    }

    // The search and the removal share one lock on items, so the index found is still valid when
    // the row is removed.
    synchronized (items)
    {
      long subjectId = subject.optLong("id", -1);
      int totalItems = items.size();

      for (index = 0; index < totalItems; index++)
      {
        JSONObject item = items.get(index);
        JSONObject itemSubject = item.optJSONObject("subject");
        String itemReaction = item.optString("reaction", "");

        if (itemSubject != null && 
            itemSubject.optLong("id", 0) == subjectId &&
            reaction.equals(itemReaction))
        {
          break;
        }
      }

      // An index equal to totalItems means no row matched, so nothing is removed or notified.
      if (index < totalItems)
      {
        items.remove(index);
        notifyItemRemoved(index);
      }
    }
  }

  @Override
  public JSONArray filterArray(JSONArray data)
  {
    // Non-object entries are dropped; for example, [{...}, null, "x"] gives a one-entry array.
    JSONArray result = new JSONArray();
    JSONObject validItem;
    int totalObjects = data.length();

    for (int i = 0; i < totalObjects; i++)
    {
      validItem = data.optJSONObject(i);
      if (validItem != null)
      {
        result.put(validItem);
      }
    }

    return result;
  }
}
