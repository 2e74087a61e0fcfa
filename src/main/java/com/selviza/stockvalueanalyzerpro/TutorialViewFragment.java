/*
 * Plays a single tutorial video in a YouTube player child fragment. The VideoLink comes from the
 * application-level saved state read in the constructor, or else from JSON in the
 * "EXTRA_START_DATA" argument. onSaveInstanceState writes it back to that same application store.
 * The player is initialized only when the player fragment, the link and the text view all exist;
 * otherwise the fragment pops itself off the back stack. On a fresh initialization the video id is
 * cued and played once it loads.
 */
package com.selviza.stockvalueanalyzerpro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.VideoLink;

public class TutorialViewFragment extends Fragment implements YouTubePlayer.OnInitializedListener {

    public TutorialViewFragment() {
        // The state is keyed by simple class name, so every instance shares one slot;
        // TutorialsFragment clears it before it opens a new video so that a stale link is not
        // picked up.
        Object lastState = MyApplication.getMyApplication().getFragmentSavedState(this.getClass().getSimpleName());
        if (lastState instanceof VideoLink)
            videoLink = (VideoLink)lastState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = null;
        // If inflation fails, a dialog is shown and the fragment removes itself; returning null
        // gives it no view.
        try {
            view = inflater.inflate(R.layout.fragment_tutorial_view, container, false);
        } catch (Exception e) {
            MyApplication.createAndShowDialog(getString(R.string.open_tutorial_view_failed), getString(R.string.title_activity_tutorials), getActivity());
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }

        setHasOptionsMenu(true);

        Activity activity = getActivity();
        activity.setTitle(getString(R.string.title_activity_tutorial_view));

        // get data passed to the fragment
        Bundle args = getArguments();
        Gson gson = new Gson();
        // Arguments are read only when the constructor restored no link, so a saved link takes
        // priority over the start data.
        if(videoLink == null && args != null && args.containsKey("EXTRA_START_DATA"))
            videoLink = gson.fromJson(args.getString("EXTRA_START_DATA"), VideoLink.class);

        textView = (TextView)view.findViewById(R.id.no_internet_connection);
        youTubePlayerFragment = (YouTubePlayerSupportFragment)getChildFragmentManager().findFragmentById(R.id.youtube_fragment);

        // If any of the three is missing there is nothing to play, and the fragment is popped
        // instead.
        if (youTubePlayerFragment != null && videoLink != null && textView != null) {
            youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
            activity.setTitle(videoLink.Title);
        }
        else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tutorial_view_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_tutorial_from_view:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The link goes into the application store rather than outState, which is where the
        // constructor reads it back.
        MyApplication.getMyApplication().setFragmentSavedState(this.getClass().getSimpleName(), videoLink);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
    {
        // A restored player keeps its own video and position, so the listener and cue are set up
        // only on a fresh initialization.
        if (!wasRestored) {
            try {
                youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {}

                    @Override
                    public void onLoaded(String s) {
                        // cueVideo loads the video without starting it, so playback starts here
                        // once loading finishes.
                        youTubePlayer.play();
                    }

                    @Override
                    public void onAdStarted() {}

                    @Override
                    public void onVideoStarted() {}

                    @Override
                    public void onVideoEnded() {}

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {}
                });

                // The id is the text after the last slash, so a Url of "a/b/XYZ" gives "XYZ"; with
                // no slash lastIndexOf returns -1 and the whole Url is used.
                int index = videoLink.Url.lastIndexOf("/");
                String videoId = videoLink.Url.substring(index + 1);

                youTubePlayer.cueVideo(videoId);

            } catch (Exception e) {
                // Any exception, for example from a null Url, is logged and the player is left
                // without a video.
                PublicConst.LogPrint("TutorialViewFragment.onInitializationSuccess", e);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
    }

    private static final String TUTORIAL_URL = "TUTORIAL_URL";
    private TextView textView;

    YouTubePlayerSupportFragment youTubePlayerFragment;
    public VideoLink videoLink;
}
