/*
 * Installs a game-data zip archive into root/contents, checking it against a manifest the caller
 * supplies as raw JSON bytes. install first calls recover to settle leftovers from an interrupted
 * run, then streams each archive entry into a staging directory. For each entry it checks the
 * path, size and SHA-256 against the matching manifest item, in manifest order. Once every entry
 * and the source stream check out, it writes a synced ready marker and swaps directories by
 * rename: old contents to .forge-data-old, staging to contents. It then deletes the old copy.
 * Checked exceptions leave install and the other entry points undeclared through sneakyThrow.
 */
package net.torbetec.toybox;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineGameData {
    /**
     * Headroom needed on top of the manifest's totalBytes: 256 MiB. A total of 1 GiB therefore
     * needs 1280 MB usable, the figure the error message prints.
     */
    private static final long REQUIRED_FREE = 256L << 20;
    /**
     * 256 KiB, used both to buffer the incoming stream and as the copy buffer for each entry.
     */
    private static final int BUFFER_BYTES = 256 << 10;

    /**
     * update gets cumulative bytes written across all entries, the declared total and a file
     * index. flush runs once after verification and again after activation. Any exception thrown
     * aborts the install and discards staging.
     */
    public interface Progress {
        void update(long receivedBytes, long totalBytes, int files) throws IOException;

        default void flush() throws IOException {
        }
    }

    /**
     * Lets the input stream confirm its own integrity after the zip has been read; install calls
     * it only after every entry has passed and before the ready marker exists.
     */
    public interface VerifiedSource {
        void verifyComplete() throws IOException;
    }

    /**
     * Lowercase hex of the SHA-256, two digits per byte; the same form as the manifest's sha256
     * values. It is used as the ready marker's content.
     */
    private static String hash(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder value = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            value.append(String.format("%02x", part & 0xff));
        }
        return value.toString();
    }

    public static void install(File root, InputStream input, byte[] expectedManifest,
            Progress progress) {
        try {
            recover(root);
            // The manifest is parsed from the same bytes that are later compared byte-for-byte
            // with the archive's own manifest.json.
            JSONObject manifest = new JSONObject(new String(expectedManifest, "UTF-8"));
            if (manifest.getInt("schema") != 1) {
                throw new IOException("Unsupported game-data version");
            }

            long total = manifest.getLong("totalBytes");
            // Rejects a negative total, which would otherwise shrink the space requirement.
            if (total < 0 || root.getUsableSpace() < total + REQUIRED_FREE) {
                throw new IOException("Not enough internal storage. Need "
                        + ((total + REQUIRED_FREE) / 1024 / 1024) + " MB free for import.");
            }

            File staging = new File(root, ".forge-data-stage");
            // mkdir also fails if staging already exists; recover has just removed any stale one.
            if (!staging.mkdir()) {
                throw new IOException("Cannot create import directory");
            }

            // Once the staged data has been moved into place it must not be removed.
            boolean activated = false;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input, BUFFER_BYTES))) {
                ZipEntry manifestEntry = zip.getNextEntry();
                // read on a ZipInputStream stops at the end of the current entry, so only
                // manifest.json is read, capped at 16 MiB. isEqual requires identical bytes, not
                // just equivalent JSON.
                if (manifestEntry == null || !manifestEntry.getName().equals("manifest.json")
                        || !MessageDigest.isEqual(expectedManifest, read(zip, 16 << 20))) {
                    throw new IOException("Wrong or damaged game-data package. Use the data file supplied with this APK.");
                }

                JSONArray files = manifest.getJSONArray("files");
                byte[] buffer = new byte[BUFFER_BYTES];
                HashSet<String> seen = new HashSet<>();
                long done = 0;
                for (int index = 0; index < files.length(); index++) {
                    JSONObject item = files.getJSONObject(index);
                    String path = item.getString("path");
                    // Only two path shapes pass, neither containing "..", so the destination stays
                    // under staging. seen rejects a path listed twice.
                    if (!path.matches("hashed/[0-9a-f]{2}/[0-9a-f]{40}|"
                            + "manifest/[a-z_]+\\.manifestenc") || !seen.add(path)) {
                        throw new IOException("Invalid content path");
                    }
                    ZipEntry entry = zip.getNextEntry();
                    if (entry == null || entry.isDirectory()
                            || !entry.getName().equals("contents/" + path)) {
                        throw new IOException("Missing or unexpected game-data file");
                    }
                    long expectedSize = item.getLong("size");
                    // The declared sizes may never add up past total. With total 100 and done 90,
                    // a size of 20 is rejected here before any byte is written.
                    if (expectedSize < 0 || expectedSize > total - done) {
                        throw new IOException("Invalid content size");
                    }

                    File destination = new File(staging, path);
                    if (!destination.getParentFile().isDirectory()
                            && !destination.getParentFile().mkdirs()) {
                        throw new IOException("Cannot create content directory");
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long entryDone = 0;
                    try (FileOutputStream output = new FileOutputStream(destination)) {
                        int count;
                        // -1 marks the end of this entry, not of the archive.
                        while ((count = zip.read(buffer)) != -1) {
                            entryDone += count;
                            // Aborts as soon as the entry outgrows its declared size, before the
                            // excess is written.
                            if (entryDone > expectedSize) {
                                throw new IOException("Content size mismatch");
                            }
                            output.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            progress.update(done + entryDone, total, index);
                        }
                    }
                    StringBuilder actual = new StringBuilder();
                    for (byte one : digest.digest()) {
                        actual.append(String.format("%02x", one & 0xff));
                    }
                    // Catches an entry shorter than declared as well as a content mismatch.
                    if (entryDone != expectedSize || !actual.toString().equals(item.getString("sha256"))) {
                        throw new IOException("Damaged game-data file: " + path);
                    }
                    done += entryDone;
                }
                // The sizes must add up to exactly total, and the archive may hold nothing after
                // the last listed entry.
                if (done != total || zip.getNextEntry() != null) {
                    throw new IOException("Unexpected archive contents");
                }
                // For a multi-part source, this drains and hashes the rest of the stream, so an
                // archive whose parts fail their checks is never activated.
                if (input instanceof VerifiedSource) {
                    ((VerifiedSource) input).verifyComplete();
                }
                progress.flush();

                try (FileOutputStream ready = new FileOutputStream(
                        new File(staging, ".forge-data-ready"))) {
                    ready.write(hash(expectedManifest).getBytes("UTF-8"));
                    // Forces the marker to storage before any directory is renamed.
                    ready.getFD().sync();
                }
                progress.update(total, total, files.length());

                File active = new File(root, "contents");
                File previous = new File(root, ".forge-data-old");
                if (active.exists()) {
                    // After this rename, a crash leaves only .forge-data-old; the next recover
                    // renames it back.
                    move(active, previous);
                }
                try {
                    move(staging, active);
                } catch (IOException error) {
                    // Puts the old data back when staging cannot take its place, so contents still
                    // holds a complete set.
                    if (previous.exists()) {
                        move(previous, active);
                    }
                    throw error;
                }
                activated = true;
                progress.flush();
                // A failure here still throws, but activated keeps the new contents; recover
                // deletes the leftover later.
                remove(previous);
            } catch (Throwable error) {
                if (!activated) {
                    // Any failure before the swap, including a progress callback throwing,
                    // discards the partial staging directory.
                    remove(staging);
                }
                throw error;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * renameTo reports failure by returning false, which is turned into an IOException here.
     */
    private static void move(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("Cannot activate game data; existing data retained");
        }
    }

    /**
     * Treats data as installed when this one manifest file exists under contents.
     */
    public static boolean present(File root) {
        return new File(root, "contents/manifest/project_android_zip.manifestenc").isFile();
    }

    /**
     * Buffers the whole stream in memory, checking the limit before each write, so at most
     * maxBytes are ever held.
     */
    private static byte[] read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > maxBytes) {
                throw new IOException("Manifest exceeds limit");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Resolves the three states an interrupted install can leave, and is safe to call when none of
     * them applies.
     */
    public static void recover(File root) throws IOException {
        File active = new File(root, "contents");
        File previous = new File(root, ".forge-data-old");
        // Only the old copy exists: the swap stopped between its two renames, so it is restored.
        if (previous.exists() && !active.exists()) {
            move(previous, active);
        }
        // Both exist: the swap completed, and the old copy is surplus.
        if (previous.exists() && active.exists()) {
            remove(previous);
        }
        remove(new File(root, ".forge-data-stage"));
    }

    private static void remove(File path) throws IOException {
        if (!path.exists()) {
            return;
        }
        // If path is a symbolic link, its canonical form resolves to the target and differs from
        // parent plus name, so this throws instead of deleting through the link.
        if (!path.getCanonicalFile().equals(
                new File(path.getParentFile().getCanonicalFile(), path.getName()))) {
            throw new IOException("Unsafe data directory");
        }
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            // listFiles returns null on an I/O error, not just for an empty directory.
            if (children == null) {
                throw new IOException("Cannot read data directory");
            }
            for (File child : children) {
                remove(child);
            }
        }
        // Children go first, since a non-empty directory cannot be deleted.
        if (!path.delete()) {
            throw new IOException("Cannot remove temporary data");
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
