/*
 * Records the clock and playtime figures captured when this preparation was created. run stamps
 * the store's clock with the wall time at run but with the captured monotonic value. It then
 * passes the captured elapsed, monotonic, wall, boot and active values to playtime in that order.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONException;

class OfflineBackend$12 implements OfflineState$Preparation {
    private final OfflineState store;
    private final long mono;
    private final long elapsed;
    private final long wall;
    private final long boot;
    private final boolean active;

    OfflineBackend$12(
            OfflineState store,
            long mono,
            long elapsed,
            long wall,
            long boot,
            boolean active
    ) {
        this.store = store;
        this.mono = mono;
        this.elapsed = elapsed;
        this.wall = wall;
        this.boot = boot;
        this.active = active;
    }

    @Override
    public void run() throws IOException, JSONException {
        store.clock(System.currentTimeMillis(), mono, OfflineBackend.CLOCK_SESSION);
        store.playtime(elapsed, mono, wall, boot, active);
    }
}
