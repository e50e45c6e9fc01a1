/*
 * Asks for confirmation before a sandbox refill of this slot. Only the positive button acts,
 * through RefillConfirmListener; Cancel just closes the dialog.
 */
package net.torbetec.toybox;

class RefillClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id;
    RefillClickListener(OfflineSidebar.Drawer drawer, int id) { this.drawer = drawer; this.id = id; }
    @Override public void onClick(android.view.View ignored) {
        new android.app.AlertDialog.Builder(drawer.activity).setTitle("Refill Forge Unbound?")
                .setMessage("Restore sandbox resource balances and restart the game. Your roster and progress stay as they are.")
                .setNegativeButton("Cancel", null).setPositiveButton("Refill and restart", new RefillConfirmListener(this, id)).show();
    }
}
