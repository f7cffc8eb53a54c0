package com.tordazo.lifelinebase.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.PremiumChoiceManager;
import com.tordazo.lifelinebase.StoryActivity;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.data.Action;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Handles the reply to POST choices/premium/ from the text story: the choice is recorded as bought,
 * the crystal balance is refreshed, and the story goes on with the chosen action. Both listeners
 * hold the activity weakly and do nothing once it has been collected.
 */
public class TextOnlyPremiumChoiceListener implements Response.Listener<JSONObject> {

    private static final String TAG = "PremiumChoiceListener";

    private final WeakReference<StoryActivity> activity;
    private final String size;
    private final String chapterID;
    private final Action premiumChoice;
    private final String index;

    public TextOnlyPremiumChoiceListener(WeakReference<StoryActivity> activity, String size, String chapterID, Action premiumChoice, String index) {
        this.activity = activity;
        this.size = size;
        this.chapterID = chapterID;
        this.premiumChoice = premiumChoice;
        this.index = index;
    }

    @Override
    public void onResponse(JSONObject response) {
        PremiumChoiceManager.getInstance().recordPurchase(premiumChoice.identifier);

        if (activity != null && activity.get() != null) {
            StoryActivity storyActivity = activity.get();
            storyActivity.setPerformingPremiumChoice(false);
            PremiumChoiceListener.onChoiceBought(storyActivity, response, size, chapterID);

            EngineManager.getInstance(storyActivity).triggerWaypoint(premiumChoice.identifier, index);
        }
    }

    public static class ErrorListener implements Response.ErrorListener {
        private final WeakReference<StoryActivity> activity;

        public ErrorListener(WeakReference<StoryActivity> activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Premium choice purchase failed");
            if (activity != null && activity.get() != null) {
                activity.get().setPerformingPremiumChoice(false);
                activity.get().premiumChoiceFailure();
                // Redrawing brings back the choice row that faded out when it was tapped.
                activity.get().onSequenceUpdate(null);
            }
        }
    }
}
