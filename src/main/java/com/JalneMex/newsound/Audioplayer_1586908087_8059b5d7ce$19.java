package com.JalneMex.newsound;

import android.widget.Toast;

final class Audioplayer_1586908087_8059b5d7ce$19 implements Runnable {

	final Audioplayer_1586908087_8059b5d7ce this$0;

	Audioplayer_1586908087_8059b5d7ce$19(Audioplayer_1586908087_8059b5d7ce instance) {
		this$0 = instance;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
