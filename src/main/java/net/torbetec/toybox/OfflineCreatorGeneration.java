/*
 * Builds a directory of generated character data and artwork under a root, keyed by a digest of
 * the recipes, the source identity and the request, and reuses an earlier directory when its
 * manifest still checks out. prepare first tries the exact directory and then any repair siblings
 * through existing; failing that, it writes every output into a fresh pending stage, records each
 * file's size and hash in a manifest, and writes complete.json last. It then moves the stage into
 * place atomically. prepare and prune are synchronized and share the root; prune deletes old
 * generations but keeps the newest complete spare. nativeMaster reads the reward master back using
 * the same keys and path hashing, and every output path passes through file.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorGeneration {
    /**
     * Called with a label and a completed-out-of-total count before each category, each asset and
     * once at the end.
     */
    public interface Progress { void step(String label, int completed, int total); }
    /**
     * The identity string feeds the generation digest, so a changed identity produces a new
     * directory. The default methods throw, so a source without installed art, resizing or
     * composition fails only the assets that need it.
     */
    public interface Sources {
        InputStream open(String logical);
        void validateImage(byte[] png, int width, int height) throws IOException;
        String identity();
        default InputStream builtin(String sha) throws IOException {
            throw new IOException("Creator installed art unavailable");
        }
        default byte[] resizeImage(byte[] png, int width, int height) throws IOException {
            throw new IOException("Creator image resize unavailable");
        }
        default byte[] imaginationImage(byte[] base, byte[] portrait) throws IOException {
            throw new IOException("Creator Imaginarium composition unavailable");
        }
    }

    private final OfflineCreatorIO io;
    private final File root;
    private final OfflineCreatorGeneration.Sources source;
    private final JSONObject recipes;
    private final OfflineCreatorGeneration.Progress progress;

    /**
     * The root must already equal its canonical form and be a directory, or be creatable;
     * otherwise construction throws.
     */
    public OfflineCreatorGeneration(File root, JSONObject recipes,
            OfflineCreatorGeneration.Sources source, OfflineCreatorIO io, OfflineCreatorGeneration.Progress progress)
            throws IOException {
        this.root = root.getAbsoluteFile();
        if (!this.root.getCanonicalFile().equals(this.root)
                || !this.root.isDirectory() && !this.root.mkdirs()) {
            throw new IOException("Creator generation directory");
        }
        this.recipes = recipes;
        this.source = source;
        this.io = io;
        this.progress = progress;
    }

    @SneakyThrows
    public synchronized OfflineContentGeneration.Ready prepare(JSONObject request) {
        // The generation directory is named after a digest of the recipes, the source identity and the request.
        String identity = sha(new StringBuilder(String.valueOf(recipes.toString())).append('\n')
                .append(source.identity()).append('\n').append(request.toString())
                .toString().getBytes("UTF-8"));
        File ready = new File(root, identity);
        OfflineContentGeneration.Ready reusable = null;
        // Any read or parse failure while checking a directory counts as not reusable, so
        // generation goes ahead instead of failing.
        try { reusable = existing(ready, identity); } catch (Exception ignored) { }
        if (reusable != null) return reusable;
        File[] scanned = root.listFiles();
        if (scanned != null) for (File child : scanned) {
            // Repair directories are named identity-repair- followed by a 36-character UUID; the
            // first one that validates is returned.
            if (child.getName().matches(identity + "-repair-[a-f0-9-]{36}")) {
                try { reusable = existing(child, identity); }
                catch (Exception ignored) { reusable = null; }
                if (reusable != null) return reusable;
            }
        }
        // The pending- prefix plus UUID matches the pattern in removeStage, so the finally block
        // can delete a failed stage. After a successful move the stage path no longer exists and
        // removeStage returns early.
        File stage = new File(root, "pending-" + UUID.randomUUID().toString());
        if (!stage.mkdir()) throw new IOException("Creator stage unavailable");
        try {
            // The manifest starts with zero bytes and no files; record grows both. getLong throws
            // if the request has no serial.
            JSONObject manifest = new JSONObject().put("schema", 1).put("identity", identity)
                    .put("serial", request.getLong("serial")).put("bytes", 0)
                    .put("files", new JSONObject()).put("flags", new JSONObject());
            JSONObject codec = recipes.getJSONObject("codec");
            // key throws unless the decoded lengths are exactly 32, 16, 16 and 16 bytes.
            byte[] assetKey = key(codec, "assetKey", 32), iv = key(codec, "iv", 16),
                    fieldKey = key(codec, "fieldKey", 16), salt = key(codec, "salt", 16);
            JSONObject nativeCloaks = request.getJSONObject("native");
            JSONArray assets = request.getJSONArray("assets");
            int total = nativeCloaks.length() + assets.length() + 1, done = 0;
            // Categories are processed in this fixed order; categories missing from the request
            // are skipped without advancing done.
            for (String category : new String[] {"pc", "spine", "emblem", "localization",
                    "asset", "skill", "equipment", "item", "lottery", "event", "quest", "mission",
                    "reward", "enemy"}) {
                if (!nativeCloaks.has(category)) continue;
                JSONArray targets = nativeCloaks.getJSONArray(category);
                progress.step("Preparing character data", done, total);
                // An empty target list writes no file but still counts as a finished step.
                if (targets.length() > 0) {
                    String logical = recipes.getJSONObject("masters")
                            .getJSONObject(category).getString("logical");
                    String path = path(logical, salt);
                    byte[] bytes;
                    try (InputStream raw = source.open(logical);
                            InputStream in = OfflineContentCipher.decrypt(raw, assetKey, iv);
                            InflaterInputStream inflated = new InflaterInputStream(in)) {
                        // The inflated master is capped at 56 MiB (58,720,256 bytes) for lottery
                        // and 32 MiB for every other category.
                        bytes = OfflineContentIndex.read(inflated,
                                (category.equals("lottery") ? 56 : 32) * 1048576);
                    }
                    // Lottery rows are cloned by OfflineScoutRows and all other categories by
                    // OfflineCreatorRows, each with that category's schema and the field key.
                    bytes = category.equals("lottery") ? OfflineScoutRows.cloneRows(
                            bytes, targets, recipes.getJSONObject("schemas").getJSONObject(category),
                            fieldKey)
                            : OfflineCreatorRows.cloneRows(bytes, targets,
                            recipes.getJSONObject("schemas").getJSONObject(category), fieldKey);
                    File entry = file(stage, path);
                    // The manifest records the encrypted file as stored on disk, so existing later
                    // hashes the same bytes.
                    encrypted(entry, bytes, assetKey, iv);
                    record(manifest, path, entry);
                }
                done++;
            }
            for (int index = 0; index < assets.length(); index++) {
                progress.step("Preparing character artwork", done, total);
                JSONObject asset = assets.getJSONObject(index);
                String path = path(asset.getString("path"), salt);
                File entry = file(stage, path);
                JSONObject image = asset.optJSONObject("asset");
                JSONObject replacements = asset.optJSONObject("replace");
                // Branch priority is imagination, then a downloadable image, then installed art,
                // then a plain copy, then a text copy with replacements.
                if (asset.has("imagination")) {
                    JSONObject generated = asset.getJSONObject("imagination");
                    JSONObject portrait = generated.getJSONObject("portrait");
                    // The portrait comes from a verified image asset or from installed art at
                    // 80x80. It is composed onto installed 240x240 base art, and the result must
                    // validate at 240x240.
                    byte[] portraitBytes = portrait.has("asset")
                            ? image(portrait.getJSONObject("asset"))
                            : builtinImage(portrait.getString("builtin"), 80, 80);
                    byte[] composed = source.imaginationImage(
                            builtinImage(generated.getString("base"), 240, 240), portraitBytes);
                    source.validateImage(composed, 240, 240);
                    encrypted(entry, composed, assetKey, iv);
                } else if (image != null) {
                    byte[] bytes = image(image);
                    JSONArray resize = asset.optJSONArray("resize");
                    if (resize != null) {
                        // The accepted sizes are 80x80, 120x240, 240x240 and 256x256; every other
                        // shape or length throws. Both branches resize and validate in the same
                        // way.
                        if (resize.length() != 2 || !(resize.getInt(0) == 80 && resize.getInt(1) == 80
                                || resize.getInt(0) == 120 && resize.getInt(1) == 240
                                || resize.getInt(0) == 240 && resize.getInt(1) == 240)) {
                            if (resize.length() == 2 && resize.getInt(0) == 256 && resize.getInt(1) == 256) {
                                bytes = source.resizeImage(bytes, resize.getInt(0), resize.getInt(1));
                                source.validateImage(bytes, resize.getInt(0), resize.getInt(1));
                            } else throw new IOException("Creator portrait size");
                        } else {
                            bytes = source.resizeImage(bytes, resize.getInt(0), resize.getInt(1));
                            source.validateImage(bytes, resize.getInt(0), resize.getInt(1));
                        }
                    }
                    encrypted(entry, bytes, assetKey, iv);
                } else if (asset.has("builtin")) {
                    String sha = asset.getString("builtin");
                    // Installed art is named by 64 lowercase hex characters, read up to 256 KiB,
                    // and must hash back to that name.
                    if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Creator installed art reference");
                    byte[] bytes;
                    try (InputStream in = source.builtin(sha)) { bytes = OfflineContentIndex.read(in, 262144); }
                    if (!sha(bytes).equals(sha)) throw new IOException("Creator installed art digest");
                    // Atlas text is stored unencrypted; everything else must be an 80x80 image and
                    // is encrypted.
                    if (asset.getString("path").endsWith(".atlas")) write(entry, bytes);
                    else {
                        source.validateImage(bytes, 80, 80);
                        encrypted(entry, bytes, assetKey, iv);
                    }
                } else if (replacements == null) {
                    // copy closes the source stream and throws once more than 32 MiB has been
                    // read.
                    copy(source.open(asset.getString("source")), entry, 32 * 1048576);
                } else {
                    String text;
                    try (InputStream in = source.open(asset.getString("source"))) {
                        // The source text is capped at 2 MiB. Each replacement swaps every literal
                        // occurrence, in the order the JSON object yields its keys.
                        text = OfflineLiveEvents.utf8(OfflineContentIndex.read(in, 2097152));
                    }
                    java.util.Iterator<String> keys = replacements.keys();
                    while (keys.hasNext()) {
                        String from = keys.next();
                        text = text.replace(from, replacements.getString(from));
                    }
                    write(entry, text.getBytes("UTF-8"));
                }
                // record throws if two assets hash to the same path.
                record(manifest, path, entry);
                done++;
            }
            // characters, titles and released are required; the other lists default to empty
            // arrays when absent.
            JSONObject catalog = new JSONObject().put("schema", 1)
                    .put("characters", request.getJSONArray("characters"))
                    .put("titles", request.getJSONArray("titles"))
                    .put("equipment", request.optJSONArray("equipment") == null
                            ? new JSONArray() : request.getJSONArray("equipment"))
                    .put("imaginations", request.optJSONArray("imaginations") == null
                            ? new JSONArray() : request.getJSONArray("imaginations"))
                    .put("scouts", request.optJSONArray("scouts") == null
                            ? new JSONArray() : request.getJSONArray("scouts"))
                    .put("items", request.optJSONArray("items") == null
                            ? new JSONArray() : request.getJSONArray("items"))
                    .put("events", request.optJSONArray("events") == null
                            ? new JSONArray() : request.getJSONArray("events"))
                    .put("scoutAnimations", request.optJSONArray("scoutAnimations") == null
                            ? new JSONArray() : request.getJSONArray("scoutAnimations"))
                    .put("released", request.getJSONObject("released"));
            File catalogFile = file(stage, "catalogs/creator-content.json");
            write(catalogFile, catalog.toString().getBytes("UTF-8"));
            record(manifest, "catalogs/creator-content.json", catalogFile);
            // complete.json is written only after every entry exists and is not itself listed in
            // files. Its presence is what existing and prune treat as a finished generation.
            write(file(stage, "complete.json"), manifest.toString().getBytes("UTF-8"));
            // An existing directory that failed validation is left in place; a repair directory is used instead.
            if (ready.exists()) ready = new File(root, identity + "-repair-" + UUID.randomUUID().toString());
            // ATOMIC_MOVE throws rather than falling back to a copy, so a reader never sees a
            // half-moved generation.
            Files.move(stage.toPath(), ready.toPath(), StandardCopyOption.ATOMIC_MOVE);
            progress.step("Character data ready", total, total);
            return new OfflineContentGeneration.Ready(ready, manifest);
        } finally { removeStage(stage); }
    }

    /**
     * Deletes generation directories under the root other than the active and playable ones. Any
     * IOException stops the pass silently and leaves the remaining candidates in place.
     */
    public synchronized void prune(OfflineContentGeneration.Ready active, OfflineContentGeneration.Ready playable) {
        try {
            Set<File> keep = new HashSet<>();
            if (active != null) keep.add(active.directory.getCanonicalFile());
            if (playable != null) keep.add(playable.directory.getCanonicalFile());
            File[] candidates = root.listFiles();
            if (candidates == null) return;
            List<File> stale = new ArrayList<>();
            boolean completeKept = false;
            for (File candidate : candidates) {
                // Only names shaped like an identity or a repair directory qualify, and only when
                // the entry is canonical and a real directory rather than a link. Pending stages
                // are therefore never touched.
                if (candidate.getName().matches("[a-f0-9]{64}(-repair-[a-f0-9-]{36})?")
                        && candidate.getCanonicalFile().equals(candidate)
                        && Files.isDirectory(candidate.toPath(), LinkOption.NOFOLLOW_LINKS)
                        && !keep.contains(candidate)) stale.add(candidate);
            }
            // Sorts newest first by modification time, so the first complete entry seen in the
            // loop is the newest.
            Collections.sort(stale, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            // The newest complete generation outside the kept set survives as a fallback.
            for (File child : stale) {
                if (!completeKept && new File(child, "complete.json").isFile()) {
                    completeKept = true;
                    continue;
                }
                // Checks again that the candidate is a direct, canonical child of the root before
                // deleting its contents.
                if (!child.getParentFile().equals(root) || !child.getCanonicalFile().equals(child)) continue;
                // Deletes files as they are visited and each directory after its contents; a
                // directory listing error is rethrown and ends the prune.
                Files.walkFileTree(child.toPath(), new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                        Files.delete(p); return FileVisitResult.CONTINUE;
                    }
                    @Override public FileVisitResult postVisitDirectory(Path p, IOException e) throws IOException {
                        if (e != null) throw e; Files.delete(p); return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException ignored) { }
    }

    /**
     * Only the reward label is accepted; any other label throws. A null generation, or one whose
     * manifest lacks the reward path because the request had no reward targets, returns null.
     */
    @SneakyThrows
    public byte[] nativeMaster(OfflineContentGeneration.Ready ready, String label) {
        if (!"reward".equals(label)) throw new IOException("Unsupported native overlay source");
        if (ready == null) return null;
        JSONObject codec = recipes.getJSONObject("codec");
        String path = path(recipes.getJSONObject("masters").getJSONObject(label)
                .getString("logical"), key(codec, "salt", 16));
        if (!ready.manifest.getJSONObject("files").has(path)) return null;
        // Reverses encrypted by decrypting and then inflating, capped at 32 MiB.
        try (InputStream raw = new FileInputStream(file(ready.directory, path));
                InputStream in = OfflineContentCipher.decrypt(raw, key(codec, "assetKey", 32), key(codec, "iv", 16));
                InflaterInputStream inflated = new InflaterInputStream(in)) {
            return OfflineContentIndex.read(inflated, 32 * 1048576);
        }
    }

    /**
     * Returns null instead of throwing for mismatches. The checks are schema 1, a matching
     * identity, at most 6000 entries, and each file's exact size and SHA-256. The summed size must
     * equal bytes and stay at or under 512 MiB (536,870,912 bytes).
     */
    private OfflineContentGeneration.Ready existing(File directory, String identity) throws IOException, JSONException {
        File file = new File(directory, "complete.json");
        if (!file.isFile() || !directory.getCanonicalFile().equals(directory)) return null;
        JSONObject manifest = OfflineLiveEvents.object(OfflineContentIndex.read(
                new java.io.FileInputStream(file), 2097152));
        if (manifest.getInt("schema") != 1 || !identity.equals(manifest.getString("identity"))) return null;
        JSONObject files = manifest.getJSONObject("files");
        if (files.length() > 6000) return null;
        Iterator<String> paths = files.keys();
        long total = 0;
        while (paths.hasNext()) {
            String path = paths.next();
            // file throws for an unexpected path shape, which prepare's catch turns into a
            // non-reusable directory.
            File entry = file(directory, path);
            JSONObject item = files.getJSONObject(path);
            if (!entry.isFile() || entry.length() != item.getLong("size")
                    || !OfflineContentGeneration.fileHash(entry).equals(item.getString("sha256")))
                return null;
            total += entry.length();
        }
        return total != manifest.getLong("bytes") || total > 512L * 1048576
                ? null : new OfflineContentGeneration.Ready(directory, manifest);
    }

    /**
     * Allows only three path shapes: a hashed native entry, the catalog or the manifest. The
     * canonical comparison rejects links and dot segments, and the prefix check keeps the file
     * under the root. Missing parent directories are created.
     */
    private File file(File base, String path) throws IOException {
        if (!path.matches("native/hashed/[a-f0-9]{2}/[a-f0-9]{40}"
                + "|catalogs/creator-content\\.json|complete\\.json"))
            throw new IOException("Creator generated path");
        File file = new File(base, path).getAbsoluteFile();
        if (!file.getCanonicalFile().equals(file) || !file.toPath().startsWith(root.toPath()))
            throw new IOException("Creator generation escaped directory");
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Creator generation mkdir");
        return file;
    }

    /**
     * Hashes the salt followed by the UTF-8 logical name with SHA-1, giving 40 hex characters. For
     * a digest starting 0x3f 0xa0 the result is native/hashed/3f/3fa0 followed by the remaining 36
     * characters.
     */
    private String path(String logical, byte[] salt) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(salt);
        byte[] digest = md.digest(logical.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return "native/hashed/" + hex.substring(0, 2) + "/" + hex;
    }

    /**
     * Uses the cached images/<sha>.png when its length and digest match; otherwise it downloads
     * the file with the expected byte count. The bytes are checked again and validated at the
     * asset's size, and a download is cached only after passing both checks.
     */
    private byte[] image(JSONObject asset) throws IOException, NoSuchAlgorithmException, JSONException {
        String sha = asset.getString("sha256");
        String staged = "images/" + sha + ".png";
        byte[] bytes = io.read(staged);
        boolean write = false;
        if (bytes == null || bytes.length != asset.getInt("bytes") || !sha(bytes).equals(sha)) {
            OfflineCreatorStore.Reply reply = io.get(
                    "https://dl.creator-mirror.example/creator/assets/" + sha + ".png",
                    "", asset.getInt("bytes"));
            if (reply.status != 200 || reply.bytes == null)
                throw new IOException("Creator artwork unavailable");
            bytes = reply.bytes;
            write = true;
        }
        if (bytes.length != asset.getInt("bytes") || !sha(bytes).equals(sha))
            throw new IOException("Creator artwork digest");
        source.validateImage(bytes, asset.getInt("width"), asset.getInt("height"));
        if (write) io.write(staged, bytes);
        return bytes;
    }

    /**
     * Same checks as the inline installed-art branch, with dimensions supplied by the caller.
     */
    private byte[] builtinImage(String sha, int width, int height) throws IOException, NoSuchAlgorithmException {
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("Creator installed art reference");
        byte[] bytes;
        try (InputStream in = source.builtin(sha)) { bytes = OfflineContentIndex.read(in, 262144); }
        if (!sha(bytes).equals(sha)) throw new IOException("Creator installed art digest");
        source.validateImage(bytes, width, height);
        return bytes;
    }

    /**
     * Decodes a named codec value and throws when the decoded length differs from the required
     * one.
     */
    private static byte[] key(JSONObject codec, String name, int length) throws IOException, JSONException {
        byte[] out = OfflineLiveEvents.decode(codec.getString(name), length);
        if (out.length != length) throw new IOException("Creator installed codec");
        return out;
    }

    @SneakyThrows
    private static void encrypted(File file, byte[] bytes, byte[] key, byte[] iv) {
        try (FileOutputStream raw = new FileOutputStream(file);
                OutputStream encrypted = OfflineContentCipher.encrypt(raw, key, iv);
                DeflaterOutputStream out = new DeflaterOutputStream(encrypted)) {
            out.write(bytes);
        }
        // The stream chain hides the file descriptor, so the file is reopened to force it to disk.
        sync(file);
    }

    @SneakyThrows
    private static void copy(InputStream source, File file, int limit) {
        try (InputStream in = source; FileOutputStream out = new FileOutputStream(file)) {
            int total = 0, read;
            byte[] buffer = new byte[65536];
            while ((read = in.read(buffer)) != -1) {
                total += read;
                if (total > limit) throw new IOException("Creator source size");
                out.write(buffer, 0, read);
            }
            out.getFD().sync();
        }
    }

    @SneakyThrows
    private static void write(File file, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    @SneakyThrows
    private static void sync(File file) {
        // Append mode keeps the contents intact while fsync runs.
        try (FileOutputStream out = new FileOutputStream(file, true)) { out.getFD().sync(); }
    }

    /**
     * Adds one entry to the manifest with its on-disk size and SHA-256, and raises the running
     * byte total.
     */
    private void record(JSONObject manifest, String path, File file) throws IOException, JSONException {
        JSONObject files = manifest.getJSONObject("files");
        if (files.has(path)) throw new IOException("Creator duplicate generated path");
        long total = manifest.getLong("bytes") + file.length();
        // The count is checked before adding, so a manifest holds at most 6000 entries and at most
        // 512 MiB in total; existing applies the same limits.
        if (total > 512L * 1048576 || files.length() >= 6000) throw new IOException("Creator generation size");
        files.put(path, new JSONObject().put("size", file.length())
                .put("sha256", OfflineContentGeneration.fileHash(file)));
        manifest.put("bytes", total);
    }

    /**
     * Hash used both for generation identities and for checking image and installed-art digests.
     */
    private static String sha(byte[] bytes) throws NoSuchAlgorithmException {
        return OfflineContentPatch.hash(bytes);
    }

    /**
     * Deletes the stage only when it is a pending- directory directly under the root, canonical
     * and not a link. Errors are swallowed so cleanup never replaces prepare's own result or
     * exception.
     */
    private void removeStage(File stage) {
        try {
            if (!stage.getName().matches("pending-[a-f0-9-]{36}")
                    || !stage.getParentFile().equals(root)
                    || !stage.getCanonicalFile().equals(stage)
                    || !Files.isDirectory(stage.toPath(), LinkOption.NOFOLLOW_LINKS)) return;
            Files.walkFileTree(stage.toPath(), new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a)
                        throws IOException { Files.delete(p); return FileVisitResult.CONTINUE; }
                @Override public FileVisitResult postVisitDirectory(Path p, IOException e)
                        throws IOException { if (e != null) throw e; Files.delete(p); return FileVisitResult.CONTINUE; }
            });
        } catch (IOException ignored) { }
    }
}
