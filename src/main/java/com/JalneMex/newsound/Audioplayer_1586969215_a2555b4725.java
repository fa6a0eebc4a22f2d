package com.JalneMex.newsound;

/**
 * A player screen whose track info shows the track's path in place of its description, filled
 * by its helpers $16 to $19.
 */
public class Audioplayer_1586969215_a2555b4725 extends AudioplayerActivity {
    String trackPath;

    @Override
    TrackLoader.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586969215_a2555b4725$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586969215_a2555b4725$17(this, item);
    }

    @Override
    Runnable createTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1586969215_a2555b4725$18(this, item);
    }

    @Override
    Runnable createTrackErrorToast() {
        return new Audioplayer_1586969215_a2555b4725$19(this);
    }

    @Override
    void updateTrackInfo() {
        trackInfoText = infoLines(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
                R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
                R.string.label_comment, trackComment, R.string.label_path, trackPath);
    }
}
