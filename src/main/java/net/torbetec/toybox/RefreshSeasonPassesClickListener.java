/*
 * Dialog button handler that starts a season pass refresh on the MENU_WORK executor unless another
 * drawer action is busy.
 */
package net.torbetec.toybox;

import android.content.DialogInterface;

import java.util.UUID;

class RefreshSeasonPassesClickListener implements DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer;

    RefreshSeasonPassesClickListener(OfflineSidebar.Drawer drawer) { this.drawer = drawer; }

    @Override public void onClick(DialogInterface d, int w) {
        if (drawer.busy) return; drawer.busy = true;
        // A fresh random UUID is the operation id sent with this request.
        String operation = UUID.randomUUID().toString();
        OfflineSidebar.MENU_WORK.submit(new RefreshSeasonPassesTask(this, operation));
    }

}
