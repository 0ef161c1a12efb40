/*
 * Resolves string resources through an application context kept in a static field, optionally for
 * a given locale. init must run before the getters. Without it appContext is null, and the
 * resulting exception is caught and logged, and an empty string is returned. getLocalizedString
 * builds a Resources for the locale through a configuration context and caches it in a map. Below
 * API 17, or for a null locale, it falls back to getString.
 */
package com.garralix.android.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.garralix.android.common.i18n.CraftLocale;

import java.util.HashMap;
import java.util.Map;

public class StringResources {
    private static Context appContext;
    private static Map<String, Resources> resourcesCache = new HashMap<>();

    /**
     * Only the first call stores anything; later calls with another context are ignored.
     */
    public static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static String getString(int id, Object... formatArgs) {
        try {
            // A null or empty argument array uses the unformatted overload, so a string with
            // format placeholders is returned as written.
            if (formatArgs != null && formatArgs.length >= 1) {
                return appContext.getString(id, formatArgs);
            }
            return appContext.getString(id);
        } catch (Exception ex) {
            Log.e("craft", "error loading " + id, ex);
        }
        return "";
    }

    public static String getLocalizedString(CraftLocale locale, int id, Object... formatArgs) {
        String resultString;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && locale != null) {
                Resources localizedResources = resourcesCache.get(locale.getLanguageTag());

                if (localizedResources == null) {
                    // Copies the current configuration so that only the locale differs; the app's
                    // own configuration is left as it was.
                    Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
                    configuration.setLocale(locale.getLocale());
                    localizedResources = appContext.createConfigurationContext(configuration).getResources();
                    resourcesCache.put(locale.toString(), localizedResources);
                }

                if (formatArgs == null || formatArgs.length < 1) {
                    resultString = localizedResources.getString(id);
                } else {
                    resultString = localizedResources.getString(id, formatArgs);
                }
            } else {
                resultString = getString(id, formatArgs);
            }
        } catch (Exception ex) {
            Log.e("craft", "error loading " + id, ex);
            resultString = "";
        }

        return resultString;
    }
}
