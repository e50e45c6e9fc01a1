/*
 * Starts a background week move when the apply button is tapped, passing the pending counts and
 * the server's counts to MoveContentWeeksTask on the MENU_WORK executor.
 */
package net.torbetec.toybox;

import android.view.View;
import android.widget.Button;

class ApplyWeeksClickListener implements View.OnClickListener {
    /**
     * pending and server are two-slot arrays with index 0 for the banner and index 1 for the
     * event.
     */
    final OfflineSidebar.Drawer drawer; private final Button apply; private final int[] pending; private final int[] server;

    ApplyWeeksClickListener(OfflineSidebar.Drawer drawer, Button apply, int[] pending, int[] server) { this.drawer = drawer; this.apply = apply; this.pending = pending; this.server = server; }

    @Override public void onClick(View v) {
        // The shared busy flag makes repeat taps do nothing while the move runs.
        if (drawer.busy) return; drawer.busy = true; apply.setEnabled(false);
        int banner = pending[0], event = pending[1];
        OfflineSidebar.MENU_WORK.submit(new MoveContentWeeksTask(this, banner, event, server));
    }

}
