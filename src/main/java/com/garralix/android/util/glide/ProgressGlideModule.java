/*
 * Plugs a progress-reporting OkHttp client into Glide. registerComponents copies the shared
 * client's settings and adds an interceptor that wraps each response body in ProgressResponseBody.
 * It then replaces Glide's GlideUrl loader with one built on that client. The wrapped body's
 * callback forwards byte counts, keyed by request URL, to ProgressRegistry, which hands them to
 * every registered listener.
 */
package com.garralix.android.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressResponseBody;
import com.garralix.android.http.helper.okhttp.OkHttpRequest;

import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Glide's set-up from the manifest: pictures are fetched through a client derived from the app's
 * shared OkHttp client, and each response body reports the bytes read for its URL to
 * ProgressRegistry.
 */
public class ProgressGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = OkHttpRequest.getClient().newBuilder().addInterceptor(chain -> {
            // The URL is captured before proceeding, so every progress report from this body
            // carries the URL Glide asked for.
            final String url = chain.request().url().toString();
            Response response = chain.proceed(chain.request());
            return response.newBuilder().body(new ProgressResponseBody(response.body(), new ProgressCallback() {
                @Override
                public void onProgress(long progress, long total) {
                    // done is true once bytes read equal the total; for example, a 2048-byte body
                    // reports done only at 2048 of 2048.
                    ProgressRegistry.onProgress(url, progress, total, progress == total);
                }

                @Override
                public void onPercent(int percent) {
                }
            })).build();
        }).build();
        // Replacing the GlideUrl-to-InputStream loader routes every URL image load through the
        // interceptor above.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
