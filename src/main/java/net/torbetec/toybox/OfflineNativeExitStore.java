/*
 * Stores native-crash exit records and their trace files under a native-tombstones directory, and
 * bundles them into a zip for export. capture copies one exit's trace from a Source into a
 * size-capped file, writes its metadata JSON and updates index.json. The index counts attempts per
 * exit, so a failed read is retried only a bounded number of times. trim then deletes all but the
 * newest few records, and export streams the stored files into a caller's ZipOutputStream. Both
 * capture and export hold one static lock, so their writes and exports never interleave, even
 * across instances.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineNativeExitStore {
    /**
     * Byte cap for one trace, 8 * 1024 * 1024 = 8,388,608. capture aborts a copy that goes past
     * it, and export skips any larger file.
     */
    static final int MAX_TRACE = 8 * 1024 * 1024;
    /**
     * Serves as the per-exit attempt limit in capture (attempts 1 to 3) and as the number of
     * newest records that trim leaves on disk.
     */
    static final int KEEP = 3;
    /**
     * Static, so it serialises capture across all instances and with the static export.
     */
    private static final Object LOCK = new Object();
    private final File root;

    /**
     * Supplies the trace stream. capture treats a null stream as no trace and any thrown exception
     * as a failed read.
     */
    public interface Source {
        InputStream open() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    public OfflineNativeExitStore(File base) throws IOException {
        root = new File(base, "native-tombstones");
        // An existing directory is accepted; this fails only when the directory is absent and
        // mkdirs cannot create it.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create native diagnostics");
    }

    /**
     * Writes to a sibling .tmp file and then moves it over the target, so the target is replaced
     * in one move rather than written in place.
     */
    private static void atomic(File target, JSONObject json) throws IOException, JSONException {
        File temp = new File(target.getPath() + ".tmp");
        OfflineBetaLogStore.write(temp, json.toString(2).getBytes("UTF-8"));
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void export(File base, ZipOutputStream zip) {
        try {
            synchronized (LOCK) {
                // Works from the base directory rather than from an instance. A missing directory
                // lists as null and exports nothing.
                File[] files = new File(base, "native-tombstones").listFiles();
                if (files == null) return;
                // Sorting by name gives a stable entry order in the zip.
                Arrays.sort(files);
                // Only trace (.pb, .txt) and metadata (.json) files with the store's naming are
                // copied, so index.json and leftover .tmp files are left out. Anything over
                // MAX_TRACE is skipped.
                for (File file : files) if (file.isFile() &&
                        file.getName().matches("native-tombstone-[0-9]+-[0-9]+\\.(pb|txt|json)") &&
                        file.length() <= MAX_TRACE) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    InputStream input = new FileInputStream(file);
                    // If the copy fails, a failure on close is attached to the original error as
                    // suppressed rather than replacing it.
                    Throwable failure = null;
                    try {
                        byte[] buffer = new byte[32768]; int count;
                        while ((count = input.read(buffer)) != -1) zip.write(buffer, 0, count);
                    } catch (Throwable exception) { failure = exception; throw exception; }
                    finally { if (failure == null) input.close(); else try { input.close(); }
                        catch (Throwable ignored) { failure.addSuppressed(ignored); } }
                    zip.closeEntry();
                }
            }
        } catch (Throwable undeclared) {
            // Checked IOExceptions from the zip leave unchanged, even though the method declares
            // none.
            throw sneakyThrow(undeclared);
        }
    }

    private static JSONObject json(File file) throws JSONException {
        return file.exists() ? new JSONObject(OfflineBetaLogStore.read(file)) : new JSONObject();
    }

    /**
     * Reads the timestamp from a name such as native-tombstone-5000-42.json. Splitting on '-'
     * gives native, tombstone, 5000 and 42.json, and index 2 is 5000.
     */
    static long stamp(File file) {
        return Long.parseLong(file.getName().split("-")[2]);
    }

    private void trim() {
        // Only metadata files drive retention. Each one names the stem whose .pb and .txt
        // companions are deleted with it.
        File[] files = root.listFiles(new FilenameFilter() { public boolean accept(File dir, String name) {
            return name.matches("native-tombstone-[0-9]+-[0-9]+\\.json"); } });
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            // Newest timestamp first, so positions from KEEP onward hold the older records.
            public int compare(File a, File b) { return Long.compare(stamp(b), stamp(a)); } });
        // With five metadata files, the two at positions 3 and 4 lose their .json and any .pb or
        // .txt trace. Their index.json entries are pruned separately.
        for (int i = KEEP; i < files.length; i++) {
            String stem = files[i].getName().replace(".json", "");
            for (String suffix : new String[]{".pb", ".txt", ".json"}) new File(root, stem + suffix).delete();
        }
    }

    public JSONObject capture(JSONObject exit, int sdk, Source traces) {
        try {
            synchronized (LOCK) {
            long timestamp = exit.getLong("timestamp");
            if (timestamp <= 0) throw new IOException("Invalid exit timestamp");
            // The record id joins the timestamp and the pid, e.g. 5000-42. A missing pid reads as
            // 0.
            String id = Long.toString(timestamp) + "-" + exit.optInt("pid");
            File indexFile = new File(root, "index.json");
            JSONObject index = json(indexFile);
            JSONObject old = index.optJSONObject(id);
            // Skip exits already captured or retried too often.
            if (old != null && (old.optBoolean("complete") || old.optInt("attempts") >= KEEP)) return null;
            // A first capture is attempt 1. After the third stored attempt the check above returns
            // null, so an exit is read at most KEEP times.
            int attempts = old == null ? 1 : old.optInt("attempts") + 1;
            String key = "native-tombstone-" + id;
            // API level 31 and above is stored as .pb, and earlier levels as .txt.
            String extension = sdk >= 31 ? ".pb" : ".txt";
            File trace = new File(root, key + extension);
            File temp = new File(root, key + ".tmp");
            // Copies the exit by reparsing its text, so the added fields never change the caller's
            // object. complete stays false unless a non-empty trace is saved.
            JSONObject metadata = new JSONObject(exit.toString()).put("sdkAtCapture", sdk)
                    .put("pssUnit", "KiB").put("rssUnit", "KiB")
                    .put("capturedAt", System.currentTimeMillis())
                    .put("attempts", attempts).put("complete", false);
            try {
                InputStream input = traces.open();
                Throwable failure = null;
                try {
                    if (input == null) metadata.put("traceStatus", "unavailable");
                    else {
                        // The size check runs before each write, so at most MAX_TRACE bytes reach
                        // the temp file. One byte more throws, and the outer catch records that as
                        // readFailed.
                        long total = 0;
                        try (FileOutputStream output = new FileOutputStream(temp)) {
                            byte[] buffer = new byte[32768]; int count;
                            while ((count = input.read(buffer)) != -1) {
                                total += count;
                                if (total > MAX_TRACE) throw new IOException("Native trace exceeds 8 MiB capture limit");
                                output.write(buffer, 0, count);
                            }
                            // Flushes the data to storage before the move below publishes it under
                            // the trace name.
                            output.getFD().sync();
                        }
                        // A zero-byte stream is recorded as empty. Since complete stays false, the
                        // exit remains eligible for another attempt.
                        if (total == 0) metadata.put("traceStatus", "empty");
                        else {
                            Files.move(temp.toPath(), trace.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            metadata.put("traceStatus", "saved").put("file", trace.getName())
                                    .put("bytes", total).put("complete", true);
                        }
                    }
                } catch (Throwable exception) { failure = exception; throw exception; }
                finally {
                    if (input == null) {}
                    else if (failure == null) input.close(); else try { input.close(); }
                    catch (Throwable ignored) { failure.addSuppressed(ignored); }
                }
            } catch (Exception exception) {
                // Checked and runtime failures from open, read, copy or move are recorded by class
                // name instead of propagating, so the metadata and the index are still written.
                // Errors pass on to the outer catch.
                metadata.put("traceStatus", "readFailed").put("exception", exception.getClass().getName());
            } finally {
                // Removes any partial copy left by a failed read or an empty stream.
                if (temp.exists()) temp.delete();
            }
            atomic(new File(root, key + ".json"), metadata);
            // The index keeps only timestamp, attempts and complete per id, which is what the
            // retry check needs.
            index.put(id, new JSONObject().put("timestamp", timestamp)
                    .put("attempts", attempts).put("complete", metadata.optBoolean("complete")));
            List<String> keep = new ArrayList<String>();
            Iterator<String> names = index.keys();
            while (names.hasNext()) keep.add(names.next());
            Collections.sort(keep, new Comparator<String>() {
                public int compare(String a, String b) {
                    return Long.compare(index.optJSONObject(b).optLong("timestamp"),
                            index.optJSONObject(a).optLong("timestamp")); } });
            // Index entries past the 64 newest by timestamp are dropped, and their attempt counts
            // go with them.
            for (int i = 64; i < keep.size(); i++) index.remove(keep.get(i));
            // trim runs last, after the new metadata file exists, so the new record is counted
            // among the newest.
            atomic(indexFile, index); trim();
            return metadata;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes out unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to end a path.
        throw (T) thrown;
    }
}
