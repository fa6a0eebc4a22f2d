package com.JalneMex.newsound;

final class Audioplayer_1586908087_8059b5d7ce$17 implements TrackInfoListener {

	final Audioplayer_1586908087_8059b5d7ce this$0;
	final AudioItem item;

	Audioplayer_1586908087_8059b5d7ce$17(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
		this$0 = instance;
		item = audioitem;
	}

	/**
	 * Replaces dialog 3 with dialog 2. A null trackinfo leaves title, artist and album blank, but
	 * the item title and description are still shown. The comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.stopProgress();
		this$0.dialogItemTitle = item.title;
		if (trackinfo != null) {
			this$0.dialogTitle = trackinfo.title;
			this$0.dialogArtist = trackinfo.artist;
			this$0.dialogAlbum = trackinfo.album;
		} else {
			this$0.dialogTitle = "";
			this$0.dialogArtist = "";
			this$0.dialogAlbum = "";
		}
		this$0.dialogComment = "";
		this$0.dialogDescription = item.description;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.refreshPlayer();
		this$0.showDialog(2);
	}
}
