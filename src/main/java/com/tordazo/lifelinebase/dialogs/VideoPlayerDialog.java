/*
 * Shows a video file full screen in a VideoView, in landscape or portrait as chosen before
 * showing, with game music paused during playback. The caller sets the filename and orientation
 * and then shows the dialog. onCreateDialog applies the orientation, binds the views and starts
 * playback. Saved state carries the filename, orientation and position across recreation. When the
 * video ends or the close button is pressed, the dialog is dismissed, and onDismiss resumes the
 * current music track if music is enabled and returns the activity to portrait.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;

public class VideoPlayerDialog extends DialogFragment {

    /**
     * Playback offset in ms passed to seekTo; starts at 1 and changes only when state is saved or
     * restored.
     */
    private int position = 1;
    private String mVideoFilename;

    /**
     * Set by the caller through setLandscape before showing; decides which sensor orientation the
     * activity requests.
     */
    private boolean landscape = true;

    @BindView(R.id.video_view)
    VideoView mVideoView;

    @BindView(R.id.video_close_button)
    ImageButton videoCloseButton;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Saved values take precedence over those set by the caller, so a recreated dialog keeps
        // its file and orientation.
        if (savedInstanceState != null) {
            mVideoFilename = savedInstanceState.getString("filename", mVideoFilename);
            landscape = savedInstanceState.getBoolean("landscape", landscape);
        }

        if(landscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Dialog videoDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_video_player, null, false);

        videoDialog.setTitle(null);

        videoDialog.setContentView(v);

        if(videoDialog.getWindow() != null) {
            videoDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            // Binding fills mVideoView and videoCloseButton, which the rest of this method uses.
            ButterKnife.bind(this, videoDialog.getWindow().getDecorView());
        }

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }

        mVideoView.setZOrderOnTop(true);

        mVideoView.setVideoPath(mVideoFilename);

        MediaController mMediaController = new MediaController(getContext());

        // Dismissing at the end of the video runs onDismiss, which restores the music and portrait
        // orientation.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                dismiss();
            }
        });
        mVideoView.setMediaController(mMediaController);
        mMediaController.hide();
        mVideoView.requestFocus();
        mVideoView.seekTo(position);
        mVideoView.start();

        // Music paused here is resumed in onDismiss.
        AudioEngine.sharedInstance(getActivity()).pauseMusic(getActivity(), false);

        return videoDialog;
    }


    public void setFilename(String filename) {
        mVideoFilename = filename;
    }

    @Override
    public void onPause() {
        Log.d("VideoDialog", "On Pause Called");
        super.onPause();
    }

    /**
     * Each resume, including a return from the background, seeks back to the last stored position
     * and restarts playback.
     */
    @Override
    public void onResume() {
        Log.d("VideoDialog", "On Resume Called");
        mVideoView.seekTo(position);
        mVideoView.start();
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(getActivity() != null) {
            if(AudioEngine.musicEnabled(getActivity())) {
                AudioEngine.sharedInstance(getActivity()).playMusic(getActivity(), AudioEngine.getCurrentTrack(getActivity()));
            }

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Records the current position so that both a recreated dialog and onResume can seek back to
     * it, then pauses playback.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("filename", mVideoFilename);
        savedInstanceState.putBoolean("landscape", landscape);
        // Store current position.
        position = mVideoView.getCurrentPosition();
        if (mVideoView != null) {
            savedInstanceState.putInt("position", position);
        }
        mVideoView.pause();
    }

    /**
     * Playback stops before dismissal; clicks arrive here through the binding's listener.
     */
    @OnClick(R.id.video_close_button)
    public void closeVideo() {
        mVideoView.stopPlayback();
        dismiss();
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
}
