/*
 * Uses the platform input method service to show, toggle and hide the soft keyboard, and to report
 * which keyboard locales the user has enabled. getEnabledLocales is the single source for all
 * locale queries. The language and tag helpers post-process its ordered, duplicate-free set.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.garralix.android.common.i18n.CraftLocale;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class KeyboardUtils {

    //show input
    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager inputManager = getInputMethodManager(context);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        // For an activity, the window's soft input state is also set to visible.
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    //toggle input
    public static void toggleKeyboard(Context context) {
        // Unlike the other helpers, this one has no null check, so context must be non-null.
        InputMethodManager inputManager = getInputMethodManager(context);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //hide input
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = getInputMethodManager(view.getContext());
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //hide input
    public static void hideKeyboardFor(Activity activity) {
        if (activity == null) {
            return;
        }
        // Hides the keyboard for whichever view has focus. With no focused view, hideKeyboard
        // returns without acting.
        hideKeyboard(activity.getWindow().getCurrentFocus());
    }

    //get InputMethodManager
    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Walks each enabled input method and its enabled subtypes, including implicitly enabled ones,
     * and keeps the locale string of every "keyboard" mode subtype. The LinkedHashSet drops
     * duplicates across input methods while keeping first-seen order.
     */
    public static Set<String> getEnabledLocales(Context context) {
        Set<String> result = new LinkedHashSet<>();
        InputMethodManager imeManager = getInputMethodManager(context);
        List<InputMethodInfo> inputList = imeManager.getEnabledInputMethodList();
        for (InputMethodInfo input : inputList) {

            List<InputMethodSubtype> inputSubtypeList = imeManager.getEnabledInputMethodSubtypeList(input, true);
            for (InputMethodSubtype inputSubtype : inputSubtypeList) {
                String mode = inputSubtype.getMode();
                if (mode.equals("keyboard")) {
                    // A failure while reading one subtype is logged and skipped, so the remaining
                    // subtypes are still collected.
                    try {
                        String locale = inputSubtype.getLocale();
                        if (locale != null) {
                            Logger.log("Keyboard input: " + locale);
                            result.add(locale);
                        }
                    } catch (Exception ex) {
                        Logger.log("Error converting locale string", ex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reduces each locale to the part before the first underscore. "en_US" and "en_GB" both become
     * "en" and collapse into one entry, while "de" stays "de".
     */
    public static Set<String> getEnabledLanguages(Context context) {
        Set<String> result = new LinkedHashSet<>();
        Set<String> locales = getEnabledLocales(context);
        for (String locale : locales) {
            String lang = locale;
            if (lang.indexOf("_") != -1) {
                lang = lang.split("_")[0];
            }
            result.add(lang);
        }
        return result;
    }

    public static Set<CraftLocale> getEnabledLanguageTags(Context context) {
        Set<CraftLocale> result = new LinkedHashSet<>();
        Set<String> locales = getEnabledLocales(context);
        for (String locale : locales) {
            if (locale == null) {
                continue;
            }
            Logger.log("Keyboard input: " + locale);
            String tag = locale;
            // A bare language is doubled into a region, so "de" gives "de-DE". Otherwise
            // underscores become hyphens, so "en_US" gives "en-US".
            if (locale.indexOf("_") == -1) {
                tag = String.format(Locale.ROOT, "%s-%s", locale, locale.toUpperCase(Locale.ROOT));
            } else {
                tag = tag.replace("_","-");
            }
            CraftLocale craftLocale = CraftLocale.forLanguageTag(tag);
            // Tags that CraftLocale cannot resolve, or that yield no Locale, are left out.
            if(craftLocale != null && craftLocale.getLocale() != null) {
                result.add(craftLocale);
            }
        }
        return result;
    }

}
