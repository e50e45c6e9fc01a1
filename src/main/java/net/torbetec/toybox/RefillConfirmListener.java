/*
 * Runs the drawer's "sandboxRefill" slot action for the stored id, with a null command and the
 * boolean flag false.
 */
package net.torbetec.toybox;

class RefillConfirmListener implements android.content.DialogInterface.OnClickListener {
    final RefillClickListener parent; private final int id;
    RefillConfirmListener(RefillClickListener parent, int id) { this.parent = parent; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int button) {
        parent.drawer.slotAction("sandboxRefill", null, id, false);
    }
}
