package com.garralix.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.facebook.internal.AttributionIdentifiers;

import java.util.List;

/**
 * Utilities for performing and caching various device related checks
 */
public class DeviceUtils2 {
    /**
     * Stashes the device id so we can easily re-use it as necessary
     */
    private static String deviceIdCache = null;

    /**
     * Returns true when the device's output sample rate is at least 48000 Hz
     *
     * Important: only true when android version is greater than 4.2
     */
    public static boolean hasProAudio(Context context) {
    	// The first result, including false after a failure, is cached for the life of the
    	// process.
    	if (proAudioCache == null) {
            // API 17 and below always report false.
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            	proAudioCache = false;
            } else {
            	try {
	                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	                String result = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	                if (!TextUtils.isEmpty(result)) {
	                	// Dots are removed before parsing. A value that still fails to parse is
	                	// logged and gives false.
	                	proAudioCache = Integer.parseInt(result.replace(".", "")) >= 48000;
	                } else {
	                	proAudioCache = false;
	                }
            	} catch (Exception ex) {
            		CrashReporter.logException(ex);
            		proAudioCache = false;
            	}
            }
        }
        return proAudioCache;
    }

	/**
	 * Returns the current text of the device's clipboard, or null if it doesn't have text.
	 * 
	 * @return -nullable-
	 */
	public static CharSequence getClipboardText(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					// The inner catch lets a failure of the newer API fall through to the legacy
					// clipboard.
					ClipboardManager clipboardManager = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
					if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
						ClipData clipData = clipboardManager.getPrimaryClip();
						if (clipData != null && clipData.getItemCount() > 0) {
							// Only the first clip item is read, and its text may itself be null.
							return clipData.getItemAt(0).getText(); 
						}
					}
				} catch (Exception ex) {
					CrashReporter.logException(ex);
				}
	        }
			// fall back on the legacy clipboard API
			android.text.ClipboardManager legacyClipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The legacy path is also reached when the newer API finds no clip.
			if (legacyClipboard != null && legacyClipboard.hasText()) {
				return legacyClipboard.getText();
			}
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
		return null;
	}

	/**
	 * Copies the stated text value into the device's clipboard.
	 */
	public static void copyToClipboard(Context context, String value) {
		// A null value leaves the clipboard untouched.
		if (value != null) {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(value);
	        } else {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label comes from the copied_text string resource.
                ClipData clip = ClipData.newPlainText(StringResources.getString(R.string.copied_text), value);
                clipboard.setPrimaryClip(clip);
	        }
		}
	}

    /**
     * Retrieve the device id which we use for tracking purposes, as well as generically fingerprinting the device
     */
    public static String getDeviceId(Context context) {
        // Sources are tried in order: ANDROID_ID, then the Facebook attribution id, then 32 random
        // alphanumeric characters. The result is cached in memory only, so a random id changes on
        // the next process start.
        if (deviceIdCache == null) {
            try {
                deviceIdCache = Settings.Secure.getString(context.getContentResolver(), android.provider
                        .Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(deviceIdCache)) {
                    deviceIdCache = getFacebookAttributionId();
                }
            } catch (Exception ex) {
                CrashReporter.logException(ex);
            } finally {
                // The finally block guarantees a non-empty id even when an exception skipped the
                // fallbacks.
                if (deviceIdCache == null || TextUtils.isEmpty(deviceIdCache)) {
                    deviceIdCache = StringUtils.randomAlphanumeric(32);
                }
            }
        }
        return deviceIdCache;
    }

    /**
     * Retrieve the Facebook Attribution ID for the device, used when no Android id is available.
     */
    public static String getFacebookAttributionId() {
        AttributionIdentifiers identifiers = AttributionIdentifiers.getAttributionIdentifiers(com.facebook.FacebookSdk.getApplicationContext());
        if (identifiers != null && identifiers.getAttributionId() != null) {
            return identifiers.getAttributionId();
        }
        return null;
    }
	
	/**
	 * Returns a readable device name built from the manufacturer and model, or "N/A" on failure.
	 */
	public static String getDeviceName() {
		String name;
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// This avoids repeating the manufacturer when the model already starts with it;
			// "Maker" and "Maker X1" give "Maker X1". The check is case sensitive.
			if (!TextUtils.isEmpty(model) && model.startsWith(manufacturer)) {
				name = StringUtils.capitalizeFirst(model);
			} else {
				name = StringUtils.capitalizeFirst(manufacturer) + " " + model;
			}
		} catch (Exception ex) {
			CrashReporter.logException(ex);
			name = "N/A";
		}
		return name;
	}

    static Boolean tabletCache = null;
	
	/**
	 * Determine if the activity is running on a tablet device
	 */
	public static boolean isTablet(Context context) {
		if (tabletCache == null) {
			// Large and xlarge screen layouts count as tablets. The answer is cached once, so
			// later configuration changes are not seen.
			tabletCache = (context.getResources().getConfiguration().screenLayout
				    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		return tabletCache;
	}
	
	/**
	 * True when the device is a tablet and the default_orientation resource is 0.
	 */
	public static boolean isTabletDefaultOrientation(Context context) {
		return isTablet(context) && AppResources.getInteger(R.integer.default_orientation) == 0;
	}

	/**
     *  Checks if the device display is big enough to have a wide layout in Craft screens
     */
    public static boolean isWideScreen(Context context) {
    	// Compares the current display width with the container width, which is capped by
    	// inner_container_max_width.
    	return isTablet(context) && DisplayUtils.getScreenWidth(context) > getContainerWidth();
    }
    static int screenWidthCache = 0;
    
    static int maxContainerWidth = 0;

	/**
	 * Width occupied by craft's inner container of views (in pixels).
	 */
	public static int getContainerWidth() {
        int screenWidth = getScreenWidth(CraftApplication.getInstance());
        if (maxContainerWidth == 0) {
        	maxContainerWidth = AppResources.getDimensionPixelSize(R.dimen.inner_container_max_width);
		}
		// Returns the smaller of the screen width and the maximum. A 1200 px screen with an 800 px
		// maximum gives 800.
		return screenWidth > maxContainerWidth ? maxContainerWidth : screenWidth;
	}
	
	/**
	 * Returns the screen width, using the display height on landscape tablets. The value is cached after the first call.
	 */
    public static int getScreenWidth(Context context) {
    	// Zero means not yet measured, so a zero result is measured again on the next call. The
    	// cached value ignores later rotation.
    	if (screenWidthCache == 0) {
    		screenWidthCache = UiHelper.isLandscapeTablet(context) ? DisplayUtils.getDisplayMetrics(context).heightPixels :
    			DisplayUtils.getDisplayMetrics(context).widthPixels;
    	}
    	return screenWidthCache;
    }
    
    static Boolean googlePlayCache = null;
    
	public static boolean hasGooglePlayServices(Context context) {
		// Only checks that the package is installed, and caches the answer once per process.
		if (googlePlayCache == null)
			googlePlayCache = isPackageInstalled(context, "com.google.android.gms");
		return googlePlayCache;
	}
    
    public static boolean isPackageInstalled(Context context, String packageId) {
    	return checkPackageExists(context.getPackageManager(), packageId);
    }
    
	public static boolean checkPackageExists(PackageManager manager, String packageName) {
		boolean exists = true;
		try {
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (Throwable e) {
			exists = false;
		}
		return exists;
	}

    /**
     * Null until hasProAudio first runs.
     */
    static Boolean proAudioCache = null;

    static Boolean speechCache = null;

    /**
    * Determine if the device supports speech recognition
    */
    public static boolean hasSpeechRecognizer(Context context) {
        // A failure caches false for the rest of the process.
        try {
            if (speechCache == null) {
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                // At least one activity that handles ACTION_RECOGNIZE_SPEECH means speech
                // recognition is supported.
                speechCache = activityList != null && activityList.size() > 0;
            }
        } catch (Exception ex) {
            // it's ok - just return false
            speechCache = false;
        }
        return speechCache;
    }

    /**
     * Determine if the facebook app is installed
     */
    public static boolean hasFacebookApp(Context context) {
        // Not cached; each call queries the package manager.
        return isPackageInstalled(context, "com.facebook.katana");
    }

    /**
     * Determine if the whatsapp app is installed
     */
    public static boolean hasWhatsApp(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    /**
     * Whether the camera switch may offer the front camera: true when the device has one.
     */
    public static boolean isFrontCameraEnabled() {
        try {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
                android.hardware.Camera.getCameraInfo(i, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return false;
    }

    /**
     * Face detection exists from API 14; where it does, an opened camera has it stopped so it does
     * not run during capture.
     */
    public static boolean shouldStopFaceDetection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
