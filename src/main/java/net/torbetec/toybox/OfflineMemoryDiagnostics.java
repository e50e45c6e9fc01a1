package net.torbetec.toybox;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Samples the process memory into memory-session.jsonl in the log root: once when the game is
 * initialized, every 15 s in the foreground, and after backend routes, for the first 30 minutes
 * of the process. The previous session's samples stay in memory-previous-session.jsonl. At start
 * it also captures the recent native crash exits into OfflineNativeExitStore.
 */
final class OfflineMemoryDiagnostics {
    /** Guards the two sample files. */
    static final Object FILES = new Object();
    /** How long after start samples are taken. */
    static final long WINDOW = 30L * 60_000L;
    /** At most this many route samples wait on the worker at once; further routes are skipped. */
    static final int MAX_QUEUED = 2;
    /** The session file stops growing at this size; later samples are dropped. */
    static final long MAX_FILE = 2L * 1024 * 1024;
    private static final ForegroundSampleTask FOREGROUND = new ForegroundSampleTask();

    // The fields below are guarded by the class lock.
    static boolean foreground;
    static int queued;
    static Handler worker;
    private static Context context;
    private static long startedAt;

    private OfflineMemoryDiagnostics() {}

    /**
     * Runs once per process, when the game activity is ready. Later calls return at once.
     */
    static synchronized void start(Context app) {
        if (worker != null) return;
        context = app.getApplicationContext();
        startedAt = SystemClock.elapsedRealtime();
        HandlerThread thread = new HandlerThread("ForgeMemory", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        worker.post(new SessionRotateTask());
        worker.post(new Runnable() { public void run() { captureExits(); } });
        if (foreground) worker.post(FOREGROUND);
    }

    static synchronized boolean expired() {
        return SystemClock.elapsedRealtime() - startedAt > WINDOW;
    }

    /**
     * The foreground chain is restarted on each return to the foreground, and ends by itself in
     * the background. Removing the pending task first keeps a single chain.
     */
    static synchronized void foreground(boolean value) {
        foreground = value;
        if (worker == null || expired()) return;
        worker.removeCallbacks(FOREGROUND);
        if (value) worker.post(FOREGROUND);
    }

    /** Routes are logged in the normalized form of OfflineBetaLogStore.route. */
    static synchronized void route(String route) {
        if (worker == null || expired() || queued >= MAX_QUEUED) return;
        queued++;
        worker.post(new QueuedSampleTask(OfflineBetaLogStore.route(route)));
    }

    /** Appends one sample line; does nothing without an active log store. */
    static void sample(String reason) {
        try {
            OfflineBetaLogStore store = OfflineBetaLogStore.active;
            if (store == null) return;
            Runtime runtime = Runtime.getRuntime();
            JSONObject line = new JSONObject().put("timeUtc", System.currentTimeMillis())
                .put("uptimeMs", SystemClock.elapsedRealtime() - startedAt).put("reason", reason)
                .put("session", store.session)
                .put("javaUsed", runtime.totalMemory() - runtime.freeMemory()).put("javaMax", runtime.maxMemory())
                .put("nativeAllocated", Debug.getNativeHeapAllocatedSize()).put("nativeSize", Debug.getNativeHeapSize())
                .put("pssKiB", Debug.getPss());
            Context app = context;
            if (app != null) {
                ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memory);
                line.put("availMem", memory.availMem).put("totalMem", memory.totalMem).put("lowMemory", memory.lowMemory);
            }
            byte[] data = (line.toString() + "\n").getBytes("UTF-8");
            synchronized (FILES) {
                File file = new File(store.root, "memory-session.jsonl");
                if (file.length() + data.length > MAX_FILE) return;
                try (FileOutputStream out = new FileOutputStream(file, true)) { out.write(data); }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Native crash exits of this package (API 30 and later) go to the exit store, each with its
     * trace, which the platform offers only through getTraceInputStream.
     */
    static void captureExits() {
        try {
            OfflineBetaLogStore store = OfflineBetaLogStore.active;
            if (store == null || Build.VERSION.SDK_INT < 30) return;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0,
                OfflineNativeExitStore.KEEP);
            OfflineNativeExitStore exitStore = new OfflineNativeExitStore(store.root);
            for (final ApplicationExitInfo info : exits) {
                if (info.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                JSONObject exit = new JSONObject().put("timestamp", info.getTimestamp()).put("pid", info.getPid())
                    .put("reason", info.getReason()).put("status", info.getStatus())
                    .put("importance", info.getImportance()).put("pss", info.getPss()).put("rss", info.getRss())
                    .put("description", info.getDescription()).put("processName", info.getProcessName());
                JSONObject captured = exitStore.capture(exit, Build.VERSION.SDK_INT, new OfflineNativeExitStore.Source() {
                    public InputStream open() throws IllegalAccessException, NoSuchMethodException,
                            java.lang.reflect.InvocationTargetException {
                        return (InputStream) info.getClass().getMethod("getTraceInputStream").invoke(info);
                    }
                });
                if (captured != null) OfflineBetaLogStore.event("nativeExit", new JSONObject()
                    .put("timestamp", info.getTimestamp()).put("traceStatus", captured.optString("traceStatus"))
                    .put("attempts", captured.optInt("attempts")));
            }
        } catch (Exception ignored) { }
    }

    /** Adds both sample files, when present, to a logs archive. */
    static void export(File root, ZipOutputStream zip) throws IOException {
        synchronized (FILES) {
            for (String name : new String[] { "memory-previous-session.jsonl", "memory-session.jsonl" }) {
                File file = new File(root, name);
                if (file.isFile()) OfflineBetaLogStore.entry(zip, name, OfflineBetaLogStore.read(file).getBytes("UTF-8"));
            }
        }
    }
}
