/*
 * Deciphers and inflates a master file into a staging file, patches selected rows there through
 * FlatMaster, then deflates and re-enciphers the result into the output file. The plan lists
 * roots, each giving an id width and rows keyed by id; every planned row must be found exactly
 * once, can be checked against localization fields, and names the fields to overwrite as text or
 * scalars. Files are synced to disk between stages, and a failure at any stage deletes both output
 * and staging before the error is rethrown. The return value counts the fields written.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies a JSON patch plan to the fields of an encrypted, compressed master file. */
public final class OfflineMasterPatch {
    /**
     * Caps the inflated size, matching FlatMaster's own size ceiling.
     */
    private static final long MAX_PLAIN = 64L * 1024 * 1024;

    private OfflineMasterPatch() {
    }

    /**
     * Lets checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    public static int apply(File encrypted, File output, File staging, JSONObject plan,
            byte[] geoKey, byte[] geoNonce, byte[] masterKey) {
        // Canonical paths catch one file reached by different paths; staging is overwritten and
        // output is deleted on failure, so neither may be the source or each other.
        if (encrypted.getCanonicalFile().equals(output.getCanonicalFile())
                || encrypted.getCanonicalFile().equals(staging.getCanonicalFile())
                || output.getCanonicalFile().equals(staging.getCanonicalFile())) {
            throw new IOException("Master staging overlaps original");
        }
        long encryptedLength = encrypted.length();
        // The ciphertext must be whole 16-byte blocks, from 16 bytes up to 32 MiB.
        if (encryptedLength < 16 || encryptedLength % 16 != 0 || encryptedLength > 32 * 1024 * 1024) {
            throw new IOException("Invalid encrypted master size");
        }
        try {
            // Input streams nest outward: file bytes are deciphered, then inflated, and copy stops
            // once more than 64 MiB would be written.
            try (InputStream source = new FileInputStream(encrypted);
                    InputStream decrypted = OfflineContentCipher.decrypt(source, geoKey, geoNonce);
                    InputStream inflated = new InflaterInputStream(decrypted)) {
                try (FileOutputStream raw = new FileOutputStream(staging)) {
                    copy(inflated, raw, MAX_PLAIN);
                    raw.getFD().sync();
                }
            }
            int count;
            try (FlatMaster flat = new FlatMaster(staging, masterKey)) {
                // The first word is the root table's offset, absolute because it is relative to
                // position 0.
                long databases = flat.readU32(0);
                JSONArray roots = plan.getJSONArray("roots");
                count = 0;
                for (int r = 0; r < roots.length(); r++) {
                    JSONObject spec = roots.getJSONObject(r);
                    int width = spec.getInt("idWidth");
                    // Field spec.root of the root table points to a vector: a count word followed
                    // by that many offsets, each relative to its own slot.
                    long rootOffset = flat.member(databases, spec.getInt("root"));
                    if (rootOffset == 0) throw new IOException("Master root absent");
                    long table = flat.pointer(rootOffset);
                    long rows = flat.readU32(table);
                    if (rows > 500000) throw new IOException("Too many master rows");
                    long base = table + 4;
                    // Checking the whole vector once lets each element be read without a separate
                    // count check; with at most 500000 rows, rows * 4 cannot overflow.
                    flat.bound(base, rows * 4);
                    Map<Long, JSONObject> byIdentity = new HashMap<>();
                    JSONArray expected = spec.getJSONArray("rows");
                    for (int e = 0; e < expected.length(); e++) {
                        JSONObject item = expected.getJSONObject(e);
                        if (byIdentity.put(item.getLong("id"), item) != null) {
                            throw new IOException("Duplicate master job");
                        }
                    }
                    Set<Long> seen = new HashSet<>();
                    for (long row = 0; row < rows; row++) {
                        long offset = flat.pointer(base + row * 4);
                        // Field 0 of each row holds its id at the root's idWidth; the id is read
                        // for every row, and rows the plan does not name are then skipped.
                        long actual = flat.number(flat.member(offset, 0), width);
                        JSONObject item = byIdentity.get(actual);
                        if (item == null) continue;
                        // Only planned ids enter seen, so a repeat of an unplanned id is not
                        // reported.
                        if (!seen.add(actual)) throw new IOException("Duplicate master row identity");
                        if (item.has("match")) {
                            JSONObject match = item.getJSONObject("match");
                            // Field 2 must equal match.language, and the texts of fields 1 and 3
                            // joined by a colon must equal match.key, so "a" and "b" give "a:b".
                            int language = (int) flat.number(flat.member(offset, 2), 4);
                            if (language != match.getInt("language")
                                    || !(flat.text(flat.member(offset, 1)) + ":" + flat.text(flat.member(offset, 3)))
                                            .equals(match.getString("key"))) {
                                throw new IOException("Localization index mismatch");
                            }
                        }
                        JSONObject fields = item.getJSONObject("fields");
                        Iterator<String> names = fields.keys();
                        while (names.hasNext()) {
                            String name = names.next();
                            // A name is f plus one to three digits giving the field index; indexes
                            // above 255 pass here but member rejects them.
                            if (!name.matches("f[0-9]{1,3}")) {
                                throw new IOException("Invalid master field name");
                            }
                            long ptr = flat.member(offset, Integer.parseInt(name.substring(1)));
                            if (ptr == 0) throw new IOException("Master field absent");
                            JSONObject value = fields.getJSONObject(name);
                            if (value.getString("type").equals("text")) {
                                // Text is appended and the field's offset is redirected to it,
                                // while other types are overwritten in place after their tag is
                                // checked.
                                flat.string(ptr, value.getString("value"));
                            } else flat.scalar(ptr, value.get("value"), value);
                            count++;
                        }
                    }
                    // Since repeats throw and only planned ids are added, equal sizes mean every
                    // planned row was found.
                    if (seen.size() != byIdentity.size()) throw new IOException("Master row absent");
                }
                flat.file.getFD().sync();
            }
            // Output streams nest the other way: bytes are deflated, then enciphered, then
            // written, and closing compressed flushes the whole chain.
            try (InputStream flatInput = new FileInputStream(staging);
                    FileOutputStream rawOutput = new FileOutputStream(output);
                    OutputStream encryptedOutput = OfflineContentCipher.encrypt(
                            rawOutput, geoKey, geoNonce);
                    DeflaterOutputStream compressed = new DeflaterOutputStream(encryptedOutput)) {
                copy(flatInput, compressed, MAX_PLAIN);
            }
            // Reopening in append mode leaves the content unchanged and gives a descriptor for
            // syncing the finished output.
            try (FileOutputStream durable = new FileOutputStream(output, true)) {
                durable.getFD().sync();
            }
            if (staging.exists()) staging.delete();
            return count;
        } catch (Throwable error) {
            // A partial output or staging file is removed before the original error is rethrown.
            if (output.exists()) output.delete();
            if (staging.exists()) staging.delete();
            throw error;
        }
    }

    private static void copy(InputStream input, OutputStream output, long limit)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            written += read;
            // The running total is checked before each write, so at most limit bytes reach output.
            if (written > limit) throw new IOException("Master exceeds expansion limit");
            output.write(buffer, 0, read);
        }
    }

    /** XXTEA over little-endian words with a 16-byte key. */
    static byte[] cipherField(byte[] data, byte[] key, boolean encrypt) throws IOException {
        if (key.length != 16 || data.length < 8 || data.length % 4 != 0
                || data.length > 1024 * 1024) {
            throw new IOException("Invalid encrypted master field");
        }
        // Data and key are read as little-endian words; the key gives exactly four.
        int[] values = new int[data.length / 4];
        int[] keyWords = new int[4];
        for (int i = 0; i < values.length; i++) values[i] = readWord(data, i * 4);
        for (int i = 0; i < keyWords.length; i++) keyWords[i] = readWord(key, i * 4);
        if (encrypt) {
            int delta = 0x9E3779B9;
            // Fewer words mean more rounds: 2 words give 32 rounds, 3 give 23, and blocks of 53 or
            // more words get 6.
            int rounds = 6 + 52 / values.length;
            int sum = 0;
            int y;
            int z = values[values.length - 1];
            do {
                sum += delta;
                int e = (sum >>> 2) & 3;
                for (int i = 0; i < values.length - 1; i++) {
                    y = values[i + 1];
                    values[i] += (((z >>> 5) ^ (y << 2))
                            + ((y >>> 3) ^ (z << 4)))
                            ^ ((sum ^ y) + (keyWords[(i & 3) ^ e] ^ z));
                    z = values[i];
                }
                y = values[0];
                z = values[values.length - 1] += (((z >>> 5) ^ (y << 2))
                        + ((y >>> 3) ^ (z << 4)))
                        ^ ((sum ^ y) + (keyWords[(values.length - 1 & 3) ^ e] ^ z));
            } while (--rounds > 0);
        } else {
            int delta = 0x9E3779B9;
            int rounds = 6 + 52 / values.length;
            // Decryption starts from the sum that encryption ended with and undoes the rounds in
            // reverse word order until sum returns to zero.
            int sum = rounds * delta;
            int y = values[0];
            do {
                int e = (sum >>> 2) & 3;
                for (int i = values.length - 1; i > 0; i--) {
                    int z = values[i - 1];
                    y = values[i] -= (((z >>> 5) ^ (y << 2))
                            + ((y >>> 3) ^ (z << 4)))
                            ^ ((sum ^ y) + (keyWords[(i & 3) ^ e] ^ z));
                }
                int z = values[values.length - 1];
                y = values[0] -= (((z >>> 5) ^ (y << 2))
                        + ((y >>> 3) ^ (z << 4)))
                        ^ ((sum ^ y) + (keyWords[e] ^ z));
                sum -= delta;
            } while (sum != 0);
        }
        // Results go into a new array, so the caller's data array is not modified.
        byte[] result = new byte[data.length];
        for (int i = 0; i < values.length; i++) writeWord(result, i * 4, values[i]);
        return result;
    }

    /** The field cipher under the name the row writers use. */
    static byte[] field(byte[] data, byte[] key, boolean encrypt) throws IOException { return cipherField(data, key, encrypt); }

    /**
     * Little-endian; the top byte is left unmasked, so its sign carries into the int.
     */
    static int readWord(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
    }

    /**
     * Writes value's four bytes least significant first, the inverse of readWord.
     */
    static void writeWord(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> (8 * i));
    }
}
