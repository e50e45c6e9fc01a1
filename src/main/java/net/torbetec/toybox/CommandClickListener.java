/*
 * Runs the chosen command through CommandTask on the shared MENU_WORK executor rather than on the
 * UI thread.
 */
package net.torbetec.toybox;

class CommandClickListener implements android.content.DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final org.json.JSONObject command;
    CommandClickListener(OfflineSidebar.Drawer drawer, org.json.JSONObject command) { this.drawer = drawer; this.command = command; }
    @Override public void onClick(android.content.DialogInterface ignored, int choice) {
        // The drawer's busy flag drops further taps until CommandResultTask clears it.
        if (drawer.busy) return; drawer.busy = true;
        OfflineSidebar.MENU_WORK.execute(new CommandTask(this, command));
    }
}
