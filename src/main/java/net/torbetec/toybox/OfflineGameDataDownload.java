package net.torbetec.toybox;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Ranged GET of one game-data part from the game-data server, the way OfflineUpdateSpec fetches
 * the APK: redirects followed by hand and only to the same address, an exact Content-Range on
 * resume, an unencoded body. The part's hash is checked by the caller (OfflineDownloadCache).
 */
public final class OfflineGameDataDownload {
    public interface Cancel { boolean requested(); }

    public interface Connections { HttpURLConnection open(URL url) throws IOException; }

    /** A part source that cannot be used as it is. */
    public static final class InvalidDownload extends Exception {
        public InvalidDownload(String message) { super(message); }
    }

    public static final String ORIGIN = "https://downloads.example";
    public static final String PARTS = ORIGIN + "/game-data/";

    private OfflineGameDataDownload() {
    }

    /** Opens the body of partName from offset to its end, which is partBytes - offset bytes. */
    static InputStream openPart(String partName, long partBytes, long offset, Cancel cancel,
            Connections connections) throws IOException {
        if (!partName.matches("[A-Za-z0-9][A-Za-z0-9._-]+") || partName.contains("..")
                || offset < 0 || offset >= partBytes) throw new IOException("Invalid game-data part request");
        final String address = PARTS + partName;
        URL u = new URL(address);
        // Hops 0 to 5 allow up to six requests, that is five redirects.
        for (int hop = 0; hop <= 5; hop++) {
            if (cancel.requested()) throw new IOException("Download paused");
            if (!allowed(u, address)) throw new IOException("Download redirect left the game-data host");
            final HttpURLConnection c = connections.open(u);
            try {
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000);
                c.setReadTimeout(20000); c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("User-Agent", "Forge-Data/1");
                c.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = c.getHeaderField("Location");
                    if (location == null) throw new IOException("Incomplete download redirect");
                    u = new URL(u, location); c.disconnect(); continue;
                }
                if ((offset > 0 && code != 206) || (offset == 0 && code != 200))
                    throw new IOException("Game data unavailable (HTTP " + code + ")");
                // For offset 1000 of a 5000-byte part the header must read "bytes 1000-4999/5000".
                if (offset > 0 && !String.format(Locale.ROOT, "bytes %d-%d/%d", offset, partBytes - 1, partBytes)
                        .equals(c.getHeaderField("Content-Range"))) throw new IOException("Game-data part changed on the server");
                long length = c.getContentLengthLong();
                if (length >= 0 && length != partBytes - offset) throw new IOException("Game-data part changed on the server");
                String type = c.getContentType(), encoding = c.getHeaderField("Content-Encoding");
                if (type != null && (type.toLowerCase(Locale.ROOT).contains("text/")
                        || type.toLowerCase(Locale.ROOT).contains("json")))
                    throw new IOException("The download server returned a page instead of game data");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Unexpected game-data encoding");
                return new FilterInputStream(c.getInputStream()) {
                    @Override public void close() throws IOException {
                        try { super.close(); } finally { c.disconnect(); }
                    }
                };
            } catch (IOException failure) {
                c.disconnect(); throw failure;
            }
        }
        throw new IOException("Too many download redirects");
    }

    static boolean allowed(URL url, String address) {
        return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443) && url.getRef() == null
                && url.toString().equals(address);
    }
}
