/*
 * Listener that copies received track info into the owning activity's track fields, refreshes the
 * player and then shows dialog 2; a null result leaves artist, album and genre empty.
 */
package com.JalneMex.newsound;

/**
 * Shows the track info dialog once the track info has been received.
 */
final class TrackInfoCallback
        implements TrackInfoListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity owner,
                        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopProgress();
        owner.trackTitle = this.item.title;
        // Title and description always come from the item, whether or not track info arrived.
        if (trackInfo != null) {
          owner.trackArtist = trackInfo.artist;
          owner.trackAlbum = trackInfo.album;
          owner.trackGenre = trackInfo.genre;
        } else {
          owner.trackArtist = "";
          owner.trackAlbum = "";
          owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = this.item.description;

        owner.updateTrackInfo();

        // Set only after every track field is filled, just before the refresh and dialog display.
        owner.trackInfoReady = true;
        owner.refreshPlayer();
        owner.showDialog(2);
    }
}
