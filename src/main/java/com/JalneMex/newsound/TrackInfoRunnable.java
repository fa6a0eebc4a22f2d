/*
 * Runnable fallback that fills the owning activity's track fields from the audio item alone, with
 * artist, album, genre and comment blank, then marks the info ready and shows dialog 2.
 */
package com.JalneMex.newsound;

/**
 * Shows the track info dialog without extra track info.
 */
final class TrackInfoRunnable
        implements Runnable {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity owner,
                        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopProgress();
        // Unlike TrackInfoCallback, the player is refreshed here before the fields are filled.
        owner.refreshPlayer();

        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = this.item.description;

        owner.updateTrackInfo();

        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
