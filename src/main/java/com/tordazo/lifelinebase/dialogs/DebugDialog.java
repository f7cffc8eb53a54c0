/*
 * Debug panel that reads and changes the running story through the EngineManager singleton. It
 * lists the story variables from the save data, toggles the game-over state, cycles the game
 * speed, jumps to a typed waypoint, sets a single variable and emails the engine's sequence.
 * onCreateDialog inflates and binds the layout, restores the last waypoint text from shared
 * preferences and syncs the button labels to the engine state. The click handlers then change that
 * state and refresh whichever label or variable list they affect.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GraphicStoryActivity;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.data.SaveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugDialog extends DialogFragment {

    /**
     * Last waypoint typed, shared by every instance. triggerWaypoint writes it and also persists
     * it under PREFERENCES_WAYPOINT, so it survives restarts, and onCreateDialog reloads it from
     * there.
     */
    private static String _lastWaypoint;
    private static final String PREFERENCES_NAME = "debug_preference_file";
    private static final String PREFERENCES_WAYPOINT = "lastWaypoint";

    @BindView(R.id.rewind_enabled_button)
    Button mRewindEnabled;
    @BindView(R.id.super_fast_mode)
    Button mSuperFastModeEnabled;
    @BindView(R.id.trigger_game_over)
    Button mTriggerGameOver;
    @BindView(R.id.close_debug_settings_dialog)
    ImageView mCloseDebugDialogButton;
    @BindView(R.id.trigger_waypoint_button)
    Button mTriggerWaypoint;
    @BindView(R.id.trigger_waypoint_text)
    EditText mTriggerWaypointEditText;
    @BindView(R.id.set_variable_button)
    Button mSetVariableButton;
    @BindView(R.id.set_variable_text_key)
    EditText mVariableTextKey;
    @BindView(R.id.set_variable_text_value)
    EditText mVariableTextValue;
    @BindView(R.id.debug_variables)
    TextView mDebugVariables;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog debugDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_debug, null, false);
        debugDialog.setTitle(null);
        debugDialog.setContentView(v);
        ButterKnife.bind(this, debugDialog.getWindow().getDecorView());

        // Mode 0 is MODE_PRIVATE; with no saved entry the waypoint field starts empty.
        _lastWaypoint = getActivity().getSharedPreferences(PREFERENCES_NAME, 0).getString(PREFERENCES_WAYPOINT, "");
        mTriggerWaypointEditText.setText(_lastWaypoint);

        updateUIForFastMode();
        loadDebugVariables();

        // The rewind label mirrors the engine's game-over flag, the same flag that
        // toggleRewindMode flips.
        if (EngineManager.getInstance(getContext()).getGameOverState())
            mRewindEnabled.setText("Rew\nON");
        else
            mRewindEnabled.setText("Rew\nOFF");

        return debugDialog;
    }

    /**
     * Rebuilds the variable list from the saved game data by parsing gameData, taking its "story"
     * object and showing one "key : value" line per entry. Any failure, such as gameData not being
     * JSON or "story" being missing or not an object, shows the exception text in place of the
     * list.
     */
    private void loadDebugVariables() {

        EngineManager em = EngineManager.getInstance(getContext());
        SaveData saveData = em.getSaveData();
        try {
            JSONObject story = (JSONObject)(new JSONObject(saveData.gameData)).get("story");

            // Step #1 Collect "key : value" entries from the story object
            List<String> jsonValues = new ArrayList<String>();
            Iterator<String> strings = story.keys();

            while (strings.hasNext()) {
                String next = strings.next();
                jsonValues.add(next + " : " + story.get(next));
            }

            // Step #2 Sort using Collections
            Collections.sort(jsonValues);

            // Step #3 JSONArray from ArrayList
            JSONArray sortedJsonArray = new JSONArray(jsonValues);

            // One entry per line
            StringBuilder newString = new StringBuilder();
            // Sorting compares whole "key : value" strings. So "hp : 5" lands before "hp2 : 1"
            // because a space sorts before a digit, and "x10 : 1" lands before "x2 : 1".
            for(int j = 0; j < jsonValues.size(); j++) {
                newString.append(sortedJsonArray.get(j)).append("\n");
            }

            mDebugVariables.setText(newString.toString());
        }
        catch (Exception e) {
            mDebugVariables.setText("Error attempting to get game data.\n" + e.toString());
        }
    }

    @OnClick(R.id.email_sequence)
    public void sendSequenceInEmail(View v) {
        // Only apps that accept a mailto URI are offered in the chooser, and the recipient is left
        // blank for the user to fill in.
        String sequence = EngineManager.getInstance(getContext()).getSimpleSequence();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sequence");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sequence);

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @OnClick(R.id.rewind_enabled_button)
    public void toggleRewindMode(View v) {
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());
        // Sets the label and the flag to the opposite of the current flag together, so the label
        // matches the engine without rereading it.
        if (!EngineManager.getInstance(getContext()).getGameOverState()) {
            mRewindEnabled.setText("Rew\nON");
            EngineManager.getInstance(getContext()).setGameOverState(true);
        }
        else {
            mRewindEnabled.setText("Rew\nOFF");
            EngineManager.getInstance(getContext()).setGameOverState(false);
        }
    }

    @OnClick(R.id.super_fast_mode)
    public void toggleSuperFastMode(View v) {
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());
        // Cycles Normal, Fast, SuperFast and back to Normal, ignoring case. Any speed that is
        // neither normal nor fast, including an unrecognised one, goes back to Normal.
        if (EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("normal")) // normal -> fast
            EngineManager.getInstance(getContext()).setGameSpeed("Fast");
        else if (EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("fast")) // fast -> superfast
            EngineManager.getInstance(getContext()).setGameSpeed("SuperFast");
        else
            // superfast -> normal
            EngineManager.getInstance(getContext()).setGameSpeed("Normal");

        updateUIForFastMode();
    }

    @OnClick(R.id.trigger_game_over)
    public void triggerGameover(View v) {
        // Sets the game-over flag first, then forces the engine to the "main:won" waypoint.
        EngineManager.getInstance(getContext()).setGameOverState(true);
        EngineManager.getInstance(getContext()).triggerWaypointForce("main:won");
    }

    @OnClick(R.id.close_debug_settings_dialog)
    public void closeSettingsDialog(View v) {
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());
        this.dismiss();
    }

    @OnClick(R.id.trigger_waypoint_button)
    public void triggerWaypoint(View v) {
        // The trimmed text is stored and committed synchronously before the jump, so the next
        // dialog opens with it prefilled.
        String text = mTriggerWaypointEditText.getText().toString().trim();
        _lastWaypoint = text;

        SharedPreferences settings = getActivity().getSharedPreferences(PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCES_WAYPOINT, _lastWaypoint);
        // Commit the edits!
        editor.commit();

        // When GraphicStoryActivity is active, the jump is posted with no delay as a
        // TRIGGER_WAYPOINT notification carrying the waypoint and force=true, rather than calling
        // the engine here. If the notification center is null, nothing is sent. Otherwise the
        // waypoint index is reset to -1 and the engine is forced to the waypoint directly.
        if (GraphicStoryActivity.active) {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

            if (nc != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("waypoint", text);
                    json.put("force", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NSNotification notification = NSNotification.notificationWithName("TRIGGER_WAYPOINT", json);
                nc.postNotification(notification, (long) 0);
            }
        } else {
            EngineManager.getInstance(getContext()).setWaypointIndex(-1);
            EngineManager.getInstance(getContext()).triggerWaypointForce(text);
        }

        this.dismiss();
    }

    @OnClick(R.id.set_variable_button)
    public void setVariable(View v) {
        String key = mVariableTextKey.getText().toString().trim();
        String value = mVariableTextValue.getText().toString().trim();

        // Nothing happens unless both trimmed fields are non-empty.
        if (!key.equals("") && !value.equals("")) {
            Object o = value;
            // The value's type is inferred: "42" becomes an Integer, "1.5" fails parseInt and
            // becomes a Double, and "99999999999" overflows int and also becomes a Double. Exactly
            // "true" or "false" becomes a Boolean, and anything else, such as "TRUE" or "1e5",
            // stays a String.
            if (isNumeric(value)) { // its a number
                boolean gotNumber = false;
                try {
                    o = Integer.parseInt(value);
                    gotNumber = true;
                } catch (Exception e) {
                }

                if (!gotNumber) {
                    try {
                        o = Double.parseDouble(value);
                    } catch (Exception e) {
                    }
                }
            }
            else if (value.equals("true") || value.equals("false")) {
                o = Boolean.parseBoolean(value);
            }

            mVariableTextKey.setText("");
            mVariableTextValue.setText("");

            // Saves right after setting so the change is persisted, then reloads the list so the
            // new value shows.
            EngineManager.getInstance(getContext()).setGameDataVariable(key, o);
            EngineManager.getInstance(getContext()).save();

            loadDebugVariables();

            // Hides the soft keyboard only when some view in the activity has focus.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * "-3" and "2.50" match, while "3.", ".5", "+1" and "1e5" do not, because a fraction needs at
     * least one digit after the point.
     */
    private static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /**
     * Labels the speed button from the engine's speed, ignoring case; any other value shows "?".
     */
    private void updateUIForFastMode() {
        String fastModeTitle = "?";
        if (EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("fast"))
            fastModeTitle = "Fast";
        else if (EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("superfast"))
            fastModeTitle = "Super Fast";
        else if (EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("normal"))
            fastModeTitle = "Normal";

        mSuperFastModeEnabled.setText(fastModeTitle);
    }
}
