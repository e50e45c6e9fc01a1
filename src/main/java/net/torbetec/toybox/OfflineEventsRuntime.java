/*
 * Keeps one process-wide event store and fetcher and routes the static queries through them.
 * configure builds a store over a Disk that reads and writes only three fixed JSON names inside
 * the given directory. That Disk caps every file at one size limit and replaces files through a
 * synced staging copy and an atomic move. Most other methods copy the current store, fetcher or
 * logger under the class lock and call it outside the lock. Before configuration they return
 * defaults such as "live:0", null or false.
 */
package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

// Process-wide holder for the file-backed event store and its fetcher.
public final class OfflineEventsRuntime {
    /**
     * Assigned together with fetch and logger in configure's second locked block, and never
     * reassigned once set.
     */
    private static OfflineEventsStore store;
    private static OfflineEventsFetch fetch;
    static OfflineLiveEvents.Log logger;

    private OfflineEventsRuntime() {
    }

    public static void configure(final File directory,
            OfflineLiveEvents.Verifier verifier, OfflineEventsFetch.Transport transport,
            OfflineEventsFetch.Clock clock, OfflineLiveEvents.Log log) {
        synchronized (OfflineEventsRuntime.class) {
            // Skips building a second store once one is installed. Two concurrent first calls can
            // both pass this check and both build, and the later locked check keeps only one of
            // them.
            if (store != null) return;
        }
        // The store is built outside the lock; only the first finished one is kept.
        OfflineEventsStore created = new OfflineEventsStore(new OfflineEventsStore.Disk() {
            @Override public byte[] read(String name) {
                try {
                    // The channel preference is answered without touching the disk, so the store
                    // built here always starts on the live channel.
                    if (name.equals("channel.json")) return "{\"test\":false}".getBytes("UTF-8");
                    File file = file(name);
                    // A missing file reads as null, which the store treats as no saved data.
                    if (!file.isFile()) return null;
                    if (file.length() > 4195328L) throw new IOException("Event cache too large");
                    try (InputStream in = new FileInputStream(file)) {
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[16 * 1024];
                            while (true) {
                                int read = in.read(buffer);
                                if (read == -1) break;
                                // The running total is checked again while reading, because the
                                // length check above only covers the size at that moment.
                                if (out.size() + read > 4195328) {
                                    throw new IOException("Event cache too large");
                                }
                                out.write(buffer, 0, read);
                            }
                            return out.toByteArray();
                        }
                    }
                } catch (Throwable error) {
                    // Every failure, checked or not, leaves through rethrow, because the Disk
                    // methods declare no exceptions.
                    throw rethrow(error);
                }
            }
            @Override public void write(String name, byte[] bytes) {
                try {
                    if (bytes.length > 4195328) {
                        throw new IOException("Event cache too large");
                    }
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Event cache unavailable");
                    }
                    File destination = file(name);
                    // The staging name, for example live.json.tmp, does not match the allowed
                    // names, so it can never be read back as a cache file.
                    File staging = new File(destination + ".tmp");
                    try {
                        try (FileOutputStream out = new FileOutputStream(staging)) {
                            out.write(bytes);
                            // Syncing before the move means the renamed file already holds every
                            // byte on disk.
                            out.getFD().sync();
                        }
                        Files.move(staging.toPath(), destination.toPath(),
                                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // After a successful move the staging file is gone; after a failure it is
                        // removed so the next write starts from nothing.
                        if (staging.exists()) staging.delete();
                    }
                } catch (Throwable error) {
                    throw rethrow(error);
                }
            }
            private File file(String name) throws IOException {
                // The pattern must match the whole name, so only channel.json, test.json and
                // live.json pass; paths and any other names fail before a File is built.
                if (!name.matches("(channel|test|live)\\.json")) {
                    throw new IOException("Invalid event cache name");
                }
                return new File(directory, name);
            }
        }, verifier, OfflineLiveEvents.publicKeys(), log);
        // The first finished store wins. A later one is dropped together with the transport, clock
        // and log passed with it.
        synchronized (OfflineEventsRuntime.class) {
            if (store == null) {
                store = created;
                fetch = new OfflineEventsFetch(created, transport, clock, log);
                logger = log;
            }
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable propagates unchanged; the
        // return type only lets callers write throw rethrow(error).
        throw (T) thrown;
    }

    public static synchronized String identity() {
        // Reported as live serial 0 until configure has installed a store.
        return store == null ? "live:0" : store.identity();
    }

    public static OfflineLiveEvents.Log log() {
        // The returned Log looks up the logger on every note, so it can be handed out before
        // configure. Notes made before a logger is set are dropped.
        return new OfflineLiveEvents.Log() {
            @Override
            public void note(String message) {
                OfflineLiveEvents.Log activeLog;
                synchronized (OfflineEventsRuntime.class) {
                    activeLog = logger;
                }
                if (activeLog != null) activeLog.note(message);
            }
        };
    }

    public static boolean refresh(boolean force) {
        OfflineEventsFetch activeFetch;
        synchronized (OfflineEventsRuntime.class) {
            activeFetch = fetch;
        }
        // Returns false when no fetcher is configured; otherwise it returns the fetcher's own
        // result.
        return activeFetch != null && activeFetch.refresh(force);
    }

    public static void setTest(boolean enabled) throws IOException, JSONException {
        // Enabling is always refused here, so only a switch back to live ever reaches the store.
        if (enabled) throw new IOException("Test events are available in the Private app only");
        OfflineEventsStore activeStore;
        synchronized (OfflineEventsRuntime.class) {
            activeStore = store;
        }
        if (activeStore == null) throw new IOException("Events are still preparing");
        activeStore.setTest(enabled);
    }
    public static JSONObject snapshot() throws JSONException {
        OfflineEventsStore activeStore;
        synchronized (OfflineEventsRuntime.class) {
            activeStore = store;
        }
        // Returns null before configure, not an empty snapshot.
        return activeStore == null ? null : activeStore.snapshot();
    }
    public static boolean test() {
        OfflineEventsStore activeStore;
        synchronized (OfflineEventsRuntime.class) {
            activeStore = store;
        }
        return activeStore != null && activeStore.test();
    }
}
