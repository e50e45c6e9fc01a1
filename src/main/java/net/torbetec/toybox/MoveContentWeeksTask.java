/*
 * Runs on the MENU_WORK executor, sends a moveContentWeeks request to the backend, and then posts
 * the done or failed runnable to the UI thread.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class MoveContentWeeksTask implements Runnable {
    final ApplyWeeksClickListener listener; private final int banner; private final int event; private final int[] server;

    MoveContentWeeksTask(ApplyWeeksClickListener listener, int banner, int event, int[] server) { this.listener = listener; this.banner = banner; this.event = event; this.server = server; }

    @Override public void run() {
        // The server pair goes in as expectedWeeks beside the requested weeks, for example banner
        // 3 and event 4 against 2 and 4. Any exception goes to the failed runnable.
        try { OfflineBackend.forge(listener.drawer.activity, new JSONObject().put("action", "moveContentWeeks").put("weeks", new JSONObject().put("banner", banner).put("event", event)).put("expectedWeeks", new JSONObject().put("banner", server[0]).put("event", server[1]))); listener.drawer.activity.runOnUiThread(new MoveContentWeeksDoneRunnable(this)); }
        catch (Exception e) { listener.drawer.activity.runOnUiThread(new MoveContentWeeksFailedRunnable(this, e)); }
    }

}
