/*
 * Runnable that, when run, removes dialog 3 from the owning activity and shows a long toast saying
 * track info could not be fetched.
 */
package com.JalneMex.newsound;

import android.widget.Toast;

final class TrackErrorToast
        implements Runnable {

    final AudioplayerActivity owner;

    TrackErrorToast(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
         this.owner.removeDialog(3);
         Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }
}
