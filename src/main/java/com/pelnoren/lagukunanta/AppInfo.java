/*
 * Static helpers that read the app's label resource, a string by id, and the installed version
 * name from the package manager.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppInfo {
    /**
     * No instances; everything is static.
     */
    private AppInfo() {
    }

    /**
     * Returns the resource id of the app's name, as the manifest labels the app.
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource
        // reference.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the string with the given resource id, such as the app's name.
     */
    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }

    /**
     * Returns the version name of this package, or an empty string if the package manager does
     * not know it.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
