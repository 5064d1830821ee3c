/*
 * Stand-in for the podcast and radio hosts that the shipped playlists name and that cannot be
 * had here. It serves the audio files of one folder, an RSS 2.0 podcast feed listing them, a live
 * stream that loops them, and that stream's Shoutcast-style status page, all from its own state.
 * It needs only the JDK and listens on localhost only:
 *
 *   java stubs/MediaServer.java [port] [folder]      (defaults: 8765, stubs/media)
 *
 *   GET /files/<name>  the file's bytes; 404 for a file the folder does not have
 *   GET /feed.xml      one <item> per file, with title, description and enclosure
 *   GET /stream        the folder's files, looped at their own byte rate until the client leaves
 *   GET /7.html        CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *                      BITRATE,SONGTITLE of that stream
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MediaServer {

    /** The most /stream clients served at once; one more is turned away with 503. */
    private static final int MAX_LISTENERS = 32;

    /** Bytes per second assumed for a file whose rate cannot be read from a WAV header. */
    private static final int DEFAULT_BYTE_RATE = 16000;

    private final File folder;
    private final int port;

    /** Open /stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /** Index in the listing of the file being sent on /stream: the stream's current song. */
    private volatile int songIndex;

    MediaServer(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer media = new MediaServer(folder, port);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", media::serveFile);
        server.createContext("/feed.xml", media::serveFeed);
        server.createContext("/stream", media::serveStream);
        server.createContext("/7.html", media::serveStatus);
        // Each /stream client holds its thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer serving " + folder + " on http://localhost:" + port + "/");
    }

    /** The folder's regular files, sorted by name. */
    private File[] files() {
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Bytes per second from a WAV header (offset 28), else DEFAULT_BYTE_RATE. */
    private static int byteRate(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[32];
            in.readFully(header);
            if (new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    && new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                int rate = (header[28] & 0xff) | (header[29] & 0xff) << 8
                        | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
                if (rate > 0) return rate;
            }
        } catch (IOException e) {
            // too short for a header
        }
        return DEFAULT_BYTE_RATE;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (File file : files()) {
            if (file.getName().equals(name)) {
                send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No file " + name + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String base = "http://localhost:" + port + "/files/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>MediaServer podcast</title>\n<link>http://localhost:").append(port).append("/</link>\n")
                .append("<description>The files of ").append(xml(folder.getName())).append("</description>\n");
        for (File file : files()) {
            String url = base + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            rss.append("<item>\n<title>").append(xml(title(file))).append("</title>\n")
                    .append("<description>").append(xml(file.getName())).append(", ")
                    .append(file.length() / byteRate(file)).append(" s</description>\n")
                    .append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(file)).append("\"/>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A Shoutcast-style host answers a listener with an ICY 200 OK status line and icy- headers
     * such as icy-name and icy-br, and sends in-band title metadata when the client asks with
     * Icy-MetaData: 1; this server sends a plain HTTP 200 with only Content-Type and never sends
     * metadata.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        File[] files = files();
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (files.length == 0 || currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Stream unavailable\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listeners.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(files[0]));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // From the current song on, each file is sent whole, paced at its own byte rate in tenths of a second.
            for (int i = songIndex % files.length; ; i = (i + 1) % files.length) {
                songIndex = i;
                byte[] bytes = Files.readAllBytes(files[i].toPath());
                int chunk = Math.max(1, byteRate(files[i]) / 10);
                for (int at = 0; at < bytes.length; at += chunk) {
                    out.write(bytes, at, Math.min(chunk, bytes.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
                files = files();
                if (files.length == 0) break;
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (this) {
                currentListeners--;
                listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    /**
     * A Shoutcast-style host fills BITRATE and SONGTITLE from what its source encoder declares;
     * here they come from the current file, its byte rate times 8 over 1000 (8000 bytes per second
     * gives 64) and its name without the extension.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        File[] files = files();
        File song = files.length > 0 ? files[songIndex % files.length] : null;
        String status;
        synchronized (this) {
            status = currentListeners + "," + (song != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + listeners.size() + "," + (song != null ? byteRate(song) * 8 / 1000 : 0)
                    + "," + (song != null ? xml(title(song)) : "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
