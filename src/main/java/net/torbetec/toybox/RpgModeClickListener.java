/*
 * Saves a chosen RPG mode by showing a saving note, building an updated copy of the drawer
 * settings and sending it to RpgModeSaveTask on the MENU_WORK executor.
 */
package net.torbetec.toybox;

import android.content.DialogInterface;

import org.json.JSONObject;

class RpgModeClickListener implements DialogInterface.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final String mode;

    RpgModeClickListener(OfflineSidebar.Drawer drawer, String mode) { this.drawer = drawer; this.mode = mode; }

    @Override public void onClick(DialogInterface d, int w) {
        if (drawer.busy) return; drawer.busy = true; drawer.body.removeAllViews(); drawer.note("Saving RPG mode...");
        // The string round trip copies the settings, so the drawer's own object is left unchanged.
        JSONObject update; try { update = new JSONObject(drawer.settings.toString());
            // In hardcore mode the choice only sets hardcoreRpg, which is true for standard, and
            // rpgMode stays hardcore.
            if (drawer.settings.optString("rpgMode").equals("hardcore")) update.put("hardcoreRpg", mode.equals("standard"));
            else update.put("rpgMode", mode); } catch (Exception e) { drawer.busy = false; drawer.main(); return; }
        OfflineSidebar.MENU_WORK.submit(new RpgModeSaveTask(this, update));
    }

}
