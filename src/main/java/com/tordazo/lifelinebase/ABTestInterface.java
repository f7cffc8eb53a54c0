/*
 * Sends one GET request for the ftue A/B test result to the shared request queue, tagged with this
 * class's name; an FTUEABTestListener built from the context handles the reply, and its
 * ErrorListener handles failures.
 */
package com.tordazo.lifelinebase;

import android.content.Context;

import com.android.volley.Request;
import com.tordazo.lifelinebase.utils.FTUEABTestListener;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

public class ABTestInterface {

    public static final String TAG = "ABTestInterface";

    public static void fetchFtueABTestResponse(Context context) {
        LLRequestQueue queue = LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("ab_tests/result/ftue");

        LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new FTUEABTestListener(context), new FTUEABTestListener.ErrorListener());
        stringRequest.setTag(TAG);
        queue.addToRequestQueue(stringRequest);
    }
}
