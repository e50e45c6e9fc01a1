/*
 * Builds, checks and publishes a staged directory of generated offline content for one pair of
 * rules and source document: rewritten catalogs, patched native files and encrypted images.
 * prepare turns the source into a plan and looks for a valid finished directory named after the
 * identity hash, or one of its repair copies, to reuse. If none is valid, it fills a fresh pending
 * directory item by item and records each file's size and SHA-256 in a manifest. The manifest is
 * written last as complete.json, and the pending directory is then moved into place with one
 * atomic rename. Every file name passes through path, which keeps writes inside the canonical
 * root, and prepare and prune share that root under the instance lock.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineContentGeneration {
    /**
     * Supplies the installed inputs and JSON input and output; copy closes the catalog and
     * nativeFile streams after reading them to the end and checks their SHA-256 against rules.
     */
    public interface Sources {
        InputStream catalog(String name) throws IOException;
        InputStream nativeFile(String id) throws FileNotFoundException, JSONException;
        void validateImage(byte[] data) throws IOException;
        JSONObject readJSON(File file);
        void writeJSON(File file, JSONObject value);
    }

    /**
     * Result of prepare: the published directory, and the manifest whose files map lists each
     * generated relative path with its size and sha256, plus total bytes, schema, identity, serial
     * and flags.
     */
    public static final class Ready {
        public final File directory;
        public final JSONObject manifest;
        Ready(File directory, JSONObject manifest) {
            this.directory = directory;
            this.manifest = manifest;
        }
    }

    /**
     * Cap of 128 MiB on the summed size of every file in one generation, enforced while recording
     * and again when a cached directory is reused.
     */
    private static final int ATOMIC_BYTE_LIMIT = 128 * 1024 * 1024;
    /**
     * Per-catalog input cap of 16 MiB, enforced while streaming in copy.
     */
    private static final int CATALOG_BYTE_LIMIT = 16 * 1024 * 1024;
    /**
     * Per native master file input cap of 32 MiB, enforced while streaming in copy.
     */
    private static final int MASTER_BYTE_LIMIT = 32 * 1024 * 1024;
    /**
     * complete.json cap of 256 KiB, checked both on the file length and by the bounded read.
     */
    private static final int MANIFEST_BYTE_LIMIT = 256 * 1024;

    private final File root;
    private final Sources sources;
    private final JSONObject rules;
    private final OfflineContentPlan.Index index;
    private final OfflineContentPatch.Assets images;

    public OfflineContentGeneration(File directory, Sources sources, JSONObject rules,
                             OfflineContentPlan.Index index,
                             OfflineContentPatch.Assets images) throws IOException {
        // Every containment check in path, abandon and cached compares against this canonical
        // root, so it must contain no links or relative parts.
        root = directory.getCanonicalFile();
        this.sources = sources;
        this.rules = rules;
        this.index = index;
        this.images = images;
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Content staging directory unavailable");
        // Resolving again once the directory exists makes sure the stored root still names itself
        // canonically; otherwise every containment check would compare against the wrong path.
        if (!root.getCanonicalFile().equals(root))
            throw new IOException("Unsafe content staging directory");
    }

    /**
     * Deletes a failed pending directory and everything under it, but only when it is a direct
     * child of root named pending-... and is reached without links. All errors, a partial delete
     * included, are swallowed, so the exception that prepare rethrows is the original failure.
     */
    private void abandon(File candidate) {
        try {
            File parent = candidate.getParentFile();
            if (!candidate.getName().startsWith("pending-") ||
                    !parent.equals(root) ||
                    !candidate.getCanonicalFile().equals(candidate))
                return;
            // Files are deleted as they are visited and each directory after its contents; a
            // listing error passed to postVisitDirectory stops the walk.
            Files.walkFileTree(candidate.toPath(), new SimpleFileVisitor<Path>(){
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes a)
                        throws IOException {
                    Files.delete(p);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path p, IOException e)
                        throws IOException {
                    if (e != null) throw e;
                    Files.delete(p);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a Ready only when every check below passes and null on any mismatch. Malformed JSON
     * or an invalid listed name throws instead, and prepare treats that the same as a miss.
     */
    private Ready cached(File directory, String identity, long serial)
            throws IOException, JSONException {
        if (!directory.isDirectory() ||
                !directory.getCanonicalFile().equals(directory))
            return null;
        File manifestFile = path(directory, "complete.json");
        if (!manifestFile.isFile() ||
                manifestFile.length() > MANIFEST_BYTE_LIMIT) return null;
        JSONObject manifest = OfflineLiveEvents.object(OfflineContentIndex.read(
                new FileInputStream(manifestFile), MANIFEST_BYTE_LIMIT));
        // The manifest must use schema 1 and match both the identity and the plan's serial; a new
        // serial invalidates a directory even when the identity is unchanged.
        if (manifest.getInt("schema") != 1 ||
                !manifest.getString("identity").equals(identity) ||
                manifest.getLong("serial") != serial)
            return null;
        JSONObject files = manifest.getJSONObject("files");
        if (files.length() > 1024) return null;
        long total = 0;
        for (Iterator<String> names = files.keys(); names.hasNext();) {
            String path = names.next();
            // path throws on a listed name outside its allowlist, and as a side effect it creates
            // any missing parent folders inside the checked directory.
            File file = path(directory, path);
            JSONObject entry = files.getJSONObject(path);
            if (!file.isFile() ||
                    file.length() != entry.getLong("size") ||
                    !fileHash(file).equals(entry.getString("sha256")))
                return null;
            total += file.length();
        }
        // The summed lengths must equal the recorded bytes, so a manifest whose total disagrees
        // with its entries is rejected even when every file checks out; complete.json is not
        // listed in files and is not counted.
        return total == manifest.getLong("bytes") && total <= ATOMIC_BYTE_LIMIT ?
                new Ready(directory, manifest) : null;
    }

    /**
     * Streams source into target and fails on the read that pushes the total past limit. With the
     * 16 MiB catalog cap, 16,777,216 bytes pass and 16,777,217 fail. It then syncs and hashes the
     * written file; on a hash mismatch the file stays behind for abandon to remove.
     */
    private void copy(InputStream source, File target, long limit, String expected)
            throws IOException {
        try (InputStream input = source;
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            long total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > limit)
                    throw new IOException("Content input exceeds limit");
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
        if (!fileHash(target).equals(expected))
            throw new IOException("Content baseline changed");
    }

    /**
     * The image is deflated first and the deflated stream is then encrypted, so a reader must
     * decrypt and then inflate, using the same key and iv.
     */
    private void encryptedImage(File target, byte[] image, byte[] key, byte[] iv)
            throws IOException {
        try (FileOutputStream raw = new FileOutputStream(target)) {
            try (OutputStream cipher = OfflineContentCipher.encrypt(raw, key, iv);
                 DeflaterOutputStream output = new DeflaterOutputStream(cipher)) {
                output.write(image);
            }
        }
        // Reopen the finished file to force its contents to disk.
        try (FileOutputStream synced = new FileOutputStream(target, true)) {
            synced.getFD().sync();
        }
    }

    /**
     * Returns the lowercase, 64-character hex SHA-256 of the file contents. Read failures escape
     * unchecked through sneakyThrow even though no throws clause is declared.
     */
    static String fileHash(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;)
                    digest.update(buffer, 0, read);
            }
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff turns a negative byte such as -1 into "ff" instead of a
            // sign-extended value.
            for (byte value : digest.digest())
                builder.append(String.format(Locale.ROOT, "%02x",
                        value & 0xff));
            return builder.toString();
        } catch (IOException | NoSuchAlgorithmException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Hashes the 16-byte salt followed by the UTF-8 id with SHA-1 to get 40 hex characters. The
     * first two become a fan-out folder, so a digest that begins with "3c" lands at
     * native/hashed/3c/ followed by all 40 characters, a form that path accepts.
     */
    private String nativePath(String id,byte[] salt)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(salt);
        byte[] value = digest.digest(id.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        for (byte item : value)
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return "native/hashed/"+builder.substring(0,2)+"/"+builder.toString();
    }

    private File path(File directory,String relative) throws IOException {
        // Only a fixed allowlist passes: hashed native files, catalogs/<lowercase name>.json,
        // catalogs/scouts/<digits>.json, complete.json, and the scratch and original work files.
        // Catalog keys from the plan must therefore already end in .json.
        if (!relative.matches(
                "(?:native/hashed/[a-f0-9]{2}/[a-f0-9]{40}|" +
                "catalogs/(?:scouts/[0-9]+|[a-z0-9-]+)\\.json|" +
                "complete\\.json|scratch|original)"))
            throw new IOException("Invalid generated content path");
        File file = new File(directory,relative).getAbsoluteFile();
        // An absolute path that equals its canonical form contains no links or dot segments, and
        // the prefix test keeps it under root; both must hold before anything is written.
        if (!file.getCanonicalFile().equals(file) ||
                !file.toPath().startsWith(root.toPath()))
            throw new IOException("Content staging escaped its directory");
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Content staging directory unavailable");
        return file;
    }

    /**
     * Adds one finished file to the manifest. A repeated path, or a total over 128 MiB, throws
     * before anything changes, so files and bytes stay consistent. For example, 120 MiB already
     * recorded plus a 9 MiB file exceeds the cap.
     */
    private void record(JSONObject manifest,String path,File file)
            throws IOException, JSONException {
        long total = manifest.getLong("bytes") + file.length();
        if (total > ATOMIC_BYTE_LIMIT)
            throw new IOException("Content generation exceeds limit");
        JSONObject files = manifest.getJSONObject("files");
        if (files.has(path))
            throw new IOException("Duplicate generated content path");
        files.put(path,new JSONObject().put("size",file.length())
                .put("sha256",fileHash(file)));
        manifest.put("bytes",total);
    }

    /**
     * Every checked exception is rethrown unchecked, so callers see no throws clause but can still
     * receive IOException or JSONException at runtime.
     */
    public synchronized Ready prepare(JSONObject source) {
        try {
            JSONObject plan = OfflineContentPlan.build(source,rules,index);
            long serial = plan.getLong("serial");
            // The identity covers both the rules text and the source text, so a change in either
            // names a different directory; the plan's serial is compared separately in cached.
            String identity = OfflineContentPatch.hash((rules.toString() +
                    "\n" + source.toString()).getBytes("UTF-8"));
            File directory = new File(root,identity);
            Ready current = null;
            try {
                // A failure while checking a cached generation counts as a miss and leads on to
                // repair copies or regeneration.
                current = cached(directory,identity,serial);
            } catch (Exception ignored) {
            }
            if (current != null) return current;
            File[] candidates = root.listFiles();
            // Repair copies are searched in the order listFiles returns them, and the first valid
            // one wins.
            if (candidates != null) for (File candidate : candidates) {
                if (!candidate.getName().matches(identity + "-repair-[a-f0-9-]{36}"))
                    continue;
                try {
                    Ready versioned = cached(candidate,identity,serial);
                    if (versioned != null) return versioned;
                } catch (Exception ignored) {
                }
            }
            // Each run builds in its own randomly named pending directory, so work files from an
            // earlier failed run are not reused.
            File pending = new File(root,"pending-"+UUID.randomUUID().toString());
            if (!pending.mkdir()) throw new IOException(
                    "Unable to prepare content generation");
            try {
                JSONObject manifest = new JSONObject().put("schema",1)
                        .put("identity",identity).put("serial",serial)
                        .put("files",new JSONObject()).put("bytes",0)
                        .put("flags",plan.getJSONObject("flags"));
                JSONObject codec = rules.getJSONObject("codec");
                byte[] assetKey = OfflineLiveEvents.decode(
                        codec.getString("assetKey"),32);
                byte[] iv = OfflineLiveEvents.decode(codec.getString("iv"),16);
                byte[] fieldKey = OfflineLiveEvents.decode(
                        codec.getString("fieldKey"),16);
                byte[] salt = OfflineLiveEvents.decode(codec.getString("salt"),16);
                // A decoded value of the wrong length aborts generation before any content file is
                // written.
                if (assetKey.length != 32 || iv.length != 16 ||
                        fieldKey.length != 16 || salt.length != 16)
                    throw new IOException("Invalid installed asset codec");

                JSONObject catalogs = plan.getJSONObject("catalogs");
                for (Iterator<String> names = catalogs.keys(); names.hasNext();) {
                    String name = names.next();
                    // One original work file is reused for each catalog and deleted after the
                    // rewritten catalog is written, so only generated files are recorded.
                    File original = path(pending,"original");
                    File generated = path(pending,"catalogs/"+name);
                    copy(sources.catalog(name),original,CATALOG_BYTE_LIMIT,
                            rules.getJSONObject("catalogSHA256").getString(name));
                    JSONObject document = sources.readJSON(original);
                    OfflineContentPlan.catalog(document,catalogs.getJSONArray(name));
                    OfflineContentPlan.validateCatalog(name,document);
                    sources.writeJSON(generated,document);
                    Files.delete(original.toPath());
                    record(manifest,"catalogs/"+name,generated);
                }

                JSONObject nativeItems = plan.getJSONObject("native");
                for (Iterator<String> names = nativeItems.keys(); names.hasNext();) {
                    String id = names.next();
                    JSONObject expected = rules.getJSONObject("nativeFiles")
                            .getJSONObject(id);
                    String relative = nativePath(id,salt);
                    // The salted path must equal the one rules list for this id under native/,
                    // otherwise generation aborts.
                    if (!relative.equals("native/"+expected.getString("path")))
                        throw new IOException("Installed native path changed");
                    File original = path(pending,"original");
                    File generated = path(pending,relative);
                    copy(sources.nativeFile(id),original,MASTER_BYTE_LIMIT,
                            expected.getString("sha256"));
                    // The master patch reads original, writes generated, and uses scratch as
                    // working space along with the decoded keys.
                    OfflineMasterPatch.apply(original,generated,
                            path(pending,"scratch"),nativeItems.getJSONObject(id),
                            assetKey,iv,fieldKey);
                    Files.delete(original.toPath());
                    record(manifest,relative,generated);
                }

                JSONArray images = plan.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    String path = image.getString("path");
                    String extension = OfflineContentPatch.extension(path);
                    String hash = image.getString("sha256");
                    int size = image.getInt("size");
                    // Image bytes are fetched by hash, extension and size, then checked against
                    // the plan's hash and size and by the Sources validator before being
                    // encrypted.
                    byte[] value = this.images.image(hash,extension,size);
                    OfflineContentPatch.verifyImage(value,extension,hash,size);
                    sources.validateImage(value);
                    // Image files use the same salted hashing as native files, applied to the
                    // native path derived from the image's plan path.
                    String relative = nativePath(
                            OfflineContentPatch.nativeImagePath(path),salt);
                    File generated = path(pending,relative);
                    encryptedImage(generated,value,assetKey,iv);
                    record(manifest,relative,generated);
                }

                // complete.json is written only after every file is recorded; cached needs it
                // before treating a directory as finished.
                File manifestFile = path(pending,"complete.json");
                try (FileOutputStream output = new FileOutputStream(manifestFile)) {
                    output.write(manifest.toString().getBytes("UTF-8"));
                    output.getFD().sync();
                }
                // Leave an existing generation untouched and publish under a repair name.
                if (directory.exists())
                    directory = new File(root,identity+"-repair-"+
                            UUID.randomUUID().toString());
                // pending and the target both sit directly in root, so the atomic move is a rename
                // within one file system.
                Files.move(pending.toPath(),directory.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                return new Ready(directory,manifest);
            } catch (Exception error) {
                // abandon removes the pending directory, and the original exception is rethrown.
                abandon(pending);
                throw error;
            }
        } catch (Exception error) {
            throw sneakyThrow(error);
        }
    }

    public synchronized void prune(Ready active) {
        // Runs pruneDirectories on finished generation and repair names, with the active directory
        // and a count of 3. It then runs it on pending names with no active directory and a count
        // of 0. Sharing the lock with prepare means neither call runs while a pending directory is
        // being built.
        OfflineContentCache.pruneDirectories(root,active == null ? null :
                active.directory,3,"[a-f0-9]{64}(?:-repair-[a-f0-9-]{36})?");
        OfflineContentCache.pruneDirectories(root,null,0,
                "pending-[a-f0-9-]{36}");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // T is inferred as RuntimeException at each call, so no throws clause is needed. The
        // erased cast does nothing at runtime, so the checked exception propagates unchanged, and
        // the return type lets callers write throw sneakyThrow(e).
        throw (T) error;
    }
}
