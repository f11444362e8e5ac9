/*
 * Reads a build identifier from the app's manifest meta-data, returning null when the package
 * cannot be found.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ErrorTracker {

    public static String loadBuildVersionFromBundle(Context context) {
        try {
            // The GET_META_DATA flag is needed because without it metaData is not filled in.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("cc_build_sha");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
