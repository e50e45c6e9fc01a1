/*
 * After a failed week move, clears the busy flag, rebuilds the main drawer view and shows the
 * exception message in a long toast on the UI thread.
 */
package net.torbetec.toybox;

import android.widget.Toast;

class MoveContentWeeksFailedRunnable implements Runnable {
    final MoveContentWeeksTask task; private final Exception error;

    MoveContentWeeksFailedRunnable(MoveContentWeeksTask task, Exception error) { this.task = task; this.error = error; }

    @Override public void run() { task.listener.drawer.busy = false; task.listener.drawer.main(); Toast.makeText(task.listener.drawer.activity, error.getMessage(), Toast.LENGTH_LONG).show(); }

}
