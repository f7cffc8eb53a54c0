/*
 * Shows a web page full screen in landscape, in a WebView under a header frame and logo set from
 * fixed drawables. The caller sets the URL with setWebUrl before showing. onCreateDialog binds the
 * views, plays the menu-open sound, enables JavaScript and DOM storage, and loads the page. The
 * close button dismisses the dialog, and onDismiss returns the activity to portrait if the
 * activity is still attached.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;

public class WebGameDialog extends DialogFragment {

    private String mWebUrl;

    @BindView(R.id.web_game_view)
    WebView mWebView;

    @BindView(R.id.web_game_header_frame)
    FrameLayout headerFrame;

    @BindView(R.id.web_game_logo)
    ImageView gameLogo;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Dialog webDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_web_game_player, null, false);

        webDialog.setTitle(null);

        webDialog.setContentView(v);

        if(webDialog.getWindow() != null) {
            webDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            // Fills mWebView, headerFrame and gameLogo, all of which are used below.
            ButterKnife.bind(this, webDialog.getWindow().getDecorView());
        }

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        headerFrame.setBackgroundResource(R.drawable.jump_header);

        gameLogo.setImageResource(R.drawable.jump_logo);

        // Scripts and DOM storage are enabled before loadUrl, so the page has both from its first
        // load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.loadUrl(mWebUrl);

        return webDialog;
    }

    public void setWebUrl(String url) {
        mWebUrl = url;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getActivity is null once the fragment has detached, so the orientation is reset only
        // while an activity is present.
        if(getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Reached through the binding's debounced listener, which passes in the clicked view.
     */
    @OnClick(R.id.web_game_close_button)
    public void closeGame(View v) {
        dismiss();
    }
}
