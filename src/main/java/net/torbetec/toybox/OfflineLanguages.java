/*
 * Installs replacement language assets into a content tree from a JSON config read through Assets,
 * then patches the encrypted, compressed manifest so its records match the new files. install
 * reads the config and a saved state file; when both the config hash and the manifest hash match
 * that state, it only refreshes the native cache. Otherwise it checks every entry path, decides
 * per file whether to keep it or write new data (touched atlas groups are replaced as a whole),
 * streams the manifest through Tokens to rewrite the matching records, and saves a new state.
 * Files are written through a temporary sibling and an atomic move, and refreshNativeCache runs
 * last on both paths.
 */
package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.BufferedReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members; all persistent state lives in files under root/contents and in the
 * config read on each call.
 */
public final class OfflineLanguages {
    /**
     * install calls flush after asset files are written and before the manifest and cache marker
     * are committed, and calls note once per cache refresh with a count of moved files.
     */
    public interface Assets {
        void flush() throws IOException;

        default void note(String message) {}

        InputStream open(String path) throws IOException;
    }

    /**
     * Receives (i, total) every 100 entries and (total, total) at the end, only on a full install:
     * 250 entries give (0,250), (100,250), (200,250), (250,250).
     */
    public interface Progress {
        void update(int done, int total);
    }

    /**
     * Returns lowercase hex with two digits per byte, so SHA-256 yields 64 characters and MD5
     * yields 32, in the same form that fileHash produces.
     */
    private static String hash(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Streams the file in 64 KiB chunks, so unlike read(File) it has no size limit; a missing file
     * makes FileInputStream throw, so callers check isFile first where absence is allowed.
     */
    private static String fileHash(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest dataHash = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) dataHash.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : dataHash.digest()) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Caps files at 32 MiB (33554432 bytes) so the length always fits an int array.
     */
    private static byte[] read(File file) throws IOException {
        long length = file.length();
        if (length < 0 || length > 32L * 1024 * 1024) {
            throw new IOException("Language asset exceeds limit");
        }
        byte[] data = new byte[(int)length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            // A further byte after readFully means the file grew after its length was taken; a
            // shrunk file already fails inside readFully with an EOFException.
            if (in.read() != -1) {
                throw new IOException("Language asset changed while reading");
            }
        }
        return data;
    }

    /**
     * The check runs before each write, so a stream of exactly limit bytes passes and one more
     * byte fails; the stream is closed on every path through the try-with-resources.
     */
    private static byte[] read(InputStream in, int limit) throws IOException {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > limit) {
                    throw new IOException("Language asset exceeds limit");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Defaults to an fsync before the move, used for state, markers and backups.
     */
    private static void atomic(File target, byte[] data) throws IOException {
        atomic(target, data, true);
    }

    /**
     * Writes a temporary sibling and moves it over the target, so readers see either the old or
     * the complete new file; the sibling sits in the same directory, which ATOMIC_MOVE needs.
     */
    private static void atomic(File target, byte[] data,
                               boolean durable) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create language directory");
        }
        // The fixed name means a leftover from an interrupted run is simply truncated and
        // overwritten here.
        File temporary = new File(target + ".forge-language-tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(data);
            // Bulk asset writes pass durable as false and skip this per-file sync.
            if (durable) out.getFD().sync();
        }
        Files.move(temporary.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * True when data has the entry's originalSize and its MD5 equals originalMd5; the size test
     * runs first and is cheap.
     */
    private static boolean original(byte[] data,
                                    JSONObject entry) throws NoSuchAlgorithmException, JSONException {
        if (data.length != entry.getLong("originalSize")) return false;
        String current = hash(data, "MD5");
        String expected = entry.getString("originalMd5");
        if (current.equals(expected)) return true;
        // Also accept the digest written without zero-padding of each byte.
        StringBuilder legacy = new StringBuilder();
        // Each pair is parsed and reprinted without padding, so a byte 0x0a gives "a" instead of
        // "0a", and a digest starting "0a1b" becomes "a1b".
        for (int i = 0; i < current.length(); i += 2) {
            legacy.append(Integer.toHexString(Integer.parseInt(
                current.substring(i, i + 2), 16)));
        }
        return legacy.toString().equals(expected);
    }

    /**
     * Accepts only "hashed/" plus two hex digits, a slash and 40 hex digits, then compares
     * canonical paths so a symbolic link cannot lead outside the given root; the returned File is
     * not canonicalized.
     */
    private static File content(File content, String path) throws IOException {
        if (!path.matches("hashed/[0-9a-f]{2}/[0-9a-f]{40}")) {
            throw new IOException("Invalid language path");
        }
        File file = new File(content, path);
        String root = content.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(root)) {
            throw new IOException("Unsafe language path");
        }
        return file;
    }

    /**
     * AES in CBC mode; key must be 16, 24 or 32 bytes and iv 16 bytes, and padding selects
     * PKCS5Padding or NoPadding.
     */
    static Cipher cipher(byte[] key, byte[] iv, int mode,
                         boolean padding) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/" +
            (padding ? "PKCS5Padding" : "NoPadding"));
        cipher.init(mode, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * One-shot transform; with padding off the input length must be a multiple of 16, else doFinal
     * throws IllegalBlockSizeException, and the output has the same length.
     */
    private static byte[] crypt(byte[] data, byte[] key, byte[] iv, int mode,
                                boolean padding) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return cipher(key, iv, mode, padding).doFinal(data);
    }

    /**
     * A minimal JSON scanner over one character of pushback, enough to copy the manifest piece by
     * piece without building the whole document in memory.
     */
    static final class Tokens {
        final PushbackReader in;

        Tokens(Reader reader) {
            in = new PushbackReader(new BufferedReader(reader, 64 * 1024), 1);
        }

        /**
         * Skips whitespace between tokens and returns -1 at end of input; value() reads string
         * contents directly from in, so whitespace inside strings is kept.
         */
        int next() throws IOException {
            int value;
            while ((value = in.read()) >= 0) {
                if (!Character.isWhitespace((char)value)) return value;
            }
            return value;
        }

        void expect(int expected) throws IOException {
            if (next() != expected) throw new IOException("Invalid language manifest JSON");
        }

        /**
         * The pushed-back character is the first one the next read returns, so two peeks in a row
         * never overflow the one-slot buffer.
         */
        int peek() throws IOException {
            int value = next();
            if (value >= 0) in.unread(value);
            return value;
        }

        // Returns the raw text of the next JSON value without parsing it.
        String value() throws IOException {
            StringBuilder out = new StringBuilder();
            // Leading whitespace is dropped, so the returned text always starts with the value's
            // first real character.
            int first = next();
            if (first < 0) throw new IOException("Truncated language manifest");
            out.append((char)first);
            boolean string = first == '"';
            // Objects and arrays start at depth 1; strings and scalars start at 0 and take
            // different exits.
            int depth = first == '{' || first == '[' ? 1 : 0;
            // A bare scalar such as 123 or true ends at a delimiter, which is pushed back: "123,"
            // returns "123" and leaves the comma for expect.
            if (!string && depth == 0) {
                int value;
                while ((value = in.read()) >= 0) {
                    if (value == ',' || value == '}' || value == ']'
                            || Character.isWhitespace((char)value)) {
                        in.unread(value);
                        return out.toString();
                    }
                    out.append((char)value);
                    if (out.length() > 1024) {
                        throw new IOException("Invalid manifest scalar");
                    }
                }
                // A scalar ending at end of input is returned as it is; the caller's next expect
                // then fails.
                return out.toString();
            }
            // Braces and brackets inside strings are ignored: in {"a":"}"} the quoted brace leaves
            // depth at 1 and only the final brace brings it to 0.
            boolean escaped = false;
            int value;
            while ((value = in.read()) >= 0) {
                out.append((char)value);
                if (string) {
                    // A backslash marks the next character as escaped, so \" does not close the
                    // string and \\ does not escape the following quote.
                    if (escaped) {
                        escaped = false;
                    } else if (value == '\\') {
                        escaped = true;
                    } else if (value == '"') {
                        string = false;
                        // A top-level string returns at its closing quote; nested strings just
                        // resume brace counting.
                        if (depth == 0) return out.toString();
                    }
                } else if (value == '"') {
                    string = true;
                } else if (value == '{' || value == '[') {
                    depth++;
                } else if (value == '}' || value == ']') {
                    if (--depth == 0) return out.toString();
                }
                // Caps one composite value at 1 MiB of text so a malformed manifest cannot grow
                // the buffer without bound.
                if (out.length() > 1024 * 1024) {
                    throw new IOException("Language manifest row exceeds limit");
                }
            }
            // Input ended inside a string or before the brackets balanced.
            throw new IOException("Truncated language manifest value");
        }
    }

    /**
     * Decrypts and inflates the manifest, copies its top-level object member by member into a
     * deflated, encrypted temporary file, and checks version, replaces size and rewrites asset
     * records that have updates; every other member keeps its exact text.
     */
    private static void rewrite(File target, JSONObject config,
                                Map<String, JSONObject> updates,
                                JSONObject baseline, long delta,
                                byte[] key, byte[] iv) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        File temporary = new File(target + ".forge-language-tmp");
        // Collects the paths whose records were rewritten, checked against updates after the copy.
        Set<String> seen = new HashSet<>();
        try (InputStream raw = new FileInputStream(target);
             Reader in = new InputStreamReader(new InflaterInputStream(
                 new CipherInputStream(raw, cipher(key, iv, Cipher.DECRYPT_MODE,
                     false))), "UTF-8");
             OutputStream rawOut = new FileOutputStream(temporary);
             Writer out = new OutputStreamWriter(new DeflaterOutputStream(
                 new CipherOutputStream(rawOut, cipher(key, iv, Cipher.ENCRYPT_MODE,
                     true))), "UTF-8")) {
            Tokens tokens = new Tokens(in);
            tokens.expect('{');
            out.write('{');
            boolean first = true;
            boolean versionSeen = false;
            boolean assetsSeen = false;
            while (tokens.peek() != '}') {
                if (!first) {
                    tokens.expect(',');
                    out.write(',');
                }
                first = false;
                String rawKey = tokens.value();
                // The key is decoded only for comparison; rawKey is written back unchanged so
                // escapes are kept.
                String key2 = (String)new JSONTokener(rawKey).nextValue();
                tokens.expect(':');
                out.write(rawKey);
                out.write(':');
                if (key2.equals("assets")) {
                    assetsSeen = true;
                    tokens.expect('{');
                    out.write('{');
                    boolean firstAsset = true;
                    while (tokens.peek() != '}') {
                        if (!firstAsset) {
                            tokens.expect(',');
                            out.write(',');
                        }
                        firstAsset = false;
                        String rawPath = tokens.value();
                        String path = (String)new JSONTokener(rawPath).nextValue();
                        tokens.expect(':');
                        String rawRecord = tokens.value();
                        JSONObject update = updates.get(path);
                        // Records without an update, or whose update has manifestPresent false,
                        // are copied byte for byte.
                        if (update != null && update.getBoolean("manifestPresent")) {
                            JSONObject entry = new JSONObject(rawRecord);
                            String recordMd5 = entry.getString("md5");
                            // The stored md5 must be the original one, the config's target md5, or
                            // the md5 from the previous install's state, so a manifest already
                            // patched by an earlier run is still accepted.
                            if (!recordMd5.equals(update.getString("originalMd5"))
                                && !recordMd5.equals(update.getString("md5"))
                                && !recordMd5.equals(baseline.optString(path))) {
                                throw new IOException("Unexpected language manifest record: " + path);
                            }
                            entry.put("md5", update.getString("installedMd5"))
                                .put("size", update.getLong("installedSize"))
                                .put("downloadState", 2);
                            // Only changed records are re-serialized through JSONObject.
                            rawRecord = entry.toString();
                            seen.add(path);
                        }
                        out.write(rawPath);
                        out.write(':');
                        out.write(rawRecord);
                    }
                    tokens.expect('}');
                    out.write('}');
                } else {
                    String value = tokens.value();
                    if (key2.equals("version")) {
                        versionSeen = true;
                        // Compares the decoded JSON value, so a version written as the string "1"
                        // does not match a number 1.
                        if (!config.getString("version")
                            .equals(new JSONTokener(value).nextValue())) {
                            throw new IOException("Unexpected game-data language version");
                        }
                    }
                    if (key2.equals("size")) {
                        // Size becomes the config's base size plus the summed byte differences:
                        // base 1000 with delta 50 writes 1050.
                        value = Long.toString(config.getLong("manifestBaseSize") + delta);
                    }
                    out.write(value);
                }
            }
            tokens.expect('}');
            out.write('}');
            // Anything but end of input after the closing brace is rejected.
            if (tokens.next() != -1) {
                throw new IOException("Trailing language manifest data");
            }
            if (!versionSeen || !assetsSeen) {
                throw new IOException("Incomplete language manifest");
            }
            // Each record that install expects in the manifest must have been rewritten, otherwise
            // the new file is discarded.
            for (Map.Entry<String, JSONObject> pair : updates.entrySet()) {
                if (pair.getValue().getBoolean("manifestPresent")
                    && !seen.contains(pair.getKey())) {
                    throw new IOException("Missing language manifest record");
                }
            }
        }
        // The streams are closed by now, so the final cipher block and deflate trailer are
        // written; the file is reopened in append mode only to fsync it.
        try (FileOutputStream out = new FileOutputStream(temporary, true)) {
            out.getFD().sync();
        }
        File backup = new File(target + ".before-forge-languages");
        // The backup is made once and never overwritten, so it keeps the manifest as it was before
        // the first rewrite; read caps it at 32 MiB.
        if (!backup.exists()) atomic(backup, read(target));
        Files.move(temporary.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Forms the first line of the cache marker; a different value makes the next call refresh the
     * cache once for any manifest.
     */
    private static final String CACHE_VERSION =
        "custom-pending-v2-english-art";

    /**
     * Skips all work when the marker file already holds this version and manifest hash; otherwise
     * moves the listed cached files aside, calls flush, writes the marker and reports the count.
     */
    static void refreshNativeCache(File contents, String manifestHash,
                                   Assets assets) throws IOException {
        String marker = CACHE_VERSION + "\n" + manifestHash;
        File version = new File(contents, ".forge-language-cache-version");
        if (version.isFile()
            && marker.equals(new String(read(version), "UTF-8"))) {
            return;
        }
        File manifest = new File(contents, "manifest");
        // Canonical comparisons reject a manifest or backup directory that resolves somewhere else
        // through a link.
        if (!manifest.getCanonicalFile().equals(
            new File(contents.getCanonicalFile(), "manifest"))) {
            throw new IOException("Unsafe native manifest directory");
        }
        File backupRoot = new File(contents, ".forge-language-cache-backup");
        if (!backupRoot.getCanonicalFile().equals(
            new File(contents.getCanonicalFile(),
                     ".forge-language-cache-backup"))) {
            throw new IOException("Unsafe manifest backup directory");
        }
        // Each refresh moves its files into a fresh random folder, so earlier backups are never
        // overwritten; the folder is only created once a file is actually moved.
        File backup = new File(backupRoot, UUID.randomUUID().toString());

        String[] names = {
            "project_android_zip.manifestenc.tempenc"
        };
        int retired = 0;
        for (String name : names) {
            File cached = new File(manifest, name);
            // Absent files are skipped and not counted, so retired may be 0 while the marker is
            // still written.
            if (!cached.exists()) continue;
            if (!cached.isFile() || !cached.getCanonicalFile().equals(
                new File(manifest.getCanonicalFile(), name))) {
                throw new IOException("Unsafe cached manifest");
            }
            if (!backup.isDirectory() && !backup.mkdirs()) {
                throw new IOException("Cannot preserve native manifest cache");
            }
            Files.move(cached.toPath(), new File(backup, name).toPath(),
                StandardCopyOption.ATOMIC_MOVE);
            retired++;
        }
        // Flush runs before the marker is written, so the marker comes after the assets are
        // flushed.
        assets.flush();
        atomic(version, marker.getBytes("UTF-8"));
        assets.note("Retired pending language update manifest; preserved "
            + retired + " files");
    }

    /**
     * Same as the three-argument form with no progress reports.
     */
    public static void install(File root, Assets assets) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        install(root, assets, null);
    }

    /**
     * Synchronized on the class, so only one install runs at a time within this class loader.
     */
    public static synchronized void install(File root, Assets assets,
                                            Progress progress) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The config is read with an 8 MiB cap and hashed as raw bytes, so any byte change forces
        // a full run.
        byte[] configBytes = read(assets.open("offline/languages.json"), 8 * 1024 * 1024);
        String configHash = hash(configBytes, "SHA-256");
        File contents = new File(root, "contents");
        File manifest = new File(contents, "manifest/project_android_zip.manifestenc");
        File version = new File(contents, ".forge-language-version");
        JSONObject state = new JSONObject();
        // With no state file the empty object makes every optString return "", so the fast path is
        // never taken.
        if (version.isFile()) {
            state = new JSONObject(new String(read(version), "UTF-8"));
        }
        if (configHash.equals(state.optString("config"))
            && fileHash(manifest).equals(state.optString("manifest"))) {
            // The fast path still refreshes the cache, which covers a marker lost or out of date.
            refreshNativeCache(contents, state.getString("manifest"), assets);
            return;
        }
        JSONObject config = new JSONObject(new String(configBytes, "UTF-8"));
        if (config.getInt("schema") != 1) {
            throw new IOException("Unsupported language repair version");
        }
        // Key and iv decrypt the manifest; iv is also reused for every per-entry key change below.
        byte[] key = Base64.getDecoder().decode(config.getString("manifestKey"));
        byte[] iv = Base64.getDecoder().decode(config.getString("iv"));
        JSONObject previousFiles = state.optJSONObject("files");
        JSONObject previousMd5 = state.optJSONObject("md5");
        if (previousFiles == null) previousFiles = new JSONObject();
        JSONObject baseline = previousMd5 == null ? new JSONObject() : previousMd5;
        JSONArray entries = config.getJSONArray("entries");
        JSONObject installedHashes = new JSONObject();
        JSONObject installedMd5 = new JSONObject();
        long delta = 0;
        Map<String, JSONObject> updates = new LinkedHashMap<>();
        // All paths are checked and duplicates rejected before anything is written, so a bad
        // config aborts with no file changed.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String path = entry.getString("path");
            content(contents, path);
            if (updates.put(path, entry) != null) {
                throw new IOException("Duplicate language repair path");
            }
        }
        // Atlas groups are replaced together unless every member is still original.
        Set<String> atlasMembers = new HashSet<>();
        JSONArray atlasGroups = config.optJSONArray("atlasGroups");
        if (atlasGroups != null) {
            for (int i = 0; i < atlasGroups.length(); i++) {
                JSONArray group = atlasGroups.getJSONArray(i);
                boolean untouched = true;
                for (int j = 0; j < group.length(); j++) {
                    String path = group.getString(j);
                    JSONObject entry = updates.get(path);
                    if (entry == null) {
                        throw new IOException("Incomplete language atlas group");
                    }
                    File current = content(contents, path);
                    // A group stays as it is only if every member exists with its original size
                    // and MD5; one changed or missing member marks the whole group for
                    // replacement.
                    if (!current.isFile() || !original(read(current), entry)) {
                        untouched = false;
                    }
                }
                if (!untouched) {
                    for (int j = 0; j < group.length(); j++) {
                        atlasMembers.add(group.getString(j));
                    }
                }
            }
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String path = entry.getString("path");
            File target = content(contents, path);
            // Progress is sent before each hundredth entry is processed, starting with 0.
            if (progress != null && i % 100 == 0) {
                progress.update(i, entries.length());
            }
            byte[] data = null;
            byte[] previous = null;
            // A missing target leaves data and previous null, so the file is written from its
            // source with no backup.
            if (target.isFile()) {
                previous = read(target);
                String current = hash(previous, "SHA-256");
                if (entry.getBoolean("manifestPresent")
                    && !current.equals(entry.getString("sha256"))) {
                    if (!original(previous, entry)) {
                        // A non-original file is only accepted if its hash matches what the
                        // previous install recorded; it is then replaced without any backup.
                        if (!current.equals(previousFiles.optString(path))) {
                            throw new IOException("Unexpected existing language asset: " + path);
                        }
                        previous = null;
                    } else if (!atlasMembers.contains(path)) {
                        data = previous;
                        previous = null;
                    }
                } else {
                    // Files already matching the target, or with no manifest record, are kept
                    // unchanged.
                    data = previous;
                    previous = null;
                }
            }
            if (data == null) {
                // Data comes from the bundled assets (32 MiB cap) or from another hashed file
                // under contents; the sourceAsset string must have the hashed form too.
                if (entry.has("sourceAsset")) {
                    String source = entry.getString("sourceAsset");
                    content(contents, source);
                    data = read(assets.open(source), 32 * 1024 * 1024);
                } else {
                    data = read(content(contents, entry.getString("sourcePath")));
                }
                if (!hash(data, "SHA-256").equals(entry.getString("sourceSha256"))) {
                    throw new IOException("Unexpected language source asset: " + path);
                }
                // Re-keys the data by decrypting with sourceKey and encrypting with targetKey
                // under the shared iv, without padding, so its length is unchanged.
                if (entry.has("sourceKey")) {
                    data = crypt(crypt(data,
                            Base64.getDecoder().decode(entry.getString("sourceKey")),
                            iv, Cipher.DECRYPT_MODE, false),
                        Base64.getDecoder().decode(entry.getString("targetKey")),
                        iv, Cipher.ENCRYPT_MODE, false);
                }
                // Both hashes are checked, the source before and the result after any re-keying,
                // before anything is written.
                if (!hash(data, "SHA-256").equals(entry.getString("sha256"))) {
                    throw new IOException("Language fallback validation failed: " + path);
                }
                // Requires the data size plus 64 MiB free: a 5 MiB asset needs 69 MiB usable
                // space.
                if (contents.getUsableSpace() < data.length + 64L * 1024 * 1024) {
                    throw new IOException("Not enough storage to prepare language artwork");
                }
                if (previous != null) {
                    // Originals are mirrored under .forge-language-originals with the same hashed
                    // path; an existing backup must hold the same bytes and is never replaced.
                    File backup = content(new File(contents, ".forge-language-originals"), path);
                    if (backup.isFile() && !fileHash(backup).equals(hash(previous, "SHA-256"))) {
                        throw new IOException("Unexpected language atlas backup");
                    }
                    if (!backup.isFile()) atomic(backup, previous);
                }
                // Written without a per-file sync; assets.flush() runs once after the loop.
                atomic(target, data, false);
            }
            if (entry.getBoolean("manifestPresent")) {
                // Counts the byte difference for manifest records: original 4096 bytes replaced by
                // 4608 adds 512, and a kept original adds 0.
                delta += data.length - entry.getLong("originalSize");
            }
            String md5 = hash(data, "MD5");
            // updates holds these same JSONObject instances, so rewrite reads installedMd5 and
            // installedSize from here.
            entry.put("installedMd5", md5).put("installedSize", data.length);
            installedMd5.put(path, md5);
            installedHashes.put(path, hash(data, "SHA-256"));
        }
        assets.flush();
        // The manifest is rewritten only after every asset is in place.
        rewrite(manifest, config, updates, baseline, delta, key, iv);
        // Recording the rewritten manifest's hash lets the next run with the same config take the
        // fast path.
        JSONObject newState = new JSONObject().put("config", configHash)
            .put("manifest", fileHash(manifest))
            .put("files", installedHashes)
            .put("md5", installedMd5);
        // State is saved after the manifest; if a run stops earlier, files already matching their
        // target hash are kept on the next run and the patched manifest records still pass the md5
        // check.
        atomic(version, newState.toString().getBytes("UTF-8"));
        refreshNativeCache(contents, newState.getString("manifest"), assets);
        if (progress != null) {
            progress.update(entries.length(), entries.length());
        }
    }

}
