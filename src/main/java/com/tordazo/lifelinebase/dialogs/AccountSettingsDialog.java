/*
 * Builds the account settings popup. onCreateDialog inflates the layout into a themed Dialog and
 * binds its views with ButterKnife. It then fills in the sign-in label, the player ID and the app
 * version from PlayerService and the package manager, and plays an opening sound. Taps on the
 * buttons reach signIn, closeSettingsDialog and faq through the generated
 * AccountSettingsDialog_ViewBinding. Both the label and signIn branch on
 * PlayerService.isAuthenticated() returning 1, so the label shown at creation matches what a tap
 * does. resetFtue and composeEmail are private helpers: one sends a server reset request and the
 * other an email intent.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.bfgManager;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

public class AccountSettingsDialog extends DialogFragment {

    @BindView(R.id.player_id_text)
    TextView playerIDText;

    @BindView(R.id.sign_in_button_text)
    TextView signInButtonText;

    @BindView(R.id.version_text)
    TextView versionText;

    private static String faqUrl = "https://www.publisher.example/help/lifelineuniverse";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // A plain Dialog with the PopupDialog theme is built instead of the one the superclass
        // call returns, so the inflated layout alone sets the look.
        Dialog accountDialog = new Dialog(getActivity(), R.style.PopupDialog);

        // The layout is inflated with a null parent and attachToRoot false, because the Dialog
        // window supplies the parent when setContentView runs.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.account_dialog, null, false);

        accountDialog.setTitle(null);
        accountDialog.setContentView(v);

        // Binding must come after setContentView, since the decor view only holds the inflated
        // children from then on. The TextView fields stay null until this call, so the setText
        // calls below would throw if moved above it.
        ButterKnife.bind(this, accountDialog.getWindow().getDecorView());

        // SIGN IN/OUT VIEW
        if (PlayerService.getInstance().isAuthenticated() == 1) {
            // A signed-in player is offered sign-out. signIn() uses the same test.
            signInButtonText.setText("SIGN OUT");
        }
        else {
            signInButtonText.setText("SIGN IN");
        }

        // PLAYER ID VIEW
        Player currentPlayer = PlayerService.getInstance().getCurrentPlayer();
        // A cached player shows its integer ID as plain digits, so an ID of 1234 becomes the text
        // "1234".
        if (currentPlayer != null) {
            int playerID = currentPlayer.getPlayerID();
            playerIDText.setText(Integer.toString(playerID));
        }
        else {
            // With no cached player the ID text is blank, and PlayerService is asked to refresh
            // player info using the application context, which outlives this dialog. This method
            // does not set the ID text again afterwards.
            playerIDText.setText("");
            PlayerService.getInstance().updatePlayerInfo(getActivity().getApplicationContext());
        }

        // APP VERSION
        try {
            // Flags of 0 request only the basic package data, which already includes versionName.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            versionText.setText("Version " + version);
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the stack trace is printed and the version
            // label keeps whatever text the layout gave it.
            e.printStackTrace();
        }

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        return accountDialog;
    }

    /**
     * Called by the generated binding when the sign-in button is tapped. A signed-in player is
     * logged out; anyone else is shown the login screen over the host activity. The button label
     * is not changed here.
     */
    @OnClick(R.id.sign_in_button)
    public void signIn(View v)
    {
        if (PlayerService.getInstance().isAuthenticated() == 1) {
            PlayerService.getInstance().logoutUser();
        }
        else {
            PlayerService.getInstance().showBFGLoginScreen(getActivity());
        }
    }

    @OnClick(R.id.close_button)
    public void closeSettingsDialog(View v)
    {
        // The tap sound is looked up for the current GameManager game, so the close sound can
        // differ between games.
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(getContext()).playSound(buttonTapID, getContext());

        // The sound is started before dismiss, so it plays while the dialog closes.
        dismiss();
    }

    @OnClick(R.id.faq_button)
    public void faq() {
        // Opens support through bfgManager's shared instance rather than through a URL held in
        // this class.
        bfgManager.sharedInstance().showSupport();
    }

    /**
     * Sends a GET to the server's ftue/reset/ path and reports the result in an alert. Nothing is
     * sent when the configured server URL equals the one string compared below.
     */
    private void resetFtue() {
        // Reset is skipped for this server URL
        if (!ServerInterface.getServerUrl().equals("https://f2p.publisher.example/nodejs08/")) {
            LLRequestQueue queue = LLRequestQueue.getInstance(getContext());
            String url = ServerInterface.createServerUrl("ftue/reset/");

            // The activity is held in a final local because the anonymous listeners need an
            // effectively final variable, and because getActivity() can return null if the
            // fragment is detached before the response arrives.
            final Activity fActivity = getActivity();
            // Request a string response from the provided URL.
            LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                            builder.setMessage("FTUE progress has been reset. Restart game to launch FTUE")
                                    .setTitle("FTUE");
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                }
                            });
                            // Create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            // Local FTUE completion is cleared only on the success path, so a
                            // failed request leaves local progress as it was.
                            FtueManager.getInstance().markCompletedLocal(false, fActivity);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                    builder.setMessage("FTUE progress has NOT been reset due to server error. Please try again.")
                            .setTitle("FTUE");
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    error.printStackTrace();
                }
            });
            // Add the request to the RequestQueue.
            queue.addToRequestQueue(stringRequest);
        }
    }

    /**
     * Opens an email app with the given recipients and subject. ACTION_SENDTO with a bare mailto:
     * URI limits the handlers to email apps.
     */
    private void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Checking resolveActivity first means a device with no email app does nothing, instead of
        // startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
