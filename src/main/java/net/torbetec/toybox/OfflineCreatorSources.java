/*
 * Resolves logical asset paths for the offline creator to files in an app-data store whose names
 * are salted SHA-1 hashes, and passes image work to a supplied Images implementation. The
 * constructor canonicalizes the contents directory, finds its "hashed" directory (resolving it
 * only when it is a symbolic link), checks that it lies under the parent of contents, and reads
 * the salt and the master table from the codec JSON. open hashes a path, looks for the file two
 * levels deep and falls back to packaged assets for some paths. identity folds every listed master
 * file's name and content digest into one cached fingerprint.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorSources implements OfflineCreatorGeneration.Sources {
    private final File contents;
    /**
     * Parent of the canonical contents directory; every resolved store location must lie under it.
     */
    private final File scope;
    private final File original;
    /**
     * When true, original is the link's canonical target and the backup directory is never
     * consulted by open.
     */
    private final boolean originalLink;
    private final File backup;
    /**
     * Prepended to every logical path before hashing, so the same path maps to a different file
     * name under a different salt.
     */
    private final byte[] salt;
    private final JSONObject masters;
    private final Images images;
    /**
     * Cached by identity(), which is synchronized, so the value is computed at most once after a
     * success.
     */
    private String identity;

    /**
     * Only validate must be implemented; each default makes its operation fail with an IOException
     * unless overridden.
     */
    public interface Images {
        void validate(byte[] pngFile, int width, int height) throws IOException;

        default InputStream builtin(String id) throws IOException {
            throw new IOException("Creator installed art unavailable");
        }

        default InputStream packaged(String path) throws IOException {
            // open catches this FileNotFoundException and treats it as "not packaged", moving on
            // to its own error.
            throw new FileNotFoundException(path);
        }

        default byte[] resize(byte[] png, int width, int height) throws IOException {
            throw new IOException("Creator image resize unavailable");
        }

        default byte[] imagination(byte[] image, byte[] mask) throws IOException {
            throw new IOException("Creator Imaginarium composition unavailable");
        }
    }

    public OfflineCreatorSources(
            File contents,
            JSONObject codec,
            Images images
    ) throws IOException, JSONException {
        this.contents = contents.getCanonicalFile();
        scope = this.contents.getParentFile();
        File live = new File(this.contents, "hashed");
        if (!live.isDirectory()) throw new IOException("Creator original assets unavailable");
        // A link is resolved to its target so the scope check below tests the real location; a
        // plain directory is kept unresolved.
        originalLink = Files.isSymbolicLink(live.toPath());
        original = originalLink ? live.getCanonicalFile() : live;
        // Path.startsWith compares whole name elements, so /data/app2 does not count as lying
        // under /data/app.
        if (!original.toPath().startsWith(scope.toPath())) {
            throw new IOException("Creator original assets outside app data");
        }
        backup = new File(this.contents, ".forge-creator-base-hashed");
        JSONObject value = codec.getJSONObject("codec");
        salt = OfflineLiveEvents.decode(value.getString("salt"), 16);
        if (salt.length != 16) throw new IOException("Creator installed asset salt");
        masters = codec.getJSONObject("masters");
        this.images = images;
    }

    /**
     * Accepts three path families: anything under files/, lottery files under
     * localization/<lang>/files/lottery/, and fixed master/divided/<kind>.enc names; "..",
     * backslashes and lengths above 512 are refused even inside them. The name is SHA-1(salt then
     * UTF-8 path) as 40 lowercase hex characters.
     */
    private String hash(String path) throws IOException, NoSuchAlgorithmException {
        if (
                (
                        !path.startsWith("files/") &&
                                !path.matches("localization/[a-z-]+/files/lottery/[A-Za-z0-9_/.-]+") &&
                                !path.matches("master/divided/(?:pc|spine|emblem|localization|asset|skill|equipment|item|lottery|event|quest|mission|reward|enemy)\\.enc")
                ) ||
                        path.contains("..") ||
                        path.indexOf('\\') >= 0 ||
                        path.length() > 512
        ) throw new IOException("Creator logical asset path");
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(salt);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(path.getBytes("UTF-8"))) {
            // Masking with 0xff turns a negative byte into 0 to 255, so a byte of -1 prints as
            // "ff" and never as a sign-extended value.
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Visits the kinds in a fixed order, skipping kinds missing from masters, so equal sources
     * always give equal output. For each present kind the outer SHA-256 takes the logical name,
     * then that file's own SHA-256. Only a success is cached; any failure is rethrown unchanged
     * through sneaky, so callers can receive an undeclared IOException or JSONException.
     */
    @Override public synchronized String identity() {
        try {
            if (identity != null) return identity;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (String kind : new String[] {
                    "pc", "spine", "emblem", "localization", "asset", "skill",
                    "equipment", "item", "lottery", "event", "quest", "mission",
                    "reward", "enemy"
            }) {
                if (!masters.has(kind)) continue;
                String logical = masters.getJSONObject(kind).getString("logical");
                digest.update(logical.getBytes("UTF-8"));
                MessageDigest file = MessageDigest.getInstance("SHA-256");
                try (InputStream input = open(logical)) {
                    long size = 0;
                    for (int read; (read = input.read(buffer)) != -1;) {
                        size += read;
                        // 67108864 bytes is 64 MiB per master file; the check runs before the
                        // chunk is hashed.
                        if (size > 67108864L) {
                            throw new IOException("Creator master source limit");
                        }
                        file.update(buffer, 0, read);
                    }
                }
                digest.update(file.digest());
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return identity = hex.toString();
        } catch (Throwable failure) {
            throw sneaky(failure);
        }
    }

    /**
     * When hashed was a link at construction, its resolved target is used; otherwise a real backup
     * directory, checked without following links, takes over, and a hashed directory that has
     * become a link with no backup fails. For a hash starting "3fa1" the file is <root>/3f/3fa1….
     * A missing files/ or localization/ path is then looked up as packaged "hashed/3f/3fa1…";
     * master paths never fall back.
     */
    @Override public InputStream open(String logicalPath) {
        try {
            File possibleRoot = original;
            // A preserved base copy takes precedence over a live directory that is not a link.
            if (!originalLink) {
                if (Files.isDirectory(backup.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    possibleRoot = backup;
                } else if (Files.isSymbolicLink(original.toPath())) {
                    throw new IOException("Creator original source is not recoverable");
                }
            }
            String id = hash(logicalPath);
            File rootFile = new File(new File(possibleRoot, id.substring(0, 2)), id);
            // Canonicalizing resolves links inside the store, so an entry that points outside
            // scope is refused before it is opened.
            File file = rootFile.getCanonicalFile();
            if (!file.toPath().startsWith(scope.toPath())) {
                throw new IOException("Creator original assets outside app data");
            }
            if (file.isFile()) return new FileInputStream(file);
            if (logicalPath.startsWith("files/") || logicalPath.startsWith("localization/")) {
                try {
                    return images.packaged("hashed/" + id.substring(0, 2) + "/" + id);
                } catch (FileNotFoundException ignored) {
                }
            }
            throw new IOException("Creator donor asset unavailable: " + logicalPath);
        } catch (Throwable failure) {
            throw sneaky(failure);
        }
    }

    @Override public InputStream builtin(String id) throws IOException {
        // Only ids of exactly 64 lowercase hex characters reach the Images implementation.
        if (!id.matches("[a-f0-9]{64}")) throw new IOException("Creator installed art reference");
        return images.builtin(id);
    }

    @Override public void validateImage(byte[] image, int width, int height) throws IOException {
        images.validate(image, width, height);
    }

    @Override public byte[] resizeImage(byte[] image, int width, int height) throws IOException {
        return images.resize(image, width, height);
    }

    @Override
    public byte[] imaginationImage(byte[] image, byte[] mask) throws IOException {
        return images.imagination(image, mask);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates; callers write
        // "throw sneaky(x)" so the compiler sees every path end.
        throw (T) thrown;
    }
}
