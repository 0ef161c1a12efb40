package com.garralix.automations.api;

import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Client of the video editor's automation service (video/editor/create-automations). The server
 * turns a video's clips into the editor's project: its themes and filters, audio tracks and the
 * timed automations of each clip, answered under "result". The editor screens ask for one craft's
 * automations by its id; this call sends the clips themselves, as ItemHelper.buildClips lays them
 * out.
 */
public class Automations {
    static final String CREATE_PATH = "/api/video/editor/create-automations.json";

    /**
     * Posts the clips and waits for the answer, so it must not run on the main thread.
     *
     * @param input {"clips": [...]}
     * @return the "result" object of the answer
     * @throws IOException when the call fails or the answer holds no result
     */
    public static JSONObject createApiSync(JSONObject input) throws IOException {
        ApiResponse response = ApiHelper.post(CREATE_PATH,
                "clips", input.optJSONArray("clips"),
                "optimizeFor", "editor").execute();
        if (response.getFailure() != null) {
            throw new IOException("create-automations failed: " + response.getFailure().message);
        }
        JSONObject result = response.getResult();
        if (result == null) {
            throw new IOException("create-automations answered no result");
        }
        return result;
    }
}
