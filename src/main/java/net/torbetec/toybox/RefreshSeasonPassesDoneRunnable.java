/*
 * After a successful season pass refresh, closes the drawer dialog and restarts the activity on
 * the UI thread.
 */
package net.torbetec.toybox;

class RefreshSeasonPassesDoneRunnable implements Runnable {
    final RefreshSeasonPassesTask task;

    RefreshSeasonPassesDoneRunnable(RefreshSeasonPassesTask task) { this.task = task; }

    @Override public void run() { task.listener.drawer.dialog.dismiss(); OfflineRestart.restart(task.listener.drawer.activity); }

}
