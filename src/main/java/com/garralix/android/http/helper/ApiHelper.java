/*
 * Static factories that turn a path, flags and alternating key/value arguments into an ApiRequest
 * and wrap it in an OkHttpRequest call. The caller then runs that call with enqueue, submit or
 * execute. toParams sets the rule by which those varargs become a parameter map, and
 * buildVideoParams and react prepare argument lists in that form.
 */
package com.garralix.android.http.helper;

import android.support.v4.util.Pair;

import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.helper.okhttp.OkHttpRequest;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.ReactionCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiHelper {

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * The file is sent in the media upload as the part named "file".
     */
    public static ApiCall uploadFile(File file, int maxRetries, ProgressListener listener) {
        return uploadMedia(new Pair<>("file", file), maxRetries, listener);
    }

    public static ApiCall uploadMedia(Pair<String, File> media, int maxRetries, ProgressListener listener) {
        // Not secure and without a cache key. The upload path is what makes ApiRequest mark the
        // request as an upload, and maxRetries replaces its default of 2.
        ApiRequest req = new ApiRequest(Method.POST, "/api/secure/upload/media.json", media, listener, false, false, null);
        req.maxRetries = maxRetries;
        return createCall(req);
    }

    /**
     * Unlike the other GET factories, this one builds a secure request. A call whose second
     * argument is a Boolean resolves to the more specific skipCache overload instead.
     */
    public static ApiCall get(String path, Object... params) {
        return request(Method.GET, path, null, null, true, false, null, params);
    }

    /**
     * The cast selects the overload that takes a progress callback, giving a non-secure GET that
     * does not skip the cache.
     */
    public static ApiCall getUnsecured(String path, Object... params) {
        return get(path, false, (ProgressCallback) null, params);
    }

    public static ApiCall get(String path, Boolean skipCache, Object... params) {
        return get(path, skipCache, (ProgressCallback) null, params);
    }

    public static ApiCall get(String path, Boolean skipCache, ProgressCallback callback, Object... params) {
        return request(Method.GET, path, null, null, false, skipCache, null, callback, params);
    }

    /**
     * The cache key makes ApiCall.loadResponse read and write a cache file for this path.
     */
    public static ApiCall getWithKey(String cacheKey, String path, Object... params) {
        return getWithKeyAndListener(cacheKey, path, null, params);
    }

    public static ApiCall getWithKeyAndListener(String cacheKey, String path, ProgressListener listener, Object... params) {
        return request(Method.GET, path, null, listener, false, false, cacheKey, params);
    }

    /**
     * A plain non-secure POST with no cache key and no progress hooks.
     */
    public static ApiCall post(String path, Object... params) {
        return request(Method.POST, path, null, null, false, false, null, params);
    }

    private static ApiCall request(Method method, String path, Pair<String, File> file, ProgressListener listener, boolean secure, boolean skipCache, String cacheKey, Object... params) {
        return request(method, path, file, listener, secure, skipCache, cacheKey, null, params);
    }

    private static ApiCall request(Method method, String path, Pair<String, File> file, ProgressListener listener, boolean secure, boolean skipCache, String cacheKey, ProgressCallback callback, Object... params) {
        return createCall(new ApiRequest(method, path, file, listener, secure, skipCache, cacheKey, callback, params));
    }

    /**
     * Every factory ends here, so every call is an OkHttpRequest.
     */
    private static ApiCall createCall(final ApiRequest request) {
        return new OkHttpRequest(request);
    }

    /**
     * Pairs are read at odd indexes: index 1 pairs params[0] with params[1], and index 3 pairs
     * params[2] with params[3]. A pair with a null key or value is skipped, a trailing key without
     * a value is ignored, and a repeated key keeps its last value. For example, ("a", 1, "b",
     * null, "c") gives {a=1}.
     */
    public static Map<String, String> toParams(Object... params) {
        Map<String, String> p = new HashMap<>();
        int i = 0;
        while (i < params.length) {
            if (i % 2 > 0 && params[i] != null && params[i - 1] != null) {
                p.put(params[i - 1].toString(), params[i].toString());
            }
            i++;
        }
        return p;
    }

    /**
     * Returns null for a null video. Missing or non-positive ids become null so toParams drops
     * them, and a missing experience object is dropped the same way. optString turns absent text
     * fields into empty strings, so those are still sent. verticalDetailJson falls back to the
     * text of an empty JSON object.
     */
    public static Object[] buildVideoParams(JSONObject video) {
        Object[] params = null;
        if(video != null) {
            final JSONObject coverMedia = video.optJSONObject("coverMedia");
            final long coverMediaUploadId = coverMedia != null ? coverMedia.optLong("id", -1) : -1;
            String verticalDetailJson = "{}";
            final JSONObject verticalDetail = video.optJSONObject("verticalDetail");
            if (verticalDetail != null) {
                verticalDetailJson = verticalDetail.toString();
            }
            final JSONObject experience = video.optJSONObject("experience");
            String videoConfigJson = experience != null ? experience.toString() : null;
            final long id = video.optLong("id", -1);
            final long rootId = video.optLong("rootId", -1);

            params = new Object[]{

                    "id", id > 0 ? id : null,
                    "rootId", rootId > 0 ? rootId : null,
                    "title", video.optString("title"),
                    "subtitle", video.optString("subtitle"),
                    "description", video.optString("description"),
                    "vertical", video.optString("vertical"),
                    "languageTag", video.optString("languageTag"),
                    "aii", video.opt("aii"),
                    "coverMediaUploadId", coverMediaUploadId > 0 ? coverMediaUploadId : null,
                    "videoConfigJson", videoConfigJson,
                    "verticalDetailJson", verticalDetailJson
            };
        }
        return params;
    }

    /**
     * Logs the analytics event before sending. The remove flag goes out as "true" or "false"
     * through toString, and toParams drops a null subjectId.
     */
    public static ApiCall react(String subjectType, Long subjectId, String type, boolean remove) {
        AnalyticsHelper.logEventAsync(remove ? "Reaction Remove" : "Reaction Add", new Object[]{"Subject Type", subjectType, "Subject Id", subjectId, "Reaction", type});
        return post("/api/secure/reaction/react.json",
                "subjectType", subjectType,
                "reaction", type,
                "subjectId", subjectId,
                "delete", remove);
    }

    /**
     * The reaction cache key supplies the subject type and id for the object.
     */
    public static ApiCall reactTo(JSONObject object, String type, boolean remove) {
        Pair<String, Long> cacheKey = ReactionCache.getCacheKeyFor(object, false);
        return react(cacheKey.first, cacheKey.second, type, remove);
    }
}
