package com.JalneMex.newsound;

final class Audioplayer_1586969215_a2555b4725$18 implements Runnable {
	final Audioplayer_1586969215_a2555b4725 outer;
	final AudioItem item;
	Audioplayer_1586969215_a2555b4725$18(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
		super();
		this.outer=outer;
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
