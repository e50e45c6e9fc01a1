/*
 * Streams bytes under a size limit and a time limit while sending progress to an optional sink,
 * and provides helpers that classify commands and format progress text. copy reports 0 first and
 * then the running total after each written chunk. It reports through emit, which skips a null
 * sink and swallows the sink's runtime exceptions so a failing listener cannot stop a transfer.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class OfflineCloudProgress {

    public interface Sink {
        void progress(String stage, long bytes, long total);
    }

    public interface Clock { long now(); }
    private OfflineCloudProgress() {}

    public static void copy(InputStream input, OutputStream output, long limit, long total,
            String stage, Sink sink, Clock clock) throws IOException {
        // The 55-second deadline is checked only after a read returns, so a single blocking read
        // can run past it.
        long deadline = clock.now() + 55_000L;
        byte[] buffer = new byte[65_536];
        long copied = 0L;
        emit(sink, stage, 0L, total);
        for (int count; (count = input.read(buffer)) != -1; ) {
            // An empty read is skipped without counting bytes or reporting progress.
            if (count == 0) {
                continue;
            }
            copied += count;
            if (copied > limit || clock.now() > deadline) {
                throw new IOException("Transfer exceeded limits");
            }
            output.write(buffer, 0, count);
            emit(sink, stage, copied, total);
        }
        // A negative total means the size is unknown; otherwise the copied count must equal it
        // exactly.
        if (total >= 0L && copied != total) {
            throw new IOException("Incomplete transfer");
        }
    }

    public static void emit(Sink sink, String stage, long bytes, long total) {
        if (sink != null) {
            try {
                sink.progress(stage, bytes, total);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * && binds tighter than ||, so only "public" depends on publicInteractive; every other listed
     * command is always interactive.
     */
    public static boolean interactive(String command, boolean publicInteractive) {
        return command.equals("launch") || command.equals("manual")
                || command.equals("callback")
                || command.equals("chooseCloud") || command.equals("chooseLocal")
                || command.equals("restore") || command.equals("friend")
                || command.equals("history") || command.equals("public") && publicInteractive;
    }

    public static String label(String title, long bytes, long total) {
        if (bytes < 0L) {
            return title;
        }
        String value = String.format(Locale.ROOT,
                "%.1f MB", bytes / 1_048_576d);
        // For bytes 1,572,864 and total 3,145,728 this gives the title, a newline, then "1.5 MB /
        // 3.0 MB (50%)".
        return title + "\n" + value + (total > 0L ? String.format(Locale.ROOT,
                " / %.1f MB (%d%%)", total / 1_048_576d, percent(bytes, total)) : "");
    }

    public static int percent(long bytes, long total) {
        if (total <= 0L) {
            return -1;
        }
        // Bytes are clamped into the range 0 to total before scaling, so the result is 0 to 100,
        // or -1 when total is not positive.
        return (int) (Math.min(Math.max(0L, bytes), total) * 100L / total);
    }
}
