/*
 * First of three dialogs for a new save. It maps the tapped mode to its allowed paces and opens
 * the pace list, which PaceSelectListener handles.
 */
package net.torbetec.toybox;

class ModeSelectListener implements android.content.DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final String[] modes; private final String command; private final int id;
    ModeSelectListener(OfflineSidebar.Drawer drawer, String[] modes, String command, int id) { this.drawer = drawer; this.modes = modes; this.command = command; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int modeChoice) {
        final String mode = modes[modeChoice];
        // Shown labels and pace keys are parallel arrays, so entry i picks paces[i]. "deathgame"
        // allows only "fast", shown as "Weekly (required)"; other modes offer four paces.
        final String[] paces = mode.equals("deathgame") ? new String[] {"fast"}
                : new String[] {"default", "fast", "daily", "original"};
        new android.app.AlertDialog.Builder(drawer.activity).setTitle("Choose pace").setItems(mode.equals("deathgame") ? new String[] {"Weekly (required)"}
                : new String[] {"Default", "Weekly", "Keep the Doctor Away", "Original"}, new PaceSelectListener(this, paces, mode, command, id)).show();
    }
}
