/*
 * Last step of the mode, pace and multiplier chain. On the positive button it asks the drawer,
 * reached through three parent links, to run a "slot" action with the chosen values.
 */
package net.torbetec.toybox;

class CreateSaveConfirmListener implements android.content.DialogInterface.OnClickListener {
    final MultiplierSelectListener parent; private final String command; private final int id; private final org.json.JSONObject values;
    CreateSaveConfirmListener(MultiplierSelectListener parent, String command, int id, org.json.JSONObject values) { this.parent = parent; this.command = command; this.id = id; this.values = values; }
    @Override public void onClick(android.content.DialogInterface ignored, int button) {
        // The boolean argument is true only when command is "reset".
        parent.parent.parent.drawer.slotAction("slot", command, id, command.equals("reset"), values);
    }
}
