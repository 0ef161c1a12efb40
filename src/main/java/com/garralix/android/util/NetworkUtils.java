/*
 * Answers connectivity questions through the platform ConnectivityManager, either by scanning
 * every known network entry by type name or by checking the active network. In all three checks, a
 * network that is still connecting counts as connected.
 */
package com.garralix.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Considers only entries named WIFI or MOBILE, in any letter case. Any one of them being
     * connected or connecting makes the result true, and a null array gives false.
     */
    public static boolean isAnyNetworkConnected(Context context) {
        boolean result = false;
        ConnectivityManager connManager = getConnectivityManager(context);
        NetworkInfo[] infoArray = connManager.getAllNetworkInfo();
        boolean isWifiAvailable = false;
        boolean isWifiConnected = false;
        boolean isMobileAvailable = false;
        boolean isMobileConnected = false;
        if (infoArray != null) {
            for (NetworkInfo networkInfo : infoArray) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                	isWifiAvailable = networkInfo.isConnectedOrConnecting();
                	if (isWifiAvailable) {
                		isWifiConnected = true;
                	}                	
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                	isMobileAvailable = networkInfo.isConnectedOrConnecting();
                	if (isMobileAvailable) {
                		isMobileConnected = true;
                	}                	
                }
            }
        }
        if (isWifiConnected || isMobileConnected) {
        	result = true;
        } else {
        	result = false;
        }
        return result;
    }
    
    /**
     * Returns at the first Wi-Fi entry that is connected or connecting. No such entry, or a null
     * array, gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        ConnectivityManager connManager = getConnectivityManager(context);
        NetworkInfo[] infoArray = connManager.getAllNetworkInfo();
        if (infoArray != null) {
            for (NetworkInfo networkInfo : infoArray) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                	result = networkInfo.isConnectedOrConnecting();
                	if (result) {
                		return true;
                	}                	
                }
            }
        }
        return false;
    }

    /**
     * No active network gives false.
     */
    public static boolean isActiveNetworkConnected(Context context) {
        ConnectivityManager connManager = getConnectivityManager(context);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
        	if (networkInfo.isConnectedOrConnecting()) {
        		return true;
        	} else {
        		return false;
        	}
        } else {
        	return false;
        }
    }    

    /**
     * Every method here calls this, so context must be non-null.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
