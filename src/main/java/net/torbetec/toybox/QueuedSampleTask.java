package net.torbetec.toybox;

// The queue count is released even if sampling fails.
class QueuedSampleTask implements Runnable {
    private final String reason;
    QueuedSampleTask(String reason) { this.reason = reason; }
    public void run() {
        // The decrement is done under the class lock so concurrent tasks lose no updates.
        try { OfflineMemoryDiagnostics.sample(reason); }
        finally { synchronized (OfflineMemoryDiagnostics.class) { OfflineMemoryDiagnostics.queued--; } }
    }
}
