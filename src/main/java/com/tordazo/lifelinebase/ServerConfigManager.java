/*
 * Loads economy and server settings from the game server and answers lookups against them with
 * fixed defaults. A single shared instance starts with empty JSON objects, so the getters return
 * their defaults until fetchServerInfo succeeds. On a parsable reply that call replaces both
 * objects and posts a fetched notification; a failed request posts an error notification instead.
 * The helpers read one value from the sinks, awards or types section and fall back to the given
 * default whenever the section, the key or the value's type does not match.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager {
    /**
     * Relative path passed to ServerInterface.createServerUrl to build the config request URL.
     */
    private final String appInfoString = "app/server_info/";

    /**
     * Created lazily by getInstance and shared by all of its callers.
     */
    static private ServerConfigManager instance = null;

    /**
     * These start as empty objects and are replaced only by a successful fetch. The getters read
     * them on every call, so they see the latest config.
     */
    private JSONObject economy;
    private JSONObject server;
    /**
     * Stays null unless a fetched config contains android_version.
     */
    private String currentAppVersion = null;

    static public final String COINS = "coins";
    static public final String CRYSTALS = "crystals";

    private ServerConfigManager() {
        economy = new JSONObject();
        server = new JSONObject();
    }

    static public ServerConfigManager getInstance() {
        if(instance == null) {
            instance = new ServerConfigManager();
        }
        return instance;
    }

    public void fetchServerInfo(Context context) {
        LLRequestQueue queue = LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl(appInfoString);
        // The listener runs only once the reply arrives. Getters called before then still see the
        // previous or empty config.
        LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject config = new JSONObject(response);

                    // Both sections must be present. If economy parses but server is missing,
                    // getJSONObject throws after economy has already been replaced; the exception
                    // is only printed and no notification is posted.
                    economy = config.getJSONObject("economy");
                    server = config.getJSONObject("server");

                    // Optional key; when it is absent, the previously stored version is kept.
                    if (config.has("android_version"))
                        currentAppVersion = config.getString("android_version");

                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    // Listeners registered for LIFELINE_DATA_FETCHED learn that the getters now
                    // reflect the fetched config.
                    if (nc != null) {
                        NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", null);
                        nc.postNotification(notification, 0);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PlayerService", "Error when requesting player library info");
                // On failure, economy and server are left untouched, so the getters keep returning
                // their earlier or default values.
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                    nc.postNotification(notification, 0);
                }
                error.printStackTrace();
            }
        });
        queue.addToRequestQueue(stringRequest);

    }

    public String getCloudURL() {
        String result = "https://cdn.example/assets/static_assets/";
        try {
            // A configured cloud value without a trailing slash gets one, so a value ending in
            // assets becomes assets/ and callers can append file names directly. Without a cloud
            // key the built-in default is returned.
            if (server.has("cloud")) {
                result = server.getString("cloud");
                if (!result.endsWith("/")) {
                    result += "/";
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getCDNUrl() {
        String result = "https://cdn.example/assets/static_assets/";
        try {
            // Same rule as getCloudURL, but read from the cdn key.
            if (server.has("cdn")) {
                result = server.getString("cdn");
                if (!result.endsWith("/")) {
                    result += "/";
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getCoinToCrystalCost() {
        // Falls back to 10 when sinks or crystals_per_coin is missing or is not an integer.
        return getSinkValue("crystals_per_coin", 10);
    }

    public int getChapterCost(String type) {
        int result = 3;
        // The default of 3 stays when sinks has no chapter_costs object or no integer for type.
        // Unlike the helpers, this method prints a stack trace in that case.
        if (economy.has("sinks")) {
            try {
                JSONObject obj = economy.getJSONObject("sinks").getJSONObject("chapter_costs");
                result  = obj.getInt(type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public int getRewardedVideoAmount() {
        return getAwardValue("video_reward_crystals", 2);
    }

    public JSONObject getFtueAwards() {
        // The null argument selects the JSONObject overload, so this returns null when
        // ftue_rewards is absent and callers must handle that.
        JSONObject result = getAwardValue("ftue_rewards", null);
        return result;
    }

    public int getChapterReplayCost() {
        return getSinkValue("play_chapter_again", 1);
    }

    public String getChapterReplayType() {
        return getCurrencyType("play_chapter_again", COINS);
    }

    public String getTimedRefillType() {
        return getCurrencyType("timed_refill", COINS);
    }

    public int getWaypointRewindCost() {
        return getSinkValue("crystals_per_waypoint", 2);
    }

    /**
     * Reads sinks.key as an int. A missing sinks section, a missing key, or a value that getInt
     * cannot convert each yields defaultValue, and the exception is swallowed.
     */
    private int getSinkValue(String key, int defaultValue) {
        int result = defaultValue;
        if (economy.has("sinks")) {
            try {
                JSONObject sinks = economy.getJSONObject("sinks");
                if (sinks.has(key)) {
                    result = sinks.getInt(key);
                }
            } catch (Exception e) {
                // Just return the default for everything else
            }
        }
        return result;
    }

    /**
     * Object variant used for nested cost tables. Passing null as the default picks this overload,
     * because an int cannot be null.
     */
    private JSONObject getSinkValue(String key, JSONObject defaultValue) {
        JSONObject result = defaultValue;
        if (economy.has("sinks")) {
            try {
                JSONObject sinks = economy.getJSONObject("sinks");
                if (sinks.has(key)) {
                    result = sinks.getJSONObject(key);
                }
            } catch (Exception e) {
                // Just return the default for everything else
            }
        }
        return result;
    }

    private int getAwardValue(String key, int defaultValue) {
        int result = defaultValue;
        if (economy.has("awards")) {
            try {
                JSONObject awards = economy.getJSONObject("awards");
                if (awards.has(key)) {
                    result = awards.getInt(key);
                }
            } catch (Exception e) {
                // Just return the default for everything else
            }
        }
        return result;
    }

    /**
     * Public, so callers can ask for any key under types. A missing section or key returns
     * defaultValue.
     */
    public String getCurrencyType(String key, String defaultValue) {
        String result = defaultValue;
        if (economy.has("types")) {
            try {
                JSONObject types = economy.getJSONObject("types");
                if (types.has(key)) {
                    result = types.getString(key);
                }
            } catch (Exception e) {
                // Just return the default for everything else
            }
        }
        return result;
    }

    private JSONObject getAwardValue(String key, JSONObject defaultValue) {
        JSONObject result = defaultValue;
        if (economy.has("awards")) {
            try {
                JSONObject awards = economy.getJSONObject("awards");
                if (awards.has(key)) {
                    result = awards.getJSONObject(key);
                }
            } catch (Exception e) {
                // Just return the default for everything else
            }
        }
        return result;
    }

    public int getPremiumChoiceCost(String type) {
        int result = 0;
        // Result stays 0 when premium_choice_costs is absent, has no entry for type, or holds a
        // value that is not an integer.
        JSONObject choiceCosts = getSinkValue("premium_choice_costs", null);
        if (choiceCosts != null && choiceCosts.has(type)) {
            try {
                result = choiceCosts.getInt(type);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public String getCurrentAppVersion() {
        return currentAppVersion;
    }
}
