// Stand-in for the YouTube Android player API's YouTubePlayerSupportFragment: a support Fragment that
// holds a player. The stand-in's view is a plain TextView showing the id of the cued video; initialize
// reports success (on the main looper, as the real player initializes later, not inside the call)
// with a stand-in player that takes the cued video id, reports it loaded, and plays nothing.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView videoIdView;
    private String cuedVideoId = "";

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoIdView = new TextView(inflater.getContext());
        videoIdView.setGravity(Gravity.CENTER);
        videoIdView.setText(cuedVideoId);
        return videoIdView;
    }

    @Override
    public void onDestroyView() {
        videoIdView = null;
        super.onDestroyView();
    }

    /**
     * Reports a new stand-in player to the listener. The developer key is not used.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
            }
        });
    }

    private void showVideoId(String videoId) {
        cuedVideoId = videoId;
        if (videoIdView != null)
            videoIdView.setText(videoId);
    }

    // The stand-in player: it takes the cued video id and shows it in the fragment's view.
    private class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateChangeListener;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateChangeListener = listener;
        }

        @Override
        public void cueVideo(String videoId) {
            showVideoId(videoId);
            if (stateChangeListener != null) {
                stateChangeListener.onLoading();
                stateChangeListener.onLoaded(videoId);
            }
        }

        @Override
        public void play() {
            // Nothing is played.
        }
    }
}
