/*
 * Four package-private tag fields, each null until something assigns it.
 */
package com.JalneMex.newsound;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
}
