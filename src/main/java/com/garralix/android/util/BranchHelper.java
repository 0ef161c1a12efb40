/*
 * Routes Branch deep-link traffic and builds share links. initialize stores the application
 * context, creates or reuses the Branch instance and installs LocalLinkService. That service
 * either delegates to Branch's default network layer or, when the garralix.server property is set,
 * sends the same request through the shared OkHttp client to the host ApiRequest.host gives.
 * createCraftItemLink bypasses the Branch SDK and posts a link request itself, while
 * sendFacebookInvite uses Branch's short-link builder. initialize must run before getBranch or
 * before any LocalLinkService is built, because both read the static appContext it sets.
 */
package com.garralix.android.util;

import android.content.Context;

import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.okhttp.OkHttpRequest;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.network.BranchRemoteInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class BranchHelper {

    private static Branch branch;
    private static Context appContext;

    /**
     * Only the first context is kept, and it is stored as the application context so no activity
     * is held. Branch's requests go through LocalLinkService.
     */
    public static void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        branch = getBranch();
        // A new LocalLinkService is installed on every call; its library field is built from
        // appContext at construction, so appContext has to be set first.
        branch.setBranchRemoteInterface(new LocalLinkService());
    }

    /**
     * Branch's requests: while the "garralix.server" setting is given (it is read at each call,
     * as ApiRequest.host reads it), sent to that server instead of Branch's own host, which runs
     * and tests can't reach; otherwise through the library's own connection.
     */
    static class LocalLinkService extends BranchRemoteInterface {
        private static final String HOST = "https://api.branch.io";
        /**
         * The fallback connection is made once per instance, from appContext as it is at that
         * moment.
         */
        private final BranchRemoteInterface library = getDefaultBranchRemoteInterface(appContext);

        @Override
        public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
            // The check runs per request, so setting or clearing the property takes effect without
            // reinstalling; replace swaps every occurrence of the Branch host in the url.
            return System.getProperty("garralix.server") == null ? library.doRestfulGet(url)
                    : call(new Request.Builder().url(url.replace(HOST, ApiRequest.host(HOST))));
        }

        @Override
        public BranchResponse doRestfulPost(String url, JSONObject payload) throws BranchRemoteException {
            return System.getProperty("garralix.server") == null ? library.doRestfulPost(url, payload)
                    : call(new Request.Builder().url(url.replace(HOST, ApiRequest.host(HOST)))
                    .post(RequestBody.create(OkHttpRequest.JSON_TYPE, payload.toString())));
        }

        /**
         * Runs synchronously on the caller's thread. Any status code, errors included, comes back
         * as a BranchResponse with its body; only an IOException becomes a no-connectivity error,
         * and try-with-resources closes the response either way.
         */
        private static BranchResponse call(Request.Builder request) throws BranchRemoteException {
            try (Response response = OkHttpRequest.getClient().newCall(request.build()).execute()) {
                return new BranchResponse(response.body().string(), response.code());
            } catch (IOException e) {
                throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
            }
        }
    }

    public static Branch getBranch() {
        if (branch == null) {
            // Created lazily from appContext; initialize also stores the result, so later calls
            // return the same instance.
            branch = Branch.getAutoInstance(appContext);
        }
        return branch;
    }

    /**
     * Posts the link request asynchronously; the callback runs on OkHttp's thread and may be null.
     * A missing "url" yields an empty string, and an unreadable response reaches the callback
     * with an error.
     */
    public static void createCraftItemLink(CraftType craftType,
                                           final JSONObject craftItem, final Branch.BranchLinkCreateListener callback) {
        try {
            JSONObject postParams = new JSONObject();
            // The branch_key comes from the craft type, and identity is the user id from
            // SessionManager.
            postParams.put("branch_key", craftType.getApiKey());
            postParams.put("feature", "open_craft_item");
            postParams.put("channel", "app");
            postParams.put("identity", SessionManager.getInstance().getUserId());
            JSONObject data = new JSONObject();
            // A craft item without an id is sent with an empty craft_item_id; the whole item is
            // also embedded as JSON text.
            data.put("craft_item_id", craftItem.optString("id"));
            data.put("craft_item_json", craftItem.toString());
            postParams.put("data", data);

            RequestBody reqBody = RequestBody.create(
                    OkHttpRequest.JSON_TYPE, postParams.toString());
            Request request = new Request.Builder()
                    .url(ApiRequest.host(LocalLinkService.HOST) + "/v1/url")
                    .post(reqBody)
                    .build();

            Call call = OkHttpRequest.getClient().newCall(request);
            // enqueue returns immediately, so this method never blocks on the network.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(callback != null) {
                        // Network failures such as timeouts or refused connections are reported
                        // with code -1 and no url.
                        callback.onLinkCreate(null, new BranchError(e.getLocalizedMessage(), -1));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject responseJson;
                    try {
                        ResponseBody body = response.body();
                        // The whole body is read into a string before closing, and error statuses
                        // are parsed too, so a JSON error body without a url reaches the callback
                        // as a success with an empty url.
                        String responseBody = body.string();
                        body.close();

                        responseJson = new JSONObject(responseBody);
                    } catch (Exception e) {
                        // Unreadable responses reach the callback with the same -1 code.
                        if(callback != null) {
                            callback.onLinkCreate(null, new BranchError(e.getLocalizedMessage(), -1));
                        }
                        return;
                    }
                    if(callback != null) {
                        callback.onLinkCreate(responseJson.optString("url"), null);
                    }
                }
            });
        } catch (Exception e) {
            if(callback != null) {
                callback.onLinkCreate(null, new BranchError(e.getLocalizedMessage(), -1));
            }
        }
    }

    public static void sendFacebookInvite(Context activity, Branch.BranchLinkCreateListener callback) {
        JSONObject branchReferralData = new JSONObject();
        // If reading the user fails, the exception is logged and the invite is still generated
        // with whatever referral fields were already set.
        try {
            JSONObject user = SessionManager.getInstance().getUser();
            branchReferralData.put("referring_user_id", user.optString("id"));
            branchReferralData.put("referring_user_name", user.optString("username"));
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // The short link carries the referral data under channel facebook and feature app_invite,
        // and the Branch builder delivers the result to callback.
        new io.branch.referral.BranchShortLinkBuilder(activity).setParameters(branchReferralData).setChannel("facebook").setFeature("app_invite").generateShortUrl(callback);
    }

}
