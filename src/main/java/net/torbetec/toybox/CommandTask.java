/*
 * Background half of a command: it calls OfflineBackend.forge with the command, then posts the
 * outcome to the UI thread as a CommandResultTask.
 */
package net.torbetec.toybox;

class CommandTask implements Runnable {
    final CommandClickListener parent; private final org.json.JSONObject command;
    CommandTask(CommandClickListener parent, org.json.JSONObject command) { this.parent = parent; this.command = command; }
    @Override public void run() {
        String error = null;
        try { OfflineBackend.forge(parent.drawer.activity, command); }
        catch (Exception failure) { error = failure.getMessage(); }
        final String finalError = error;
        // Toasts and dialog changes must happen on the UI thread, not on this executor thread, so
        // the result goes through runOnUiThread.
        parent.drawer.activity.runOnUiThread(new CommandResultTask(this, finalError));
    }
}
