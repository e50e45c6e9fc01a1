/*
 * Dialog button handler that closes the drawer dialog and restarts the activity at once, with no
 * busy check and no backend call.
 */
package net.torbetec.toybox;

import android.content.DialogInterface;

class RestartDialogClickListener implements DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer;

    RestartDialogClickListener(OfflineSidebar.Drawer drawer) { this.drawer = drawer; }

    @Override public void onClick(DialogInterface d, int w) {
        drawer.dialog.dismiss(); OfflineRestart.restart(drawer.activity);
    }

}
