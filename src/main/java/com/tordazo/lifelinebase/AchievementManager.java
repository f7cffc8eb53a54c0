/*
 * Keeps one shared, in-memory list of achievements for the current chapter, filled from the
 * server, from saved data or as the story reaches milestones. Fetching a chapter replaces the list
 * with the server reply and then posts data-fetched and checkpoint-HUD notifications, or a
 * data-error notification on failure. Adding a new ID tells the engine, appends it to the list and
 * posts it to the server. The list can be exported as JSON and merged back from that same shape,
 * and the chapter ID from the last fetch is stamped on every outgoing record.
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
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManager {

    private static final String TAG = "AchievementManager";

    private static AchievementManager instance = null;
    private ArrayList<Achievement> achievements = null;
    /**
     * Set by each fetch and written into every record posted or exported; it stays 0 until the
     * first fetch.
     */
    private int currentChapterID = 0;

    private AchievementManager() {
        achievements = new ArrayList<>();
    }

    public static AchievementManager getInstance() {
        if (instance == null) {
            instance = new AchievementManager();
        }

        return instance;
    }

    public void fetchAchievementsForChapter(int chapterID, Context context) {
        // Set before the request goes out, so achievements added while the reply is pending
        // already carry the new chapter; the reply's parse then clears the list, dropping those
        // local entries.
        currentChapterID = chapterID;
        LLRequestQueue queue = LLRequestQueue.getInstance(context);

        String url = ServerInterface.createServerUrl("achievements/" + Integer.toString(chapterID));

        try {
            JSONObject jsonObject = new JSONObject();
            LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest(Request.Method.GET, url, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // The list is replaced before the notifications go out, so observers see the
                    // new chapter's achievements.
                    parseAchievements(response);

                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    if (nc != null) {
                        // Both notifications carry the raw reply; if there is no default center,
                        // the list is still updated but nothing is posted.
                        NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", response);
                        nc.postNotification(notification, 0);

                        // update checkpoint hud now that milestones are loaded
                        NSNotification notif2 = NSNotification.notificationWithName("UPDATE_CHECKPOINT_HUD", response);
                        nc.postNotification(notif2, 0);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Achievements not fetched");
                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    if (nc != null) {
                        // The error notification has no payload, and the list keeps whatever it
                        // held before.
                        NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                        nc.postNotification(notification, 0);
                    }
                    error.printStackTrace();
                }
            });

            queue.addToRequestQueue(jsObjRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears first, so a reply without an "achievements" array leaves the list empty. Entries are
     * added in order until the first malformed one; that entry and all after it are skipped, while
     * earlier ones stay.
     */
    private void parseAchievements(JSONObject json) {
        achievements.clear();

        try {
            JSONArray achievementsJson = json.getJSONArray("achievements");
            for (int i = 0; i < achievementsJson.length(); i++) {
                JSONObject achievementJson = achievementsJson.getJSONObject(i);
                String achievementID = achievementJson.getString("achievement_id");
                int playsNeeded = achievementJson.getInt("plays_needed");
                String node = achievementJson.getString("node");
                Achievement achievement = new Achievement(achievementID, playsNeeded, node);
                achievements.add(achievement);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
   }

    /**
     * Matches by ID only, with a linear scan; the same test as isAchievementInList but taking a
     * bare ID string.
     */
    private boolean achievementExists(String achievementName) {
        boolean exists = false;
        for (int i =0; i < achievements.size(); i++) {
            Achievement achievement = achievements.get(i);
            if (achievement.getAchievementID().equals(achievementName)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Expects "id|text", e.g. "m1|Reached the bridge" gives ID "m1" and text "Reached the bridge";
     * anything after a second pipe is dropped. Returns true only for a new ID, which is also posted
     * to the server. A known ID returns false and changes neither the engine, the list nor the server.
     */
    public boolean addAchievement(String achievementString, int playCount, String node, Context context) {
        boolean shouldUpdateView = false;

        // milestone ids and milestone text are separated by a pipe
        String[] achievementInfo = achievementString.split("\\|");
        assert(achievementInfo.length >= 2);

        String achievementID = achievementInfo[0];
        // A string with no pipe splits into a one-element array, so this index throws
        // ArrayIndexOutOfBoundsException when assertions are off.
        String achievementText = achievementInfo[1];

        if (!achievementExists(achievementID)) {
            // The engine is told first, then the same ID goes into the local list, so a later call
            // with it is a no-op, and it is posted to the server once.
            EngineManager.getInstance(context).setMilestoneAchieved(achievementID, achievementText);

            Achievement achievementObj = new Achievement(achievementID, playCount, node);
            achievements.add(achievementObj);
            addAchievementServer(achievementObj, context);
            shouldUpdateView = true;
        }

        return shouldUpdateView;
    }

    /**
     * A POST whose success and failure are only logged; the local list keeps the achievement
     * either way, and nothing here sends it again.
     */
    private void addAchievementServer(Achievement achievement, Context context) {
        LLRequestQueue queue = LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("achievements/");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chapterID", currentChapterID);
            jsonObject.put("achievementID", achievement.getAchievementID());
            jsonObject.put("node", achievement.getNode());
            jsonObject.put("playsNeeded", achievement.getPlaysNeeded());

            LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "Achievement added on server successfully");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Achievement NOT added on server successfully");
                    error.printStackTrace();
                }
            });

            queue.addToRequestQueue(jsObjRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one JSON object per listed achievement, in list order, each tagged with the current
     * chapter ID; for example, chapter 3 and achievement m1 give an object with chapterID 3,
     * achievementID "m1" and its node and playsNeeded. An entry whose put throws is skipped, and
     * an empty list yields an empty array.
     */
    public JSONArray getAchievementsAsServerData() {
        JSONArray achievementsServerData = new JSONArray();

        for (int i = 0; i < achievements.size(); i++) {
            Achievement achievement = achievements.get(i);
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("chapterID", currentChapterID);
                jsonObject.put("achievementID", achievement.getAchievementID());
                jsonObject.put("node", achievement.getNode());
                jsonObject.put("playsNeeded", achievement.getPlaysNeeded());

                achievementsServerData.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return achievementsServerData;
    }

    /**
     * Merges into the current list without clearing it. For example, saved IDs m1 and m2, engine
     * milestones holding only m2, and an empty list add just m2. An entry that fails to parse is
     * skipped silently and the rest still load.
     */
    public void loadSavedAchievements(JSONArray achievementsAsJSON, bfgActivity context) {
        HashMap<String, String> storyAchievements = EngineManager.getInstance(context).getAllMilestones();

        // add saved achievements that are set in the engine but not yet in the list, so none is listed twice
        for (int i =0; i < achievementsAsJSON.length(); i++) {
            try {
                JSONObject achievementJSON = achievementsAsJSON.getJSONObject(i);
                String achievementID = achievementJSON.getString("achievementID");
                Achievement achievementObj = new Achievement(achievementID, achievementJSON.getInt("playsNeeded"), achievementJSON.getString("node"));

                if (!isAchievementInList(achievementObj) && storyAchievements.containsKey(achievementID)) {
                    achievements.add(achievementObj);
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Compares IDs only, reading the field directly; playsNeeded and node are ignored.
     */
    public boolean isAchievementInList(Achievement achievementObj) {
        boolean found = false;
        for (int i = 0; i < achievements.size(); i++) {
            if (achievements.get(i).achievementID.equals(achievementObj.achievementID)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * True if any listed achievement carries exactly this node string; the first match ends the
     * scan.
     */
    public boolean achievementForNodeExists(String node) {
        boolean exists = false;
        for (int i = 0; i < achievements.size(); i++) {
            Achievement achievement = achievements.get(i);
            if (achievement.getNode().equals(node)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Counts every listed entry, whether it came from a fetch, saved data or a new add.
     */
    public int getNumberAchievementsEarned() {
        return achievements.size();
    }

    /**
     * Inner, not static, so each instance holds a reference to the manager. Its fields are
     * package-private and read directly by isAchievementInList.
     */
    public class Achievement {
        String achievementID = null;
        Integer playsNeeded = null;
        String node = null;

        public Achievement(String achievementID, Integer playsNeeded, String node) {
            this.achievementID = achievementID;
            this.playsNeeded = playsNeeded;
            this.node = node;
        }

        public String getAchievementID() {
            return achievementID;
        }

        public void setAchievementID(String achievementID) {
            this.achievementID = achievementID;
        }

        public Integer getPlaysNeeded() {
            return playsNeeded;
        }

        public void setPlaysNeeded(Integer playsNeeded) {
            this.playsNeeded = playsNeeded;
        }

        public String getNode() {
            return node;
        }

        public void setNode(String node) {
            this.node = node;
        }
    }
}
