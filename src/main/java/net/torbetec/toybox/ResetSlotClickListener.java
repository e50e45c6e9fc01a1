/*
 * Asks the drawer to confirm a "reset" of this slot; SwitchSlotClickListener does the same with
 * "switch".
 */
package net.torbetec.toybox;

class ResetSlotClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id;
    ResetSlotClickListener(OfflineSidebar.Drawer drawer, int id) { this.drawer = drawer; this.id = id; }
    @Override public void onClick(android.view.View ignored) { drawer.confirmSlot("reset", id); }
}
