package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which version of each downloaded bundle (a chapter key or a book name) is unzipped
 * under cacheDir/ll_unzipped/<name>/<version>/.
 */
public class BundleVersionManager {
    private static final String PREFERENCES_NAME = "bundle versions";
    private static BundleVersionManager instance;
    private Context context;

    public static synchronized BundleVersionManager getInstance(Context context) {
        if (instance == null) {
            instance = new BundleVersionManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The version last unzipped for the name, or null when none is.
     */
    public static String getBundleVersionFromCache(String name, Context context) {
        return getInstance(context).preferences().getString(name, null);
    }

    public void setVersionForGame(String name, String version) {
        preferences().edit().putString(name, version).commit();
    }

    public void clearVersionForGame(String name) {
        preferences().edit().remove(name).commit();
    }

    public void clearVersionCache() {
        preferences().edit().clear().commit();
    }
}
