/*
 * Supplies the title, the ForumListAdapter and the click handling that ForumContentFragment needs
 * to build the list. A click shows the forum inside CommunityActivity when that activity hosts the
 * list, and otherwise starts a separate thread-list screen.
 */
package com.garralix.android.fragments;

import android.support.v7.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.activities.ForumThreadListActivity;
import com.garralix.android.common.StringResources;
import com.garralix.android.views.adapters.ForumListAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * The forums of the session's language (forum/list). A forum opens in CommunityActivity when that
 * is the host, otherwise in ForumThreadListActivity.
 */
public class ForumFragment extends ForumContentFragment {

    public static ForumFragment newInstance() {
        return new ForumFragment();
    }

    @Override
    public String getTitle() {
        // Taken from a string resource, unlike the titles of the digest and thread screens, which
        // come from their JSON.
        return StringResources.getString(R.string.tab_forums);
    }

    @Override
    public PagedListAdapter createAdapter() {
        return new ForumListAdapter(recyclerView, swipeRefreshLayout);
    }

    @Override
    public void onItemClick(JSONObject forum, int position, RecyclerView.ViewHolder holder) {
        if (getActivity() instanceof CommunityActivity) {
            ((CommunityActivity) getActivity()).showCommunity(forum);
        } else {
            ForumThreadListActivity.start(getActivity(), forum);
        }
    }

    @Override
    public String getTrackingName() {
        return "Forums View";
    }
}
