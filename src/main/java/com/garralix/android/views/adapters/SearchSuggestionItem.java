/*
 * Holds one search suggestion read from a JSON object: the query string, the HTML text to display,
 * and two flags, offline and find-friends. It implements SearchSuggestion with the query as its
 * body, and it implements Parcelable by writing its fields in a fixed order that the Parcel
 * constructor reads back in the same order. fromJsonArray turns a JSON array into a list, skipping
 * entries that are not objects.
 */
package com.garralix.android.views.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.garralix.android.util.CrashReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSuggestionItem implements SearchSuggestion {
    /**
     * Visible text
     */
    public String html;

    /**
     * Search string
     */
    public String query;

    public JSONObject source;
    private boolean offline = false;
    private boolean findFriends = false;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isFindFriends() {
        return findFriends;
    }

    /**
     * Missing keys give empty strings and false flags; the whole JSON object is kept as source.
     */
    public SearchSuggestionItem(JSONObject json) {
        query = json.optString("query", "");
        html = json.optString("html", "");
        offline = json.optBoolean("offline", false);
        findFriends = json.optBoolean("isFindFriends", false);
        source = json;
    }

    @Override
    public String getBody() {
        return query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeString(html);
        dest.writeString(source.toString());
        dest.writeInt(offline ? 1 : 0);
        dest.writeInt(findFriends ? 1 : 0);
    }

    /**
     * If the source string cannot be parsed, the exception is logged and the two flags keep their
     * default false.
     */
    public SearchSuggestionItem(Parcel in) {
        try {
            query = in.readString();
            html = in.readString();
            source = new JSONObject(in.readString());
            offline = in.readInt() != 0;
            findFriends = in.readInt() != 0;
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static final Parcelable.Creator<SearchSuggestionItem> CREATOR = new Parcelable.Creator<SearchSuggestionItem>() {
        public SearchSuggestionItem createFromParcel(Parcel source) {
            return new SearchSuggestionItem(source);
        }

        public SearchSuggestionItem[] newArray(int size) {
            return new SearchSuggestionItem[size];
        }
    };

    public static ArrayList<SearchSuggestionItem> fromJsonArray(JSONArray array) {
        // A null array gives null instead of an empty list.
        if (array == null) {
            return null;
        }
        ArrayList<SearchSuggestionItem> results = new ArrayList<>(array.length());

        for (int i = 0, length = array.length(); i < length; i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (json != null) {
                results.add(new SearchSuggestionItem(json));
            }
        }
        return results;
    }
}
