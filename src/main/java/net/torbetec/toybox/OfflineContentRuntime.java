/*
 * Manages downloaded content on top of packaged assets. configure builds a generation builder, a
 * native asset mount and a verified store, and the store's disk callbacks map cache names onto
 * files under the canonical root. activate must follow configure: it restores the mount, lets the
 * store replay its manifest through a transaction that prepares a generation and stages native
 * files, then records the result as active. flag, number, notice and openCatalog read the active
 * manifest and fall back to bundled defaults. refresh fetches a new manifest outside the class
 * lock, using the busy flag to keep runs from overlapping, and downloads missing images within a
 * shared time budget.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Content facade over the verified store, the generation builder and the native asset mount. */
public final class OfflineContentRuntime {
    static OfflineContentMount mount;
    static OfflineContentGeneration builder;
    private static OfflineContentStore store;
    private static OfflineLiveEvents.Log log;
    private static OfflineEventsFetch.Transport transport;
    private static OfflineEventsFetch.Clock clock;
    private static File directory;
    /**
     * Generation whose manifest answers every accessor; null means packaged content only, and
     * serial() then reports 0.
     */
    private static OfflineContentGeneration.Ready active;
    /**
     * activated makes activate run its work once; attempted and lastAttempt throttle refresh; busy
     * keeps two refreshes from overlapping; noticeRead limits the notice catalog to one load
     * attempt.
     */
    private static boolean activated, attempted, busy, noticeRead;
    private static JSONObject notices;
    private static long lastAttempt;

    private OfflineContentRuntime() {}

    public static synchronized void configure(File root, File nativeContent, File bootstrapFile,
            OfflineContentIndex.Assets nativeAssets, OfflineContentGeneration.Sources downloaded,
            OfflineLiveEvents.Verifier verifier, OfflineEventsFetch.Transport fetch,
            OfflineEventsFetch.Clock monotonic, OfflineLiveEvents.Log diagnostics, String platform,
            String appVersion) throws IOException, JSONException {
        // Later calls return at once. store is assigned last, so if the rules check throws, store
        // stays null and configure can be called again.
        if (store != null) return;
        directory = root.getCanonicalFile();
        log = diagnostics;
        transport = fetch;
        clock = monotonic;
        // rules.json is capped at 2 MiB (2,097,152 bytes).
        JSONObject rules = OfflineLiveEvents.object(OfflineContentIndex.read(
                nativeAssets.open("rules.json"), 2 * 1024 * 1024));
        // Rejects rules built for another platform, or with a schema other than 1, before any
        // component is created.
        if (!platform.equals(rules.getString("platform")) || rules.getInt("schema") != 1)
            throw new IOException("Installed content rules do not match this platform");
        builder = new OfflineContentGeneration(
                new File(directory, "generations"), downloaded, rules,
                new OfflineContentIndex(nativeAssets, rules), images(false));
        mount = new OfflineContentMount(nativeContent, directory);
        store = new OfflineContentStore(new OfflineContentStore.Disk() {
            public byte[] read(String name) throws IOException {
                // Reads of channel.json always yield a fixed object with test false, while writes
                // under that name go to bootstrapFile. Other names resolve through file(), and a
                // missing file reads as null.
                if (name.equals("channel.json"))
                    return "{\"test\":false}".getBytes("UTF-8");
                File source = file(name);
                return source.isFile()
                        ? OfflineContentIndex.read(new FileInputStream(source), 1537 * 1024) : null;
            }
            public void write(String name, byte[] bytes) throws IOException {
                // The same 1537 KiB (1,573,888 byte) limit as read, so anything written can be
                // read back.
                if (bytes.length > 1537 * 1024)
                    throw new IOException("Content cache exceeds limit");
                OfflineContentRuntime.write(name.equals("channel.json")
                        ? bootstrapFile : file(name), bytes);
            }
        }, verifier, OfflineLiveEvents.publicKeys(), rules, platform, appVersion, diagnostics);
    }

    /**
     * Only channel, test or live .json, or images/<64 lowercase hex>.<png|jpg|jpeg>, pass. For
     * example, images/ab.png fails because the hash is too short. The absolute path must then
     * equal its canonical form, which rejects symlinks along the path.
     */
    static File file(String name) throws IOException {
        if (!name.matches("(?:channel|test|live)\\.json|images/[a-f0-9]{64}\\.(?:png|jpg|jpeg)"))
            throw new IOException("Invalid content cache path");
        File value = new File(directory, name).getAbsoluteFile();
        if (!value.getCanonicalFile().equals(value)) throw new IOException("Unsafe content cache path");
        return value;
    }

    public static synchronized boolean activate() {
        if (activated) return true;
        // Before configure there is nothing to activate, so callers proceed with packaged content.
        if (store == null) return true;
        try {
            mount.restore();
            // One-element array so the anonymous transaction can change the selection from inside
            // its callbacks.
            final OfflineContentGeneration.Ready[] selected = new OfflineContentGeneration.Ready[1];
            store.launch(new OfflineContentStore.Applier() {
                public OfflineContentStore.Transaction prepare(JSONObject manifest)
                        throws IOException, JSONException {
                    // Serial 0 stands for no downloaded generation: nothing is built or staged,
                    // and install selects null.
                    final OfflineContentGeneration.Ready ready = manifest.getLong("serial") == 0
                            ? null : builder.prepare(manifest);
                    // Captured at prepare time so rollback returns to whatever was selected before
                    // this transaction.
                    final OfflineContentGeneration.Ready previous = selected[0];
                    final OfflineContentStore.Transaction nativeFiles = ready == null
                            ? null : mount.prepare(ready);
                    return new OfflineContentStore.Transaction() {
                        public void install() throws IOException, JSONException {
                            if (nativeFiles != null) nativeFiles.install();
                            selected[0] = ready;
                        }
                        public void rollback() throws IOException, JSONException {
                            if (nativeFiles != null) nativeFiles.rollback();
                            selected[0] = previous;
                        }
                        public void finish() { if (nativeFiles != null) nativeFiles.finish(); }
                    };
                }
            });
            // active changes only after launch completes, so accessors never see a half-applied
            // generation.
            active = selected[0];
            activated = true;
            builder.prune(active);
            return true;
        } catch (Exception ignored) {
            log.note("Content: activation failed; recovering packaged content");
            try {
                mount.restore();
                active = null;
                activated = true;
                return true;
            } catch (Exception fatal) {
                log.note("Content: original asset mount needs recovery");
                return false;
            }
        }
    }

    public static synchronized long serial() {
        // optLong yields 0 when the manifest has no serial.
        return active == null ? 0 : active.manifest.optLong("serial");
    }

    public static synchronized JSONObject status() throws JSONException {
        return new JSONObject().put("serial", serial())
                .put("pending", store == null ? 0 : store.pendingSerial())
                .put("test", store != null && store.test());
    }

    public static synchronized void setTest(boolean enabled)
            throws IOException, JSONException {
        if (store == null) throw new IOException("Content is still preparing");
        // Clearing attempted afterwards lets the next refresh run immediately, ignoring the
        // interval.
        OfflineEventsRuntime.setTest(enabled);
        store.adoptChannel(enabled);
        attempted = false;
    }

    /** Whether the store holds content with a newer serial than the active generation. */
    public static synchronized boolean updateReady() {
        return store != null && store.pendingSerial() > serial();
    }

    public static synchronized boolean flag(String name, boolean bundledDefault) {
        Object value = active == null ? null : active.manifest.optJSONObject("flags") != null
                ? active.manifest.optJSONObject("flags").opt(name) : null;
        // Only JSON booleans count; a string "true" or the number 1 yields the default.
        return value instanceof Boolean ? (Boolean) value : bundledDefault;
    }

    public static synchronized long number(String name, long bundledDefault) {
        Object value = active == null ? null : active.manifest.optJSONObject("flags") != null
                ? active.manifest.optJSONObject("flags").opt(name) : null;
        // Any JSON number is truncated through longValue, so 2.9 becomes 2.
        return value instanceof Number ? ((Number) value).longValue() : bundledDefault;
    }

    public static synchronized String notice(int id, String field, String bundledDefault) {
        // Bad ids or fields return the default without touching disk.
        if (id < 1 || (!field.equals("title") && !field.equals("body"))) return bundledDefault;
        if (!noticeRead) {
            // Set before reading, so a failed read, or a call made while no generation is active,
            // leaves notices null for the rest of the process.
            noticeRead = true;
            try {
                InputStream input = openCatalog("forge-notices.json");
                if (input != null) notices = OfflineLiveEvents.object(
                        OfflineContentIndex.read(input, 128 * 1024));
            } catch (Exception ignored) {}
        }
        JSONObject entries = notices == null ? null : notices.optJSONObject("entries");
        JSONObject value = entries == null ? null : entries.optJSONObject(Integer.toString(id));
        // Entries are keyed by the decimal id: id 7 looks up entries["7"], and a missing field
        // falls back to the default.
        return value == null ? bundledDefault : value.optString(field, bundledDefault);
    }

    public static synchronized InputStream openCatalog(String name)
            throws FileNotFoundException, JSONException {
        if (active == null) return null;
        // Accepts scouts/<digits>.json or one lowercase, digit or hyphen segment, which keeps path
        // separators out of other names. The caller must close the returned stream.
        if (!name.matches("(?:scouts/[0-9]+|[a-z0-9-]+)\\.json")) return null;
        String path = "catalogs/" + name;
        // Only files listed in the manifest's files map are opened; any other name returns null.
        return active.manifest.getJSONObject("files").has(path)
                ? new FileInputStream(new File(active.directory, path)) : null;
    }

    public static boolean refresh(boolean force) {
        OfflineContentStore current;
        OfflineContentStore.Request request;
        // The lock covers only the throttle check and request creation, so network I/O does not
        // block the synchronized accessors.
        synchronized (OfflineContentRuntime.class) {
            if (store == null || busy) return false;
            long now = clock.monotonicMillis();
            // Clamped to 15–1440 minutes; the default of 360 gives 21,600,000 ms.
            long interval = Math.max(15, Math.min(1440, number("contentCheckIntervalMinutes", 360)))
                    * 60L * 1000L;
            // The now >= lastAttempt test makes a clock that went backwards allow a new attempt
            // rather than wait.
            if (!force && attempted && now >= lastAttempt && now - lastAttempt < interval) return false;
            attempted = true;
            busy = true;
            // Recorded before downloading, so failed attempts are throttled too.
            lastAttempt = now;
            current = store;
            request = current.request();
        }
        try {
            // One 60-second budget shared by every image download in this refresh. The manifest
            // fetch itself has a 10 s timeout and a 512 KiB cap.
            long deadline = clock.monotonicMillis() + 60_000;
            return current.accept(request, transport.get(request.url, 10_000, 512 * 1024),
                    images(true, deadline));
        } catch (Exception ignored) {
            log.note("Content: download unavailable; keeping verified content");
            return false;
        } finally {
            // Runs whether or not accept succeeded, and busy is cleared only after cleanup.
            pruneImages(current);
            synchronized (OfflineContentRuntime.class) { busy = false; }
        }
    }

    private static OfflineContentPatch.Assets images(final boolean download) {
        // Without a deadline; with download false, only cached images can be served.
        return images(download, Long.MAX_VALUE);
    }

    private static OfflineContentPatch.Assets images(final boolean download, final long deadline) {
        return new OfflineContentPatch.Assets() {
            public byte[] image(String hash, String extension, int maximum)
                    throws IOException, NoSuchAlgorithmException {
                // maximum must lie between 24 bytes and 8 MiB.
                if (!hash.matches("[a-f0-9]{64}")
                        || !extension.matches("png|jpg|jpeg")
                        || maximum < 24 || maximum > 8 * 1024 * 1024)
                    throw new IOException("Invalid content image request");
                File value = file("images/" + hash + "." + extension);
                // A cached file is re-verified against its hash. Offline, a read or verify failure
                // propagates. In download mode it falls through to a fresh fetch.
                if (value.isFile()) try {
                    byte[] bytes = OfflineContentIndex.read(new FileInputStream(value), maximum);
                    OfflineContentPatch.verifyImage(bytes, extension, hash, maximum);
                    return bytes;
                } catch (Exception e) { if (!download) throw e; }
                if (!download) throw new IOException("Verified content image is unavailable offline");
                // The timeout per image is min(10 s, remaining). For example, with 3,500 ms left
                // the fetch gets 3,500 ms, and with 0 left it is deferred.
                long remaining = deadline - clock.monotonicMillis();
                if (remaining <= 0)
                    throw new IOException("Content download deferred after its time budget");
                byte[] bytes = transport.get("https://dl.content.example/content/"
                        + hash + "." + extension,
                        (int) Math.min(10_000, remaining), maximum);
                // Verified before writing, so the cache only gains bytes that match their hash.
                OfflineContentPatch.verifyImage(bytes, extension, hash, maximum);
                write(value, bytes);
                return bytes;
            }
        };
    }

    /** Deletes cached images, and leftover temporary files, that the store no longer references. */
    private static void pruneImages(OfflineContentStore current) {
        try {
            Set<String> retained = current.cachedImages();
            File directoryValue = new File(directory, "images");
            // Gives up if the images directory is reached through a symlink or is not a real
            // directory.
            if (!directoryValue.getCanonicalFile().equals(directoryValue)
                    || !Files.isDirectory(directoryValue.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
            File[] files = directoryValue.listFiles();
            if (files == null) return;
            for (File value : files) {
                String name = value.getName();
                // Also matches .tmp leftovers from interrupted writes. Symlinks are never deleted
                // because of NOFOLLOW_LINKS.
                if (name.matches("[a-f0-9]{64}\\.(?:png|jpg|jpeg)(?:\\.tmp)?")
                        && !retained.contains(name)
                        && Files.isRegularFile(value.toPath(), LinkOption.NOFOLLOW_LINKS))
                    Files.delete(value.toPath());
            }
        } catch (Exception ignored) { log.note("Content: deferred image-cache cleanup"); }
    }

    /** Restores the original native asset mount. */
    public static void recoverNative(File root, File cacheRoot) throws IOException, JSONException {
        // Works without configure, because it builds its own mount from the given roots.
        new OfflineContentMount(root, cacheRoot).restore();
    }

    /**
     * Writes to <destination>.tmp, syncs it to disk, then atomically renames it over the
     * destination, so readers see either the old or the new file. Any failure removes the
     * temporary file and rethrows the original throwable unchecked.
     */
    static void write(File destination, byte[] bytes) {
        try {
            File parent = destination.getParentFile();
            // Creates missing parent directories, such as images/, on first use.
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Content cache unavailable");
            File temporary = new File(destination + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            } catch (Throwable writeFailure) {
                Throwable failure = writeFailure;
                try {
                    // Rethrows inside try so the finally block deletes the partial temporary file
                    // before the failure propagates.
                    throw failure;
                } finally {
                    Files.deleteIfExists(temporary.toPath());
                }
            }
            try {
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable moveFailure) {
                Throwable failure = moveFailure;
                try {
                    throw failure;
                } finally {
                    Files.deleteIfExists(temporary.toPath());
                }
            }
            Files.deleteIfExists(temporary.toPath());
        } catch (Throwable writeFailure) { throw sneakyThrow(writeFailure); }
    }

    /**
     * Erasure turns the cast into a no-op, so the original checked exception escapes unchanged.
     * The return type lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable failure)
            throws T { throw (T) failure; }
}
