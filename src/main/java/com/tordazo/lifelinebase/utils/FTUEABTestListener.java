/*
 * Handles the FTUE A/B test response. It reads the group from a JSON string, stores and logs it
 * through the app's services while the context is still reachable, then posts
 * FTUE_AB_TEST_FETCHED.
 */
package com.tordazo.lifelinebase.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.ContextualFtueManager;
import com.tordazo.lifelinebase.TaxonomyService;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FTUEABTestListener implements Response.Listener<String> {

    WeakReference<Context> contextWeakReference;

    public FTUEABTestListener(Context context) {
        contextWeakReference = new WeakReference<Context>(context);
    }

    @Override
    public void onResponse(String s) {
        int group = 0;
        try {
            JSONObject json = new JSONObject(s);
            // A missing or non-integer group throws here, so nothing is stored and no notification
            // is posted.
            group = json.getInt("group");

            if (contextWeakReference != null && contextWeakReference.get() != null) {
                ContextualFtueManager.setABTestResult(contextWeakReference.get(), group);
                TaxonomyService.logABTestAdded(contextWeakReference.get());
            }


            // Posted even when the context has been collected and the group was not stored.
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (null != nc) {
                NSNotification theNotification;
                theNotification = NSNotification.notificationWithName("FTUE_AB_TEST_FETCHED", null);
                nc.postNotification(theNotification, 0L);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request failures are ignored, and no notification is posted for them.
     */
    public static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) { }
    }
}
