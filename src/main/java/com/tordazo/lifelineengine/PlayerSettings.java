/*
 * Gives static typed reads and writes over one private SharedPreferences file, with no state of
 * its own. Every method looks the file up again by name, so all callers share the same values.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings and flags, kept in the SharedPreferences file "lifeline preferences"
 * (EngineManager also reads that file directly).
 */
public class PlayerSettings {
    public static final String PREFERENCES_NAME = "lifeline preferences";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the default when the key is absent; a key stored with another type makes the
     * SharedPreferences getter throw ClassCastException.
     */
    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background. A read straight
        // after sees the new value, but a process kill before the disk write can lose it.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int readInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void writeInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long readLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void writeLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void writeString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
