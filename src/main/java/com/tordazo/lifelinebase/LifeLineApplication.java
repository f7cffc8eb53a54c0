package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tordazo.lifelineengine.ServerInterface;

/**
 * Picks the game server for the build and keeps track of whether a screen of the app is in front
 * (isActivityVisible) and whether the whole app went to the background (bfgActivity.isAppWentToBg).
 */
public class LifeLineApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static boolean activityVisible = false;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ServerInterface.initialize(BuildConfig.FLAVOR_env);
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityPaused();
    }

    /**
     * The next screen starts before the previous one stops, so the count reaches 0 only when the
     * app leaves the front.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            bfgActivity.isAppWentToBg = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            bfgActivity.isAppWentToBg = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
