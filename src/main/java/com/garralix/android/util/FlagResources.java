/*
 * Maps a country code to a flag drawable resource id through CraftLocale and keeps found ids in a
 * static map. It returns 0 and logs when the code is null or no locale matches.
 */
package com.garralix.android.util;

import com.garralix.android.common.i18n.CraftLocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FlagResources {
    private static Map<String, Integer> flagCache = new HashMap<>();

    public static int getFlagResource(String countryCode) {
        int flagRes = 0;

        if (countryCode != null) {
            // The lookup uses the lower-cased code, but the put below stores the code as given. A
            // mixed-case code therefore gets a cache hit only if it is already lower case.
            Integer resource = flagCache.get(countryCode.toLowerCase());

            if (resource == null) {
                CraftLocale locale = CraftLocale.forCountry(countryCode);
                if (locale != null) {
                    flagCache.put(countryCode, locale.flagRes);
                    resource = locale.flagRes;
                }
            }

            if (resource == null) {
                CrashReporter.log("couldn't find flag resource for country " + countryCode);
            }
            else {
                flagRes = resource;
            }
        }

        return flagRes;
    }

    /**
     * Takes the locale's country part, which for a locale with no region is an empty code.
     */
    public static int getFlagResource(Locale locale) {
        return getFlagResource(locale.getCountry());
    }
}
