/*
 * Plays a video full screen in a black, non-cancelable dialog with the back key blocked and
 * background music paused. When playback completes, it closes and recreates the host activity. The
 * path comes from setVideoFilename before showing, from saved state after recreation, or from a
 * bundled raw resource. onResume rewinds and restarts playback each time the fragment resumes.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;

public class FullscreenPortraitVideoDialog extends DialogFragment {

    private String videoFilename;


    @BindView(R.id.fullscreen_video_view)
    VideoView videoView;



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // The order is: a path set through the setter wins, then the saved path, then the default.
        if(videoFilename == null && savedInstanceState != null) {
            videoFilename = savedInstanceState.getString("videoFilename");
        }

        if(videoFilename == null) {

            //default to the bundled intro video.
            videoFilename = "android.resource://" + getActivity().getResources().getResourcePackageName(R.raw.wo2_intro)
                    + '/' + R.raw.wo2_intro;

        }

        //hide the navigation while the dialog is up
        View view = getActivity().getWindow().getDecorView();
        // These flags go on the activity's window, not the dialog's, and nothing here clears them
        // when the dialog closes.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        view.setSystemUiVisibility(uiOptions);

        Dialog videoDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_video_fullscreen_portrait, null, false);

        videoDialog.setTitle(null);
        videoDialog.setContentView(v);
        videoDialog.setCancelable(false);
        videoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        //disable the back button when active
        videoDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning true consumes only the back key. Every other key is passed on
                // unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // To disable back button
                    return true;
                } else {
                    return false;
                }


            }
        });

        // Binding follows setContentView, so videoView is set before it is used below.
        ButterKnife.bind(this, videoDialog.getWindow().getDecorView());


        //play the menu open sound.
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen,getContext());

        // Placing the video surface on top keeps it visible above the dialog window's own content.
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath(videoFilename);

        MediaController mediaController = new MediaController(getContext());
        // The activity is captured now for use in the completion callback, which runs after the
        // dialog is built.
        final Activity activity = getActivity();


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // Dismisses first, then recreates the activity.
                dismiss();

                activity.recreate();


            }
        });

        videoView.setMediaController(mediaController);
        // The controller is attached but hidden at once, so playback begins without controls on
        // screen.
        mediaController.hide();
        videoView.requestFocus();

        // Start playing back the video
        videoView.start();
        //force the background music to pause.
        AudioEngine.sharedInstance(getActivity()).pauseMusic(getActivity(),false);

        return videoDialog;

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the path lets onCreateDialog replay the same video after the fragment is
        // recreated.
        outState.putString("videoFilename", videoFilename);
    }

    @Override
    public void onPause() {

        Log.d("FullscreenVideoDialog","On Pause Called");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("FullscreenVideoDialog","On Resume Called");

        // onResume runs after onCreateDialog, so videoView is bound. On first show this restarts
        // playback from the beginning, and after a pause it replays the whole video.
        videoView.seekTo(0);
        videoView.start();
        super.onResume();
    }

    public String getVideoFilename() {
        return videoFilename;
    }

    public void setVideoFilename(String videoFilename) {
        this.videoFilename = videoFilename;
    }
}
