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
		Audioplayer_1586908087_8059b5d7ce.access$5300(this$0);
		Audioplayer_1586908087_8059b5d7ce.access$5500(this$0);
		this$0.dialogItemTitle = item.title;
		this$0.dialogTitle = "";
		this$0.dialogArtist = "";
		this$0.dialogAlbum = "";
		this$0.dialogComment = "";
		this$0.dialogDescription = item.description;
		Audioplayer_1586908087_8059b5d7ce.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
