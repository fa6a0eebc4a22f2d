package com.JalneMex.newsound;

/**
 * Hands a load result for one item to the outer instance.
 */
final class Audioplayer_1586908087_8059b5d7ce$16 implements TrackLoader.ResultListener {

	final Audioplayer_1586908087_8059b5d7ce this$0;
	final AudioItem item;

	Audioplayer_1586908087_8059b5d7ce$16(Audioplayer_1586908087_8059b5d7ce instance, AudioItem audioitem) {
		this$0 = instance;
		item = audioitem;
	}

	@Override
	public final void onTrackResult(LoadResult loadresult) {
		this$0.onTrackLoadResult(item, loadresult);
	}

	@Override
	public final void onTrackError(String s, int i) {
		// Keeps the message only for codes -3 and -1; all other codes are ignored.
		if (i == -3 || i == -1)
			this$0.trackErrorMessage = s;
	}
}
