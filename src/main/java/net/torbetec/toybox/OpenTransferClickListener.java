/*
 * Starts OfflineSaveTransferActivity with the stored action and slot id; both values are fixed
 * when the listener is built.
 */
package net.torbetec.toybox;

class OpenTransferClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final String action; private final int id;
    OpenTransferClickListener(OfflineSidebar.Drawer drawer, String action, int id) { this.drawer = drawer; this.action = action; this.id = id; }
    @Override public void onClick(android.view.View ignored) {
        OfflineSaveTransferActivity.open(drawer.activity, action, id);
    }
}
