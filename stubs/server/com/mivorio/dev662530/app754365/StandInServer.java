package com.mivorio.dev662530.app754365;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN (see README): a small local server for what the app would fetch from the network. It
 * serves, on localhost only, the files in stubs/media (downloadable tracks), a podcast feed made
 * from them, a live stream that loops them, and the stream's status page (SHOUTcast v1 style
 * "7.html": current listeners, status, peak, max, unique listeners, bitrate, song title) counted
 * from the stream's real connections.
 *
 * Tests start it with {@link #start()}; by hand: java stubs/server/com/mivorio/dev662530/app754365/StandInServer.java
 */
public final class StandInServer {

    /** The port the playlists' URLs name (http://localhost:8754/...). */
    public static final int PORT = 8754;
    public static final String BASE = "http://localhost:" + PORT;
    static final int BITRATE = 16;

    private static HttpServer server;
    private static final File MEDIA = new File("stubs/media");
    private static final Set<String> listenerHosts = new HashSet<String>();
    private static int listeners;
    private static int peakListeners;
    private static volatile String nowPlaying = "";

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on " + BASE + " (Ctrl-C stops it)");
    }

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static String[] tracks() {
        String[] names = MEDIA.list((dir, name) -> name.endsWith(".ogg"));
        Arrays.sort(names);
        return names;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else if (path.startsWith("/media/") && new File(MEDIA, path.substring(7)).isFile()) {
                send(exchange, 200, "audio/ogg", Files.readAllBytes(new File(MEDIA, path.substring(7)).toPath()));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in feed</title><description>Episodes served by the stand-in server</description>");
        for (String name : tracks()) {
            String title = name.substring(0, name.length() - 4);
            rss.append("<item><title>").append(title).append("</title><description>").append(title)
                    .append(" from the stand-in feed</description><enclosure url=\"").append(BASE).append("/media/").append(name)
                    .append("\" length=\"").append(new File(MEDIA, name).length()).append("\" type=\"audio/ogg\"/></item>");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** STATUS is 1: the stream's source (the looped tracks) is always on the air. */
    private static synchronized String statusPage() {
        // Max listeners is fixed at 32 here, whereas a SHOUTcast server reports its configured
        // limit.
        return "<html><body>" + listeners + ",1," + peakListeners + ",32," + listenerHosts.size()
                + "," + BITRATE + "," + nowPlaying + "</body></html>";
    }

    /** Loops the tracks (a second each) as one endless stream until the client goes away. */
    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (StandInServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerHosts.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Length 0 makes this a chunked HTTP/1.1 reply carrying only Content-Type and icy-br,
            // while a SHOUTcast v1 server answers with an ICY 200 OK status line and more icy-
            // headers.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                for (String name : tracks()) {
                    nowPlaying = name.substring(0, name.length() - 4);
                    out.write(Files.readAllBytes(new File(MEDIA, name).toPath()));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException clientGone) {
            // the listener closed the connection
        } finally {
            synchronized (StandInServer.class) {
                listeners--;
            }
        }
    }
}
