package net.torbetec.toybox;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Entry points of the beta logs: opens the process's log store, records activity lifecycle
 * events, and builds the logs archive that a problem report shares.
 */
public final class OfflineBetaLogs {
    private OfflineBetaLogs() {}

    /**
     * Safe to call from every entry point: the store is created once per process, in
     * files/forge-logs, and set active. A store that cannot be opened leaves logging off, and
     * the next call tries again.
     */
    public static synchronized void init(Context context) {
        if (OfflineBetaLogStore.active != null) return;
        try {
            OfflineBetaLogStore.active = new OfflineBetaLogStore(
                new File(context.getApplicationContext().getFilesDir(), "forge-logs"));
        } catch (Exception ignored) {
            return;
        }
        // An uncaught exception is stored as last-crash.json before the previous handler runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                OfflineBetaLogStore.failure("/client/crash", error, true);
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    public static void lifecycle(Activity activity, String name) {
        try {
            OfflineBetaLogStore.event(name, new JSONObject()
                .put("activity", activity.getClass().getSimpleName())
                .put("taskId", activity.getTaskId()).put("finishing", activity.isFinishing()));
        } catch (Exception ignored) { }
    }

    /** The data screen's "Report a startup problem" and "Report a problem". */
    public static void show(Activity activity) {
        OfflineProblemReport.show(activity, false);
    }

    /**
     * Writes cacheDir/forge-exports/saoub-forge-logs-<UTC time>.zip. The slot summary and the save
     * come from the backend only when its slots are loaded; the save only when asked for.
     */
    static File export(Context context, String note, boolean includeSave, boolean readOnly) throws Exception {
        init(context);
        OfflineBetaLogStore store = OfflineBetaLogStore.active;
        if (store == null) throw new java.io.IOException("Logs are unavailable on this device");
        JSONObject summary = new JSONObject();
        String save = null;
        if (OfflineBackend.diagnosticReady()) {
            try {
                JSONObject snapshot = OfflineBackend.betaSnapshot(context, includeSave);
                summary = snapshot.getJSONObject("summary");
                save = snapshot.optString("save", null);
            } catch (Exception failure) {
                summary.put("snapshotError", failure.getClass().getSimpleName());
            }
        }
        String build = "";
        try { build = OfflineAppUpdate.installed(context); } catch (Exception ignored) { }
        summary.put("build", build).put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL)
            .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("readOnly", readOnly).put("note", note == null ? "" : note);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return store.export(new File(context.getCacheDir(), "forge-exports"),
            "saoub-forge-logs-" + format.format(new Date()) + ".zip", summary, save);
    }
}
