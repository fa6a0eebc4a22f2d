/*
 * Shows a track's tag fields and its path in the info dialog. The four factory overrides hand the
 * base activity static nested helpers that each hold this instance and, except for the toast, the
 * AudioItem they were made for. The info callback and the runnable assign the inherited
 * trackTitle, trackArtist, trackAlbum, trackGenre and trackComment plus trackPath, then call
 * updateTrackInfo to build trackInfoText, set trackInfoReady and show dialog 2. The error toast
 * only removes dialog 3 and reports the failure.
 */
package com.JalneMex.newsound;

import android.widget.Toast;

/**
 * A player screen whose track info shows the track's path in place of its description, filled
 * by the helpers nested below.
 */
public class Audioplayer_1586969215_a2555b4725 extends AudioplayerActivity {
    /**
     * The only track field declared here; the others are inherited, and all six are written only
     * by the helpers below.
     */
    String trackPath;

    @Override
    TrackLoader.ResultListener createTrackLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackErrorToast() {
        return new TrackErrorToast(this);
    }

    @Override
    void updateTrackInfo() {
        // Values are paired with their label resources, so the path always appears last, after the
        // comment.
        trackInfoText = infoLines(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
                R.string.label_comment, trackComment, R.string.label_path, trackPath);
    }

    /**
     * Each listener is tied to the item it was created with, so a result it reports is always
     * attributed to that item.
     */
    static final class TrackLoadListener implements TrackLoader.ResultListener {
        final Audioplayer_1586969215_a2555b4725 outer;
        final AudioItem item;
        TrackLoadListener(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackError(final String message, final int code) {
            // Only failure codes -3 and -1 keep their message. Other codes are dropped without
            // effect.
            if (code == -3 || code == -1) {
                this.outer.trackErrorMessage = message;
            }
        }

        @Override
        public final void onTrackResult(final LoadResult loadResult) {
            // Success hands both the item captured at construction and the result to the outer
            // instance.
            this.outer.onTrackLoadResult(this.item, loadResult);
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1586969215_a2555b4725 outer;
        final AudioItem item;
        TrackInfoCallback(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTrackInfo(final TrackInfo value) {
            // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
            this.outer.removeDialog(3);
            this.outer.stopProgress();
            // The title always comes from the AudioItem; the title in TrackInfo is not read here.
            this.outer.trackTitle = this.item.title;
            // A null result blanks artist, album and genre, so values from a previously shown track
            // never carry over.
            if (value != null) {
                this.outer.trackArtist = value.artist;
                this.outer.trackAlbum = value.album;
                this.outer.trackGenre = value.genre;
            }
            else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackGenre = "";
            }
            // The comment field is always cleared, whether or not info was found.
            this.outer.trackComment = "";
            // The path is set from the item whether or not TrackInfo was found, so the path line
            // is never blank because of a failed lookup.
            this.outer.trackPath = this.item.path;
            // Runs after all six fields are set, since it only reads them to build trackInfoText.
            this.outer.updateTrackInfo();
            // The flag is set only after every track field has been assigned.
            this.outer.trackInfoReady = true;
            this.outer.refreshPlayer();
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoRunnable implements Runnable {
        final Audioplayer_1586969215_a2555b4725 outer;
        final AudioItem item;
        TrackInfoRunnable(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same outcome as a null TrackInfo in the info listener, except that refreshPlayer runs
            // before the fields are assigned rather than after.
            this.outer.removeDialog(3);
            this.outer.stopProgress();
            this.outer.refreshPlayer();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.path;
            this.outer.updateTrackInfo();
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Holds only the outer instance, because the failure message does not depend on the item.
     */
    static final class TrackErrorToast implements Runnable {
        final Audioplayer_1586969215_a2555b4725 outer;
        TrackErrorToast(final Audioplayer_1586969215_a2555b4725 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The outer activity is the toast's context, so the toast is shown from this screen.
            this.outer.removeDialog(3);
            // Dialog 3 is removed but dialog 2 is not shown here.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
