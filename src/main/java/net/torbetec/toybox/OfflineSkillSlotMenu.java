/*
 * Shows a dialog for lowering the skill level picked in the native Forge screen, with both backend
 * calls run off the UI thread. open first takes a snapshot of the selection and asks
 * OfflineBackend for a skillSlotView of that character. Back on the UI thread it matches the
 * selection against the returned slots and offers only strictly lower levels in a spinner.
 * Confirming sends a lowerSelectedSkill request with the chosen level, then runs the caller's
 * closeForge callback and shows a toast. Each call goes through request, which pairs a blocking
 * progress dialog with the single shared worker thread.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native offline Forge skill UI that only lowers skill levels. */
public final class OfflineSkillSlotMenu {
    /**
     * One worker thread serves every request, so backend jobs run one after another in submission
     * order and never in parallel.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Lists each checked exception a backend job may throw, so the anonymous jobs can call through
     * without wrapping; request catches them all as Exception.
     */
    interface Job { JSONObject run() throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException; }

    /**
     * Runs on the UI thread with the job's result, and any exception it throws is shown by error.
     */
    interface Result { void ready(JSONObject data) throws IOException, JSONException; }

    /**
     * Guards UI work posted from the worker thread, since a finishing or destroyed activity must
     * not show or dismiss dialogs.
     */
    static boolean alive(Activity activity) { return !activity.isFinishing() && !activity.isDestroyed(); }
    /**
     * The exception message becomes the dialog text, so the IOException messages thrown below are
     * written for the player.
     */
    static void error(Activity activity, Exception e) { new AlertDialog.Builder(activity).setTitle("Lower skill").setMessage(e.getMessage()).setPositiveButton("OK", null).show(); }

    public static void open(final Activity activity, final Runnable closeForge) {
        request(activity, new Job() { public JSONObject run() throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
            JSONObject selection = OfflineNativeSkill.snapshot();
            // The snapshot is attached to the backend reply under "selection", so the UI callback
            // receives both in one object.
            return OfflineBackend.forge(activity.getApplicationContext(), new JSONObject().put("action", "skillSlotView").put("pcId", selection.getLong("pcId"))).put("selection", selection);
        }}, new Result() { public void ready(JSONObject data) throws IOException, JSONException {
            final JSONObject selected = data.getJSONObject("selection");
            // Builds the key in the same form as the slot keys, e.g. extra slot 3 becomes
            // "extra:3" and normal slot 1 becomes "normal:1".
            String selectedKey = (selected.getBoolean("extra") ? "extra:" : "normal:") + selected.getInt("slot");
            final JSONObject slot; JSONObject found = null; JSONArray slots = data.getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) if (slots.getJSONObject(i).getString("key").equals(selectedKey)) found = slots.getJSONObject(i);
            // A missing key aborts with a player-facing error before any dialog is built.
            if (found == null) throw new IOException("This skill is already at its minimum level, or is an automatic limit-break skill.");
            slot = found;
            // The snapshot and the backend view can disagree while the last change is still
            // unsaved, and refusing here avoids lowering from a stale level.
            if (slot.getInt("level") != selected.getInt("level")) throw new IOException("This skill is still saving. Close Forge and try again in a moment.");
            // levels and labels stay index-aligned, so a spinner position maps straight back to a
            // level.
            final ArrayList<Integer> levels = new ArrayList<Integer>(); final ArrayList<String> labels = new ArrayList<String>();
            JSONArray available = slot.getJSONArray("levels");
            for (int i = 0; i < available.length(); i++) {
                int level = available.getInt(i);
                // Keeps only levels strictly below the current one, e.g. current 3 with available
                // [3, 2, 1, 0] gives "Level 2", "Level 1" and "Not learned".
                if (level >= selected.getInt("level")) continue; // lower only
                levels.add(Integer.valueOf(level)); labels.add(level == 0 ? "Not learned" : "Level " + level);
            }
            final LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
            // Converts 18dp to pixels, e.g. a density of 2.0 gives 36 px; the value is used for
            // the outer padding and the gap above the note.
            int padding = Math.round(activity.getResources().getDisplayMetrics().density * 18);
            layout.setPadding(padding, padding, padding, padding);
            TextView summary = new TextView(activity); summary.setText(data.getString("name") + "\n\n" + selected.getString("name") + " - Level " + selected.getInt("level") + "\n\nLower to:");
            layout.addView(summary); final Spinner spinner = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); layout.addView(spinner);
            TextView note = new TextView(activity); note.setText("Updates immediately. Spent materials are not refunded. You can raise the level again in Skill Slots."); note.setPadding(0, padding, 0, 0); layout.addView(note);
            // The positive button gets a null listener here and receives its real handler after
            // show.
            final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Lower selected skill").setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Lower skill", null).create();
            // getButton returns a button only after the dialog is shown; the custom listener
            // replaces the default auto-dismiss, so the handler dismisses the dialog itself.
            dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){ public void onClick(View ignored){
                // The level is read before dismissing and kept final for use by the job and the
                // toast.
                final int chosen = levels.get(spinner.getSelectedItemPosition()); dialog.dismiss();
                request(activity, new Job(){ public JSONObject run() throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
                    // Sends the original snapshot, the active slot and the expectedSkills list
                    // from the view, together with the chosen level.
                    return OfflineBackend.forge(activity.getApplicationContext(), new JSONObject().put("action", "lowerSelectedSkill").put("selection", selected).put("activeSlot", data.getInt("activeSlot")).put("expectedSkills", data.getJSONArray("expectedSkills")).put("level", chosen));
                }}, new Result(){ public void ready(JSONObject ignoredResult){
                    // Runs only after the backend call succeeded, and level 0 is reported as a
                    // reset.
                    closeForge.run(); Toast.makeText(activity, chosen == 0 ? "Skill reset" : "Skill lowered to level " + chosen, Toast.LENGTH_SHORT).show();
                }});
            }});
        }});
    }

    static void request(final Activity activity, final Job job, final Result result) {
        // The dialog is not cancelable, so the user cannot close it while the worker runs; only
        // the UI-thread callbacks below dismiss it.
        final ProgressDialog dialog = new ProgressDialog(activity); dialog.setMessage("Reading selected skill..."); dialog.setCancelable(false); dialog.show();
        // Both outcomes return to the UI thread, and if the activity died in the meantime nothing
        // is shown and the progress dialog is left alone. Exceptions from the result callback are
        // caught separately so they also reach error.
        WORK.submit(new Runnable(){ public void run(){ try { final JSONObject data = job.run(); activity.runOnUiThread(new Runnable(){ public void run(){ if (!alive(activity)) return; dialog.dismiss(); try { result.ready(data); } catch (Exception e) { error(activity, e); } }}); } catch (final Exception e) { activity.runOnUiThread(new Runnable(){ public void run(){ if (alive(activity)) { dialog.dismiss(); error(activity, e);} }}); } }});
    }
}
