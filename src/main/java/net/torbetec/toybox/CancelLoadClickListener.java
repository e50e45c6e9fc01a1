/*
 * Abandons an in-flight drawer load and goes back to the main menu.
 */
package net.torbetec.toybox;

import android.view.View;

class CancelLoadClickListener implements View.OnClickListener {
    final OfflineSidebar.Drawer drawer;

    CancelLoadClickListener(OfflineSidebar.Drawer drawer) { this.drawer = drawer; }

    /**
     * busy is cleared so the main menu accepts actions again.
     */
    @Override public void onClick(View v) { ++drawer.loadGeneration; if (drawer.load != null) drawer.load.cancel(false); drawer.busy = false; drawer.main(); }

}
