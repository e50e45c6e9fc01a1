/*
 * Forwards a click to the drawer's renameSlot for the slot id captured at construction.
 */
package net.torbetec.toybox;

class RenameSlotClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id;
    RenameSlotClickListener(OfflineSidebar.Drawer drawer, int id) { this.drawer = drawer; this.id = id; }
    @Override public void onClick(android.view.View ignored) { drawer.renameSlot(id); }
}
