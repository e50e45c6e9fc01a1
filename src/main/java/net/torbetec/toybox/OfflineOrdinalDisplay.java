/*
 * Stores a label of up to 30 characters with no newline in offline-ordinal-end.txt through
 * AtomicFile, so a reader sees either the old or the new file. Any failure, including an invalid
 * label, leaves no file behind.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Caches a short single-line Ordinal display label in app storage. */
public final class OfflineOrdinalDisplay {
 public static void cache(Context context, String label) {
  AtomicFile out = new AtomicFile(new File(context.getFilesDir(), "offline-ordinal-end.txt"));
      FileOutputStream stream = null;
      try {
             if (label.length() > 30 || label.indexOf('\n') >= 0)
                 throw new IOException("Invalid Ordinal display label");
          stream = out.startWrite();
          // getBytes replaces characters outside ASCII with a substitute byte instead of failing.
          stream.write(label.getBytes("US-ASCII"));
      out.finishWrite(stream);
      } catch (Exception e) {
          // An aborted write is rolled back, then delete also removes any earlier copy.
          if (stream != null) out.failWrite(stream);
          out.delete();
          Log.w("SAOARS_LOCAL", "Ordinal date display cache unavailable");
      }
 }
}
