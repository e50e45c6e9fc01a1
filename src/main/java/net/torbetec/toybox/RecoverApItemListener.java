/*
 * Turns the chosen bread into a recoverAp request and passes it to the drawer's apConfirm with
 * matching texts.
 */
package net.torbetec.toybox;

class RecoverApItemListener implements android.content.DialogInterface.OnClickListener {
    final RecoverApListener parent;
    RecoverApItemListener(RecoverApListener parent) { this.parent = parent; }
    @Override public void onClick(android.content.DialogInterface ignored, int which) {
        // Index 0 is the 50 AP bread and any other index is the full bread, matching the order of
        // RecoverApListener's list.
        long itemId = which == 0 ? 251000001L : 251000002L;
        try {
            parent.drawer.apConfirm(new org.json.JSONObject()
                    .put("action", "recoverAp")
                    .put("itemId", itemId)
                    .put("operation", java.util.UUID.randomUUID().toString()),
                    "Use one AP Recovery Bread?",
                    "Restores " + (which == 0 ? "50 AP" : "your maximum AP") + " up to 999 AP. "
                            + "Uses one bread and restarts to refresh the game. This does not heal HP or MP.");
        } catch (Exception failure) { android.widget.Toast.makeText(parent.drawer.activity, failure.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
    }
}
