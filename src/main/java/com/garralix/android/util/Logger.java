package com.garralix.android.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug logging to Logcat under one tag, and the debug switches the code reads. Every switch is
 * off in this build, so the debug-only paths (request recording, cache bypass, skipped
 * onboarding) stay closed. Errors passed to logError or logException also go to CrashReporter.
 */
public class Logger {
    public static final String logTag = "craft";
    public static final String tag = logTag;

    /** Debug build: records API requests, shows debug screens and extra checks. */
    public static final boolean DEBUG = false;
    public static final boolean enabled = DEBUG;
    public static final boolean isDebug = DEBUG;
    public static final boolean debugEnabled = DEBUG;
    /** Skips onboarding and purchase screens while developing. */
    public static final boolean debugMode = DEBUG;
    public static final boolean verboseLogging = DEBUG;

    /** Feed adapters neither read nor write their disk cache. */
    public static final boolean cacheDisabled = false;
    /** Drops the followings section from the home feed. */
    public static final boolean hideFollowings = false;
    /** Holds the home feed still: no rebinding or refresh on resume. */
    public static final boolean isPaused = false;
    /** Set when the home screen must recheck the session on its next resume; cleared there. */
    public static boolean refreshOnResume = false;

    /** Texts listed by the debug API calls screen. */
    public static final List<String> descriptions = new ArrayList<>();

    public static void log(String message) {
        Log.d(logTag, String.valueOf(message));
    }

    public static void log(String message, Throwable error) {
        Log.d(logTag, String.valueOf(message), error);
    }

    public static void log(Throwable error) {
        Log.d(logTag, String.valueOf(error), error);
    }

    public static void debug(String message) {
        if (DEBUG) {
            Log.d(logTag, String.valueOf(message));
        }
    }

    public static void error(String message, Throwable error) {
        Log.e(logTag, String.valueOf(message), error);
    }

    public static void logError(Throwable error) {
        logException(error);
    }

    public static void logError(String message, Throwable error) {
        logException(message, error);
    }

    public static void logException(Throwable error) {
        Log.e(logTag, String.valueOf(error), error);
        CrashReporter.logException(error);
    }

    public static void logException(String message, Throwable error) {
        Log.e(logTag, String.valueOf(message), error);
        CrashReporter.log(message);
        CrashReporter.logException(error);
    }
}
