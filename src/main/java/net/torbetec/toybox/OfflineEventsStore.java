/*
 * Holds the latest verified event envelope for the selected channel, live or test, and saves it
 * through a Disk together with the highest accepted serial. The constructor reads the channel
 * preference and then loads that channel's file. accept verifies new bytes against the keys and
 * the current highest serial, then writes and adopts them. A generation counter goes up on each
 * channel switch and is stamped into every Request, so a response fetched under an earlier
 * selection is discarded. Every public method is synchronized on the instance.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Verified event cache for the live or test channel.
public final class OfflineEventsStore {
    private static final String BASE = "https://dl.event-feed.example/";
    private final Disk disk;
    private final OfflineLiveEvents.Verifier verifier;
    private final JSONObject keys;
    private final OfflineLiveEvents.Log log;
    private boolean test;
    private OfflineLiveEvents.Accepted accepted;
    /**
     * -1 means no serial is known. It is passed to OfflineLiveEvents.verify as the highest serial
     * so far.
     */
    private long highest = -1;
    /**
     * Goes up on every channel switch; a Request stamped with an older value no longer matches.
     */
    private long generation;

    public interface Disk {
        byte[] read(String name);
        void write(String name, byte[] bytes);
    }
    public static final class Request {
        public final String url;
        final long generation;
        final boolean test;
        Request(String url, long generation, boolean test) {
            this.url = url;
            this.generation = generation;
            this.test = test;
        }
    }
    public OfflineEventsStore(Disk disk, OfflineLiveEvents.Verifier verifier,
            JSONObject keys, OfflineLiveEvents.Log log) {
        this.disk = disk;
        this.verifier = verifier;
        this.keys = keys;
        this.log = log;
        byte[] current = disk.read("channel.json");
        try {
            // A missing preference leaves test false. A malformed one throws before the
            // assignment, so it also stays false and the failure is logged.
            test = current != null
                    && new JSONObject(new String(current, "UTF-8")).getBoolean("test");
        } catch (Exception error) {
            log.note("Events: invalid channel preference; using live");
        }
        load();
    }
    private void load() {
        // Cleared first so nothing from the previously selected channel survives the reload.
        accepted = null;
        highest = -1;
        try {
            byte[] saved = disk.read(name());
            if (saved == null) return;
            if (saved.length > 4195328) throw new IOException("Cache too large");
            JSONObject file = new JSONObject(new String(saved, "UTF-8"));
            // The saved highest serial is read before the envelope is verified, so a cache that
            // fails verification still keeps that serial as the floor.
            highest = OfflineLiveEvents.integer(file.get("highest"), 0,
                    9007199254740991L);
            accepted = OfflineLiveEvents.verify(file.getString("envelope")
                    .getBytes("UTF-8"), keys, highest, verifier);
            log.note("Events: cache accepted serial " + accepted.serial);
        } catch (Exception error) {
            log.note("Events: cache unavailable; no live events");
        }
    }
    private String name() {
        return test ? "test.json" : "live.json";
    }
    private static String safe(Exception error) {
        String message = error.getMessage();
        // A message passes through only if it has 1 to 90 letters, spaces, commas, semicolons or
        // hyphens. For example "Cache too large" passes, while any message with digits or a path
        // becomes the generic text.
        return message != null && message.matches("[A-Za-z ,;-]{1,90}")
                ? message : "verification or storage failed";
    }
    public synchronized boolean accept(Request request, byte[] bytes) {
        // For example, a Request made at generation 2 is refused after one switch raises the
        // generation to 3, even if the channel was switched back since.
        if (request == null || request.generation != generation || request.test != test) {
            log.note("Events: ignored response from an earlier channel selection");
            return false;
        }
        try {
            OfflineLiveEvents.Accepted next = OfflineLiveEvents.verify(bytes, keys,
                    highest, verifier);
            JSONObject file = new JSONObject()
                    .put("highest", next.serial)
                    .put("envelope", new String(bytes, "UTF-8"));
            // Written before the fields change, so a failed write leaves memory and disk on the
            // same last good envelope.
            disk.write(name(), file.toString().getBytes("UTF-8"));
            highest = next.serial;
            accepted = next;
            log.note("Events: accepted serial " + next.serial);
            return true;
        } catch (Exception error) {
            log.note("Events: rejected (" + safe(error)
                    + "); keeping last good file");
            return false;
        }
    }

    public synchronized boolean accept(byte[] bytes) {
        // Builds a request for the current selection, so this overload always passes the
        // generation and channel check.
        return accept(request(), bytes);
    }
    public synchronized String identity() {
        StringBuilder text = new StringBuilder(test ? "test:" : "live:");
        return text.append(accepted == null ? 0 : accepted.serial).toString();
    }
    public synchronized Request request() {
        return new Request(url(), generation, test);
    }
    public synchronized void setTest(boolean enabled)
            throws UnsupportedEncodingException, JSONException {
        if (test == enabled) return;
        // The preference is saved first; if the write throws, test and generation stay unchanged.
        disk.write("channel.json", new JSONObject().put("test", enabled)
                .toString().getBytes("UTF-8"));
        test = enabled;
        generation++;
        load(); // reload so the newly selected channel never shows the other one's events.
    }
    public synchronized JSONObject snapshot() throws JSONException {
        return accepted == null
                ? new JSONObject().put("schema", 1).put("serial", 0).put("events", new JSONArray())
                : new JSONObject(accepted.payload.toString());
    }
    public synchronized boolean test() {
        return test;
    }

    public synchronized String url() {
        return new StringBuilder(BASE).append(test
                ? "events-test.json" : "events.json").toString();
    }
}
