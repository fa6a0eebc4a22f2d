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
        // Same outcome as a null TrackInfo in the info listener, except that access$5500 runs
        // before the fields are assigned rather than after.
        this.outer.removeDialog(3);
        Audioplayer_1586969215_a2555b4725.access$5300(this.outer);
        Audioplayer_1586969215_a2555b4725.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_1586969215_a2555b4725.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
