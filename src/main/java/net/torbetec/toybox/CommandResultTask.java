/*
 * Runs on the UI thread after CommandTask finishes and reaches the drawer through two parent
 * links.
 */
package net.torbetec.toybox;

class CommandResultTask implements Runnable {
    final CommandTask parent; private final String error;
    CommandResultTask(CommandTask parent, String error) { this.parent = parent; this.error = error; }
    @Override public void run() {
        // The flag is cleared before branching, so the menu accepts a new command even after a
        // failure.
        parent.parent.drawer.busy = false;
        // A null error means forge returned normally, so the dialog closes and a restart is
        // offered; otherwise the dialog stays open and the message is toasted.
        if (error != null)
            android.widget.Toast.makeText(parent.parent.drawer.activity, error, android.widget.Toast.LENGTH_LONG).show();
        else {
            parent.parent.drawer.dialog.dismiss();
            OfflineRestart.prompt(parent.parent.drawer.activity);
        }
    }
}
