// Stand-in for the bfglib utilities: string resources by name, tablet test and a device id, all through bfgManager's parent activity.
package com.bigfishgames.bfglib.bfgutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bigfishgames.bfglib.bfgManager;

import java.util.UUID;

public class bfgUtils {
    private static final String TAG = "bfgUtils";
    private static String udid;

    /** The app's string resource of that name, or null if there is none (or no parent activity). */
    public static String getStringFromRes(String name) {
        Context context = bfgManager.getParentViewController();
        if (context == null) {
            Log.w(TAG, "No parent activity to read string " + name);
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static boolean isTablet() {
        Context context = bfgManager.getParentViewController();
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A random id made once and kept in SharedPreferences (only in memory while no activity is known). */
    public static synchronized String bfgUDID() {
        Context context = bfgManager.getParentViewController();
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences("bfglib", Context.MODE_PRIVATE);
        String stored = prefs == null ? null : prefs.getString("udid", null);
        if (stored != null) {
            return stored;
        }
        if (udid == null) {
            udid = UUID.randomUUID().toString();
        }
        if (prefs != null) {
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
