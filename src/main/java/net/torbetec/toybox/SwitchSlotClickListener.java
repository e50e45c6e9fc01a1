/*
 * Passes "switch" and the slot id to the drawer's confirmSlot, which handles the confirmation
 * step.
 */
package net.torbetec.toybox;

class SwitchSlotClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id;
    SwitchSlotClickListener(OfflineSidebar.Drawer drawer, int id) { this.drawer = drawer; this.id = id; }
    @Override public void onClick(android.view.View ignored) { drawer.confirmSlot("switch", id); }
}
