/*
 * Runs queued save, load and replay jobs on the IntentService worker thread, chosen by the
 * intent's data string. Saving checks that a temporary file deserializes to SaveData, renames it
 * to the chapter's save path and may hand an upload to ServerInterface.DownloadService. Loading
 * reads the local save, then asks the server for its save timestamp and, when the server copy is
 * newer or no local date exists, fetches and decodes that copy instead. Results reach the caller
 * through the shared resultReceiver field set by load and replay intents, or go straight to
 * EngineManager when no receiver is set.
 */
package com.tordazo.lifelineengine;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.tordazo.lifelineengine.data.GameMetaData;
import com.tordazo.lifelineengine.data.SaveData;
import com.tordazo.lifelineengine.data.ServerSaveData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Saves and loads story progress on the device and the game server
 */

public class StorySaverService extends IntentService {

    public static final String TAG = "StorySaverService";

    String TEMP_SAVE= "temp_save.bin";
    /**
     * Appended to a chapter/player prefix to form the on-device save name; save, load and replay
     * all build paths with it, so changing it means load no longer finds saves written under the
     * old name.
     */
    String SAVE_FILE= "save.bin";

    /**
     * When true, load skips the server timestamp check and delivers the local save; it starts
     * false.
     */
    private boolean forceNoServer = false;

    /**
     * Android creates services through this no-argument constructor; the string names the
     * IntentService worker thread.
     */
    public StorySaverService() {
        super("StorySaverService");
        Log.d(TAG, "StorySaverService() called with: " + "");
    }

    public StorySaverService(String name) {
        super(name);
        Log.d(TAG, "StorySaverService() called with: " + "name = [" + name + "], THIS: "+this);
    }

    /**
     * Read by getRemoteNodeId; it is not assigned in this class, so a caller has to set it before
     * that method runs.
     */
    public GoogleApiClient mGoogleApiClient;
    /**
     * Receiver for the latest load or replay caller. It outlives the intent that set it, and the
     * Volley callbacks read it when they fire, so a load or replay intent arriving before a
     * response changes where that response goes.
     */
    private ResultReceiver resultReceiver = null;

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(TAG, "onHandleIntent() called with: " + "workIntent = [" + workIntent + "] and this: "+this);

        String action;
        // Starting from an empty string keeps the switch below from receiving null, which would
        // throw; a missing or unreadable data string falls into default and the intent does
        // nothing.
        try {
            action = "";
            if (workIntent.getDataString() != null) {
                action = workIntent.getDataString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception in handling intent.");
            e.printStackTrace();
            action = "";
        }
        Log.d(TAG, "onHandleIntent: action: " + action);

        // Load and replay set the receiver from their own intent. Save leaves it as it is, so a
        // pending load callback still reaches its caller's receiver.

        switch (action) {
            case "save":
                // Names the temporary file the caller wrote, not the final save path.
                String tempAsset = workIntent.getStringExtra("assetPath");
                // Without this extra the save stays on the device; an upload needs both this flag
                // and a network.
                boolean forceSaveToServer = workIntent.getBooleanExtra("forceServerSave",false);
                String playerID = workIntent.getStringExtra("playerID");
                save(tempAsset,forceSaveToServer,playerID);
                break;
            case "load":
                String assetPath = workIntent.getStringExtra("assetPath");
                String ravePlayerID = workIntent.getStringExtra("playerID");
                String chapterKey = workIntent.getStringExtra("chapterKey");
                resultReceiver = workIntent.getParcelableExtra("receiver");
                load(assetPath,ravePlayerID,chapterKey);
                break;
            case "replay":
                String replayPath = workIntent.getStringExtra("assetPath");
                String chapterKey2 = workIntent.getStringExtra("gameChapterKey");
                String playerID2 = workIntent.getStringExtra("playerID");
                String playerToken = workIntent.getStringExtra("playerToken");

                resultReceiver = workIntent.getParcelableExtra("receiver");
                replay(replayPath,chapterKey2,playerID2,playerToken);
                break;
            default:

                break;
        }
    }

    /**
     * Uploads a full save as Base64, without line wraps, of ServerSaveData's string form inside a
     * hand-built JSON body; the request itself is handed to DownloadService as extras. Nothing
     * happens unless forceToServer is set and a network is up, and missing game metadata aborts
     * with only a log.
     */
    private void postToCloud(SaveData saveData, boolean forceToServer) {
        Log.d(TAG, "postToCloud() called with: " + "saveData = [" + saveData + "]");

        if (forceToServer && isOnline()) {
            ServerSaveData serverSaveData = new ServerSaveData(saveData);
            String encodedData = Base64.encodeToString(serverSaveData.toString().getBytes(), Base64.NO_WRAP);
            GameMetaData metaData = EngineManager.getInstance(getApplicationContext()).getMetaData();
            if (metaData == null) {
                Log.e(TAG, "Game meta data is null");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), ServerInterface.DownloadService.class);
            intent.putExtra("url","save/save");
            intent.putExtra("POST",true);
            intent.putExtra("token",metaData.getPlayerToken());
            // Base64 output uses only letters, digits, '+', '/' and '=', so the payload sits
            // inside the quoted JSON string without escaping.
            intent.putExtra("data","{\"playerID\":\"" + metaData.getRaveID() + "\", \"chapterKey\":\""+ metaData.getGameChapterKey() + "\", \"data\": \"" + encodedData + "\"}");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Variant used by save: instead of inline data it passes the stored file's name under
     * save_filename, alongside an empty data field in the JSON body.
     */
    private void postToCloud(String saveFile, boolean forceToServer) {
        Log.d(TAG, "postToCloud() called with: " + "saveFile = [" + saveFile + "]");

        if (forceToServer && isOnline()) {
            GameMetaData metaData = EngineManager.getInstance(getApplicationContext()).getMetaData();
            if (metaData == null) {
                Log.e(TAG, "Game meta data is null");
                return;
            }
            Intent intent = new Intent(getApplicationContext(), ServerInterface.DownloadService.class);
            intent.putExtra("url","save/save");
            intent.putExtra("POST",true);
            intent.putExtra("token",metaData.getPlayerToken());
            intent.putExtra("save_filename", saveFile);
            intent.putExtra("data","{\"playerID\":\"" + metaData.getRaveID() + "\", \"chapterKey\":\""+ metaData.getGameChapterKey() + "\", \"data\": \"" + "" + "\"}");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Variant used by replay, taking player ID, chapter key and token from the caller instead of
     * EngineManager metadata, so it works without loaded metadata.
     */
    private void postToCloud(SaveData saveData, boolean forceToServer, String raveID, String gameChapterKey, String playerToken){
        Log.d(TAG, "postToCloud() called with: " + "saveData = [" + saveData + "]");

        if (forceToServer && isOnline()) {
            ServerSaveData serverSaveData = new ServerSaveData(saveData);
            String encodedData = Base64.encodeToString(serverSaveData.toString().getBytes(), Base64.NO_WRAP);

            Intent intent = new Intent(getApplicationContext(), ServerInterface.DownloadService.class);
            intent.putExtra("url","save/save");
            intent.putExtra("POST",true);
            intent.putExtra("token",playerToken);
            intent.putExtra("data","{\"playerID\":\"" + raveID + "\", \"chapterKey\":\""+ gameChapterKey + "\", \"data\": \"" + encodedData + "\"}");
            getApplicationContext().startService(intent);
        }
    }

    /**
     * Java-serializes the save into memory and wraps the bytes as a Wearable Asset. On an
     * IOException the asset is still built from whatever bytes were written before the failure.
     */
    public Asset getSaveDataAsset(SaveData data) {
        Log.d(TAG, "getSaveDataAsset() called with: " + "data = [" + data + "]");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Asset.createFromBytes(baos.toByteArray());
    }


    /**
     * Verifies the temporary file by fully deserializing it as SaveData before moving it into
     * place, so a truncated or foreign file is not renamed over the existing save. On success the
     * file is renamed to the chapter/player save path plus save.bin and its name passed to
     * postToCloud; on failure the temporary file stays on disk.
     */
    private void save(String assetFile, boolean forceToServer, String playerID) {
        Log.d(TAG, "save() called with: " + "assetFile = [" + assetFile + "]");
        SaveData playerData = null;
        boolean playerDataSuccess = true;

        try (FileInputStream fis = openFileInput(assetFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            playerData = (SaveData) ois.readObject();
        } catch (ClassNotFoundException | IOException e) {
            Log.d(TAG, "save: problem verifying playerdata...no success");
            e.printStackTrace();
            playerDataSuccess = false;
        }

        if(playerDataSuccess){
            Log.d(TAG, "save: it worked, let's rename this and save it to disk.");
            File dir = getFilesDir();
            File original = new File(dir,assetFile);
            // The chapter key comes from GameManager at this moment, not from the intent, so the
            // file lands under whichever chapter is currently active.
            String savePath = ContentManager.getInstance().savePath(
                    GameManager.getInstance().getGameChapterKey(),
                    playerID);
            File renamed = new File(dir, savePath + SAVE_FILE);
            original.renameTo(renamed);
            // getName() drops any directory part, so only the last path component is sent as
            // save_filename.
            postToCloud(renamed.getName(), forceToServer);
        }

        if (playerDataSuccess){
            deleteFile(assetFile);
        }

//debug memory info
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Example: availMem of 524288000 bytes divided by 1048576 bytes per MiB logs 500 MB.
        long availableMegs = mi.availMem / 1048576L;

        String sval = String.format(Locale.getDefault(), "_________________________%d MB available", availableMegs);
        Timber.d(sval);

        Log.d(TAG, "save: Save player result: " + playerDataSuccess);
        sendSaveResultIntent(playerDataSuccess);
    }

    /**
     * Only logs the outcome; a save delivers no result to any caller.
     */
    private void sendSaveResultIntent(boolean playerDataSuccess) {
        Log.d(TAG, "THIS DOES NOTHING: sendSaveResultIntent() called with: " + "success = [" + playerDataSuccess + "]");
    }

    /**
     * Delivers a load result: with a receiver set it sends result code 1 with the SaveData under
     * "data"; without one it initializes EngineManager directly. A null data value is passed
     * through unchanged on either path.
     */
    private void sendPlayerDataIntent(SaveData data) {
        if(resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putSerializable("data", data);
            resultReceiver.send(1, resultData);
        }else{
            EngineManager.getInstance(getApplicationContext()).initWithSaveFile(data);
        }
    }

    /**
     * Builds the local candidate first so every exit path has something to deliver, then chooses
     * between it and the server copy. Any failure to read the local file sets the chapter's
     * first-run flag to true and substitutes an empty SaveData with the default language, a zero
     * timestamp and "{}" as its fourth argument, leaving saveFileDate null.
     */
    private void load(String assetPath, String raveID, String chapterKey) {
        Log.d(TAG, "load() called with: " + "assetPath = [" + assetPath + "]");
        String DEFAULT_LANGUAGE = Utils.getDefaultLanguage(getApplicationContext());
        SaveData fileData;
        Date saveFileDate = null;
        try (FileInputStream fis = openFileInput(assetPath + SAVE_FILE);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            fileData = (SaveData) ois.readObject();
            File f = new File(this.getFilesDir(), assetPath + SAVE_FILE);
            // The file's modification time, not any value stored inside the save, is what gets
            // compared with the server timestamp.
            long timestamp = f.lastModified();
            saveFileDate = new Date(timestamp);
        } catch (FileNotFoundException exception) {
            Log.d(TAG, "No file found exception--never saved to disk on this device.");
            exception.printStackTrace();
            String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGameChapterKey());
            PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, true);
            fileData = new SaveData(GameManager.getInstance().getGameChapterKey(), new byte[0], "", "{}", DEFAULT_LANGUAGE, 0L, new byte[0]);
        } catch (ClassNotFoundException | IOException e) {
            Log.d(TAG, "load: exception , have to make new data.");
            e.printStackTrace();
            String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGameChapterKey());
            PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, true);
            fileData = new SaveData(GameManager.getInstance().getGameChapterKey(), new byte[0], "", "{}", DEFAULT_LANGUAGE, 0L, new byte[0]);
        }

        GameMetaData metaData = EngineManager.getInstance(getApplicationContext()).getMetaData();

        // Fall back to local save if we can't determine if we have a newer server save
        if (metaData == null) {
            Log.e(TAG, "Meta data is null when attempting to load from server. Send play data intent with what's on the device.");
            sendPlayerDataIntent(fileData);
            return;
        }
        LLRequestQueue queue = LLRequestQueue.getInstance(this);

        // A missing player ID or chapter key falls back to the metadata values; the original
        // arguments, not these resolved strings, go to loadSaveFromServer, which repeats the same
        // fallback.
        String raveIDString = raveID;
        if (raveIDString == null) {
            raveIDString = metaData.getRaveID();
        }
        String chapterKeyString = chapterKey;
        if (chapterKeyString == null) {
            chapterKeyString = metaData.getGameChapterKey();
        }
        String url = ServerInterface.createServerUrl("save/timestamp/" + raveIDString + "/" + chapterKeyString);
        // Copied into final locals because the anonymous Volley listeners below can only capture
        // effectively final variables.
        Date finalSaveFileDate = saveFileDate;
        SaveData fData = fileData;
        // If we either can't connect to the server or we explicitly don't want it, just send local save data
        if (!isOnline() || forceNoServer) {
            sendPlayerDataIntent(fData);
            return;
        }

        // See if there's a more recent file on the server and load that
        StringRequest stringRequest = new StringRequest
              (Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Response: " + response.toString());
                            // The literal body no_save means the server holds nothing for this
                            // player and chapter, so the local copy wins.
                            if (response.equals("no_save")) {
                                sendPlayerDataIntent(fData);
                            } else {
                                Date lastModified = null;
                                // Parsed in the device's default time zone, since the pattern
                                // carries no zone.
                                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                boolean didParse = false;
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    lastModified = simpleDateFormat.parse(jsonResponse.getString("timestamp"));
                                    didParse = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!didParse) {
                                    sendPlayerDataIntent(fData);
                                } else if (finalSaveFileDate == null || lastModified.compareTo(finalSaveFileDate) > 0) {
                                    Log.d(TAG, "Load save from server");
                                    loadSaveFromServer(metaData, raveID, chapterKey);
                                } else {
                                    sendPlayerDataIntent(fData);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("StoryBundleService", "Error when requesting save timestamp");
                            error.printStackTrace();
                            // When the timestamp request fails, the local save is delivered.
                            sendPlayerDataIntent(fData);
                        }
                    }) {
              // Volley calls getHeaders when it performs the request, so the player token is read
              // from metaData at that point, together with the fixed handshake header.
              @Override
              public Map<String, String> getHeaders() throws AuthFailureError {
                  Map<String, String> params = new HashMap<String, String>();
                  params.put("Authorization", "Bearer " + metaData.getPlayerToken());
                  params.put("lifeline-universe", "lifeline-universe-handshake");
                  return params;
              }
        };

        queue.addToRequestQueue(stringRequest);
    }


    /**
     * Fetches the full server save and tries the JSON format first, falling back to the older
     * serialized-object format only when the first decoder returns false. A network error delivers
     * null, which reaches the receiver or EngineManager.initWithSaveFile as such.
     */
    private void loadSaveFromServer(GameMetaData data, String rProviderID, String gameChapterKey) {
        GameMetaData metaData = EngineManager.getInstance(getApplicationContext()).getMetaData();
        if (rProviderID == null) {
            rProviderID = metaData.getRaveID();
        }
        if (gameChapterKey == null) {
            gameChapterKey = metaData.getGameChapterKey();
        }
        String url = ServerInterface.createServerUrl("save/save/" + rProviderID + "/" + gameChapterKey);
        LLRequestQueue queue = LLRequestQueue.getInstance(this);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
              (Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // display response
                            Log.d(TAG, "Response: " + response);
                            if(!handleServerLoad(response)) {
                                handleServerLoadOld(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("StoryBundleService","Error when requesting save data");
                    error.printStackTrace();
                    sendPlayerDataIntent(null);
                }
            }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError{
                Map<String,String> params = new HashMap<String,String>();
                params.put("Authorization", "Bearer " + metaData.getPlayerToken());
                params.put("lifeline-universe","lifeline-universe-handshake");
                return params;
            }
        };

        queue.addToRequestQueue(jsonObjectRequest);

    }

/**
 * Newer server format: data is Base64 of a JSON object whose game_data, player_data, settings and
 * gamebook_data strings build a ServerSaveData. A missing key or bad Base64 or JSON throws, is
 * caught and returns false so the caller tries the older format; a null conversion becomes an
 * empty SaveData whose fourth argument is an empty string.
 */
private boolean handleServerLoad(JSONObject response){
        boolean success = false;
        try{
            byte[] decoded = Base64.decode(response.getString("data"), Base64.NO_WRAP);
            String finalStr = null;
            // new String decodes with the platform default charset, which on Android is UTF-8.
            finalStr = new String(decoded);
            JSONObject finalJSON = new JSONObject(finalStr);
            ServerSaveData ssd = new ServerSaveData(finalJSON.getString("game_data"), finalJSON.getString("player_data"), finalJSON.getString("settings"), finalJSON.getString("gamebook_data"));
            SaveData decodedSaveData = ssd.toSaveData();
            if(decodedSaveData==null){
                //we have no saved data
                decodedSaveData = new SaveData(GameManager.getInstance().getGameChapterKey(),new byte[0],"","",Utils.getDefaultLanguage(getApplicationContext()),0,new byte[0]);
            }
            sendPlayerDataIntent(decodedSaveData);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
}

/**
 * Older server format: data is Base64 of a Java-serialized SaveData. It returns false only when
 * reading or decoding data throws; a null from parseSaveDataAsset is replaced by an empty SaveData
 * with "{}" as its fourth argument and still counts as success.
 */
private boolean handleServerLoadOld(JSONObject response){
        boolean success = false;
        try{
            byte[] decoded = Base64.decode(response.getString("data"), Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            SaveData decodedSaveData = parseSaveDataAsset(bais);
            if(decodedSaveData==null){
                //we have no saved data
                decodedSaveData = new SaveData(GameManager.getInstance().getGameChapterKey(),new byte[0],"","{}",Utils.getDefaultLanguage(getApplicationContext()),0,new byte[0]);
            }
            sendPlayerDataIntent(decodedSaveData);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
}

    /**
     * Returns the ID of the first connected wearable node, or null when none is connected. The
     * await blocks the calling thread for up to three seconds, so it cannot run on the main
     * thread.
     */
    private String getRemoteNodeId() {
        Log.d(TAG, "getRemoteNodeId() called with");
        NodeApi.GetConnectedNodesResult nodesResult =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await(3, TimeUnit.SECONDS);
        List<Node> nodes = nodesResult.getNodes();
        if(nodes.size()>0){
            Log.d(TAG, "getRemoteNodeId() returned: " + nodes.get(0).getId());
            return nodes.get(0).getId();
        }else{
            Log.d(TAG, "getRemoteNodeId() returned: null");
            return null;
        }
    }

    /**
     * Deserializes SaveData with class resolution limited by isSaveDataClass, so a stream naming
     * any other class is rejected with InvalidClassException before an instance of it is created.
     * Any IOException, including that rejection, or a ClassNotFoundException yields null instead
     * of throwing.
     */
    private SaveData parseSaveDataAsset(InputStream assetInputStream) {
        Log.d(TAG, "parseSaveDataAsset() called with: " + "assetInputStream = [" + assetInputStream + "]");
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(assetInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> c = super.resolveClass(desc);
                    if (isSaveDataClass(c)) {
                        return c;
                    }
                    throw new InvalidClassException(desc.getName(), "Unexpected class in save data");
                }
            };
            SaveData data = (SaveData) ois.readObject();
            ois.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Allows SaveData and any of its supertypes, since isAssignableFrom is checked from the
     * candidate's side, plus String and arrays of primitives such as byte[]. Example: Object
     * passes, while a subclass of SaveData or a List does not.
     */
    private static boolean isSaveDataClass(Class<?> c) {
        return c.isAssignableFrom(SaveData.class)
                || c == String.class
                || (c.isArray() && c.getComponentType().isPrimitive());
    }

    /**
     * Counts a network that is still connecting as online, so requests may fail while the link
     * comes up; no active network returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
              (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

/**
 * Builds an empty SaveData stamped with the current time, starts the server upload, which still
 * needs a network, and then overwrites the local save file with the same data. The two steps are
 * independent: a failed local write is only logged and does not cancel the upload already started.
 */
void replay(String assetPath, String gameChapterKey, String playerID, String playerToken){
    String DEFAULT_LANGUAGE = Utils.getDefaultLanguage(getApplicationContext());
    SaveData data = new SaveData(gameChapterKey, new byte[0], "", "{}", DEFAULT_LANGUAGE, System.currentTimeMillis(), new byte[0]);
    postToCloud(data, true, playerID, gameChapterKey, playerToken);
    // MODE_PRIVATE truncates any existing file with this name before the new object is written.
    try (FileOutputStream tempFOS = getApplicationContext().openFileOutput(assetPath + SAVE_FILE, Context.MODE_PRIVATE);
         ObjectOutputStream oos = new ObjectOutputStream(tempFOS)) {
        oos.writeObject(data);
        oos.flush();
    } catch (Exception e) {
        Log.d(TAG, "Problem on initial save");
        e.printStackTrace();
    }
}

    /**
     * Result receiver that checks for DownloadService's UPDATE_PROGRESS code; its callbacks run on
     * the Handler passed to the constructor.
     */
    public static class StoryDownloadReceiver extends ResultReceiver {

        public StoryDownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == ServerInterface.DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                if (progress == 100) {
                }
            }
        }
    }
}
