/*
 * Sends a rename request for the slot on the calling thread and stores the backend's reply as the
 * drawer's new state.
 */
package net.torbetec.toybox;

class RenameConfirmClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int id; private final android.widget.EditText name; private final android.app.AlertDialog dialog;
    RenameConfirmClickListener(OfflineSidebar.Drawer drawer, int id, android.widget.EditText name, android.app.AlertDialog dialog) { this.drawer = drawer; this.id = id; this.name = name; this.dialog = dialog; }
    @Override public void onClick(android.view.View ignored) {
        try {
            drawer.state = OfflineBackend.forge(drawer.activity,
                    new org.json.JSONObject().put("action", "rename").put("slot", id).put("name", name.getText().toString()));
            // The dialog closes and the slot list is redrawn only on success. A failure leaves the
            // dialog open and shows the message as an error on the name field.
            dialog.dismiss(); drawer.slots();
        } catch (Exception failure) { name.setError(failure.getMessage()); }
    }
}
