// Stand-in for the game's file servers: game-data parts, update feed and APK, event and gift feeds,
// content, creator and scout movies.
package net.torbetec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's file hosts: downloads.example (game-data parts under /game-data/, the
 * update feed /latest.json and APK /android/app.apk, scout movies under /creator/assets/),
 * dl.event-feed.example (events and gifts feeds), dl.content.example (content feed and images),
 * dl.offline-server.example, saves.offline-server.example and dl.creator-mirror.example (creator
 * feed, records and art).
 *
 * <p>It serves the files it is given (by host and path, query included; a large one as a length and
 * a generator whose bytes are made as they are sent, never held whole) with GET and HEAD, an
 * ETag from the bytes' SHA-256 (of a generated file: from its generator) with If-None-Match
 * (304), single byte ranges (206 with Content-Range, 416 past the end), and 404 for a file it
 * does not hold. {@link #cut} makes the next reply of a file stop after some bytes, the way a
 * dropped connection does.
 */
public final class StandInFiles implements HttpHandler {
    public static final List<String> HOSTS = Arrays.asList("downloads.example", "dl.event-feed.example",
            "dl.content.example", "dl.offline-server.example", "saves.offline-server.example",
            "dl.creator-mirror.example", "files.example");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,18})-([0-9]{0,18})");

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> cuts = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final Map<String, Generated> generated = new ConcurrentHashMap<>();

    public void put(String host, String path, byte[] bytes) { files.put(host + path, bytes.clone()); }

    /** A file of length bytes whose byte at each offset is bytes.applyAsInt(offset), made as it is sent. */
    public void put(String host, String path, long length, LongToIntFunction bytes) { generated.put(host + path, new Generated(length, bytes)); }

    public void remove(String host, String path) { files.remove(host + path); generated.remove(host + path); }

    public byte[] get(String host, String path) {
        byte[] data = files.get(host + path);
        return data == null ? null : data.clone();
    }

    /** The next reply of this file ends (connection closed) after the given number of body bytes. */
    public void cut(String host, String path, long afterBytes) { cuts.put(host + path, afterBytes); }

    /** How many requests reached this file (also while absent). */
    public int requests(String host, String path) {
        AtomicInteger count = counts.get(host + path);
        return count == null ? 0 : count.get();
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
        String query = exchange.getRequestURI().getRawQuery();
        String key = host + exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            StandInServers.send(exchange, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = files.get(key);
        Generated made = data == null ? generated.get(key) : null;
        if (data == null && made == null) {
            StandInServers.send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = made == null ? data.length : made.length();
        String etag = "\"" + (made == null ? sha256(data).substring(0, 32) : "generated-" + Integer.toHexString(System.identityHashCode(made))) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String match = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (match != null) for (String tag : match.split(",")) {
            if (tag.trim().equals(etag) || tag.trim().equals("*")) {
                StandInServers.send(exchange, 304, null, new byte[0]);
                return;
            }
        }
        long start = 0, end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start >= size || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    StandInServers.send(exchange, 416, "text/plain", "Range not satisfiable\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type(key));
        long length = end - start + 1;
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        Long cut = cuts.remove(key);
        if (cut != null) exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, length);
        OutputStream output = exchange.getResponseBody();
        if (cut != null) {
            // Part of the body, then the connection drops.
            write(output, data, made, start, Math.min(length, cut));
            output.flush();
            throw new IOException("Reply cut after " + cut + " bytes");
        }
        try (OutputStream body = output) { write(body, data, made, start, length); }
    }

    private record Generated(long length, LongToIntFunction bytes) { }

    /** Writes count bytes from start: of data, or made 64 KB at a time. */
    private static void write(OutputStream output, byte[] data, Generated made, long start, long count) throws IOException {
        if (made == null) { output.write(data, (int) start, (int) count); return; }
        byte[] block = new byte[65536];
        for (long done = 0; done < count; ) {
            int n = (int) Math.min(block.length, count - done);
            for (int i = 0; i < n; i++) block[i] = (byte) made.bytes().applyAsInt(start + done + i);
            output.write(block, 0, n);
            done += n;
        }
    }

    static String type(String key) {
        String path = key.replaceFirst("\\?.*$", "");
        if (path.endsWith(".json") || key.contains("/public/")) return "application/json";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
