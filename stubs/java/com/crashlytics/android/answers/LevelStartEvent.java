// Stand-in for an Answers level-start event: its level name.
package com.crashlytics.android.answers;

public class LevelStartEvent {
    String levelName;

    public LevelStartEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }
}
