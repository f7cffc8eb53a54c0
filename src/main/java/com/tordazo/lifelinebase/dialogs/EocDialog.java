/*
 * Builds the full-screen dialog shown when a chapter or gamebook ends. The caller sets the
 * gamebook-end flag before showing it. onCreateDialog restores that flag, inflates a layout chosen
 * by the current game, binds the views and picks the text from the flag. The three click handlers
 * then move to another game, close the dialog or return to the main menu. The hosting activity
 * must be a StoryActivity, since two of the handlers cast to it.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;

/**
 * Handles the displaying of the What's next screen at
 * the end of a chapter or gamebook. Options are to open the next game,
 * go to the main menu, or close the dialog.
 */
public class EocDialog extends DialogFragment {
    @BindView(R.id.eoc_silent_night_button)
    Button eocSilentNightButton;

    @BindView(R.id.eoc_textview)
    TextView eocTextView;

    @BindView(R.id.trailer_logo)
    ImageView trailerLogo;

    /**
     * Kept in the saved instance state, so it survives recreation of the fragment.
     * Set it before the dialog is shown.
     */
    private boolean gamebookEnd = false;

    public boolean isGamebookEnd() {
        return gamebookEnd;
    }

    public void setGamebookEnd(boolean gamebookEnd) {
        this.gamebookEnd = gamebookEnd;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreateDialog.
        outState.putBoolean("gamebookEnd", gamebookEnd);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (savedInstanceState != null) {
            // The fallback is the current field value, so if the key is absent, a value set
            // through setGamebookEnd before showing is kept.
            gamebookEnd = savedInstanceState.getBoolean("gamebookEnd", gamebookEnd);
        }
        Dialog eocDialog = new Dialog(getActivity(), R.style.FullHeightDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v;

        // Only WHITEOUT1 gets the wo1 layout. Every other game uses the wo2 layout.
        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            v = inflater.inflate(R.layout.dialog_eoc_wo1, null, false);
        } else {
            v = inflater.inflate(R.layout.dialog_eoc_wo2, null, false);
        }

        eocDialog.setTitle(null);
        eocDialog.setContentView(v);
        eocDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Binding has to come after setContentView so the bound views exist in the decor view. It
        // fills eocTextView, which is used right below.
        ButterKnife.bind(this, eocDialog.getWindow().getDecorView());

        if (gamebookEnd) {
            // Both texts are looked up by key, so the wording comes from the engine's word table
            // rather than from this class.
            eocTextView.setText(EngineManager.getInstance(getActivity()).lookUpWord("dialog_gamebook_end"));
        } else {
            eocTextView.setText(EngineManager.getInstance(getActivity()).lookUpWord("dialog_chapter_end"));
        }

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        return eocDialog;
    }

    @OnClick(R.id.eoc_silent_night_button)
    public void playSilentNight(View v) {
        StoryActivity activity = ((StoryActivity)this.getActivity());

        // The button leads from WHITEOUT1 to WHITEOUT2 and from any other game to SILENT_NIGHT.
        // The dialog is dismissed only after the switch is requested.
        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            activity.switchToGame(GameManager.WHITEOUT2);
        } else {
            activity.switchToGame(GameManager.SILENT_NIGHT);
        }

        this.dismiss();
    }

    @OnClick(R.id.eoc_close_button)
    public void closeSettingsDialog(View v) {
        // The tap sound depends on the current game, so each game keeps its own button audio.
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(this.getContext()).playSound(buttonTapID, this.getContext());
        this.dismiss();
    }

    @OnClick(R.id.eoc_home_button)
    public void homeButtonClick(View v) {
        StoryActivity activity = ((StoryActivity)this.getActivity());

        // The clicked view is passed through unchanged to the activity's handler.
        activity.backToMainMenu(v);
        this.dismiss();
    }
}
