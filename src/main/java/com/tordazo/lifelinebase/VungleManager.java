package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

/**
 * The app's single access to the rewarded-video ad service; one ad plays at a time.
 */
public class VungleManager {
    private static final String TAG = "VungleManager";
    private static VungleManager instance = null;

    private final VunglePub vunglePub = VunglePub.getInstance();
    private boolean adPlaying = false;

    private VungleManager(Context context) {
        vunglePub.init(context.getApplicationContext(), context.getPackageName());
    }

    public static synchronized VungleManager getInstance(Context context) {
        if (instance == null) {
            instance = new VungleManager(context);
        }
        return instance;
    }

    /**
     * A screen of the app is in front again, so no ad covers it any more.
     */
    public void onResume() {
        adPlaying = false;
    }

    /**
     * Nothing to stop: an ad that is playing runs to its end on its own screen.
     */
    public void onPause() {
    }

    public void loadAd(String placement) {
        vunglePub.loadAd(placement);
    }

    public boolean isAdPlayable(String placement) {
        return vunglePub.isAdPlayable(placement);
    }

    public void clearListeners() {
        vunglePub.clearEventListeners();
    }

    public void addListener(VungleAdEventListener listener) {
        vunglePub.addEventListeners(listener);
    }

    public void playAd(String placement) {
        if (adPlaying) {
            Log.d(TAG, "Not playing " + placement + ": an ad is playing");
        } else {
            vunglePub.playAd(placement);
        }
    }

    public void setIsAdPlaying(boolean playing) {
        adPlaying = playing;
    }
}
