package com.garralix.android.common.i18n;

import android.text.TextUtils;
import android.view.View;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One of the content languages the app knows, named by a language tag such as "en-US" or "pt-BR".
 * Items carry their language in "languageTag", the user's spoken languages are a set of these, and
 * requests send the tags to the server. Look-ups by tag, language or country return null for a
 * language that is not in the list; the item and app look-ups fall back to the default.
 */
public class CraftLocale {

    /**
     * Every supported language, in the order pickers list them.
     */
    private static final List<CraftLocale> ALL = Collections.unmodifiableList(new ArrayList<CraftLocale>() {{
        add(new CraftLocale("en-US", R.drawable.flag_us));
        add(new CraftLocale("en-GB", R.drawable.flag_gb));
        add(new CraftLocale("es-ES", R.drawable.flag_es));
        add(new CraftLocale("pt-BR", R.drawable.flag_br));
        add(new CraftLocale("fr-FR", R.drawable.flag_fr));
        add(new CraftLocale("de-DE", R.drawable.flag_de));
        add(new CraftLocale("it-IT", R.drawable.flag_it));
        add(new CraftLocale("nl-NL", R.drawable.flag_nl));
        add(new CraftLocale("ru-RU", R.drawable.flag_ru));
        add(new CraftLocale("tr-TR", R.drawable.flag_tr));
        add(new CraftLocale("ar-SA", R.drawable.flag_sa));
        add(new CraftLocale("ja-JP", R.drawable.flag_jp));
        add(new CraftLocale("ko-KR", R.drawable.flag_kr));
        add(new CraftLocale("zh-CN", R.drawable.flag_cn));
        add(new CraftLocale("zh-TW", R.drawable.flag_tw));
        add(new CraftLocale("th-TH", R.drawable.flag_th));
        add(new CraftLocale("id-ID", R.drawable.flag_id));
        add(new CraftLocale("vi-VN", R.drawable.flag_vn));
    }});

    /**
     * Used whenever neither the item nor the device gives a supported language.
     */
    public static final CraftLocale defaultLocale = ALL.get(0);

    private final String languageTag;
    private final Locale locale;
    /**
     * Flag image of the country (a plain placeholder of one colour each).
     */
    public final int flagRes;
    /**
     * Date formats by pattern. Callers lock on the instance they get while formatting.
     */
    private final Map<String, DateFormat> dateFormats = new HashMap<>();

    private CraftLocale(String languageTag, int flagRes) {
        this.languageTag = languageTag;
        String[] parts = languageTag.split("-");
        this.locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        this.flagRes = flagRes;
    }

    public static List<CraftLocale> getAll() {
        return ALL;
    }

    /**
     * The app's language, as CraftApplication worked it out from the device; defaultLocale
     * before the application has one.
     */
    public static CraftLocale getDefault() {
        CraftApplication app = CraftApplication.getInstance();
        CraftLocale appLocale = app != null ? app.getLocale() : null;
        return appLocale != null ? appLocale : defaultLocale;
    }

    /**
     * "pt-BR", "pt_BR" and "PT-br" all give pt-BR. A tag whose region is not listed, or that has
     * none, gives the first listed locale of its language, so "fr" gives fr-FR. Unknown languages
     * and empty tags give null.
     */
    public static CraftLocale forLanguageTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        String[] parts = tag.trim().replace('_', '-').split("-");
        return forLanguageAndCountryOrNull(parts[0], parts.length > 1 ? parts[1] : null);
    }

    public static CraftLocale forLocale(Locale locale) {
        return locale == null ? null : forLanguageAndCountry(locale.getLanguage(), locale.getCountry());
    }

    /**
     * Never null: a language that is not listed gives defaultLocale.
     */
    public static CraftLocale forLanguageAndCountry(String language, String country) {
        CraftLocale result = forLanguageAndCountryOrNull(language, country);
        return result != null ? result : defaultLocale;
    }

    public static CraftLocale forLanguage(String language) {
        return forLanguageAndCountryOrNull(language, null);
    }

    /**
     * The first listed locale of that country, e.g. "BR" or "br" gives pt-BR; null if none.
     */
    public static CraftLocale forCountry(String country) {
        if (!TextUtils.isEmpty(country)) {
            for (CraftLocale craftLocale : ALL) {
                if (craftLocale.locale.getCountry().equalsIgnoreCase(country)) {
                    return craftLocale;
                }
            }
        }
        return null;
    }

    private static CraftLocale forLanguageAndCountryOrNull(String language, String country) {
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        CraftLocale sameLanguage = null;
        for (CraftLocale craftLocale : ALL) {
            if (craftLocale.locale.getLanguage().equalsIgnoreCase(new Locale(language).getLanguage())) {
                if (TextUtils.isEmpty(country) || craftLocale.locale.getCountry().equalsIgnoreCase(country)) {
                    return craftLocale;
                }
                if (sameLanguage == null) {
                    sameLanguage = craftLocale;
                }
            }
        }
        return sameLanguage;
    }

    /**
     * The language of an item, from its "languageTag"; the default locale when the item is null
     * or its tag is missing or unknown.
     */
    public static CraftLocale fromJson(JSONObject item) {
        CraftLocale result = item != null ? forLanguageTag(item.optString("languageTag")) : null;
        return result != null ? result : getDefault();
    }

    /**
     * Tags that are not known are left out, and so are repeats.
     */
    public static List<CraftLocale> fromTags(List<String> tags) {
        List<CraftLocale> result = new ArrayList<>();
        if (tags != null) {
            for (String tag : tags) {
                CraftLocale craftLocale = forLanguageTag(tag);
                if (craftLocale != null && !result.contains(craftLocale)) {
                    result.add(craftLocale);
                }
            }
        }
        return result;
    }

    /**
     * The tag the server expects for a Java locale: "en-US" for en_US, "de" for a locale without
     * country.
     */
    public static String toLanguageTag(Locale locale) {
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    public String getLanguageTag() {
        return languageTag;
    }

    /**
     * The language code alone, e.g. "pt" for pt-BR.
     */
    public String getLanguage() {
        return locale.getLanguage();
    }

    public Locale getLocale() {
        return locale;
    }

    public Locale toLocale() {
        return locale;
    }

    public boolean isRtl() {
        String language = locale.getLanguage();
        return "ar".equals(language) || "he".equals(language) || "iw".equals(language) || "fa".equals(language) || "ur".equals(language);
    }

    /**
     * A View layout direction.
     */
    public int getTextDirection() {
        return isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * One shared instance per pattern, with this locale's month and day names.
     */
    public DateFormat getDateFormat(String pattern) {
        synchronized (dateFormats) {
            DateFormat format = dateFormats.get(pattern);
            if (format == null) {
                format = new SimpleDateFormat(pattern, locale);
                dateFormats.put(pattern, format);
            }
            return format;
        }
    }

    public DateFormat getMediumDateFormat() {
        synchronized (dateFormats) {
            DateFormat format = dateFormats.get(null);
            if (format == null) {
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                dateFormats.put(null, format);
            }
            return format;
        }
    }

    /**
     * The language tag, as requests and items carry it.
     */
    @Override
    public String toString() {
        return languageTag;
    }
}
