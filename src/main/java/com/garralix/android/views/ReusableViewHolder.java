/*
 * Holds one row's root view, state flags and bind listener, and caches its child views by id.
 */
package com.garralix.android.views;

import android.view.View;
import android.view.ViewStub;

import java.util.HashMap;

public class ReusableViewHolder {

	public ReusableViewHolder(View root, int position, boolean checked, int type, ReusableListLinearLayout.ItemBindListener listener) {
		this.root = root;
		this.position = position;
		this.checked = checked;
		this.type = type;
		this.listener = listener;
	}


	public View root;
	public int position;
	int type;
	public boolean bound = false;
	boolean checked;
	boolean visible = true;
	ReusableListLinearLayout.ItemBindListener listener;
	public HashMap<Integer, View> viewCache = new HashMap<>();

	public View findCachedView(int id) {
		View v = viewCache.get(id);
		if (v == null) {
			v = root.findViewById(id);
			// A ViewStub is inflated on first lookup and the inflated view is cached in its place.
			if (v != null && v instanceof ViewStub) {
				v = ((ViewStub) v).inflate();
			}
			// A null result is stored too, so a later call searches again.
			viewCache.put(id, v);
		}
		return v;
	}

}
