package net.torbetec.toybox;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Caches the Season Pass display labels in app storage, as OfflineOrdinalDisplay does for the
 * Ordinal: one end label per season, one line each, and the "id|label" deadline lines.
 */
public final class OfflineSeasonPassDisplay {
    public static void cache(Context context, String labels) {
        write(new File(context.getFilesDir(), "offline-season-pass-end.txt"), labels);
    }

    public static void deadlines(Context context, String labels) {
        write(new File(context.getFilesDir(), "offline-deadlines.txt"), labels);
    }

    private static void write(File file, String labels) {
        AtomicFile out = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            // Characters outside ASCII are written as the charset's replacement byte.
            stream.write(labels.getBytes("US-ASCII"));
            out.finishWrite(stream);
        } catch (Exception e) {
            // A failed write deletes the cached file, so no stale labels remain.
            if (stream != null) out.failWrite(stream);
            out.delete();
            Log.w("SAOARS_LOCAL", "Season Pass display cache unavailable");
        }
    }
}
