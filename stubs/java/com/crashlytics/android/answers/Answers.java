// Stand-in for the Answers analytics service: logs the events it is given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "custom event " + event.name);
    }

    public void logLevelStart(LevelStartEvent event) {
        Log.d("Answers", "level start " + event.levelName);
    }
}
