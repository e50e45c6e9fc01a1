package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The "Report a problem" dialog: an optional note and, once the saves are loaded, the choice to
 * include the active save. It exports the logs ZIP off the main thread and shares it as
 * content://<package>.forge.logs/<name>.
 */
public final class OfflineProblemReport {
    private OfflineProblemReport() {}

    /**
     * readOnly is true while a quest is in progress; it is recorded in the report summary.
     */
    public static void show(final Activity activity, final boolean readOnly) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);
        TextView text = new TextView(activity);
        text.setText("Creates a ZIP with recent Forge logs and device details, then opens the share sheet. Nothing is sent unless you share it.");
        body.addView(text);
        final EditText note = new EditText(activity);
        note.setHint("What happened? (optional)");
        body.addView(note);
        final CheckBox save = new CheckBox(activity);
        save.setText("Include the active save");
        // The save can only be read once the game has loaded the slots.
        save.setEnabled(OfflineBackend.diagnosticReady());
        body.addView(save);
        new AlertDialog.Builder(activity).setTitle("Report a problem").setView(body)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Create logs", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    create(activity, note.getText().toString(), save.isEnabled() && save.isChecked(), readOnly);
                }
            }).show();
    }

    static void create(final Activity activity, final String note, final boolean includeSave, final boolean readOnly) {
        Toast.makeText(activity, "Preparing logs...", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            try {
                final File archive = OfflineBetaLogs.export(activity.getApplicationContext(), note, includeSave, readOnly);
                activity.runOnUiThread(new Runnable() { public void run() { share(activity, archive); } });
            } catch (final Exception error) {
                OfflineBetaLogStore.failure("/client/report", error, false);
                activity.runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(activity, error.getMessage() == null ? "Could not create the logs"
                        : "Could not create the logs: " + error.getMessage(), Toast.LENGTH_LONG).show();
                } });
            }
        } }, "ForgeProblemReport").start();
    }

    static void share(Activity activity, File archive) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Uri uri = new Uri.Builder().scheme("content")
                .authority(activity.getPackageName() + ".forge.logs").appendPath(archive.getName()).build();
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, archive.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(ClipData.newRawUri("Forge logs", uri));
            activity.startActivity(Intent.createChooser(share, "Share Forge logs"));
        } catch (Exception error) {
            Toast.makeText(activity, "No app can share the logs", Toast.LENGTH_LONG).show();
        }
    }
}
