/* Stand-in for the radio stream server that the screens' track lists name, run on this
   machine (localhost). It serves the audio files of its files/ folder as they are (tags
   included), streams song.wav over and over as a live stream (/stream), lists that stream in
   /radio.pls and /radio.m3u, and answers the stream's status page (/7.html) from its own count
   of listeners. Start it with: java stubs/radio/StreamServer.java [port] [folder] */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    static final String STREAM_FILE = "song.wav";
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else if (path.equals("/radio.pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base
                        + "/stream\nTitle1=" + title() + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/radio.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title() + "\n" + base + "/stream\n");
            } else if (path.equals("/")) {
                StringBuilder page = new StringBuilder("<html><body>");
                for (String name : folder.list()) {
                    page.append("<a href=\"/").append(name).append("\">").append(name).append("</a><br>");
                }
                send(exchange, 200, "text/html", page.append("</body></html>").toString());
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
                } else {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "audio/wav");
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String title() {
        return STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
    }

    /* current,status,peak,max,unique,bitrate,song title */
    synchronized String status() {
        // The second field is always 1 and the title is always the stream file's name without its
        // extension, whatever is playing, while a real status page reports whether a source is
        // feeding the stream and the song now playing.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                + "," + bitrate() + "," + title();
    }

    /* kbit/s of the streamed file: its byte rate, read from the WAV header. */
    private int bitrate() {
        try {
            byte[] header = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            return byteRate * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    /* Sends the file again and again at its own pace until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        int chunk = Math.max(1, bitrate() * 1000 / 8 / 10);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":"
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", title());
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int offset = 0; running; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/radio/files");
        new StreamServer(port, folder).start();
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + folder);
    }
}
