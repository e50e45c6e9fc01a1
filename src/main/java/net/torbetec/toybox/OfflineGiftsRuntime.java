/*
 * Holds one verified gift payload in memory for the current channel, test or live, and a cache
 * file on disk per channel. configure sets the directory and collaborators, then loads the cache.
 * The public methods first run channelChanged, which reloads the state when the test flag flips.
 * refresh fetches outside the lock, then checks the generation is unchanged, verifies against the
 * current highest serial and replaces the file before updating memory.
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
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches, verifies and caches the signed gift file for the current channel. */
public final class OfflineGiftsRuntime {
    /**
     * Six hours, or 21,600,000 ms, between unforced attempts.
     */
    private static final long RETRY_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    private static File directory;
    private static boolean channel;
    private static OfflineLiveEvents.Verifier verifier;
    private static OfflineEventsFetch.Transport transport;
    private static OfflineEventsFetch.Clock clock;
    private static OfflineLiveEvents.Log log;
    private static JSONObject payload;
    /**
     * A value of -1 together with an empty digest means nothing has been accepted.
     */
    private static long highest = -1L;
    private static String digest = "";
    private static long lastAttempt;
    private static boolean attempted;
    private static boolean busy;
    /**
     * Incremented on each channel switch, so a fetch started before the switch is discarded when
     * it returns.
     */
    private static long generation;

    private OfflineGiftsRuntime() {
    }

    private static byte[] bounded(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                // A stream of exactly limit bytes is accepted; one byte more throws.
                if (output.size() + read > limit) throw new IOException("Gift cache too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public static synchronized void channelChanged() {
        // A switch clears attempted, so the next refresh is not throttled, and loads the other
        // channel's cache.
        if (directory == null || channel == OfflineEventsRuntime.test()) return;
        channel = OfflineEventsRuntime.test();
        generation++;
        attempted = false;
        load();
    }

    public static synchronized void configure(File baseDirectory, OfflineLiveEvents.Verifier signatureVerifier,
            OfflineEventsFetch.Transport fetchTransport, OfflineEventsFetch.Clock monotonicClock,
            OfflineLiveEvents.Log diagnosticLog) {
        // Only the first call takes effect.
        if (directory != null) return;
        directory = baseDirectory;
        verifier = signatureVerifier;
        transport = fetchTransport;
        clock = monotonicClock;
        log = diagnosticLog;
        channel = OfflineEventsRuntime.test();
        load();
    }

    private static File file() {
        return new File(directory, channel ? "gifts-test.json" : "gifts-live.json");
    }

    private static String hash(byte[] bytes) {
        try {
            byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder output = new StringBuilder();
            for (byte value : digestBytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return output.toString();
        } catch (GeneralSecurityException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public static synchronized String identity() {
        channelChanged();
        // Yields, for example, "live:-1:" before anything is accepted, so the value changes
        // whenever the channel or the accepted envelope changes.
        return (channel ? "test:" : "live:") + highest + ":" + digest;
    }

    private static void load() {
        payload = null;
        highest = -1L;
        digest = "";
        try {
            File source = file();
            if (!source.isFile()) return;
            JSONObject wrapper = OfflineLiveEvents.object(
                    bounded(new FileInputStream(source), 1024 * 1024 + 1024));
            long cachedHighest = OfflineLiveEvents.integer(wrapper.get("highest"), 0L, 9007199254740991L);
            byte[] envelope = wrapper.getString("envelope").getBytes("UTF-8");
            // The wrapper's serial is passed to verify as the highest known value, and highest
            // then comes from the verified envelope.
            OfflineLiveEvents.Accepted accepted = OfflineLiveGifts.verify(
                    envelope, OfflineLiveEvents.publicKeys(), cachedHighest, verifier);
            payload = accepted.payload;
            digest = hash(envelope);
            highest = accepted.serial;
        } catch (Exception failure) {
            log.note("Gifts: cache unavailable; continuing offline");
        }
    }

    public static boolean refresh(boolean force) {
        long requestGeneration;
        boolean requestChannel;
        synchronized (OfflineGiftsRuntime.class) {
            if (directory == null) return false;
            channelChanged();
            long now = clock.monotonicMillis();
            // A clock that went backwards allows a new attempt.
            if (busy || !force && attempted && (now >= lastAttempt && now - lastAttempt < RETRY_INTERVAL_MS)) {
                return false;
            }
            busy = true;
            // Set before the fetch, so a failed attempt also starts the six-hour wait.
            attempted = true;
            lastAttempt = now;
            requestGeneration = generation;
            requestChannel = channel;
        }
        boolean success = false;
        try {
            byte[] envelope = transport.get("https://dl.event-feed.example/"
                    + (requestChannel ? "gifts-test.json" : "gifts.json"), 10000, OfflineLiveGifts.MAX_ENVELOPE);
            synchronized (OfflineGiftsRuntime.class) {
                channelChanged();
                // A channel switch during the fetch makes this result stale. The finally block
                // still clears busy.
                if (requestGeneration != generation || requestChannel != channel) return false;
                OfflineLiveEvents.Accepted accepted = OfflineLiveGifts.verify(
                        envelope, OfflineLiveEvents.publicKeys(), highest, verifier);
                String newDigest = hash(envelope);
                // A same serial with different bytes is rejected, which keeps one content per
                // serial.
                if (accepted.serial == highest && !digest.isEmpty() && !digest.equals(newDigest)) {
                    throw new IOException("Gift serial reused");
                }
                // Identical bytes count as success without rewriting the file.
                if (newDigest.equals(digest)) return success = true;
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Gift cache unavailable");
                }
                File destination = file();
                // The new file is written and synced under a temporary name, then atomically moved
                // over the cache, so readers see either the old file or the new one whole.
                File temporary = new File(destination + ".tmp");
                byte[] bytes = new JSONObject().put("highest", accepted.serial)
                        .put("envelope", new String(envelope, "UTF-8"))
                        .toString().getBytes("UTF-8");
                try {
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write(bytes);
                        output.getFD().sync();
                    }
                    Files.move(temporary.toPath(), destination.toPath(),
                            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    if (temporary.exists()) {
                        temporary.delete();
                    }
                }
                // Memory changes only after the file is in place, so disk and memory stay in step.
                payload = accepted.payload;
                highest = accepted.serial;
                digest = newDigest;
                success = true;
                log.note("Gifts: accepted serial " + accepted.serial);
            }
        } catch (Exception failure) {
            log.note("Gifts: unavailable or rejected; keeping the last good file");
        } finally {
            synchronized (OfflineGiftsRuntime.class) {
                busy = false;
            }
        }
        return success;
    }

    public static synchronized JSONObject snapshot() throws JSONException {
        channelChanged();
        // A re-parsed copy, so callers cannot alter the cached payload.
        return payload == null ? null : new JSONObject(payload.toString());
    }
}
