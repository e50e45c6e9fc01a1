package net.torbetec.toybox;

import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Loads drawer state from OfflineBackend off the UI thread. The slots page sends a slotSummaries
 * action, and the main page sends null.
 */
class OfflineSidebar$Drawer$3 implements Runnable {
    final OfflineSidebar$Drawer drawer;
    private final int generation;
    private final long start;
    private final boolean slotsPage;
    
    OfflineSidebar$Drawer$3(final OfflineSidebar$Drawer drawer, final boolean slotsPage, final int generation, final long start) {
        this.drawer = drawer;
        this.slotsPage = slotsPage;
        this.generation = generation;
        this.start = start;
    }
    
    @Override
    public void run() {
        try {
            final JSONObject object = OfflineBackend.forge(this.drawer.activity.getApplicationContext(), (this.slotsPage ? new JSONObject().put("action", "slotSummaries") : null));
            this.drawer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A newer load has started since this one; drop the stale result.
                    if (generation != drawer.loadGeneration) {
                        return;
                    }
                    // busy is only cleared by the latest load, so a superseded load cannot release
                    // a newer one's hold.
                    drawer.busy = false;
                    if (!drawer.dialog.isShowing()) return;
                    if (drawer.activity.isDestroyed()) return;
                    // A finishing activity is also skipped, unlike the save handlers, which check
                    // only destroyed.
                    if (drawer.activity.isFinishing()) return;
                    try {
                        drawer.state = object;
                        // getJSONObject throws when "settings" is missing, which routes to
                        // failed(). optBoolean defaults to false.
                        drawer.settings = drawer.state.getJSONObject("settings");
                        drawer.readOnly = drawer.state.optBoolean("settingsReadOnly");
                        if (slotsPage) {
                            drawer.renderSlots();
                        } else {
                            drawer.main();
                        }
                        // Both values are SystemClock.elapsedRealtime milliseconds, so start must
                        // come from the same clock.
                        drawer.menuEvent("ready", SystemClock.elapsedRealtime() - start);
                        return;
                    }
                    catch (Exception exception) {
                        drawer.failed(exception);
                        return;
                    }
                }
            });
        }
        catch (final Exception e) {
            this.drawer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors from a superseded load are dropped as well.
                    if (generation != drawer.loadGeneration) {
                        return;
                    }
                    drawer.busy = false;
                    drawer.failed(e);
                }
            });
        }
    }
}
