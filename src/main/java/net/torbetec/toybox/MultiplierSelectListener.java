/*
 * Third dialog of the new-save chain. It turns the tapped multiplier into a values object and asks
 * for confirmation; CreateSaveConfirmListener does the work on the positive button.
 */
package net.torbetec.toybox;

class MultiplierSelectListener implements android.content.DialogInterface.OnClickListener {
    final PaceSelectListener parent; private final String mode, pace, command; private final int min, id;
    MultiplierSelectListener(PaceSelectListener parent, String mode, String pace, int min, String command, int id) { this.parent = parent; this.mode = mode; this.pace = pace; this.min = min; this.command = command; this.id = id; }
    @Override public void onClick(android.content.DialogInterface ignored, int gemChoice) {
        try {
            // The list shows min, min+1 and min+2, so the tapped index is added to min. With min
            // 3, the second entry gives gemMultiplier 4.
            final org.json.JSONObject values = new org.json.JSONObject().put("rpgMode", mode).put("pace", pace).put("gemMultiplier", min + gemChoice);
            new android.app.AlertDialog.Builder(parent.parent.drawer.activity).setTitle("Create this save?")
                    .setMessage((OfflineForge.locked(mode) ? "This mode, pace and cube multiplier are permanent. Codes are disabled. Classic can only change to DEATH GAME.\n\n" : "")
                            + "Mode: " + (mode.equals("hardcore") ? "Classic" : mode) + "\nPace: " + pace + "\nCubes: x" + (min + gemChoice))
                    .setNegativeButton("Cancel", null).setPositiveButton("Create and restart", new CreateSaveConfirmListener(this, command, id, values)).show();
        } catch (Exception failure) { android.widget.Toast.makeText(parent.parent.drawer.activity, failure.getMessage(), android.widget.Toast.LENGTH_LONG).show(); }
    }
}
