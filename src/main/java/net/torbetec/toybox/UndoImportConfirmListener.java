/*
 * Calls the drawer's "undoImport" slot action for the stored id with the boolean flag true, while
 * the refill path passes false.
 */
package net.torbetec.toybox;

class UndoImportConfirmListener implements android.content.DialogInterface.OnClickListener {
    final UndoImportClickListener parent; private final int id;
    UndoImportConfirmListener(UndoImportClickListener parent, int id) { this.parent = parent; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int button) {
        parent.drawer.slotAction("undoImport", null, id, true);
    }
}
