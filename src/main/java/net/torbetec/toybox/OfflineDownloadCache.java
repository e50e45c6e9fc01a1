/*
 * Keeps the parts of one large archive in a cache directory and serves each part as a stream that
 * resumes where its local file stops. The constructor names the directory after the spec's archive
 * SHA-256 and checks that it stays inside the given cache directory. part() makes the same check
 * for each part file. open builds one source per part, in spec order, and hands them with the spec
 * to OfflineGameDataParts. Each source calls cachedPart when opened, which replays the cached
 * prefix from disk, fetches the rest over HTTP from that offset while writing it to the file, and
 * checks the part's SHA-256 at its end.
 */
package net.torbetec.toybox;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resumable download cache for the full game data set. */
public final class OfflineDownloadCache {
    /**
     * Cache directory named from the archive hash; every part file sits directly under it.
     */
    private final File root;
    /**
     * Download description with archiveBytes, archiveSha256 and a parts array whose entries hold
     * name, bytes and sha256; it is read again on each call.
     */
    final JSONObject spec;

    /**
     * Built-in spec of three parts whose declared sizes add up to archiveBytes: 1600000000 +
     * 1600000000 + 1348340390 = 4548340390.
     */
    public OfflineDownloadCache(File cacheDir) throws JSONException {
        this(cacheDir, new JSONObject("{\"schema\":1,\"id\":\"saoub-original-cache-v1-parts\",\"archive\":\"SAOUB-FORGE-game-data-v1.zip\",\"archiveBytes\":4548340390,\"archiveSha256\":\"b80ee511c8adbe6def76f682ac8e877aa95c8a969500089ad079cc5052c626f3\",\"contentManifestSha256\":\"39bd83c292fcf79952896c9dbe87d43ef9f345db3b207b78cf7735b2899357b0\",\"parts\":[{\"name\":\"SAOUB-FORGE-game-data-v1.zip.001\",\"bytes\":1600000000,\"sha256\":\"606c6c358724d8a6ba2d329a22b01c6e9a35936acffa5f6fd208b3181b9b2a35\"},{\"name\":\"SAOUB-FORGE-game-data-v1.zip.002\",\"bytes\":1600000000,\"sha256\":\"c47f911952e50a55ee9ca8a7a4eb6b92c84d958f0f7df479035ae054badea538\"},{\"name\":\"SAOUB-FORGE-game-data-v1.zip.003\",\"bytes\":1348340390,\"sha256\":\"cf4903c826aab5bd03bb0291c11256a63082d5819d380ef9e657e2ad6376bf65\"}]}"));
    }

    /**
     * Declares no checked exceptions, yet IOException and JSONException still leave it unwrapped
     * through sneakyThrow.
     */
    OfflineDownloadCache(File cacheDir, JSONObject downloadSpec) {
        try {
            spec = downloadSpec;
            String id = spec.getString("archiveSha256");
            // Only 64 lowercase hex digits pass, so the id cannot put path separators into the
            // directory name.
            if (!id.matches("[0-9a-f]{64}")) throw new IOException("Invalid cache identity");
            root = new File(cacheDir, "forge-download-" + id);
            // Compares the canonical path with the expected child of the canonical cache
            // directory, so a root that resolves elsewhere is refused.
            if (!root.getCanonicalFile().equals(new File(cacheDir.getCanonicalFile(), root.getName()))) {
                throw new IOException("Unsafe download cache");
            }
            // An existing directory is reused, which keeps earlier partial downloads available for
            // resuming.
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("Cannot create download cache");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Each part file counts at most its declared size, so an oversized leftover adds only the
     * declared bytes, and a missing file adds 0.
     */
    public long cachedBytes() throws IOException, JSONException {
        long total = 0;
        JSONArray parts = spec.getJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            total += Math.min(part(part).length(), part.getLong("bytes"));
        }
        return total;
    }

    public long remainingBytes() {
        try {
            // Clamped at 0, so an over-full cache reports nothing remaining rather than a negative
            // count.
            return Math.max(0, spec.getLong("archiveBytes") - cachedBytes());
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Stops with an IOException at the first existing part file that cannot be deleted, leaving
     * any later parts in place.
     */
    public void clear() {
        try {
            JSONArray parts = spec.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                File part = part(parts.getJSONObject(i));
                if (part.exists() && !part.delete()) throw new IOException("Cannot clear cached download");
            }
            // Runs after the part files are gone; File.delete removes a directory only when it is
            // empty.
            root.delete();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Default entry point, where each connection comes from URL.openConnection cast to
     * HttpURLConnection.
     */
    public InputStream open(OfflineGameDataDownload.Cancel cancel,
                            Progress progress) {
        return open(cancel, progress,
                new OfflineGameDataDownload.Connections() {
                    @Override
                    public HttpURLConnection open(URL url) throws IOException {
                        return (HttpURLConnection) url.openConnection();
                    }
                });
    }

    /**
     * Reads nothing from disk or network; each part's work waits until its source is opened, and
     * the LinkedHashMap keeps the spec's part order.
     */
    InputStream open(OfflineGameDataDownload.Cancel cancel,
                     Progress progress,
                     OfflineGameDataDownload.Connections connections) {
        try {
            Map<String, OfflineGameDataParts.Source> sources = new LinkedHashMap<>();
            JSONArray parts = spec.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.getJSONObject(i);
                // Resolved now, so a bad part name fails open before any download starts.
                File local = part(part);
                String name = part.getString("name");
                long bytes = part.getLong("bytes");
                String sha = part.getString("sha256");
                sources.put(name, new OfflineGameDataParts.Source() {
                    @Override
                    public InputStream open() {
                        try {
                            // IOExceptions pass unchanged, other checked errors such as
                            // NoSuchAlgorithmException or JSONException become "Cannot resume
                            // data", and either is rethrown unchecked because this override
                            // declares no exceptions.
                            try {
                                return cachedPart(local, name, bytes, sha, cancel, progress, connections);
                            } catch (IOException error) {
                                throw error;
                            } catch (Exception error) {
                                throw new IOException("Cannot resume data", error);
                            }
                        } catch (Throwable error) {
                            throw sneakyThrow(error);
                        }
                    }
                });
            }
            // Forwards the same cancel flag that each part reader checks.
            return new OfflineGameDataParts(sources, spec, new OfflineGameDataParts.Cancel() {
                @Override
                public boolean requested() {
                    return cancel.requested();
                }
            });
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A name must start with a letter or digit, have at least two characters, and use only
     * letters, digits, dot, underscore or hyphen; ".." is refused separately, for example in
     * "a..b".
     */
    private File part(JSONObject part) throws IOException, JSONException {
        String name = part.getString("name");
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]+") || name.contains("..")) {
            throw new IOException("Invalid part name");
        }
        File local = new File(root, name);
        // Same canonical check as for root, refusing a part file that resolves outside the
        // directory.
        if (!local.getCanonicalFile().equals(new File(root.getCanonicalFile(), name))) {
            throw new IOException("Unsafe cached part");
        }
        return local;
    }

    /**
     * All bytes, from disk or network, pass through one SHA-256 digest that is checked once
     * position reaches bytes.
     */
    final InputStream cachedPart(final File local, final String name, final long bytes,
                                 final String sha, final OfflineGameDataDownload.Cancel cancel,
                                 final Progress progress,
                                 final OfflineGameDataDownload.Connections connections)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // A file longer than the declared size cannot be a valid prefix, so it is deleted and the
        // part restarts from zero.
        if (local.length() > bytes && !local.delete()) {
            throw new IOException("Invalid cached part size");
        }
        // Snapshot taken before this part reads anything; progress adds only newly downloaded
        // bytes to it.
        final long completed = cachedBytes();
        // Mode "rw" creates a missing file, which then gives a cached prefix of 0.
        final RandomAccessFile file = new RandomAccessFile(local, "rw");
        // Example: declared 1600000000 with 500000000 on disk, so the first 500000000 bytes come
        // from the file and the network request starts at offset 500000000.
        final long cachedPrefix = file.length();
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return new InputStream() {
            // Opened only on the first read past the cached prefix, so a fully cached part makes
            // no connection.
            InputStream network;
            // Bytes delivered so far, which is also the file write offset and the start of the
            // network range.
            long position;
            // Set once the digest matched, so later reads at the end just return -1; digest()
            // resets the MessageDigest and cannot be repeated.
            boolean verified;
            boolean closed;

            // Runs before every read, so a pause request surfaces as IOException on the next read
            // while close still works.
            private void check() throws IOException {
                if (closed) throw new IOException("Download is closed");
                if (cancel.requested()) throw new IOException("Download paused");
            }

            @Override
            public int read() throws IOException {
                // Routes through the bulk read so hashing, caching and progress happen in one
                // place.
                byte[] one = new byte[1];
                int got = read(one, 0, 1);
                return got < 0 ? -1 : (one[0] & 0xff);
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (buffer == null) throw new NullPointerException();
                if (offset < 0 || length < 0 || length > buffer.length - offset) {
                    throw new IndexOutOfBoundsException();
                }
                check();
                // Checked after check(), so a zero-length read still fails when closed or paused.
                if (length == 0) return 0;
                int got;
                // Reached only after exactly bytes bytes, because each read is capped at bytes -
                // position.
                if (position == bytes) {
                    if (!verified) {
                        // One more byte from the server means the response was longer than the
                        // declared part, and the part fails.
                        if (network != null && network.read() != -1) {
                            throw new IOException("Extra download data");
                        }
                        // Lowercase hex, matching the format the spec's sha256 values must have.
                        StringBuilder actual = new StringBuilder();
                        for (byte value : digest.digest()) {
                            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                        }
                        if (!actual.toString().equals(sha)) {
                            // A mismatch empties the file so the next resume downloads the whole
                            // part instead of reusing bad bytes.
                            file.setLength(0);
                            file.getFD().sync();
                            throw new IOException("Damaged cached part removed: " + name
                                    + ". Resume to download this part again.");
                        }
                        // Synced before success is recorded, so the verified bytes are on disk.
                        file.getFD().sync();
                        verified = true;
                    }
                    return -1;
                }
                if (position < cachedPrefix) {
                    // The file pointer starts at 0 and moves forward sequentially while position <
                    // cachedPrefix, so no seek is needed here.
                    got = file.read(buffer, offset, (int) Math.min(length, cachedPrefix - position));
                } else {
                    if (network == null) {
                        // Opened at the current position, which is cachedPrefix the first time, so
                        // only the missing tail is requested.
                        network = OfflineGameDataDownload.openPart(name, bytes, position, cancel, connections);
                    }
                    // Capped at the bytes left, so the network never writes more than the part
                    // into the caller's buffer.
                    got = network.read(buffer, offset, (int) Math.min(length, bytes - position));
                    if (got > 0) {
                        // Writes at the part offset, so the file grows from the end of the cached
                        // prefix.
                        file.seek(position);
                        file.write(buffer, offset, got);
                    }
                }
                // A source that ends before the declared size raises an error instead of end of
                // stream, and the bytes written so far stay in the file.
                if (got <= 0) throw new EOFException("Incomplete cached download");
                position += got;
                // Hashes prefix and new bytes in order, so a resumed part is checked as a whole.
                digest.update(buffer, offset, got);
                if (progress != null) {
                    try {
                        // Example: completed is 2100000000, and after 100000 new bytes it reports
                        // 2100100000 of archiveBytes; replayed prefix bytes clamp to 0 and add
                        // nothing.
                        progress.update(completed + Math.max(0, position - cachedPrefix),
                                spec.getLong("archiveBytes"));
                    } catch (Exception error) {
                        // Any other callback failure is wrapped so it fits read's signature.
                        if (error instanceof IOException) throw (IOException) error;
                        throw new IOException(error);
                    }
                }
                return got;
            }

            @Override
            public void close() throws IOException {
                // A second close does nothing.
                if (closed) return;
                closed = true;
                try {
                    // Nested finally blocks make sure the file is synced and closed even when
                    // closing the network stream throws.
                    if (network != null) network.close();
                } finally {
                    try {
                        file.getFD().sync();
                    } finally {
                        file.close();
                    }
                }
            }
        };
    }

    /** Rethrows any exception, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // Returning RuntimeException lets callers write throw sneakyThrow(e), so the compiler
        // treats that path as ending.
        throw (T) error;
    }

    /**
     * Receives the cached byte count and the archive total after each read that returns data.
     */
    public interface Progress {
        void update(long cachedBytes, long totalBytes);
    }
}
