/*
 * Serializable snapshot of one saved game: text game state, compressed player data and milestones,
 * language, timestamp, and waypoint and game-over counters.
 */
package com.tordazo.lifelineengine.data;

import java.io.Serializable;

public class SaveData implements Serializable{
    public String game;
    public byte[] playerData; // compressed
    public String gameData;
    public String gameBookData;
    public String language;
    public long timestamp;
    public byte[] milestones; // compressed
    public int waypointIndex;
    public int gameovers;

    /**
     * Shorter form that sets waypointIndex to -1, the same value ServerSaveData.toSaveData falls
     * back to when its settings carry no index, and sets gameovers to 0.
     */
    public SaveData(String game, byte[] playerData, String gameData, String gameBookData, String language, long timestamp, byte[] milestones) {
        this.game = game;
        this.playerData = playerData;
        this.gameData = gameData;
        this.gameBookData = gameBookData;
        this.language = language;
        this.timestamp = timestamp;
        this.milestones = milestones;
        this.waypointIndex = -1;
        this.gameovers = 0;
    }

    /**
     * Full form used by ServerSaveData.toSaveData, which fills every field from its settings and
     * gamebook JSON.
     */
    public SaveData(String game, byte[] playerData, String gameData, String gameBookData, String language, long timestamp, byte[] milestones, int waypointIndex, int gameovers) {
        this.game = game;
        this.playerData = playerData;
        this.gameData = gameData;
        this.gameBookData = gameBookData;
        this.language = language;
        this.timestamp = timestamp;
        this.milestones = milestones;
        this.waypointIndex = waypointIndex;
        this.gameovers = gameovers;
    }


}
