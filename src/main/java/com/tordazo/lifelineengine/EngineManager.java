/*
 * Runs an interactive story through a JavaScript engine held in jsBridge and keeps the Android
 * side in step with it. The singleton comes from getInstance. initializeGame resets state, records
 * the English asset paths, takes the Rhino bridge, asks StorySaverService to load the save and
 * reads styles. Given a SaveData (through initWithSaveFile, or updatetoSaveFile once the bridge
 * runs), startManager loads strings, waypoints and categories, starts the engine, restores player
 * and game data and posts EngineStartedTopic. After that, waypoint triggers, text input, rewinds
 * and language changes call the bridge, merge new nodes into sequence, post bus topics and save
 * through a single-thread executor that hands temp files to StorySaverService.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.CategoryDeserializer;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.GameMetaData;
import com.tordazo.lifelineengine.data.SaveData;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.data.SequenceNodeDeserializer;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.FirstLaunchTopic;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;
import com.tordazo.lifelineengine.topics.ScheduleTopic;
import com.tordazo.lifelineengine.topics.SequenceTopic;
import com.tordazo.lifelineengine.topics.ServerSaveLoadingError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One shared instance holds all engine and story state; its methods are not synchronized, and only
 * the file writes of save and saveLocal go through the executor.
 */
public class EngineManager {
    public final static String TAG = "EngineManager";
    private static EngineManager ourInstance;
    /**
     * Set the first time getInstance finds the bridge started, so the start message is logged
     * once; it is cleared again whenever a new instance is created.
     */
    static boolean hiddenStarted = false;
    /**
     * A single worker thread, so the file writes and service starts of save and saveLocal run one
     * after another in call order.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Word table for the current language; null after reset, and startManager uses that null to
     * decide whether to load strings, waypoints and categories.
     */
    HashMap<String, String> strings;
    /**
     * Style name (a character name, "default", "choice", "premium" and so on) mapped to its string
     * properties such as color or alignment; filled by loadStyles during init.
     */
    HashMap<String, HashMap<String, String>> styles;
    /**
     * Waypoint name mapped to an array of string maps, as parsed by loadWaypoints and also handed
     * to the bridge.
     */
    HashMap<String, HashMap<String, String>[]> waypoints;

    final String ENGINE_ASSET = "engine.js";
    final String TEMP_SAVE = "temp_save";
    final String SAVEFILE = "save.bin";
    final String styleAsset = "styles.json";

    JSBridgeInterface jsBridge;
    SaveData saveData;
    Context context;
    /**
     * null means no game is set up or a replay of the current game was requested; initializeGame
     * reloads whenever this differs from the requested game.
     */
    private String currentGame = null;
    private GameMetaData currentMetaData = null;

    boolean gameOverState = false;
    /**
     * Running state carried across node batches: type 15 sets it, type 16 clears it and each later
     * type 3 node copies it, so the order nodes are processed in decides their isSystem value.
     */
    boolean isSystenFlag = false;
    /**
     * Either 0 to 10, taken from the story's e_panic value, or -2 once a death has been seen.
     */
    public int panicLevel = 0;
    public boolean backgroundAnimationActive = false;
    public boolean deathIsSeen = false;

    // When true, show loading UI screen, right after initializeGame is called
    public boolean shouldShowLoadingScreen = false;

    // default at the beginning of the sequence
    public int waypointIndex = -1;

    public int gameovers = 0;

    private boolean isFirstPlaythrough = false;
    private boolean replayingGame = false;

    private NotificationSchedulerInterface schedulerInterface;

    /**
     * Time of the last save sent with forceServerSave. A waypoint trigger asks for a server save
     * only when more than timeBetweenServerSaves (60 000 ms) has passed, so with the start value 0
     * the first trigger always forces one.
     */
    private long lastServerSaveTime = 0;
    private long timeBetweenServerSaves = 60*1000;

    /**
     * Language code mapped to an asset path; initializeGame fills only the "en" entries, and
     * changeLanguage and startManager look up other languages in these same maps.
     */
    HashMap<String, String> stringAssetForLocale = new HashMap<>();
    HashMap<String, String> categoriesAssetForLocale = new HashMap<>();
    HashMap<String, String> waypointsAssetForLocale = new HashMap<>();
    /**
     * Achieved milestones by name; compressed into saveData.milestones on every save.
     */
    HashMap<String, String> milestones = new HashMap<>();

    List<NotificationUpdateObject> currentNotifications = new ArrayList<>();

    public HashMap<String, Category> categories = new HashMap<>();
    public ArrayList<SequenceNode> sequence = new ArrayList<>();
    GameBookVariables gameBookVariables = new GameBookVariables();

    /**
     * Returns "" rather than null when no game is set.
     */
    public String getCurrentGame() {
        if (currentGame == null) return "";
        return currentGame;
    }

    /**
     * Sets "" rather than null, so a later initializeGame with any non-empty name reloads;
     * getCurrentGame returns "" for both cases.
     */
    public void clearCurrentGame() {
        currentGame = "";
    }

    /**
     * Creates the singleton on the first call; the context is replaced on every call, so later
     * asset, settings and service calls use the most recent context.
     */
    public static EngineManager getInstance(Context c) {
        if (ourInstance == null) {
            ourInstance = new EngineManager(c);
            hiddenStarted = false;
        }
        ourInstance.context = c;

        if (!hiddenStarted && ourInstance.isBridgeStarted()) {
            hiddenStarted = true;
            Log.d(TAG, "getInstance: ***********************************JUST STARTED EngineManager");
        }

        return ourInstance;
    }

    /**
     * Stores the scheduler that waypoint triggers use; EngineStartedTopic is posted here only if
     * the bridge reports the engine already started, otherwise startManager posts it later.
     */
    public void start( NotificationSchedulerInterface schedulerInterface) {
        if (sequence.size() <= 0) {
            Log.d("ENGINE", "Engine started before sequence was loaded");
        }
        this.schedulerInterface = schedulerInterface;
        if (isEngineStarted()) {
            BusProvider.getInstance().post(new EngineStartedTopic());
        }
    }

    public void setNotificationSchedulerImplementation (NotificationSchedulerInterface schedulerImplementation) {
        schedulerInterface = schedulerImplementation;
    }

    private EngineManager(Context context) {
        this.context = context;
    }

    /**
     * Drops per-game assets, flags and notifications and resets the shared Rhino bridge;
     * categories, sequence and styles are left as they are until reloaded by the next game.
     */
    private void reset() {
        stringAssetForLocale.clear();
        strings = null;
        categoriesAssetForLocale.clear();
        waypointsAssetForLocale.clear();
        waypoints = null;
        currentNotifications.clear();
        milestones.clear();
        gameBookVariables.clear();

        gameOverState = false;
        isSystenFlag = false;
        panicLevel = 0;
        backgroundAnimationActive = false;
        deathIsSeen = false;
        shouldShowLoadingScreen = false;
        jsBridge = null;
        RhinoJSBridge.getInstance().reset();
    }

    /**
     * Returns true only when a game other than the current one is set up; calling again with the
     * current game does nothing and returns false.
     */
    public boolean initializeGame(String game) {
        boolean result = false;
        if (currentGame == null || !currentGame.equals(game)) {
            reset(); // call first
            ContentManager content = ContentManager.getInstance();
            currentGame = game;
            Log.d(TAG, "******* GAME LAUNCHING: " + currentGame);
            // Only English paths are registered here.
            stringAssetForLocale.put("en", content.stringsPath(currentGame, "en", context));
            categoriesAssetForLocale.put("en", content.categoriesPath(currentGame, "en", context));
            waypointsAssetForLocale.put("en", content.waypointsPath(currentGame, "en", context));
            init(); // call last
            result = true;
            shouldShowLoadingScreen = true;
        }
        return result;
    }

    /**
     * Starts the save load through the service and reads styles synchronously; any exception from
     * these steps is only logged.
     */
    private void init()
    {
        Log.d(TAG, "init() called with: ");
        try
        {
            // jsBridge is assigned first because later steps and every bridge call depend on it;
            // loadSaveFile only starts the service and does not wait for the data.
            jsBridge = RhinoJSBridge.getInstance();
            loadSaveFile();
            loadStyles(loadTextFromAsset(ContentManager.getInstance().stylesPath(currentGame, context)));

        } catch (Exception e)
        {
            Log.d(TAG, "init: EXCEPTION!!");
            e.printStackTrace();
        }

    }

    /**
     * Must run before initializeGame and save, since loadSaveFile and save read the player ID from
     * currentMetaData.
     */
    public void setMetaData(String raveID, String playerID, int chapterID, String gameChapterKey, String playerToken) {
        currentMetaData = new GameMetaData(raveID, chapterID, gameChapterKey, playerToken, playerID);
    }

    public GameMetaData getMetaData() {
        return currentMetaData;
    }

    public boolean getInboxStyleNotifications()
    {
        final String PREFERENCES_NAME = "lifeline preferences";
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean("inbox_notifications", false);

    }

    /**
     * Replaces the cached sequence with the bridge's full list and runs processNodes over it,
     * which re-applies system flags and posts again any timed event still in the future; returns
     * null when the bridge is not started.
     */
    public ArrayList<SequenceNode> getSequence()
    {
        if (isBridgeStarted())
        {
            this.sequence = jsBridge.getSequence();
           processNodes(this.sequence);
            return this.sequence;
        }
        return null;
    }

    /**
     * The first index nodes of the sequence (the story screens re-read a posted list up to its
     * size); jsBridge.getSequence(index) gives the nodes from index on instead.
     */
    public ArrayList<SequenceNode> getSequenceIndex(int index)
    {
        // For example, with 10 nodes, index 4 gives nodes 0 to 3 and index 20 gives all 10; the
        // full list is still fetched and processed first.
        if (isBridgeStarted())
        {
            this.sequence = jsBridge.getSequence();
            processNodes(this.sequence);
            return new ArrayList<>(this.sequence.subList(0, Math.min(index, this.sequence.size())));

        }
        return null;
    }

    public String getSimpleSequence()
    {
        String simpleSequence = jsBridge.getSimpleSequence();
        return simpleSequence;
    }

    public String eval(String eval)
    {
        return jsBridge.stringify(eval);
    }

    /**
     * Unlike a waypoint trigger, the new nodes go onto the bus as a ScheduleTopic instead of to
     * the scheduler, and the save always goes to the server.
     */
    public void setTextInput(String input, String waypoint)
    {
        jsBridge.setTextInput(input, waypoint);
        ArrayList<SequenceNode> differentialSequence = retrieveAndBroadcastSequence();
        BusProvider.getInstance().post(new ScheduleTopic(differentialSequence));
        save(true);
    }

    /**
     * The parsed map replaces waypoints and is passed on to the bridge, so both sides see the same
     * table.
     */
    private void loadWaypoints(String wayPointsFile) {
        waypoints = new HashMap<>();

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, HashMap<String, String>[]>>() {
        }.getType();
        waypoints = gson.fromJson(wayPointsFile, type);
        jsBridge.setWaypoints(waypoints);
    }

    /**
     * A JSON error stops the loop and leaves the keys read before it in the new map.
     */
    private void loadStrings(String s) {

        strings = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(s);
            Iterator keys = obj.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                // Special case for credits, which may be an array
                if (key.equals("credits")) {
                    JSONArray credits = obj.optJSONArray(key);
                    if (credits != null) {
                        // An array is kept as its JSON text, for example ["A","B"], for the caller
                        // to parse.
                        strings.put(key, credits.toString());
                    } else
                        strings.put(key, obj.getString(key));
                } else {
                    String value = obj.getString(key);
                    strings.put(key, value);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each top-level key must map to a JSON object. An object whose contents do not fit a string
     * map is skipped by the inner catch, while a value that is not an object throws to the outer
     * catch and ends the loop with the styles read so far.
     */
    private void loadStyles(String stylesFile) {

        styles = new HashMap<>();
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();

        try {
            JSONObject obj = new JSONObject(stylesFile);
            Iterator keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject value = obj.getJSONObject(key);
                try {
                    HashMap<String, String> styleContent = gson.fromJson(value.toString(), type);
                    styles.put(key, styleContent);
                } catch (Exception e) {
                    // styles that are not plain string maps are skipped
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPhoneColorForCharacter( String characterName) {
        return getStyleColor("color", characterName);
    }

    public int getNotificationColorForCharacter(String characterName) {
        return getStyleColor("notification-color", characterName);
    }

    public int getAvatarColor(String characterName) {
        return getStyleColor("color", characterName);
    }

    public int getTitleColor(String characterName) {
        return getStyleColor("title_color", characterName);
    }

    /**
     * Prefers the playerchoicebefore style and falls back to choice; both then go through
     * getStyleColor's default and white fallbacks.
     */
    public int getChoiceColor() {
        if (stylesContains("playerchoicebefore")) {
            return getStyleColor("color", "playerchoicebefore");
        } else {
            return getStyleColor("color", "choice");
        }
    }

    /**
     * Tries premium, then choice_premium, then the normal choice color.
     */
    public int getPremiumChoiceColor() {
        if (stylesContains("premium")) {
            return getStyleColor("color", "premium");
        } else if (stylesContains("choice_premium")) {
            return getStyleColor("color", "choice_premium");
        } else {
            return getChoiceColor();
        }
    }

    public boolean stylesContains(String styleKey) {
        return styles != null && styles.get(styleKey) != null;
    }

    /**
     * Looks up typeColor in the character's style, then in "default", then uses white. A value
     * without a leading '#' gets one, so "ff0000" becomes "#ff0000" and parses to red, and a
     * NumberFormatException from parsing is logged and gives Color.WHITE.
     */
    public int getStyleColor( String typeColor, String characterName) {

        final String defaultStyle = "default";
        boolean colorFound = false;
        String color = "#ffffff";

        if (styles != null) {
            HashMap<String, String> colorTable = styles.get(characterName);
            if (colorTable != null && colorTable.get(typeColor) != null) {
                color = colorTable.get(typeColor);
                colorFound = true;
            }

            if (!colorFound) {
                colorTable = styles.get(defaultStyle);
                if (colorTable != null && colorTable.get(typeColor) != null) {
                    color = colorTable.get(typeColor);
                }
            }
        }
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        int result = Color.WHITE;
        try {
            result = Color.parseColor(color);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error when parsing color: " + color);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the style's live map, or null when the style is missing or styles is not loaded.
     */
    public HashMap<String,String> getStatStyle(String stat) {
        HashMap<String,String> result = null;
        if (styles != null && styles.containsKey(stat)) {
            result = styles.get(stat);
        }
        return result;
    }

    /**
     * Maps "right" to view end and "center" to center; any other value, no alignment or an unknown
     * character gives view start. styles must already be loaded, as it is read directly.
     */
    public int getTextAlignment(String characterName){

        int result = View.TEXT_ALIGNMENT_VIEW_START;
        HashMap<String, String> characterStyle = styles.get(characterName);

        if (characterStyle != null) {
            String alignment = characterStyle.get("alignment");
            if (alignment != null) {
                if (alignment.equals("right")) result = View.TEXT_ALIGNMENT_VIEW_END;
                else {
                    if (alignment.equals("center")) result = View.TEXT_ALIGNMENT_CENTER;
                    }
                }
            }
        return result;
    }

    /**
     * Same mapping in Gravity constants, with LEFT as the default, also returned when styles is
     * null.
     */
    public int getGravityAlignment(String characterName) {
        int result = Gravity.LEFT;
        if (styles != null) {
            HashMap<String, String> characterStyle =  styles.get(characterName);

            if (characterStyle != null) {
                String alignment = characterStyle.get("alignment");
                if (alignment != null) {
                    if (alignment.equals("right")) result = Gravity.RIGHT;
                    else {
                        if (alignment.equals("center")) result = Gravity.CENTER;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tries the character's avatar, then the default avatar, then returns ""; styles must already
     * be loaded, as it is read directly.
     */
    public String getAvatarValue(String characterName)
    {
        String result = null;
        HashMap<String, String> characterStyle = styles.get(characterName);
        if (characterStyle != null) {
            String avatar = characterStyle.get("avatar");
            if (avatar != null) {
                result = avatar;
            }
        }

        if (result == null) {
            characterStyle = styles.get("default");
            if (characterStyle != null) {
                String avatar = characterStyle.get("avatar");
                if (avatar != null) {
                    result = avatar;
                }
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Same fallback chain as getAvatarValue, and it also returns "" when styles is null.
     */
    public String getAvatarAlias(String characterName) {

        String result = null;
        if (styles != null) {
            HashMap<String, String> characterStyle = styles.get(characterName);
            if (characterStyle != null) {
                String alias = characterStyle.get("alias");
                if (alias != null) {
                    result = alias;
                }
            }

            if (result == null) {
                characterStyle = styles.get("default");
                if (characterStyle != null) {
                    String alias = characterStyle.get("alias");
                    if (alias != null) {
                        result = alias;
                    }
                }
            }
        }

        if (result == null) {
            result = "";
        }

        return result;
    }


    /**
     * Checks only the character's own style, so an alias defined just on "default" gives false
     * even though getAvatarAlias would return it.
     */
    public boolean hasAvatarAlias(String characterName) {
        boolean result = false;
        if (styles != null) {
            HashMap<String, String> characterStyle = styles.get(characterName);
            if (characterStyle != null) {
                String alias = characterStyle.get("alias");
                if (alias != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when the language equals the saved one, ignoring case. Otherwise it reloads
     * waypoints, the bridge's language and category definitions, categories and strings from the
     * per-language maps. A failure there is only logged, so the save and the repost still run with
     * whatever loaded. saveData must be set.
     */
    public void changeLanguage(String language) {
        if (!saveData.language.equalsIgnoreCase(language)) {
            saveData.language = language;
            try {
                loadWaypoints(loadTextFromAsset(waypointsAssetForLocale.get(language)));
                jsBridge.changeLanguage(language, loadTextFromAsset(categoriesAssetForLocale.get(language)));
                jsBridge.loadCategoriesDef(loadTextFromAsset(categoriesAssetForLocale.get(saveData.language)), saveData.language);
                // categories is read back from the bridge here rather than parsed from the asset
                // as in speedLoadCategories.
                categories = jsBridge.fetchCategories();
                loadStrings(loadTextFromAsset(stringAssetForLocale.get(saveData.language)));
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // Saving before the sequence is re-read stores the new language in the saved data and
            // sends it to the server.
            save(true);

            sequence = getSequence();
            BusProvider.getInstance().post(new SequenceTopic(new ArrayList<>(sequence), true));
        }
    }

    /**
     * Rebuilds the saved nodes from the compressed player data without the bridge and posts them
     * before startManager starts the engine. A decompression failure counts as empty data, and
     * empty data or a saved sequence with no nodes marks a first playthrough.
     */
    private void loadCurrentSequenceFile(SaveData data) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(SequenceNode.class, new SequenceNodeDeserializer());
        Gson gson = gsonBuilder.create();

        String playerData;
        try {
            playerData = Utils.decompress(data.playerData);
        } catch (Exception e) {
            playerData = "";
            Log.d(TAG, "Error while attempting to decompress player data");
            e.printStackTrace();
        }

        JsonParser parser = new JsonParser();
        // isEmpty is checked first, so an empty string never reaches the parser.
        if (playerData.isEmpty() || (parser.parse(playerData) == null)) {
            isFirstPlaythrough = true;
        } else {
            JsonObject playerDataObject = parser.parse(playerData).getAsJsonObject();
            JsonArray sequence = new JsonArray();
            // A save without a sequence key gives an empty array, which then marks a first
            // playthrough.
            if (playerDataObject.get("sequence") != null) {
                sequence = playerDataObject.get("sequence").getAsJsonArray();
            }
            Type listType = new TypeToken<ArrayList<SequenceNode>>() {}.getType();
            List<SequenceNode> shortNodesList = gson.fromJson(sequence, listType);

            ArrayList<SequenceNode> list = new ArrayList<>(shortNodesList);
            if (list.size() <= 0) {
                isFirstPlaythrough = true;
            }
            BusProvider.getInstance().post(new SequenceTopic(list, true));
        }
    }

    /**
     * Copies every top-level value as its org.json object; invalid JSON is logged and returns
     * whatever was copied before the error, for bad input usually an empty map.
     */
    private HashMap<String,Object> parseGameBookVariables( String jsonString) {
        HashMap<String,Object> result = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(jsonString);
            Iterator<?> keys = jObject.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                Object value=jObject.get(key);
                result.put(key,value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the category definitions straight from the asset for data's language, keyed by
     * identifier, so a later category with the same identifier replaces an earlier one. An
     * IOException leaves categories unchanged, because the map is replaced only after parsing.
     */
    private void speedLoadCategories(SaveData data) {
        Log.d(TAG, "speedLoadCategories() called with: " + "language = [" + data.language + "]");
        String json;
        try {
            json = loadTextFromAsset(categoriesAssetForLocale.get(data.language));

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Category.class, new CategoryDeserializer());
            Gson gson = gsonBuilder.create();

            Type listType = new TypeToken<ArrayList<Category>>(){}.getType();
            ArrayList<Category> categoriesList = gson.fromJson(json, listType);
            categories = new HashMap<>();
            for(Category cat : categoriesList) {
                categories.put(cat.identifier, cat);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. saveData is set before loading, assets and the bridge start come before
     * player and game data are pushed, and categories and sequence are read from the bridge only
     * after the saved state is in it. An IOException stops the remaining steps, so
     * EngineStartedTopic is not posted.
     */
    private void startManager(SaveData holder) {
        // This exception is never thrown; it is created only so the log call prints the current
        // stack.
        Exception ev = new Exception();
        Log.d(TAG, "startManager() called with: holder = [" + holder + "]", ev);
        // The engine always starts in English, and a different saved language is switched to
        // afterwards.
        final String currentLanguage = "en";
        setReplayingGame(false);
        try {
            saveData = holder;
            loadCurrentSequenceFile(holder);

            // strings is null after reset, so assets load once per game; a second startManager for
            // the same game skips this block.
            if (strings == null) {
                loadStrings(loadTextFromAsset(stringAssetForLocale.get(currentLanguage)));
                loadWaypoints(loadTextFromAsset(waypointsAssetForLocale.get(currentLanguage)));
                speedLoadCategories(holder);
            }

            // The engine script and the English category definitions are loaded only once per
            // bridge, so calling startManager again does not restart the engine.
            if (!isBridgeStarted()) {
                Log.d(TAG, "startManager: not started, calling start bridge and start engine");
                jsBridge.startBridgeWithJSFile(loadTextFromAsset(ENGINE_ASSET));
                jsBridge.startEngineWithCategoriesDef(loadTextFromAsset(categoriesAssetForLocale.get(currentLanguage)), currentLanguage);
            }

            String language = holder.language;
            if (!currentLanguage.equalsIgnoreCase(language)) {

                try {
                    loadWaypoints(loadTextFromAsset(waypointsAssetForLocale.get(language)));
                    jsBridge.changeLanguage(language, loadTextFromAsset(categoriesAssetForLocale.get(language)));
                    jsBridge.loadCategoriesDef(loadTextFromAsset(categoriesAssetForLocale.get(language)), language);

                    speedLoadCategories(holder);
                    loadStrings(loadTextFromAsset(stringAssetForLocale.get(language)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An empty byte array means the save holds no player data, so none is pushed to the
            // bridge.
            if (saveData.playerData.length != 0)
            {
                jsBridge.setPlayerDataFull(saveData.playerData);
            }
            if (!saveData.gameData.equals(""))
            {
                jsBridge.setGameDataFull(saveData.gameData);
                updateGameStateData(saveData);  // refresh death and panic state from the loaded game data
            }
            // Restores game book variables from the JSON text that save wrote with
            // gameBookVariables.toString().
            gameBookVariables = new GameBookVariables(parseGameBookVariables(saveData.gameBookData));
            waypointIndex = saveData.waypointIndex;
            gameovers = saveData.gameovers;
            // The game-over flag is read back from the bridge after the data is loaded, not from
            // the save.
            gameOverState = jsBridge.getGameOverState();

            categories = jsBridge.fetchCategories();

            // getSequence also runs processNodes, which re-applies flags and schedules again the
            // timed events still in the future.
            sequence = getSequence();

            BusProvider.getInstance().post(new EngineStartedTopic());
        } catch (IOException e) {
            Log.e(TAG, "startManager: EXCEPTION", e);
            e.printStackTrace();
        }
    }

    public void updateGameData(SaveData data) {
        startManager(data);
    }

    public String lookUpWord(String word) {
        return (strings != null) ? strings.get(word) : null;
    }

    /**
     * Returns a new list copied from the category's action array, so callers can change it without
     * touching the category.
     */
    public ArrayList<Action> getChoices(String identifier) {
            Category category = categories.get(identifier);

            return new ArrayList<>(Arrays.asList(category.array));

    }

    /**
     * The four public triggers differ only in the force flag and an optional index, and all go to
     * triggerWaypointInternal.
     */
    public void triggerWaypoint( String waypoint)
    {
        triggerWaypointInternal(waypoint, false);
    }

    public void triggerWaypointForce( String waypoint)
    {
        triggerWaypointInternal(waypoint, true);
    }

    public void triggerWaypoint( String waypoint, String index)
    {
        triggerWaypointInternal(waypoint, false, index);
    }

    public void triggerWaypointForce( String waypoint, String index)
    {
        triggerWaypointInternal(waypoint, true, index);
    }

    private void triggerWaypointInternal( String waypoint, boolean force)
    {
        triggerWaypointInternal(waypoint, force, null);
    }

    /**
     * Does nothing when the bridge is not started. Otherwise the bridge advances, only the new
     * nodes are merged and broadcast, and every pending alarm and notification is cancelled and
     * rescheduled from those new nodes. The state is then saved.
     */
    private void triggerWaypointInternal( String waypoint, boolean force, String index)
    {
        if (!isBridgeStarted()) {
            Log.e(TAG, "triggerWaypointInternal: JS Bridge not started, returning after trigger waypoint");
            return;
        }

        if (force) {
            if (index == null)
                jsBridge.triggerWaypointForce(waypoint);
            else
                jsBridge.triggerWaypointForce(waypoint, index);
        } else {
            if (index == null)
                jsBridge.triggerWaypoint(waypoint);
            else
                jsBridge.triggerWaypoint(waypoint, index);
        }

        ArrayList<SequenceNode> differentialSequence = retrieveAndBroadcastSequence();


        // Everything is cancelled first, so only alarms and notifications for the newly fetched
        // nodes remain scheduled.
        if (schedulerInterface != null)
        {
            schedulerInterface.cancelAllAlarms();
            schedulerInterface.cancelAllNotifications();
            schedulerInterface.scheduleNotifications(new ScheduleTopic(differentialSequence));
        }

        // For example, a trigger 30 000 ms after the last server save saves locally only, while
        // one 61 000 ms after forces a server save, and save then resets lastServerSaveTime.
        long currentTime = System.currentTimeMillis();
        boolean serverSave = false;
        if ((currentTime-lastServerSaveTime)>timeBetweenServerSaves) {
            serverSave = true;
        }
        save(serverSave);
    }

    /**
     * Merges new nodes without refetching the whole story. With n cached nodes it fetches from
     * index n-1, drops the cached last node and appends what was fetched: 5 cached nodes fetch
     * from 4, keep nodes 0 to 3 and append the new node 4 and any after it. An empty cache fetches
     * from 0.
     */
    private ArrayList<SequenceNode> retrieveAndBroadcastSequence() {
        if (sequence == null) {
            sequence = getSequence();
        }

        ArrayList<SequenceNode> differentialSequence;
        if (sequence.size() == 0) {
            differentialSequence = jsBridge.getSequence(sequence.size());
        } else {
            differentialSequence = jsBridge.getSequence(sequence.size() - 1);

            // The last node is fetched again as part of the differential sequence
            sequence.remove(sequence.size() - 1);
        }

        // Only the fetched nodes, including the refetched last one, are processed, so flags and
        // timers of older nodes are not applied again.
        processNodesOnTrigger(differentialSequence);

        sequence.addAll(differentialSequence);

        // Listeners get a copy of the full merged list, while the caller gets only the fetched
        // nodes.
        BusProvider.getInstance().post(new SequenceTopic(new ArrayList<>(sequence)));
        return differentialSequence;
    }

    // Node types: 3 and 13 get the system flag, 15/16 toggle it, 17/18 switch the background animation, 19 schedules a marker expiry
    private void processNodes( ArrayList<SequenceNode> sequence) {
        // Timers are posted only for nodes that become available now or later; a past time gives a
        // negative delay and is skipped. Each call posts new timers, so processing the same nodes
        // twice posts their events twice.
        long currentTime = System.currentTimeMillis();

        for (final SequenceNode node : sequence) {
            if (node.getProcessedValue() != null) {
            }

            switch (node.getType()) {
                case 15:
                    isSystenFlag = true;
                    break;
                case 16:
                    isSystenFlag = false;
                    break;
                case 3:
                    node.isSystem = isSystenFlag;
                    break;
                case 13:
                    node.isSystem = true;
                    break;
                case 17:
                case 18:
                    // Type 18 turns the animation on and type 17 turns it off; the value is copied
                    // into a final local for the delayed runnable.
                    backgroundAnimationActive = (node.getType() == 18);
                    final boolean show = backgroundAnimationActive;

                    long delay = node.getAvailableTime() - currentTime;
                    if (delay >= 0) {
                        Timber.d((show ? "hulkin" : "hulkout"));
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new GameStateChangeTopic(1, show));
                            }
                        }, delay);
                    }
                    break;
                case 19:
                    long delayPlacement = node.getAvailableTime() - currentTime;
                    if (delayPlacement >= 0) {
                        final String marker = node.getProcessedValue();
                        Log.d("GameStateChange", "Scheduled");
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new GameStateChangeTopic(5, marker));
                            }
                        }, delayPlacement + 500);
                    }
                    break;
            }
        }
    }

    /**
     * Same switch as processNodes, used for freshly fetched nodes; it differs only in the 3000 ms
     * marker delay and in not logging the scheduling.
     */
    private void processNodesOnTrigger(ArrayList<SequenceNode> sequence) {
        long currentTime = System.currentTimeMillis();

        for (final SequenceNode node : sequence) {
            if (node.getProcessedValue() != null) {
            }

            switch (node.getType()) {
                case 15:
                    isSystenFlag = true;
                    break;
                case 16:
                    isSystenFlag = false;
                    break;
                case 3:
                    node.isSystem = isSystenFlag;
                    break;
                case 13:
                    node.isSystem = true;
                    break;
                case 17:
                case 18:
                    backgroundAnimationActive = (node.getType() == 18);
                    final boolean show = backgroundAnimationActive;

                    long delay = node.getAvailableTime() - currentTime;
                    if (delay >= 0) {
                        Timber.d((show ? "hulkin" : "hulkout"));
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new GameStateChangeTopic(1, show));
                            }
                        }, delay);
                    }
                    break;
                case 19:
                    long delayPlacement = node.getAvailableTime() - currentTime;
                    if (delayPlacement >= 0) {
                        final String marker = node.getProcessedValue();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.getInstance().post(new GameStateChangeTopic(5, marker));
                            }
                        }, delayPlacement + 3000);
                    }
                    break;
            }
        }
    }

    /**
     * isBridgeStarted gates loading the engine script in startManager and the waypoint triggers,
     * while isEngineStarted gates the EngineStartedTopic in start.
     */
    public boolean isBridgeStarted() {
        return jsBridge != null && jsBridge.isBridgeStarted();
    }

    public boolean isEngineStarted() {
        return jsBridge != null && jsBridge.isStarted();
    }

    /**
     * Paths containing "ll_unzipped" are read from the file system and any other path from the
     * app's assets; the whole file is returned as UTF-8 text.
     */
    private String loadTextFromAsset( String file) throws IOException {
        BufferedSource source;
        if (file != null && file.contains("ll_unzipped")) {
            FileInputStream inputStream = new FileInputStream (new File(file));
            source = Okio.buffer(Okio.source(inputStream));
        } else {
            source = Okio.buffer(Okio.source(context.getAssets().open(file)));
        }

        String script = source.readUtf8();
        source.close();
        return script;
    }

    /**
     * Empty gameData marks a first playthrough, in which case the engine is not started here and
     * FirstLaunchTopic is posted instead; any other save goes straight to startManager.
     */
    void initWithSaveFile( SaveData holder) {
        if (holder == null) {
            BusProvider.getInstance().post(new ServerSaveLoadingError());  // cannot load save file from the server
        } else {
            Log.d(TAG, "initWithSaveFile() called with: " + "holder = [" + holder + "]");
            Log.d(TAG, "gamedata from save file: "+holder.gameData);

            saveData = holder;

            if (holder.gameData.equals("")) {
                isFirstPlaythrough = true;
            } else {
                isFirstPlaythrough = false;
            }

            if (!isFirstPlaythrough) {
                startManager(holder);
            } else {
                BusProvider.getInstance().post(new FirstLaunchTopic());
            }
        }
    }

    /**
     * Clears the first_run setting. The engine is then restarted with data when the bridge already
     * runs; otherwise data is only stored and written locally.
     */
    public void updatetoSaveFile(SaveData data) {
        Log.d(TAG, "updatetoSaveFile() called with: " + "data = [" + data + "]");
        if (PlayerSettings.readBoolean(context, "first_run", true))
            PlayerSettings.writeBoolean(context, "first_run", false);
        if (isBridgeStarted()) {

            startManager(data);
        } else {
            saveLocal(data);
        }
    }

    /**
     * Keeps data as the current save and, on the executor, serializes it to a temp file and asks
     * StorySaverService to save from that file. data is serialized when the runnable runs, so
     * changes made to it before then end up in the file.
     */
    private void saveLocal( final SaveData data) {
        Log.d(TAG, "saveLocal: " + data);
        saveData = data;
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                Random generator = new Random();
                // nextInt can be negative, giving names such as temp_save-42.bin.
                int index = generator.nextInt();
                final String saveFile = TEMP_SAVE + index + ".bin";
                try {
                    Log.d(TAG, "run: saving:" + saveFile);
                    FileOutputStream temp = context.openFileOutput(saveFile, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(temp);
                    oos.writeObject(data);
                    oos.flush();
                    oos.close();
                    temp.close();
                } catch (Exception e) {
                    Log.d(TAG, "Problem on inital save");
                    e.printStackTrace();
                }

                Intent serviceIntent = new Intent(context, StorySaverService.class);
                serviceIntent.setData(Uri.parse("save"));
                serviceIntent.putExtra("assetPath", saveFile);
                context.startService(serviceIntent);
            }
        });
    }

    /**
     * Only sends a load request for this game and player to StorySaverService and returns nothing;
     * currentMetaData must be set when a game is.
     */
    private void loadSaveFile() {
        if (currentGame == null) {
            Log.d(TAG, "No game set for engine, skipping loading save file for now");
        } else {
            Exception e = new Exception();
            Log.d(TAG, "loadSaveFile() called with: " , e);
            Intent serviceIntent = new Intent(context, StorySaverService.class);
            serviceIntent.setData(Uri.parse("load"));
            serviceIntent.putExtra("assetPath", ContentManager.getInstance().savePath(currentGame, currentMetaData.getPlayerID()));
            context.startService(serviceIntent);
        }
    }

    /**
     * Asks the service to replay the game's save. When it is the current game, currentGame becomes
     * null so the next initializeGame for it resets and reloads instead of returning early.
     */
    public void replayChapter(String game, String playerID, String playerToken) {
        Log.d(TAG, "replayChapter() called for game " + game);
        Intent serviceIntent = new Intent(context, StorySaverService.class);
        serviceIntent.setData(Uri.parse("replay"));
        serviceIntent.putExtra("assetPath", ContentManager.getInstance().savePath(game, playerID));
        serviceIntent.putExtra("gameChapterKey", game);
        serviceIntent.putExtra("playerID", playerID);
        serviceIntent.putExtra("playerToken", playerToken);
        context.startService(serviceIntent);

        if (game.equals(currentGame)) {
            setReplayingGame(true);
            currentGame = null;
        }
    }

    /**
     * Saves without forcing a server save.
     */
    public void save() {
        save(false);
    }

    /**
     * Fills saveData from the bridge's full player and game data, the game book variables,
     * waypoint index and milestones, then writes a serialized snapshot on the executor and starts
     * StorySaverService. It returns without saving if the bridge gives null player or game data,
     * and needs jsBridge, saveData and currentMetaData set.
     */
    public void save(final boolean forceToServer)
    {
        Log.d(TAG, "save() called with: ");
        final byte[] playerData = jsBridge.getPlayerDataFull();
        if (playerData == null) {
            Log.d(TAG, "Player data is NULL from jsBridge, DON'T SAVE");
            return;
        }
        String gameData = jsBridge.getGameDataFull();
        if (gameData == null) {
            Log.d(TAG, "Game data is NULL from jsBridge, DON'T SAVE");
            return;
        }

        saveData.playerData = playerData;
        saveData.gameData = gameData;
        saveData.timestamp = System.currentTimeMillis();
        saveData.gameBookData = gameBookVariables.toString();
        // Only a forced server save restarts the 60-second throttle used by waypoint triggers.
        if (forceToServer) {
            lastServerSaveTime = System.currentTimeMillis();
        }
        saveData.waypointIndex = waypointIndex;
        saveData.milestones = serializedMilestones();

        // Refreshing here posts any death or panic change on every save.
        updateGameStateData(saveData);
        try {
            // sizeof serializes the whole save once more, only to log its size.
            Log.d(TAG, "save: size" + sizeof(saveData));
        } catch (Exception e) {
            Log.e(TAG, "save: exception: " + e.toString());
        }
        // The save is serialized here, so the runnable writes a snapshot that later saves cannot
        // change.
        byte[] serializedSave = null;
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream);
            objectOutputStream.writeObject(saveData);
            objectOutputStream.flush();
            objectOutputStream.close();
            serializedSave = byteOutputStream.toByteArray();
        } catch (Exception e) {
            Log.d(TAG, "Problem on initial save");
            e.printStackTrace();
        }
        final byte[] saveBytes = serializedSave;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Random generator = new Random();
                int index = generator.nextInt();
                final String saveFile = TEMP_SAVE + index + ".bin";

                try {
                    FileOutputStream temp = context.openFileOutput(saveFile, Context.MODE_PRIVATE);
                    temp.write(saveBytes);
                    temp.flush();
                    temp.close();
                } catch (Exception e) {
                    Log.d(TAG, "Problem on initial save");
                    e.printStackTrace();
                }

                Intent serviceIntent = new Intent(context, StorySaverService.class);
                serviceIntent.setData(Uri.parse("save"));
                serviceIntent.putExtra("assetPath", saveFile);
                serviceIntent.putExtra("forceServerSave", forceToServer);
                // currentMetaData is read when the runnable runs, not when save was called.
                serviceIntent.putExtra("playerID", currentMetaData.getPlayerID());
                context.startService(serviceIntent);
            }
        });
    }

    /**
     * Milestones as JSON text, compressed with Utils.compress; null if that fails.
     */
    private byte[] serializedMilestones() {
        byte[] _milestones = null;
        try {
            JSONObject json = new JSONObject(milestones);
            _milestones = Utils.compress(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _milestones;
    }

    /**
     * Reverse of serializedMilestones that keeps only string values and returns null, not a
     * partial map, on any failure such as null or corrupt data.
     */
    public HashMap<String, String> deserializedMilestones(byte[] milestoneData) {
        HashMap<String, String> map = null;
        try {
            map = new HashMap<>();
            String jsonString = Utils.decompress(milestoneData);
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if (json.get(key) instanceof String) {
                    String value = json.getString(key);
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * Reads story.death and story.e_panic from the given save's game data. death == 1 sets
     * deathIsSeen and panicLevel -2 and posts topic 3 with true; otherwise e_panic is clamped to
     * 0..10 and posted as topic 0 only when it changed, so 14 becomes 10 and is posted if
     * panicLevel was 7. Missing or unreadable data leaves the fields as they were.
     */
    private void updateGameStateData( SaveData saveData) {
        try
        {
            JSONObject story = (JSONObject) new JSONObject(saveData.gameData).get("story");
            // Without a death key, deathIsSeen keeps its earlier value, so a seen death stays seen
            // until willRewind clears it.
            if (story.has("death"))
            {
                deathIsSeen = (story.getInt("death") == 1);
                if (deathIsSeen)
                {
                    // -2 lies outside 0..10, so the first e_panic read after the death is cleared
                    // always differs and is posted.
                    panicLevel = -2;
                }
            }

            if (deathIsSeen)
            {
                BusProvider.getInstance().post(new GameStateChangeTopic(3, true));
            } else
            if (story.has("e_panic"))
            {
                int panic = story.getInt("e_panic");
                if (panic < 0) panic = 0; else
                if (panic > 10) panic = 10;

                if (panic != panicLevel) {
                    panicLevel = panic;
                    BusProvider.getInstance().post(new GameStateChangeTopic(0, panicLevel));
                }
            }

        } catch (Exception e)
        {
            Timber.d("updateGameStateData Exception in extracting story data.");
        }
    }

    /**
     * Round-trips the bridge's full game data: parse it, set story[key], write it back. Nothing
     * happens unless both bridge and engine are started, errors such as a missing story object are
     * only logged, and nothing is saved here.
     */
    public void setGameDataVariable( String key, Object value) {
        if (jsBridge.isBridgeStarted() && jsBridge.isStarted()) {
            try {
                JSONObject json = new JSONObject(jsBridge.getGameDataFull());
                JSONObject story = json.getJSONObject("story");
                story.put(key, value);
                json.put("story", story);
                jsBridge.setGameDataFull(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns story[key] only when it is an Integer; a missing key, another type such as a Double
     * or a parse error ends in the catch and gives null.
     */
    public Integer getGameDataVariable( String key) {
        Integer value = null;
        if (jsBridge.isBridgeStarted() && jsBridge.isStarted()) {
            try {
                JSONObject json = new JSONObject(jsBridge.getGameDataFull());
                JSONObject story = json.getJSONObject("story");
                value = (Integer) story.get(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Size in bytes of obj's Java serialization, used only for logging.
     */
    private static int sizeof( Object obj) throws IOException
    {

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                byteOutputStream);

        objectOutputStream.writeObject(obj);
        objectOutputStream.flush();
        objectOutputStream.close();

        return byteOutputStream.toByteArray().length;
    }

    /**
     * Also writes the same value to the rewind and fast_forward_enabled settings, so entering game
     * over turns both on and leaving it turns both off; the result is then saved to the server.
     */
    public void setGameOverState(boolean gameOverState) {
        this.gameOverState = gameOverState;
        PlayerSettings.writeBoolean(context, "rewind", gameOverState);
        PlayerSettings.writeBoolean(context, "fast_forward_enabled", gameOverState);
        jsBridge.setGameOverState(gameOverState);
        save(true);
    }

    public boolean getGameOverState()
    {
        return gameOverState;
    }

    public List<NotificationUpdateObject> getCurrentNotifications() {
        return currentNotifications;
    }

    /**
     * Topic 4 is posted after the bridge takes the new speed; nothing is saved here.
     */
    public void setGameSpeed( String gameSpeed) {
        jsBridge.setGameSpeed(gameSpeed);

        BusProvider.getInstance().post(new GameStateChangeTopic(4, true));
    }

    public String getGameSpeed() {
        return jsBridge.getGameSpeed();
    }

    public SaveData getSaveData() {
        return saveData;
    }

    /**
     * Called before every rewind so a seen death is cleared and topic 3 with false is posted
     * before the bridge moves back.
     */
    private void willRewind() {
        if (deathIsSeen)
        {
            deathIsSeen = false;
            BusProvider.getInstance().post(new GameStateChangeTopic(3, false));
        }
    }


    /**
     * Saves to the server only when the bridge reports success.
     */
    public boolean rewindToChoice( String choice) {
        willRewind();
        boolean result = jsBridge.rewindToChoice(choice);
        if (result)
            save(true);
        return result;
    }

    /**
     * Unlike the other rewinds, this neither saves nor posts a sequence reset.
     */
    public boolean rewindToBeginning(boolean triggerStart) {
        willRewind();
        return jsBridge.rewindToBeginning(triggerStart);
    }

    /**
     * SequenceTopic with a null list is posted whether or not the rewind succeeded.
     */
    public boolean rewindToWaypoint( String waypoint) {
        willRewind();
        boolean result = jsBridge.rewindToWaypoint(waypoint);
        if (result)
            save(true);

        BusProvider.getInstance().post(new SequenceTopic(null, true));
        return result;
    }

    /**
     * These three return an empty list rather than null when no bridge exists.
     */
    public ArrayList<String> getChapters() {
        return jsBridge == null ? new ArrayList<>() : jsBridge.getChapters();
    }

    public ArrayList<Checkpoint> getCheckpoints() {
        return jsBridge == null ? new ArrayList<>() : jsBridge.getCheckpoints();
    }

    public ArrayList<Checkpoint> getAllCheckpoints() {
        return jsBridge == null ? new ArrayList<>() : jsBridge.getAllCheckpoints();
    }

    /**
     * The last element of getCheckpoints, or null when there are none or no bridge exists.
     */
    public Checkpoint getLatestCheckpoint() {
        Checkpoint result = null;
        ArrayList<Checkpoint> currentCheckpoints = getCheckpoints();
        if (currentCheckpoints.size() > 0) {
            result = currentCheckpoints.get(currentCheckpoints.size() - 1);
        }
        return result;
    }

    /**
     * Same steps as rewindToWaypoint: save only on success, always post the null SequenceTopic.
     */
    public boolean rewindToChapter(String chapter) {
        willRewind();
        boolean result = jsBridge.rewindToChapter(chapter);
        if (result)
            save(true);

        BusProvider.getInstance().post(new SequenceTopic(null, true));
        return result;
    }

    /**
     * The live map is returned, so changes made by callers go into the next save.
     */
    public HashMap<String,String> getAchievedMilestones() {
        return milestones;
    }

    public int getAchievedMilestonesSize(){
        return milestones.size();
    }
    /**
     * A repeated name replaces the earlier description.
     */
    public void setMilestoneAchieved(String milestoneName, String milestoneDesc) {
        milestones.put(milestoneName, milestoneDesc);
    }

    /**
     * Saves to the server whenever the bridge is started, even when nothing collapsed.
     */
    public boolean collapseLastDelay(){
        boolean collapsed;
        if(!jsBridge.isBridgeStarted()) {
            collapsed = false;
        }
        else {
            collapsed = jsBridge.collapseLastDelay();
            save(true);
        }

        return collapsed;
    }

    /**
     * Reads story.initial_ui from the last saved game data: false when absent, true when the data
     * cannot be read, for example when saveData is still null or gameData is empty.
     */
    public boolean useInitialUI() {
        boolean result = false;
        try {
            JSONObject story = (JSONObject) new JSONObject(saveData.gameData).get("story");
            if (story.has("initial_ui")) {
                result = story.getBoolean("initial_ui");
            }
        }
        catch (Exception e) {
            Timber.d("updateGameStateData Exception in extracting story data.");
            result = true;
        }
        return result;
    }

    /**
     * Builds a map from story.milestones entries of the form code|description, so "a|b|c" gives a
     * mapped to b; null when the key is missing or reading fails.
     */
    public HashMap<String,String> getAllMilestones(){
        HashMap<String,String> result = null;
        try
        {
            JSONObject story = (JSONObject) new JSONObject(saveData.gameData).get("story");
            if (story.has("milestones")){
                JSONArray milestones = (JSONArray) story.get("milestones");
                result = new HashMap<>();
                for (int i = 0; i < milestones.length();i++) {
                    String[] pieces = milestones.getString(i).split("\\|");
                    // Entries are expected as code|description; others are skipped
                    if(pieces.length>=2) {
                        result.put(pieces[0],pieces[1]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Timber.d("updateGameStateData Exception in extracting story data.");
            result = null;
        }
        return result;
    }

    /**
     * Returns story.personal_match from the last saved game data, or "" when it is missing or
     * cannot be read.
     */
    public String getPersonalityProfile() {
        String result = "";
        try {
            JSONObject story = (JSONObject) new JSONObject(saveData.gameData).get("story");
            if (story.has("personal_match")) {
                result = story.getString("personal_match");
            }
        }
        catch (Exception e) {}
        return result;
    }

    public int getWaypointIndex() {
        return waypointIndex;
    }

    public void setWaypointIndex(int index) {
        waypointIndex = index;
    }

    public int getGameovers() {
        return gameovers;
    }

    /**
     * Returns the count before incrementing: with 2 it returns 2 and leaves 3.
     */
    public int incGameovers() {
        return gameovers++;
    }

    public HashMap<String, HashMap<String, String>[]> getWaypoints() {
        return waypoints;
    }

    /**
     * Holder of a notification's message, id and style; style starts as "", but the constructor
     * overwrites it with whatever is passed, null included.
     */
    public static class NotificationUpdateObject {
        int id;
        public String message;
        public String style = "";

        public NotificationUpdateObject( String message, int id, String style) {
            this.message = message;
            this.id = id;
            this.style = style;
        }
    }

    /**
     * Game book variables are written into saves as gameBookVariables.toString() and read back
     * through parseGameBookVariables in startManager.
     */
    public void setVariable( String key,  Object object) {
        gameBookVariables.put( key, object);
    }

    public GameBookVariables getVariables() {
        return gameBookVariables;
    }

    public Object getVariable( String key) {
        return gameBookVariables.get(key);
    }

    /**
     * Set from empty gameData by initWithSaveFile and from empty player data or an empty saved
     * sequence by loadCurrentSequenceFile.
     */
    public boolean isFirstPlaythrough() {
        return isFirstPlaythrough;
    }

    public void setFirstPlaythrough(boolean firstPlaythrough) {
        isFirstPlaythrough = firstPlaythrough;
    }

    /**
     * Set by replayChapter for the current game and cleared at the start of every startManager.
     */
    public boolean isReplayingGame() {
        return replayingGame;
    }

    public void setReplayingGame(boolean replayingGame) {
        this.replayingGame = replayingGame;
    }

}
