package com.JalneMex.newsound;

final class Audioplayer_1586908087_8059b5d7ce$18 implements Runnable {

	final Audioplayer_1586908087_8059b5d7ce this$0;
	final AudioItem item;

	Audioplayer_1586908087_8059b5d7ce$18(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
		this$0 = instance;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopProgress();
		this$0.refreshPlayer();
		this$0.dialogItemTitle = item.title;
		this$0.dialogTitle = "";
		this$0.dialogArtist = "";
		this$0.dialogAlbum = "";
		this$0.dialogComment = "";
		this$0.dialogDescription = item.description;
		this$0.updateTrackInfo();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
