/*
 * Stand-in for the remote servers that the playlists name: a
 * small HTTP server on this machine's loopback address. It serves the audio files it holds, a
 * podcast feed listing those files, a live stream that plays them, and that stream's status page
 * (the SHOUTcast /7.html form), computed from its own state. It holds no canned answers.
 */
package standin;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class StandInServer {
    /** The port that the playlists' remote tracks name. */
    public static final int PORT = 8765;

    private final HttpServer http;
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    /**
     * maxListeners and bitrate keep these fixed values and are only reported, while a SHOUTcast
     * server reports its configured limit and the bitrate of the stream it carries.
     */
    private int maxListeners = 32;
    private int bitrate = 128;
    private boolean online = true;
    private CountDownLatch held;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/files/", this::serveFile);
        http.createContext("/feed.xml", this::serveFeed);
        http.createContext("/stream", this::serveStream);
        http.createContext("/7.html", this::serveStatus);
        http.start();
    }

    /** Starts a server on the given port of the loopback address; 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address of a path on this server, such as "/files/a.wav". */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    /** Holds every file of a folder, such as the app's audio assets, under its own name. */
    public void putFiles(File folder) throws IOException {
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) {
            putFile(name, Files.readAllBytes(new File(folder, name).toPath()));
        }
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    private synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** From now on a file is sent up to its middle, and the rest only after release(). */
    public synchronized void hold() {
        held = new CountDownLatch(1);
    }

    public synchronized void release() {
        held.countDown();
        held = null;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] data = file(name);
        if (data == null) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            CountDownLatch gate;
            synchronized (this) {
                gate = held;
            }
            if (gate == null) {
                send(exchange, HttpURLConnection.HTTP_OK, mimeType(name), data);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", mimeType(name));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, 0, data.length / 2);
                out.flush();
                gate.await();
                out.write(data, data.length / 2, data.length - data.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** An RSS feed with one item, and its enclosure, for each file the server holds. */
    private void serveFeed(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Stand-in podcast</title>\n");
        List<String> names;
        synchronized (this) {
            names = new ArrayList<String>(files.keySet());
        }
        for (String name : names) {
            xml.append("<item><title>").append(name).append("</title><description>Episode ").append(name)
                    .append("</description><enclosure url=\"").append(url("/files/" + name))
                    .append("\" length=\"").append(file(name).length).append("\" type=\"").append(mimeType(name))
                    .append("\"/></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(exchange, HttpURLConnection.HTTP_OK, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The live stream: the first file the server holds, counted as one listener while it is sent. */
    private void serveStream(HttpExchange exchange) throws IOException {
        String song;
        byte[] data;
        synchronized (this) {
            if (!online || files.isEmpty()) {
                song = null;
                data = null;
            } else {
                song = files.keySet().iterator().next();
                data = files.get(song);
                // No listener is turned away when currentListeners reaches maxListeners, unlike a
                // SHOUTcast server, which refuses listeners past its limit.
                currentListeners++;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if (data == null) {
            send(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "text/plain", "stream offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // The whole file goes out once, with a fixed length, and the response then ends,
            // whereas a SHOUTcast live stream keeps sending with no length given.
            send(exchange, HttpURLConnection.HTTP_OK, mimeType(song), data);
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /**
     * The stream's status page: current listeners, stream status, peak listeners, max listeners,
     * unique listeners, bitrate and the current song, comma separated in the page's body.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            String song = online && !files.isEmpty() ? files.keySet().iterator().next() : "";
            body = currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + bitrate + "," + song;
        }
        send(exchange, HttpURLConnection.HTTP_OK, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String mimeType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
