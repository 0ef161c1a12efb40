package com.garralix.android.common;

import android.content.Context;
import android.graphics.Typeface;

import com.garralix.android.common.i18n.CraftLocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconFonts {
    private static Typeface iconTypeface;
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface localizedRoundedBoldTypeface;
    private static Typeface roundedBoldTypeface;
    private static Typeface roundedBoldTypefaceAlt;

    /**
     * Double-brace initialization makes an anonymous HashMap subclass. The map is public and can
     * be changed by callers, and an unknown name gives null. Several names map to the same
     * character, so either spelling shows the same glyph: fa-edit and fa-pencil, fa-times and
     * fa-close, fa-share and fa-share-alt, fa-time and fa-clock, fa-camera-add and fa-camera-plus,
     * fa-bars and fa-menu.
     */
    public static final Map<String, Character> iconCodes = new HashMap<String, Character>() {{
        put("fa-plus", '\uf278');
        put("fa-envelope", '\uf15a');
        put("fa-trash", '\uf154');
        put("fa-adjust", '\uf36e');
        put("fa-times", '\uf136');
        put("fa-check", '\uf26b');
        put("fa-arrow-left", '\uf2ea');
        put("fa-arrow-right", '\uf2ee');
        put("fa-sun-o", '\uf36d');
        put("fa-caret-up", '\uf2f8');
        put("fa-dot-circle-o", '\uf26e');
        put("fa-search", '\uf1c3');
        put("fa-edit", '\uf158');
        put("fa-pencil", '\uf158');
        put("fa-camera", '\uf28c');
        put("fa-camera-add", '\uf283');
        put("fa-plus-circle", '\uf276');
        put("fa-plus-circle-o", '\uf275');
        put("fa-cloud", '\uf21f');
        put("fa-image", '\uf17f');
        put("fa-home", '\uf175');
        put("fa-heart", '\uf15f');
        put("fa-heart-o", '\uf15e');
        put("fa-folder", '\uf228');
        put("fa-user", '\uf207');
        put("fa-close", '\uf136');
        put("fa-circle", '\uf26d');
        put("fa-circle-thin", '\uf26c');
        put("fa-paper-plane", '\uf194');
        put("fa-user-plus", '\uf1ff');
        put("fa-user-circle", '\uf205');
        put("fa-cog", '\uf1c6');
        put("fa-bars", '\uf197');
        put("fa-sort", '\uf30c');
        put("fa-exclamation-circle", '\uf1f1');
        put("fa-times-circle", '\uf135');
        put("fa-play-circle", '\uf3a9');
        put("fa-play", '\uf3aa');
        put("fa-video-camera", '\uf2e0');
        put("fa-volume-up", '\uf3bc');
        put("fa-volume-down", '\uf3b9');
        put("fa-volume-off", '\uf3bb');
        put("fa-comment", '\uf265');
        put("fa-comments", '\uf266');
        put("fa-share-alt", '\uf35b');
        put("fa-share", '\uf35b');
        put("fa-smile-o", '\uf214');
        put("fa-keyboard-o", '\uf2a4');
        put("fa-eye-slash", '\uf15b');
        put("fa-lock", '\uf191');
        put("fa-time", '\uf337');
        put("fa-clock", '\uf337');
        put("fa-camera-plus", '\uf283');
        put("fa-facebook-box", '\uf342');
        put("fa-google", '\uf34e');
        put("fa-external-content", '\uf1a3');
        put("fa-comment-more", '\uf260');
        put("fa-pin", '\uf1ab');
        put("fa-bookmark", '\uf11e');
        put("fa-bookmark-outline", '\uf11d');
        put("fa-group-work", '\uf3dc');
        put("fa-attachment", '\uf10e');
        put("fa-attachment-alt", '\uf10d');
        put("fa-flash", '\uf166');
        put("fa-flash-off", '\uf165');
        put("fa-flash-auto", '\uf164');
        put("fa-accounts-outline", '\uf20c');
        put("fa-thumb-up", '\uf1de');
        put("fa-translate", '\uf1e3');
        put("fa-filter-b-and-w", '\uf381');
        put("fa-movie", '\uf19e');
        put("fa-movie-alt", '\uf19d');
        put("fa-audio", '\uf10f');
        put("fa-pause", '\uf3a7');
        put("fa-pause-circle", '\uf3a6');
        put("fa-skip-previous", '\uf3b5');
        put("fa-skip-next", '\uf3b4');
        put("fa-mic", '\uf2ab');
        put("fa-replay", '\uf3b2');
        put("fa-zmdi-format-subject", '\uf24e');
        put("fa-zmdi-collection-video", '\uf151');
        put("fa-zmdi-fullscreen", '\uf16d');
        put("fa-more-vert", '\uf19b');
        put("fa-more", '\uf19c');
        put("fa-dot-circle", '\uf26f');
        put("fa-menu", '\uf197');
        put("fa-view-list", '\uf320');
        put("fa-view-stream", '\uf323');
        put("fa-view-agenda", '\uf316');
        put("fa-zmdi-apps", '\uf313');
        put("fa-chevron-down", '\uf2f9');
        put("fa-chevron-up", '\uf2fc');
        put("fa-stop", '\uf3b6');
        put("fa-instagram", '\uf34f');
        put("fa-youtube-play", '\uf408');
        put("fa-globe", '\uf173');
    }};

    /**
     * The typeface is loaded once from app assets and shared for the life of the process.
     */
    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialDesign.ttf");
            // The .otf asset is tried only when loading the .ttf returns null.
            if (iconTypeface == null) {
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialDesign.otf");
            }
        }
        return iconTypeface;
    }

    /**
     * The default typeface is the rounded bold one returned by getLocalizedRoundedBoldTypeface.
     */
    public static Typeface getDefaultTypeface(Context context) {
        return getLocalizedRoundedBoldTypeface(context);
    }

    /**
     * This method, getRoundedBoldLocalized and getRoundedBoldTypefaceAlt all load the same asset.
     * Each keeps its own field, so each creates its own Typeface instance on first use.
     */
    public static Typeface getLocalizedRoundedBoldTypeface(Context context) {
        @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
        CraftLocale locale = CraftLocale.forLocale(Locale.getDefault());
        // The same font is used for every locale.
        if (roundedBoldTypeface == null) {
            roundedBoldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return roundedBoldTypeface;
    }

    /**
     * The regular and bold faces are cached separately, each loaded on its first request.
     */
    public static Typeface getRegularTypeface(Context context) {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial.ttf");
        }
        return regularTypeface;
    }

    public static Typeface getBoldTypeface(Context context) {
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold.ttf");
        }
        return boldTypeface;
    }

    public static Typeface getRoundedBoldLocalized(Context context) {
        @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
        CraftLocale locale = CraftLocale.forLocale(Locale.getDefault());

        // The same font is used for every locale.
        if (localizedRoundedBoldTypeface == null) {
            localizedRoundedBoldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return localizedRoundedBoldTypeface;
    }

    public static Typeface getRoundedBoldTypefaceAlt(Context context) {
        if (roundedBoldTypefaceAlt == null) {
            roundedBoldTypefaceAlt = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return roundedBoldTypefaceAlt;
    }
}
