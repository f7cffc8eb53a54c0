/*
 * Shows a non-cancelable end-of-chapter dialog whose text, title, frame and button look can be set
 * before or after its views exist. Each setter stores its value and applies it at once if the view
 * is already bound. onCreateDialog replays the stored values after binding. Tapping the button
 * builds a chapter summary dialog from end-of-chapter assets, passes on the gamebook-end flag and
 * avatar info, shows it and dismisses this one.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;

public class GenericEocDialog extends DialogFragment {
    private String textContent;
    private String titleContent;
    private Drawable frameDrawable;
    private Drawable buttonBackground;
    private String buttonText;
    /**
     * Only forwarded to the summary dialog; it changes nothing shown here.
     */
    private boolean gamebookEnd = false;
    /**
     * Avatar and outfit are passed to the summary dialog as stored, null included.
     */
    private String avatar = null;
    private String outfit = null;
    @BindView(R.id.eoc_frame) RelativeLayout eocFrame;
    @BindView(R.id.eoc_text) TextView eocText;
    @BindView(R.id.eoc_title) TextView eocTitle;
    @BindView(R.id.eoc_button) Button eocButton;

    public boolean isGamebookEnd() {
        return gamebookEnd;
    }

    public void setGamebookEnd(boolean gamebookEnd) {
        this.gamebookEnd = gamebookEnd;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View v = inflater.inflate(R.layout.dialog_eoc, null, false);

        dialog.setTitle(null);
        dialog.setContentView(v);
        // Back press and outside touches are both disabled, so the button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (NullPointerException e) {

        }

        // Binds against the decor view. The bound fields stay null until this runs, which is why
        // every setter checks its view first.
        ButterKnife.bind(this, dialog.getWindow().getDecorView());
        DialogUtil.getInstance().setScreenOptions(dialog);

        // Apply any content that was set before the views were bound
        setFrameBackground(frameDrawable);
        // Each setter ignores null, so a value that was never set leaves the layout's default in
        // place.
        setButtonBackground(buttonBackground);
        setEocText(textContent);
        setEocTitle(titleContent);
        setButtonText(buttonText);

        // Plays the menu-open sound on every dialog creation.
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        return dialog;
    }


    /**
     * Called through the generated binding. It reads from "ui/end_of_chapter/" two plain images
     * for the background layers, nine-part images for the achievements frame and next button, and
     * a brick frame for the title area.
     */
    @OnClick(R.id.eoc_button)
    public void buttonTapped(View target) {
        Activity currentActivity = getActivity();
        ChapterSummaryDialog summaryDialog = new ChapterSummaryDialog();
        summaryDialog.setGamebookEnd(this.gamebookEnd);
        String chapterSummaryPath = "ui/end_of_chapter/";

        DialogUtil assetManager = DialogUtil.getInstance();
        Drawable cachedDrawable = assetManager.getDrawableFromAssets(chapterSummaryPath + "background.jpg", currentActivity);
        summaryDialog.setFrameBackground(cachedDrawable);

        cachedDrawable = assetManager.getDrawableFromAssets(chapterSummaryPath + "background_character_overlay.png", currentActivity);
        summaryDialog.setFrameBackgroundTop(cachedDrawable);

        cachedDrawable = assetManager.getNinePartDrawable(chapterSummaryPath + "achievements_frame.png", currentActivity);
        summaryDialog.setAchievementContainerBackground(cachedDrawable);

        cachedDrawable = assetManager.getNinePartDrawable(chapterSummaryPath + "btn_next.png", currentActivity);
        summaryDialog.setNextButtonBackground(cachedDrawable);

        cachedDrawable = assetManager.getDrawableFromAssets(chapterSummaryPath + "brick_frame.png", currentActivity);
        summaryDialog.setCustomTitleContainerBackground(cachedDrawable);

        summaryDialog.setAvatarInfo(avatar, outfit);

        summaryDialog.show(getActivity().getSupportFragmentManager(), "ChapterSummaryDialog");
        this.dismiss();
    }

    /**
     * Null leaves the stored text unchanged; any other value is kept for onCreateDialog and shown
     * now if the view is bound. The other setters follow the same rule.
     */
    public void setEocText(String eocContent) {
        if (eocContent != null) {
            textContent = eocContent;
            if (eocText != null) {
                eocText.setText(eocContent);
            }
        }
    }

    public void setEocTitle(String eocTitle) {
        if (eocTitle != null) {
            titleContent = eocTitle;
            if (this.eocTitle != null) {
                this.eocTitle.setText(eocTitle);
            }
        }
    }

    public void setFrameBackground(Drawable drawable) {
        if (drawable != null) {
            frameDrawable = drawable;
            if (eocFrame != null) {
                eocFrame.setBackground(frameDrawable);
            }
        }
    }

    public void setButtonBackground(Drawable drawable) {
        if (drawable != null) {
            buttonBackground = drawable;
            if (eocButton != null) {
                eocButton.setBackground(buttonBackground);
            }
        }
    }

    public void setButtonText(String text) {
        if (text != null) {
            buttonText = text;
            if (eocButton != null) {
                eocButton.setText(buttonText);
            }
        }
    }

    public void setAvatarInfo(String avatar, String outfit) {
        this.avatar = avatar;
        this.outfit = outfit;
    }
}
