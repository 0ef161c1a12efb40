/*
 * Sends the given credentials to the login endpoint. On success it stores the returned user and
 * token in the session, shows a completion toast and notifies the callback. On failure only the
 * callback hears of it, and the session is left as it was.
 */
package com.garralix.android.util;

import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;

import org.json.JSONObject;

/**
 * Manages the login API request for session.
 */
public class LoginHelper {

	/* ------------------------------------------------------------- *
	 * Static Methods
	 * ------------------------------------------------------------- */

	/**
	 * Logs the user in with the given username and password.
	 */
	public static void login(String username, String password, final LoginCallback callback) {
		// Username and password are sent as request parameters through the unsecured GET helper.
		ApiHelper.getUnsecured("/api/user/login-android.json",
				"usernameOrEmail", username,
				"password", password
		).enqueue(new ApiCallback() {
			@Override
			public void onStart(ApiRequest request) {}

			@Override
			public void onSuccess(ApiResponse response) {
				JSONObject result = response.getResult();
				JSONObject user = result.optJSONObject("user");
				JSONObject authToken = result.optJSONObject("authToken");

				// The session is saved before the toast and the callback, so onLoginSuccess
				// already sees it; a user or authToken missing from the result reaches saveSession
				// as null.
				SessionManager.getInstance().saveSession(user, authToken);

				Toast.makeText(CraftApplication.getInstance(), StringResources.getString(R.string.login_completed), Toast.LENGTH_LONG).show();

				if(callback != null) {
					callback.onLoginSuccess(user, authToken);
				}
			}

			@Override
			public void onError(ApiResponse response) {
				if(callback != null) {
					callback.onLoginError(response.getFailure());
				}
			}
		});
	}

	/* ------------------------------------------------------------- *
	 * Static Interface
	 * ------------------------------------------------------------- */

	/**
	 * Callback for listening to login success or failure.
	 */
	public interface LoginCallback {

		/**
		 * Receives the same objects that were just saved into the session.
		 */
		public void onLoginSuccess(JSONObject user, JSONObject authToken);

		/**
		 * Receives the failure taken from the error response; no session was saved.
		 */
		public void onLoginError(ApiFailure failure);
	}
}
