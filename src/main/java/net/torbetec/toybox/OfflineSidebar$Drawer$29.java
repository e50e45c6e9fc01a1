/*
 * Click listener that forwards every tap on its view to the stored drawer's titleArtwork method,
 * ignoring the clicked view.
 */
package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$Drawer$29 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;
    
    OfflineSidebar$Drawer$29(final OfflineSidebar$Drawer drawer) {
        this.drawer = drawer;
    }
    
    public void onClick(final View view) {
        this.drawer.titleArtwork();
    }
}
