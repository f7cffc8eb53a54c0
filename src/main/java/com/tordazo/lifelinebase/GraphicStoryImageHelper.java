/*
 * Keeps a process-wide map from string keys to JSON asset objects, reached through a lazily
 * created single instance. Callers put entries, look them up, read an entry's "name" value as a
 * file name, or clear the map.
 */
package com.tordazo.lifelinebase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the file names for assets found in graphic story JSON.
 */
public class GraphicStoryImageHelper {
    private static GraphicStoryImageHelper instance = null;
    private final Map<String, JSONObject> imageAssetMap = new HashMap<>();

    private GraphicStoryImageHelper() { }

    public static GraphicStoryImageHelper getInstance() {
        if (instance == null) {
            instance = new GraphicStoryImageHelper();
        }

        return instance;
    }

    public JSONObject get(String key) {
        return imageAssetMap.get(key);
    }

    public void put(String key, JSONObject obj) {
        imageAssetMap.put(key, obj);
    }

    public void clear() {
        imageAssetMap.clear();
    }

    /**
     * Returns null when the key has no entry or the entry has no "name" value. In that case the
     * JSONException is printed and swallowed, not rethrown.
     */
    public String getFilename(String key) {
        String result = null;

        JSONObject obj = imageAssetMap.get(key);

        if (obj != null) {
            try {
                result = obj.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
