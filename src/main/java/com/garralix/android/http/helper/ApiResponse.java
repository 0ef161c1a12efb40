/*
 * Holds one response: its status code, body stream and failure. The body is read lazily and at
 * most once: getBytes drains the stream into memory and closes it, and getText decodes those bytes
 * as UTF-8. getJson parses the text and runs validate, which sets the failure from the status code
 * or the JSON. parseStream is the streaming alternative that parses straight from a reader and
 * validates the same way. The second constructor makes a body-less response with status -1.
 */
package com.garralix.android.http.helper;

import com.garralix.android.common.JsonReader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
    private ApiFailure failure;
    private InputStream stream;
    private Reader reader;
    private String bodyText;
    private byte[] bodyBytes;
    /**
     * An estimate taken from available() at construction.
     */
    long availableBytes;
    ApiRequest request;
    /**
     * Set by the creator; for a cache hit it is the time taken to read the cache file.
     */
    public long requestTimeMs;
    private JSONObject json;
    public int statusCode = 0;
    /**
     * Time from the start of getBytes to the first chunk read, set once while it is still zero.
     */
    public long elapsedMs;

    public ApiResponse(ApiRequest request, int statusCode, long time, InputStream in) {
        this.request = request;
        this.statusCode = statusCode;
        this.requestTimeMs = time;
        this.stream = in;
        // Any exception from available(), including one from a null stream, is swallowed and
        // leaves the count at 0.
        try {
            availableBytes = in.available();
        } catch (Exception e) {
        }
    }

    /**
     * No stream is kept, so getBytes returns null and getText falls back to its generic failure
     * body.
     */
    public ApiResponse(ApiRequest request, ApiFailure failure) {
        statusCode = -1;
        this.failure = failure;
        this.request = request;
    }

    public ApiRequest getRequest() {
        return request;
    }

    public InputStream getStream() {
        return stream;
    }

    /**
     * Text that is already decoded is served from a fresh StringReader. Otherwise, one UTF-8
     * reader over the stream is created and returned on every call, so it can be consumed only
     * once.
     */
    public Reader getReader() {
        final Reader r;
        if (bodyText != null) {
            r = new StringReader(bodyText);
        } else {
            if (reader == null) {
                try {
                    reader = new InputStreamReader(stream, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    reader = new InputStreamReader(stream);
                }
            }
            r = reader;
        }
        return r;
    }

    /**
     * Reads in 128-byte chunks and keeps the result, so later calls return the same array without
     * touching the stream. If the request is cancelled mid-read, everything read so far is dropped
     * and the body becomes an empty array. On a read error, the exception is logged and bodyBytes
     * stays null. The stream is closed in every case.
     */
    public byte[] getBytes() {
        if (bodyBytes == null && stream != null) {
            long time = System.currentTimeMillis();
            byte[] buffer = new byte[128];
            int bytesRead;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                while (-1 != (bytesRead = stream.read(buffer))) {
                    if (elapsedMs == 0) {
                        elapsedMs = System.currentTimeMillis() - time;
                    }
                    if (request.cancelled) {
                        // a cancelled request drops what was read and stops reading
                        outStream.close();
                        outStream = new ByteArrayOutputStream();
                        break;
                    } else {
                        outStream.write(buffer, 0, bytesRead);
                    }
                }
                bodyBytes = outStream.toByteArray();

                outStream.close();
            } catch (Exception e) {
                CrashReporter.logException(e);
            } finally {
                try {
                    closeStream();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }
        return bodyBytes;
    }

    /**
     * Decodes once. Any failure, including a null body from getBytes, replaces the text with a
     * fixed failure JSON with code 509.
     */
    public String getText() {
        if (bodyText == null) {
            try {
                bodyText = new String(getBytes(), "utf-8");
            } catch (Exception e) {
                // fall back to a generic connection failure body
                bodyText = "{\"failure\": {\"code\": 509, \"message\":\"Couldn't connect to servers. Please, try again later\"}, \"success\": false}";
            }

        }

        return bodyText;
    }

    /**
     * Blank text leaves json null, and parse errors are swallowed. Because parsing and validate
     * sit inside the null check, both run again on each call while json stays null.
     */
    public JSONObject getJson() {
        if (json == null) {
            try {
                final String text = getText();
                if (text != null && text.length() > 0) {
                    json = new JSONObject(text);
                }
            } catch (Exception e) {
            }
            validate();
        }
        return json;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ApiFailure getFailure() {
        return failure;
    }

    public void setFailure(ApiFailure f) {
        this.failure = f;
    }

    public JSONObject getExtras() {
        return getJson() != null ? getJson().optJSONObject("extras") : null;
    }

    public JSONObject getResult() {
        return getJson() != null ? getJson().optJSONObject("result") : null;
    }

    public JSONArray getResultArray() {
        return getJson() != null ? getJson().optJSONArray("result") : null;
    }

    /**
     * type selects the parser: 5 for sectioned, 4 for list and 6 for extras. Any other value
     * leaves json as it was before validate runs. The wrapper forwards each event only when the
     * given callback is not null.
     */
    public JSONObject parseStream(JsonReader reader, int type, final JsonUtils.ParseCallback callback) {
        JsonUtils.ParseCallback cb = new JsonUtils.ParseCallback() {
            @Override
            public void onListStart(String resultType) {
                if (callback != null) {
                    callback.onListStart(resultType);
                }
            }

            @Override
            public void onExtras(JSONObject extras) {
                if (callback != null) {
                    callback.onExtras(extras);
                }
            }

            @Override
            public void onItem(JSONObject obj) {
                if (callback != null) {
                    callback.onItem(obj);
                }
            }

            @Override
            public void onArrayParsed(JSONArray result) {
                if (callback != null) {
                    callback.onArrayParsed(result);
                }
            }

            @Override
            public void onComplete(JSONObject result) {
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        };

        if (type == 5) {
            json = JsonUtils.parseSectionedResult(reader, cb);
        } else if (type == 4) {
            json = JsonUtils.parseListResult(reader, cb);
        } else if (type == 6) {
            json = JsonUtils.parseExtrasResult(reader, cb);
        }

        validate();

        return json;
    }

    /**
     * Worked cases: status 200 with "success" false takes its failure from the "failure" object.
     * Status 200 with no JSON and no decoded text becomes 412, as after a parseStream that
     * produced nothing. Any other status, or a cancelled request, becomes
     * ApiFailure.fromCode(statusCode), for example 503. A successful 200 body leaves any existing
     * failure unchanged.
     */
    private void validate() {
        if (statusCode == 200 && !request.cancelled) {
            if (json != null && !json.optBoolean("success")) {
                failure = ApiFailure.fromJson(json.optJSONObject("failure"));
            } else if (json == null && bodyText == null) {
                failure = ApiFailure.fromCode(412);
            }
        } else {
            failure = ApiFailure.fromCode(statusCode);
        }
    }

    /**
     * The close runs on a new thread so the caller does not wait for it; close errors are only
     * logged.
     */
    public void closeStream() {
        final InputStream input = this.stream;
        if (input != null) {
            new Thread(() -> {
                try {
                    input.close();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }).start();
        }
    }
}
