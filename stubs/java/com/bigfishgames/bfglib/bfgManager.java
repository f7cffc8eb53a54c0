// Stand-in for the bfglib manager: keeps the parent activity and opens the privacy, support and terms pages named in the app's string resources.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bigfishgames.bfglib.bfgutils.bfgUtils;

import java.lang.ref.WeakReference;

public class bfgManager {
    private static final String TAG = "bfgManager";
    private static final bfgManager instance = new bfgManager();
    private static WeakReference<Activity> parentViewController = new WeakReference<>(null);

    public static bfgManager sharedInstance() {
        return instance;
    }

    /** Initialized once an activity has been handed in as parent. */
    public static boolean isInitialized() {
        return getParentViewController() != null;
    }

    public void setParentViewController(Activity activity) {
        parentViewController = new WeakReference<>(activity);
    }

    public static Activity getParentViewController() {
        return parentViewController.get();
    }

    public void showPrivacy() {
        openPage("privacy_url");
    }

    public void showSupport() {
        openPage("support_url");
    }

    public void showTerms() {
        openPage("terms_url");
    }

    /** The page's address is the app's string resource of that name; without one nothing opens. */
    private void openPage(String resourceName) {
        Activity activity = getParentViewController();
        String url = bfgUtils.getStringFromRes(resourceName);
        if (activity == null || url == null) {
            Log.w(TAG, "No activity or no string resource " + resourceName + "; nothing to open");
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
