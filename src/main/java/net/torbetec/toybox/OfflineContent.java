/*
 * Installs packaged offline content from the app's assets into its files directory and checks
 * every file by its SHA-256 digest. The two-argument install runs an optional tutorial step, then
 * the manifest-driven overlay, then the language and banner installs. The overlay parses a JSON
 * manifest into entries, checks each packaged asset's digest, and then either creates a missing
 * file or replaces an existing one after keeping a backup that must match the expected original.
 * Each file is written to a temporary file and moved into place atomically. A stamp holding the
 * manifest's digest is written last, so an unchanged manifest makes later calls skip the overlay
 * pass.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/** Installs the packaged offline content into the app's files directory. */
public final class OfflineContent {

    /**
     * Passes no progress listener, so the language step only logs its progress.
     */
    public static void install(Context context) {
        install(context, null);
    }

    /**
     * The order is tutorial, overlay, then languages, which also runs the banner fallback. A
     * checked exception from any step is rethrown unchanged through sneaky, so callers can receive
     * an IOException that is not declared. Being static and synchronized, concurrent calls run one
     * after another.
     */
    public static synchronized void install(Context context, OfflineLanguages.Progress progress) {
        try {
            // The tutorial patch runs where its pinned packaged files are present.
            if (Arrays.asList(context.getAssets().list("offline")).contains("support-tutorial.enc")) {
            // Both inputs are read fully into memory and closed before they are handed over with
            // the contents directory.
            byte[] hashed = read(context.getAssets().open("hashed/58/58aec9f43bb0f6b31036dc83049edd4f4f322ca5"));
            byte[] tutorial = read(context.getAssets().open("offline/support-tutorial.enc"));
            OfflineTutorialContent.install(new File(context.getFilesDir(), "contents"), hashed, tutorial);
            }
            // This asset source has an empty flush, unlike the one built in languages.
            installOverlay(context.getFilesDir(), new OfflineLanguages.Assets() {
                public InputStream open(String path) throws IOException {
                    return context.getAssets().open(path);
                }

                public void flush() {}
            });
            languages(context, progress);
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    static void installOverlay(File filesDir, OfflineLanguages.Assets assets) throws IOException {
        // The manifest is opened twice, once here to digest it and once below to parse it. Each
        // consumer closes its own stream.
        String expected = streamHash(assets.open("offline/content/manifest.json"));
        // The stamp is read only when its length is exactly 64 bytes, the size of a hex SHA-256
        // string.
        File stamp = new File(filesDir, "contents/.forge-overlay-version");
        // The stamp holds the manifest digest of the last completed install.
        if (stamp.isFile() && stamp.length() == 64L
                && new String(read(new FileInputStream(stamp)), StandardCharsets.UTF_8).equals(expected)) {
            // A matching stamp means this exact manifest was fully applied before, so nothing is
            // checked again.
            return;
        }
        List<Entry> entries = manifestEntries(assets.open("offline/content/manifest.json"));
        // The root is canonical, so symlinks in the files directory path itself do not trip the
        // comparison below.
        File root = filesDir.getCanonicalFile();
        for (Entry entry : entries) {
            File target = new File(root, entry.path);
            // validate limits paths to fixed hex segments, so a mismatch here means a symlink lies
            // along the target path. Such an entry aborts the whole install.
            if (!target.getCanonicalFile().equals(target.getAbsoluteFile())) {
                throw new IOException("Unsafe content path");
            }
            String asset = "offline/content/" + entry.asset;
            // The packaged asset is hashed before anything on disk changes, and hashed again while
            // it is copied.
            if (!entry.sha256.equals(streamHash(assets.open(asset)))) {
                throw new IOException("Invalid packaged content");
            }
            // An optional entry whose file is absent is skipped in both the create branch and the
            // replace branch.
            if (entry.optionalWhenAbsent && !target.exists()) {
                continue;
            }
            // For a created file, existing content is kept only if it already matches the packaged
            // digest; any other content stops the install. No backup is made in this branch.
            if (entry.create) {
                if (target.exists()) {
                    if (!entry.sha256.equals(fileHash(target))) {
                        throw new IOException("Archive placeholder would overwrite existing artwork");
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create archive asset directory");
                }
            } else {
                // A missing target throws FileNotFoundException here, because only optional
                // entries were skipped above.
                String current = fileHash(target);
                // The file is already patched.
                if (entry.sha256.equals(current)) {
                    continue;
                }
                // Keep a verified backup of the original file before replacing it.
                File original = new File(target.getPath() + ".offline-original");
                // The backup is made only once, and only from a file whose digest matches
                // originalSha256. Later runs keep that backup even though the target has since
                // changed.
                if (!original.exists()) {
                    if (!entry.originalSha256.equals(current)) {
                        throw new IOException("Unexpected original content");
                    }
                    verifiedCopy(new FileInputStream(target), original, entry.originalSha256);
                }
                // The backup is checked on every run, so a damaged backup stops the install before
                // the target is overwritten.
                if (!entry.originalSha256.equals(fileHash(original))) {
                    throw new IOException("Invalid original backup");
                }
            }
            verifiedCopy(assets.open(asset), target, entry.sha256);
        }
        // The stamp goes through a synced temporary file and an atomic move. A crash partway
        // through leaves no stamp, and the next call redoes the pass, skipping files whose digests
        // already match.
        File next = new File(stamp.getPath() + ".tmp");
        write(next, expected.getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), stamp.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The stream is closed by streamHash.
     */
    private static String fileHash(File file) throws FileNotFoundException {
        return streamHash(new FileInputStream(file));
    }

    /**
     * Builds an asset source whose flush runs the system sync command and whose note logs
     * messages. It then installs languages and the banner fallback with that source.
     */
    private static void languages(Context context, OfflineLanguages.Progress progress)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        OfflineLanguages.Assets assets = new OfflineLanguages.Assets() {
            public InputStream open(String path) throws IOException {
                return context.getAssets().open(path);
            }

            public void flush() throws IOException {
                try {
                    // A nonzero exit status from sync is reported as an IOException.
                    if (new ProcessBuilder("/system/bin/sync").start().waitFor() != 0) {
                        throw new IOException("Cannot flush language assets");
                    }
                } catch (InterruptedException ex) {
                    // The interrupt status is restored so callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IOException("Language preparation interrupted", ex);
                }
            }

            public void note(String message) {
                Log.i("SAOARS_DATA", message);
            }
        };
        OfflineLanguages.install(context.getFilesDir(), assets,
                new OfflineLanguages.Progress() {
                    // Only the first and last steps are logged, so a total of 10 logs 0/10 and
                    // 10/10. Every step is still forwarded to the caller's listener when one was
                    // given.
                    public void update(int done, int total) {
                        if (done == 0 || done == total) {
                            Log.i("SAOARS_DATA", "Preparing language assets "
                                    + done + "/" + total);
                        }
                        if (progress != null) {
                            progress.update(done, total);
                        }
                    }
                });
        // The banner fallback reuses the same source, including the syncing flush.
        OfflineBannerFallback.install(context.getFilesDir(), assets);
    }

    /** Installs the offline event bonus and customization content. */
    static void eventBonus(Context context) {
        // This step is separate from install and uses a source with an empty flush.
        OfflineEventBonus.install(context.getFilesDir(), new OfflineLanguages.Assets() {
            public InputStream open(String path) throws IOException {
                return context.getAssets().open(path);
            }

            public void flush() {}
        });
        OfflineCustomization.install(context);
    }

    /**
     * Requires a top-level object with exactly one "files" array of objects; other top-level keys
     * and unknown fields are skipped. Repeated field names, repeated target paths, more than 4096
     * entries or content after the object throw. JsonReader's IllegalStateException for a wrong
     * token type becomes an IOException.
     */
    static List<Entry> manifestEntries(InputStream input) {
        try {
            List<Entry> entries = new ArrayList<>();
            Set<String> targets = new HashSet<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                boolean seenFiles = false;
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!"files".equals(reader.nextName())) {
                        reader.skipValue();
                        continue;
                    }
                    if (seenFiles) {
                        throw new IOException("Duplicate content file index");
                    }
                    seenFiles = true;
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The check runs before each element is read, so 4096 entries pass and the
                        // 4097th throws.
                        if (entries.size() >= 4096) {
                            throw new IOException("Content file index exceeds limit");
                        }
                        Entry entry = new Entry();
                        Set<String> fields = new HashSet<>();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            // Without this set, a repeated key would silently overwrite the
                            // earlier value.
                            if (!fields.add(name)) {
                                throw new IOException("Duplicate content field");
                            }
                            if ("path".equals(name)) {
                                entry.path = reader.nextString();
                            } else if ("asset".equals(name)) {
                                entry.asset = reader.nextString();
                            } else if ("sha256".equals(name)) {
                                entry.sha256 = reader.nextString();
                            } else if ("originalSha256".equals(name)) {
                                entry.originalSha256 = reader.nextString();
                            } else if ("createIfMissing".equals(name)) {
                                entry.create = reader.nextBoolean();
                            } else if ("optionalWhenAbsent".equals(name)) {
                                entry.optionalWhenAbsent = reader.nextBoolean();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // validate runs once the whole object is read, so missing fields are
                        // caught here.
                        entry.validate();
                        if (!targets.add(entry.path)) {
                            throw new IOException("Duplicate content target");
                        }
                        entries.add(entry);
                    }
                    reader.endArray();
                }
                reader.endObject();
                // An empty files array still counts as seen and yields an empty list.
                if (!seenFiles || reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new IOException("Incomplete content manifest");
                }
            } catch (IllegalStateException ex) {
                throw new IOException("Invalid content manifest", ex);
            }
            return entries;
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    /**
     * Reads the stream in 64 KiB chunks, closes it, and returns the digest as 64 lowercase hex
     * characters.
     */
    static String streamHash(InputStream input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (InputStream source = input) {
                for (int read; (read = source.read(buffer)) != -1;) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff turns a byte of -1 into "ff" instead of a sign-extended value.
                out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    /**
     * Writes to the target path plus ".offline-tmp" and hashes the same bytes it writes, so the
     * digest describes what is on disk. A mismatch deletes the temporary file and throws before
     * the target changes.
     */
    static void verifiedCopy(InputStream input, File target, String sha256) {
        try {
            File tmp = new File(target.getPath() + ".offline-tmp");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream source = input; FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = source.read(buffer)) != -1;) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest()) {
                    actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                if (!actual.toString().equals(sha256)) {
                    throw new IOException("Content changed while copying");
                }
                // Syncing before close makes the data durable before the rename.
                out.getFD().sync();
            } catch (Throwable ex) {
                // Any failure, including a digest mismatch, removes the partial temporary file
                // before rethrowing.
                Files.deleteIfExists(tmp.toPath());
                throw ex;
            }
            try {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists. If the move failed,
                // this removes it.
                Files.deleteIfExists(tmp.toPath());
            }
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    /**
     * Reads the whole stream into memory in 8 KiB chunks and closes it.
     */
    private static byte[] read(InputStream input) {
        try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1;)
                out.write(buffer, 0, read);
            return out.toByteArray();
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    /**
     * Truncates any existing file, then syncs it before closing.
     */
    private static void write(File target, byte[] value) {
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(value);
            out.getFD().sync();
        } catch (Exception ex) {
            throw sneaky(ex);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable ex)
            throws T {
        // T is erased, so the cast is unchecked and the original exception propagates as is.
        // Callers write "throw sneaky(ex)" so the compiler sees a throw.
        throw (T) ex;
    }

    /**
     * One manifest row, filled by manifestEntries and checked by validate.
     */
    static final class Entry {
        String path;
        String asset;
        String sha256;
        String originalSha256;
        /**
         * Set from the "createIfMissing" field.
         */
        boolean create;
        boolean optionalWhenAbsent;
        /**
         * The path must look like "contents/hashed/", two hex characters, a slash and forty hex
         * characters. The asset must be a lowercase name ending in ".enc" with no slash, so it
         * stays under offline/content/. sha256 must be 64 lowercase hex characters, and
         * originalSha256 is required only when create is false.
         */
        void validate() throws IOException {
            if (path == null || !path.matches("contents/hashed/[0-9a-f]{2}/[0-9a-f]{40}")
                    || asset == null || !asset.matches("[a-z0-9_]+\\.enc")) {
                throw new IOException("Invalid content path");
            }
            if (sha256 == null || !sha256.matches("[0-9a-f]{64}")
                    || (!create && (originalSha256 == null
                    || !originalSha256.matches("[0-9a-f]{64}")))) {
                throw new IOException("Invalid content digest");
            }
        }
    }
}
