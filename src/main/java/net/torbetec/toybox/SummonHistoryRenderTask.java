/*
 * Draws the loaded summon history into the drawer body on the UI thread: an optional button for
 * the last multi batch, an intro note, then one card per pull showing rarity, name, banner and
 * time.
 */
package net.torbetec.toybox;

import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class SummonHistoryRenderTask implements Runnable {
    final SummonHistoryLoadTask loadTask; private final String error; private final JSONObject history;

    SummonHistoryRenderTask(SummonHistoryLoadTask loadTask, String error, JSONObject history) { this.loadTask = loadTask; this.error = error; this.history = history; }

    @Override public void run() {
        OfflineSidebar.Drawer drawer = loadTask.drawer;
        // busy is cleared before the liveness check, so the drawer unlocks even when nothing can
        // be drawn.
        drawer.busy = false; if (drawer.activity.isFinishing() || drawer.activity.isDestroyed() || !drawer.dialog.isShowing()) return;
        // A load error is shown alone as a note, since history is null in that case.
        drawer.body.removeAllViews(); if (error != null) { drawer.note(error); return; }
        // If any required field is missing, drawing stops and a generic note is added after the
        // cards already placed.
        try {
            JSONObject batch = history.optJSONObject("batch");
            // The batch button appears only when the batch object has an id.
            if (batch != null && batch.has("id")) { View button = OfflineSidebar.button(drawer.activity, "View last multi batch", false); drawer.body.addView(button); button.setOnClickListener(new BatchHistoryClickListener(this, batch)); }
            JSONArray pulls = history.getJSONArray("pulls");
            drawer.note("The latest 300 individual pulls on this save, newest first. History starts with this update.");
            if (pulls.length() == 0) drawer.note("No pulls recorded yet.");
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            for (int i = 0; i < pulls.length(); ++i) {
                JSONObject pull = pulls.getJSONObject(i); ViewGroup card = drawer.card(); drawer.body.addView(card);
                // A rarity of 0 or a missing rarity drops the prefix, while 5 gives "5 stars - ".
                String rarity = pull.optInt("rarity") > 0 ? pull.getInt("rarity") + " stars - " : "";
                card.addView(OfflineSidebar.label(drawer.activity, rarity + pull.getString("name") + (pull.optBoolean("isNew") ? " - New" : ""), 15, OfflineSidebar.TEXT, false));
                // at holds seconds and Date takes milliseconds, so for example 90 becomes 90000.
                card.addView(OfflineSidebar.label(drawer.activity, pull.getString("banner") + " - " + formatter.format(new Date(pull.getLong("at") * 1000)), 12, OfflineSidebar.MUTED, false));
            }
        } catch (Exception e) { drawer.note("Could not read summon history."); }
    }

}
