package com.JalneMex.newsound;

/**
 * A player screen whose track info shows the item's title beside the title tag, and its own
 * comment and description fields, filled by its helpers $16 to $19.
 */
public class Audioplayer_1586908087_8059b5d7ce extends AudioplayerActivity {
    String dialogItemTitle;
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogComment;
    String dialogDescription;

    @Override
    TrackLoader.ResultListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586908087_8059b5d7ce$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586908087_8059b5d7ce$17(this, item);
    }

    @Override
    Runnable createTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1586908087_8059b5d7ce$18(this, item);
    }

    @Override
    Runnable createTrackErrorToast() {
        return new Audioplayer_1586908087_8059b5d7ce$19(this);
    }

    @Override
    void updateTrackInfo() {
        trackInfoText = infoLines(R.string.label_title, dialogItemTitle, R.string.label_tag_title, dialogTitle,
                R.string.label_artist, dialogArtist, R.string.label_album, dialogAlbum,
                R.string.label_comment, dialogComment, R.string.label_description, dialogDescription);
    }
}
