/*
 * Implements the engine's Logger by sending each custom event to two analytics back ends: the game
 * reporting library receives the score, second number, values and table, while Answers receives
 * only the event name. Shorter overloads fill the missing arguments with score 1, second number 0,
 * null values and a new empty Hashtable. Level starts go only to Answers, and exceptions only to
 * Crashlytics.
 */
package com.tordazo.lifelinebase;

import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.tordazo.lifelineengine.Logger;

import java.util.Hashtable;

public class AnswersLogger implements Logger {

    @Override
    public void logCustomEvent(String event) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, 1, 0, null, null, null, new Hashtable<String, Object>());
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    @Override
    public void logCustomEvent(String event, String value1) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, 1, 0, value1, null, null, new Hashtable<String, Object>());
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    public void logCustomEvent(String event, String value1, String value2) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, 1, 0, value1, value2, null, new Hashtable<String, Object>());
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    public void logCustomEvent(String event, String value1, String value2, String value3) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, 1, 0, value1, value2, value3, new Hashtable<String, Object>());
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    public void logCustomEvent(String event, int score, String value1, String value2, String value3) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, score, 0, value1, value2, value3, new Hashtable<String, Object>());
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    /**
     * Passes the caller's table through unchanged, where the shorter overloads each pass a fresh
     * empty table.
     */
    public void logCustomEvent(final String event, final int score, final String value1, final String value2, final String value3, Hashtable<String, Object> table) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, score, 0, value1, value2, value3, table);
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    /**
     * The only overload that passes a caller-given second number, totalStars, instead of 0.
     */
    public void logCustomEvent(final String event, final int stars, final int totalStars, final String value1, final String value2, final String value3, Hashtable<String, Object> table) {
        bfgGameReporting.sharedInstance().logCustomEvent(event, stars, totalStars, value1, value2, value3, table);
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    @Override
    public void logLevelStart(String levelName) {
        // Only the level name is sent; no reporting-library event is logged for a level start.
        LevelStartEvent event = new LevelStartEvent()
                .putLevelName(levelName);

        Answers.getInstance().logLevelStart(event);
    }

    @Override
    public void logException(Exception exception) {
        Crashlytics.logException(exception);
    }
}
