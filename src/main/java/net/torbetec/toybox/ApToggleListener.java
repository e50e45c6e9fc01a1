/*
 * Builds a request that flips the AP-cost setting and passes it, with the confirmation texts, to
 * the drawer's apConfirm. If reading the flag or building the JSON throws, the message appears as
 * a long toast.
 */
package net.torbetec.toybox;

class ApToggleListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer;
    private final org.json.JSONObject ap;
    ApToggleListener(OfflineSidebar.Drawer drawer, org.json.JSONObject ap) { this.drawer = drawer; this.ap = ap; }
    @Override public void onClick(android.view.View ignored) {
        try {
            // The sent value is the negation of ap's current "enabled" flag, so a true flag sends
            // false.
            drawer.apConfirm(new org.json.JSONObject()
                    .put("action", "apSetting")
                    .put("enabled", !ap.getBoolean("enabled")),
                    "Change AP costs?", "This setting is saved with this save. Restart to refresh the native AP display.");
        } catch (Exception failure) { android.widget.Toast.makeText(drawer.activity, failure.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
    }
}
