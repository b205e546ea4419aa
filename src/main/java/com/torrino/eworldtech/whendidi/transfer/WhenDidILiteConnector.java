/*
 * Reports whether the lite app is installed and new enough, by looking up its package through
 * PackageManager and comparing the installed versionCode with MINIMUM_WHENDIDI_VERSIONCODE. A
 * versionCode of 120 or more gives LITE, 119 or less gives LITE_OLD, and a package that is not
 * found gives MISSING.
 */
package com.torrino.eworldtech.whendidi.transfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WhenDidILiteConnector
{
    public static final int MINIMUM_WHENDIDI_VERSIONCODE = 120;
    private static final String QUANTITY_KEY = "quantity";
    private static final String TIME_KEY = "time";
    private static final String APPNAME_KEY = "appname";

    public static WhenDidIVersion getVersion(Context context)
	{
        String packageName = "com.torrino.eworldtech.whendidilite";
        PackageManager packageManager = context.getPackageManager();
        WhenDidIVersion whenDidIVersion;
        try {
            PackageInfo whenDidILitePackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (whenDidILitePackageInfo.versionCode >= MINIMUM_WHENDIDI_VERSIONCODE)
            {
                whenDidIVersion = WhenDidIVersion.LITE;
            }
            else
            {
                whenDidIVersion = WhenDidIVersion.LITE_OLD;
            }

        } catch (PackageManager.NameNotFoundException e) {
			whenDidIVersion = WhenDidIVersion.MISSING;
        }
		return whenDidIVersion;
	}
}
