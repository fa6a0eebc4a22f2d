package com.JalneMex.newsound;

/**
 * What TrackLoader found to play: the file or URL (after redirects) and its content type.
 */
final class LoadResult {
    final String path;
    final String contentType;

    LoadResult(String path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }
}
