/*
 * Reads a fixed JSON asset once, on the first getInstance, into a key-to-text map that get looks
 * up. Later getInstance calls only replace the weak context and never reload. If the asset cannot
 * be read, the error is logged and the map is never created; a JSON error during parsing instead
 * leaves the keys read before it.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton service that loads a strings file at startup.
 */
public class AppStringsService {
    private static AppStringsService instance = null;
    private final String STRINGS_FILE = "appstrings_en.json";
    private HashMap<String, String> strings;
    /**
     * Held weakly so the service does not keep a context alive; it is read only by the asset load
     * inside the constructor.
     */
    private WeakReference<Context> context;

    private AppStringsService(Context context) {
        setContext(context);

        try {
            String jsonStrings = loadTextFromAsset(STRINGS_FILE);
            loadStrings(jsonStrings);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass().getSimpleName(), "Error when loading app strings file");
        }
    }

    public static AppStringsService getInstance(Context context) {
        if (instance == null) {
            instance = new AppStringsService(context);
        } else {
            // The strings are not reloaded here, so a new context has no effect on the loaded
            // text.
            instance.setContext(context);
        }

        return instance;
    }

    private void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    private String loadTextFromAsset(String fileName) throws IOException {
        InputStream inputStream = context.get().getAssets().open(fileName);
        BufferedSource source = Okio.buffer(Okio.source(inputStream));
        // The whole file is read into memory as UTF-8 before parsing.
        String script = source.readUtf8();
        source.close();

        return script;
    }

    private void loadStrings(String jsonStrings) {
        strings = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(jsonStrings);
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                // Special case for the credits text since it might be an array:
                if (key.equals("credits")) {
                    JSONArray jar = obj.optJSONArray(key);
                    if (jar != null) {
                        // An array is kept as its JSON text, so callers must parse it back; for
                        // example, an array of "a" and "b" is stored as the string ["a","b"].
                        strings.put(key, jar.toString());
                        continue;
                    } else {
                        strings.put(key, obj.getString(key));
                        continue;
                    }
                }
                // A failure on any key ends the loop, but keys already stored stay in the map.
                String value = obj.getString(key);
                strings.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a key that is not in the file.
     */
    public String get(String key) {
       return strings.get(key);
    }
}
