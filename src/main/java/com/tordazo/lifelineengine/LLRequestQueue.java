/*
 * Keeps one Volley queue for the whole process, created lazily on first use.
 */
package com.tordazo.lifelineengine;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, bound to the application context.
 */
public class LLRequestQueue {
    private static LLRequestQueue instance;
    private final RequestQueue requestQueue;

    private LLRequestQueue(Context context) {
        // Using the application context keeps the singleton from holding on to an Activity for its
        // whole lifetime.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls cannot build two queues; the context passed to later calls
     * is ignored.
     */
    public static synchronized LLRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new LLRequestQueue(context);
        }
        return instance;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }
}
