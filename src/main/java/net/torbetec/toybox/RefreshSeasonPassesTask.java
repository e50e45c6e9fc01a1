/*
 * Sends a refreshSeasonPasses request with the operation id to the backend from a worker thread
 * and posts the done or failed runnable to the UI thread.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class RefreshSeasonPassesTask implements Runnable {
    final RefreshSeasonPassesClickListener listener; private final String operation;

    RefreshSeasonPassesTask(RefreshSeasonPassesClickListener listener, String operation) { this.listener = listener; this.operation = operation; }

    @Override public void run() {
            // Any exception, including one from building the JSON, goes to the failed runnable,
            // which clears busy.
            try { OfflineBackend.forge(listener.drawer.activity, new JSONObject().put("action", "refreshSeasonPasses").put("operation", operation)); listener.drawer.activity.runOnUiThread(new RefreshSeasonPassesDoneRunnable(this)); }
            catch (Exception e) { listener.drawer.activity.runOnUiThread(new RefreshSeasonPassesFailedRunnable(this, e)); }
    }

}
