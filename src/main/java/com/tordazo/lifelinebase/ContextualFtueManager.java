package com.tordazo.lifelinebase;

import android.content.Context;

import com.tordazo.lifelineengine.PlayerSettings;

/**
 * State of the contextual (in-menu) first-time experience: whether this player has been through
 * it and which FTUE A/B group the server put the player in. Both live in PlayerSettings.
 */
public class ContextualFtueManager {
    private static final String TUTORIAL_DONE = "contextual_ftue_done";
    private static final String AB_TEST_GROUP = "contextual_ftue_ab_group";

    private static ContextualFtueManager instance = null;

    private ContextualFtueManager() {
    }

    public static ContextualFtueManager getInstance() {
        if (instance == null) {
            instance = new ContextualFtueManager();
        }
        return instance;
    }

    /**
     * Marks the contextual FTUE as run for this player. The A/B group is fetched once; the reply
     * comes back through FTUEABTestListener.
     */
    public void initialize(Context context) {
        PlayerSettings.writeBoolean(context, TUTORIAL_DONE, true);
        if (getABTestResult(context) == -1) {
            ABTestInterface.fetchFtueABTestResponse(context.getApplicationContext());
        }
    }

    public void resetFtueVariables(Context context) {
        PlayerSettings.writeBoolean(context, TUTORIAL_DONE, false);
        PlayerSettings.writeInt(context, AB_TEST_GROUP, -1);
    }

    public static void setABTestResult(Context context, int group) {
        PlayerSettings.writeInt(context, AB_TEST_GROUP, group);
    }

    /**
     * -1 while the group is unknown.
     */
    public static int getABTestResult(Context context) {
        return PlayerSettings.readInt(context, AB_TEST_GROUP, -1);
    }
}
