/*
 * Shows a credits popup built from a JSON array passed in the fragment arguments under "credits".
 * onCreateDialog parses that array, inflates the layout and binds the text view. It then flattens
 * every object in the array into one HTML string, which the text view renders. The close button
 * plays the current game's button sound and dismisses.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelineengine.GameManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditsDialog extends DialogFragment {

    static String TAG = "CreditsDialog";

    @BindView(R.id.credits_text_view)
    TextView creditsTextView;

    private LayoutInflater inflater;

    /**
     * Parsed from the "credits" argument in onCreateDialog; it stays null if that string is
     * missing or is not a JSON array.
     */
    private JSONArray creditsContent = null;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        try {
            creditsContent = new JSONArray(args.getString("credits"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Activity activity = getActivity();
        Dialog checkpointDialog = new Dialog(activity, R.style.PopupDialog);
        inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_credits, null, false);
        checkpointDialog.setTitle(null);
        checkpointDialog.setContentView(v);
        // Binding must follow setContentView so that the decor view already holds the inflated
        // layout containing credits_text_view.
        ButterKnife.bind(this, checkpointDialog.getWindow().getDecorView());

        creditsTextView.setText("");

        StringBuilder creditsString = new StringBuilder();
        // Each key of each object becomes a bold heading with its value below it, and newlines in
        // the value become <br>: {"Music":"A\nB"} gives <b>Music</b><br>A<br>B<br><br>. An element
        // that is not an object throws inside the try, so it is skipped while the others still
        // render.
        for  (int i=0; i<creditsContent.length(); i++) {
            try {
                JSONObject obj = creditsContent.getJSONObject(i);

                Iterator<String> it = obj.keys();
                while(it.hasNext()) {
                    String key = it.next();

                    if (key != null) {
                        String value = obj.getString(key);

                        creditsString.append("<b>").append(key).append("</b><br>").append(value.replace("\n", "<br>")).append("<br><br>");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Spanned spanString = Html.fromHtml(creditsString.toString(), null, null);
        creditsTextView.setText(spanString);

        return checkpointDialog;
    }

    @OnClick(R.id.close_credits)
    public void close(View v) {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.playSoundHelper(buttonTapID, getActivity());
        dismiss();
    }
}
