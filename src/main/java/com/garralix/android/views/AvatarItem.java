/*
 * Pairs an avatar image view with a JSON record and the record's numeric id, and collects the
 * positive ids of a list of items into a set.
 */
package com.garralix.android.views;

import com.garralix.android.views.components.CustomImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AvatarItem {

	public JSONObject json;
	public CustomImageView avatarView;
	public long id;

	public AvatarItem(CustomImageView avatarView) {
		this.avatarView = avatarView;
	}

	public AvatarItem(CustomImageView avatarView, JSONObject json) {
		this.avatarView = avatarView;
		setData(json);
	}

	public void setData(JSONObject json) {
		this.json = json;
		this.id = json.optLong("id");
	}

	public static Set<Long> collectIds(List<AvatarItem> avatarViews) {
		Set<Long> ids = new HashSet<>();
		for (AvatarItem avatarItem : avatarViews) {
			// Skips ids of 0 or less, such as the 0 that optLong gives for a missing key.
			if (avatarItem.id > 0){
				ids.add(avatarItem.id);
			}
		}
		return ids;
	}

}
