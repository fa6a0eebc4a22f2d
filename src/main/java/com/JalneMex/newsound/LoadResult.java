/*
 * Carries the single path a track load produced to the result listeners.
 */
package com.JalneMex.newsound;

/**
 * What TrackLoader found to play: the file, or the URL after redirects.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
