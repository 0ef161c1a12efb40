/*
 * Binds one user entry of a paged list into a row with a circular avatar, the user's name and, in
 * one layout mode, an admin badge. The static factory inflates the row layout and passes the mode
 * on to the constructor, which looks up the views and sets a placeholder drawable behind the
 * avatar. bind then reads the user JSON, whose place in the item depends on the mode, and wires
 * the row's touch view to the adapter's click listener.
 */
package com.garralix.android.views.cards;

import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class CollectionUserHolder extends BaseExploreHolder {
    private CustomImageView avatarView;
    private TextView nameView;

    private View touchFeedbackView;
    /**
     * Only the values 1 and 2 are handled in bind; any other value leaves the user JSON null, so
     * the name is blank and the badge is left as it was.
     */
    private int mode;
    private TextView adminBadge;

    public CustomImageView getAvatarView() {
        return avatarView;
    }

    public static CollectionUserHolder create(ViewGroup parent, int mode) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_collection_user, parent, false);
        return new CollectionUserHolder(v, mode);
    }

    public CollectionUserHolder(View v, int mode) {
        super(v);
        avatarView = (CustomImageView) v.findViewById(R.id.image_view_avatar);
        avatarView.setBackgroundDrawable(AppCompatResources.getDrawable(v.getContext(), R.drawable.user_picture_placeholder_circular));
        nameView = (TextView) v.findViewById(R.id.text_view_name);
        touchFeedbackView = v.findViewById(R.id.touch_feedback_view);
        adminBadge = v.findViewById(R.id.admin_badge);
        this.mode = mode;
    }

    @Override
    public void bind(final JSONObject item, final int position, final PagedListAdapter.OnItemClickListener clickListener) {
        // Holders are recycled, so the previous user's image is cleared before the new one is
        // loaded.
        avatarView.clearAll();

        // mode 2: the item is the user itself, mode 1: the user is nested under "user"
        JSONObject userJson = null;
        if (mode == 2) {
            userJson = item;
        } else if (mode == 1) {
            userJson = item.optJSONObject("user");
        }

        // The avatar is requested at the view's layout-param size; userJson can be null here when
        // the mode is neither 1 nor 2.
        UserAvatarUtils.loadAvatar(avatarView, userJson, avatarView.getLayoutParams().width,
                avatarView.getLayoutParams().height, true);

        // Only mode 1 items carry the roles field, so in mode 2 the badge keeps whatever
        // visibility the layout gave it.
        if (mode == 1) {
            int roleFlags = item.optInt("roles");
            // Every bit of the admin value must be set in the flags. For example, if that value
            // were 4, roles 6 (4|2) shows the badge and roles 2 hides it; a missing "roles" key
            // reads as 0 and hides it.
            if ((roleFlags & AccessRoles.ADMIN.intValue()) == AccessRoles.ADMIN.intValue()) {
                adminBadge.setVisibility(View.VISIBLE);
            } else {
                adminBadge.setVisibility(View.GONE);
            }
        }

        nameView.setText(userJson != null ? userJson.optString("name") : "");

        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item and position are captured at bind time; with no listener a tap does
                // nothing.
                if (clickListener != null) {
                    clickListener.onItemClick(item, position, CollectionUserHolder.this);
                }
            }
        });
    }
}
