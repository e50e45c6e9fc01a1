/*
 * Fills the rename field with OfflineSlotPolicy's default name for this slot id.
 */
package net.torbetec.toybox;

class DefaultNameClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final android.widget.EditText name; private final int id;
    DefaultNameClickListener(OfflineSidebar.Drawer drawer, android.widget.EditText name, int id) { this.drawer = drawer; this.name = name; this.id = id; }
    @Override public void onClick(android.view.View ignored) {
        // If producing the default name throws, the field keeps its current text and no message is
        // shown.
        try { name.setText(OfflineSlotPolicy.defaultName(id)); } catch (Exception ignoredFailure) { }
    }
}
