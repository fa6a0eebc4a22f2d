package com.JalneMex.newsound;

final class Audioplayer_1586969215_a2555b4725$17 implements TrackInfoListener {
	final Audioplayer_1586969215_a2555b4725 outer;
	final AudioItem item;
	Audioplayer_1586969215_a2555b4725$17(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo value) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.stopProgress();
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
        this.outer.trackPath = this.item.path;
        this.outer.updateTrackInfo();
        // The flag is set only after every track field has been assigned.
        this.outer.trackInfoReady = true;
        this.outer.refreshPlayer();
        this.outer.showDialog(2);
    }
}
