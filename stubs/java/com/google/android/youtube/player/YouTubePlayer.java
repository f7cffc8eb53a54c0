// Stand-in for the YouTube player API: the player interface and the callbacks the app implements.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void setFullscreen(boolean fullscreen);

    void loadVideo(String videoId);

    void play();

    boolean isPlaying();

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /**
     * UNKNOWN is the only reason in this stub, while the YouTube Android Player API's ErrorReason
     * has many more, so code naming any other reason will not compile against it.
     */
    enum ErrorReason {
        UNKNOWN
    }
}
