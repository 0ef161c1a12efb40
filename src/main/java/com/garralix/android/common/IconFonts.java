/*
 * Lazily loads typefaces from the application's assets into private static fields and keeps a
 * public table from icon names to single characters. Each getter creates its typeface on its first
 * call and hands back the same instance afterwards. getDefaultTypeface delegates to
 * getLocalizedRoundedBoldTypeface. Three getters load the same rounded bold asset into three
 * separate fields, so each of them holds its own instance.
 */
package com.garralix.android.common;

import android.content.Context;
import android.graphics.Typeface;

import com.garralix.android.common.i18n.CraftLocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconFonts {
    /**
     * Each field stays null until its getter first runs; from then on the same instance is shared
     * by every caller for the rest of the process, and no method here resets it.
     */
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
     * fa-bars and fa-menu. The characters are plain signs that the font in assets has glyphs for.
     */
    public static final Map<String, Character> iconCodes = new HashMap<String, Character>() {{
        // Each value is a single char, so every icon in this table is one UTF-16 unit; put
        // overwrites, so a repeated key would keep only its last value.
        put("fa-plus", '+');
        put("fa-envelope", '✉');
        put("fa-trash", '⌫');
        put("fa-adjust", '◐');
        put("fa-times", '×');
        put("fa-check", '✓');
        put("fa-arrow-left", '←');
        put("fa-arrow-right", '→');
        put("fa-sun-o", '☼');
        put("fa-caret-up", '▴');
        put("fa-dot-circle-o", '◎');
        put("fa-search", '⚲');
        put("fa-edit", '✎');
        put("fa-pencil", '✎');
        put("fa-camera", '◙');
        put("fa-camera-add", '⊞');
        put("fa-plus-circle", '⨁');
        put("fa-plus-circle-o", '⊕');
        put("fa-cloud", '☁');
        put("fa-image", '▣');
        put("fa-home", '⌂');
        put("fa-heart", '♥');
        put("fa-heart-o", '♡');
        put("fa-folder", '▭');
        put("fa-user", '♟');
        put("fa-close", '×');
        put("fa-circle", '●');
        put("fa-circle-thin", '○');
        put("fa-paper-plane", '➤');
        put("fa-user-plus", '♙');
        put("fa-user-circle", '☻');
        put("fa-cog", '⚙');
        put("fa-bars", '☰');
        put("fa-sort", '⇅');
        put("fa-exclamation-circle", '⚠');
        put("fa-times-circle", '⊗');
        put("fa-play-circle", '▷');
        put("fa-play", '▶');
        put("fa-video-camera", '◾');
        put("fa-volume-up", '♫');
        put("fa-volume-down", '♪');
        put("fa-volume-off", '✕');
        put("fa-comment", '❝');
        put("fa-comments", '❞');
        put("fa-share-alt", '↗');
        put("fa-share", '↗');
        put("fa-smile-o", '☺');
        put("fa-keyboard-o", '⌨');
        put("fa-eye-slash", '⊘');
        put("fa-lock", '⚷');
        put("fa-time", '◷');
        put("fa-clock", '◷');
        put("fa-camera-plus", '⊞');
        // Plain ASCII letters also appear as values, so a lookup for these names returns an
        // ordinary letter such as 'f', 'G' or 'A' rather than a symbol.
        put("fa-facebook-box", 'f');
        put("fa-google", 'G');
        put("fa-external-content", '⇗');
        put("fa-comment-more", '…');
        put("fa-pin", '⊙');
        put("fa-bookmark", '★');
        put("fa-bookmark-outline", '☆');
        put("fa-group-work", '⁂');
        put("fa-attachment", '∞');
        put("fa-attachment-alt", '∽');
        put("fa-flash", '⚡');
        put("fa-flash-off", '∅');
        put("fa-flash-auto", 'A');
        put("fa-accounts-outline", '⚇');
        put("fa-thumb-up", '☝');
        put("fa-translate", '⇄');
        put("fa-filter-b-and-w", '◑');
        put("fa-movie", '▦');
        put("fa-movie-alt", '▧');
        put("fa-audio", '♬');
        put("fa-pause", '‖');
        put("fa-pause-circle", '❚');
        put("fa-skip-previous", '⇤');
        put("fa-skip-next", '⇥');
        put("fa-mic", '♩');
        put("fa-replay", '↻');
        put("fa-zmdi-format-subject", '≡');
        put("fa-zmdi-collection-video", '⊡');
        put("fa-zmdi-fullscreen", '□');
        put("fa-more-vert", '⋮');
        put("fa-more", '⋯');
        put("fa-dot-circle", '◉');
        put("fa-menu", '☰');
        put("fa-view-list", '☷');
        put("fa-view-stream", '▤');
        put("fa-view-agenda", '▥');
        put("fa-zmdi-apps", '∷');
        put("fa-chevron-down", '∨');
        put("fa-chevron-up", '∧');
        put("fa-stop", '■');
        put("fa-instagram", '◘');
        put("fa-youtube-play", '►');
        put("fa-globe", '♁');
    }};

    public static Typeface getIconTypeface(Context context) {
        if (iconTypeface == null) {
            // Reads through the application context's assets, so the cached typeface comes from
            // the same assets whichever context the first caller passes. The .otf asset is tried
            // only when the .ttf call returns null; an exception from the first call propagates to
            // the caller instead, and the field stays null for the next try.
            iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialDesign.ttf");
            if (iconTypeface == null) {
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/MaterialDesign.otf");
            }
        }
        return iconTypeface;
    }

    public static Typeface getDefaultTypeface(Context context) {
        // Returns the shared rounded bold instance: the same object
        // getLocalizedRoundedBoldTypeface gives, but not the one from getRoundedBoldLocalized or
        // getRoundedBoldTypefaceAlt.
        return getLocalizedRoundedBoldTypeface(context);
    }

    public static Typeface getLocalizedRoundedBoldTypeface(Context context) {
        @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
        CraftLocale locale = CraftLocale.forLocale(Locale.getDefault());
        // The same font is used for every locale.
        if (roundedBoldTypeface == null) {
            // Loaded once; a later call with any other context still returns this first instance.
            roundedBoldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return roundedBoldTypeface;
    }

    public static Typeface getRegularTypeface(Context context) {
        if (regularTypeface == null) {
            // A failed load leaves the field null, so the next call tries the asset again.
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
            // Same asset as roundedBoldTypeface but cached in its own field, so the first call
            // here creates a separate instance.
            localizedRoundedBoldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return localizedRoundedBoldTypeface;
    }

    public static Typeface getRoundedBoldTypefaceAlt(Context context) {
        if (roundedBoldTypefaceAlt == null) {
            // A third field for the same asset; comparing this result by reference with the other
            // rounded bold getters gives false.
            roundedBoldTypefaceAlt = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Arial-Bold-Rounded.ttf");
        }
        return roundedBoldTypefaceAlt;
    }
}
