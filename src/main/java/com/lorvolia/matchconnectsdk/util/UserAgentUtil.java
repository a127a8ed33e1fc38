/*
 * Builds a User-Agent from the package name, Android release and device model, in the form
 * "<package> (Android <release>; <model>)".
 */
package com.lorvolia.matchconnectsdk.util;

import android.content.Context;
import android.os.Build;

/**
 * The User-Agent that the overlay's pages are asked with.
 */
public class UserAgentUtil {

    public static String getAppAgent(Context context) {
        return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
