/*
 * Gson deserializer that turns one JSON object into a SequenceNode. It reads three keys
 * unconditionally, defaults the optional keys to empty strings, and converts the type string to
 * its numeric code through SequenceNode.evalType.
 */
package com.tordazo.lifelineengine.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SequenceNodeDeserializer implements JsonDeserializer<SequenceNode> {

    /**
     * JSON key names. styleKey fills the node's style, and relatedCategory fills its
     * relatedWaypoint.
     */
    public static final String JS = "js";
    public static final String AVAILABLE_TIME = "availableTime";
    public static final String TYPE = "type";
    public static final String PROCESSED_VALUE = "processedValue";
    public static final String INPUT_VALUE = "input_value";
    public static final String STYLE_KEY = "styleKey";
    public static final String WAYPOINT = "waypoint";
    public static final String RELATED_CATEGORY = "relatedCategory";
    public static final String REWIND_KEY = "rewindKey";

    @Override
    public SequenceNode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON element that is not an object makes this cast throw ClassCastException rather
        // than JsonParseException.
        JsonObject jsonObject = (JsonObject) json;

        // If js, availableTime or type is absent, get returns null and the call on it throws
        // NullPointerException.
        String js = jsonObject.get(JS).getAsString(); // Will always be there

        long availableTime = jsonObject.get(AVAILABLE_TIME).getAsLong(); // Will always be there

        String typeString = jsonObject.get(TYPE).getAsString(); // Will always be there

        // Optional fields start as empty strings, so a key missing from the JSON leaves an empty
        // string on the node rather than null.
        JsonElement pvJE = jsonObject.get(PROCESSED_VALUE);
        String pv = "";
        if (pvJE != null) {
            pv = pvJE.getAsString();
        }

        String inputValue = "";
        if (jsonObject.get(INPUT_VALUE) != null) {
            inputValue = jsonObject.get(INPUT_VALUE).getAsString(); // Will not always be there
        }

        String styleValue = "";
        if (jsonObject.get(STYLE_KEY) != null) {
            styleValue = jsonObject.get(STYLE_KEY).getAsString(); // Will not always be there
        }

        String waypointValue = "";
        if (jsonObject.get(WAYPOINT) != null) {
            waypointValue = jsonObject.get(WAYPOINT).getAsString(); // Will not always be there
        }

        String relatedCategoryValue = "";
        if (jsonObject.get(RELATED_CATEGORY) != null) {
            relatedCategoryValue = jsonObject.get(RELATED_CATEGORY).getAsString(); // Will not always be there
        }

        String rewindKey = "";
        if (jsonObject.get(REWIND_KEY) != null) {
            rewindKey = jsonObject.get(REWIND_KEY).getAsString(); // Will not always be there
        }

        int typeValue = SequenceNode.evalType(typeString);

        // The nine-argument constructor leaves choiceIndex null, and no JSON key is read for it.
        return new SequenceNode(availableTime, typeValue, pv, js, inputValue, styleValue, waypointValue, relatedCategoryValue, rewindKey);
    }
}
