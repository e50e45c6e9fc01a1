/*
 * Fetches the summon history from the backend on a worker thread and hands the result, or the
 * error message, to SummonHistoryRenderTask on the UI thread.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class SummonHistoryLoadTask implements Runnable {
    final OfflineSidebar.Drawer drawer;

    SummonHistoryLoadTask(OfflineSidebar.Drawer drawer) { this.drawer = drawer; }

    @Override public void run() {
        String error = null; JSONObject history = null;
        // If this throws, history stays null and only the error reaches the renderer.
        try { history = OfflineBackend.forge(drawer.activity.getApplicationContext(), new JSONObject().put("action", "summonHistory")); }
        catch (Exception e) { error = e.getMessage(); }
        final String render = error;
        drawer.activity.runOnUiThread(new SummonHistoryRenderTask(this, render, history));
    }

}
