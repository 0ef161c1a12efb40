/*
 * Formats durations and relative dates, rounds floats, builds URL query strings and slugs, parses
 * id lists and numbers, and checks token and email shapes, all through static methods. Several
 * helpers keep shared static state: formatDuration reuses one builder and Formatter, roundFloat
 * reconfigures one NumberFormat on every call, and buildSlug reads a transliteration table that
 * the static initializer fills once. The query helpers feed each other: buildQuery calls
 * appendQuery, which writes each pair through appendParam and urlEncode, and buildExperienceUrl
 * reuses appendQuery before Base64-encoding the result. Failures in URL, date and encoding work go
 * to CrashReporter and become a fallback value instead of being thrown.
 */
package com.garralix.android.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.google.android.exoplayer2.C;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
	/**
	 * Created on first use by formatDuration and reused afterwards; timeFormatter writes into this
	 * same builder, so it is cleared before each format.
	 */
	private static StringBuilder timeBuilder;
	/**
	 * Bound to timeBuilder and to the default locale in effect when it is first created; later
	 * locale changes do not reach it.
	 */
	private static Formatter timeFormatter;
	/**
	 * Uses the US locale so the formatted text has a period as decimal separator, which roundFloat
	 * then parses back with Float.
	 */
	static NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);
	static float defaultFloat = 1.33f;

	/**
	 * Formats f with exactly places fraction digits and no grouping, then parses the text back,
	 * e.g. 2.3456f with 2 places becomes "2.35" and then 2.35f. The fraction settings stay on the
	 * shared decimalFormat after the call. When the text is exactly "1.33", defaultFloat is
	 * returned instead of the parsed value.
	 */
	public static float roundFloat(float f, int places) {
		Float.valueOf(f);
		decimalFormat.setMaximumFractionDigits(places);
		decimalFormat.setMinimumFractionDigits(places);
		decimalFormat.setGroupingUsed(false);
		String v = decimalFormat.format(f);

        if("1.33".equals(v)) {
	        return defaultFloat;
        }

		return new Float(v).floatValue();
	}

	/**
	 * Turns milliseconds into "MM:SS" text, or "H:MM:SS" once the value reaches an hour, rounded
	 * to the nearest second.
	 */
	public static String formatDuration(long duration) {
		if (timeBuilder == null) {
			timeBuilder = new StringBuilder();
		}

		if (timeFormatter == null) {
			timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
		}

		// the unset-time marker counts as zero
		if (duration == C.TIME_UNSET) {
			duration = 0;
		}

		// Adding 500 before dividing rounds to the nearest second: 59,499 ms gives 59 s ("00:59")
		// while 59,500 ms gives 60 s ("01:00").
		duration += 500;
		duration /= 1000;

		// Example: 3,725,400 ms rounds to 3725 s, which splits into 1 hour, 2 minutes and 5
		// seconds and prints as "1:02:05"; hours are unpadded while minutes and seconds always
		// take two digits.
		long seconds = duration % 60;
		long minutes = (duration / 60) % 60;
		long hours = duration / 3600;

		// The Formatter appends to timeBuilder, so clearing it here keeps the previous result out
		// of the returned text.
		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
				: timeFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Reads pairs as key, value, key, value and puts each into json, taking keys from toString on
	 * the even-position elements. With an odd count the last key is read but never put.
	 */
	public static void putJsonPairs(JSONObject json, Object... pairs) throws JSONException {
		String key = null;
		for (int i = 0; i < pairs.length; i++) {
			if (i % 2 == 1) {
				json.put(key, pairs[i]);
			} else {
				key = pairs[i].toString();
			}
		}
	}

	/**
	 * Runs appendQuery on a fresh builder, e.g. ("a", 1, "b", null, "c", new Object[]{2, 3})
	 * yields "a=1&c=2&c=3".
	 */
	public static String buildQuery(Object... pairs) {
		StringBuilder builder = new StringBuilder();
		appendQuery(builder, pairs);
		return builder.toString();
	}

	/**
	 * Appends key=value pairs from alternating arguments; an array or Collection value repeats its
	 * key once per element, and null values or elements are skipped by appendParam. The returned
	 * builder is the one passed in.
	 */
	public static StringBuilder appendQuery(StringBuilder builder, Object... pairs) {
		String key = null;
		// Measuring from the starting length means text already in the builder does not trigger a
		// leading "&"; only pairs written by this call are separated.
		int start = builder.length();
		for (int i = 0; i < pairs.length; i++) {
			if (i % 2 == 1) {
				Object value = pairs[i];
				if (value instanceof Object[]) {
					for (Object arrayValue : (Object[]) value) {
						// The index only decides whether a leading "&" is written. It stays 0 until
						// a pair has been written, so only the first written pair has no separator.
						appendParam(builder, builder.length() - start, key, arrayValue);
					}
				} else if (value instanceof Collection) {
					for (Object arrayValue : (Collection) value) {
						appendParam(builder, builder.length() - start, key, arrayValue);
					}
				} else {
					appendParam(builder, builder.length() - start, key, value);
				}

			} else {
				key = pairs[i].toString();
			}
		}
		return builder;
	}

	/**
	 * Form-encodes s as UTF-8 with URLEncoder, so a space becomes "+" and "&" becomes "%26". If
	 * the charset lookup throws, the exception is logged and s is returned unencoded.
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			CrashReporter.logException(e);
		}

		return s;
	}

	/**
	 * Writes "key=value" with both sides encoded, preceded by "&" when index is positive; a null
	 * value writes nothing, not even the separator.
	 */
	public static StringBuilder appendParam(StringBuilder builder, int index, String key, Object value) {
		if (value != null) {
			if (index > 0) {
				builder.append("&");
			}

			builder.append(urlEncode(key));
			builder.append("=");
			builder.append(urlEncode(value.toString()));
		}
		return builder;
	}

	/**
	 * Pattern-keyed lookup table read by getDateFormat.
	 */
	static HashMap<String, SimpleDateFormat> dateFormats = new HashMap<String, SimpleDateFormat>();

	/**
	 * Returns the format stored for this pattern, or else a new SimpleDateFormat in the default
	 * locale built from the pattern; the new instance is returned without being put into
	 * dateFormats.
	 */
	public static SimpleDateFormat getDateFormat(String format) {
		SimpleDateFormat dateFormat = dateFormats.get(format);

		if (dateFormat == null) {
			return new SimpleDateFormat(format);
		}
		return dateFormat;
	}

	public static String getHost(String url) {
		String host = "";
		if (url == null || url.length() == 0) {
			return host;
		}

		try {
			host = new URI(url).getHost();
			host = host.replace("www.", "");
		} catch (Exception e) {
			CrashReporter.logException(e);
			try {
				host = url.replace("http://", "").replace("https://", "").replace("www.", "");
				int ix = host.indexOf("/");
				if (ix > 0) {
					host = host.substring(0, ix);
				}
			} catch (Exception e2) {
				CrashReporter.logException(e2);
				host = "";
			}
		}

		return host;
	}

	/**
	 * Same as formatRelativeDate with keepDays set, using the session's current locale.
	 */
	public static String formatRelativeDateDefault(long timeMillis) {
		return formatRelativeDate(timeMillis, true);
	}

    /**
     * Looks up the current locale from SessionManager on every call.
     */
    public static String formatRelativeDate(long timeMillis, boolean keepDays) {
        return formatRelativeDate(SessionManager.getInstance().getCurrentLocale(), timeMillis, keepDays);
    }

	public static String formatRelativeDate(CraftLocale locale, long timeMillis) {
		return formatRelativeDate(locale, timeMillis, true);
    }

	/**
	 * Chooses wording by whole days elapsed since timeMillis: under one day gives the today
	 * string, one day the yesterday string, two to four days the days string with the count, under
	 * 90 days the locale's close_day_format pattern, and 90 days or more the locale's medium date
	 * format.
	 */
	public static String formatRelativeDate(CraftLocale locale, long timeMillis, boolean keepDays) {
		// The cast truncates toward zero, so 36 hours ago gives 1 day and yields the yesterday
		// string, and a time in the future gives 0 or less and yields the today string.
		int days = (int) ((System.currentTimeMillis() - timeMillis) / (24 * 60 * 60 * 1000.0));
		String date;
		if (days < 1) {
            date = StringResources.getLocalizedString(locale, R.string.today);
		} else if (days == 0 || days == 1) {
            date = StringResources.getLocalizedString(locale, R.string.yesterday);
		} else if (days < 5) {
            date = StringResources.getLocalizedString(locale, R.string.days, days);
		} else {
			DateFormat f;
			if (days < 90) {
				// A pattern the locale cannot turn into a format is logged, and the same pattern
				// is retried through CraftLocale.defaultLocale.
				try {
                    f = locale.getDateFormat((StringResources.getLocalizedString(locale, R.string.close_day_format)));
				} catch (Exception e) {
					CrashReporter.logException(e);
                    f = CraftLocale.defaultLocale.getDateFormat((StringResources.getLocalizedString(locale, R.string.close_day_format)));
				}
			} else {
				f = locale.getMediumDateFormat();
			}

			// Both branches lock on the format object before formatting, because DateFormat
			// instances keep mutable state while formatting; callers reaching the same instance
			// format one at a time.
			if (f instanceof SimpleDateFormat) {
				SimpleDateFormat dateFormat = (SimpleDateFormat) f;
				synchronized (f) {
					date = dateFormat.format(new Date(timeMillis));
				}
			} else {
				synchronized (f) {
					date = f.format(new Date(timeMillis));
				}
			}

			// With keepDays the formatted date is wrapped in the day_month string; only dates five
			// or more days back reach this step.
			if (keepDays) {
                date = StringResources.getLocalizedString(locale, R.string.day_month, date);
			}
		}
		return date;
	}

	/**
	 * Delegates to formatRelativeDate for anything more than one full day ago; otherwise prints
	 * the time of day with the close_hour_format pattern. Unlike formatRelativeDate, exactly one
	 * elapsed day, e.g. 30 hours ago, takes the time-of-day branch here.
	 */
	public static String formatRelativeTimeShort(CraftLocale locale, long timeMillis) {
		int days = (int) ((System.currentTimeMillis() - timeMillis) / (24 * 60 * 60 * 1000.0));
		String date;
		if (days > 1) {
			date = formatRelativeDate(locale, timeMillis);
        } else {
            date = null;
            SimpleDateFormat hFormat = null;
            try {
                // Goes through getDateFormat, so a format stored for this pattern is reused when
                // present.
                hFormat = StringUtils.getDateFormat(StringResources.getLocalizedString(locale, R.string.close_hour_format));
            } catch (Exception e) {
                CrashReporter.logException(e);
                // On failure the pattern from CraftLocale.defaultLocale is used with a new
                // SimpleDateFormat.
                hFormat = new SimpleDateFormat(StringResources.getLocalizedString(CraftLocale.defaultLocale, R.string.close_hour_format));
            }
            if (hFormat != null) {
                date = hFormat.format(new Date(timeMillis));
            }
        }
        return date;
	}

    /**
     * Splits on single spaces, drops empty pieces and rebuilds each word with its first character
     * upper case and the rest lower case, so "hELLO  wORLD" becomes "Hello World". Case changes
     * use the default locale; null is returned unchanged.
     */
    public static String toTitleCase(String s) {
        if (s != null) {
            StringBuilder sb = new StringBuilder();
            for (String w : s.split(" ")) {
                if (w.length() > 0) {
                    sb.append(w.substring(0, 1).toUpperCase()).append(w.substring(1).toLowerCase()).append(" ");
                }
            }
            s = sb.toString().trim();
        }
        return s;
    }

    /**
     * Parses comma-separated ids into a set that keeps first-seen order and drops duplicates, e.g.
     * "3,,5,3" gives [3, 5]. Null or empty input returns null rather than an empty set; a
     * malformed id throws NumberFormatException.
     */
    public static Set<Long> parseIdSet(String ids) {
        Set<Long> set = null;
        if (!TextUtils.isEmpty(ids)) {
            set = new LinkedHashSet<Long>();

            // Input with no comma is parsed as one id with Long.valueOf; lists go through
            // parseLong with empty segments skipped.
            if (ids.length() > 0 && ids.indexOf(",") == -1) {
                set.add(Long.valueOf(ids));
            } else {
                for (String id : ids.split(",")) {
                    if (id != null && id.length() > 0) {
                        set.add(parseLong(id));
                    }
                }
            }
        }

        return set;
    }

    // parses a signed decimal number; digits are accumulated as a negative value
    public static long parseLong(CharSequence s) {
        // Accumulating negatively lets "-9223372036854775808" parse, since Long.MIN_VALUE has no
        // positive counterpart. Trace for "42": the first digit gives next = -4 and result = -40,
        // the second gives next = -42 at the last position, and because the text does not start
        // with '-' it is negated to 42.
        int i = 1;
        int len = s.length();
        if (len == 0) {
            throw new NumberFormatException("Empty string");
        }
        char digit = s.charAt(0);
        // '+' and '-' both sort below '0', so the first test rules out digits before the sign
        // comparison.
        if (digit < 0x30 && (digit == '+' || digit == '-')) {
            if (len == 1) {
                throw new NumberFormatException("Just a sign, no value: " + s);
            }
            // A sign plus at most 19 digits is accepted; unsigned text may have at most 19 digits.
            if (len > 20) {
                throw new NumberFormatException("Value too long: " + s);
            }
            digit = s.charAt(1);
            i = 2;
        } else if (len > 19) {
            throw new NumberFormatException("Value too long: " + s);
        }

        long result = 0;
        // A non-digit anywhere, including right after a sign as in "-x", ends the loop and reaches
        // the invalid-character exception.
        while (0x30 <= digit && digit <= 0x39) {
            long next = result - (digit - 0x30);
            if (i == len) {
                if (next > 0) {
                    throw new NumberFormatException("Overflow in " + s);
                }
                if (s.charAt(0) != '-') {
                    // Unsigned or '+' text equal in magnitude to Long.MIN_VALUE, such as
                    // "9223372036854775808", cannot be negated and is rejected here.
                    if (next == Long.MIN_VALUE) {
                        throw new NumberFormatException("Overflow in " + s);
                    }
                    next = -next;
                }
                return next;
            }
            digit = s.charAt(i);
            result = next * 10;
            i++;
        }
        throw new NumberFormatException("Invalid character '" + digit + "' in " + s);
    }

    /**
     * Trims, splits on single spaces and upper-cases only the first character of each word,
     * leaving the rest as written, so "hello  wORLD" becomes "Hello WORLD". Null or empty input
     * returns "" rather than null.
     */
    public static String capitalizeWords(String s) {
        String string = "";
        if (s != null && s.length() > 0) {
            s = s.trim();
            String[] arrayStrings = s.split(" ");
            StringBuffer sbString = new StringBuffer();
            for (int i = 0; i < arrayStrings.length; i++) {
                // A failure on one word is logged and that word is left out; the remaining words
                // are still processed.
                try {
                    String arrayString = arrayStrings[i];
                    if(!TextUtils.isEmpty(arrayString)) {
                        sbString.append(Character.toUpperCase(arrayString.charAt(0))).append(arrayString.substring(1)).append(" ");
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
            string = sbString.toString().trim();
        }
        return string;
    }

    /**
     * Returns "" for null or empty input, and the same instance when the first character is
     * already upper case or has no upper-case form.
     */
    public static String capitalizeFirst(String s) {
        if (s != null && s.length() > 0) {
            String first = s.substring(0, 1);
            String firstCap = first.toUpperCase();
            if (!first.equals(firstCap)) {
                return firstCap + s.substring(1);
            }
            return s;
        }
        return "";
    }

	/**
	 * True only for non-empty text made of ASCII letters, digits, underscore, dot and hyphen; the
	 * empty check is what rules out "", which the starred pattern alone would accept.
	 */
	public static boolean isSimpleToken(final String input) {
		return TextUtils.isEmpty(input) ? false : input.matches("^[a-zA-Z0-9_.-]*$");
	}

	private static final Pattern emailPattern =
			Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
					"(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	/**
	 * Null or empty input returns false without running the matcher.
	 */
	public static boolean isValidEmail(final String input) {
		return !TextUtils.isEmpty(input) ? emailPattern.matcher(input).matches() : false;
	}

	/**
	 * 62 symbols: ten digits, then upper- and lower-case ASCII letters.
	 */
	private static char[] alphanumeric_chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	/**
	 * Draws each character independently with SecureRandom.nextInt over the 62 symbols; a count of
	 * 0 gives "".
	 */
	public static String randomAlphanumeric(int count) {
		SecureRandom secureRandom = new SecureRandom();
		StringBuilder s = new StringBuilder(count);

		for (int i = 0; i < count; i++) {
			int anInt = secureRandom
					.nextInt(alphanumeric_chars.length);
			s.append(alphanumeric_chars[anInt]);
		}
		return s.toString();
	}

	/**
	 * Returns exactly what buildSlug returns.
	 */
	public static String slugify(CraftLocale locale, String str) {
		return buildSlug(locale, str);
	}

	/**
	 * Lower-cases ASCII letters, keeps digits, turns space, comma, period, slash, backslash,
	 * hyphen, underscore and equals into single dashes, transliterates characters from 128 up, and
	 * drops any other ASCII character. Example: "Hello, World!" gives "hello-world": the comma
	 * writes one dash, the following space is skipped, and "!" is dropped. Returns "" for null.
	 */
	public static String buildSlug(CraftLocale locale, String str) {
		if (str != null) {
			int length = str.length();
			StringBuilder slug = new StringBuilder(length);
			// trailingDash is 1 only while the last appended character is a separator dash. This blocks
			// doubled dashes and a leading dash, and lets the trailing dash be dropped at the end.
			int trailingDash = 0;
			for (int i = 0; i < length; i++) {
				char cs = str.charAt(i);
				// With a locale, "&" becomes the lower-cased localized and string, so "a & b"
				// gives "a-and-b" when that string is "and"; without a locale "&" falls through
				// every branch and is dropped.
				if (cs == '&' && locale != null) {
                    slug.append(StringResources.getLocalizedString(locale, R.string.and).toLowerCase());
                    trailingDash = 0;
                } else if (cs >= 97 && cs <= 122 || cs >= 48 && cs <= 57) {
                    slug.append(cs);
					trailingDash = 0;
				} else if (cs >= 65 && cs <= 90) {
					// Setting bit 32 maps ASCII 'A' to 'Z' onto 'a' to 'z'.
					slug.append((char) (cs | 32));
					trailingDash = 0;
				} else if (cs == 32 || cs == 44 || cs == 46 || cs == 47 || cs == 92 || cs == 45 || cs == 95 || cs == 61) {
					// No dash is written at the start of the slug or right after another dash.
					if (trailingDash == 0 && slug.length() > 0) {
						slug.append('-');
						trailingDash = 1;
					}
				} else if (cs >= 128) {
					int lengthBefore = slug.length();
					slug.append(transliterate(cs));
					// A character that transliterates to "" leaves trailingDash unchanged, so the dash state
					// carries across it.
					if (lengthBefore != slug.length()) {
						trailingDash = 0;
                    }
                }
                // Only the first 81 input characters are read; the slug itself can be longer when
                // transliteration expands a character into several letters.
                if (i == 80) {
                    break;
                }
            }
            // Drops one trailing dash, so "tag " gives "tag" instead of "tag-".
            str = trailingDash > 0 ? slug.toString().substring(0, slug.length() - 1) : slug.toString();
        } else {
            str = "";
        }
        return str;
    }

	/**
	 * Returns a lower-case replacement for c, first from the folding strings and the fixed
	 * single-character checks, then from the transliterations table. A character found nowhere
	 * becomes "" if it lies in the Basic Latin block and is otherwise returned unchanged, so
	 * unlisted non-Latin text passes through into slugs.
	 */
	public static String transliterate(char c) {
		String cs = String.valueOf(c);
		// Folding is tested on the lower-cased character, so 'É' matches the same string as 'é'.
		// When a character matches more than one check, the last assignment wins.
		String csl = cs.toLowerCase();
		String l = null;

		// fold accented letters to their base letter
		String al = "àåáâäãåąă"; if (al.contains(csl)) { l = "a"; }
		al = "èéêëę"; if (al.contains(csl)) { l = "e"; }
		al = "ìíîïı"; if (al.contains(csl)) { l = "i"; }
		al = "òóôõöøőð"; if (al.contains(csl)) { l = "o"; }
		al = "ùúûüŭů"; if (al.contains(csl)) { l = "u"; }
		al = "çćčĉ"; if (al.contains(csl)) { l = "c"; }
		al = "żźž"; if (al.contains(csl)) { l = "z"; }
		al = "śşšŝ"; if (al.contains(csl)) { l = "s"; }
		al = "ñń"; if (al.contains(csl)) { l = "n"; }
		al = "ýÿ"; if (al.contains(csl)) { l = "y"; }
		al = "ğĝ"; if (al.contains(csl)) { l = "g"; }

		if (c == 'ř') { l = "r"; }
		if (c == 'ł') { l = "l"; }
		if (c == 'đ') { l = "d"; }
		if (c == 'ß') { l = "ss"; }
		if (c == 'Þ') { l = "th"; }
		if (c == 'ĥ') { l = "h"; }
		if (c == 'ĵ') { l = "j"; }
		if (l == null) {
			// The table is keyed by the original, not lower-cased, character; its values are
			// already lower case because addTransliteration stores them that way.
			l = transliterations.get(cs);
			if (l == null) {
				l = Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN ? "" : cs;
			}
		}
		return l;
	}

	/**
	 * Filled once by the static initializer below and read by transliterate.
	 */
	private static final Map<String, String> transliterations = new HashMap<String, String>();

	static {
		// A later entry for a character already present replaces the earlier value; since every
		// value is lower-cased on insert, repeats such as 'Ó' end up with the same result.
		addTransliteration('À', "A");
		addTransliteration('Á', "A");
		addTransliteration('Â', "A");
		addTransliteration('Ã', "A");
		addTransliteration('Ä', "A");
		addTransliteration('Å', "A");
		addTransliteration('Æ', "AE");
		addTransliteration('Ç', "C");
		addTransliteration('È', "E");
		addTransliteration('É', "E");
		addTransliteration('Ê', "E");
		addTransliteration('Ë', "E");
		addTransliteration('Ì', "I");
		addTransliteration('Í', "I");
		addTransliteration('Î', "I");
		addTransliteration('Ï', "I");
		addTransliteration('Ð', "D");
		addTransliteration('Ñ', "N");
		addTransliteration('Ò', "O");
		addTransliteration('Ó', "O");
		addTransliteration('Ô', "O");
		addTransliteration('Õ', "O");
		addTransliteration('Ö', "O");
		addTransliteration('Ő', "O");
		addTransliteration('Ø', "O");
		addTransliteration('Ù', "U");
		addTransliteration('Ú', "U");
		addTransliteration('Û', "U");
		addTransliteration('Ü', "U");
		addTransliteration('Ű', "U");
		addTransliteration('Ý', "Y");
		addTransliteration('Þ', "TH");

		addTransliteration('à', "a");
		addTransliteration('á', "a");
		addTransliteration('â', "a");
		addTransliteration('ã', "a");
		addTransliteration('ä', "a");
		addTransliteration('å', "a");
		addTransliteration('æ', "ae");
		addTransliteration('ç', "c");
		addTransliteration('è', "e");
		addTransliteration('é', "e");
		addTransliteration('ê', "e");
		addTransliteration('ë', "e");
		addTransliteration('ì', "i");
		addTransliteration('í', "i");
		addTransliteration('î', "i");
		addTransliteration('ï', "i");
		addTransliteration('ð', "d");
		addTransliteration('ñ', "n");
		addTransliteration('ò', "o");
		addTransliteration('ó', "o");
		addTransliteration('ô', "o");
		addTransliteration('õ', "o");
		addTransliteration('ö', "o");
		addTransliteration('ő', "o");
		addTransliteration('ø', "o");
		addTransliteration('ù', "u");
		addTransliteration('ú', "u");
		addTransliteration('û', "u");
		addTransliteration('ü', "u");
		addTransliteration('ű', "u");
		addTransliteration('ý', "y");
		addTransliteration('þ', "th");
		addTransliteration('ß', "ss");
		addTransliteration('ÿ', "y");

		addTransliteration('©', "(c)");

		// Greek
		addTransliteration('Α', "A");
		addTransliteration('Β', "B");
		addTransliteration('Γ', "G");
		addTransliteration('Δ', "D");
		addTransliteration('Ε', "E");
		addTransliteration('Ζ', "Z");
		addTransliteration('Η', "H");
		addTransliteration('Θ', "8");
		addTransliteration('Ι', "I");
		addTransliteration('Κ', "K");
		addTransliteration('Λ', "L");
		addTransliteration('Μ', "M");
		addTransliteration('Ν', "N");
		addTransliteration('Ξ', "3");
		addTransliteration('Ο', "O");
		addTransliteration('Π', "P");
		addTransliteration('Ρ', "R");
		addTransliteration('Σ', "S");
		addTransliteration('Τ', "T");
		addTransliteration('Υ', "Y");
		addTransliteration('Φ', "F");
		addTransliteration('Χ', "X");
		addTransliteration('Ψ', "PS");
		addTransliteration('Ω', "W");
		addTransliteration('Ά', "A");
		addTransliteration('Έ', "E");
		addTransliteration('Ί', "I");
		addTransliteration('Ό', "O");
		addTransliteration('Ύ', "Y");
		addTransliteration('Ή', "H");
		addTransliteration('Ώ', "W");
		addTransliteration('Ϊ', "I");
		addTransliteration('Ϋ', "Y");
		addTransliteration('α', "a");
		addTransliteration('β', "b");
		addTransliteration('γ', "g");
		addTransliteration('δ', "d");
		addTransliteration('ε', "e");
		addTransliteration('ζ', "z");
		addTransliteration('η', "h");
		addTransliteration('θ', "8");
		addTransliteration('ι', "i");
		addTransliteration('κ', "k");
		addTransliteration('λ', "l");
		addTransliteration('μ', "m");
		addTransliteration('ν', "n");
		addTransliteration('ξ', "3");
		addTransliteration('ο', "o");
		addTransliteration('π', "p");
		addTransliteration('ρ', "r");
		addTransliteration('σ', "s");
		addTransliteration('τ', "t");
		addTransliteration('υ', "y");
		addTransliteration('φ', "f");
		addTransliteration('χ', "x");
		addTransliteration('ψ', "ps");
		addTransliteration('ω', "w");
		addTransliteration('ά', "a");
		addTransliteration('έ', "e");
		addTransliteration('ί', "i");
		addTransliteration('ό', "o");
		addTransliteration('ύ', "y");
		addTransliteration('ή', "h");
		addTransliteration('ώ', "w");
		addTransliteration('ς', "s");
		addTransliteration('ϊ', "i");
		addTransliteration('ΰ', "y");
		addTransliteration('ϋ', "y");
		addTransliteration('ΐ', "i");

		// Turkish
		addTransliteration('Ş', "S");
		addTransliteration('İ', "I");
		addTransliteration('Ç', "C");
		addTransliteration('Ü', "U");
		addTransliteration('Ö', "O");
		addTransliteration('Ğ', "G");
		addTransliteration('ş', "s");
		addTransliteration('ı', "i");
		addTransliteration('ç', "c");
		addTransliteration('ü', "u");
		addTransliteration('ö', "o");
		addTransliteration('ğ', "g");

		// Russian
		addTransliteration('А', "A");
		addTransliteration('Б', "B");
		addTransliteration('В', "V");
		addTransliteration('Г', "G");
		addTransliteration('Д', "D");
		addTransliteration('Е', "E");
		addTransliteration('Ё', "Yo");
		addTransliteration('Ж', "Zh");
		addTransliteration('З', "Z");
		addTransliteration('И', "I");
		addTransliteration('Й', "J");
		addTransliteration('К', "K");
		addTransliteration('Л', "L");
		addTransliteration('М', "M");
		addTransliteration('Н', "N");
		addTransliteration('О', "O");
		addTransliteration('П', "P");
		addTransliteration('Р', "R");
		addTransliteration('С', "S");
		addTransliteration('Т', "T");
		addTransliteration('У', "U");
		addTransliteration('Ф', "F");
		addTransliteration('Х', "H");
		addTransliteration('Ц', "C");
		addTransliteration('Ч', "Ch");
		addTransliteration('Ш', "Sh");
		addTransliteration('Щ', "Sh");
		addTransliteration('Ъ', "");
		addTransliteration('Ы', "Y");
		addTransliteration('Ь', "");
		addTransliteration('Э', "E");
		addTransliteration('Ю', "Yu");
		addTransliteration('Я', "Ya");
		addTransliteration('а', "a");
		addTransliteration('б', "b");
		addTransliteration('в', "v");
		addTransliteration('г', "g");
		addTransliteration('д', "d");
		addTransliteration('е', "e");
		addTransliteration('ё', "yo");
		addTransliteration('ж', "zh");
		addTransliteration('з', "z");
		addTransliteration('и', "i");
		addTransliteration('й', "j");
		addTransliteration('к', "k");
		addTransliteration('л', "l");
		addTransliteration('м', "m");
		addTransliteration('н', "n");
		addTransliteration('о', "o");
		addTransliteration('п', "p");
		addTransliteration('р', "r");
		addTransliteration('с', "s");
		addTransliteration('т', "t");
		addTransliteration('у', "u");
		addTransliteration('ф', "f");
		addTransliteration('х', "h");
		addTransliteration('ц', "c");
		addTransliteration('ч', "ch");
		addTransliteration('ш', "sh");
		addTransliteration('щ', "sh");
		addTransliteration('ъ', "");
		addTransliteration('ы', "y");
		addTransliteration('ь', "");
		addTransliteration('э', "e");
		addTransliteration('ю', "yu");
		addTransliteration('я', "ya");
		addTransliteration('Є', "Ye");
		addTransliteration('І', "I");
		addTransliteration('Ї', "Yi");
		addTransliteration('Ґ', "G");
		addTransliteration('є', "ye");
		addTransliteration('і', "i");
		addTransliteration('ї', "yi");
		addTransliteration('ґ', "g");

		addTransliteration('Č', "C");
		addTransliteration('Ď', "D");
		addTransliteration('Ě', "E");
		addTransliteration('Ň', "N");
		addTransliteration('Ř', "R");
		addTransliteration('Š', "S");
		addTransliteration('Ť', "T");
		addTransliteration('Ů', "U");
		addTransliteration('Ž', "Z");
		addTransliteration('ž', "z");
		addTransliteration('č', "c");
		addTransliteration('ď', "d");
		addTransliteration('ě', "e");
		addTransliteration('ň', "n");
		addTransliteration('ř', "r");
		addTransliteration('š', "s");
		addTransliteration('ť', "t");
		addTransliteration('ů', "u");

		addTransliteration('Ą', "A");
		addTransliteration('Ć', "C");
		addTransliteration('Ę', "e");
		addTransliteration('Ł', "L");
		addTransliteration('Ń', "N");
		addTransliteration('Ó', "o");
		addTransliteration('Ś', "S");
		addTransliteration('Ź', "Z");
		addTransliteration('Ż', "Z");
		addTransliteration('ą', "a");
		addTransliteration('ć', "c");
		addTransliteration('ę', "e");
		addTransliteration('ł', "l");
		addTransliteration('ń', "n");
		addTransliteration('ó', "o");
		addTransliteration('ś', "s");
		addTransliteration('ź', "z");
		addTransliteration('ż', "z");

		addTransliteration('Ā', "A");
		addTransliteration('Č', "C");
		addTransliteration('Ē', "E");
		addTransliteration('Ģ', "G");
		addTransliteration('Ī', "i");
		addTransliteration('Ķ', "k");
		addTransliteration('Ļ', "L");
		addTransliteration('Ņ', "N");
		addTransliteration('Š', "S");
		addTransliteration('Ū', "u");
		addTransliteration('Ž', "Z");
		addTransliteration('ā', "a");
		addTransliteration('č', "c");
		addTransliteration('ē', "e");
		addTransliteration('ģ', "g");
		addTransliteration('ī', "i");
		addTransliteration('ķ', "k");
		addTransliteration('ļ', "l");
		addTransliteration('ņ', "n");
		addTransliteration('š', "s");
		addTransliteration('ū', "u");
		addTransliteration('ž', "z");
	}

	/**
	 * Lower-cases s before storing, so "Zh" is kept as "zh"; the returned map is the shared table
	 * itself.
	 */
	protected static Map<String, String> addTransliteration(char c, String s) {
		transliterations.put(String.valueOf(c), s.toLowerCase());
        return transliterations;
    }

    /**
     * Returns null for null json; otherwise reads the "experience" object and the "languageTag"
     * text, which SessionManager normalizes before use.
     */
    public static String getExperienceUrl(JSONObject json, String optimizeFor) {
        return json == null ? null : buildExperienceUrl(json.optJSONObject("experience"),
                optimizeFor, SessionManager.normalizeLocaleTag(json.optString("languageTag")));
    }

	/**
	 * Builds "optimizeFor=...&languageTag=..." with appendQuery, Base64-encodes its UTF-8 bytes in
	 * URL-safe form without padding or line breaks, and substitutes every "{b64Query}" in the
	 * experience's urlPattern. Returns null when experience is null, the pattern is empty or
	 * absent, or any step throws; a pattern without the placeholder is returned unchanged.
	 */
	public static String buildExperienceUrl(JSONObject experience, String optimizedFor, String langTag) {
		String url = null;
		try {
			if (experience != null) {
				String pattern = experience.optString("urlPattern");
				if (!TextUtils.isEmpty(pattern)) {
					String query = appendQuery(new StringBuilder(), "optimizeFor", optimizedFor,
							"languageTag", langTag).toString();
					url = pattern.replace("{b64Query}", Base64.encodeToString(query.getBytes("utf-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
				}
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		return url;
	}

	/**
	 * On API 24 and later FROM_HTML_MODE_LEGACY keeps the same block spacing as the
	 * single-argument call used on older versions.
	 */
	public static Spanned fromHtml(String text) {
		if (DeviceUtils.isNougatOrLater()) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}

    /**
     * True only when both substrings appear anywhere in the text; null gives false.
     */
    public static boolean isPlayStoreLink(String uri) {
        return uri != null && uri.contains("play.google.com") && uri.contains("com.garralix");
    }
}
