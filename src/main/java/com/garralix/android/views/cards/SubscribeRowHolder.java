/*
 * Shows a switch that subscribes or unsubscribes notifications for a forum or a forum thread. The
 * constructor sets the localized label and the initial switch state, and installs a change
 * listener. When the new state differs from the tracked one, that listener sends the request on a
 * background executor and puts the switch back on the UI thread if the request fails. A tap
 * anywhere on the row toggles the switch, and bind brings the switch in line with the item's
 * "subscribed" field.
 */
package com.garralix.android.views.cards;

import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.views.adapters.PagedListAdapter;

import org.json.JSONObject;

public class SubscribeRowHolder extends BaseExploreHolder {
    SwitchCompat subscribeSwitch;
    long targetId;
    String targetType;
    /**
     * Tracks the last state the switch was set to. The listener compares each change against it,
     * so a change that matches it sends no request.
     */
    boolean subscribed;
    TextView label;

    public static SubscribeRowHolder create(ViewGroup parent, long targetId, String targetType, boolean subscribed) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_subscribe_row, parent, false);
        return new SubscribeRowHolder(v, targetId, targetType, subscribed);
    }

    public SubscribeRowHolder(View v, long targetId, String targetType, boolean subscribed) {
        super(v);

        label = v.findViewById(R.id.subscribe_text_view);

        label.setText(StringResources.getLocalizedString(CraftApplication.getInstance().getLocale(), R.string.subscribe_to_notifications));

        this.targetId = targetId;
        this.targetType = targetType;

        subscribeSwitch = v.findViewById(R.id.switch_compat);
        this.subscribed = subscribed;
        subscribeSwitch.setChecked(this.subscribed);
        subscribeSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // only send a request when the state actually changed
            if (isChecked != this.subscribed) {
                // The request runs on CraftApplication.singleExecutor, off the UI thread.
                CraftApplication.singleExecutor.submit(() -> {
                    boolean failed;
                    try {
                        ApiResponse response;
                        // Only "forum_thread" selects the thread endpoint with threadId; any other
                        // value, null included, uses the forum endpoint with forumId.
                        if ("forum_thread".equals(targetType)) {
                            response = ApiHelper.getUnsecured("/api/secure/forum/thread/subscribe.json",
                                    "threadId", targetId,
                                    "subscribed", isChecked).execute();
                        } else {
                            response = ApiHelper.getUnsecured("/api/secure/forum/subscribe.json",
                                    "forumId", targetId,
                                    "subscribed", isChecked).execute();
                        }
                        // A refusal comes as "success": false in the body, so it is read first.
                        response.getJson();
                        // A request counts as failed when it throws or when the response reports a
                        // failure.
                        failed = response.getFailure() != null;
                    } catch (Exception e) {
                        failed = true;
                    }
                    // A failed request puts the switch and the tracked state back.
                    if (failed) {
                        // post moves the revert to the switch's UI thread. It only reverts if the
                        // tracked state still equals the requested one, so a newer toggle is not
                        // overwritten. Setting subscribed before setChecked makes the listener see
                        // no difference, so the revert sends no request. Trace: subscribed false,
                        // user checks, subscribed becomes true; the request fails, subscribed is
                        // set back to false and the switch is unchecked.
                        subscribeSwitch.post(() -> {
                            if (this.subscribed == isChecked) {
                                this.subscribed = !isChecked;
                                subscribeSwitch.setChecked(!isChecked);
                            }
                        });
                    }
                });

            }

            // This runs right after the request is submitted, not when it finishes, so the tracked
            // state follows the switch at once.
            this.subscribed = isChecked;
        });

        v.setOnClickListener(view -> {
            // toggle fires the same change listener as a direct tap on the switch.
            subscribeSwitch.toggle();
        });
    }

    @Override
    public void bind(JSONObject item, int position, PagedListAdapter.OnItemClickListener clickListener) {
        // A missing key reads as false.
        boolean subscribed = item.optBoolean("subscribed");
        if (subscribed != this.subscribed) {
            // setChecked fires the change listener, which sees a difference from the tracked state
            // and so also submits a request for the item's value.
            subscribeSwitch.setChecked(subscribed);
        }
    }
}
