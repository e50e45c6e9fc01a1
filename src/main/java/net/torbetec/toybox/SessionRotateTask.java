/*
 * Renames memory-session.jsonl to memory-previous-session.jsonl in the active log root, replacing
 * any earlier copy, then records a game-initialized sample.
 */
package net.torbetec.toybox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Moves the current session log aside before taking the initial sample.
class SessionRotateTask implements Runnable {
    public void run() {
        try {
            // The move runs under the FILES lock, and any failure is ignored, so the sample is
            // still taken.
            synchronized (OfflineMemoryDiagnostics.FILES) {
                File base = OfflineBetaLogStore.active.root;
                File current = new File(base, "memory-session.jsonl");
                File previous = new File(base, "memory-previous-session.jsonl");
                if (current.exists()) Files.move(current.toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {}
        OfflineMemoryDiagnostics.sample("game-initialized");
    }
}
