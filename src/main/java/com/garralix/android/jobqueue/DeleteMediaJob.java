/*
 * Queue job that removes one media item. The item is stored as a JSON string so the job can be
 * serialized, and it is parsed again on each run. Items flagged "lib" are skipped. An item with a
 * server id is deleted through the API; any other item only has its local file deleted.
 */
package com.garralix.android.jobqueue;

import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Deletes a media item on the server, or its local file if it was never uploaded
 */
public class DeleteMediaJob extends SaveCraftJob implements Serializable {

    String payload;

    public DeleteMediaJob(JSONObject offlineItem) {
        // The "deletemedia_<offlineId>" group id keeps a single queued job per media item. The
        // base constructor reads "offlineId" into offlineItemId and makes the job non-persistent.
        super(offlineItem, "deletemedia_" + offlineItem.optString("offlineId"));
        payload = offlineItem.toString();
    }

    @Override
    public void onRun() throws Throwable {
        // Parsed again on every run, so retries see the same payload.
        JSONObject offlineItem = new JSONObject(payload);
        if (offlineItem != null && offlineItem.optBoolean("lib", false) == false) {
            long id = offlineItem.optLong("id",-1);

            // A positive id means the media reached the server. Otherwise only the local copy
            // referenced by "url" exists.
            if(id > 0) {
                deleteMedia(offlineItem);
            } else {
                String url = offlineItem.optString("url");
                deleteLocalMedia(url);
            }
        }
    }

    protected void deleteMedia(JSONObject media) throws Throwable {
        ApiResponse apiResponse = ApiHelper.post("/api/secure/media/delete.json", "id", media.optLong("id")).loadResponse();
        // Throwing hands the failure to shouldReRunOnThrowable, which retries unless the user is
        // logged out.
        if(apiResponse.getFailure() != null) {
            throw new Exception(apiResponse.getFailure().message);
        }
    }

}
