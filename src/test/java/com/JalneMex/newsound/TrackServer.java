/*
 * Runs a JDK HTTP server on the loopback address, with one handler that picks the reply from the
 * request path. The audio replies are WAV tones built in memory by wav(). Tests can add to pages
 * while the server runs to make any path come back as HTML. close() stops the server at once,
 * which ScreensTest uses to make the host unreachable. The branches are checked in order, so a
 * path that is in pages and ends in .wav is served as HTML.
 */
package com.JalneMex.newsound;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves small audio files on this machine: /NAME.wav as audio/wav, /stream as audio/mpeg,
 * /page.html as text/html, /slow.wav slowly (for cancelling), /moved.wav as a redirect to
 * /track1.wav, any path put in pages as text/html, and 404 for anything else.
 */
final class TrackServer implements AutoCloseable {
    final HttpServer server;
    /**
     * A concurrent set, since tests add to it on their own thread while the server's thread reads
     * it.
     */
    final Set<String> pages = ConcurrentHashMap.newKeySet();

    TrackServer(int port) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/moved.wav")) {
                exchange.getResponseHeaders().set("Location", "/track1.wav");
                // A length of -1 sends no response body, only the Location header pointing to
                // /track1.wav.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.equals("/page.html") || pages.contains(path)) {
                body = "<html><body>Not audio</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (path.equals("/stream")) {
                // The stream is the same 500 ms WAV bytes, only labelled audio/mpeg.
                body = wav(500);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            } else if (path.endsWith(".wav")) {
                // slow.wav is ten times longer: 5000 ms gives 40000 samples, or 40044 bytes.
                body = wav(path.equals("/slow.wav") ? 5000 : 500);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.wav goes out in 1000-byte chunks with a 100 ms pause after each, so its 41
                // chunks take about 4.1 s. Every other body is sent in one write with no pause.
                int chunk = path.equals("/slow.wav") ? 1000 : body.length;
                for (int i = 0; i < body.length; i += chunk) {
                    out.write(body, i, Math.min(chunk, body.length - i));
                    out.flush();
                    if (chunk < body.length) Thread.sleep(100);
                }
            } catch (IOException | InterruptedException stopped) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        // Uses the port the server actually bound, which equals the one given unless that was 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A mono 8 kHz 8-bit WAV file of a tone, millis long. */
    static byte[] wav(int millis) {
        // At 8 kHz mono 8-bit, each millisecond is 8 one-byte samples. 500 ms gives 4000 samples,
        // and with the 44-byte header a 4044-byte file.
        int samples = 8 * millis;
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, hence 36 + samples. The fmt chunk declares
        // PCM, one channel, 8000 samples/s, 8000 bytes/s, 1-byte blocks and 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        // 8-bit samples are unsigned and centred on 128, so a 440 Hz sine of amplitude 60 stays
        // between 68 and 188.
        for (int i = 0; i < samples; i++) b.put((byte) (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return wav;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
