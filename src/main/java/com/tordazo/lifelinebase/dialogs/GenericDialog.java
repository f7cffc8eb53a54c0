/*
 * Builds a game-styled modal dialog from a map of options and reports which button was pressed
 * through a Callback. newInstance stores the map. onCreateDialog inflates the layout for the
 * current game, binds views with ButterKnife and hands the map to configureGenericDialog. That
 * method sets the label, wires the close area and shows either two side-by-side buttons or up to
 * seven stacked ones. A button click plays the settings sound, dismisses the dialog, then calls
 * back with the button's tag, while a cancel calls back with -1; the map is saved in the instance
 * state so a recreated dialog can rebuild from it.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordazo.lifelinebase.AppStringsService;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelineengine.GameManager;

import java.util.HashMap;

public class GenericDialog extends DialogFragment {
    /**
     * Bundle key under which the option map is saved and restored across recreation.
     */
    private static final String STATE_PARAMS = "params";
    /**
     * Set during configuration from the map's "callback" entry and null when that entry is absent;
     * kept as a field so onCancel can report -1.
     */
    private Callback callback;
    /**
     * Option map read by configureGenericDialog: "text", "no_cancel", "noButtons", "vertical",
     * "button0" to "button6" and "callback". It is the caller's own map, not a copy, so entries
     * removed here are gone for the caller too.
     */
    private HashMap<String, Object> params;
    /**
     * Tappable close area, filled in by the ButterKnife binding before configuration reads it.
     */
    @BindView(R.id.dialog_close_linear_layout) LinearLayout mCloseDialogLinear;

    /**
     * Keeps the map in a field rather than in fragment arguments, so it survives recreation only
     * through onSaveInstanceState. A null map gives a dialog with the layout's default buttons and
     * no listeners.
     */
    public static GenericDialog newInstance(HashMap<String, Object> params) {
        GenericDialog dialog = new GenericDialog();
        dialog.params = params;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Builds its own dialog with the FullHeightDialog style; the dialog returned by the
        // superclass call above is not used.
        Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View v;
        // Chooses one of three layouts by the current game. Each must contain the same view ids,
        // because configuration looks them all up by id.
        String game = GameManager.getInstance().getGame();
        if (game.equals(GameManager.WHITEOUT2)) {
            v = inflater.inflate(R.layout.dialog_generic_wo2, null, false);
        } else if (game.equals(GameManager.WHITEOUT1)) {
            v = inflater.inflate(R.layout.dialog_generic_wo1, null, false);
        } else {
            v = inflater.inflate(R.layout.dialog_generic, null, false);
        }

        dialog.setTitle(null);
        dialog.setContentView(v);
        // Binding has to come before configureGenericDialog, which sets a listener on
        // mCloseDialogLinear.
        ButterKnife.bind(this, dialog);

        // A fragment rebuilt by the system is created without newInstance, so params is null until
        // the saved map is restored here. That saved map no longer holds "callback", which
        // configuration removes, so a restored dialog has no callback.
        if(savedInstanceState != null) {
            params = (HashMap<String, Object>) savedInstanceState.getSerializable(STATE_PARAMS);
        }

        configureGenericDialog(params, dialog);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e("GenericDialog", "onSaveInstanceState called");
        // The map is stored as Serializable, so its values must be serializable; the callback
        // entry was removed from it during configuration.
        outState.putSerializable(STATE_PARAMS, params);
        super.onSaveInstanceState(outState);
    }

    private void configureGenericDialog(HashMap<String, Object> params, final Dialog dialog) {

        final Dialog finalDialog = dialog;
        // Loads the Roboto font from assets each time the dialog is configured. The label starts
        // bold, and every shown button uses the same face.
        final Typeface tf = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        TextView dialogLabelText = (TextView) dialog.findViewById(R.id.popup_label);
        dialogLabelText.setTypeface(tf, Typeface.BOLD);

        // From API 23 the color is resolved against the activity theme; older versions use the
        // one-argument getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogLabelText.setTextColor(getResources().getColor(R.color.dialogTextColor, getActivity().getTheme()));
        } else {
            dialogLabelText.setTextColor(getResources().getColor(R.color.dialogTextColor));
        }

        // Without a map only the label's font and color are set. The buttons keep their layout
        // defaults with no listeners, and the window background is left unchanged.
        if (params == null) {
            Log.e("GenericDialog", "No params provided to generic dialog");
        } else {
            // Any non-null value under "no_cancel", even false, leaves the close area without a
            // listener, so tapping it does nothing.
            if(params.get("no_cancel") == null) {
                mCloseDialogLinear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int sound = UiAudioHelper.sharedInstance().getSettingsAudio(GameManager.getInstance().getGame());
                        // The sound is looked up per game from the settings audio mapping. Dismiss
                        // is not a cancel, so onCancel does not fire and no -1 is reported.
                        AudioEngine.sharedInstance(getActivity().getApplicationContext()).playSound(sound, getActivity().getApplicationContext());
                        finalDialog.dismiss();
                    }
                });
            }

            // Supplied text also switches the label from bold to the font's regular style.
            if (params.get("text") != null) {
                dialogLabelText.setText((String) params.get("text"));
                dialogLabelText.setTypeface(tf);
            }

            // A missing entry yields null, which both the click listener and onCancel check for.
            final Callback callback = (Callback) params.get("callback");
            this.callback = callback;

            // One listener serves every button, and the index it reports is the Integer tag set on
            // the clicked view. Dismiss runs before the callback, so the dialog is already closing
            // when the callback runs.
            View.OnClickListener buttonClicked = new View.OnClickListener() {
                public void onClick(View v) {
                    int sound = UiAudioHelper.sharedInstance().getSettingsAudio(GameManager.getInstance().getGame());
                    AudioEngine.sharedInstance(getActivity().getApplicationContext()).playSound(sound, getActivity().getApplicationContext());
                    finalDialog.dismiss();
                    if (callback != null) {
                        callback.callback((Integer) v.getTag());
                    }
                }
            };

            // Removed after it has been captured, so the map can be serialized in
            // onSaveInstanceState; the caller's map loses the entry as well.
            params.remove("callback");

            // "noButtons" takes precedence over "vertical". Both must be Boolean when present, and
            // a false value falls through to the next branch.
            if (params.get("noButtons") != null && (Boolean) params.get("noButtons")) {
                finalDialog.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_right).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);
            } else if (params.get("vertical") != null && (Boolean) params.get("vertical")) {
                finalDialog.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

                if (params.get("button0") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_top)).setText((String) params.get("button0"));
                    finalDialog.findViewById(R.id.popup_button_top).setTag(0);
                    finalDialog.findViewById(R.id.popup_button_top).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_top)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                }

                if (params.get("button1") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_mid)).setText((String) params.get("button1"));
                    finalDialog.findViewById(R.id.popup_button_mid).setTag(1);
                    finalDialog.findViewById(R.id.popup_button_mid).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_mid)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                }

                if (params.get("button2") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom)).setText((String) params.get("button2"));
                    finalDialog.findViewById(R.id.popup_button_bottom).setTag(2);
                    finalDialog.findViewById(R.id.popup_button_bottom).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                }

                if (params.get("button3") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom2)).setText((String) params.get("button3"));
                    finalDialog.findViewById(R.id.popup_button_bottom2).setTag(3);
                    finalDialog.findViewById(R.id.popup_button_bottom2).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom2)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                }

                if (params.get("button4") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom3)).setText((String) params.get("button4"));
                    finalDialog.findViewById(R.id.popup_button_bottom3).setTag(4);
                    finalDialog.findViewById(R.id.popup_button_bottom3).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom3)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
                }

                if (params.get("button5") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom4)).setText((String) params.get("button5"));
                    finalDialog.findViewById(R.id.popup_button_bottom4).setTag(5);
                    finalDialog.findViewById(R.id.popup_button_bottom4).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom4)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
                }

                if (params.get("button6") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom5)).setText((String) params.get("button6"));
                    finalDialog.findViewById(R.id.popup_button_bottom5).setTag(6);
                    finalDialog.findViewById(R.id.popup_button_bottom5).setOnClickListener(buttonClicked);
                    ((Button) finalDialog.findViewById(R.id.popup_button_bottom5)).setTypeface(tf);
                } else {
                    finalDialog.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);
                }

            } else {
                // Horizontal mode is the default: all stacked slots are hidden, and left (tag 0)
                // and right (tag 1) are always shown. Without labels they read the localized
                // "dialog_no" and "dialog_yes", so a map with only "text" gives a no/yes prompt
                // that reports 0 or 1.
                finalDialog.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom4).setVisibility(View.GONE);
                finalDialog.findViewById(R.id.popup_button_bottom5).setVisibility(View.GONE);

                Button confirmButton = (Button) finalDialog.findViewById(R.id.popup_button_left);
                confirmButton.setSelected(true);
                if (params.get("button0") != null) {
                    confirmButton.setText((String) params.get("button0"));
                } else {
                    confirmButton.setText(AppStringsService.getInstance(getActivity()).get("dialog_no"));
                }
                ((Button) finalDialog.findViewById(R.id.popup_button_left)).setTypeface(tf);
                finalDialog.findViewById(R.id.popup_button_left).setTag(0);
                finalDialog.findViewById(R.id.popup_button_left).setOnClickListener(buttonClicked);

                if (params.get("button1") != null) {
                    ((Button) finalDialog.findViewById(R.id.popup_button_right)).setText((String) params.get("button1"));
                } else {
                    ((Button) finalDialog.findViewById(R.id.popup_button_right)).setText(AppStringsService.getInstance(getActivity()).get("dialog_yes"));
                }
                finalDialog.findViewById(R.id.popup_button_right).setTag(1);
                finalDialog.findViewById(R.id.popup_button_right).setOnClickListener(buttonClicked);
                ((Button) finalDialog.findViewById(R.id.popup_button_right)).setTypeface(tf);
            }

            // getWindow() can return null, so a NullPointerException here is caught and only
            // printed. The transparent background leaves only the inflated content drawn.
            try {
                finalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A cancel, such as a back press, reports -1, which differs from every button tag 0 to 6.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.callback(-1);
        }
    }

    /**
     * Receives the tag of the pressed button: 0 or 1 in horizontal mode, 0 to 6 in vertical mode,
     * and -1 on cancel.
     */
    public interface Callback {
        void callback(int buttonIndex);
    }
}
