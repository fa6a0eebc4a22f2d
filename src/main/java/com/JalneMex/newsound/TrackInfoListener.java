/*
 * A one-method callback through which a filled TrackInfo is delivered.
 */
package com.JalneMex.newsound;

/**
 * Receives the tags read from a track, on the UI thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
