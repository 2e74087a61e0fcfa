// Stand-in for the YouTube Android player API's YouTubeInitializationResult: why a player could not
// be initialized. The stand-in player always initializes, so no result is ever given; the type is
// here for OnInitializedListener.onInitializationFailure.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
