/*
 * Turns an ApiRequest outline into an OkHttp call, runs it synchronously and wraps the result as
 * an ApiResponse. doRequest may first fetch an upload link and replace the URL. It then picks
 * either the shared client or a per-call clone that reports download progress, and gets the
 * request from buildRequest, which caches what it builds. The response is kept open so ApiResponse
 * can read the body stream, and it is closed later by onFinished or cancel. Every instance shares
 * one static client and connection pool.
 */
package com.garralix.android.http.helper.okhttp;

import android.net.Uri;
import android.support.v4.os.OperationCanceledException;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.ProgressRequestBody;
import com.garralix.android.http.ProgressResponseBody;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.Logger;
import com.garralix.android.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * ApiCall on OkHttp. The okhttp Request is built once and reused until httpRequest is cleared.
 */
public class OkHttpRequest extends ApiCall {

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Keeps up to 10 idle connections, each dropped after 2 idle minutes. The pool is shared by
     * every request and by the progress clones, because newBuilder keeps it.
     */
    private static ConnectionPool CONNECTION_POOL = new ConnectionPool(10, 2, TimeUnit.MINUTES);
    /**
     * Single client shared by all calls, with 60-second connect, read and write timeouts.
     */
    private static OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectionPool(CONNECTION_POOL)
            .build();

    /**
     * Built request, reused by buildRequest until doRequest sets it to null.
     */
    private Request httpRequest;
    /**
     * Held so onFinished can close it after the caller has read the body.
     */
    private Response httpResponse;
    /**
     * Held so cancel can abort a call that is in flight.
     */
    Call call;

    public static OkHttpClient getClient() {
        return HTTP_CLIENT;
    }

    public OkHttpRequest(ApiRequest request) {
        super(request);
    }

    /**
     * Create a request from {@link ApiRequest} outline
     */
    public Request buildRequest() {

        // Cached. doRequest clears httpRequest when an upload URL arrives, so the next call rebuilds
        // with that URL.
        if (this.httpRequest != null)
            return this.httpRequest;

        // build URL
        HttpUrl.Builder httpUrl = HttpUrl.parse(request.getUrl()).newBuilder();

        // add query params for GET
        if (ApiHelper.Method.GET.equals(request.method) && request.params.length > 0) {
            // GET parameters go into the query string. Other methods send them in the body
            // instead.
            Set<Map.Entry<String, String>> entries = request.getParamMap().entrySet();
            for(Map.Entry<String, String> entry : entries) {
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        // add api version
        httpUrl.addQueryParameter("version", "4");

        // build url object
        HttpUrl url = httpUrl.build();

        Request.Builder builder = new Request.Builder()
                .url(url);

        // add headers to builder
        if (request.headers != null)
            builder.headers(Headers.of(request.headers));
        else
            Logger.log("HEADERS NULL!!!! - " + request.path);

        // Stays null for GET and DELETE, which set no body.
        RequestBody body = null;

        // add post params
        if (ApiHelper.Method.POST.equals(request.method) || ApiHelper.Method.PUT.equals(request.method)) {
            // file
            if (request.file != null) {
                // request.file is a pair: first is the form field name and second is the file on
                // disk.
                File file = request.file.second;
                // The part's content type comes from the file's URI, so the server receives the
                // actual media type.
                String mimeType = StorageUtils.getMimeType(CraftApplication.getInstance().getApplicationContext(), Uri.fromFile(file));
                String fileName = file.getName();

                // body
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(request.file.first, fileName, RequestBody.create(MediaType.parse(mimeType), request.file.second))
                        .build();

            } else if(request.params.length > 0) {
                // The params array holds alternating keys and values. See buildFormBody.
                body = OkHttpRequest.buildFormBody(request.params);

            } else {
                // POST and PUT with no parameters still get an empty form body, because OkHttp
                // requires a body for these methods.
                body = FormBody.create(FORM_TYPE, "");
            }
        }

        // if progress listener exists, add a progress-able body
        if (request.listener != null) {
            // The wrapper reports upload progress to the listener as the body is written.
            body = new ProgressRequestBody(body, request.listener);
        }

        // GET and DELETE are sent without a body. Any other method leaves the builder at its
        // default, which is GET.
        switch(request.method) {
            case GET:
                builder.get();
                break;
            case PUT:
                builder.put(body);
                break;
            case POST:
                builder.post(body);
                break;
            case DELETE:
                builder.delete();
                break;
            default:
                break;
        }

        // build httprequest
        this.httpRequest = builder.build();

        return this.httpRequest;
    }

    /**
     * Do the http call to the configured request
     */
    @Override
    public ApiResponse doRequest() {

        // Start of the total request time, which also includes the upload-link round trip.
        final long startMill = System.currentTimeMillis();
        ApiResponse apiResponse;

        // http response
        try {
            // Upload requests first ask the server for an upload URL. If that step fails or
            // returns no "result.url", the request keeps its configured URL.
            if (request.isUpload) {
                ApiResponse linkResponse = ApiHelper.getUnsecured("/api/secure/upload/create-link.json").loadResponse();

                if(linkResponse.getFailure() == null && linkResponse.getJson() != null && linkResponse.getJson() != null) {
                    JSONObject json = linkResponse.getJson().optJSONObject("result");
                    if(json != null) {
                        String url = json.optString("url", null);

                        if(url != null) {
                            // Adds the right separator: a URL that already has a query gets
                            // "&type=…", one without gets "?type=…".
                            url += url.indexOf("?") != -1 ? "&" : "?";
                            url += "type=" + request.maxRetries;
                            request.setFullUrl(url);
                            // Drops the cached request so that buildRequest below rebuilds it with
                            // the new URL.
                            this.httpRequest = null;
                        }
                    }
                }
            }

            if (request.progressCallback != null) {
                // The clone shares the pool, timeouts and settings of the base client. It only
                // adds an interceptor that wraps each response body so reads report progress.
                OkHttpClient cloneClient = OkHttpRequest.getClient().newBuilder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());

                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), OkHttpRequest.this.request.progressCallback))
                                .build();
                    }
                }).build();

                this.call = cloneClient.newCall(buildRequest());

            } else {
                this.call = OkHttpRequest.getClient().newCall(buildRequest());
            }

            // aborted is checked after the call is created but before it runs, so a cancelled
            // request returns a cancellation failure without touching the network.
            if(this.aborted) {
                apiResponse = new ApiResponse(this.request, ApiFailure.fromException(new OperationCanceledException()));

            } else {
                // Blocks the current thread until the response headers arrive.
                this.httpResponse = this.call.execute();

                // The stream is not read here. ApiResponse consumes it, so the response must stay
                // open until onFinished closes it.
                final InputStream is = this.httpResponse.body().byteStream();
                final long endNet = System.currentTimeMillis();

                // Time from sending the request until execute returned, as OkHttp records it.
                this.request.connectionTimeMs = (endNet - this.httpResponse.sentRequestAtMillis());

                // Wall time since startMill, which includes the link fetch for uploads.
                apiResponse = new ApiResponse(this.request, this.httpResponse.code(), (System.currentTimeMillis() - startMill), is);
            }

        } catch (Throwable t) {
            // Any Throwable, including runtime errors, is logged and wrapped into a code -1
            // failure, so doRequest never throws.
            CrashReporter.logException(t);
            // new Exception(t) takes t.toString() as its message, so the failure text includes the
            // original class name.
            apiResponse = new ApiResponse(this.request, ApiFailure.fromException(new Exception(t)));
        }

        return apiResponse;
    }

    @Override
    public void cancel() {
        // After the base class has run, the in-flight call is aborted and the response released.
        super.cancel();

        if(this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
            // Clearing the reference means a second cancel does not touch the old call.
            this.call = null;
        }

        // close response
        onFinished();
    }

    @Override
    public void onFinished() {
        // Closing the response returns its connection to the pool. Errors while closing are
        // logged, not thrown.
        try {
            if(this.httpResponse != null) {
                this.httpResponse.close();
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    // HELPER METHODS

    public static RequestBody buildFormBody(Object... values) {

        // Pairs are read as (key, value), and a pair whose key or value is null is skipped. A
        // Collection value repeats the key once for each element. For example ("tag", [a, b],
        // "id", 5) gives tag=a&tag=b&id=5, and a trailing key with no value is ignored.
        FormBody.Builder builder = new FormBody.Builder();

        for (int i = 0; i < values.length; i++) {
            // odd indexes hold the values, the index before each holds its key
            if (i % 2 > 0 && values[i] != null && values[i-1] != null) {
                String key = values[i-1].toString();
                Object value = values[i];
                if (value instanceof Collection) {
                    for (Object entry : (Collection) value) {
                        builder.add(key, entry.toString());
                    }

                } else {
                    builder.add(key, value.toString());
                }
            }
        }

        return builder.build();
    }
}
