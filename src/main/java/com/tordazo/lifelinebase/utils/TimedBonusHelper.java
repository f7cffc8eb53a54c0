package com.tordazo.lifelinebase.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The timed bonus box of the main menu: a free refill of currency that the server hands out at a
 * fixed interval. The server keeps the timer (timed_bonus/, reset by qa/timed_bonus/<id>); the
 * box counts down to it and collects the bonus when tapped.
 */
public class TimedBonusHelper {
    private static final String TAG = "TimedBonusHelper";

    /**
     * Time the next bonus is ready, from the server's last answer; 0 while unknown.
     */
    private static long readyTime = 0;

    private final View container;
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int amount = 0;
    private String type = "coins";
    private boolean collecting = false;

    public TimedBonusHelper(View container, Activity activity) {
        this.container = container;
        this.activity = activity;
        container.setVisibility(View.GONE);
        ButtonEffect.pressEffect(container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect();
            }
        });
    }

    /**
     * Asks the server for the bonus state and shows the box once it is known. The box stays hidden
     * when the server does not answer.
     */
    public static void setupTimedBonusHelper(final TimedBonusHelper helper, Activity activity) {
        String url = ServerInterface.createServerUrl("timed_bonus/");
        LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        helper.update(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Timed bonus not fetched");
                readyTime = 0;
                helper.container.setVisibility(View.GONE);
            }
        });
        request.setTag(TAG);
        LLRequestQueue.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * True while a bonus is counting down, so a notification can tell the player when it is ready.
     */
    public static boolean isEligibleForTimedBonus() {
        return readyTime > System.currentTimeMillis();
    }

    public long getTimeRemaining() {
        return Math.max(0, readyTime - System.currentTimeMillis());
    }

    private void update(JSONObject response) {
        readyTime = System.currentTimeMillis() + response.optLong("ms_remaining", 0);
        amount = response.optInt("amount", amount);
        type = response.optString("type", type);
        container.setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
        tick();
    }

    /**
     * Shows the countdown, once a second, until the bonus is ready or the menu is gone.
     */
    private void tick() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        TextView text = (TextView) container.findViewById(R.id.timed_refill_text);
        long remaining = getTimeRemaining();
        if (remaining == 0) {
            text.setText(String.format(Locale.US, "Collect %d %s!", amount, type));
        } else {
            long seconds = remaining / 1000;
            text.setText(String.format(Locale.US, "Free %s in %02d:%02d:%02d", type, seconds / 3600, (seconds / 60) % 60, seconds % 60));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1000);
        }
    }

    /**
     * Collects a ready bonus: the server credits it and answers with the new balance and the next
     * wait.
     */
    private void collect() {
        if (getTimeRemaining() > 0 || collecting) {
            return;
        }
        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
            return;
        }
        collecting = true;
        AudioEngine.playSoundHelper(R.raw.button_tap, null);
        String url = ServerInterface.createServerUrl("timed_bonus/");
        LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.POST, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        collecting = false;
                        int awarded = response.optInt("awarded", 0);
                        Player player = PlayerService.getInstance().getCurrentPlayer();
                        if (player != null) {
                            player.setCoins(response.optInt("coins", player.getCoins()));
                            player.setCrystals(response.optInt("crystals", player.getCrystals()));
                        }
                        if ("crystals".equals(response.optString("type"))) {
                            TaxonomyService.logSoftCurrencyCollected(activity, awarded, "timed_bonus");
                        } else {
                            TaxonomyService.logPremiumCurrencyCollected(activity, awarded, "timed_bonus");
                        }
                        update(response);
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            nc.postNotification(NSNotification.notificationWithName("PLAYER_UPDATED", null), 0);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Timed bonus not collected");
                collecting = false;
                setupTimedBonusHelper(TimedBonusHelper.this, activity);
            }
        });
        request.setTag(TAG);
        LLRequestQueue.getInstance(activity).addToRequestQueue(request);
    }
}
