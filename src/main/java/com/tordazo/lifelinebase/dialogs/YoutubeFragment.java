/*
 * Plays one YouTube video full screen inside a child player fragment, taking the video ID from the
 * "videoID" argument. When the player starts fresh, it loads and plays the video, posts
 * STOP_THEME_MUSIC to the notification center and listens for player state. If the video has
 * loaded but is not playing, onLoaded starts playback, and when the video ends onVideoEnded
 * removes this fragment. handleRemoval is reached both from remove and from onDestroy, and it asks
 * for sensor portrait orientation and posts START_THEME_MUSIC.
 */
package com.tordazo.lifelinebase.dialogs;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.tordazo.lifelinebase.R;

public class YoutubeFragment extends Fragment
{
    private static final String YoutubeDeveloperKey = "YOUR_YOUTUBE_API_KEY";

    /**
     * Set only when the player starts fresh and stays null when it is restored, so only the
     * listener code below touches it.
     */
    private YouTubePlayer YPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.youtube_fragment, container, false);

        YouTubePlayerSupportFragment youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();

        // The player fragment goes into the youtube_fragment container of the layout just
        // inflated; commit schedules the transaction rather than running it at once.
        getChildFragmentManager().beginTransaction().add(R.id.youtube_fragment, youTubePlayerFragment).commit();

        // Callers must supply an arguments bundle; without one getArguments() returns null and
        // this line throws.
        final String videoID = getArguments().getString("videoID");

        youTubePlayerFragment.initialize(YoutubeDeveloperKey, new YouTubePlayer.OnInitializedListener()
        {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
            {
                // A restored player is left alone: no video load, no state listener and no
                // STOP_THEME_MUSIC, so music is stopped only on a fresh start.
                if (!wasRestored)
                {
                    YPlayer = youTubePlayer;

                    YPlayer.setFullscreen(true);
                    YPlayer.loadVideo(videoID);
                    YPlayer.play();

                    // Stops the theme music while the video plays, and handleRemoval posts the
                    // matching START_THEME_MUSIC; the post is skipped when there is no default
                    // center.
                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    if (null != nc)
                    {
                        NSNotification notification = NSNotification.notificationWithName("STOP_THEME_MUSIC", null);
                        nc.postNotification(notification, 0L);
                    }

                    YPlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener()
                    {
                        @Override
                        public void onLoading()
                        {
                        }

                        @Override
                        public void onLoaded(String s)
                        {
                            Log.d("Youtube", "OnLoaded: " + s);
                            // Playback may already be running from the play() call after
                            // loadVideo, so play is repeated only when it is not.
                            if(!YPlayer.isPlaying())
                            {
                                Log.d("Youtube", "Player not playing so play now");
                                YPlayer.play();
                            }
                        }

                        @Override
                        public void onAdStarted()
                        {
                        }

                        @Override
                        public void onVideoStarted()
                        {
                        }

                        @Override
                        public void onVideoEnded()
                        {
                            // The end of the video is the only player event that closes the
                            // fragment, so errors and initialization failure leave it on screen.
                            remove();
                        }

                        @Override
                        public void onError(YouTubePlayer.ErrorReason errorReason)
                        {
                        }
                    });

                }
                else
                {
                    Log.d("Youtube", "Youtube player is being restored so don't do anything");
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult initializationResult)
            {
            }
        });
    return rootView;
    }


    private void remove()
    {
        // With no host activity there is no manager to remove through, but handleRemoval still
        // runs.
        if (getActivity() != null)
        {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this).commit();
        }

        // Runs right away instead of waiting for the removal commit, and onDestroy calls it again
        // once the fragment is destroyed.
        handleRemoval();
    }

    private void handleRemoval()
    {
        //Allow portrait
        if (getActivity() != null)
        {
            // Sensor portrait lets the device use either portrait direction.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if(null != nc)
            {
                NSNotification notification = NSNotification.notificationWithName("START_THEME_MUSIC", null);
                nc.postNotification(notification, 0L);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Covers destruction that did not go through remove, so orientation and music are also
        // restored when the fragment goes away by other routes.
        handleRemoval();
    }
}
