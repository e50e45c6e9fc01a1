/*
 * Drives the app's restart handoff. prompt shows a non-cancelable dialog whose button calls
 * restart, which launches OfflineDataRepairActivity in a cleared new task carrying a ticket from
 * OfflineRestartTicket; acceptLaunch then consumes that ticket on the new launch. The static
 * required flag remembers that a restart is owed so resumePrompt can show the dialog again,
 * restarting stops overlapping handoffs, and restartDialog holds a weak reference to the current
 * dialog. After each handoff attempt, a five-second timer re-enables the button so the user can
 * retry.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public final class OfflineRestart {
    /**
     * Set by every prompt or restart request and never cleared in this class, so once it is true,
     * resumePrompt keeps showing the dialog in this process.
     */
    private static volatile boolean required;
    /**
     * Guarded by the class lock; it is true from the start of a handoff until the handoff fails or
     * the five-second timer resets it.
     */
    static boolean restarting;
    /**
     * Weak, so this static field does not keep the dialog or its activity alive.
     */
    static WeakReference<AlertDialog> restartDialog = new WeakReference<AlertDialog>(null);

    /**
     * Returns false when the ticket store rejects the launch, for example when the ticket was
     * already used or was created by this same process, which means the old process has not been
     * replaced yet.
     */
    public static boolean acceptLaunch(final Activity activity) throws JSONException {
        final String ticket = activity.getIntent().getStringExtra("forgeRestartTicket");
        if (OfflineRestartTicket.accept(activity.getFilesDir(), ticket,
                android.os.Process.myPid()) == false) {
            Log.i("SAOARS_OFFLINE",
                    "Ignored duplicate or premature restart launch");
            return false;
        }
        // FLAG_NO_CREATE returns an existing request-2401 PendingIntent or null, so this only
        // cancels a previously scheduled alarm and never creates one.
        final PendingIntent timeout = PendingIntent.getActivity(activity, 2401,
                new Intent().setClassName(activity,
                        "net.torbetec.toybox.OfflineDataActivity"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (timeout != null) {
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                    .cancel(timeout);
            timeout.cancel();
        }
        // Dropping the ticket means later calls on this intent pass a null ticket instead of the
        // consumed one.
        activity.getIntent().removeExtra("forgeRestartTicket");
        return true;
    }

    public static void prompt(final Activity activity) {
        required = true;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // No dialog is shown for a finishing activity or while one is already showing, so
                // repeated calls show at most one.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                final AlertDialog existing = restartDialog.get();
                if (existing != null && existing.isShowing()) return;
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle("Restart to load this save")
                        .setMessage("The save selection has changed. Restart to load it before continuing. Your saved progress is kept.")
                        .setCancelable(false)
                        .setPositiveButton("Restart", null)
                        .create();
                restartDialog = new WeakReference<AlertDialog>(dialog);
                dialog.show();
                // The click listener is set after show() because getButton is only usable once the
                // dialog is shown, and replacing the default handler keeps the dialog open while
                // the restart runs.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View button) {
                        dialog.setMessage("Restarting to load this save...");
                        button.setEnabled(false);
                        restart(activity);
                    }
                });
            }
        });
    }

    /** Shows the restart prompt on the current game activity from any thread. */
    public static void requireRestart(final Context context) {
        required = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // With no game activity, only the flag is set, and the dialog appears later
                // through resumePrompt.
                final Activity activity = OfflineLaunch.game();
                if (activity != null) prompt(activity);
            }
        });
    }

    /** Starts the restart handoff and offers a retry if it has not happened after five seconds. */
    public static void restart(final Activity activity) {
        required = true;
        try {
            restart(activity, false);
        } catch (Exception error) {
            // A failed handoff is logged and the prompt is shown again; the retry timer below is
            // still scheduled.
            OfflineBetaLogStore.failure("/client/restart", error, false);
            prompt(activity);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Clearing the guard lets the next Restart tap start a new handoff. Because this
                // runs on the main thread, prompt runs at once, so restartDialog already holds the
                // dialog on the next line.
                synchronized (OfflineRestart.class) { restarting = false; }
                prompt(activity);
                final AlertDialog dialog = restartDialog.get();
                if (dialog == null || dialog.isShowing() == false) return;
                dialog.setMessage("Restart to load this save. Android has not finished restarting; tap Restart to retry. Your saved progress is kept.");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }, 5000L);
    }

    private static void restart(final Activity activity, final boolean repair) {
        synchronized (OfflineRestart.class) {
            // Only one handoff runs at a time; a call made while restarting returns without
            // launching.
            if (restarting) return;
            restarting = true;
        }
        // NEW_TASK plus CLEAR_TASK replaces the current task with the repair activity.
        final Intent restart = new Intent()
                .setClassName(activity, "net.torbetec.toybox.OfflineDataRepairActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            // The ticket records this process id, so acceptLaunch refuses it until the launch
            // arrives in a different process.
            restart.putExtra("forgeRestartTicket", OfflineRestartTicket.create(
                    activity.getFilesDir(), android.os.Process.myPid()));
            if (repair) restart.putExtra("repairRequest",
                    OfflineDataLaunch.request(activity.getFilesDir()));
            activity.startActivity(restart);
        } catch (final Exception error) {
            // Resets the guard before rethrowing, so a later tap can retry.
            synchronized (OfflineRestart.class) { restarting = false; }
            throw new IllegalStateException("Cannot open game restart", error);
        }
        Log.i("SAOARS_OFFLINE", "Foreground restart handoff requested pid="
                + android.os.Process.myPid());
    }

    public static void restartData(final Activity activity) {
        restartData(activity, false);
    }

    /**
     * Unlike restart, this always adds a repairRequest, passes nativeLoadFailure as an extra, and
     * neither checks nor sets the restarting guard.
     */
    static void restartData(final Activity activity,
            final boolean nativeLoadFailure) {
        final Intent repair = new Intent()
                .setClassName(activity,
                        "net.torbetec.toybox.OfflineDataRepairActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            repair.putExtra("forgeRestartTicket",
                    OfflineRestartTicket.create(activity.getFilesDir(),
                            android.os.Process.myPid()));
            repair.putExtra("repairRequest",
                    OfflineDataLaunch.request(activity.getFilesDir()));
            repair.putExtra("forgeNativeLoadFailure", nativeLoadFailure);
            activity.startActivity(repair);
        } catch (final Exception error) {
            throw new IllegalStateException("Cannot open data repair", error);
        }
    }

    public static void resumePrompt(final Activity activity) {
        if (required) prompt(activity);
    }
}
