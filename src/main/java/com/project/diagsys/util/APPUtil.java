/*
 * Returns the installed app's versionName from PackageManager, or an empty string if the package
 * lookup fails.
 */
package com.project.diagsys.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class APPUtil {
    public static String getStringVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
