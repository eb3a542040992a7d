/*
 * Each request runs on a cached thread pool, so the endless /stream handler holds one thread per
 * listener while the other routes still answer. The stream handler raises the open-listener count,
 * keeps the peak as the largest count seen, and adds each client address to a set guarded by its
 * own lock. The status handler reads all three with the fixed bitrate, limit and song title. The
 * constructor binds the port; start begins serving, and stop(0) closes at once.
 */
package com.mivorio.dev872461.app1019693.sample;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet radio and podcast hosts that the sample playlists name: a small HTTP
 * server on the loopback address that serves the files in stubs/sample-audio under /audio/, a
 * podcast feed of its episodes at /feed.xml, a live stream that loops a sample file at /stream,
 * and the stream's Shoutcast-style status page at /7.html with its real listener counts.
 * The sample playlists point at PORT; run it with {@code java ... SampleAudioServer [port]}.
 */
public final class SampleAudioServer {
    /** The port the sample playlists in res/values/arrays.xml name. */
    public static final int PORT = 18765;

    private static final String SONG_TITLE = "Sample Tone";
    private static final int BITRATE_KBPS = 64;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File audioFolder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();

    private SampleAudioServer(int port, File audioFolder) throws IOException {
        this.audioFolder = audioFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    /** Starts a server on the port, 0 for any free one, serving stubs/sample-audio. */
    public static SampleAudioServer start(int port) throws IOException {
        SampleAudioServer sample = new SampleAudioServer(port, new File("stubs/sample-audio"));
        sample.server.start();
        return sample;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(audioFolder, exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (!file.isFile() || !file.getParentFile().equals(audioFolder)) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, HttpURLConnection.HTTP_OK, "audio/ogg", Files.readAllBytes(file.toPath()));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        StringBuilder items = new StringBuilder();
        File[] episodes = audioFolder.listFiles((folder, name) -> name.startsWith("episode-"));
        java.util.Arrays.sort(episodes);
        for (File episode : episodes) {
            String name = episode.getName().replace(".ogg", "");
            items.append("<item><title>Episode ").append(name.substring("episode-".length()))
                    .append("</title><description>Episode ").append(name.substring("episode-".length()))
                    .append(" of the sample podcast.</description><enclosure url=\"")
                    .append(url("/audio/" + episode.getName())).append("\" length=\"")
                    .append(episode.length()).append("\" type=\"audio/ogg\"/></item>");
        }
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Sample Podcast</title><description>Episodes served by the sample audio server.</description>"
                + items + "</channel></rss>";
        send(exchange, HttpURLConnection.HTTP_OK, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
    }

    /** Loops the sample tone until the listener hangs up. */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(audioFolder, "tone.ogg").toPath());
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", "Sample Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException hungUp) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** Current listeners, stream up, peak, maximum, unique listeners, bitrate and song title. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        String status = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + unique
                + "," + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
        send(exchange, HttpURLConnection.HTTP_OK, "text/html", status.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SampleAudioServer sample = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Sample audio server on " + sample.url("/"));
    }
}
