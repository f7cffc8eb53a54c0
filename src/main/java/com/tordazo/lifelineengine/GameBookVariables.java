package com.tordazo.lifelineengine;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Variables that belong to the whole game book rather than to one chapter's story (achievements,
 * for example). Saved as the JSON object text of toString().
 */
public class GameBookVariables {
    private final HashMap<String, Object> variables;

    public GameBookVariables() {
        this(new HashMap<String, Object>());
    }

    public GameBookVariables(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    public void clear() {
        variables.clear();
    }

    public void put(String key, Object value) {
        variables.put(key, value);
    }

    public Object get(String key) {
        return variables.get(key);
    }

    @Override
    public String toString() {
        return new JSONObject(variables).toString();
    }
}
