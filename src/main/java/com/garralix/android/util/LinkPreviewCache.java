/*
 * Serves link preview JSON by link id, answering from a process-wide in-memory map when it can and
 * otherwise fetching it from the preview endpoint and storing the result. Callers get the preview,
 * whether to open it, and any failure through one callback. Failures are never stored, so a later
 * call for the same id tries the request again.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Caches link preview data for external links by their id.
 */
public class LinkPreviewCache {

	/* ------------------------------------------------------------- *
	 * Static Interface
	 * ------------------------------------------------------------- */

	public interface PreviewCallback {
		public void onResult(JSONObject result, boolean shouldOpenPreview, ApiFailure error);
	}

	/* ------------------------------------------------------------- *
	 * Static Fields
	 * ------------------------------------------------------------- */

	private static final HashMap<String, JSONObject> previewCache = new HashMap<String, JSONObject>();

	/* ------------------------------------------------------------- *
	 * Static Methods
	 * ------------------------------------------------------------- */

	/**
	 * Fetches the link preview either locally from cache, or from the API, then returns it in the callback.
	 */
	public static void fetchLinkPreview(final String key, final PreviewCallback callback) {
		// A hit answers synchronously, before this method returns; a miss answers later from the
		// request callback.
		JSONObject preview = previewCache.get(key);

		if(preview != null) {
			if(callback != null) {
				// The flag written into the preview when it was fetched is reused here, and a
				// cached preview lacking it counts as true.
				callback.onResult(preview, preview.optBoolean("shouldOpenPreview", true), null);
			}
		} else {
			ApiHelper.getUnsecured("/api/attachment/external/link/preview.json", "id", key).enqueue(new ContextApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					boolean shouldOpenPreview = false;

					try {
						JSONObject preview = null;

						JSONObject extras = response.getExtras();

						if(extras != null) {
							preview = extras.optJSONObject("jresult");

							if(preview == null) {
								preview = new JSONObject();
							}

							// A preview whose id is missing or empty takes the requested key, so
							// it carries the id it was asked for.
							String id = preview.optString("id", "");

							if(TextUtils.isEmpty(id)) {
								preview.put("id", key);
							}

							// Here a missing flag means false, and it is written into the preview
							// so that later cache hits return the same value.
							shouldOpenPreview = extras.optBoolean("shouldOpenPreview", false);
							preview.put("shouldOpenPreview", shouldOpenPreview);
							preview.put("externalLink", response.getResult());
						}

						// When extras are absent, preview is still null here, so null is stored
						// and passed on; the next lookup then misses and fetches again.
						previewCache.put(key, preview);

						if(callback != null) {
							callback.onResult(preview, shouldOpenPreview, null);
						}
					}
					catch(Exception ex) {
						CrashReporter.logException(ex);

						if(callback != null) {
							// After a failure inside this block nothing has been cached, and the
							// flag is reported as true.
							callback.onResult(null, true, ApiFailure.fromException(ex));
						}
					}
				}

				@Override
				public void onError(ApiResponse response) {
					if(callback != null) {
						callback.onResult(null, true, response.getFailure());
					}
				}
			});
		}
	}
}
