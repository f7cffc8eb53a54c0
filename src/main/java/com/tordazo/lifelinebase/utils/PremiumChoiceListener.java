package com.tordazo.lifelinebase.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.GraphicStoryActivity;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.PremiumChoiceManager;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.data.Action;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Handles the reply to POST choices/premium/ from the graphic story: the choice is recorded as
 * bought, the crystal balance is refreshed, the choice buttons go away and the story goes on with
 * the chosen action. Both listeners hold the activity weakly and do nothing once it has been
 * collected.
 */
public class PremiumChoiceListener implements Response.Listener<JSONObject> {

    private static final String TAG = "PremiumChoiceListener";

    private final WeakReference<GraphicStoryActivity> activity;
    private final String size;
    private final String chapterID;
    private final Action premiumChoice;

    public PremiumChoiceListener(WeakReference<GraphicStoryActivity> activity, String size, String chapterID, Action premiumChoice) {
        this.activity = activity;
        this.size = size;
        this.chapterID = chapterID;
        this.premiumChoice = premiumChoice;
    }

    @Override
    public void onResponse(JSONObject response) {
        PremiumChoiceManager.getInstance().recordPurchase(premiumChoice.identifier);

        if (activity != null && activity.get() != null) {
            GraphicStoryActivity graphicStoryActivity = activity.get();
            graphicStoryActivity.setPerformingPremiumChoice(false);
            onChoiceBought(graphicStoryActivity, response, size, chapterID);

            graphicStoryActivity.getMainButtonContainer().hideChoiceButtons(graphicStoryActivity.isFirstSequence());
            EngineManager.getInstance(graphicStoryActivity.getApplicationContext()).triggerWaypoint(premiumChoice.identifier);
        }
    }

    /**
     * Logs the crystals the reply says were spent, takes the player's new balance from it, and
     * hides the currency frame.
     */
    static void onChoiceBought(Context context, JSONObject response, String size, String chapterID) {
        TaxonomyService.logSoftCurrencySpent(context, response.optInt("cost"), Integer.parseInt(chapterID), "premium_choice_" + size);

        Player player = PlayerService.getInstance().getCurrentPlayer();
        if (player != null) {
            player.setCrystals(response.optInt("crystals", player.getCrystals()));
        }
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.postNotification(NSNotification.notificationWithName("PLAYER_UPDATED", null), 0);
            nc.postNotification(NSNotification.notificationWithName("HIDE_CURRENCY", null), 0);
        }
    }

    public static class ErrorListener implements Response.ErrorListener {
        private final WeakReference<GraphicStoryActivity> activity;

        public ErrorListener(WeakReference<GraphicStoryActivity> activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Premium choice purchase failed");
            if (activity != null && activity.get() != null) {
                activity.get().setPerformingPremiumChoice(false);
                activity.get().premiumChoiceFailure();
            }
        }
    }
}
