/*
 * Reads the collection and the closeable flag from the arguments in onCreate, then lets the base
 * class build the list, which calls back into getTitle and createAdapter. In a parent container, a
 * closeable digest hands control back by putting a new ForumFragment in as that container's root,
 * whether from the toolbar arrow or from the back key once the base class has declined it.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.adapters.CollectionFeedAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

/**
 * A digest: one collection's items with their comment threads, shown in place of the forums in
 * HomeActivity's community tab (HomeActivity.showDigest). When closeable, the toolbar's back
 * arrow and the back key put the forums back in the tab.
 */
public class DigestFragment extends ForumContentFragment {

    private JSONObject collection;
    private boolean closeable;

    /**
     * The collection goes in as a JSON string because a Bundle cannot hold a JSONObject, and it is
     * parsed again in onCreate.
     */
    public static DigestFragment newInstance(JSONObject collection, boolean closeable) {
        DigestFragment fragment = new DigestFragment();
        Bundle args = new Bundle();
        args.putString("collection", collection.toString());
        args.putBoolean("closeable", closeable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeable = getArguments().getBoolean("closeable", false);
        try {
            // Unparseable arguments fall back to an empty object, which leaves an empty title and
            // an id of 0.
            collection = new JSONObject(getArguments().getString("collection", "{}"));
        } catch (Exception e) {
            CrashReporter.logException(e);
            collection = new JSONObject();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The back arrow is added only when there is a parent container to put the forums back
        // into.
        if (closeable && hasParentContainer()) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showForums();
                }
            });
        }
        return view;
    }

    @Override
    public String getTitle() {
        return collection.optString("name", "");
    }

    @Override
    public PagedListAdapter createAdapter() {
        // The id is read from the collection's "id" field, which is 0 when that field is absent.
        CollectionFeedAdapter feedAdapter = new CollectionFeedAdapter(recyclerView, swipeRefreshLayout, collection.optLong("id"), collection);
        // This adapter does not load on construction.
        feedAdapter.refresh();
        return feedAdapter;
    }

    @Override
    public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
        // A feed item that wraps a "subject" opens that subject; any other item opens as it is.
        JSONObject subject = item.optJSONObject("subject");
        IntentLauncher.openTypedItem(this, subject != null ? subject : item);
    }

    @Override
    public boolean handleBackPress() {
        // The base class's back handling runs first; only when it declines does the digest close.
        if (super.handleBackPress()) {
            return true;
        }
        if (closeable && hasParentContainer()) {
            showForums();
            return true;
        }
        return false;
    }

    private void showForums() {
        // Replaces the container's root with a new forum list under the tag "forum".
        getParentContainer().setRootFragment(ForumFragment.newInstance(), "forum");
    }

    @Override
    public String getTrackingName() {
        return "Digest View";
    }
}
