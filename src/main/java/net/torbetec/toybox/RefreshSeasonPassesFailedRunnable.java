/*
 * On a failed refresh, clears the busy flag and shows the error in a long toast. Unlike the other
 * failure handlers, it leaves the drawer view unchanged.
 */
package net.torbetec.toybox;

import android.widget.Toast;

class RefreshSeasonPassesFailedRunnable implements Runnable {
    final RefreshSeasonPassesTask task; private final Exception error;

    RefreshSeasonPassesFailedRunnable(RefreshSeasonPassesTask task, Exception error) { this.task = task; this.error = error; }

    @Override public void run() { task.listener.drawer.busy = false; Toast.makeText(task.listener.drawer.activity, error.getMessage(), Toast.LENGTH_LONG).show(); }

}
