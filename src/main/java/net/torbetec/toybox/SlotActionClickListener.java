package net.torbetec.toybox;

/**
 * Slot ids start at 1, so entry id - 1 is checked. An out-of-range id or missing slots data throws
 * and is shown as a toast.
 */
class SlotActionClickListener implements android.content.DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final String command; private final int id;
    SlotActionClickListener(OfflineSidebar.Drawer drawer, String command, int id) { this.drawer = drawer; this.command = command; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int button) {
        try {
            // A reset or an empty slot needs a new save mode first; otherwise act on the existing save.
            if (command.equals("reset") || drawer.state.getJSONObject("slots").getJSONArray("entries")
                    .getJSONObject(id - 1).isNull("file")) drawer.newSaveMode(command, id);
            else drawer.slotAction("slot", command, id, false);
        } catch (Exception failure) { android.widget.Toast.makeText(drawer.activity, failure.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
    }
}
