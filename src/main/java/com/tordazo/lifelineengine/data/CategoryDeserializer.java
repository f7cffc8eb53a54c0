/*
 * Gson calls this once for each category object. It builds one Action for each element of
 * "actions", in array order, then wraps them in a Category.
 */
package com.tordazo.lifelineengine.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads one category of the categories file: {"identifier": ..., "actions": [{"title",
 * "identifier", "short", "full", "foreground", "destructive"}, ...]}, the same keys the engine's
 * category map gives RhinoJSBridge.
 */
public class CategoryDeserializer implements JsonDeserializer<Category> {

    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        JsonArray actions = object.getAsJsonArray("actions");
        Action[] array = new Action[actions.size()];
        for (int i = 0; i < array.length; i++) {
            JsonObject a = actions.get(i).getAsJsonObject();
            // "title" and "identifier" are required. If either key is missing, get returns null
            // and getAsString then fails.
            Action action = new Action(a.get("title").getAsString(), a.get("identifier").getAsString());
            // Without "full" or "short", both keep the title that the constructor copied in.
            if (a.has("full")) action.full = a.get("full").getAsString();
            if (a.has("short")) action.shorter = a.get("short").getAsString();
            // Read as text and then parsed, so JSON true and "true" both give true, while "yes" or
            // 1 give false.
            if (a.has("foreground")) action.foreground = Boolean.parseBoolean(a.get("foreground").getAsString());
            if (a.has("destructive")) action.destructive = Boolean.parseBoolean(a.get("destructive").getAsString());
            array[i] = action;
        }
        // The category's own "identifier" is required too.
        return new Category(object.get("identifier").getAsString(), array);
    }
}
