/*
 * Mounts prepared native assets over the `hashed` directory of a content tree without copying
 * them, and undoes the mount later. prepare() checks the generation's native files and builds a
 * projection directory under the private root out of relative symbolic links. Each link points
 * either at a new file or at the original asset. The returned transaction's install() first writes
 * a JSON receipt to the journal, then swaps `hashed` for a link to the projection. restore() reads
 * that receipt to put the original directory or link back. Both public entry points and install()
 * hold the instance lock, and every filesystem step reports a named step to the Checkpoint hook.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineContentMount {
    /**
     * Callback invoked with a step name after each durable filesystem change; the two shorter
     * constructors pass a no-op.
     */
    public interface Checkpoint { void hit(String step); }

    /**
     * active is the mounted `hashed` path, base is where an original real directory is parked
     * while mounted, and journal holds the receipt; contents is canonical, so these paths contain
     * no links.
     */
    final File active, base, journal, contents;
    private final File privateRoot;
    final Checkpoint checkpoint;
    final String namespace;

    public OfflineContentMount(File contents, File privateRoot) throws IOException {
        this(contents, privateRoot, new Checkpoint() { public void hit(String step) { } });
    }

    public OfflineContentMount(File contents, File privateRoot, Checkpoint checkpoint)
            throws IOException {
        this(contents, privateRoot, "content", checkpoint);
    }

    public OfflineContentMount(File contents, File privateRoot, String namespace,
            Checkpoint checkpoint) throws IOException {
        // The namespace is embedded in the base and temporary link names, so only these two values
        // are accepted.
        if (!namespace.equals("content") && !namespace.equals("creator")) throw new IOException("Unknown content mount namespace");
        this.namespace = namespace;
        this.contents = contents.getCanonicalFile();
        this.privateRoot = privateRoot.getCanonicalFile();
        this.checkpoint = checkpoint;
        active = new File(this.contents, "hashed");
        base = new File(this.contents, ".forge-" + namespace + "-base-hashed");
        journal = new File(this.privateRoot, "native-mount.json");
    }

    // Writes to a synced temporary file, then atomically replaces the target.
    final void atomic(File target, byte[] value) throws IOException {
        if (!privateRoot.isDirectory() && !privateRoot.mkdirs()) throw new IOException("Content mount journal unavailable");
        // The temporary file sits beside the target, so the move stays within one directory;
        // syncing first makes the bytes durable before the rename publishes them.
        File temporary = new File(target + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary no longer exists, so this only removes a
            // leftover from a failed write or move.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static boolean directory(File target) {
        return Files.isDirectory(target.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
    static boolean exists(File target) {
        return Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
    /**
     * Resolves a relative link target against the link's parent and compares it with the expected
     * path, e.g. link `c/hashed` -> `../p/mounts/u/hashed` normalizes to `p/mounts/u/hashed` under
     * the shared parent.
     */
    private boolean isLink(File link, File expected) throws IOException {
        if (!Files.isSymbolicLink(link.toPath())) return false;
        Path actual = link.toPath().getParent().resolve(Files.readSymbolicLink(link.toPath())).normalize();
        return actual.equals(expected.toPath());
    }
    final void link(File link, File expected) throws IOException {
        // Always writes relative targets, which isLink() resolves the same way.
        Files.createSymbolicLink(link.toPath(), link.getParentFile().toPath().relativize(expected.toPath()));
    }

    // Resolves a receipt projection path and rejects anything outside the private root.
    private File ownedProjection(String value) throws IOException {
        // The 36-character segment matches the UUID form that prepare() generates.
        if (!value.matches("mounts/[a-f0-9-]{36}/hashed")) throw new IOException("Invalid content mount receipt");
        File projection = new File(privateRoot, value).getAbsoluteFile();
        // Canonical equality rejects any link along the path, and the prefix check keeps it inside
        // the private root.
        if (!projection.getCanonicalFile().equals(projection) || !projection.toPath().startsWith(privateRoot.toPath()))
            throw new IOException("Content mount escaped its directory");
        return projection;
    }

    final JSONObject receipt() throws IOException, JSONException {
        if (!journal.isFile()) return null;
        JSONObject value = OfflineLiveEvents.object(OfflineContentIndex.read(new FileInputStream(journal), 8192));
        // The receipt is fully checked before anyone acts on it, so a corrupt or foreign journal
        // stops restore instead of steering moves.
        if (value.getInt("schema") != 1) throw new IOException("Unsupported content mount receipt");
        ownedProjection(value.getString("projection"));
        String kind = value.getString("kind");
        if (!kind.equals("directory") && !kind.equals("link")) throw new IOException("Unknown original content mount");
        if (kind.equals("link")) {
            String link = value.getString("link");
            Path resolved = contents.toPath().resolve(link).normalize();
            // A prior link must be relative and resolve beside the content tree, not into it, e.g.
            // with contents `/a/c`, `../shared/hashed` passes but `hashed` (`/a/c/hashed`) fails.
            if (Paths.get(link).isAbsolute() || !resolved.startsWith(contents.getParentFile().toPath())
                    || resolved.startsWith(contents.toPath()))
                throw new IOException("Invalid original content link");
        }
        return value;
    }

    public synchronized OfflineContentStore.Transaction prepare(final OfflineContentGeneration.Ready generation)
            throws IOException, JSONException {
        // A leftover receipt or base directory means an earlier mount is still live or
        // half-undone.
        if (receipt() != null || exists(base)) throw new IOException("Previous content mount must be restored first");
        JSONObject files = generation.manifest.getJSONObject("files");
        final Map<String, File> native_ = new HashMap<>();
        Set<String> buckets = new HashSet<>();
        Iterator<String> names = files.keys();
        while (names.hasNext()) {
            String path = names.next();
            if (!path.startsWith("native/")) continue;
            if (!path.matches("native/hashed/[0-9a-f]{2}/[0-9a-f]{40}"))
                throw new IOException("Invalid prepared native path");
            String relative = path.substring("native/hashed/".length());
            // The file name must start with its bucket, e.g. `ab/ab12…` passes while `ab/cd34…`
            // fails.
            if (!relative.substring(3).startsWith(relative.substring(0, 2)))
                throw new IOException("Invalid native bucket");
            File file = new File(generation.directory, path);
            JSONObject entry = files.getJSONObject(path);
            // Size and SHA-256 are rechecked against the manifest so the links point only at
            // content that still matches it.
            if (!file.isFile() || file.length() != entry.getLong("size")
                    || !OfflineContentGeneration.fileHash(file).equals(entry.getString("sha256")))
                throw new IOException("Prepared native content changed");
            native_.put(relative, file);
            buckets.add(relative.substring(0, 2));
        }
        // With no native files there is nothing to mount, and the transaction does nothing.
        if (native_.isEmpty()) return new OfflineContentStore.Transaction() {
            public void install() {}
            public void rollback() {}
            public void finish() {}
        };
        if (!active.isDirectory()) throw new IOException("Native assets are not prepared");
        final boolean symbolic = Files.isSymbolicLink(active.toPath());
        final Path priorLink = symbolic ? Files.readSymbolicLink(active.toPath()) : null;
        if (symbolic) {
            Path resolvedPrior = contents.toPath().resolve(priorLink).normalize();
            // receipt() accepts only these link targets, so any other link is refused before mounting.
            if (priorLink.isAbsolute() || !resolvedPrior.startsWith(contents.getParentFile().toPath())
                    || resolvedPrior.startsWith(contents.toPath()))
                throw new IOException("Invalid original content link");
        }
        // A linked original stays where it is, so links aim at its canonical target; a real
        // directory will be moved to base by install(), so links into base dangle until then.
        final File projectionBase = symbolic ? active.getCanonicalFile() : base;
        File mounts = new File(privateRoot, "mounts");
        if (!mounts.isDirectory() && !mounts.mkdirs()) throw new IOException("Content mount staging unavailable");
        final String projectionReference = "mounts/" + UUID.randomUUID().toString() + "/hashed";
        final File projection = ownedProjection(projectionReference);
        if (!projection.mkdirs()) throw new IOException("Cannot create native content projection");

        String[] existing = active.list();
        // Bucket names are two hex digits, so more than 256 entries cannot be valid.
        if (existing == null || existing.length > 256) throw new IOException("Invalid base asset buckets");
        Set<String> allBuckets = new HashSet<>(Arrays.asList(existing));
        allBuckets.addAll(buckets);
        for (String bucket : allBuckets) {
            if (!bucket.matches("[a-f0-9]{2}")) throw new IOException("Invalid base asset bucket");
            File source = new File(active, bucket);
            File target = new File(projection, bucket);
            // Buckets with no new files are linked whole to the original bucket.
            if (!buckets.contains(bucket)) {
                link(target, new File(projectionBase, bucket));
                continue;
            }
            if (!target.mkdir()) throw new IOException("Cannot create native content bucket");
            Set<String> files2 = new HashSet<>();
            if (source.exists()) {
                if (!source.isDirectory()) throw new IOException("Invalid native asset bucket");
                String[] list = source.list();
                if (list == null || list.length > 20000) throw new IOException("Native asset bucket exceeds limit");
                files2.addAll(Arrays.asList(list));
            }
            // Changed buckets become real directories holding one link per file: the original
            // names plus the new ones.
            for (String path : native_.keySet()) if (path.startsWith(bucket + "/")) files2.add(path.substring(3));
            for (String file : files2) {
                // Files ending in `.offline-original` are left out of the projection.
                if (file.matches("[a-f0-9]{40}\\.offline-original")) continue;
                if (!file.matches("[a-f0-9]{40}") || !file.startsWith(bucket))
                    throw new IOException("Unexpected file in native asset bucket");
                File linkSource = native_.get(bucket + "/" + file);
                File projectionFile = new File(target, file);
                // A new file wins over an original with the same name; otherwise the original is
                // linked.
                if (linkSource == null) linkSource = new File(new File(projectionBase, bucket), file);
                link(projectionFile, linkSource);
            }
        }
        final JSONObject receiptValue = new JSONObject()
                .put("schema", 1).put("projection", projectionReference)
                .put("kind", symbolic ? "link" : "directory");
        if (symbolic) receiptValue.put("link", priorLink.toString());
        return new OfflineContentStore.Transaction() {
            private boolean begun;
            // Fails if a receipt or base exists, active is gone, or it changed between real
            // directory and link (or got a new target) since prepare(), because the receipt and
            // links describe that earlier state.
            public void install() throws IOException, JSONException {
                synchronized (OfflineContentMount.this) {
                    if (receipt() != null || exists(base) || !active.isDirectory()
                            || (symbolic ? !Files.isSymbolicLink(active.toPath())
                                    || !Files.readSymbolicLink(active.toPath()).equals(priorLink)
                                    : Files.isSymbolicLink(active.toPath())))
                        throw new IOException("Native assets changed during content preparation");
                    // The journal is written before anything moves, so a crash at any later step
                    // leaves a receipt that restore() can act on.
                    atomic(journal, receiptValue.toString().getBytes("UTF-8"));
                    begun = true;
                    checkpoint.hit("journal");
                    if (!symbolic) {
                        Files.move(active.toPath(), base.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        checkpoint.hit("base-moved");
                    }
                    // The new link is built beside active and renamed over it, so `hashed` is
                    // never missing for a linked original; for a real directory, `hashed` is
                    // briefly absent after the move to base.
                    File newLink = new File(contents, ".forge-" + namespace + "-new-link");
                    Files.deleteIfExists(newLink.toPath()); link(newLink, projection);
                    checkpoint.hit("link-ready");
                    Files.move(newLink.toPath(), active.toPath(), StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    checkpoint.hit("mounted");
                }
            }
            // Only undoes a mount whose receipt this transaction wrote.
            public void rollback() throws IOException, JSONException { if (begun) restore(); }
            public void finish() {}
        };
    }

    public synchronized void restore() throws IOException, JSONException {
        JSONObject value = receipt();
        // Without a receipt, a base directory has no record of how to return it, so it is refused
        // rather than guessed at.
        if (value == null) {
            if (exists(base)) throw new IOException("Unowned original asset backup");
            OfflineContentCache.pruneDirectories(new File(privateRoot, "mounts"), null, 0,
                    "[a-f0-9-]{36}");
            return;
        }
        File projection = ownedProjection(value.getString("projection"));
        // Directory mount: check that active is still our link to the projection, remove it, then
        // move the backup back.
        if (value.getString("kind").equals("directory")) {
            if (exists(base)) {
                if (!directory(base)) throw new IOException("Original asset backup is not a directory");
                if (exists(active)) {
                    if (!isLink(active, projection)) throw new IOException("Native asset mount changed unexpectedly");
                    Files.delete(active.toPath());
                }
                checkpoint.hit("restore-unlinked"); Files.move(base.toPath(), active.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } else if (!directory(active)) throw new IOException("Original assets are unavailable");
        } else {
            // Link mount: the original link target is rebuilt from the receipt and swapped in
            // atomically unless active already points there.
            File original = contents.toPath().resolve(value.getString("link")).normalize().toFile();
            if (!isLink(active, original)) {
                if (exists(active) && !isLink(active, projection))
                    throw new IOException("Native asset mount changed unexpectedly");
                File restored = new File(contents, ".forge-" + namespace + "-restore-link");
                Files.deleteIfExists(restored.toPath());
                link(restored, original);
                Files.move(restored.toPath(), active.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Deleting the journal last lets an interrupted restore run again from the same receipt.
        checkpoint.hit("restored"); Files.deleteIfExists(journal.toPath());
        OfflineContentCache.pruneDirectories(new File(privateRoot, "mounts"), null, 0,
                "[a-f0-9-]{36}");
    }
}
