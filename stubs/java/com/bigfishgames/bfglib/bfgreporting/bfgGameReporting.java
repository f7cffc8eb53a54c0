// Stand-in for the bfglib analytics reporter: logs what it is given.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

import java.util.Hashtable;

public class bfgGameReporting {
    private static final String TAG = "bfgGameReporting";
    private static final bfgGameReporting instance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return instance;
    }

    public void logCustomPlacement(String placement) {
        Log.d(TAG, "placement " + placement);
    }

    public void logRewardedVideoSeenWithProvider(String provider, String placement) {
        Log.d(TAG, "rewarded video seen, provider " + provider + ", placement " + placement);
    }

    public void logCustomEvent(String name, int value1, int value2, String detail1, String detail2, String detail3, Hashtable<String, Object> data) {
        Log.d(TAG, "event " + name + " " + value1 + "/" + value2 + " [" + detail1 + ", " + detail2 + ", " + detail3 + "] " + data);
    }
}
