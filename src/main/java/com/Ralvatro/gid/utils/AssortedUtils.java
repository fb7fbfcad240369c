package com.Ralvatro.gid.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and the app's string preferences, kept in "GID" beside the storage "Path".
 */
public class AssortedUtils {
    public static int GetScreenWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int GetScreenHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    private static DisplayMetrics metrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** Returns the saved value, or "" when none is saved. */
    public static String GetPrefs(String key, Context context) {
        // MODE_PRIVATE keeps the "GID" file readable by this app alone.
        return context.getSharedPreferences("GID", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SavePrefs(String key, String value, Context context) {
        // apply writes to disk in the background; a read right after still sees the new value in
        // memory.
        context.getSharedPreferences("GID", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
