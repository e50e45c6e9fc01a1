/*
 * Downloads the events file at most once per six hours, unless a startup replacement is pending,
 * and hands each body to OfflineEventsStore.accept. The lock guards only the throttle state while
 * the network call runs outside it, and busy stops a second refresh from starting while one is in
 * flight.
 */
package net.torbetec.toybox;

/** Throttles event file downloads and keeps the last good file on failure. */
public final class OfflineEventsFetch {
    public interface Transport { byte[] get(String url, int timeoutMilliseconds, int maxBytes) throws java.io.IOException; }
    public interface Clock { long monotonicMillis(); }

    private final OfflineEventsStore store;
    private final Transport transport;
    private final Clock clock;
    private final OfflineLiveEvents.Log log;
    private boolean attempted;
    private long lastAttempt;
    private boolean busy;

    public OfflineEventsFetch(
            OfflineEventsStore store,
            Transport transport,
            Clock clock,
            OfflineLiveEvents.Log log
    ) {
        this.store = store;
        this.transport = transport;
        this.clock = clock;
        this.log = log;
    }

    public boolean refresh(boolean startupReplacementPending) {
        OfflineEventsStore.Request request;
        synchronized (this) {
            long now = clock.monotonicMillis();
            // The now >= lastAttempt test lets a clock that moved backwards skip the throttle
            // instead of blocking refreshes.
            if (busy || !startupReplacementPending
                    && (attempted && now >= lastAttempt && now - lastAttempt < 6 * 3_600_000L)) {
                return false;
            }
            busy = true;
            attempted = true;
            lastAttempt = now;
            request = store.request();
        }
        try {
            // The transport gets a 10 second timeout and a 2 MiB cap; any exception here,
            // including one from accept, is logged and reported as false.
            byte[] body = transport.get(request.url, 10_000, 2 * 1024 * 1024);
            return store.accept(request, body);
        } catch (Exception e) {
            log.note("Events: download unavailable; using last good file");
            return false;
        } finally {
            synchronized (this) { busy = false; }
        }
    }
}
