/*
 * Static helpers that reach the WhenDidIApplication object and its Preferences through the
 * application context, test the Android API level, and check whether a runtime permission has yet
 * to be granted.
 */
package com.torrino.eworldtech.whendidi.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.prefs.Preferences;

public class ApplicationUtils {

	public static WhenDidIApplication getApplication(Context context)
	{
			// Works from any Context, such as an Activity or a Service, because
			// getApplicationContext returns the one application object; the cast throws if that
			// object is not a WhenDidIApplication.
			return ((WhenDidIApplication)context.getApplicationContext());
	}
	
	public static Preferences getPreferences(Context context)
	{
			return ((WhenDidIApplication)context.getApplicationContext()).getPreferences();
	}
	
	
	
    public static boolean isOldAndroid(){
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion <android.os.Build.VERSION_CODES.HONEYCOMB){
        	return true;
        }
        else
        	return false;
    }
    /**
     * Check for API levels above honeycomb.
     */
    public static boolean isICSAndroid(){
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // The test is strictly greater than HONEYCOMB, so on HONEYCOMB itself both this method and
        // isOldAndroid return false.
        if (currentapiVersion >android.os.Build.VERSION_CODES.HONEYCOMB){
        	return true;
        }
        else
        	return false;
    }

	/**
	 * Returns true only when the check reports PERMISSION_DENIED; a granted permission or any
	 * other result returns false.
	 */
	public static boolean isPermissionRequired(Context context, String requiredPermission) {

        int permissionCheck = ContextCompat.checkSelfPermission(context, requiredPermission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug("ShareBuilder.isPermissionRequired() Permission Granted");
        }
        else if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            Logger.logDebug("ShareBuilder.isPermissionRequired() Permission Denied");
            return true;
        }
        else {
            Logger.logDebug("ShareBuilder.isPermissionRequired() Unknown permission check");
        }

        return false;
	}
}
