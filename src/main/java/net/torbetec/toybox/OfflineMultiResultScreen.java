/*
 * Shows the results of several multi summons from one batch in a paged Android dialog. A caller
 * records the activity with attach and the latest batch view with prepare. ready then reads both
 * and, on the UI thread, opens the dialog only when the batch has a new non-empty id, no dialog is
 * up, and the pending view has not changed in the meantime. The class lock guards pending, shown
 * and owner, while visible and dialogOwner track the open dialog so that a second one is never
 * stacked on top.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineMultiResultScreen {
    /**
     * True from just after a dialog is shown until its dismiss listener runs, or until showing
     * finds that the dialog's activity is gone.
     */
    static boolean visible = false;
    /**
     * Held weakly so a finished activity can be collected; ready returns early when it has been.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    private static WeakReference<Activity> dialogOwner = new WeakReference<>(null);
    /**
     * pending holds the latest view as JSON text and starts as an empty object. shown holds the id
     * of the last batch chosen for display, so a given id opens the dialog at most once.
     */
    static String pending = "{}", shown = "";
    private OfflineMultiResultScreen() {}
    static synchronized void attach(Activity activity) { owner = new WeakReference<>(activity); }
    /** A dialog whose activity is gone never reports dismissal, so visible is cleared here. */
    private static boolean showing() {
        Activity host = dialogOwner.get();
        if (visible && (host == null || host.isDestroyed())) visible = false;
        return visible;
    }
    /**
     * A view without an id carries no batch, so it clears shown; a later batch that reuses an
     * earlier id can then be displayed again.
     */
    static synchronized void prepare(JSONObject view) { pending = view.toString(); if (!view.has("id")) shown = ""; }
    public static void ready() {
        Activity activity; String source;
        // Both values are read under one lock so that the activity and the view belong to the same
        // moment.
        synchronized (OfflineMultiResultScreen.class) { activity = owner.get(); source = pending; }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject batch = new JSONObject(source);
                    String id = batch.optString("id");
                    synchronized (OfflineMultiResultScreen.class) {
                        // An empty id means there is no batch to show, and an id already in shown
                        // was handled before.
                        if (id.isEmpty() || shown.equals(id)) return;
                        // If prepare ran again after the snapshot, this stale run gives way, and
                        // the run for the newer view decides instead.
                        if (showing() || !pending.equals(source)) return;
                        // shown is set before show, so a batch that show rejects still uses up its
                        // id and is not retried.
                        shown = id;
                    }
                    show(activity, batch);
                } catch (Exception error) { Log.w("ForgeSummons", "Batch result presentation", error); }
            } });
    }
    /**
     * Builds the dialog only for a well-formed batch, with 2 to MAX groups and exactly 11 rows per
     * group. For example, 3 groups need 33 rows; any other shape returns silently.
     */
    static void show(Activity activity, JSONObject batch) {
        if (activity.isFinishing() || activity.isDestroyed() || showing()) return;
        try {
            final JSONArray rows = batch.getJSONArray("rows");
            final JSONArray groups = batch.getJSONArray("groups");
            if (groups.length() < 2 || groups.length() > OfflineMultiSummons.MAX || rows.length() != groups.length() * 11) return;
            // Converts 16 density-independent pixels to pixels; the result serves as outer
            // padding, and half of it as row spacing.
            int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(Color.rgb(20, 27, 39));
            final TextView heading = text(activity, "", 19); root.addView(heading);
            root.addView(text(activity, rows.length() + " results saved. Each multi includes its normal bonus.\nTotal spent: " + batch.getLong("spent") + ". The native animation previews the first multi.", 13));
            ScrollView scroll = new ScrollView(activity); final LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
            // Zero height with weight 1 lets the list fill whatever height the heading, text and
            // buttons leave free.
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout buttons = new LinearLayout(activity); final Button previous = new Button(activity), next = new Button(activity), done = new Button(activity);
            previous.setText("Previous"); next.setText("Next"); done.setText("Done"); for (Button button : new Button[]{previous, next, done}) buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A one-element array holds the page index so the anonymous listeners below can change
            // it.
            root.addView(buttons); final int[] current = new int[1];
            // Redraws one page from rows current*11 through current*11+10, numbering them across
            // the whole batch. On page index 1, rows 11 to 21 appear as 12 to 22. Each button is
            // enabled only when a neighbouring page exists.
            final Runnable render = new Runnable() { public void run() {
                try {
                    heading.setText("Multi " + (current[0] + 1) + " of " + groups.length() + " - Step " + groups.getJSONObject(current[0]).optInt("step", 1));
                    list.removeAllViews();
                    for (int index = current[0] * 11; index < (current[0] + 1) * 11; ++index) {
                        JSONObject row = rows.getJSONObject(index);
                        // The star prefix appears only for a positive rarity, and the New suffix
                        // only when isNew is set.
                        TextView item = text(activity, index + 1 + ". " + (row.optInt("rarity") > 0 ? row.optInt("rarity") + " stars - " : "") + row.getString("name") + (row.optBoolean("isNew") ? " - New" : ""), 15);
                        item.setPadding(0, pad / 2, 0, pad / 2); list.addView(item);
                        if (!row.optString("conversion").isEmpty()) list.addView(text(activity, row.getString("conversion"), 12));
                    }
                    scroll.scrollTo(0, 0); previous.setEnabled(current[0] > 0); next.setEnabled(current[0] + 1 < groups.length());
                } catch (Exception error) { Log.w("ForgeSummons", "Batch page", error); } } };
            final Dialog dialog = new Dialog(activity); dialog.setContentView(root); dialog.setTitle("Summon results");
            dialog.setCanceledOnTouchOutside(false);
            previous.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { if (current[0] > 0) { --current[0]; render.run(); } } });
            next.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { if (current[0] + 1 < groups.length()) { ++current[0]; render.run(); } } });
            done.setOnClickListener(new View.OnClickListener() { public void onClick(View ignored) { dialog.dismiss(); } });
            // Clearing visible here lets the next batch open after Done or the back button.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface ignored) { visible = false; } });
            // The first page is filled before showing. dialogOwner lets showing notice later that
            // the dialog's activity has been destroyed.
            render.run(); dialog.show(); visible = true; dialogOwner = new WeakReference<>(activity);
            // The window is sized to 92% of the screen width and height, after show has created
            // it.
            Window window = dialog.getWindow(); if (window != null) { window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); }
        } catch (Exception error) { visible = false; Log.w("ForgeSummons", "Batch dialog", error); }
    }
    static TextView text(Activity activity, String value, int size) { TextView text = new TextView(activity); text.setText(value); text.setTextSize(size); text.setTextColor(Color.WHITE); return text; }
}
