/*
 * Fetches one fixed item from the API, turns it into a clip description with
 * ItemHelper.buildClips, and passes that to the Automations API synchronously. A TimingTracker
 * marks the end of each stage (request, JSON build, Automations call), and the timings are logged
 * before the activity finishes. On any failure the error text is shown as a toast and the activity
 * stays open.
 */
package com.garralix.android.activities;

import android.os.Bundle;

import com.garralix.automations.api.Automations;
import com.garralix.android.CraftApplication;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.Logger;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class VideoEditorActivityLauncher extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CraftApplication.getInstance().getVideoCache();

        final TimingTracker timer = new TimingTracker();

        // The item id and language tag are fixed in the request rather than taken from the Intent.
        ApiHelper.getUnsecured("/api/item/get.json",
                "id", 231585,
                "languageTag", "en-US")
                .enqueue(new ContextApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse apiResponse) {
                        try {
                            // Marks the time from construction of the tracker to the response.
                            timer.add("apiCall");

                            JSONObject input = apiResponse.getJson();

                            JSONObject output = ItemHelper.buildClips(getActivity(), input);

                            timer.add("createJsonInput");

                            // Runs on the callback's thread and blocks it until the Automations
                            // call returns.
                            Automations.createApiSync(output);

                            timer.add("createAutomationsApiSync");

                            Logger.log("VideoEditorActivityLauncher - " + timer.toString());

                            VideoEditorActivityLauncher.this.finish();
                        }
                        catch (Throwable e) {
                            // Any Throwable, Errors included, is printed and shown as a toast, and
                            // the activity then stays open.
                            e.printStackTrace();
                            ToastUtils.showToast(getActivity(), e.toString());
                        }
                    }

                    @Override
                    public void onError(ApiResponse apiResponse) {
                        // A failed request shows the failure message; the activity is not finished
                        // on this path.
                        ToastUtils.showToast(getActivity(), apiResponse.getFailure().message);
                    }
                });

    }
}
