/*
 * Opens OfflineSaveTransferActivity for the stored action with slot id 0, while
 * OpenTransferClickListener passes its own id.
 */
package net.torbetec.toybox;

class OpenDefaultTransferClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final String action;
    OpenDefaultTransferClickListener(OfflineSidebar.Drawer drawer, String action) { this.drawer = drawer; this.action = action; }
    @Override public void onClick(android.view.View ignored) {
        OfflineSaveTransferActivity.open(drawer.activity, action, 0);
    }
}
