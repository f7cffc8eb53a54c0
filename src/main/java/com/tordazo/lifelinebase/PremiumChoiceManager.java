/*
 * Keeps the set of premium choice identifiers bought in a chapter, shared through one lazily
 * created instance. fetchPremiumChoicesForChapter asks the server for a chapter's list and swaps
 * in a new set when the reply arrives. alreadyPurchased and recordPurchase read and add to
 * whichever set is current at the time. The reply's set replaces everything, including identifiers
 * recorded while the request was pending.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The premium choices the player has bought in the current chapter, by choice identifier. Filled
 * from the server when a chapter loads and added to as choices are bought.
 */
public class PremiumChoiceManager {
    private static final String TAG = "PremiumChoiceManager";
    private static PremiumChoiceManager instance = null;

    /**
     * Starts empty, so alreadyPurchased answers false for every choice until a fetch reply or
     * recordPurchase fills it.
     */
    private Set<String> purchasedChoices = new HashSet<>();

    private PremiumChoiceManager() {
    }

    public static PremiumChoiceManager getInstance() {
        if (instance == null) {
            instance = new PremiumChoiceManager();
        }
        return instance;
    }

    /**
     * The set is replaced only when the reply arrives, so it still holds the previous chapter's
     * choices until then.
     */
    public void fetchPremiumChoicesForChapter(int chapterID, Context context) {
        String url = ServerInterface.createServerUrl("choices/premium/" + chapterID);
        LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Set<String> choices = new HashSet<>();
                        // A reply without a "choices" array still replaces the set with an empty
                        // one; for example, a reply of {} leaves no choice purchased.
                        JSONArray array = response.optJSONArray("choices");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // optString turns non-string entries into text, so a numeric 12 is
                                // stored as "12".
                                choices.add(array.optString(i));
                            }
                        }
                        purchasedChoices = choices;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure nothing is replaced and no retry is made here.
                Log.e(TAG, "Premium choices not fetched");
                error.printStackTrace();
            }
        });
        LLRequestQueue.getInstance(context).addToRequestQueue(request);
    }

    public boolean alreadyPurchased(String choiceIdentifier) {
        // Matching is exact string equality; an identifier never recorded gives false.
        return purchasedChoices.contains(choiceIdentifier);
    }

    public void recordPurchase(String choiceIdentifier) {
        // Adds only to the local set and does not tell the server; adding an identifier a second
        // time changes nothing.
        purchasedChoices.add(choiceIdentifier);
    }
}
