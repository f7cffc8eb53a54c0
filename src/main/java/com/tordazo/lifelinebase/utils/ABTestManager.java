/*
 * Keeps the client's A/B test assignments in a lazily created singleton. fetchActiveABTestResults
 * sends a Volley GET through the shared request queue. On success, parseABTests replaces the
 * cached list, and two notifications carrying the raw response are posted. On failure, an error
 * notification with no payload is posted. getABTestResult only reads the cached list, so groups
 * become visible only after a successful response has gone through its callback.
 */
package com.tordazo.lifelinebase.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ABTestManager {

    private static ABTestManager instance = null;
    private static final String TAG = "ABTestManager";
    /**
     * Rebuilt by each successful response, with one entry per object-valued key in the order
     * JSONObject yields its keys.
     */
    private ArrayList<ABTest> abTestResults = null;

    private ABTestManager() {
        abTestResults = new ArrayList<>();
    }

    public static ABTestManager getInstance() {
        if (instance == null) {
            instance = new ABTestManager();
        }
        return instance;
    }

    /**
     * Fetch the AB Test results using async request. Will prompt and update using listeners.
     */
    public void fetchActiveABTestResults(Context context) {
        final LLRequestQueue queue = LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("ab_tests/active/dummy");

        try {
            JSONObject jsonObject = new JSONObject();

            LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest
                    (Request.Method.GET, url, jsonObject, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Parsing runs before the notifications are posted, so listeners
                            // reacting to LIFELINE_DATA_FETCHED already see the new groups through
                            // getABTestResult.
                            parseABTests(response);
                            // Broadcast an update to the UI
                            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

                            if(null != nc){
                                NSNotification theNotification;
                                theNotification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", response);
                                nc.postNotification(theNotification, 0L);

                                NSNotification checkpointHudRefresh;
                                checkpointHudRefresh = NSNotification.notificationWithName("UPDATE_CHECKPOINT_HUD", response);
                                nc.postNotification(checkpointHudRefresh, 0L);
                            }

                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "AB Tests not fetched");
                            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                            if(null != nc){
                                NSNotification theNotification;
                                theNotification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                                nc.postNotification(theNotification, 0L);
                            }
                            error.printStackTrace();
                        }
                    });
            queue.addToRequestQueue(jsObjRequest);
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Given valid JSON data from the server, parse out the individual AB Test results.
     */
    private void parseABTests(JSONObject json) {
        // Cleared first, so a response whose parse fails partway leaves only the tests read before
        // the failure, not the previous results.
        abTestResults.clear();
        try {
            Iterator<String> iterator = json.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                Object obj = json.get(key);
                // Top-level values that are not objects are skipped. The outer key itself is never
                // used; lookups go by the inner name field.
                if(obj instanceof JSONObject) {
                    JSONObject test = json.getJSONObject(key);
                    // A missing name throws JSONException, which ends the whole loop. Example:
                    // {"a":{"name":"x","group":2},"b":{"name":"y"}} yields x→2 and y→-1, because b
                    // has no group.
                    String name = test.getString("name");
                    Integer group = -1;
                    if (test.has("group")){
                        group = test.getInt("group");
                    }
                    ABTest abTest = new ABTest(name, group);
                    abTestResults.add(abTest);
                }
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * Given a name, find the appropriate ABTest and return the group result.
     */
    public Integer getABTestResult(String name) {
        // Linear scan where the first equal name wins, so with duplicate names the result depends
        // on key order. The value -1 covers an unknown name, no fetch yet, and a test sent without
        // a group.
        Integer group = -1;

        for(int i=0;i<abTestResults.size();i++){
            ABTest abTest = abTestResults.get(i);
            if(abTest.getName().equals(name)){
                group = abTest.getGroup();
                break;
            }
        }

        return group;
    }

    public class ABTest {

        String name;
        Integer group;

        public ABTest(String name, Integer group) {
            this.name = name;
            this.group = group;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getGroup() {
            return group;
        }

        public void setGroup(Integer group) {
            this.group = group;
        }
    }
}
