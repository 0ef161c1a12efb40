package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.fragments.SignupSplashFragment;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign in with Facebook or Google: the sign-up page's buttons open the provider's sign-in,
 * whose result comes back to the app as a phone hands it over. A Google account no member has
 * goes on to the register form and becomes a member; a linked account signs its member in.
 */
public class SocialSignInTest extends AppTestBase {

    /** Taps Google on the sign-up page and returns the account Google's picker hands back. */
    private OnboardingSignupActivity signInWithGoogle(String idToken) throws Exception {
        SignupSplashFragment page = SignUpTest.openSignupPage();
        page.getView().findViewById(R.id.btn_google).performClick();
        ShadowActivity signup = Shadows.shadowOf(page.getActivity());
        Intent picker = signup.getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.getAction());
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-1").put("tokenId", idToken)
                .put("expirationTime", "4102444800").put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", "g-1").toString());
        signup.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        return (OnboardingSignupActivity) page.getActivity();
    }

    @Test
    public void newGoogleAccountSignsUpThenSignsIn() throws Exception {
        OnboardingSignupActivity signup = signInWithGoogle("google-id-token-lena");
        // no member has this account: the register form opens and asks for what the account lacks
        assertTrue(waitFor(() -> signup.findViewById(R.id.tf_name) != null && texts(signup).contains("Please enter your name")));
        ((EditText) signup.findViewById(R.id.tf_name)).setText("Lena Berg");
        ((EditText) signup.findViewById(R.id.tf_username)).setText("lena");
        ((EditText) signup.findViewById(R.id.tf_email)).setText("lena@example.org");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(signup::isFinishing));
        Model.User lena = server.getStore().findUser("lena@example.org");
        assertNotNull(lena);
        assertEquals(lena.id, SessionManager.getInstance().getUser().optLong("id"));

        // signed out, the same Google account signs her in
        SessionManager.getInstance().logout(signup);
        OnboardingSignupActivity again = signInWithGoogle("google-id-token-lena");
        assertTrue(waitFor(again::isFinishing));
        assertEquals(lena.id, SessionManager.getInstance().getUser().optLong("id"));
    }

    @Test
    public void linkedFacebookAccountSignsIn() throws Exception {
        // a member who signed up with Facebook
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/user/signup-android.json").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("name=Kai+Ito&username=kai&email=kai%40example.org&facebookAccessToken=fb-token-kai".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());

        SignupSplashFragment page = SignUpTest.openSignupPage();
        page.getView().findViewById(R.id.btn_facebook).performClick();
        ShadowActivity signup = Shadows.shadowOf(page.getActivity());
        Intent login = signup.getNextStartedActivityForResult().intent;
        // Facebook's login screen answers with a token for the request it was given
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-kai", FacebookSdk.getApplicationId(), "fb-kai", Arrays.asList("email", "public_profile"),
                null, AccessTokenSource.WEB_VIEW, new Date(4102444800000L), new Date(), new Date(4102444800000L));
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Parcelable answer = ReflectionHelpers.callStaticMethod(result, "createTokenResult",
                ClassParameter.from(Class.forName("com.facebook.login.LoginClient$Request"), request), ClassParameter.from(AccessToken.class, token));
        signup.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", answer));

        assertTrue(waitFor(page.getActivity()::isFinishing));
        assertEquals("kai", SessionManager.getInstance().getUser().optString("username"));
    }
}
