package com.garralix.android;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.birbit.android.jobqueue.JobManager;
import com.bumptech.glide.Glide;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs each test against a fresh stub API server on 127.0.0.1, which the app reaches through the
 * "garralix.server" setting, and offers the few steps the tests share: sign in as a user the
 * server knows, let the main looper run until a condition holds, read the texts a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.startForApp(0);
    }

    @After
    public void stopServer() throws InterruptedException {
        // screens left open are left, as a phone does: their pending timers (the editor's autosave) would save in the next test
        for (Activity open : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(open);
        }
        server.stop();
        // Glide's loads still running would hand their pictures to this test's views during the next test's start
        Glide.tearDown();
        // the app's job queue outlives the test: jobs left in it would run against the next test's server
        JobManager jobs = ((CraftApplication) RuntimeEnvironment.getApplication()).getJobQueue();
        Thread stopping = new Thread(jobs::stopAndWaitUntilConsumersAreFinished);
        stopping.start();
        stopping.join(10_000);
    }

    /** Saves a session for a seeded user, as log-in does. */
    protected JSONObject signIn(String username) throws Exception {
        JSONObject session = server.signIn(username);
        SessionManager.getInstance().saveSession(session.getJSONObject("user"), session.getJSONObject("authToken"));
        return session;
    }

    /** Runs the main looper (and the time it posts ahead) until the condition holds, or 30 s of real time pass. */
    protected static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 30);
    }

    protected static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the app's services it asked to start, as a phone does; Robolectric only records them. */
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Asks the server directly, as a signed-out caller, and gives its whole answer. */
    protected JSONObject api(String path, String... params) throws Exception {
        return apiAs(null, path, params);
    }

    /** Posts a form to the server directly, as the member of a session token (seed.json's or signIn's). */
    protected JSONObject apiAs(String token, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path).openConnection();
        http.setDoOutput(true);
        if (token != null) {
            http.setRequestProperty("Authorization", "Token " + token);
        }
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(form.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
