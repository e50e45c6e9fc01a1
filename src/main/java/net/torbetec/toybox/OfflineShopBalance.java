package net.torbetec.toybox;

import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/** Caches the Forge Points balance in app storage as one line of decimal digits. */
public final class OfflineShopBalance {
    public static void write(File filesDir, long forgePoints) {
        AtomicFile out = new AtomicFile(new File(filesDir, "offline-forge-points.txt"));
        FileOutputStream stream = null;
        try {
            stream = out.startWrite();
            stream.write(Long.toString(forgePoints).getBytes("US-ASCII"));
            out.finishWrite(stream);
        } catch (Exception e) {
            // A failed write deletes the cached file, so no stale balance remains.
            if (stream != null) out.failWrite(stream);
            out.delete();
            Log.w("SAOARS_LOCAL", "Forge Points balance cache unavailable");
        }
    }
}
