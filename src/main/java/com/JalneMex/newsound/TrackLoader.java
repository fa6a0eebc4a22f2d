/*
 * Runs a playability check off the UI thread and reports the outcome back through ResultListener.
 * doInBackground decides between file and URL by whether the path contains "://". Each failure
 * goes through fail, which stores the message and code and returns null. onPostExecute picks the
 * callback by whether the result is null. The error fields are written on the background thread
 * and read only in onPostExecute, which AsyncTask runs after doInBackground has returned.
 */
package com.JalneMex.newsound;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background that a track can be played: a file must exist and be readable, a URL
 * must answer (redirects followed) with audio. The listener gets what to play, or a message with
 * -1 when the track cannot be read or reached and -3 when what answers is not audio.
 */
class TrackLoader extends AsyncTask<String, Void, LoadResult> {
    interface ResultListener {
        void onTrackResult(LoadResult result);

        void onTrackError(String error, int loadTrackError);
    }

    private final ResultListener listener;
    private String error;
    private int errorCode;

    TrackLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... paths) {
        String path = paths[0];
        // Any path without a scheme separator is treated as a local file, and only its readability
        // is checked, never its content type.
        if (!path.contains("://")) {
            if (new File(path).canRead()) return new LoadResult(path);
            return fail("Unable to read " + path, -1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setInstanceFollowRedirects(true);
            int responseCode = connection.getResponseCode();
            // Integer division accepts any 2xx code: 200 and 206 both give 2, while 301 gives 3
            // and 404 gives 4.
            if (responseCode / 100 != 2) {
                return fail("Unable to reach " + path + " (HTTP " + responseCode + ")", -1);
            }
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.startsWith("audio/")) {
                return fail("Not audio: " + path + " (" + contentType + ")", -3);
            }
            // The connection's URL is read after redirects, so the listener gets the final
            // location rather than the one asked for.
            return new LoadResult(connection.getURL().toString());
        } catch (IOException e) {
            return fail("Unable to reach " + path + ": " + e.getMessage(), -1);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private LoadResult fail(String message, int code) {
        error = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) listener.onTrackResult(result);
        else listener.onTrackError(error, errorCode);
    }
}
