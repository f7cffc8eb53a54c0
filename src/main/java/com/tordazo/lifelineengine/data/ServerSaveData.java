/*
 * Converts between the local SaveData form and a four-part JSON layout of game data, decompressed
 * player data, a settings object and gamebook data, each held as a string. The SaveData
 * constructor packs local fields into settings, toString nests all four parts into one JSON
 * document, and toSaveData rebuilds a SaveData, recompressing the player data.
 */
package com.tordazo.lifelineengine.data;

import com.tordazo.lifelineengine.Utils;

import org.json.JSONObject;

public class ServerSaveData {
    String gameData;
    String playerData;
    String settings;
    String gamebookData;

    public ServerSaveData(String gameData, String playerData, String settings, String gamebookData) {
        this.gameData = gameData;
        this.playerData = playerData;
        this.settings = settings;
        this.gamebookData = gamebookData;
    }

    /**
     * The source's game name and milestones bytes are not copied; toSaveData later rebuilds
     * milestones from the gamebook JSON instead.
     */
    public ServerSaveData(SaveData saveData) {
        gameData = saveData.gameData;

        try {
            // If decompression fails, playerData becomes empty, which toString then turns into an
            // empty JSON object.
            playerData = Utils.decompress(saveData.playerData);
        } catch (Exception e) {
            playerData = "";
            e.printStackTrace();
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("androidWaypointIndex", saveData.waypointIndex);
            // gameOverSeen is derived and is true once gameovers is above 0, and fastForward is
            // always 2; toSaveData reads back neither.
            obj.put("gameOverSeen", (saveData.gameovers > 0));
            obj.put("fastForward", 2);
            obj.put("timestamp", saveData.timestamp);
            obj.put("language", saveData.language);
            obj.put("gameovers", saveData.gameovers);

            settings = obj.toString();
        } catch (Exception e) {
            settings = "";
            e.printStackTrace();
        }

        try {
            gamebookData = saveData.gameBookData;
        } catch (Exception e) {
            gamebookData = "{}";
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // gamebookData and settings are parsed without an empty check, so an empty settings string
        // or any parse failure makes this return null.
        try {
            JSONObject obj = new JSONObject();

            obj.put("gamebook_data", new JSONObject(gamebookData));
            obj.put("player_data", playerData.equals("") ? new JSONObject() : new JSONObject(playerData));
            obj.put("game_data", gameData.equals("") ? new JSONObject() : new JSONObject(gameData));
            obj.put("settings", new JSONObject(settings));

            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Missing settings fall back to language en, the current time, waypoint index -1 and 0 game
     * overs; any parse or compression failure returns null.
     */
    public SaveData toSaveData() {
        try {
            JSONObject settingsObject = new JSONObject(settings);
            JSONObject gamebookObject = new JSONObject(gamebookData);

            return new SaveData(
                "",
                Utils.compress(playerData),
                gameData,
                gamebookData,
                settingsObject.has("language") ? settingsObject.getString("language") : "en",
                settingsObject.has("timestamp") ? settingsObject.getLong("timestamp") : System.currentTimeMillis(),
                gamebookObject.has("milestones") ? Utils.compress(gamebookObject.getString("milestones")) : Utils.compress(""),
                (settingsObject.has("androidWaypointIndex")) ? settingsObject.getInt("androidWaypointIndex") : -1,
                (settingsObject.has("gameovers")) ? settingsObject.getInt("gameovers") : 0
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
