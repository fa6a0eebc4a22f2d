package com.JalneMex.newsound;

import android.widget.Toast;

final class Audioplayer_1586969215_a2555b4725$19 implements Runnable {
	final Audioplayer_1586969215_a2555b4725 outer;
	Audioplayer_1586969215_a2555b4725$19(final Audioplayer_1586969215_a2555b4725 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed but dialog 2 is not shown here.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
