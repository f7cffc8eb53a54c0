/*
 * Wraps a Mozilla Rhino JavaScript runtime as one shared bridge between the app and a JS game
 * engine. startBridgeWithJSFile creates the global scope, exposes native_requestWaypoint and the
 * bridge itself to scripts, and runs the engine script. startEngineWithCategoriesDef then creates
 * the global engine object that most other methods call. Nearly every method builds a JS source
 * string, evaluates it in that scope, and checks the Rhino result by type (Boolean, String,
 * ConsString, NativeObject, NativeArray) before converting it into Action, Category, SequenceNode
 * or Checkpoint objects. Waypoint option data stays on the Java side in the waypoints map and is
 * pushed into the engine only when the script asks for it.
 */
package com.tordazo.lifelineengine;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

import timber.log.Timber;

/**
 * The bridge between our APIs and Android JS Bridge
 */

public class RhinoJSBridge implements JSBridgeInterface {
    /**
     * To run JS code we go through the Context (runtime instance) and the Scope (context variables)
     */
    public static final String TAG = "RhinoJSBridge";
    /**
     * Keys read from the JS objects the engine returns. TITLE through DESTRUCTIVE are action
     * fields, IDENTIFIER also names a category, and the time, value, style, waypoint, rewind and
     * choice keys are read by getSequenceNodeFromObject.
     */
    public static final String IDENTIFIER = "identifier";
    public static final String TITLE = "title";
    public static final String FULL = "full";
    public static final String FOREGROUND = "foreground";
    public static final String DESTRUCTIVE = "destructive";
    public static final String SHORT = "short";
    public static final String WAYPOINT = "waypoint";
    public static final String JS = "js";
    public static final String PROCESSED_VALUE = "processedValue";
    public static final String INPUT_VALUE = "input_value";
    public static final String AVAILABLE_TIME = "availableTime";
    public static final String PICKED_TIME = "pickedTime";
    public static final String STYLE = "styleKey";
    public static final String RELATED_CATEGORY = "relatedCategory";
    public static final String REWIND_KEY = "rewindKey";
    public static final String CHOICE_INDEX = "choiceIndex";


    /**
     * Mozilla Rhino objects
     */
    Context rhino;
    /**
     * Global scope holding the script's variables, including engine; it stays unset until
     * startBridgeWithJSFile runs. rhino is replaced by each method that enters a context, and
     * getPlayerDataFull and getGameDataFull test it for null to detect that no context was ever
     * entered.
     */
    Scriptable scope;
    /**
     * Boolean to determine if we're using the Dynamic Scope or regular Scope
     */
    boolean useDynamicScope = true;

    /**
     * Boolean to determine whether the bridge connection has started
     */
    boolean bridgeIsStarted = false;


    /**
     * This is a hash map which contains a waypoint name key and a list of HashMap as it's value
     * Each list of HashMap represents all the options available in that waypoint
     */
    public HashMap<String, HashMap<String, String>[]> waypoints;
    /**
     * A boolean to determine whether the gameEngine has start been called on the JS side
     */
    boolean engineIsStarted = false;

    /**
     * Shared bridge created lazily by getInstance; the static native_requestWaypoint forwards
     * through it, so JS waypoint requests reach whichever instance getInstance currently returns.
     */
    private static JSBridgeInterface ourInstance;

    /**
     * Private so that instances only come from getInstance.
     */
    private RhinoJSBridge() {
    }

    @Override
    public boolean isBridgeStarted() {
        // Set by startBridgeWithJSFile after the engine script has run, and cleared by reset.
        return bridgeIsStarted;
    }

    @Override
    public boolean isStarted() {
        // Set only when every step of startEngineWithCategoriesDef returns true; loadCategoriesDef
        // does not touch it.
        return engineIsStarted;
    }

    public static JSBridgeInterface getInstance() {
        // Creates the bridge on first use; after removeInstance the next call builds a fresh
        // bridge whose scope is unset, so startBridgeWithJSFile must run again before any JS call.
        if (ourInstance == null) {
            ourInstance = new RhinoJSBridge();
        }
        return ourInstance;
    }

    public static void removeInstance() {
        // Drops only the shared reference; the old bridge's Rhino scope and fields are not
        // touched.
        ourInstance = null;
    }

    @Override
    public void reset() {
        Log.d(TAG, "Resetting RhinoJSBridge");
        // waypoints is null until setWaypoints runs, and setWaypoints stores the caller's map
        // itself, so clearing here also empties the caller's map. The scope is kept, and the old
        // engine stays in it until startBridgeWithJSFile creates a new scope.
        if (waypoints != null) {
            waypoints.clear();
        }
        bridgeIsStarted = false;
        engineIsStarted = false;
    }


    @Override
    public Object processJSCommand(String command) {
        Log.d(TAG, "processJSCommand() called with: command = [" + command + "]");
        // Each call enters a Rhino context on the current thread and keeps it in rhino.
        // Optimization level -1 makes Rhino interpret scripts instead of generating JVM bytecode,
        // which Android cannot load.
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        Object result = null;
        try {
            // The result is the value of the last statement, as a Rhino value: JS true or false
            // arrive as java.lang.Boolean, and objects arrive as NativeObject or NativeArray. Only
            // IllegalArgumentException is caught, which leaves result null; JS runtime errors
            // reach the caller.
            result = rhino.evaluateString(scope, command, "ProcessJSCommand", 1, null);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public void setWaypoints(HashMap<String, HashMap<String, String>[]> waypoints) {
        this.waypoints = waypoints;
    }

    @Override
    public boolean startBridgeWithJSFile(String jsFile) {
        Log.d(TAG, "startBridgeWithJSFile() called");
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        // initStandardObjects builds a new global scope, so any engine from an earlier start is no
        // longer reachable through scope.
        scope = rhino.initStandardObjects();
        // Binds a JS global to the static Java method through Rhino's package access, so the
        // engine script can call native_requestWaypoint(name) to pull that waypoint's options via
        // requestWaypoint.
        rhino.evaluateString(scope, "var native_requestWaypoint = com.tordazo.lifelineengine.RhinoJSBridge.native_requestWaypoint;", "native requester", 1, null);
        // Exposes this bridge object to scripts under the global name console.
        ScriptableObject.putProperty(scope, "console", Context.javaToJS(this, scope));
        // Runs the engine script in the new scope; functions used later, such as createEngine,
        // must be defined by it. If evaluation throws, bridgeIsStarted stays false.
        rhino.evaluateString(scope, jsFile, "startBridgeWithJSFile", 1, null);
        bridgeIsStarted = true;
        return true;
    }

    /**
     * This will process a JS file and return a responce
     *
     * @param jsFile Javascript file
     * @return True if the result was the boolean true. False otherwise
     */
    @Override
    public boolean processJSFile(String jsFile) {
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        // Only a JS result of true counts as success; undefined, null, numbers or objects all give
        // false.
        Object result = rhino.evaluateString(scope, jsFile, "ScriptAPI", 1, null);
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * This will take any Javascript expression and cast it into a JSON object and stringify it and return the result in a String
     *
     * @param toEval A javascript expresion
     * @return The string result of the evaluation
     */
    @Override
    public String stringify(String toEval) {
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        // Evaluates through processJSCommand and turns the value into JSON text with Rhino's
        // JSON.stringify; for example, toEval "[1,2]" returns the string [1,2].
        return ( NativeJSON.stringify(rhino, scope, processJSCommand( toEval), null, null)).toString();
    }

    @Override
    public void setTextInput(String input, String waypoint) {
        // Escape the typed text so it stays inside the JS string literal
        String escapedInput = input == null ? null : input.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are escaped before quotes, because escaping them afterwards would double the
        // backslash just added before each quote: it's becomes it\'s inside the quoted literal. A
        // null input is concatenated as the text null. The waypoint is inserted as given between
        // single quotes, so it must not contain a quote.
        processJSCommand("engine.triggerWaypoint('" + waypoint + "','" + escapedInput + "');");
    }

    @Override
    public boolean startEngineWithCategoriesDef(String categoriesDefFile, String language) {
        Log.d(TAG, "startEngineWithCategoriesDef() called with language = " + language);
        // The steps run in order and stop at the first one that does not return true:
        // createEngine(), then loadCategories, then setLanguage. categoriesDefFile is spliced in
        // as JS source, so it must be a JS expression such as an object literal.
        Object result = processJSCommand("createEngine()");
        if (result instanceof Boolean) {
            if ((boolean) result) {
                Boolean secondResult = processJSFile("engine.loadCategories(" + categoriesDefFile + ");");
                if (secondResult instanceof Boolean) {
                    if ((boolean) secondResult) {
                        // setLanguage always returns true, so once the categories load this step
                        // succeeds and the engine counts as started.
                        if (setLanguage(language)) {
                            Log.d("**********RHINO BRDIGE", "ENGINE HAS REALLY STARTED**********");
                            engineIsStarted = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean loadCategoriesDef(String categoriesDefFile, String language) {
        // Repeats the later steps of startEngineWithCategoriesDef without creating the engine; &&
        // skips setLanguage when loading returns false.
        Boolean secondResult = processJSFile("engine.loadCategories(" + categoriesDefFile + ");");
        return secondResult && setLanguage(language);
    }

    @Override
    public boolean triggerWaypoint(String waypointIdentifier) {
        // True only when engine.triggerWaypoint returns JS true.
        Object result = processJSCommand("engine.triggerWaypoint('" + waypointIdentifier + "')");
        return result instanceof Boolean && (Boolean) result;
    }

    @Override
    public boolean triggerWaypoint(String waypointIdentifier, String index) {
        // The index is passed as a JS string literal, for example '2', not as a number.
        Object result = processJSCommand("engine.triggerWaypoint('" + waypointIdentifier + "', '" + index + "')");
        return result instanceof Boolean && (Boolean) result;
    }

    @Override
    public boolean triggerWaypointForce(String waypointIdentifier) {
        Object result = processJSCommand("engine.triggerWaypointForce('" + waypointIdentifier + "')");
        return result instanceof Boolean && (Boolean) result;
    }

    @Override
    public boolean triggerWaypointForce(String waypointIdentifier, String index) {
        Object result = processJSCommand("engine.triggerWaypointForce('" + waypointIdentifier + "', '" + index + "')");
        return result instanceof Boolean && (Boolean) result;
    }

    @Override
    public HashMap<String, Category> fetchCategories() {
        // Walks every entry of the engine's category map. The map's own keys are ignored and each
        // category is stored under its identifier field, so two entries with the same identifier
        // keep the one read last. Non-object entries and entries without an actions array are
        // skipped. The result is null, not an empty map, when the engine returns a non-object.
        Object result = processJSCommand("engine.getCategoryMap()");
        HashMap<String, Category> map = null;
        if (result instanceof NativeObject) {
            NativeObject nativeObject = (NativeObject) result;
            map = new HashMap<>();
            for (Object key : nativeObject.keySet()) {
                if (nativeObject.get(key) instanceof NativeObject) {
                    NativeObject categoryObject = (NativeObject) nativeObject.get(key);
                    Category category = getCategoryFromObject(categoryObject);
                    if (category != null) {
                        map.put(category.identifier, category);
                    }
                }
            }
        }
        return map;
    }



    @Override
    public byte[] getPlayerDataFull() {
        Log.d(TAG, "getPlayerDataFull() called");
        if (rhino != null && scope != null) {
            // Turns the engine's player data into JSON text with JSON.stringify and compresses it
            // with Utils.compress. Any exception from compression yields null. The cast requires
            // getPlayerData to return a plain object.
            NativeObject object = (NativeObject) processJSCommand("engine.getPlayerData()");
            String result = (String) NativeJSON.stringify(rhino, scope, object, null, null);
            byte[] returnValue = null;
            try {
                returnValue = Utils.compress(result);
            } catch (Exception e) {
            }

            return returnValue;
        } else {
            return null;
        }
    }

    @Override
    public boolean setPlayerDataFull(byte[] fullDataJson) {
        Log.d(TAG, "setPlayerDataFull() called ");
        String decompressed;
        try {
            // Reverses getPlayerDataFull: decompresses the data, parses the JSON with Rhino's
            // parser into JS values in this scope, then calls engine.setPlayerData on the parsed
            // value directly rather than splicing text into a command. Each failed step returns
            // false: bad compressed data, invalid JSON, a missing engine, or a result other than
            // true.
            decompressed = Utils.decompress(fullDataJson);
        } catch (Exception e) {
            return false;
        }
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        Object playerData;
        try {
            playerData = new JsonParser(rhino, scope).parseValue(decompressed);
        } catch (JsonParser.ParseException e) {
            return false;
        }
        // An undefined global comes back as Scriptable.NOT_FOUND, which is not a Scriptable, so
        // calling this before createEngine returns false.
        Object engine = scope.get("engine", scope);
        if (!(engine instanceof Scriptable)) {
            return false;
        }
        Object ret = ScriptableObject.callMethod(rhino, (Scriptable) engine, "setPlayerData", new Object[]{playerData});
        return ret instanceof Boolean && (Boolean) ret;
    }

    @Override
    public String getGameDataFull() {
        Log.d(TAG, "getGameDataFull() called");
        if (rhino != null && scope != null) {
            // Same conversion as getPlayerDataFull but uncompressed. The result is "" when
            // getGameData gives null, and null when no context or scope exists yet.
            NativeObject object = (NativeObject) processJSCommand("engine.getGameData()");
            String returnValue = "";
            if (object != null) {
                returnValue = (String) NativeJSON.stringify(rhino, scope, object, null, null);
            }
            return returnValue;
        } else {
            return null;
        }
    }

    @Override
    public boolean setGameDataFull(String fullDataJson) {
        Log.d(TAG, "setGameDataFull() called with: fullDataJson = [" + fullDataJson + "]");
        // fullDataJson is evaluated as JS source, so it must be a valid expression; JSON object
        // text works because it parses as an object literal.
        Object ret = processJSCommand("engine.setGameData(" + fullDataJson + ")");
        return ret instanceof Boolean && (Boolean) ret;
    }

    /**
     * Return the full array of available Sequence Nodes
     *
     * @return
     */

    @Override
    public ArrayList<SequenceNode> getSequence() {
        Log.d(TAG, "getSequence() called");
        // Each array element must be a JS object, because every element is cast and converted. A
        // result that is not an array gives an empty list.
        Object object = processJSCommand("engine.getSequence()");
        ArrayList<SequenceNode> sequenceNodes = new ArrayList<>();

        if (object instanceof NativeArray) {
            NativeArray nativeArray = (NativeArray) object;

            for (Object unwrappedObject : nativeArray) {
                NativeObject nativeObject = (NativeObject) unwrappedObject;
                SequenceNode sequenceNode = getSequenceNodeFromObject(nativeObject);
                sequenceNodes.add(sequenceNode);
            }
        }
        Log.d(TAG, "getSequence() returned: " + sequenceNodes);
        return sequenceNodes;
    }


    @Override
    public boolean changeLanguage(String language, String categoriesDefFile) {
        // Categories are reloaded first, and changeLanguage runs whatever the load returned; the
        // return value reflects only the load.
        boolean loaded = processJSFile("engine.loadCategories(" + categoriesDefFile + ");");
        processJSCommand("engine.changeLanguage('" + language + "')");
        return loaded;
    }

    @Override
    public ArrayList<SequenceNode> getSequence(int index) {
        // Passes null as the first argument and the index as the second, then converts the
        // elements exactly as getSequence() does.
        Object object = processJSCommand("engine.getSequence(null, " + index + ")");
        ArrayList<SequenceNode> sequenceNodes = new ArrayList<>();

        if (object instanceof NativeArray) {
            NativeArray nativeArray = (NativeArray) object;

            for (Object unwrappedObject : nativeArray) {
                NativeObject nativeObject = (NativeObject) unwrappedObject;
                SequenceNode sequenceNode = getSequenceNodeFromObject(nativeObject);
                sequenceNodes.add(sequenceNode);
            }
        }
        return sequenceNodes;
    }


    @Override
    public boolean setSettingValue(Object value, String key){
        // Always returns false without calling the engine.
        return false;
    }

    @Override
    public Object categories() {
        return null;
    }

    @Override
    public boolean rewindToChoice(String key) {
        Object ret = processJSCommand("engine.rewindToChoice('" + key + "')");
        return ret instanceof Boolean && (Boolean) ret;
    }

    @Override
    public boolean rewindToWaypoint(String waypoint) {
        Object ret = processJSCommand("engine.rewindToWaypoint('" + waypoint + "');");
        return ret instanceof Boolean && (Boolean) ret;
    }

    @Override
    public boolean setPurchasedKey(String purchasedKey) {
        return false;
    }

    @Override
    public boolean setLanguage(String language) {
        // The engine's return value is ignored; this always reports true.
        processJSCommand("engine.setLanguage('" + language + "')");
        return  true;
    }

    @Override
    public Object getVariable(String name) {
        // Reads a global directly from the scope, which must already exist; a missing name comes
        // back as Scriptable.NOT_FOUND.
        Object variable = scope.get(name, scope);
        return variable;
    }

    public Object setVariable(String name) {
        // Performs the same read as getVariable; nothing is assigned.
        Object variable = scope.get(name, scope);
        return variable;
    }

    @Override
    public void requestWaypoint(String waypoint) {
        // Wraps the one waypoint's options in a single-entry map, serializes it with Gson into
        // text such as {"w1":[{"k":"v"}]}, and evaluates engine.loadWaypoints with that text as an
        // object literal. waypoints must have been set with setWaypoints before the script asks
        // for any waypoint.
        HashMap<String, HashMap<String, String>[]> toSerialize = new HashMap<>();
        HashMap<String, String>[] value = waypoints.get(waypoint);
        toSerialize.put(waypoint, value);
        Gson gson = new Gson();
        String json = gson.toJson(toSerialize);
        rhino = Context.enter();
        rhino.setOptimizationLevel(-1);
        rhino.evaluateString(scope, "engine.loadWaypoints(" + json + ")", "ProcessJSCommand", 1, null);
    }

    public static void native_requestWaypoint(String waypoint) {
        // Static entry point bound into the JS scope at start; it lets the script reach the shared
        // instance without holding a Java reference.
        getInstance().requestWaypoint(waypoint);
    }

    /*This is for testing routines*/
    public static void log(String msg, String msg2, String msg3, Object object) {
        // Logs only msg with a millisecond timestamp; the other arguments are not used.
        Log.i("RHINO_LOG", "Time is " + System.currentTimeMillis() + " " + msg);
    }

    public static void log(String msg, String msg2) {
        Log.i("RHINO_LOG", "Time is " + System.currentTimeMillis() + " " + msg + msg2);
    }

    public static void log(String msg) {
        Log.i("RHINO_LOG", "Time is " + System.currentTimeMillis() + " " + msg);
    }

    @NonNull
    public static Action[] getActionArrayFromObjects(NativeArray actions) {
        ArrayList<Action> actionArrayList = new ArrayList<>();
        for (Object object : actions) {
            if (object instanceof NativeObject) {
                NativeObject nativeObject = (NativeObject) object;
                Action action = getActionFromNativeObject(nativeObject);
                actionArrayList.add(action);
            }
        }
        return actionArrayList.toArray(new Action[actionArrayList.size()]);
    }

    public static Action getActionFromNativeObject(NativeObject actionObject) {
        // Title and identifier must be JS strings or absent (absent gives null). Optional fields
        // are applied only when they are strings. foreground and destructive go through
        // Boolean.parseBoolean, so only the text "true" in any case sets them; a JS boolean true
        // is not a String and is ignored.
        String title = (String) actionObject.get(TITLE);
        String identifier = (String) actionObject.get(IDENTIFIER);
        Action newAction = new Action(title, identifier);
        if (actionObject.get(FULL) != null && actionObject.get(FULL) instanceof String) {
            newAction.full = (String) actionObject.get(FULL);
        }
        if (actionObject.get(FOREGROUND) != null && actionObject.get(FOREGROUND) instanceof String) {
            newAction.foreground = Boolean.parseBoolean((String) actionObject.get(FOREGROUND));
        }
        if (actionObject.get(SHORT) != null && actionObject.get(SHORT) instanceof String) {
            newAction.shorter = (String) actionObject.get(SHORT);
        }
        if (actionObject.get(DESTRUCTIVE) != null && actionObject.get(DESTRUCTIVE) instanceof String) {
            newAction.destructive = Boolean.parseBoolean((String) actionObject.get(DESTRUCTIVE));
        }
        return newAction;
    }

    @Nullable
    public static Category getCategoryFromObject(NativeObject nativeObject) {
        Category category = null;
        // Gives null when actions is missing or not an array; fetchCategories skips such entries.
        if (nativeObject.get("actions") instanceof NativeArray) {
            NativeArray nativeArray = (NativeArray) nativeObject.get("actions");
            Action[] actionArray = getActionArrayFromObjects(nativeArray);
            String identifier = (String) nativeObject.get(IDENTIFIER);
            category = new Category(identifier, actionArray);
        }
        return category;
    }

    public static HashMap<String, String> getHashMapFromObject(NativeObject nativeObject) {
        HashMap<String, String> result = new HashMap<>();
        for (Object key : nativeObject.keySet()) {
            // Both keys and values are converted with toString, so every value comes out as text
            // whatever its JS type.
            result.put(key.toString(), nativeObject.get(key).toString());
        }
        return result;
    }

    public static ArrayList<SequenceNode> getSequenceListFromObject(NativeArray nativeArray) {
        ArrayList<SequenceNode> sequenceNodes = new ArrayList<>();
        for (Object key : nativeArray) {
            Object sequence = key;
            // Null elements are skipped, unlike getSequence, which converts every element.
            if (sequence != null) {
                SequenceNode sequenceNode = getSequenceNodeFromObject((NativeObject) sequence);
                sequenceNodes.add(sequenceNode);
            }
        }
        return sequenceNodes;
    }

    @Override
    public String getSimpleSequence() {
        // Reads the simpleSequence field of the player data and returns its JSON text, or "" when
        // the evaluation gives null.
        Object result = processJSCommand("engine.getPlayerData().simpleSequence");
        String simpleSequence = "";
        if (result != null) {
            simpleSequence = (String)NativeJSON.stringify(rhino, scope, result, null, null);
        }
        return simpleSequence;
    }

    @Nullable
    public static SequenceNode getSequenceNodeFromObject(NativeObject nativeObject) {

        String js;
        Long availableTime;
        String inputValue;
        String processedValue = "";

        // js and availableTime are required. availableTime must arrive as a Double and is
        // truncated by longValue, so 1500.9 becomes 1500.
        js = nativeObject.get(JS).toString();

        Double time = (Double) nativeObject.get(AVAILABLE_TIME);
        availableTime = time.longValue();

        inputValue = (String) nativeObject.get(INPUT_VALUE);
        // Rhino's NativeObject map view returns null for absent or undefined properties, so
        // processedValue keeps its "" default in that case.
        Object nativeProcessedValue = nativeObject.get(PROCESSED_VALUE);
        if (nativeProcessedValue != null) {
            processedValue = nativeProcessedValue.toString();
        }

        String type = (String) nativeObject.get("type");
        // SequenceNode.evalType maps the engine's type text to the node's int type code.
        int nodeType = SequenceNode.evalType(type);


        String relatedWaypoint = "";
        String style = "";
        String waypoint = "";
        String rewindKey = "";
        String choiceIndex = null;

        // Each optional field has its own try block, so a value of the wrong type (a
        // ClassCastException) is logged and leaves that field's default. An absent key instead
        // yields null, which replaces the "" default. rewindKey uses toString, so numbers are
        // accepted and it stays "" when absent.
        try {
            style = (String) nativeObject.get(STYLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            waypoint = (String) nativeObject.get(WAYPOINT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            relatedWaypoint = (String) nativeObject.get(RELATED_CATEGORY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Object rewindKeyObject = nativeObject.get(REWIND_KEY);
            if (rewindKeyObject != null) {
                rewindKey = rewindKeyObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            choiceIndex = (String) nativeObject.get(CHOICE_INDEX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SequenceNode sequenceNode = new SequenceNode(availableTime, nodeType, processedValue, js, inputValue, style, waypoint, relatedWaypoint, rewindKey, choiceIndex);

        return sequenceNode;
    }
    @Nullable
    public static SequenceNode getSequenceNodeFromObject(NativeObject nativeObject, SequenceNode node) {
        String js;
        Long availableTime;
        String inputValue;
        String processedValue = "";

        js = nativeObject.get(JS).toString();
        Double time = (Double) nativeObject.get(AVAILABLE_TIME);
        availableTime = time.longValue();

        inputValue = (String) nativeObject.get(INPUT_VALUE);
        Object nativeProcessedValue = nativeObject.get(PROCESSED_VALUE);
        if (nativeProcessedValue != null) {
            processedValue = nativeProcessedValue.toString();
        }

        String type = (String) nativeObject.get("type");
        int nodeType = SequenceNode.evalType(type);


        String relatedWaypoint = "";
        String style = "";
        String waypoint = "";
        String rewindKey = "";
        String choiceIndex = null;

        try {
            style = (String) nativeObject.get(STYLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            waypoint = (String) nativeObject.get(WAYPOINT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            relatedWaypoint = (String) nativeObject.get(RELATED_CATEGORY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Object rewindKeyObject = nativeObject.get(REWIND_KEY);
            if (rewindKeyObject != null) {
                rewindKey = rewindKeyObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            choiceIndex = (String) nativeObject.get(CHOICE_INDEX);
        } catch (Exception e) {
            e.printStackTrace();
        }

        node.setAvailableTime(availableTime);
        node.setType(nodeType);
        node.setProcessedValue(processedValue);
        node.setJs(js);
        node.setInputValue(inputValue);
        node.setStyle(style);
        node.setWaypoint(waypoint);
        node.setRelatedWaypoint(relatedWaypoint);
        node.setRewindKey(rewindKey);
        node.setChoiceIndex(choiceIndex);

        return node;
    }

    @Override
    public boolean setGameSpeed(String gameSpeed) {
        // Uses a double-quoted JS literal, so gameSpeed must not contain a double quote.
        Object ret = processJSCommand("engine.setGameSpeed(\""+ gameSpeed +"\")");
        return ret instanceof Boolean && (Boolean) ret;
    }

    @Override
    public void setGameOverState(boolean gameOverState) {
        try{
            // Passes the boolean as text (true or false) to engine._gameData.gameOverState. Any
            // exception, such as one thrown when engine is not yet defined, is caught and logged
            // through Timber.
            processJSCommand("engine._gameData.gameOverState(" + gameOverState + ");");
        }
        catch(Exception e){
            Timber.e("Could not actually set the game over state. engine was not started");
        }
    }

    @Override
    public String getGameSpeed() {
        // Returns null for any result that is not a java.lang.String.
        Object ret = processJSCommand("engine.getGameSpeed()");
        String result = null;
        if(ret instanceof String){
            result = (String) ret;
        }
        return result;
    }

    @Override
    public ArrayList<String> getChapters() {
        // Each element is converted with toString; a result that is not an array gives an empty
        // list.
        Object ret = processJSCommand("engine.getChapters()");
        ArrayList<String> chapters = new ArrayList<>();

        if (ret instanceof NativeArray) {
            NativeArray array = (NativeArray) ret;
            for(Object object : array) {
                chapters.add(object.toString());
            }

        }
        return chapters;
    }

    @Override
    public ArrayList<Checkpoint> getCheckpoints() {
        // The Start checkpoint is always first, even when the engine returns nothing. Each element
        // must be a ConsString of the form "a|b", split on a literal pipe (escaped, since split
        // takes a regex): "cp3|Chapter 2" gives Checkpoint("cp3", "Chapter 2").
        Object ret = processJSCommand("engine.getOrderedCheckpoints()");
        ArrayList<Checkpoint> chapters = new ArrayList<>();

        //Start is a special case
        chapters.add(new Checkpoint("Start","Start"));

        if (ret instanceof NativeArray) {
            NativeArray nativeArray = (NativeArray) ret;

            for(int i = 0; i < nativeArray.size(); i++)
            {
                ConsString obj = (ConsString)nativeArray.get(i);
                String[] pieces = obj.toString().split("\\|");

                chapters.add(new Checkpoint(pieces[0],pieces[1]));
            }

        }
        return chapters;
    }

    @Override
    public ArrayList<Checkpoint> getAllCheckpoints() {
        // Also puts Start first, then turns each key and its string value of the returned object
        // into a Checkpoint, in the object's key iteration order.
        Object ret = processJSCommand("engine.getCheckpoints(false)");
        ArrayList<Checkpoint> chapters = new ArrayList<>();

        //Start is a special case
        chapters.add(new Checkpoint("Start","Start"));

        if (ret instanceof NativeObject) {
            NativeObject obj = (NativeObject) ret;
            for (Object key : obj.keySet())
            {
                String keyString = (String)key;
                String chapter = (String)obj.get(key);

                chapters.add(new Checkpoint(keyString,chapter));
            }
        }
        return chapters;
    }

    @Override
    public boolean getGameOverState() {
        // False unless the engine returns JS true.
        Object ret = processJSCommand("engine._gameData.gameOverState()");
        boolean result = false;
        if(ret instanceof Boolean)
        {
            result = (boolean)ret;
        }
        return result;
    }

    @Override
    public boolean rewindToBeginning(boolean triggerStart) {
        boolean result = false;
        // A non-boolean result from the rewind returns false without triggering Start. When
        // triggerStart is set, the result is the rewind result AND the trigger result, and a
        // non-boolean trigger result returns false even though the rewind already ran.
        Object ret = processJSCommand("engine.rewindToBeginning()");
        if(ret instanceof Boolean)
        {
            Boolean retbool = (Boolean)ret;
            if(triggerStart)
            {
                ret = processJSCommand("engine.triggerWaypoint('Start')");

                if(ret instanceof Boolean)
                {
                    retbool = retbool && (Boolean)ret;
                }
                else
                {
                    return result;
                }
            }

            result = retbool;
        }
        return result;
    }

    @Override
    public boolean rewindToChapter(String chapter) {
        boolean result = false;
        // Any result other than a Boolean is reported as false.
        Object ret = processJSCommand("engine.rewindToChapter('" + chapter + "')");
        if (!(ret instanceof Boolean)) {
            result = false;
        } else {
            Boolean returnBoolean = (Boolean)ret;
            result = returnBoolean;
        }
        return result;
    }

    @Override
    public boolean collapseLastDelay() {
        boolean result = false;
        // Reports false for any result other than a Boolean; otherwise it passes on the engine's
        // own true or false.
        Object ret = processJSCommand("engine.collapseLastDelay()");
        if (!(ret instanceof Boolean)) {
            result = false;
        } else {
            Boolean returnBoolean = (Boolean)ret;
            result = returnBoolean;
        }
        return result;
    }
}
