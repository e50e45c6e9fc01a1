/*
 * Click listener that keeps a reference to its drawer and calls the drawer's slots method on every
 * click.
 */
package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$Drawer$8 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;

    OfflineSidebar$Drawer$8(OfflineSidebar$Drawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onClick(View view) {
        this.drawer.slots();
    }
}
