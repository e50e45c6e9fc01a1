/*
 * Runs a save import and export screen. On creation it loads the slot view and then does one of
 * three things: reviews an archive that was already copied, asks for a document to import, or
 * prepares an export file for a picker or share chooser. Slow work goes through Job.start, which
 * runs a Task on the shared background executor and posts the outcome back to the main thread,
 * where render redraws everything from the Job's mode, busy flag and error. The Job survives
 * rotation as the non-configuration instance, and the file paths and picker flag are also written
 * to the saved-state bundle. Importing copies the chosen document to the cache directory, inspects
 * it, lets the user map archive slots to destinations, then imports and prompts a restart.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSaveTransferActivity extends Activity {
    /**
     * A single-thread executor shared by every instance, so Tasks run one at a time in submission
     * order, even across activities.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Completions are posted here so busy, error and the redraw change on the UI thread; the Task
     * body itself still writes mode, archive and slots on the worker thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Every checked exception a Task throws ends in Job.start's catch and becomes the user-visible
     * error string.
     */
    interface Task { void run(Job job) throws IOException, NoSuchAlgorithmException, JSONException; }

    // Transfer state retained across configuration changes; work runs on WORK and results are posted back to MAIN.
    static final class Job {
        /**
         * The application context keeps the retained Job from holding a destroyed activity; the
         * current activity is reached only through owner.
         */
        final Context context;
        /**
         * Starts empty and is pointed at each new instance in onCreate, so refresh does nothing
         * while no activity is attached.
         */
        WeakReference<OfflineSaveTransferActivity> owner = new WeakReference<>(null);
        /**
         * mode is what render dispatches on: starting, review, pickImport, pickExport, share,
         * committed or exported; a non-null error means the next render shows a failure dialog.
         */
        String action, mode = "starting", message = "Checking saves...", error;
        int slot;
        /**
         * busy blocks overlapping tasks; abandoned marks that the user left, so the finishing task
         * deletes temp data; restarting keeps the restart prompt to one showing; pickerStarted
         * stops render from relaunching a picker.
         */
        boolean busy, abandoned, restarting, pickerStarted;
        File export;
        File importFile;
        OfflineSaveTransfer.Archive archive;
        JSONObject slots;
        Job(Context context) { this.context = context.getApplicationContext(); }
        /**
         * Only the cached import copy is deleted; the export file is never removed here.
         */
        void cleanup() { archive = null; if (importFile != null) { importFile.delete(); importFile = null; } }
        void refresh() {
            OfflineSaveTransferActivity activity = owner.get();
            // Skips activities that are going away; the result is drawn later when a new instance
            // attaches and calls refresh itself.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
                activity.render();
        }
        void start(String text, final Task task) {
            // A second start while one is running is dropped, so a repeated confirm cannot launch
            // two imports.
            if (busy)
                return;
            busy = true;
            message = text;
            // busy is already true here, so this draws the progress view with the new text.
            refresh();
            WORK.execute(new Runnable() {
                @Override public void run() {
                    String outcome;
                    try {
                        task.run(Job.this);
                        outcome = null;
                    } catch (Exception error) {
                        // The exception message is shown to the user as is; a null message gets a
                        // generic fallback.
                        outcome = error.getMessage() == null ? "Unable to read this save archive" : error.getMessage();
                    }
                    final String result = outcome;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            // busy is cleared only here on the main thread, so render never sees
                            // it false while the task is still running.
                            busy = false;
                            error = result;
                            refresh();
                            // onDestroy skips cleanup while busy, so an activity that finished
                            // mid-task gets its cleanup here instead.
                            if (abandoned)
                                cleanup();
                        }
                    });
                }
            });
        }
    }

    Job job;

    /**
     * action "import" or "share" selects those flows; any other value, including none, exports
     * through a create-document picker.
     */
    public static void open(Activity activity, String action, int slot) {
        activity.startActivity(new Intent(activity, OfflineSaveTransferActivity.class)
                .putExtra("action", action).putExtra("slot", slot));
    }

    /**
     * Copies in 64 KiB chunks and checks the running total before each write. With maxBytes of 100
     * MiB, a stream one byte longer fails on its last read, and the earlier chunks stay written. A
     * null stream, which a content resolver can return, is turned into an IOException.
     */
    static void copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
        if (input == null || output == null)
            throw new IOException("Cannot open the selected document");
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > maxBytes)
                throw new IOException("Save archive exceeds the size limit");
            output.write(buffer, 0, read);
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Rotation path: the running Job is reused and reattached, and no new check task starts,
        // so any task in flight just continues.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof Job) {
            job = (Job) retained;
            job.owner = new WeakReference<>(this);
            job.refresh();
            return;
        }
        job = new Job(this);
        job.owner = new WeakReference<>(this);
        job.action = getIntent().getStringExtra("action");
        job.slot = getIntent().getIntExtra("slot", 0);
        // Process-recreation path: the restored paths let an import that was already copied go
        // straight to review, and an export that was already written is not made again.
        if (state != null) {
            String pending = state.getString("import");
            if (pending != null)
                job.importFile = new File(pending);
            String exported = state.getString("export");
            if (exported != null)
                job.export = new File(exported);
            job.pickerStarted = state.getBoolean("pickerStarted", false);
        }
        // A picker that was open when the process died delivers its result to onActivityResult,
        // which starts the work itself.
        if (job.pickerStarted)
            return;
        job.start("Checking saves...", new Task() {
            @Override public void run(Job job) throws IOException, NoSuchAlgorithmException, JSONException {
                job.slots = OfflineBackend.transferView(job.context);
                // Order of precedence: a pending import file wins, then the import action, and
                // everything else exports.
                if (job.importFile != null) {
                    job.archive = OfflineSaveTransfer.inspect(job.importFile);
                    job.mode = "review";
                } else if ("import".equals(job.action)) {
                    job.mode = "pickImport";
                } else {
                    // The export is created once per Job, and refreshGifts runs only after a new
                    // export.
                    if (job.export == null) {
                        job.export = OfflineBackend.exportSave(job.context, job.slot);
                        OfflineEventsAndroid.refreshGifts(job.context);
                    }
                    job.mode = "share".equals(job.action) ? "share" : "pickExport";
                }
            }
        });
    }

    @Override public Object onRetainNonConfigurationInstance() { return job; }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (job == null)
            return;
        if (job.export != null)
            state.putString("export", job.export.toString());
        if (job.importFile != null)
            state.putString("import", job.importFile.toString());
        // A true value keeps a recreated activity from opening a second picker while the first is
        // still showing; onActivityResult resets it.
        state.putBoolean("pickerStarted", job.pickerStarted);
    }

    /**
     * Rebuilds the whole UI from Job state in a fixed order: progress view, restart prompt, error
     * dialog, then the current mode.
     */
    final void render() {
        if (job.busy) {
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(24, 24, 24, 24);
            page.addView(new ProgressBar(this));
            TextView status = new TextView(this);
            status.setText(job.message);
            page.addView(status);
            setContentView(page);
            return;
        }
        if (!job.busy && OfflineBackend.restartRequired()) {
            OfflineRestart.prompt(this);
            return;
        }
        if (job.error != null) {
            final String error = job.error;
            // Cleared when OK is pressed or Back dismisses the dialog, so a later render, for
            // example after rotation, shows the same error again until then; OK finishes the
            // activity.
            new AlertDialog.Builder(this).setTitle("Save transfer failed").setMessage(error)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) { job.error = null; }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { job.error = null; finish(); }
                    }).show();
            return;
        }
        try {
            if (job.mode.equals("review")) {
                review();
            } else if (job.mode.equals("committed")) {
                // render runs again on every refresh and recreation, and the flag makes the
                // restart prompt appear only once.
                if (!job.restarting) {
                    job.restarting = true;
                    OfflineRestart.prompt(this);
                }
            } else if (job.mode.equals("exported")) {
                Toast.makeText(this, "Save exported", Toast.LENGTH_LONG).show();
                finish();
            } else if (!job.pickerStarted) {
                if (job.mode.equals("pickImport")) {
                    job.pickerStarted = true;
                    // Request code 2 means import and 1 means export; onActivityResult tests only
                    // for 1, so any other code is handled as import.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), 2);
                } else if (job.mode.equals("pickExport")) {
                    job.pickerStarted = true;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_TITLE, job.export.getName()), 1);
                } else if (job.mode.equals("share")) {
                    // The URI carries only the export file's name under an authority built from
                    // the package name; the read-grant flag and the ClipData let the receiving app
                    // open it.
                    Uri uri = new Uri.Builder().scheme("content")
                            .authority(getPackageName() + ".forge.logs").appendPath(job.export.getName()).build();
                    Intent share = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setClipData(ClipData.newRawUri("Forge save", uri));
                    job.pickerStarted = true;
                    startActivity(Intent.createChooser(share, "Share Forge save"));
                    // Finishes right after handing off to the chooser, with no result awaited.
                    finish();
                }
            }
        } catch (Exception error) {
            // Failures such as no app handling the intent become the error; the recursive render
            // then shows the error dialog unless a restart is required.
            job.error = error.getMessage();
            if (job.error == null)
                job.error = "Could not open the save picker";
            render();
        }
    }

    /**
     * Builds one checkbox and one destination spinner per manifest entry, keyed by source slot;
     * TreeMap iterates in ascending slot order, so the summary lists slots in that order.
     */
    private void review() throws JSONException {
        final JSONObject slots = job.slots;
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels for the current screen density.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        scroll.addView(page);
        TextView title = new TextView(this);
        title.setText("Import saves\nSelect saves and destinations. Your existing saves are backed up before replacement.");
        page.addView(title);
        final Map<Integer, CheckBox> checks = new TreeMap<>();
        final Map<Integer, Spinner> targets = new TreeMap<>();
        JSONArray manifest = job.archive.manifest.getJSONArray("slots");
        for (int index = 0; index < manifest.length(); index++) {
            JSONObject entry = manifest.getJSONObject(index);
            final int source = entry.getInt("slot");
            CheckBox check = new CheckBox(this);
            check.setText(entry.getString("slotName") + " (" + entry.getString("slotType") + ")");
            check.setChecked(true);
            page.addView(check);
            checks.put(source, check);
            Spinner destination = new Spinner(this);
            // "run" entries may go to slot 1 or 2, "open" only to slot 3, and every other type
            // only to slot 4.
            String[] labels = entry.getString("slotType").equals("run") ?
                    new String[] { "Save slot 1", "Save slot 2" } :
                    new String[] { entry.getString("slotType").equals("open") ? "Slot 3: Open Forge" : "Slot 4: Forge Unbound" };
            destination.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            if (labels.length == 2)
                destination.setSelection(source == 2 ? 1 : 0);
            page.addView(destination);
            targets.put(source, destination);
        }
        Button next = new Button(this);
        next.setText("Review selected destinations");
        page.addView(next);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        page.addView(cancel);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { finish(); } });
        setContentView(scroll);

        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    JSONObject mapping = new JSONObject();
                    StringBuilder summary = new StringBuilder();
                    boolean replace = false;
                    for (Map.Entry<Integer, CheckBox> entry : checks.entrySet()) {
                        if (!entry.getValue().isChecked())
                            continue;
                        // The type comes from the archive, not the spinner labels. For run,
                        // spinner position 0 maps to destination 1 and position 1 to destination
                        // 2; open maps to 3 and anything else to 4.
                        String type = job.archive.type(entry.getKey());
                        int destination = type.equals("run") ? targets.get(entry.getKey()).getSelectedItemPosition() + 1 :
                                type.equals("open") ? 3 : 4;
                        mapping.put(entry.getKey().toString(), destination);
                        // entries is indexed by destination minus one, so destination 3 reads
                        // entries[2].
                        JSONObject current = slots.getJSONArray("entries").getJSONObject(destination - 1);
                        summary.append("Slot ").append(destination).append(": ").append(current.getString("name"))
                                .append(current.isNull("file") ? " (empty)" : " - " + current.optString("summary"))
                                .append("\n");
                        // A single checked destination that already holds a file is enough to
                        // switch the dialog to hold-to-confirm.
                        replace |= !current.isNull("file");
                    }
                    // Throws on a mapping the archive rejects; the catch below turns that into the
                    // error dialog.
                    OfflineSaveTransfer.validateMapping(job.archive, mapping);
                    summary.append("\nThe game will restart after import.");
                    final AlertDialog dialog = new AlertDialog.Builder(OfflineSaveTransferActivity.this)
                            .setTitle(replace ? "Replace these saves?" : "Import these saves?")
                            .setMessage(summary.toString())
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton(replace ? "Hold 2 seconds to replace" : "Import and restart", null)
                            .create();
                    // AlertDialog creates its buttons only when shown, so the positive button is
                    // wired after show.
                    dialog.show();
                    final JSONObject selected = mapping;
                    final Runnable commit = new Runnable() {
                        @Override public void run() {
                            // Checked again when commit fires, because a delayed post can arrive
                            // after dismissal, after finishing, or while another task runs.
                            if (job.busy || isFinishing() || isDestroyed() || !dialog.isShowing())
                                return;
                            dialog.dismiss();
                            job.start("Importing selected saves...", new Task() {
                                @Override public void run(Job job) throws IOException, NoSuchAlgorithmException, JSONException {
                                    // Passes the revision read when the slot view was loaded,
                                    // together with the source-to-destination mapping.
                                    OfflineBackend.importSave(job.context, job.archive, selected, slots.getLong("revision"));
                                    job.archive = null;
                                    // committed makes the next render show the restart prompt.
                                    job.mode = "committed";
                                }
                            });
                        }
                    };
                    if (!replace) {
                        // Setting the button's own listener replaces the dialog's default
                        // dismissal, so the dialog stays open until commit dismisses it.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View ignored) { commit.run(); }
                        });
                        return;
                    }
                    // Overwriting existing saves needs the confirm button held down for two seconds.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnTouchListener(new View.OnTouchListener() {
                        @Override public boolean onTouch(View view, MotionEvent event) {
                            // A press schedules commit 2000 ms later, and a release or cancel
                            // before then removes it. Returning true consumes every event, so a
                            // plain tap never commits.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.removeCallbacks(commit);
                                handler.postDelayed(commit, 2000);
                                view.setPressed(true);
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                handler.removeCallbacks(commit);
                                view.setPressed(false);
                            }
                            return true;
                        }
                    });
                    // Dismissing the dialog by Cancel or back removes any pending commit.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface ignored) { handler.removeCallbacks(commit); }
                    });
                } catch (Exception error) {
                    // refresh sends this through render's error dialog, which finishes the
                    // activity on OK.
                    job.error = error.getMessage() == null ? "Invalid save selection" : error.getMessage();
                    job.refresh();
                }
            }
        });
    }

    @Override protected void onActivityResult(final int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (job == null)
            return;
        // Cleared first so a later render may open a picker again; a cancelled or empty result
        // just finishes.
        job.pickerStarted = false;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        final Uri uri = data.getData();
        job.start(request == 1 ? "Exporting save..." : "Verifying save archive...", new Task() {
            @Override public void run(Job job) throws IOException, NoSuchAlgorithmException, JSONException {
                if (request == 1) {
                    try (InputStream input = new FileInputStream(job.export);
                         OutputStream output = job.context.getContentResolver().openOutputStream(uri, "w")) {
                        // 100L << 20 is 104857600 bytes, the same 100 MiB cap used for imports.
                        copy(input, output, 100L << 20);
                    }
                    job.mode = "exported";
                    return;
                }
                // A random name gives every import its own cache file; its path is what
                // onSaveInstanceState stores.
                job.importFile = new File(job.context.getCacheDir(), "forge-import-" + UUID.randomUUID() + ".forgesave");
                try (InputStream input = job.context.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(job.importFile)) {
                    copy(input, output, 100L << 20);
                    // Syncs the copy to disk before it is inspected, so a path restored after
                    // recreation points to complete data.
                    output.getFD().sync();
                }
                job.archive = OfflineSaveTransfer.inspect(job.importFile);
                // The slot view is reloaded so the review shows the saves as they are now.
                job.slots = OfflineBackend.transferView(job.context);
                job.mode = "review";
            }
        });
    }

    @Override public void onBackPressed() {
        // Back is blocked while a task runs, so the user cannot abandon a transfer midway.
        if (job != null && job.busy) {
            Toast.makeText(this, "Please wait for the save operation to finish", Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Only the instance the Job currently points at detaches, so an older instance destroyed
        // after its replacement attached leaves the Job alone.
        if (job != null && job.owner.get() == this) {
            job.owner.clear();
            // A configuration change keeps the Job; only a real finish abandons it, and a busy Job
            // is cleaned up when its task completes.
            if (isFinishing()) {
                job.abandoned = true;
                if (!job.busy)
                    job.cleanup();
            }
        }
        super.onDestroy();
    }
}
