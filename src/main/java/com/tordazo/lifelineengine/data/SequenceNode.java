/*
 * Models one step of a story sequence: a numeric type code, display and script text, input and
 * style data, waypoint links and an availability time. Nodes come from three routes: the
 * constructors and static factories, SequenceNodeDeserializer reading JSON through evalType, and
 * setValuesFromHashMap updating an existing node from a map. Nodes can also cross Android Parcel
 * boundaries, but only js and processedValue survive that trip. Java serialization keeps every
 * field, and a fixed serialVersionUID guards it.
 */
package com.tordazo.lifelineengine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class SequenceNode implements Serializable, Parcelable {

    private static final long serialVersionUID = 4817385924741360792L;

    /**
     * Type codes stored in type. evalType maps node-type strings onto most of them, but 1, 4, 7,
     * 30, 31 and 32 have no string and are reachable only through constructors, setType or the
     * factories below, of which Title, Separator and GamebookStart have one.
     */
    public static final int NodeTypeUnknown = 0;
    public static final int NodeTypeUndefined = 1;
    public static final int NodeTypeText = 2;
    public static final int NodeTypeChoice = 3;
    public static final int NodeTypeDelay = 4;
    public static final int NodeTypeMusicStart = 5;
    public static final int NodeTypeMusicEnd = 6;
    public static final int NodeTypeSound = 7;
    public static final int NodeTypeTextInput = 8;
    public static final int NodeTypeDialogue = 9;
    public static final int NodeTypeSpinner = 10;
    public static final int NodeTypeGameOver = 11;
    public static final int NodeTypeSendEmail = 12;
    public static final int NodeTypeCountdown = 13;
    public static final int NodeTypeUrlLink = 14;
    public static final int NodeTypeInterface = 15;
    public static final int NodeTypeEndInterface = 16;
    public static final int NodeTypeHulkOut = 17;
    public static final int NodeTypeHulkIn = 18;
    public static final int NodeTypePlacement = 19;
    public static final int NodeTypeChapterEnd = 20;
    public static final int NodeTypeMultimedia = 21;
    public static final int NodeTypeGamebookEnd = 22;
    public static final int NodeTypeBackground = 23;
    public static final int NodeTypeMilestone = 24;
    public static final int NodeTypeCheckpoint = 25;
    public static final int NodeTypePush = 26;
    public static final int NodeTypePop = 27;
    public static final int NodeTypeWaypoint = 28;
    public static final int NodeTypeAdDelay = 29;
    public static final int NodeTypeTitle = 30;
    public static final int NodeTypeSeparator = 31;
    public static final int NodeTypeGamebookStart = 32;

    /**
     * Any of these strings may be null. The one- and two-argument constructors leave all of them
     * unset except js, while the factories and the deserializer fill them with empty strings.
     */
    int type;
    String processedValue, js, inputValue, style, waypoint, rewindKey, choiceIndex;
    String relatedWaypoint;

    /**
     * Boxed so that conformsToRequirements can detect absence; it is null after the short
     * constructors and after unparcelling.
     */
    Long availableTime;

    /**
     * No constructor here sets it, so it starts false.
     */
    public boolean isSystem;

    /**
     * Rebuilds nodes from a Parcel. A node unparcelled this way keeps only js and processedValue,
     * so its type is 0 (NodeTypeUnknown) and availableTime is null.
     */
    public static final Parcelable.Creator<SequenceNode> CREATOR = new Parcelable.Creator<SequenceNode>() {
        @Override
        public SequenceNode createFromParcel(Parcel in) {
            return new SequenceNode(in);
        }

        @Override
        public SequenceNode[] newArray(int size) {
            return new SequenceNode[size];
        }
    };

    public SequenceNode(Long availableTime, int type, String processedValue, String js, String inputValue, String style, String waypoint, String relatedWaypoint, String rewindKey) {
        this.availableTime = availableTime;
        this.type = type;
        this.processedValue = processedValue;
        this.js = js;
        this.inputValue = inputValue;
        this.style = style;
        this.waypoint = waypoint;
        this.relatedWaypoint = relatedWaypoint;
        this.rewindKey = rewindKey;
        // This form leaves choiceIndex null; use the ten-argument constructor or setChoiceIndex to
        // give a choice node its index.
        this.choiceIndex = null;
    }

   public SequenceNode(Long availableTime, int type, String processedValue, String js, String inputValue, String style, String waypoint, String relatedWaypoint, String rewindKey, String choiceIndex) {
        this.availableTime = availableTime;
        this.type = type;
        this.processedValue = processedValue;
        this.js = js;
        this.inputValue = inputValue;
        this.style = style;
        this.waypoint = waypoint;
        this.relatedWaypoint = relatedWaypoint;
        this.rewindKey = rewindKey;
        this.choiceIndex = choiceIndex;
    }

    /**
     * Reads in the same order writeToParcel writes, js then processedValue; changing one order
     * without the other swaps the two values.
     */
    protected SequenceNode(Parcel in) {
        this.js = in.readString();
        this.processedValue = in.readString();
    }

    public SequenceNode(int type) {
        this.type = type;
    }

    public SequenceNode(String js, int type) {
        this.js = js;
        this.type = type;
    }

    /**
     * Unboxes availableTime, so it throws NullPointerException on a node built by the short
     * constructors or read from a Parcel until setAvailableTime gives it a value.
     */
    public long getAvailableTime() {
        return this.availableTime;
    }

    public void setAvailableTime(Long availableTime) {
        this.availableTime = availableTime;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getProcessedValue() {
        return this.processedValue;
    }

    public String getInputValue() {
        return this.inputValue;
    }

    /**
     * URL link nodes always report the style system, whatever was stored. Other nodes return the
     * stored style lowercased with the default locale, so Bold gives bold, and a null style stays
     * null.
     */
    public String getStyle() {
        if (type == NodeTypeUrlLink)
            return "system";

        return style != null ? style.toLowerCase(Locale.getDefault()) : style;
    }

    public String getWaypoint() {
        return this.waypoint;
    }

    public String getRewindKey() {
        return this.rewindKey;
    }

    public void setWaypoint(String nodeKey) {
        this.waypoint = nodeKey;
    }

    public void setInputValue(String value) {
        this.inputValue = value;
    }

    public void setProcessedValue(String value) {
        this.processedValue = value;
    }

    public String getRelatedWaypoint() {
        return this.relatedWaypoint;
    }

    public String getJs() {
        return this.js;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public void setRelatedWaypoint(String relatedWaypoint) {
        this.relatedWaypoint = relatedWaypoint;
    }

    public void setRewindKey(String rewindKey) {
        this.rewindKey = rewindKey;
    }

    /**
     * Only availableTime is checked, so the method either returns true or throws; callers never
     * see false.
     */
    public boolean conformsToRequirements() throws Exception {
        boolean requirementsFulfilled = true;

        if (this.availableTime == null)
            requirementsFulfilled = false;

        // type can be 0 thus also not a requirement
        // processedValue is not a requirement
        // js not a requirement
        // inputValue not a requirement
        // style not a requirement
        // waypoint not a requirement
        // relatedWaypoint not a requirement
        // rewindKey not a requirement

        if (!requirementsFulfilled) {
            throw new Exception("Missing fields");
        }

        return requirementsFulfilled;
    }

    /**
     * Applies only entries whose value is a non-null String; missing keys or other value types
     * leave the field as it was. js, waypoint, relatedWaypoint and choiceIndex are never touched
     * here.
     */
    public void setValuesFromHashMap(HashMap<String, Object> newValues) {
        if (newValues.get("availableTime") != null) {
            if (newValues.get("availableTime") instanceof String) {
                // A non-numeric string makes Long.parseLong throw NumberFormatException, leaving
                // every field of this node unchanged, since this is the first assignment.
                this.availableTime = Long.parseLong(((String) newValues.get("availableTime")));
            }
        }

        if (newValues.get("type") != null) {
            if (newValues.get("type") instanceof String) {
                // An unrecognised type string becomes 0 through evalType and replaces any earlier
                // type.
                this.type = evalType((String) newValues.get("type"));
            }
        }

        if (newValues.get("processedValue") != null) {
            if (newValues.get("processedValue") instanceof String) {
                this.processedValue = (String) newValues.get("processedValue");
            }
        }

        // The input value uses the snake_case key input_value, unlike the other keys.
        if (newValues.get("input_value") != null) {
            if (newValues.get("input_value") instanceof String) {
                this.inputValue =  newValues.get("input_value").toString();
            }
        }

        if (newValues.get("style") != null) {
            if (newValues.get("style") instanceof String) {
                this.style = newValues.get("style").toString();
            }
        }

        if (newValues.get("rewindKey") != null) {
            if (newValues.get("rewindKey") instanceof String) {
                this.rewindKey = newValues.get("rewindKey").toString();
            }
        }
    }

    /**
     * Matching is case-sensitive, so text gives 2, but Text or any unlisted string such as delay
     * falls through to the default and gives 0 (NodeTypeUnknown). A null argument makes the switch
     * throw NullPointerException.
     */
    public static int evalType(String stringType) {
        int type = 0;

        switch (stringType) {
            case ("text"):
                type = 2;
                break;
            case ("choice"):
                type = 3;
                break;
            case ("music_start"):
                type = 5;
                break;
            case ("music_end"):
                type = 6;
                break;
            case ("text_input"):
                type = 8;
                break;
            case ("dialog"):
                type = 9;
                break;
            case ("spinner"):
                type = 10;
                break;
            case ("game_over"):
                type = 11;
                break;
            case ("sendemail"):
                type = 12;
                break;
            case ("countdown"):
                type = 13;
                break;
            case ("urllink"):
                type = 14;
                break;
            case ("interface"):
                type = 15;
                break;
            case ("endinterface"):
                type = 16;
                break;
            case ("hulkout"):
                type = 17;
                break;
            case ("hulkin"):
                type = 18;
                break;
            case ("placement"):
                type = 19;
                break;
            case("chapter_end"):
                type = 20;
                break;
            case "multimedia":
                type = 21;
                break;
            case "gamebook_end":
                type = 22;
                break;
            case "background":
                type = 23;
                break;
            case "milestone":
                type = 24;
                break;
            case "checkpoint":
                type = 25;
                break;
            case "push":
                type = 26;
                break;
            case "pop":
                type = 27;
                break;
            case "waypoint":
                type = 28;
                break;
            case "addelay":
                type = 29;
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.js);
        dest.writeString(this.processedValue);
    }

    /**
     * The factories below use availableTime 0 and empty strings rather than nulls, so their nodes
     * pass conformsToRequirements and getAvailableTime returns 0.
     */
    public static SequenceNode createSpinnerNode() {
        SequenceNode spinnerNode = new SequenceNode(0L, NodeTypeSpinner, "", "", "","", "", "", "");
        return spinnerNode;
    }

    /**
     * Title nodes differ only in their style, which getStyle returns lowercased.
     */
    public static SequenceNode createTitleNode(String theStyle) {
        SequenceNode titleNode = new SequenceNode(0L, NodeTypeTitle, "", "", "", theStyle, "", "", "");
        return titleNode;
    }

    public static SequenceNode createSeparatorNode() {
        SequenceNode separatorNode = new SequenceNode(0L, NodeTypeSeparator, "", "", "","", "", "", "");
        return separatorNode;
    }

    public static SequenceNode createGamebookStartNode() {
        SequenceNode gamebookStartNode = new SequenceNode(0L, NodeTypeGamebookStart, "", "", "","", "", "", "");
        return gamebookStartNode;
    }

    /**
     * The row is stored as both processedValue and js, so either accessor returns it.
     */
    public static SequenceNode createTextNode(String row) {
        SequenceNode textNode = new SequenceNode(0L, NodeTypeText, row, row, "","", "", "", "");
        return textNode;
    }

    public String getChoiceIndex() {
        return choiceIndex;
    }

    public void setChoiceIndex(String choiceIndex) {
        this.choiceIndex = choiceIndex;
    }
}
