/*
 * Second dialog of the new-save chain. It records the pace and offers three cube multipliers that
 * start at a minimum set by the mode.
 */
package net.torbetec.toybox;

class PaceSelectListener implements android.content.DialogInterface.OnClickListener {
    final ModeSelectListener parent; private final String[] paces; private final String mode, command; private final int id;
    PaceSelectListener(ModeSelectListener parent, String[] paces, String mode, String command, int id) { this.parent = parent; this.paces = paces; this.mode = mode; this.command = command; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int paceChoice) {
        final String pace = paces[paceChoice];
        // The minimum is 2 for "hardcore", 3 for "deathgame" and 1 otherwise, so deathgame offers
        // x3, x4 and x5.
        final int min = mode.equals("hardcore") ? 2 : (mode.equals("deathgame") ? 3 : 1);
        new android.app.AlertDialog.Builder(parent.drawer.activity).setTitle("Cube multiplier")
                .setItems(new String[] {"x" + min, "x" + (min + 1), "x" + (min + 2)}, new MultiplierSelectListener(this, mode, pace, min, command, id)).show();
    }
}
