package net.torbetec.toybox;

// Samples memory every 15 seconds while the app is in the foreground and sampling has not expired.
class ForegroundSampleTask implements Runnable {
    public void run() {
        synchronized (OfflineMemoryDiagnostics.class) {
            // Returning without reposting ends the chain; something else must post the task again
            // to resume.
            if (!OfflineMemoryDiagnostics.foreground || OfflineMemoryDiagnostics.expired()) return;
        }
        OfflineMemoryDiagnostics.sample("foreground-sample");
        OfflineMemoryDiagnostics.worker.postDelayed(this, 15_000L);
    }
}
