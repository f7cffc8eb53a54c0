package com.tordazo.lifelinebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.lifelinebase.model.LifelineRaveDelegate;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.utils.ABTestManager;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in player: the Rave ID from the sign-in service, the game server's login token and
 * the local copy of the server's player record. Everything is kept in memory only, so a new
 * process logs in again.
 */
public class PlayerService {
    private static final String TAG = "PlayerService";
    private static PlayerService instance = null;

    private String raveID = null;
    private String loginToken = null;
    private Player currentPlayer = null;

    private PlayerService() {
    }

    public static PlayerService getInstance() {
        if (instance == null) {
            instance = new PlayerService();
        }
        return instance;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getRaveID() {
        return raveID;
    }

    public void setRaveID(String raveID) {
        this.raveID = raveID;
    }

    /**
     * The server's numeric player id as a string, or null before the first login.
     */
    public String getPlayerID() {
        return currentPlayer != null ? Integer.toString(currentPlayer.getPlayerID()) : null;
    }

    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Logged in to the game server, i.e. a login token was received in this process.
     */
    public boolean isLoggedIn() {
        return loginToken != null;
    }

    /**
     * 1 while a player is signed in to the sign-in service, else 0.
     */
    public int isAuthenticated() {
        return bfgRave.sharedInstance().currentRaveId() != null ? 1 : 0;
    }

    /**
     * Signs in through Rave when there is no Rave ID yet, then logs in to the game server with it.
     * The result is posted: LIFELINE_LOGIN_SUCCEEDED, RAVE_LOGIN_ERROR when there is no Rave ID,
     * LIFELINE_DATA_ERROR when the server login fails.
     */
    public void attemptToLogIn(Activity activity) {
        if (raveID == null) {
            raveID = bfgRave.sharedInstance().currentRaveId();
        }
        if (raveID == null) {
            bfgRave.sharedInstance().signIn(activity);
            raveID = bfgRave.sharedInstance().currentRaveId();
        }
        if (raveID == null) {
            postNotification(LifelineRaveDelegate.RAVE_LOGIN_ERROR);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rave_id", raveID);
            LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.POST, ServerInterface.createServerUrl("player/login/"), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Player player = new Player();
                            player.initialize(response);
                            if (player.getWebToken() == null) {
                                Log.e(TAG, "Login reply without a token");
                                postNotification("LIFELINE_DATA_ERROR");
                            } else {
                                currentPlayer = player;
                                loginToken = player.getWebToken();
                                postNotification("LIFELINE_LOGIN_SUCCEEDED");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error when logging in");
                    error.printStackTrace();
                    postNotification("LIFELINE_DATA_ERROR");
                }
            });
            LLRequestQueue.getInstance(activity).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
            postNotification("LIFELINE_DATA_ERROR");
        }
    }

    /**
     * Starts the catalog, library, free chapter credit and A/B test fetches. Each one posts
     * LIFELINE_DATA_FETCHED (or LIFELINE_DATA_ERROR) once; the count of those is returned.
     */
    public int updatePlayerGamebookData(Context context) {
        GameBookService.getInstance().retrieveAvailableBooks(context);
        LibraryManager.getInstance().fetchLibrary(context);
        FreeChapterManager.getInstance().fetchFreeChapterCredits(context);
        ABTestManager.getInstance().fetchActiveABTestResults(context);
        return 4;
    }

    /**
     * Fetches the player record and posts PLAYER_UPDATED once it is stored.
     */
    public void updatePlayerInfo(Context context) {
        LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.GET, ServerInterface.createServerUrl("player/"), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject playerData = response.getJSONObject("player_data");
                            if (currentPlayer == null) {
                                currentPlayer = new Player();
                            }
                            currentPlayer.update(playerData);
                            postNotification("PLAYER_UPDATED");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error when requesting player info");
                error.printStackTrace();
            }
        });
        LLRequestQueue.getInstance(context).addToRequestQueue(request);
    }

    public void showBFGLoginScreen(Activity activity) {
        bfgRave.sharedInstance().signIn(activity);
    }

    /**
     * Signs out of Rave; the Rave delegate then clears the Rave ID and restarts the app.
     */
    public void logoutUser() {
        bfgRave.sharedInstance().signOut(bfgManager.getParentViewController());
    }

    /**
     * A player who signed in with another Rave ID than the one in use: the server moves the
     * logged-in player over to the new ID and answers with a new login, then the app starts over
     * from the launcher to fetch that player's data. Without a login the launcher logs in with the
     * new ID. With no previous ID there is nothing to move.
     */
    public void performAccountMerge(final Activity activity, final String currentRaveID, String previousRaveID) {
        raveID = currentRaveID;
        if (previousRaveID == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rave_id", currentRaveID);
            LLJsonObjectRequest request = new LLJsonObjectRequest(Request.Method.POST, ServerInterface.createServerUrl("player/merge/"), jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Player player = new Player();
                            player.initialize(response);
                            currentPlayer = player.getWebToken() != null ? player : null;
                            loginToken = player.getWebToken();
                            restart(activity);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Account merge failed");
                    error.printStackTrace();
                    loginToken = null;
                    currentPlayer = null;
                    restart(activity);
                }
            });
            LLRequestQueue.getInstance(activity).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void restart(Activity activity) {
        Intent intent = new Intent(activity, LibrarySplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    private static void postNotification(String name) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.postNotification(NSNotification.notificationWithName(name, null), 0);
        }
    }
}
