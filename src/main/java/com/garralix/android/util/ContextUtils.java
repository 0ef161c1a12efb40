/*
 * Context helpers that resolve a possibly null context to the application context, unwrap a
 * context to its Activity or BaseActivity, and decide from the configured locale whether the
 * layout is right-to-left.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.garralix.android.CraftApplication;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.i18n.CraftLocale;

import java.util.Locale;

public class ContextUtils {

	/**
	 * Returns the param unless is null, in that case returns the application context if available (i.e it is not null) or null otherwise
	 */
	public static Context orApplicationContext(final Context context) {
		return context == null ? CraftApplication.getInstance() == null ? null : CraftApplication.getInstance().getApplicationContext() : context;
	}

	public static Activity findActivity(Context context) {
		// Follows getBaseContext through the chain of wrappers until it reaches an Activity; it
		// returns null once it reaches a context that is not a wrapper.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static BaseActivity findBaseActivity(Context context) {
		// Null unless the Activity found is a BaseActivity.
		return context == null ? null : (BaseActivity.class.isInstance(findActivity(context)) ? (BaseActivity) findActivity(context) : null);
	}

	public static boolean isLocaleRtl(final Context appContext) {
		boolean rtl = false;
		try {
			// A null context falls back to the application instance; any failure, including a null
			// locale or no CraftLocale for it, is logged and gives false.
			final Locale locale = (appContext == null ? CraftApplication.getInstance() : appContext).getResources().getConfiguration().locale;
			if (locale == null) {
				throw new NullPointerException("getResources().getConfiguration().locale is null");
			}

			final CraftLocale cl = CraftLocale.forLocale(locale);
			if (cl == null) {
				throw new NullPointerException("CraftLocale null for locale " + locale.toString());
			}
			rtl = cl.isRtl();
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		return rtl;
	}
}
