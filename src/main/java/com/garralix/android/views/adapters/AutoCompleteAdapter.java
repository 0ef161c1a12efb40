/*
 * Drives a search suggestion list. With an empty query it shows saved search history followed by
 * top searches, both read from SessionManager. With a non-empty query it refreshes through the
 * paged base class, which sends the query to the autocomplete endpoint. A single JSON item of type
 * "_find_friends" carries the current query text. That item is appended to every parsed result
 * array and drawn by its own holder under view type 11. updateQuery is the call to make on each
 * text change.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.IconTextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteAdapter extends PagedAdapter {
    private String query = "";


    /**
     * One shared marker object. JSONObject does not override equals, so indexOf in updateQuery
     * finds this exact instance by reference.
     */
    private JSONObject queryItem;

    public AutoCompleteAdapter(RecyclerView recyclerView) {
        super(recyclerView, null, false);
        try {
            queryItem = new JSONObject();
            queryItem.put("type", "_find_friends");
            queryItem.put("query", "");

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Paging is off while the history is shown.
        hasMore = false;
        loadHistory();
    }

    public void resetIfEmpty() {
        if (TextUtils.isEmpty(query)) {
            updateQuery("");
        }
    }

    /**
     * setItems receives a new ArrayList, so the addAll of top searches changes that copy and not
     * the list SessionManager returned.
     */
    private void loadHistory() {
        setItems(new ArrayList(SessionManager.getInstance().getSearchHistoryItems()));
        getItems().addAll(SessionManager.getInstance().getTopSearches());
    }

    /**
     * queryItem is edited in place before any reload, so an already visible find-friends row can
     * be redrawn with the new text straight away.
     */
    public void updateQuery(String newQuery) {
        query = newQuery;


        try {
            queryItem.put("query", newQuery);
            if (this.getItems() != null && this.getItems().size() > 0) {
                int index = this.getItems().indexOf(queryItem);
                if (index != -1) {

                    notifyItemChanged(index);
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // An empty query makes no network call. The request counter is advanced and stored as the
        // latest id, then the list switches back to history with the empty view hidden.
        if (TextUtils.isEmpty(query)) {
            ++requestCounter;
            latestRequestId = requestCounter;
            hasMore = false;
            showEmptyView = false;
            loadHistory();
            notifyDataSetChanged();
        } else {
            // Any other query reloads through the base class; createRequest reads the query field
            // set above.
            super.refresh();
        }

    }

    @Override
    public boolean isHeaderEnabled() {
        return false;
    }

    @Override
    public ExecutorService getExecutor() {
        return CraftApplication.threadPool;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    public int getLayoutType() {
        return 3;
    }

    @Override
    public int getViewTypeFor(int position) {
        // The bounds check lets positions past the item list, such as extra rows, fall through to
        // the base type.
        if (this.getItems() != null && this.getItems().size() > 0 && position < this.getItems().size()) {
            JSONObject object = this.getItems().get(position);
            if (object != null) {
                if ("_find_friends".equals(object.optString("type"))) {
                    return 11;
                }
            }
        }
        return super.getViewTypeFor(position);
    }

    @Override
    public String getTitle() {
        return "queries";
    }

    @Override
    public ApiCall createRequest() {
        // The current query is sent as parameter "q".
        return ApiHelper.getUnsecured("/api/search/autocomplete.json", "q", query);
    }

    @Override
    public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return viewType == 11 ? FindFriendsViewHolder.createFindFriendsHolder(parent) : QueryViewHolder.createQueryHolder(parent);
    }

    /**
     * Only refresh results are kept; for a non-refresh call the parsed list is dropped. queryItem
     * goes at the end of the server array, so the find-friends row follows the suggestions.
     */
    @Override
    public void onDataParsed(JSONArray list, boolean refresh) {
        try {
            if (list != null) {
                list.put(queryItem);
            }
            if (refresh) {
                showEmptyView = false;
                getItems().addAll(this.parseItems(list));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    @Override
    public int getEmptyTextResId() {
        return 0;
    }

    @Override
    public boolean isCachingEnabled() {
        return false;
    }


    /**
     * Holder for the find-friends row. It uses the view lookups of QueryViewHolder on its own
     * layout and binds only the query text.
     */
    public static class FindFriendsViewHolder extends QueryViewHolder {

        public static FindFriendsViewHolder createFindFriendsHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auto_complete_find_friends, parent, false);
            return new FindFriendsViewHolder(v);
        }

        public FindFriendsViewHolder(View v) {
            super(v);
        }

        @Override
        protected void bindText(JSONObject data) {
            String query = data.optString("query");
            // A space is put in front of the query text.
            queryText.setText(" " + query);
        }

    }

    /**
     * Holder for a single suggestion row. It binds text and icon from the JSON item and forwards
     * taps on main_layout to the list listener.
     */
    public static class QueryViewHolder extends BaseExploreHolder {
        TextView queryText;
        IconTextView icon;
        View mainLayout;

        public static QueryViewHolder createQueryHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auto_complete, parent, false);
            return new QueryViewHolder(v);
        }

        public QueryViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.main_layout);
            queryText = (TextView) v.findViewById(R.id.text_view_query);
            icon = (IconTextView) v.findViewById(R.id.icon);
        }

        @Override
        public void bind(JSONObject data, final int position, final PagedListAdapter.OnItemClickListener listener) {
            bindText(data);

            // The listener gets the data and position captured at bind time.
            mainLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(data, position, QueryViewHolder.this);
                }
            });
        }

        /**
         * A non-empty "html" field wins over the plain "query" field. On Nougat and later the
         * two-argument fromHtml is used with legacy mode, and older systems use the one-argument
         * form. The "offline" flag, false by default, picks the time icon over the search icon.
         */
        protected void bindText(JSONObject data) {
            String html = data.optString("html");
            if (TextUtils.isEmpty(html)) {
                String query = data.optString("query");
                queryText.setText(query);
            } else {
                Spanned spanned;
                if (DeviceUtils.isNougatOrLater()) {
                    spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(html);
                }
                queryText.setText(spanned);
            }
            if (data.optBoolean("offline", false)) {
                icon.setText("fa-time");
            } else {
                icon.setText("fa-search");
            }
        }

    }
}
