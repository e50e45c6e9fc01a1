/*
 * Runnable that first dismisses the dialog reached through its enclosing tasks, then passes that
 * same enclosing object's activity to OfflineRestart.restart.
 */
package net.torbetec.toybox;

class OfflineSidebar$Drawer$33$1$1 implements Runnable {
    final OfflineSidebar$Drawer$33$1 task;
    
    OfflineSidebar$Drawer$33$1$1(final OfflineSidebar$Drawer$33$1 task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        this.task.this$2.this$1.dialog.dismiss();
        OfflineRestart.restart(this.task.this$2.this$1.activity);
    }
}
