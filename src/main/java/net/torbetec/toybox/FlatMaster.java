/*
 * Reads and patches a FlatBuffers-style buffer held in a writable file, where every field value is
 * stored enciphered with the key given at construction. Every read goes through bytes, which
 * checks the range against limit: the file length taken at open and taken again after string grows
 * the file. Navigation follows the usual chain: pointer resolves a forward offset, member finds a
 * field through its table's vtable, and number, text, scalar and string decipher or re-encipher
 * the value found there. Scalars are overwritten in place, while a new string is appended at the
 * file's end and the field's offset is redirected to it.
 */
package net.torbetec.toybox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded random access over a mutable local copy of FlatBuffers bytes. */
final class FlatMaster implements Closeable {
    final RandomAccessFile file;
    final byte[] key;
    /**
     * Upper bound for every read; string raises it after appending.
     */
    long limit;

    FlatMaster(File file, byte[] key) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        this.key = key;
        limit = this.file.length();
        // Sizes under 12 bytes or over 64 MiB are rejected, and the handle is closed here because
        // a throwing constructor leaves the caller nothing to close.
        if (limit < 12 || limit > 64L * 1024 * 1024) {
            this.file.close();
            throw new IOException("Invalid master size");
        }
    }

    void bound(long offset, long length) throws IOException {
        // Comparing offset against limit - length keeps a large length from overflowing the sum; a
        // range that ends exactly at limit passes.
        if (offset < 0 || length < 0 || offset > limit - length) {
            throw new IOException("Master offset out of bounds");
        }
    }

    byte[] bytes(long offset, int length) throws IOException {
        bound(offset, length);
        byte[] data = new byte[length];
        file.seek(offset);
        file.readFully(data);
        return data;
    }

    int readInt32(long offset) throws IOException {
        return OfflineMasterPatch.readWord(bytes(offset, 4), 0);
    }

    int readU16(long offset) throws IOException {
        byte[] data = bytes(offset, 2);
        // Little-endian, matching readWord.
        return (data[0] & 0xff) | ((data[1] & 0xff) << 8);
    }

    long readU32(long offset) throws IOException {
        return readInt32(offset) & 0xffffffffL;
    }

    long pointer(long position) throws IOException {
        // The stored unsigned offset is relative to position: 100 holding 24 gives 124, which must
        // lie strictly after position and have four readable bytes.
        long target = position + readU32(position);
        bound(target, 4);
        if (target <= position) throw new IOException("Invalid forward pointer");
        return target;
    }

    long member(long table, int index) throws IOException {
        if (index < 0 || index > 0xff) throw new IOException("Master field out of range");
        // The table's first word is a signed distance back to its vtable, whose first two 16-bit
        // entries give the vtable size and the table size in bytes.
        long vtable = table - readInt32(table);
        int vtableBytes = readU16(vtable);
        int tableBytes = readU16(vtable + 2);
        bound(vtable, vtableBytes);
        bound(table, tableBytes);
        // A vtable too short to hold the slot for index reports the field as absent with 0, the
        // same as a zero slot; index 3 reads bytes 10 and 11, so vtableBytes must exceed 10.
        if (vtableBytes < 4 || vtableBytes % 2 != 0 || tableBytes < 4
                || 4 + index * 2 >= vtableBytes) return 0;
        int relative = readU16(vtable + 4 + index * 2);
        if (relative == 0) return 0;
        if (relative < 4 || relative >= tableBytes) {
            throw new IOException("Invalid master member");
        }
        return table + relative;
    }

    long number(long position, int width) throws IOException {
        if (position == 0 || (width != 4 && width != 8)) {
            throw new IOException("Invalid master number");
        }
        // A number is width bytes followed by a word equal to width, enciphered as one block of 8
        // bytes for width 4 or 12 for width 8; the deciphered trailing word serves as a type tag.
        byte[] word = OfflineMasterPatch.cipherField(bytes(position, width + 4), key, false);
        if (OfflineMasterPatch.readWord(word, width) != width) {
            throw new IOException("Master numeric type mismatch");
        }
        if (width == 4) return OfflineMasterPatch.readWord(word, 0);
        // The low word is masked to unsigned so its sign does not spread into the high half.
        return (OfflineMasterPatch.readWord(word, 0) & 0xffffffffL)
                | ((long) OfflineMasterPatch.readWord(word, 4) << 32);
    }

    void scalar(long position, Object value, JSONObject expected)
            throws IOException, JSONException {
        int width = expected.getString("type").equals("boolean")
                ? 1 : expected.getInt("width");
        if (width != 1 && width != 4 && width != 8) {
            throw new IOException("Invalid installed scalar width");
        }
        // Values are padded to whole words plus the tag word: widths 1 and 4 use one word and
        // width 8 two, so 8 or 12 bytes are rewritten at the same position.
        int words = (width + 3) / 4;
        byte[] current = bytes(position, words * 4 + 4);
        // The existing tag is checked before anything is written, so a field of another width is
        // never overwritten.
        if (OfflineMasterPatch.readWord(OfflineMasterPatch.cipherField(current, key, false),
                words * 4) != width) throw new IOException("Master scalar type mismatch");
        byte[] raw = new byte[words * 4 + 4];
        long number = width == 1 ? (((Boolean) value) ? 1 : 0) : ((Number) value).longValue();
        if (width == 4 && (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)) {
            throw new IOException("Master integer overflow");
        }
        // Bytes past width stay zero, so a boolean becomes a single 0 or 1 byte followed by
        // padding.
        for (int i = 0; i < width; i++) raw[i] = (byte) (number >>> (8 * i));
        OfflineMasterPatch.writeWord(raw, words * 4, width);
        file.seek(position);
        file.write(OfflineMasterPatch.cipherField(raw, key, true));
    }

    void string(long position, String value) throws IOException {
        // Reading the current text first fails early when the field does not point to a valid
        // string.
        text(position);
        byte[] utf8 = value.getBytes("UTF-8");
        // The extra byte is the zero terminator, already present because raw starts zeroed; "abc"
        // gives storedLength 4, one word, and an 8-byte block whose last word is 4.
        int storedLength = utf8.length + 1;
        int words = (storedLength + 3) / 4;
        byte[] raw = new byte[words * 4 + 4];
        System.arraycopy(utf8, 0, raw, 0, utf8.length);
        OfflineMasterPatch.writeWord(raw, words * 4, storedLength);
        byte[] encrypted = OfflineMasterPatch.cipherField(raw, key, true);
        // The block is placed at the file end rounded up to 4, so 101 becomes 104; the 5 extra
        // bytes are the size prefix and the single trailing zero byte.
        long appended = (file.length() + 3) & ~3L;
        if (appended + encrypted.length + 5 > 64L * 1024 * 1024
                || appended - position > 0xffffffffL) {
            throw new IOException("Patched master exceeds limit");
        }
        file.setLength(appended);
        file.seek(appended);
        byte[] size = new byte[4];
        OfflineMasterPatch.writeWord(size, 0, encrypted.length);
        file.write(size);
        file.write(encrypted);
        file.write(0);
        // The field's offset is redirected only after the new block is fully written; the old text
        // stays in the file unreferenced.
        OfflineMasterPatch.writeWord(size, 0, (int) (appended - position));
        file.seek(position);
        file.write(size);
        // Raising limit makes the appended block readable through bytes.
        limit = file.length();
    }

    String text(long position) throws IOException {
        long target = pointer(position);
        long size = readU32(target);
        // size is the ciphertext length, which cipherField needs to be at least 8 and a multiple
        // of 4.
        if (size < 8 || size > 1024 * 1024) {
            throw new IOException("Invalid master text size");
        }
        byte[] cipher = bytes(target + 4, (int) size);
        byte[] plain = OfflineMasterPatch.cipherField(cipher, key, false);
        // The last deciphered word is the stored length including the terminator, and the byte
        // just before that length must be zero.
        int storedLength = OfflineMasterPatch.readWord(plain, plain.length - 4);
        if (storedLength < 1 || storedLength > plain.length - 4
                || plain[storedLength - 1] != 0) {
            throw new IOException("Invalid master text length");
        }
        return OfflineLiveEvents.utf8(Arrays.copyOf(plain, storedLength - 1));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
