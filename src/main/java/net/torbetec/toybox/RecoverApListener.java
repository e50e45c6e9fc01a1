/*
 * Shows the two AP breads with their counts from ap and passes the choice to
 * RecoverApItemListener.
 */
package net.torbetec.toybox;

class RecoverApListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer;
    private final org.json.JSONObject ap;
    RecoverApListener(OfflineSidebar.Drawer drawer, org.json.JSONObject ap) { this.drawer = drawer; this.ap = ap; }
    @Override public void onClick(android.view.View ignored) {
        try {
            // Both counts are read with getLong. If either key is missing it throws, and the
            // message is toasted instead of opening the list.
            String[] choices = {
                    "AP Recovery Bread 50 (" + ap.getLong("bread50") + ")",
                    "AP Recovery Bread (" + ap.getLong("breadFull") + ")"};
            new android.app.AlertDialog.Builder(drawer.activity)
                    .setTitle("Recover AP")
                    .setItems(choices, new RecoverApItemListener(this))
                    .setNegativeButton("Cancel", null).show();
        } catch (Exception failure) { android.widget.Toast.makeText(drawer.activity, failure.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
    }
}
