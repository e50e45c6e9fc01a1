/*
 * Measures foreground playtime of the game activity and runs periodic automatic backups. `attach`
 * creates one instance, which registers for the application's activity lifecycle callbacks.
 * Resuming the game activity opens a timed segment and posts a checkpoint tick every 60 s and a
 * backup first after 30 s, then every 180 s, on the main looper. Pausing cancels both and records
 * a closing checkpoint. Checkpoints and backups share one worker thread, so they run in the order
 * they are queued.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflinePlaytime implements Application.ActivityLifecycleCallbacks {
    private static OfflinePlaytime instance;
    final Application app;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private OfflineForegroundSegment segment;
    /**
     * These flags are volatile because the worker thread reads them while the main thread sets
     * them. `backupQueued` stops backups from piling up on the worker.
     */
    volatile boolean active, backupQueued;

    private OfflinePlaytime(Application app) { this.app = app; app.registerActivityLifecycleCallbacks(this); }

    /**
     * The helper attach calls run on every call; only the playtime instance is created once.
     */
    public static synchronized void attach(Activity activity) {
        OfflineCloudAndroid.attach(activity);
        OfflineBetaLogs.init(activity);
        OfflineLaunch.ready(activity);
        if (instance == null) instance = new OfflinePlaytime(activity.getApplication());
    }

    /**
     * Only the exact game activity class counts; other activities are ignored.
     */
    private boolean game(Activity activity) { return activity.getClass().getName().equals("net.torbetec.toybox.AppActivity"); }

    @Override public void onActivityResumed(final Activity activity) {
        // The active flag stops a repeated resume from opening a second segment or doubling the
        // posted timers.
        if (!game(activity) || active) return;
        OfflineBetaLogs.lifecycle(activity, "appResume");
        OfflineSidebar.attach(activity);
        OfflineMultiResultScreen.attach(activity);
        OfflineEventsAndroid.attach(activity);
        OfflineAppUpdate.attach(activity);
        OfflineMemoryDiagnostics.foreground(true);
        OfflineRestart.resumePrompt(activity);
        active = true;
        // The segment records monotonic time, wall time and the boot count, which is 0 when that
        // setting is unavailable.
        segment = new OfflineForegroundSegment(SystemClock.elapsedRealtime(), System.currentTimeMillis(),
                Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 0));
        handler.postDelayed(tick, 60_000L);
        handler.postDelayed(backup, 30_000L);
    }

    @Override public void onActivityPaused(Activity activity) {
        if (!game(activity) || !active) return;
        OfflineMemoryDiagnostics.foreground(false);
        handler.removeCallbacks(tick); handler.removeCallbacks(backup);
        checkpoint(false); active = false;
        OfflineBetaLogs.lifecycle(activity, "appPause");
    }

    /**
     * The elapsed time and the segment are captured on the calling thread, so the checkpoint
     * reflects when it was requested rather than when the worker runs it. A false `continuing`
     * marks the segment's end.
     */
    final void checkpoint(final boolean continuing) {
        final long elapsed = SystemClock.elapsedRealtime();
        final OfflineForegroundSegment open = segment;
        if (open == null) return;
        worker.execute(new Runnable() { public void run() {
            open.checkpoint(elapsed, continuing, (delta, mono, wall, boot, stillActive) ->
                    OfflineBackend.playtime(app, delta, mono, wall, boot, stillActive));
        }});
    }
    private final Runnable tick = new Runnable() { public void run() {
        // The tick reposts itself every 60 s for as long as the game stays active.
        if (!active) return; checkpoint(true); handler.postDelayed(this, 60_000L);
    }};
    private final Runnable backup = new Runnable() { public void run() {
        // The active flag is checked again on the worker, and the finally block clears
        // `backupQueued` even if the backup throws.
        if (!active) return; if (!backupQueued) { backupQueued = true; worker.execute(new Runnable() { public void run() { try {
            if (active) OfflineBackend.automaticBackup(app); } finally { backupQueued = false; }}}); }
        handler.postDelayed(this, 180_000L);
    }};
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
