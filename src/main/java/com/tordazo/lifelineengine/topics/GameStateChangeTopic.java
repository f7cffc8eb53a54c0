package com.tordazo.lifelineengine.topics;

/**
 * A change of game state for the story screen. Types: 0 panic level (intValue), 1 skull animation
 * (flag), 3 flatline (flag), 4 game speed changed (flag), 5 placement marker (sval).
 */
public class GameStateChangeTopic {
    public int type;
    public boolean flag;
    public int intValue;
    public String sval;

    public GameStateChangeTopic(int type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }

    public GameStateChangeTopic(int type, int intValue) {
        this.type = type;
        this.intValue = intValue;
    }

    public GameStateChangeTopic(int type, String sval) {
        this.type = type;
        this.sval = sval;
    }
}
