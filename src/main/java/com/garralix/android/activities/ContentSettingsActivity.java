/*
 * An email content-subscription settings screen. onCreate loads the user's subscriptions and turns
 * each entry into a SettingItem. Entries with the same definition "group" merge into one row whose
 * segments are Off plus one per type, and ungrouped entries get Off/On. populateRows then inflates
 * one SegmentView row per item. Each selection change runs on a single-thread executor: it
 * unsubscribes from the old type, subscribes to the new one, rolls the segment back on failure and
 * broadcasts a user update. onDestroy cancels a load still in flight and shuts the executor down.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.SegmentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSettingsActivity extends BaseActivity {
    Toolbar toolbar;

    ProgressBar progressBar;
    NestedScrollView scrollView;
    LinearLayout contentLayout;

    /**
     * Both callbacks null this field, so onDestroy cancels only a request that has not finished.
     */
    ApiCall subscriptionRequest;

    private TextView titleView;
    /**
     * Maps a group name to its merged row, while items keeps rows in the order their first entry
     * arrived.
     */
    HashMap<String, SettingItem> groupsByName = new HashMap<>();
    ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * A single thread runs the unsubscribe/subscribe work of successive taps one at a time, in tap
     * order.
     */
    ExecutorService subscriptionExecutor = Executors.newSingleThreadExecutor();

    public static void start(Context context) {
        Intent intent = new Intent(context, ContentSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_settings);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        scrollView = (NestedScrollView) findViewById(R.id.content_scroll_view);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);

        // The content stays invisible until the rows are built, then fades in over 200 ms.
        contentLayout.setAlpha(0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title_text_view);
        titleView.setText(R.string.settings);

        subscriptionRequest = ApiHelper.getUnsecured("/api/email/content/subscriptions.json");
        subscriptionRequest.submit(new ContextApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                subscriptionRequest = null;
                JSONArray subscriptions = response.getResultArray();
                if (subscriptions != null) {
                    JSONObject subscriptionJSON;
                    int numberSubs = subscriptions.length();
                    int subIndex;
                    for (subIndex = 0; subIndex < numberSubs; subIndex++) {
                        subscriptionJSON = subscriptions.optJSONObject(subIndex);
                        if (subscriptionJSON != null) {
                            String group = subscriptionJSON.optJSONObject("definition").optString("group");
                            // The first entry of a group creates its row and later ones append a
                            // segment. For example, A(group g), B(no group), C(group g) give two
                            // rows: g with Off,A,C and B with Off,On.
                            if (TextUtils.isEmpty(group)) {
                                items.add(new SettingItem(subscriptionJSON));
                            } else {
                                SettingItem groupItem = groupsByName.get(group);
                                if (groupItem == null) {
                                    groupItem = new SettingItem(subscriptionJSON);
                                    groupsByName.put(group, groupItem);
                                    items.add(groupItem);
                                } else {
                                    groupItem.addItem(subscriptionJSON);
                                }
                            }
                        }
                    }
                }
                // populate groups
                runOnUiThread(() -> {
                    // With no items only the spinner fades out, leaving an empty, visible layout.
                    if (items.size() > 0) {
                        populateRows();
                    }
                    ViewAnimations.fadeOutIfVisible(progressBar);
                    contentLayout.animate().setDuration(200).alpha(1);
                });
            }

            @Override
            public void onError(ApiResponse response) {
                subscriptionRequest = null;
                ToastUtils.showErrorToast(getApplicationContext(), response.getFailure());
                // A failed load shows the error and closes the screen, since there is nothing to
                // edit.
                finish();
            }
        });
        AnalyticsHelper.logEvent("Onboard Follow Content Settings");
    }

    private void populateRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for(final SettingItem item: items) {
            // The row is inflated against contentLayout for its layout params, then added
            // explicitly.
            View row = inflater.inflate(R.layout.list_item_settings_row, contentLayout, false);
            contentLayout.addView(row);

            TextView titleText = (TextView) row.findViewById(R.id.text_view_title);
            TextView subtitleText = (TextView) row.findViewById(R.id.text_view_subtitle);
            final SegmentView segmentView = (SegmentView) row.findViewById(R.id.segment_view);

            if (item != null) {
                titleText.setText(item.title);
                subtitleText.setText(item.subtitle);
                segmentView.setOptions(item.options);
                segmentView.setOnItemSelectedListener(new SegmentView.OnItemSelectedListener() {
                    // This is called only from the executor task, so the blocking loadResponse
                    // stays off the UI thread.
                    void updateSubscription(int selectedIndex, int oldIndex) {
                        // Index 0 is the Off segment and -1 means no selection, so neither has a
                        // type to subscribe to.
                        if (selectedIndex <= 0) {
                            // Nothing selected; the unsubscribe is done in onItemSelected
                            BroadcastManagerHelper.triggerUserUpdate(getActivity());
                        } else {
                            // The index is recorded before the request so the failure branch can
                            // restore oldIndex.
                            item.selectedIndex = selectedIndex;
                            // The type at the chosen index is sent. In an ungrouped row index 1 is
                            // the definition's type; in a grouped row each segment is one member's
                            // type.
                            ApiResponse responseInner = ApiHelper.getUnsecured("/api/email/content/subscribe.json",
                                    "type", item.values.get(selectedIndex)).loadResponse();
                            responseInner.getJson();
                            if (responseInner.getFailure() != null) {
                                // We should roll back to the older index
                                item.selectedIndex = oldIndex;
                                // UI changes are posted to the main thread because this code runs
                                // on the executor.
                                runOnUiThread(() -> {
                                    ToastUtils.showErrorToast(getActivity(), responseInner.getFailure());
                                    segmentView.setSelectedIndex(oldIndex);
                                });
                            } else {
                                runOnUiThread(() -> {
                                    BroadcastManagerHelper.triggerUserUpdate(getActivity());
                                });
                            }
                            runOnUiThread(() -> {
                                BroadcastManagerHelper.triggerUserUpdate(getActivity());
                            });
                        }
                    }

                    @Override
                    public void onItemSelected(final int selectedIndex, final int oldIndex, View selectedView) {
                        // Analytics are logged only for a real segment, because index -1 has no
                        // value.
                        if (selectedIndex >= 0) {
                            try {
                                AnalyticsHelper.logEventAsync("Onboard Follow Content Settings Action",
                                        "definition", item.values.get(selectedIndex));
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        }

                        subscriptionExecutor.submit(() -> {
                            try {
                                // A positive index means a type is currently subscribed, so it
                                // must be unsubscribed first. With Off,A,C and C selected, tapping
                                // A unsubscribes C then subscribes A, and tapping Off only
                                // unsubscribes C.
                                if (item.selectedIndex > 0) {
                                    // Selected item is being changed to another type
                                    // We should unsubscribe the old item selection and if the new selected index is not None
                                    // then subscribe to the newly selected type afterwards.
                                    item.selectedIndex = selectedIndex;
                                    boolean subscribeAfterUnsubscribe = false;
                                    if (selectedIndex > 0) {
                                        // We should resubscribe to the newly selected item
                                        subscribeAfterUnsubscribe = true;
                                    }
                                    // Unsubscribe from the prior selected item
                                    ApiResponse responseInner = ApiHelper.getUnsecured("/api/email/content/unsubscribe.json",
                                            "type", item.values.get(oldIndex)).loadResponse();
                                    responseInner.getJson();
                                    // The user update is broadcast after the unsubscribe whether
                                    // or not it succeeded.
                                    runOnUiThread(() -> {
                                        BroadcastManagerHelper.triggerUserUpdate(getActivity());
                                    });
                                    if (responseInner.getFailure() != null) {
                                        // We should roll back to the older index
                                        item.selectedIndex = oldIndex;
                                        runOnUiThread(() -> {
                                            ToastUtils.showErrorToast(getActivity(), responseInner.getFailure());
                                            segmentView.setSelectedIndex(oldIndex);
                                        });
                                    } else {
                                        // Resubscribe to the selected item
                                        if (subscribeAfterUnsubscribe) {
                                            updateSubscription(selectedIndex, oldIndex);
                                        }
                                    }
                                } else {
                                    // From Off or no selection there is nothing to unsubscribe, so
                                    // only the subscribe step runs.
                                    updateSubscription(selectedIndex, oldIndex);
                                }
                            } catch (Exception ex) {
                                CrashReporter.logException(ex);
                            }
                        });
                    }
                });

                // -1 means the server reported nothing enabled. The row then shows defaultIndex if
                // one was set; otherwise no segment is selected.
                if (item.selectedIndex == -1) {
                    if (item.defaultIndex != -1) {
                        segmentView.setSelectedIndex(item.defaultIndex);
                    }
                } else {
                    segmentView.setSelectedIndex(item.selectedIndex);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The request field is non-null only while the load is still pending.
        if (subscriptionRequest != null && !subscriptionRequest.isAborted()) {
            subscriptionRequest.cancel();
        }
        // shutdown accepts no new tasks but lets queued subscription calls finish.
        subscriptionExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * One settings row. options holds the segment labels and values holds the subscription type at
     * the same index, with index 0 always Off. selectedIndex is the segment the server reports
     * enabled; defaultIndex is the one shown when none is.
     */
    public static class SettingItem {
        String title;
        String subtitle;
        String label;
        ArrayList<String> options = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        int selectedIndex = -1;
        int defaultIndex = -1;
        String group;
        String type;
        boolean grouped;

        public SettingItem(JSONObject subscriptionJSON) {
            JSONObject definition = subscriptionJSON.optJSONObject("definition");
            this.title = definition.optString("title");
            this.subtitle = definition.optString("description");
            this.label = definition.optString("label");
            // A null fallback makes an absent group null, so grouped is false.
            this.group = definition.optString("group", null);
            this.grouped = !TextUtils.isEmpty(group);
            if (this.grouped) {
                this.options.add(StringResources.getString(R.string.off));
                // A grouped row's Off segment carries "none", while an ungrouped row's carries "".
                this.values.add("none");
                // The entry that creates a group also becomes its first type segment, at index 1.
                addItem(subscriptionJSON);
            } else {
                this.type = definition.optString("type");
                this.values.add("");
                this.values.add(type);
                this.options.add(StringResources.getString(R.string.off));
                this.options.add(StringResources.getString(R.string.on));
                // On is selected while the server reports this email enabled.
                JSONObject status = subscriptionJSON.optJSONObject("status");
                // Ungrouped rows never set defaultIndex, so a disabled one starts with no segment
                // selected.
                if (status != null && status.optBoolean("enabled", false)) {
                    selectedIndex = 1;
                }
            }
        }

        /**
         * Appends one type segment and updates selection or default from that entry.
         */
        public void addItem(JSONObject subscriptionJSON) {
            JSONObject definition = subscriptionJSON.optJSONObject("definition");
            JSONObject status = subscriptionJSON.optJSONObject("status");
            String label = definition.optString("label");
            String type = definition.optString("type");
            this.values.add(type);
            this.options.add(label);
            boolean enabledDefault = definition.optBoolean("enabledDefault", false);
            if (status != null && status.optBoolean("enabled", false)) {
                // This is the index of the segment just added. With Off,A already present, an
                // enabled C sets selectedIndex 2; a later enabled entry replaces it.
                selectedIndex = this.options.size() - 1;
            } else if (selectedIndex == -1 && enabledDefault) {
                // enabledDefault counts only while nothing is enabled, and a later default-on
                // entry overwrites an earlier one.
                defaultIndex = this.options.size() - 1;
            } else if (defaultIndex == -1) {
                // Otherwise Off becomes the default, but only when no default exists yet. For
                // example, A (plain) then C (enabledDefault) gives defaultIndex 0, then 2.
                defaultIndex = 0;
            }
        }
    }
}
