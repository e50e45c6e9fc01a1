/*
 * Click listener that sends one fixed integer to the drawer's apply method under the gemMultiplier
 * key.
 */
package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$Drawer$9 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;
    /**
     * Set once in the constructor, so each listener instance always applies the same value.
     */
    private final int value;

    OfflineSidebar$Drawer$9(OfflineSidebar$Drawer drawer, int i) {
        this.drawer = drawer;
        this.value = i;
    }

    @Override
    public void onClick(View view) {
        this.drawer.apply("gemMultiplier", this.value);
    }
}
