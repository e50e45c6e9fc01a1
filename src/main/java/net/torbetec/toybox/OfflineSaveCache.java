/*
 * Keeps one in-memory save state, keyed by canonical path and the SHA-256 of the file's bytes, so
 * a repeated read of an unchanged file skips parsing. read either returns a copy of the cached
 * state or parses the file through readCompact. committed refreshes the cache after a write, and
 * both paths wrap the state and its tables and forge branches with OfflineClaimLedger. Saves over
 * 8 MiB go through receipt compaction, and a .compact-v1 marker holding the file's digest lets a
 * later read skip the compaction scan. All cache fields are static and are touched only from
 * synchronized methods or the helpers they call.
 */
package net.torbetec.toybox;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

import org.json.JSONObject;

/** One-entry current-state cache keyed by canonical path and byte digest. */
final class OfflineSaveCache {
    private static String path;
    private static byte[] digest;
    /**
     * A soft reference lets the garbage collector drop the state under memory pressure; read then
     * sees null and parses again.
     */
    private static SoftReference<JSONObject> snapshot = new SoftReference<>(null);
    /** Token tied to the cached snapshot. */
    private static Object gameplayToken;
    /**
     * Resets key, state and token together, so an old digest can never match a new state.
     */
    static synchronized void clear() {
        path = null;
        digest = null;
        gameplayToken = null;
        snapshot.clear();
    }
    static synchronized void committed(File file, JSONObject state, byte[] bytes) {
        // Callers without a token get a fresh one that nobody else holds.
        committed(file, state, bytes, new Object());
    }
    /**
     * bytes is the 32-byte digest of the written file: read compares it with hash(file), and
     * rememberCompacted writes it as the marker that compactedDigest requires to be exactly 32
     * bytes.
     */
    static synchronized void committed(File file, JSONObject state,
            byte[] bytes, Object token) {
        clear();
        // Remember the digest of a large committed save so the next read can
        // skip the compaction scan, even when the state is too large to cache.
        if (file.length() > 8 * 1024 * 1024) rememberCompacted(file, bytes);
        // The cap is the smaller of 32 MiB and an eighth of the maximum heap; for example, a 128
        // MiB heap gives a 16 MiB cap.
        long limit = Math.min(32 * 1024 * 1024,
                Runtime.getRuntime().maxMemory() / 8);
        if (file.length() > limit) return;
        try {
            state = ownBranches(OfflineState.copyObject(state));
            path = file.getCanonicalPath();
            digest = bytes.clone();
            snapshot = new SoftReference<>(state);
            gameplayToken = token;
        } catch (Exception | OutOfMemoryError ignored) {
            // Caching is optional; on failure just drop the cache.
            clear();
        }
    }
    /**
     * The marker path is the save path plus .compact-v1. A missing file has length 0 and fails the
     * size check before any open.
     */
    private static byte[] compactedDigest(File save) {
        // Reads the 32-byte digest stored beside a large save, or null if it
        // is missing or malformed.
        File marker = new File(save + ".compact-v1");
        if (marker.length() != 32) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(marker))) {
            byte[] value = new byte[32];
            in.readFully(value);
            return value;
        } catch (IOException ignored) {
            return null;
        }
    }
    private static byte[] hash(File file) {
        try (InputStream in = new FileInputStream(file)) { return hash(in); }
        catch (java.io.IOException e) { throw sneakyThrow(e); }
    }
    /**
     * Hashes in 64 KiB chunks and rethrows checked exceptions unchecked through sneakyThrow.
     */
    private static byte[] hash(InputStream input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int n; (n = input.read(buffer)) != -1; )
                md.update(buffer, 0, n);
            return md.digest();
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Wraps the tables and forge branches and then the root with takeOwnership, skipping objects
     * that are already OfflineClaimLedger instances. A second call therefore changes nothing.
     */
    private static JSONObject ownBranches(JSONObject state) {
        try {
            for (String name : new String[] {"tables", "forge"}) {
                JSONObject branch = OfflineClaimLedger.inspect(state, name);
                if (branch != null && !(branch instanceof OfflineClaimLedger))
                    state.put(name, OfflineClaimLedger.takeOwnership(branch));
            }
            // The root is wrapped as well as its branches.
            return state instanceof OfflineClaimLedger
                    ? state
                    : OfflineClaimLedger.takeOwnership(state);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Files over the cap bypass the cache and also empty it. A hit needs a live state, the same
     * canonical path and an equal digest, so every hit still hashes the whole file.
     */
    static synchronized JSONObject read(File file) {
        long limit = Math.min(32 * 1024 * 1024,
                Runtime.getRuntime().maxMemory() / 8);
        if (file.length() > limit) {
            clear();
            return readCompact(file, null);
        }
        try {
            String current = file.getCanonicalPath();
            JSONObject previous = snapshot.get();
            if (previous != null && current.equals(path)
                    && java.util.Arrays.equals(digest, hash(file))) {
                return OfflineState.copyObject(previous);
            }
            clear();
            // Compute the cache key while the reader parses.
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("SHA-256");
            // One pass both parses the file and feeds md, giving the cache key without a second
            // read.
            JSONObject state = readCompact(file, md);
            JSONObject result = OfflineState.copyObject(state);
            path = current;
            digest = md.digest();
            snapshot = new SoftReference<>(state);
            // A fresh token means tokens handed out for the previous state no longer match this
            // one.
            gameplayToken = new Object();
            return result;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * For a large file with a marker equal to the file's hash, the scan and compaction are
     * skipped. Otherwise OfflineReceiptCompaction.scan builds a policy. The second digest is then
     * checked against the marker or the policy fingerprint, so a file that changed between the two
     * passes fails the load.
     */
    private static JSONObject readCompact(File file,
            java.security.MessageDigest sourceDigest) {
        boolean large = file.length() > 8 * 1024 * 1024;
        byte[] saved = large ? compactedDigest(file) : null;
        try (FileInputStream input = new FileInputStream(file)) {
            // A compaction marker is trusted only for the exact hash of the file.
            boolean reusePolicy = false;
            if (saved != null) {
                reusePolicy = java.util.Arrays.equals(saved, hash(input));
                // Rewinds the stream after hashing so the parse starts from the first byte.
                input.getChannel().position(0);
            }
            OfflineReceiptCompaction.Policy source = large && !reusePolicy
                    ? OfflineReceiptCompaction.scan(file) : null;
            if (sourceDigest == null)
                sourceDigest = java.security.MessageDigest.getInstance("SHA-256");
            java.security.MessageDigest policyDigest = large
                    ? java.security.MessageDigest.getInstance("SHA-256") : null;
            java.io.InputStream in = new java.security.DigestInputStream(input,
                    sourceDigest);
            if (policyDigest != null)
                in = new java.security.DigestInputStream(in, policyDigest);
            JSONObject root = OfflineJsonIO.read(in, source);
            if (policyDigest != null) {
                // When the marker is reused, source is null and the marker digest is the expected
                // value.
                byte[] first = reusePolicy ? saved : source.fingerprint;
                byte[] second = policyDigest.digest();
                if (!java.util.Arrays.equals(first, second))
                    throw new java.io.IOException("Save changed while loading; retry without overwriting it");
            }
            if (!reusePolicy)
                OfflineReceiptCompaction.apply(root, source != null);
            return ownBranches(root);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Writes the digest to a temporary file in the save's directory and renames it to the marker.
     * The finally block removes the temporary file when the rename did not happen.
     */
    private static void rememberCompacted(File file, byte[] data) {
        File temp = null;
        try {
            // A failed marker update only misses on the next open; the save
            // itself is left untouched.
            temp = File.createTempFile("forge-compact-", ".tmp",
                    file.getParentFile());
            try (OutputStream output = new FileOutputStream(temp)) {
                output.write(data);
            }
            File marker = new File(file + ".compact-v1");
            temp.renameTo(marker);
        } catch (IOException ignored) {
            // The marker is optional.
        } finally {
            if (temp != null) temp.delete();
        }
    }
    /**
     * Returns the cached token only for the same canonical path; the file contents are not
     * rehashed here.
     */
    static synchronized Object verifiedToken(File file) {
        try {
            return file.getCanonicalPath().equals(path)
                    ? gameplayToken : null;
        } catch (java.io.IOException e) { throw sneakyThrow(e); }
    }
    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception escapes undeclared. The
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
