/*
 * Keeps a directory of movie files named by their SHA-256 digest and hands out one only after its
 * length, digest and the injected Check all pass. A usable file already on disk is reused;
 * otherwise Fetch streams the bytes into a temporary file, which is verified and then atomically
 * renamed over the final name. An in-memory map remembers files verified in this process, so later
 * ensure calls skip rehashing. prune deletes movies outside a wanted set along with stray
 * temporary files, and both public methods lock the instance so they never interleave.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineScoutMovieCache {

    public interface Fetch {
        InputStream open(String sha256, int size) throws IOException;
    }

    public interface Check {
        void check(File path, JSONObject descriptor) throws IOException, JSONException;
    }

    private final File root;
    private final Fetch fetch;
    private final Check check;
    /**
     * Digest to file, filled only after digest and Check succeed; a hit is still rejected if the
     * file vanished or its length changed.
     */
    private final Map<String, File> verified = new HashMap<>();

    public OfflineScoutMovieCache(File root, Fetch fetch, Check check) throws IOException {
        this.root = root.getAbsoluteFile();
        // Rejects a root whose absolute and canonical forms differ, such as one reached through a
        // symlink or a ".." segment, before creating it.
        if (!this.root.getCanonicalFile().equals(this.root)
                || (!this.root.isDirectory() && !this.root.mkdirs())) {
            throw new IOException("Scout movie cache directory");
        }
        this.fetch = fetch;
        this.check = check;
    }

    /**
     * Any failure, including a missing JSON key, leaves through rethrow unchanged, so checked
     * IOException and JSONException reach callers even though none are declared.
     */
    public synchronized File ensure(JSONObject descriptor) {
        try {
            String sha256 = descriptor.getString("sha256");
            int bytes = descriptor.getInt("bytes");
            // Sizes outside 32 bytes to 32 MiB (33,554,432 bytes) are refused before any reading
            // or fetching.
            if (bytes < 32 || bytes > 32 * 1024 * 1024) {
                throw new IOException("Scout movie size");
            }
            // Validating the digest here means a malformed value never reaches the path or the
            // map.
            File movie = file(sha256);
            File cached = verified.get(sha256);
            if (cached != null && cached.isFile() && cached.length() == bytes) return cached;
            // Any failure in this block, or a digest mismatch, falls through to a fresh fetch that
            // overwrites the bad file.
            if (movie.isFile() && movie.length() == bytes) {
                try {
                    String existing;
                    try (InputStream in = new FileInputStream(movie)) {
                        // With a null output copy only hashes, and it throws if the file holds
                        // more or fewer bytes than expected.
                        existing = copy(in, null, bytes);
                    }
                    if (sha256.equals(existing)) {
                        check.check(movie, descriptor);
                        verified.put(sha256, movie);
                        return movie;
                    }
                } catch (Exception e) {
                    // Replace an unreadable or otherwise malformed cache entry.
                }
            }

            // A random name in the same directory keeps the later rename on one filesystem, and it
            // matches prune's temporary pattern.
            File tmp = new File(root, "movie-" + UUID.randomUUID() + ".tmp");
            try {
                String actual;
                try (InputStream in = fetch.open(sha256, bytes);
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    actual = copy(in, out, bytes);
                    // Flushes the data to disk before the rename, so the final name never points
                    // at unwritten content.
                    out.getFD().sync();
                }
                if (!sha256.equals(actual)) throw new IOException("Scout movie digest mismatch");
                check.check(tmp, descriptor);
                // Readers see either the previous file or the complete verified one, never a
                // partial write.
                Files.move(tmp.toPath(), movie.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                verified.put(sha256, movie);
                return movie;
            } finally {
                // After a successful move the temporary path no longer exists, so this only cleans
                // up failed attempts.
                Files.deleteIfExists(tmp.toPath());
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public synchronized void prune(Set<String> wanted) throws IOException {
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            // Skips symlinks, directories and anything else that is not a plain file at its
            // canonical path.
            if (!child.getCanonicalFile().equals(child) || !child.isFile()) continue;
            // For example "<64 hex>.mp4" is deleted when its digest is absent from wanted, and
            // every "movie-<uuid>.tmp" is deleted.
            if ((name.matches("[a-f0-9]{64}\\.mp4") && !wanted.contains(name.substring(0, 64)))
                    || name.matches("movie-[a-f0-9-]+\\.tmp")) {
                Files.deleteIfExists(child.toPath());
            }
        }
    }

    private File file(String sha256) throws IOException {
        if (!sha256.matches("[a-f0-9]{64}")) throw new IOException("Scout movie digest");
        File file = new File(root, sha256 + ".mp4");
        // Guards against the final path resolving elsewhere, for example through a symlink planted
        // under that name.
        if (!file.getCanonicalFile().equals(file)) throw new IOException("Scout movie cache path");
        return file;
    }

    private static String copy(InputStream in, OutputStream out, int maximum)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        for (int read; (read = in.read(buffer)) != -1;) {
            // Comparing against maximum - total avoids overflow; with maximum 100, total 90 and
            // read 16 it throws before writing anything.
            if (read > maximum - total) throw new IOException("Scout movie size limit");
            if (out != null) out.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            total += read;
        }
        // A stream that ends early is rejected even when its partial bytes would hash correctly.
        if (total != maximum) throw new IOException("Scout movie truncated");
        StringBuilder result = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters, the same form the digest pattern
        // and the descriptor use.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates untouched; the
        // return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
