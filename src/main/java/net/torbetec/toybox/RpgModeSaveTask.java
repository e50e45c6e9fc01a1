/*
 * Sends the updated settings to the backend as a settings action keyed rpgMode from a worker
 * thread, then posts RpgModeSavedRunnable or RpgModeSaveFailedRunnable to the UI thread.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class RpgModeSaveTask implements Runnable {
    final RpgModeClickListener listener; private final JSONObject update;

    RpgModeSaveTask(RpgModeClickListener listener, JSONObject update) { this.listener = listener; this.update = update; }

    @Override public void run() {
            try { OfflineBackend.forge(listener.drawer.activity, new JSONObject().put("action", "settings").put("settingKey", "rpgMode").put("settings", update)); listener.drawer.activity.runOnUiThread(new RpgModeSavedRunnable(this)); }
            catch (Exception e) { listener.drawer.activity.runOnUiThread(new RpgModeSaveFailedRunnable(this, e)); }
    }

}
