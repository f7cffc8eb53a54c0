// Stand-in for the Vungle ad service: fetches no ads; a loaded placement plays at once as a completed view.
// As the ad service's server would, it then calls the game's server back (POST ads/reward, at the base URL of the
// app's setting lifeline.server) for the signed-in player, before the app hears that the ad ended.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bigfishgames.bfglib.bfgreporting.bfgRave;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {
    private static final String TAG = "VunglePub";
    private static final VunglePub instance = new VunglePub();

    private final Set<String> loadedPlacements = new HashSet<>();
    private final List<VungleAdEventListener> listeners = new ArrayList<>();

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        Log.d(TAG, "init " + appId);
    }

    /** Marks the placement loaded and reports it available to the listeners. */
    public void loadAd(final String placement) {
        synchronized (this) {
            loadedPlacements.add(placement);
        }
        dispatch(new Event() {
            @Override
            public void to(VungleAdEventListener listener) {
                listener.onAdAvailabilityUpdate(placement, true);
            }
        });
    }

    public synchronized boolean isAdPlayable(String placement) {
        return loadedPlacements.contains(placement);
    }

    /**
     * Plays a loaded placement once (onAdStart, then onAdEnd as a completed view, after the reward call);
     * otherwise onUnableToPlayAd.
     */
    public void playAd(final String placement) {
        final boolean loaded;
        synchronized (this) {
            loaded = loadedPlacements.remove(placement);
        }
        if (!loaded) {
            dispatchPlay(placement, false);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                reward(placement);
                dispatchPlay(placement, true);
            }
        }).start();
    }

    /** The ad server's call to the game's server for a completed view; none without a player or a server setting. */
    private void reward(String placement) {
        String server = System.getProperty("lifeline.server");
        String player = bfgRave.sharedInstance().currentRaveId();
        if (server == null || player == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + (server.endsWith("/") ? "" : "/") + "ads/reward").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("rave_id", player).put("placement", placement).toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "reward for " + placement + ": " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "reward call failed", e);
        }
    }

    private void dispatchPlay(final String placement, final boolean loaded) {
        dispatch(new Event() {
            @Override
            public void to(VungleAdEventListener listener) {
                if (loaded) {
                    listener.onAdStart(placement);
                    listener.onAdEnd(placement, true, false);
                } else {
                    listener.onUnableToPlayAd(placement, "No ad loaded for " + placement);
                }
            }
        });
    }

    public synchronized void addEventListeners(VungleAdEventListener... added) {
        listeners.addAll(Arrays.asList(added));
    }

    public synchronized void clearEventListeners() {
        listeners.clear();
    }

    private interface Event {
        void to(VungleAdEventListener listener);
    }

    /** Runs the event for each listener registered at the time it is posted, on the main looper. */
    private void dispatch(final Event event) {
        final List<VungleAdEventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener listener : targets) {
                    event.to(listener);
                }
            }
        });
    }
}
