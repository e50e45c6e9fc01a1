/*
 * After a successful week move, closes the drawer dialog and restarts the activity through
 * OfflineRestart on the UI thread.
 */
package net.torbetec.toybox;

class MoveContentWeeksDoneRunnable implements Runnable {
    final MoveContentWeeksTask task;

    MoveContentWeeksDoneRunnable(MoveContentWeeksTask task) { this.task = task; }

    @Override public void run() { task.listener.drawer.dialog.dismiss(); OfflineRestart.restart(task.listener.drawer.activity); }

}
