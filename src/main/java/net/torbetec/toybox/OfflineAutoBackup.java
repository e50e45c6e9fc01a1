/*
 * Backs up the active save slot as zip archives in a backup directory, keeping a newest and a
 * previous generation per slot. capture copies the slot's save into a staging file under a cache
 * folder and returns a Job, and Job.run later hands that copy to writeSource and deletes it; write
 * instead passes the live save file straight to writeSource. writeSource consults the shared
 * static revisions map to skip a revision already published, rotates the existing archives, and
 * calls exportStreaming. exportStreaming checks the save's JSON, writes the archive, then re-reads
 * it to verify.
 */
package net.torbetec.toybox;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Automatic local backup of the active save slot.
 */
final class OfflineAutoBackup {
    /** Latest revision exported for each slot/store/backup root. */
    private static final Map<String, Long> revisions = new HashMap<>();

    /**
     * Staging files are created with this prefix and suffix, and capture deletes any regular file
     * in the cache folder whose name matches both before creating a new one.
     */
    private static final String TEMP_PREFIX = "forge-backup-";
    private static final String TEMP_SUFFIX = ".json";
    /**
     * 100 MiB, that is 104,857,600 bytes, enforced while staging, on the source length and again
     * while zipping.
     */
    private static final long MAX_BACKUP_SIZE = 100L * 1024 * 1024;

    /**
     * Copy the canonical save to a staging file in {@code cacheRoot}.
     * Returns {@code null} when the backup already holds this revision.
     */
    static Job capture(
            OfflineSlots slots,
            File backupRoot,
            File cacheRoot,
            long revision,
            String appVersion) {
        try {
            slots.requireLoaded();
            int slot = slots.active();
            File source = slots.file();
            // The key combines the backup folder, the slot number and the save path, for example
            // "/b/2:/s/save.json" for slot 2. write and writeSource build the same form, so all
            // callers share entries in revisions.
            String identity = backupRoot.getCanonicalPath() + "/" + slot + ":" + source.getCanonicalPath();
            File current = new File(backupRoot, "Save-" + slot + ".forgesave");
            // The skip needs both a recorded matching revision and an existing archive file. If
            // the archive was deleted, the same revision is exported again, and since the map is
            // in memory only, the first call in a process always exports.
            if (current.isFile()) {
                Long saved = revisions.get(identity);
                if (saved != null && saved == revision) {
                    return null;
                }
            }
            if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
                throw new IOException("Cannot create backup staging folder");
            }
            File[] stale = cacheRoot.listFiles();
            if (stale != null) {
                for (File file : stale) {
                    if (file.isFile() && file.getName().startsWith(TEMP_PREFIX) && file.getName().endsWith(TEMP_SUFFIX)) {
                        file.delete();
                    }
                }
            }
            File snapshot = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, cacheRoot);
            // keep becomes true only after the whole copy finished, so the finally block removes
            // partial or over-limit snapshots.
            boolean keep = false;
            try {
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = new FileOutputStream(snapshot)) {
                    byte[] buffer = new byte[65536];
                    long total = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        total += read;
                        // The limit is checked before writing each chunk, so a save one byte over
                        // 100 MiB fails without that chunk reaching the snapshot.
                        if (total > MAX_BACKUP_SIZE) {
                            throw new IOException("Save exceeds backup limit");
                        }
                        output.write(buffer, 0, read);
                    }
                    keep = true;
                }
                return new Job(snapshot, backupRoot, identity, appVersion, slot, revision);
            } finally {
                if (!keep) {
                    snapshot.delete();
                }
            }
        } catch (Throwable error) {
            // Checked exceptions such as IOException escape unchanged even though capture declares
            // none.
            throw sneakyThrow(error);
        }
    }

    /**
     * Captured arguments for a deferred writeSource call; the snapshot file belongs to the job
     * once returned.
     */
    static final class Job {
        final File snapshot;
        final File directory;
        final String identity;
        final String version;
        final int slot;
        final long revision;

        Job(File snapshot, File directory, String identity, String version, int slot, long revision) {
            this.snapshot = snapshot;
            this.directory = directory;
            this.identity = identity;
            this.version = version;
            this.slot = slot;
            this.revision = revision;
        }

        /**
         * Returns true only when a new archive was published. The snapshot is deleted whether
         * writeSource succeeds, skips or throws.
         */
        boolean run() {
            try {
                return writeSource(snapshot, directory, slot, revision, version, identity);
            } finally {
                snapshot.delete();
            }
        }
    }

    /** Copy the canonical save into two locally rotated generations. */
    static boolean write(OfflineSlots slots, File root, File directory, long revision, String version) throws IOException {
        int slot = slots.active();
        File source = slots.file();
        String identity = directory.getCanonicalPath() + "/" + slot + ":" + source.getCanonicalPath();
        return writeSource(source, directory, slot, revision, version, identity);
    }

    static boolean writeSource(
            File source,
            File directory,
            int slot,
            long revision,
            String version,
            String identity) {
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create local backup directory");
            }
            File latest = new File(directory, "Save-" + slot + ".forgesave");
            File previous = new File(directory, "Save-" + slot + "-previous.forgesave");
            // Same skip rule as in capture: it applies only if the newest archive still exists.
            if (latest.isFile()) {
                Long saved = revisions.get(identity);
                if (saved != null && saved == revision) {
                    return false;
                }
            }
            File temp = new File(directory, "Save-" + slot + ".pending");
            File retired = new File(directory, "Save-" + slot + ".retired");
            // Each of the four paths must be absent or a regular file; a directory in any of these
            // places aborts before anything is renamed.
            for (File file : new File[] { latest, previous, temp, retired }) {
                if (file.exists() && !file.isFile()) {
                    throw new IOException("Backup path is not a file");
                }
            }
            // If a run stopped after moving latest to previous but before publishing, previous is
            // moved back so the newest archive is latest again.
            if (!latest.exists() && previous.isFile() && !previous.renameTo(latest)) {
                throw new IOException("Cannot recover backup rotation");
            }
            // Likewise, a run that stopped after moving previous to retired gets it restored as
            // previous.
            if (!previous.exists() && retired.isFile() && !retired.renameTo(previous)) {
                throw new IOException("Cannot recover previous backup");
            }
            try {
                exportStreaming(source, temp, slot, revision, version);
                // Syncing the pending file to storage before the renames means latest is not
                // replaced by an archive whose data may still be unflushed.
                try (RandomAccessFile written = new RandomAccessFile(temp, "rw")) {
                    written.getFD().sync();
                }
                // Rotation order: delete retired, previous to retired, latest to previous, pending
                // to latest. With latest at revision 7 and previous at 6, publishing 8 leaves
                // latest 8 and previous 7, and revision 6 is removed at the end.
                if (retired.exists() && !retired.delete()) {
                    throw new IOException("Cannot retire old backup");
                }
                if (previous.exists() && !previous.renameTo(retired)) {
                    throw new IOException("Cannot rotate previous backup");
                }
                if (latest.exists() && !latest.renameTo(previous)) {
                    throw new IOException("Cannot rotate current backup");
                }
                if (!temp.renameTo(latest)) {
                    // If publishing fails after latest was rotated away, the old newest archive is
                    // moved back so the slot still has a current backup.
                    if (!latest.exists()) {
                        previous.renameTo(latest);
                    }
                    throw new IOException("Cannot publish local backup");
                }
                retired.delete();
                // The revision is recorded only after a successful publish, so a failed attempt is
                // retried on the next call.
                revisions.put(identity, revision);
                return true;
            } finally {
                // After a successful rename the pending file no longer exists; this delete only
                // clears leftovers from a failure.
                temp.delete();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /** Produce and verify a single-slot ForgeSave archive without holding the save body in heap memory. */
    private static void exportStreaming(
            File source,
            File destination,
            int slot,
            long revision,
            String version) throws Throwable {
        if (source.length() > MAX_BACKUP_SIZE) throw new IOException("Save exceeds backup limit");
        // These defaults make a save lacking schema, revision or slotType fail the identity check
        // below.
        int schema = 0;
        int forgeSchema = 0;
        long saveRevision = -1L;
        String slotType = "";
        String slotName = OfflineSlotPolicy.defaultName(slot);
        int tables = 0;
        try (JsonReader reader = new JsonReader(new BufferedReader(
                new InputStreamReader(new FileInputStream(source), "UTF-8"), 32 * 1024))) {
            // The save is read as a stream; only schema, revision, the count of entries under
            // tables and three forge fields are kept, and every other value is skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("schema")) schema = reader.nextInt();
                else if (name.equals("revision")) saveRevision = reader.nextLong();
                else if (name.equals("tables")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        reader.nextName();
                        reader.skipValue();
                        tables++;
                    }
                    reader.endObject();
                } else if (name.equals("forge")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String forgeName = reader.nextName();
                        if (forgeName.equals("slotType")) slotType = reader.nextString();
                        else if (forgeName.equals("slotName")) slotName = reader.nextString();
                        else if (forgeName.equals("forgeSchema")) forgeSchema = reader.nextInt();
                        else reader.skipValue();
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Anything after the top-level object makes the save invalid.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Trailing backup data");
        }
        // Accepts only schema 1, forgeSchema at most 5 (absent counts as 0), exactly 117 table
        // entries, a revision equal to the requested one and the slot type the policy expects for
        // this slot.
        if (schema != 1 || forgeSchema > 5 || tables != 117
                || saveRevision != revision || !slotType.equals(OfflineSlotPolicy.destinationType(slot))) {
            throw new IOException("Backup snapshot identity changed");
        }

        byte[] buffer = new byte[65536];
        long count = 0L;
        // For slot 3 this is "slot-3/save-v1.json"; verification looks up the same name.
        String entryName = "slot-" + slot + "/save-v1.json";
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        String sum;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)))) {
            zip.setLevel(Deflater.BEST_SPEED);
            zip.putNextEntry(new ZipEntry(entryName));
            try (InputStream save = new FileInputStream(source)) {
                // The source is read a second time here, and the hash covers exactly the bytes
                // written to the entry.
                for (int read; (read = save.read(buffer)) != -1;) {
                    count += read;
                    if (count > MAX_BACKUP_SIZE) throw new IOException("Backup too large");
                    sha.update(buffer, 0, read);
                    zip.write(buffer, 0, read);
                }
            }
            zip.closeEntry();
            sum = hex(sha.digest());
            // The manifest lists the single slot with its hash, both as the slot checksum and
            // under files, and is written as the second entry.
            JSONObject slotInfo = new JSONObject()
                    .put("slot", slot).put("slotType", slotType).put("slotName", slotName)
                    .put("sha256", sum)
                    .put("files", new JSONObject().put("save-v1.json", sum));
            JSONObject manifest = new JSONObject()
                    .put("format", 1)
                    .put("appVersion", version)
                    .put("exportedAt", OfflineSaveTransfer.utcNow())
                    .put("slots", new JSONArray().put(slotInfo))
                    .put("includesDevice", false);
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes("UTF-8"));
            zip.closeEntry();
        }
        // The digest is reused to hash the archived copy.
        sha.reset();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(destination)) {
            // A valid archive holds exactly the save entry and the manifest.
            if (zip.size() != 2 || zip.getEntry(entryName) == null || zip.getEntry("manifest.json") == null) {
                throw new IOException("Invalid backup archive");
            }
            InputStream entry = null;
            long verified = 0L;
            try {
                entry = zip.getInputStream(zip.getEntry(entryName));
                for (int read; (read = entry.read(buffer)) != -1;) {
                    verified += read;
                    sha.update(buffer, 0, read);
                }
            } finally {
                if (entry != null) entry.close();
            }
            // The decompressed entry must match the written byte count and SHA-256, so a corrupt
            // archive fails here rather than being published.
            if (verified != count || !sum.equals(hex(sha.digest()))) throw new IOException("Backup verification failed");
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff"; a 32-byte SHA-256
        // digest gives 64 characters.
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
