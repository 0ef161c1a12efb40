/*
 * Describes a single API request: method, path, alternating params, headers, an optional upload
 * file, progress hooks, a cache key and a cancel flag. A relative path gets session and locale
 * headers and a URL built lazily from the host rules. An absolute URL is used as given. getUrl,
 * getUrlWithParams and getParamMap compute their results once and then reuse them.
 */
package com.garralix.android.http.helper;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.ProgressCallback;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ApiRequest {
    public long connectionTimeMs;
    public String tag;
    public Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Set by ApiCall after a network fetch. It is separate from noCache, which holds the
     * constructor's skipCache argument.
     */
    boolean skipCache;
    long startTime = System.currentTimeMillis();
    public ApiHelper.Method method;
    public String path;
    /**
     * Holds the absolute path given to the constructor, a value from setFullUrl, or the URL that
     * buildUrl produces on the first getUrl.
     */
    String fullUrl;
    String cacheKey;
    public boolean noCache;
    /**
     * cachedUrl and cachedParams are computed once, so later changes to path, params or fullUrl do
     * not show up in them.
     */
    String cachedUrl;
    Map<String, String> cachedParams;
    public ProgressCallback progressCallback;

    public ApiRequest(ApiHelper.Method method, String path, Pair<String, File> file,
                      ProgressListener listener, boolean secure, boolean skipCache,
                      String cacheKey, Object... params) {
        this(method, path, file, listener, secure, skipCache, cacheKey, null, params);
    }

    public ApiRequest(ApiHelper.Method method, String path, Pair<String, File> file,
                      ProgressListener listener, boolean secure, boolean skipCache,
                      String cacheKey, ProgressCallback callback, Object... params) {
        this.method = method;
        this.path = path;
        // Only an exact match of the media upload path marks the request as an upload.
        isUpload = "/api/secure/upload/media.json".equals(path);

        // A null or empty path also takes this branch. The session token and both locale headers
        // are added only for paths that do not start with http.
        if (TextUtils.isEmpty(path) || !(path.startsWith("http") || path.startsWith("https"))) {
            final String token = SessionManager.getInstance().getToken();
            if (token != null) {
                putHeader("Authorization", "Token " + token);
            }

            final Locale locale = Locale.getDefault();
            if (locale != null) {
                putHeader("X-Device-Locale", CraftLocale.toLanguageTag(locale));
            }

            final String locales = SessionManager.getInstance().getLocaleList();
            if (locales != null) {
                putHeader("X-User-Locales", locales);
            }
        } else {
            // absolute urls are used as they are
            fullUrl = path;
        }

        this.progressCallback = callback;
        this.file = file;
        this.listener = listener;
        this.secure = secure;
        this.noCache = skipCache;
        this.params = params;
        this.cacheKey = cacheKey;
        // The platform's http.agent property, when set, becomes the User-Agent header.
        String userAgent = System.getProperty("http.agent");
        if (userAgent != null) {
            putHeader("User-Agent", userAgent);
        }
        // These two headers are added to every request, relative or absolute.
        putHeader("av", Integer.toString(1000687));
        putHeader("X-Vertical", "cooking");
    }

    /**
     * Headers keep insertion order; putting an existing name replaces its value in place.
     */
    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Builds the URL from path and secure on first use and caches it in fullUrl.
     */
    public String getUrl() {
        if (fullUrl == null) {
            fullUrl = buildUrl(path, secure);
        }
        return fullUrl;
    }

    /**
     * The separator depends on the URL. With no '?', one is appended, so "/a" becomes "/a?"
     * followed by the query. With a query already present, '&' is added, and a URL ending in '?'
     * gets nothing before the query.
     */
    public String getUrlWithParams() {
        if (cachedUrl == null) {
            StringBuilder builder = new StringBuilder(getUrl());
            int p;
            if ((p = builder.indexOf("?")) < 0) {
                builder.append("?");
            } else if (p != builder.length() - 1) {
                builder.append("&");
            }
            StringUtils.appendQuery(builder, params);
            cachedUrl = builder.toString();
        }
        return cachedUrl;
    }

    /**
     * Builds the url for a request
     */
    public static String buildUrl(String path, boolean secure) {
        // secure takes precedence over the test-account check. Every branch goes through host, so
        // the garralix.server property replaces the host in all three.
        return secure ? host("https://site.example") + path :
                SessionManager.getInstance().isTestAccount() ?
                        host("http://api-alpha.site.example") + path : host("https://api.site.example") + path;
    }

    /**
     * The server for a host the code names: the system property "garralix.server" (e.g.
     * http://127.0.0.1:8080) when set, for runs and tests against a local server, else the host.
     */
    public static String host(String defaultHost) {
        return System.getProperty("garralix.server", defaultHost);
    }

    public ApiRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Built once from params with toParams; ApiCall reads the timeout parameter from this map.
     */
    public Map<String, String> getParamMap() {
        if (cachedParams == null) {
            cachedParams = ApiHelper.toParams(params);
        }
        return cachedParams;
    }

    /**
     * Only sets the flag. ApiResponse checks it while reading the body and in validate.
     */
    public void cancel() {
        cancelled = true;
    }

    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }

    /**
     * Default retry count, which uploadMedia replaces.
     */
    public int maxRetries = 2;
    public Pair<String, File> file;
    public ProgressListener listener;
    public boolean cancelled = false;
    public boolean isUpload = false;
    public boolean secure;
    public Object[] params;
}
