/*
 * Keeps a count of free chapter credits in a single lazily created instance.
 * fetchFreeChapterCredits asks the server for the count and stores its "credits" value, then posts
 * "LIFELINE_DATA_FETCHED" with the response. If the request fails it posts "LIFELINE_DATA_ERROR"
 * instead. spendFreeChapterCredit lowers the count locally only. The count stays 0 until a fetch
 * succeeds.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import org.json.JSONObject;

public class FreeChapterManager {

    private static final String TAG = "FreeChapterManager";

    private static FreeChapterManager instance = null;
    /**
     * Package-visible; written by the response listener and by spendFreeChapterCredit.
     */
    int freeChapterCredits = 0;

    private FreeChapterManager() {
    }

    public static FreeChapterManager getInstance() {
        if (instance == null) {
            instance = new FreeChapterManager();
        }
        return instance;
    }

    public void fetchFreeChapterCredits(final Context context) {

        LLRequestQueue requestQueue;
        requestQueue = LLRequestQueue.getInstance(context);
        // The path ends in a fixed "dummy" segment, and the request sends an empty JSON object.
        String freeChapterCreditsUrl = ServerInterface.createServerUrl("library/free_chapter_credits/dummy");
        try {
            JSONObject jsonObject = new JSONObject();

            LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest(
                    Request.Method.GET, freeChapterCreditsUrl, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // If "credits" is missing or not an int, the old count is kept,
                                // but the fetched notification is still posted.
                                Integer numCredits = response.getInt("credits");
                                freeChapterCredits = numCredits;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                            if (nc != null) {
                                NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", response);
                                nc.postNotification(notification, 0L);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Free chapters not fetched");
                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    if (nc != null) {
                        NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                        nc.postNotification(notification, 0L);
                    }
                    // The error notification is posted before the stack trace is printed, so
                    // observers hear of the failure either way.
                    error.printStackTrace();
                }
            }
            );
            requestQueue.addToRequestQueue(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFreeChapterCredits() {
        return freeChapterCredits;
    }

    public int spendFreeChapterCredit() {
        Log.d(TAG, "Spending free chapter credit");
        // Returns the count after spending, so 3 becomes 2. There is no lower bound, so from 0 it
        // returns -1.
        freeChapterCredits--;
        return freeChapterCredits;
    }
}
