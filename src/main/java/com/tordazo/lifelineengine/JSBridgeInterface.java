/*
 * Declares every call the Java side makes into the story script, grouped by what they do. Some
 * calls start the bridge and the engine from a script file and a categories file with a language.
 * Some drive the story through waypoints, text input, settings and rewinds. Some read back
 * sequences, categories, chapters and checkpoints. The rest move saved state in and out.
 */
package com.tordazo.lifelineengine;

import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What EngineManager asks of the script engine that runs the story (engine.js).
 */
public interface JSBridgeInterface {
    boolean isBridgeStarted();
    boolean isStarted();
    void reset();
    Object processJSCommand(String command);
    /**
     * Each key maps to an array of string-to-string maps.
     */
    void setWaypoints(HashMap<String, HashMap<String, String>[]> waypoints);
    boolean startBridgeWithJSFile(String jsFile);
    boolean processJSFile(String jsFile);
    String stringify(String toEval);
    void setTextInput(String input, String waypoint);
    boolean startEngineWithCategoriesDef(String categoriesDefFile, String language);
    boolean loadCategoriesDef(String categoriesDefFile, String language);
    boolean triggerWaypoint(String waypointIdentifier);
    /**
     * The index overloads take the index as a String, the same form as the chapter part of a
     * chapter key.
     */
    boolean triggerWaypoint(String waypointIdentifier, String index);
    boolean triggerWaypointForce(String waypointIdentifier);
    boolean triggerWaypointForce(String waypointIdentifier, String index);
    HashMap<String, Category> fetchCategories();
    /**
     * Player data crosses the bridge as raw bytes, while game data crosses as text.
     */
    byte[] getPlayerDataFull();
    boolean setPlayerDataFull(byte[] fullDataJson);
    String getGameDataFull();
    boolean setGameDataFull(String fullDataJson);
    ArrayList<SequenceNode> getSequence();
    boolean changeLanguage(String language, String categoriesDefFile);
    ArrayList<SequenceNode> getSequence(int index);
    boolean setSettingValue(Object value, String key);
    Object categories();
    boolean rewindToChoice(String key);
    boolean rewindToWaypoint(String waypoint);
    boolean setPurchasedKey(String purchasedKey);
    boolean setLanguage(String language);
    Object getVariable(String name);
    void requestWaypoint(String waypoint);
    String getSimpleSequence();
    boolean setGameSpeed(String gameSpeed);
    void setGameOverState(boolean gameOverState);
    String getGameSpeed();
    ArrayList<String> getChapters();
    ArrayList<Checkpoint> getCheckpoints();
    ArrayList<Checkpoint> getAllCheckpoints();
    boolean getGameOverState();
    boolean rewindToBeginning(boolean triggerStart);
    boolean rewindToChapter(String chapter);
    boolean collapseLastDelay();
}
