/*
 * Wraps API errors in one value holding a numeric code, a display message, a reason and an
 * optional cause. The static factories build it from a JSON error body, a plain message, an
 * exception or an HTTP status. Each factory except fromCode returns null for null input. Whenever
 * a readable message is missing, they fall back to one shared localized "unknown error" string
 * that is loaded lazily.
 */
package com.garralix.android.http.helper;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;

import org.json.JSONObject;

public class ApiFailure {

    /**
     * Cache for the localized unknown-error text. getUnknownErrorMessage fills it on first use and
     * returns the cached value after that.
     */
    public static String unknownErrorMessage = null;

	public int code;
	public String message;
	public String reason;
    public Throwable cause;

    public ApiFailure(int code, String message, String reason) {
        this.code = code;
        this.message = message;
        this.reason = reason;
    }

	public static ApiFailure fromJson(JSONObject json) {
		ApiFailure failure = null;
		if (json != null) {
			// Android's optString returns an empty string when "message" is absent, so the empty
			// check below is what catches a missing message.
			String errorMessage = json.optString("message");
			
			if (errorMessage == null || (errorMessage != null && TextUtils.isEmpty(errorMessage))) {
				errorMessage = getUnknownErrorMessage();
			}
			
			// optInt yields 0 when "code" is absent. Only this factory takes the code from the
			// input; the other factories set -1.
			int code = json.optInt("code");
			
			failure = new ApiFailure(code, errorMessage, errorMessage);
		}
		
		return failure;
	}
	
	public static ApiFailure fromMessage(String message) {
		ApiFailure failure = null;
		if (message != null)
			failure = new ApiFailure(-1, message, message);
		return failure;
	}
	
	public static ApiFailure fromException(Exception e) {
		ApiFailure failure = null;
		if (e != null) {
			// The exception is kept as the cause so callers can reach the original stack trace,
			// not only its text.
			failure = new ApiFailure(-1, e.getLocalizedMessage(), e.getLocalizedMessage());
			failure.setCause(e);
		}
		return failure;
	}

	public static ApiFailure fromCode(int statusCode) {
		// Only the message carries the status, e.g. 503 gives "<unknown text> (503)"; the reason
		// keeps the bare text and the code stays -1.
		return new ApiFailure(-1, getUnknownErrorMessage() + " (" + statusCode + ")", getUnknownErrorMessage());
	}

	public static String getUnknownErrorMessage() {
        if (unknownErrorMessage == null)
            unknownErrorMessage = CraftApplication.getInstance().getApplicationContext().getResources().getString(R.string.unknown_api_error);
		return unknownErrorMessage;
	}

	@Override
	public String toString() {
        return "Failure. code: " + code + " | message: " + message + " | reason: " + reason;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return this.cause;
    }

}
