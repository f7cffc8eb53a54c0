/*
 * Shows a game-over notice on a transparent window whose frame, logo and button art are loaded
 * from assets through DialogUtil. Neither the back button nor an outside touch closes it. Its only
 * action, the restore button, opens a CheckpointMenuDialog on top while this dialog stays shown.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.R;

public class GameoverDialog extends DialogFragment {

    @BindView(R.id.gameover_frame) LinearLayout gameoverFrame;
    @BindView(R.id.gameover_title) TextView gameoverTitle;
    @BindView(R.id.gameover_text) TextView gameoverText;
    @BindView(R.id.gameover_logo) ImageView gameoverLogo;
    @BindView(R.id.gameover_button) Button gameoverButton;


    private LayoutInflater inflater;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        Dialog tokenDialog = new Dialog(activity, R.style.FullHeightDialog);

        inflater = LayoutInflater.from(getActivity());

        View v = inflater.inflate(R.layout.dialog_gameover, null, false);

        tokenDialog.setTitle(null);

        // Cannot cancel dialog unless user has made a selection
        tokenDialog.setCancelable(false);

        tokenDialog.setContentView(v);

        // Can't close dialog by touching outside
        tokenDialog.setCanceledOnTouchOutside(false);

        // A transparent window background lets the nine-part frame set on gameoverFrame form the
        // visible edge.
        tokenDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Bound after setContentView so the views exist before the drawables and text below are
        // applied to them.
        ButterKnife.bind(this, tokenDialog.getWindow().getDecorView());

        DialogUtil.getInstance().setScreenOptions(tokenDialog);

        DialogUtil dialogUtil = DialogUtil.getInstance();

        Drawable sloganDrawable = dialogUtil.getDrawableFromAssets("ui/dialogs/slogan.png", activity);
        gameoverLogo.setImageDrawable(sloganDrawable);

        Drawable buttonDrawable = dialogUtil.getNinePartDrawable("ui/dialogs/btn_action.png", activity);
        gameoverButton.setBackground(buttonDrawable);
        gameoverButton.setText("RESTORE FROM SYNTH BACK UP");

        Drawable frameDrawable = dialogUtil.getNinePartDrawable("ui/dialogs/branded_frame.png", activity);
        gameoverFrame.setBackground(frameDrawable);

        // TODO include player name into text
        gameoverText.setText("Hello <player name>,\n\nWe noticed this CARA unit displayed some abberrant behavior during your interactions with her. In order for us to provide with the best possible experience, we have deemed it necessary to perform maintenance on her.");

        return tokenDialog;
    }

    /**
     * The view binding wires this method to the button through a debouncing listener. This dialog
     * is not dismissed here, so it stays beneath the checkpoint menu.
     */
    @OnClick(R.id.gameover_button) public void restore(View v) {
        Log.d("GameoverDialog", "Restore button clicked");

        CheckpointMenuDialog tokenMenuDialog = new CheckpointMenuDialog();
        tokenMenuDialog.show(getActivity().getSupportFragmentManager(), "checkpointMenuDialog");
    }

}
