/*
 * Asks for confirmation before restoring the slot's save from before its last import. The positive
 * button hands off to UndoImportConfirmListener, and Cancel does nothing further.
 */
package net.torbetec.toybox;

class UndoImportClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id;
    UndoImportClickListener(OfflineSidebar.Drawer drawer, int id) { this.drawer = drawer; this.id = id; }
    @Override public void onClick(android.view.View ignored) {
        new android.app.AlertDialog.Builder(drawer.activity).setTitle("Undo import?")
                .setMessage("Restore this slot's previous save and restart. Progress made since that import will be replaced.")
                .setNegativeButton("Cancel", null).setPositiveButton("Undo and restart", new UndoImportConfirmListener(this, id)).show();
    }
}
