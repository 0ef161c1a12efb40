/*
 * Mutable holder for one image load: download future, file, URL, cache key, target image view and
 * user JSON.
 */
package com.garralix.android.views;

import com.garralix.android.views.components.CustomImageView;

import java.io.File;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class ImageLoadState {

	public Future<File> download;
	public File file;
	public String url;
	public String cacheKey;
	public CustomImageView image;
	public JSONObject user;
}
