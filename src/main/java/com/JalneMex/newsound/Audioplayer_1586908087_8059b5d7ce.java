/*
 * Fills the track-info dialog of this player screen from a load or info lookup. The base activity
 * gets its callbacks from the four overridden factory methods, each of which returns a static
 * nested helper holding this instance and, for all but the error toast, the AudioItem it was made
 * for. The info callback and the runnable write the six dialog fields, build trackInfoText from
 * them through updateTrackInfo, set trackInfoReady and show dialog 2. The fields must be assigned
 * before updateTrackInfo runs, because it only reads them.
 */
package com.JalneMex.newsound;

import android.widget.Toast;

/**
 * A player screen whose track info shows the item's title beside the title tag, and its own
 * comment and description fields, filled by the helpers nested below.
 */
public class Audioplayer_1586908087_8059b5d7ce extends AudioplayerActivity {
    /**
     * Written only by the nested helpers and read only by updateTrackInfo, so any stale value
     * stays until the next info callback or runnable overwrites it.
     */
    String dialogItemTitle;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogComment;
    String dialogDescription;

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
        // infoLines takes label resources and values in pairs, so the order here is the display
        // order: item title, tag title, artist, album, comment, description.
        trackInfoText = infoLines(R.string.label_title, dialogItemTitle, R.string.label_tag_title, dialogTitle,
                R.string.label_artist, dialogArtist, R.string.label_album, dialogAlbum,
                R.string.label_comment, dialogComment, R.string.label_description, dialogDescription);
    }

    /**
     * Hands a load result for one item to the outer instance.
     */
    static final class TrackLoadListener implements TrackLoader.ResultListener {

        /**
         * The helpers are static, so the activity is reached only through this field, and the item
         * stays the one passed at construction.
         */
        final Audioplayer_1586908087_8059b5d7ce outer;
        final AudioItem item;

        TrackLoadListener(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
            outer = instance;
            item = audioitem;
        }

        @Override
        public final void onTrackResult(LoadResult loadresult) {
            // The item given to the outer instance is the captured one, not one taken from the
            // result.
            outer.onTrackLoadResult(item, loadresult);
        }

        @Override
        public final void onTrackError(String message, int code) {
            // Keeps the message only for codes -3 and -1; all other codes are ignored.
            if (code == -3 || code == -1)
                outer.trackErrorMessage = message;
        }
    }

    /**
     * Fills the dialog fields when a TrackInfo lookup for the captured item ends.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audioplayer_1586908087_8059b5d7ce outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
            outer = instance;
            item = audioitem;
        }

        /**
         * Replaces dialog 3 with dialog 2. A null trackinfo leaves title, artist and album blank, but
         * the item title and description are still shown. The comment is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            outer.stopProgress();
            // The item title comes from the AudioItem, while the tag title comes from TrackInfo,
            // so the dialog can show both side by side.
            outer.dialogItemTitle = item.title;
            if (trackinfo != null) {
                outer.dialogTitle = trackinfo.title;
                outer.dialogArtist = trackinfo.artist;
                outer.dialogAlbum = trackinfo.album;
            } else {
                outer.dialogTitle = "";
                outer.dialogArtist = "";
                outer.dialogAlbum = "";
            }
            outer.dialogComment = "";
            outer.dialogDescription = item.description;
            // Must follow every field assignment above; running it earlier would build the text
            // from the previous track's values.
            outer.updateTrackInfo();
            outer.trackInfoReady = true;
            outer.refreshPlayer();
            outer.showDialog(2);
        }
    }

    /**
     * Fills the dialog when no TrackInfo is available, leaving every tag field blank while still
     * showing the item's own title and description.
     */
    static final class TrackInfoRunnable implements Runnable {

        final Audioplayer_1586908087_8059b5d7ce outer;
        final AudioItem item;

        TrackInfoRunnable(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
            outer = instance;
            item = audioitem;
        }

        @Override
        public final void run() {
            // The progress dialog and progress indicator are stopped first, and refreshPlayer is
            // called before the fields are set.
            outer.removeDialog(3);
            outer.stopProgress();
            outer.refreshPlayer();
            outer.dialogItemTitle = item.title;
            outer.dialogTitle = "";
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogComment = "";
            outer.dialogDescription = item.description;
            outer.updateTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackErrorToast implements Runnable {

        final Audioplayer_1586908087_8059b5d7ce outer;

        TrackErrorToast(Audioplayer_1586908087_8059b5d7ce instance) {
            outer = instance;
        }

        @Override
        public final void run() {
            // No dialog field is touched, so dialog 2, if shown later, still holds whatever was
            // set for the last track.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
