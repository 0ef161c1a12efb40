/*
 * Feeds a horizontal RecyclerView with the items of a JSON array filtered by language. The
 * constructor reads the session's languages and wires itself and a horizontal LinearLayoutManager
 * into the view. setItems rebuilds the filtered array and redraws, and each row is bound with the
 * shared click listener.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.cards.ExploreItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Horizontal list that keeps only items whose "language" is one of the session's locale languages.
 * Items matching the two-letter base of locale's tag are appended after them.
 */
public class LanguageFilteredAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public LanguageFilteredAdapter(RecyclerView rv, CraftLocale locale) {
		setHasStableIds(true);
		this.locale = locale;
		// The session's languages are read only here, so later changes to them do not reach this
		// adapter.
		languages = SessionManager.getInstance().getLocaleLanguages();
		defaultLocale = CraftLocale.getDefault();
		appName = CraftApplication.getInstance().getAppName();
		rv.setItemAnimator(null);
		rv.setHasFixedSize(false);
		rv.setAdapter(this);
		rv.setLayoutManager(new LinearLayoutManager(rv.getContext(), LinearLayoutManager.HORIZONTAL, false));
	}

	@Override
	public long getItemId(int index) {
		// Ids are the row positions, so an id follows the slot rather than the item when setItems
		// changes the list.
		return index;
	}

	Set<String> languages;

	CraftLocale locale;
	JSONArray items;

	CraftLocale defaultLocale;
	PagedListAdapter.OnItemClickListener listener;
	String appName;

	public void setItems(JSONArray array) {
		// A null array leaves the current items and display unchanged.
		if (array != null) {
			List<JSONObject> fallbackList = new ArrayList<>();
			String languagePrefix = "";
			if (locale != null && locale.getLanguageTag() != null) {
				languagePrefix = locale.getLanguageTag().substring(0, 2);
			}
			items = new JSONArray();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					String language = json.optString("language");
					// The session languages are checked first, so an item is never placed twice.
					if (languages.contains(language)) {
						items.put(json);
					} else if (languagePrefix.equals(language)) {
						fallbackList.add(json);
					}
				}
			}
			// When locale is null the prefix stays empty, so items with no language key match it
			// through optString's empty result; this check keeps them out.
			if (locale != null && fallbackList.size() > 0) {
				// items in the locale's base language go last
				for (JSONObject json : fallbackList) {
					items.put(json);
				}
			}
			notifyDataSetChanged();
		}
	}

	public JSONArray getItems() {
		return items;
	}

	public void setListener(PagedListAdapter.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Holders always use the default locale, not the adapter's locale.
		ExploreItemHolder holder = ExploreItemHolder.create(parent, defaultLocale);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
		ExploreItemHolder itemHolder = (ExploreItemHolder) holder;
		JSONObject json = items.optJSONObject(index);
		itemHolder.bind(json, index, listener);
	}

	@Override
	public int getItemCount() {
		// Zero until setItems first runs with a non-null array.
		return items != null ? items.length() : 0;
	}
}
