package com.JalneMex.newsound;

import android.app.Activity;

// STUB: to be written (issue 6)
public class AudioplayerActivity extends Activity {
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoReady;
    String trackErrorMessage;

    void stopProgress() { }
    void updateTrackInfo() { }
    void refreshPlayer() { }
    void onTrackLoadResult(AudioItem item, LoadResult result) { }
}
