/*
 * Tracks whether the player has finished the tutorial, keeping that in memory, in player settings
 * under "ftue_completed", and on the server at "ftue/completed/". checkFtueCompleted reads the
 * server's answer and copies it into the local setting. completeFtue, reached through
 * handleAuthPage, sets the flags, lets gameplay continue, writes the local flag and posts
 * completion to the server. The manager also holds weak references to an activity and a container
 * view, and a gameplay-paused flag that handleDailyLoginBonus clears. A single lazily created
 * instance is shared.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.ServerInterface;
import com.tordazo.lifelineengine.data.Action;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FtueManager {
    private static final String TAG = "FtueManager";
    private static FtueManager instance = null;
    private boolean isInFtue = false;
    /**
     * Every internal path sets this together with playerHasCompletedFtue, but each has its own
     * setter, so callers can set them apart.
     */
    private boolean hasCompletedFtue = false;
    private boolean playerHasCompletedFtue = false;
    private boolean pauseGameplay = false;
    private boolean noCurrencyUpdate = true;

    /**
     * Weak references let the activity and container be garbage-collected, so their getters may
     * return null.
     */
    private WeakReference<bfgActivity> bfgActivityWeakReference = null;
    private WeakReference<RelativeLayout> ftueContainer = null;

    public static final String GAME_STARTED = "GAME_STARTED";
    public static final String CHECKPOINT_REACHED = "CHECKPOINT_REACHED";
    public static final String CHOICE_SELECTED = "CHOICE_SELECTED";
    public static final String PREMIUM_CHOICE_SHOWN = "PREMIUM_CHOICE_SHOWN";
    public static final String PREMIUM_CHOICE_SELECTED = "PREMIUM_CHOICE_SELECTED";
    public static final String CHAPTER_END = "CHAPTER_END";

    private String firstChoiceText = "";


    private FtueManager() {
    }

    public static FtueManager getInstance() {
        if (instance == null) {
            instance = new FtueManager();
        }
        return instance;
    }


    /**
     * On success it parses the reply, then posts "LIFELINE_DATA_FETCHED" with no payload; on
     * failure it posts "LIFELINE_DATA_ERROR". handleResponse catches its own parse errors, so the
     * fetched notification is still posted after a bad reply.
     */
    public void checkFtueCompleted(final Context context) {
        LLRequestQueue requestQueue;
        requestQueue = LLRequestQueue.getInstance(context);
        String ftueCompletedUrl = ServerInterface.createServerUrl("ftue/completed/");
        LLStringRequest stringRequest = new LLStringRequest(
                Request.Method.GET, ftueCompletedUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            handleResponse(response, context);
                            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                            if (nc != null) {
                                NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", null);
                                nc.postNotification(notification, 0L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PlayerService", "Error when requesting ftue info");
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                    nc.postNotification(notification, 0L);
                }
                error.printStackTrace();
            }
        }
        );
        requestQueue.addToRequestQueue(stringRequest);

    }

    /**
     * Unlike completeFtue, this leaves the completion flags and stored settings untouched.
     */
    private void stopFtue() {
        this.isInFtue = false;
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void setBFGActivityReference(bfgActivity menu) {
        this.bfgActivityWeakReference = new WeakReference<>(menu);
    }

    /**
     * Returns null when no container was set, when it was cleared, or after the view has been
     * collected.
     */
    public RelativeLayout getFtueContainer() {
        RelativeLayout result = null;
        if (this.ftueContainer != null) {
            result = this.ftueContainer.get();
        }
        return result;
    }

    /**
     * Removes itself as an observer first, so later notifications no longer reach it. It sets the
     * in-memory flags before the local and server writes. The local flag is written before the
     * server call, and a server failure is only logged.
     */
    private void completeFtue(Activity activity) {

        NSNotificationCenter.defaultCenter().removeObserver(this);
        hasCompletedFtue = true;
        playerHasCompletedFtue = true;
        isInFtue = false;
        this.unpauseGameplay();
        this.markCompletedLocal(true, activity);
        this.markCompletedOnServer(activity);
        bfgGameReporting.sharedInstance().logCustomPlacement("ftue_end");
    }

    /**
     * Expects a JSON object with a boolean "completed". For example, {"completed":true} sets both
     * flags and writes true locally. A missing key or a non-JSON body throws, is caught, and
     * leaves all state unchanged.
     */
    private void handleResponse(String responseStr, Context context) {
        try {
            JSONObject response = new JSONObject(responseStr);
            boolean completed = response.getBoolean("completed");
            hasCompletedFtue = completed;
            playerHasCompletedFtue = completed;
            this.markCompletedLocal(hasCompletedFtue, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the flag that isCompletedFtueFlagSet reads.
     */
    public void markCompletedLocal(boolean completed, Context context) {
        PlayerSettings.writeBoolean(context, "ftue_completed", completed);
    }

    /**
     * Returns false only if building or queueing the request throws. The server's answer arrives
     * later and only errors are logged, so true does not mean the server recorded completion.
     */
    public boolean markCompletedOnServer(Context context) {
        boolean result = true;
        LLRequestQueue requestQueue;
        requestQueue = LLRequestQueue.getInstance(context);
        String ftueCompletedUrl = ServerInterface.createServerUrl("ftue/completed/");

        try {
            JSONObject jsonObject = new JSONObject();
            LLJsonObjectRequest stringRequest = new LLJsonObjectRequest(
                    Request.Method.POST, ftueCompletedUrl, jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // no need to do anything for this response
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error when marking ftue complete");
                    error.printStackTrace();

                }
            }
            );
            requestQueue.addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }


    /**
     * The daily bonus step of the tutorial is over once its dialog closes, so play goes on.
     */
    public void handleDailyLoginBonus(Activity activity) {
        unpauseGameplay();
    }

    /**
     * The sign-in offer page is the last step; a player already signed in has nothing left to do
     * there, so the tutorial completes.
     */
    public void handleAuthPage(Activity activity) {
        completeFtue(activity);
    }

    public boolean isInFtue() {
        return isInFtue;
    }

    public boolean isHasCompletedFtue() {
        return hasCompletedFtue;
    }

    public WeakReference<bfgActivity> getBfgActivityWeakReference() {
        return bfgActivityWeakReference;
    }

    /**
     * Sets both in-memory flags only; nothing is written to settings or sent to the server.
     */
    public void clientFtueCompleted() {
        this.hasCompletedFtue = true;
        playerHasCompletedFtue = true;
    }

    public void setFtueContainer(RelativeLayout ftueContainer) {
        // Passing null drops the reference, so getFtueContainer returns null.
        if (ftueContainer == null) {
            this.ftueContainer = null;
        } else {
            this.ftueContainer = new WeakReference<>(ftueContainer);
        }
    }

    private void pauseGameplay() {
        this.pauseGameplay = true;
    }

    public void unpauseGameplay() {
        this.pauseGameplay = false;
    }

    public boolean isGameplayPaused() {
        return this.pauseGameplay;
    }

    /**
     * Compares the choice's identifier with firstChoiceText; a null choice gives false.
     */
    public boolean isFirstChoice(Action currencyChoice) {
        boolean result = false;
        if (firstChoiceText != null && currencyChoice != null) {
            result = firstChoiceText.equals(currencyChoice.identifier);
        }
        return result;
    }

    /**
     * Gives true when either choice's identifier matches, but if either choice is null the result
     * is false even when the other would match.
     */
    public boolean isEitherFirstChoice(Action choice1, Action choice2) {
        boolean result = false;
        if (firstChoiceText != null && choice1 != null && choice2 != null) {
            if (firstChoiceText.equals(choice1.identifier) || firstChoiceText.equals(choice2.identifier)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the stored flag and defaults to false if it was never written. It does not depend on
     * the in-memory flags.
     */
    public boolean isCompletedFtueFlagSet(Context context) {
        SharedPreferences pref = PlayerSettings.getPreferences(context);
        boolean result = pref.getBoolean("ftue_completed", false);
        return result;
    }


    public boolean noCurrencyUpdate() {
        return noCurrencyUpdate;
    }

    public boolean isPlayerHasCompletedFtue() {
        return playerHasCompletedFtue;
    }

    public void setPlayerHasCompletedFtue(boolean playerHasCompletedFtue) {
        this.playerHasCompletedFtue = playerHasCompletedFtue;
    }

    public void setHasCompletedFtue(boolean hasCompletedFtue) {
        this.hasCompletedFtue = hasCompletedFtue;
    }

    /**
     * Pairs a chapter ID with a title. As a non-static inner class, it needs an outer instance to
     * be created, as in FtueManager.getInstance().new FtueBook(id, title).
     */
    public class FtueBook {
        Integer chapterID;
        String chapterTitle;

        public FtueBook(Integer chapterID, String chapterTitle) {
            this.chapterID = chapterID;
            this.chapterTitle = chapterTitle;
        }

        public Integer getChapterID() {
            return chapterID;
        }

        public void setChapterID(Integer chapterID) {
            this.chapterID = chapterID;
        }

        public String getChapterTitle() {
            return chapterTitle;
        }

        public void setChapterTitle(String chapterTitle) {
            this.chapterTitle = chapterTitle;
        }
    }

}
