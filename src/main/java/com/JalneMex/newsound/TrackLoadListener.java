/*
 * Forwards an audio item's load result to the owning activity, paired with the item the listener
 * was built with.
 */
package com.JalneMex.newsound;

/**
 * Receives the load result of an audio item.
 */

final class TrackLoadListener implements TrackLoader.ResultListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackLoadListener(AudioplayerActivity owner,
                             AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResult(LoadResult result) {
        owner.onTrackLoadResult(this.item, result);
    }

    @Override
    public final void onTrackError(String error, int loadTrackError) {
        // Only codes -3 and -1 store the message on the activity; any other error code is ignored.
        if (loadTrackError == -3 || loadTrackError == -1) {
            owner.trackErrorMessage = error;
        }
    }
}
