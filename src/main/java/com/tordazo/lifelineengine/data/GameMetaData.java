/*
 * Mutable holder for a player's identifiers, token and current chapter, read and changed through
 * plain getters and setters with no validation.
 */
package com.tordazo.lifelineengine.data;

public class GameMetaData {
    String playerID, gameChapterKey, raveID, playerToken;
    int chapterID;

    /**
     * Arguments come in a different order from the field declarations, with raveID first and
     * playerID last, so callers must pass them in the order listed here rather than in field
     * order.
     */
    public GameMetaData(String raveID, int chapterID, String gameChapterKey, String playerToken, String playerID) {
        this.playerID = playerID;
        this.chapterID = chapterID;
        this.gameChapterKey = gameChapterKey;
        this.playerToken = playerToken;
        this.raveID = raveID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public int getChapterID() {
        return chapterID;
    }

    public void setChapterID(int chapterID) {
        this.chapterID = chapterID;
    }

    public String getPlayerToken() {
        return playerToken;
    }

    public void setPlayerToken(String playerToken) {
        this.playerToken = playerToken;
    }

    public String getGameChapterKey() {
        return gameChapterKey;
    }

    public void setGameChapterKey(String gameChapterKey) {
        this.gameChapterKey = gameChapterKey;
    }

    public String getRaveID() {
        return raveID;
    }

    public void setRaveID(String raveID) {
        this.raveID = raveID;
    }

}
