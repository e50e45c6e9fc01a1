/*
 * Starts, at most once per process, a low-priority daemon thread that checks 12 times, five
 * seconds apart, whether the main looper runs a posted task within six seconds. On the first two
 * misses it logs a startupMainThreadDelay event with the state and top stack frames of threads
 * named main or starting with GLThread, Forge or AsyncTask. Any exception ends the watcher
 * silently.
 */
package net.torbetec.toybox;

/**
 * Watches the main thread during startup and logs selected thread stacks when
 * it stops answering posted work.
 */
public final class OfflineStartupDiagnostics {
    /**
     * Read and set only inside the synchronized start, so repeat calls return without creating a
     * second thread.
     */
    private static boolean started;

    public static synchronized void start(final String build) {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                    int reported = 0;
                    // Each round sleeps 5 s and waits up to 6 s more, so the watch lasts about 60
                    // to 132 seconds.
                    for (int i = 0; i < 12; i++) {
                        Thread.sleep(5000L);
                        final java.util.concurrent.CountDownLatch alive = new java.util.concurrent.CountDownLatch(1);
                        handler.post(new Runnable() {
                            public void run() { alive.countDown(); }
                        });
                        // The latch is released on the main thread, so true means the main looper
                        // ran the posted task within 6 s.
                        if (alive.await(6L, java.util.concurrent.TimeUnit.SECONDS)) {
                            continue;
                        }
                        // The post-increment reports on the first and second misses; later misses
                        // are skipped, but the loop keeps running.
                        if (reported++ >= 2) {
                            continue;
                        }
                        org.json.JSONArray threads = new org.json.JSONArray();
                        java.util.Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
                        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                            Thread current = entry.getKey();
                            String name = current.getName();
                            // The watcher thread is named "Forge startup observation", so it
                            // passes this filter too.
                            if (!name.equals("main") && !name.startsWith("GLThread")
                                    && !name.startsWith("Forge") && !name.startsWith("AsyncTask")) {
                                continue;
                            }
                            StackTraceElement[] frames = entry.getValue();
                            org.json.JSONArray selected = new org.json.JSONArray();
                            for (StackTraceElement frame : frames) {
                                if (selected.length() == 24) {
                                    break;
                                }
                                selected.put(frame.toString());
                            }
                            threads.put(new org.json.JSONObject().put("thread", name)
                                    .put("state", current.getState().toString()).put("stack", selected));
                            // The map's iteration order is not specified, so which matching
                            // threads fit under the 12-thread cap can vary.
                            if (threads.length() == 12) {
                                break;
                            }
                        }
                        // The 6000 reported matches the 6-second await that just expired.
                        OfflineBetaLogStore.event("startupMainThreadDelay", new org.json.JSONObject()
                                .put("build", build).put("unresponsiveMsAtLeast", 6000)
                                .put("threads", threads));
                    }
                } catch (Exception ignored) {
                }
            }
        }, "Forge startup observation");
        // As a daemon, the watcher does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
