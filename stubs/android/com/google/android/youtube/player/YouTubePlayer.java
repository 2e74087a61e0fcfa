// Stand-in for the YouTube Android player API's YouTubePlayer: the player a Provider hands to its
// OnInitializedListener, with the nested types and the methods the app uses. The stand-in player
// (made by YouTubePlayerSupportFragment) takes the cued video id and plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Gets the player of a Provider, or the reason there is none. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** What gives out players, e.g. YouTubePlayerSupportFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Hears the steps of a video in the player. */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /** Why a video failed. The stand-in player never fails, so no reason is ever given. */
    enum ErrorReason {
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    /** Loads the video with this id without playing it. */
    void cueVideo(String videoId);

    /** Plays the loaded video. */
    void play();
}
