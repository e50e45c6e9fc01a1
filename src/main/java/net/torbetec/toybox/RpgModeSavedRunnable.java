package net.torbetec.toybox;

class RpgModeSavedRunnable implements Runnable {
    final RpgModeSaveTask task;

    RpgModeSavedRunnable(RpgModeSaveTask task) { this.task = task; }

    /**
     * Ends the same way as a week move: dismiss the drawer dialog, then restart so the game loads
     * the save with the new RPG mode. Busy is not cleared.
     */
    @Override public void run() { task.listener.drawer.dialog.dismiss(); OfflineRestart.restart(task.listener.drawer.activity); }

}
