/*
 * Rewrites a little-endian, offset-linked table image in which each table begins with a signed
 * distance back to a slot index of 16-bit member offsets, and each vector holds a count followed
 * by forward 32-bit distances. build reads the root table's per-root vectors from the original
 * image. It lays out a new root table and vectors at the front of a Buffer, copies the whole
 * original after them, and then points each vector at copied rows, patched rows and newly written
 * rows. Field payloads pass through OfflineMasterPatch.field with the 16-byte key, with false when
 * reading and true when writing. campaignsLast instead reorders one vector in place.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

// Login replacements arrive as rows. The patcher rebuilds the selected tables and preserves other rows.
public final class OfflineLoginMasterRows {
    /**
     * Output cap of 32 MiB (32 << 20 = 33554432 bytes); Buffer never grows past it.
     */
    static final int MAX = 32 << 20;
    private OfflineLoginMasterRows() {}
    /**
     * Accepts a range only if it lies inside the array; comparing against length minus length
     * avoids int overflow, e.g. array 100, offset 98, length 4 fails because 98 > 96.
     */
    static void bound(byte[] original, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > original.length - length) throw new IOException("Native login master bounds");
    }
    // A checked arena rebuilds changed tables while preserving untouched bytes.
    public static byte[] build(byte[] original, List<Row> rows, Map<Integer, Integer> idWidths, byte[] key) throws IOException {
        // The original must be 8 bytes to 16 MiB and the key exactly 16 bytes.
        if (original.length < 8 || original.length > 16777216 || key.length != 16) throw new IOException("Native login original master limit");
        // The word at offset 0 locates the root table, and subtracting the signed word stored
        // there finds its slot index, whose first 16-bit value is the index size; an index of 10
        // bytes gives (10 - 4) / 2 = 3 roots.
        int root = word(original, 0), indexOffset = root - word(original, root), rootCount = (small(original, indexOffset) - 4) / 2;
        // The root table holds between 1 and 128 entries.
        if (rootCount < 1 || rootCount > 128) throw new IOException("Native login root limit");
        // vectors maps root to original row offsets in root order, changes maps root to rows to
        // append, and replacements maps "root:id" to the row that patches it.
        Map vectors = new TreeMap(), changes = new HashMap(), replacements = new HashMap();
        for (Iterator<Row> i = rows.iterator(); i.hasNext();) { Row row = i.next();
            // Every row must name a root slot that exists in the original index.
            if (row.root < 0 || row.root >= rootCount) throw new IOException("Native login root absent");
            // Rows with replaceId 0 are appended as new rows; nonzero IDs need an ID width for
            // their root, and the same root and ID given twice fails.
            if (row.replaceId != 0) {
                // A nonzero replace ID selects an existing table row.
                if (!idWidths.containsKey(row.root) || replacements.put(row.root + ":" + row.replaceId, row) != null)
                    throw new IOException("Duplicate native login replacement");
            } else { if (!changes.containsKey(row.root)) changes.put(row.root, new ArrayList()); ((List) changes.get(row.root)).add(row); }
        }
        // Each present root member is read as a vector of row distances resolved to absolute
        // offsets in the original; absent members leave no vectors entry.
        for (int r = 0; r < rootCount; r++) { int member = member(original, root, r);
            if (member == 0) continue; int vectorOffset = pointer(original, member), count = word(original, vectorOffset);
            // The whole distance array is bounds-checked before any entry is read.
            if (count < 0 || count > 100000) throw new IOException("Native login vector limit"); vectorOffset += 4; bound(original, vectorOffset, count * 4);
            List offsets = new ArrayList(); for (int i = 0; i < count; i++) offsets.add(Integer.valueOf(pointer(original, vectorOffset + i * 4))); vectors.put(Integer.valueOf(r), offsets);
        }
        // New layout: 4 bytes for the root distance, the slot index (rootCount*2+4), then the
        // aligned root table (rootCount*4+4); for 3 roots these are 10 and 16 bytes.
        Buffer out = new Buffer(); out.reserve(4); int index = out.reserve(rootCount * 2 + 4); out.align(); int table = out.reserve(rootCount * 4 + 4);
        // Offset 0 points to the table, the table's leading word is its distance back to the
        // index, and the index header records the index and table sizes.
        out.word(0, table); out.word(table, table - index); out.small(index, rootCount * 2 + 4); out.small(index + 2, rootCount * 4 + 4);
        // Maps each emitted root to its vector position in out; slots for roots with neither
        // original nor new rows stay zero because the arena starts zeroed, so member() reports
        // them absent.
        Map<Integer, Integer> targetVectors = new HashMap<>();
        // Tables are emitted in root order; original entries come first and new rows are appended after them.
        for (int r = 0; r < rootCount; r++) { if (!vectors.containsKey(Integer.valueOf(r)) && !changes.containsKey(Integer.valueOf(r))) continue; int count = (vectors.containsKey(Integer.valueOf(r)) ? ((List) vectors.get(Integer.valueOf(r))).size() : 0) + (changes.containsKey(Integer.valueOf(r)) ? ((List) changes.get(Integer.valueOf(r))).size() : 0); out.align(); int vector = out.reserve(count * 4 + 4); out.word(vector, count); out.small(index + 4 + r * 2, r * 4 + 4); out.word(table + 4 + r * 4, vector - (table + 4 + r * 4)); targetVectors.put(r, vector); }
        // The original is copied whole, so its internal relative distances stay valid and an
        // original offset x becomes originalOffset + x; replaced collects the root:id keys already
        // matched.
        out.align(); int originalOffset = out.reserve(original.length); out.raw(originalOffset, original); Set replaced = new HashSet();
        // Entries are written as forward distances from their own slot; every target lies in the
        // copy or in later appended rows, so each distance is positive.
        for (int r = 0; r < rootCount; r++) { if (!targetVectors.containsKey(r)) continue; int cursor = targetVectors.get(r) + 4;
            if (vectors.containsKey(Integer.valueOf(r))) for (Iterator i = ((List) vectors.get(Integer.valueOf(r))).iterator(); i.hasNext();) { int vector = ((Integer) i.next()).intValue(); int target = originalOffset + vector;
                // Partial replacements update only the selected fields of the matched row; untouched
                // fields keep their original bytes.
                Row changed = idWidths.containsKey(r) ? (Row) replacements.get(r + ":" + id(original, vector, idWidths.get(r), key)) : null;
                // Two original rows in one root with the same ID cannot share one replacement.
                if (changed != null) { if (!replaced.add(r + ":" + id(original, vector, idWidths.get(r), key))) throw new IOException("Duplicate original native row");
                    // Field keys are column indexes resolved through the original row's slot
                    // index; a column the row lacks fails instead of being added.
                    for (Iterator<Map.Entry<Integer, Field>> j = changed.fields.entrySet().iterator(); j.hasNext();) { Map.Entry<Integer, Field> e = j.next(); int owner = member(original, vector, e.getKey());
                        // New text is appended and the copied member's distance is repointed to
                        // it, leaving the old string bytes unreferenced in the copy.
                        if (owner == 0) throw new IOException("Native login replacement field absent"); int at = owner + originalOffset; if (e.getValue().width == 0) { text(out, at, e.getValue(), key); continue; }
                        // Integer fields must replace an integer of the same width.
                        int width = e.getValue().width, owned = at - originalOffset; bound(original, owned, width + 4);
                        // The original value is decoded and its trailing word must equal the new
                        // width, e.g. 4 for Field.i; the width+4 encoded bytes then overwrite it
                        // in place.
                        if (word(OfflineMasterPatch.field(Arrays.copyOfRange(original, owned, owned + width + 4), key, false), width) != width) throw new IOException("Native login replacement type mismatch"); out.raw(at, encode(e.getValue(), key)); } }
                // Every original row, patched or not, keeps its position in the vector.
                out.word(cursor, target - cursor); cursor += 4; }
            // New rows are written after everything already in out and listed after the original
            // entries.
            if (changes.containsKey(Integer.valueOf(r))) for (Iterator i = ((List) changes.get(Integer.valueOf(r))).iterator(); i.hasNext();) { int target = row(out, (Row) i.next(), key); out.word(cursor, target - cursor); cursor += 4; } }
        // Each replacement must have matched exactly one original row.
        if (replaced.size() != replacements.size()) throw new IOException("Native login replacement row missing"); return out.finish();
    }
    /**
     * Moves rows of the vector at root member 0 whose 8-byte ID appears in order to the end, in
     * the order given, while the others keep their relative order; IDs A, B, C with order [A]
     * become B, C, A. The array is modified and returned.
     */
    static byte[] campaignsLast(byte[] original, List order, byte[] key) throws IOException {
        int root = pointer(original, member(original, word(original, 0), 0)), count = word(original, root);
        Map<Long, Integer> found = new HashMap<>(); List<Integer> offsets = new ArrayList<>();
        // order must hold no duplicates, and each of its IDs must match exactly one row.
        Set keys = new HashSet(order); if (keys.size() != order.size()) throw new IOException("Duplicate campaign order");
        for (int i = 0; i < count; i++) { int target = pointer(original, root + 4 + i * 4); long value = id(original, target, 8, key);
            if (keys.contains(Long.valueOf(value))) { if (found.put(value, target) != null) throw new IOException("Duplicate campaign master"); } else offsets.add(target); }
        if (found.size() != order.size()) throw new IOException("Campaign order row missing");
        for (Iterator i = order.iterator(); i.hasNext();) offsets.add(found.get(i.next()));
        // Rewritten distances must stay positive, so a row cannot land in a slot at or past its
        // own position.
        for (int i = 0; i < count; i++) { int at = root + 4 + i * 4, distance = offsets.get(i) - at; if (distance <= 0) throw new IOException("Campaign vector order invalid");
            for (int b = 0; b < 4; b++) original[at + b] = (byte) (distance >>> 8 * b); }
        return original;
    }
    /**
     * The distance must be positive and must not overflow, and the target needs 4 readable bytes.
     */
    static int pointer(byte[] original, int offset) throws IOException { int distance = word(original, offset); if (distance <= 0 || offset > Integer.MAX_VALUE - distance) throw new IOException("Native login master pointer");
        int target = offset + distance; bound(original, target, 4); return target; }
    static int small(byte[] original, int offset) throws IOException { bound(original, offset, 2); return (original[offset] & 255) | ((original[offset + 1] & 255) << 8); }
    /**
     * Little-endian 32-bit read; the top byte is not masked, so the result is signed.
     */
    static int word(byte[] original, int offset) throws IOException { bound(original, offset, 4); return (original[offset] & 255) | ((original[offset + 1] & 255) << 8) | ((original[offset + 2] & 255) << 16) | (original[offset + 3] << 24); }
    /**
     * The signed word at row gives its slot index, whose header holds the index size and table
     * size. Returns 0 when the column lies beyond the index or its slot is 0, otherwise an
     * absolute position inside the table after its leading word.
     */
    static int member(byte[] original, int row, int column) throws IOException { int index = row - word(original, row), size = small(original, index), rowSize = small(original, index + 2); bound(original, index, size); bound(original, row, rowSize);
        if (size < 4 || size % 2 != 0 || rowSize < 4 || column < 0 || column > 255) throw new IOException("Native login master table");
        if (column * 2 + 4 >= size) return 0; int relative = small(original, index + 4 + column * 2); if (relative == 0) return 0; if (relative < 4 || relative >= rowSize) throw new IOException("Native login master member"); return row + relative; }
    /**
     * Writes a new table: slot index, then the back-distance word, then inline slots in column
     * order; columns up to 31 are allowed, unlisted columns keep zero slots, and the table's start
     * is returned.
     */
    static int row(Buffer out, Row row, byte[] key) throws IOException {
        if (row.fields.isEmpty() || row.fields.lastKey() > 31) throw new IOException("Invalid installed native row schema");
        // With last column 2 the index takes 3*2+4 = 10 bytes.
        out.align(); int columns = row.fields.lastKey() + 1, index = out.reserve(columns * 2 + 4); out.align(); int record = out.reserve(4); out.word(record, record - index);
        // Append all field payloads first, then write text pointers. This keeps the structure simple
        // while supporting both zero-width text members and fixed-width numeric or ID fields.
        for (Iterator<Map.Entry<Integer, Field>> i = row.fields.entrySet().iterator(); i.hasNext();) { Map.Entry<Integer, Field> e = i.next(); int width = e.getValue().width, target = out.reserve(width == 0 ? 4 : width + 4); out.small(index + 4 + e.getKey() * 2, target - record); if (e.getValue().width != 0) out.raw(target, encode(e.getValue(), key)); }
        // The table size covers only the inline slots; text payloads go after it, and each text
        // slot is found again by reading back its column's offset.
        int size = out.used - record; out.small(index, columns * 2 + 4); out.small(index + 2, size); for (Iterator<Map.Entry<Integer, Field>> i = row.fields.entrySet().iterator(); i.hasNext();) { Map.Entry<Integer, Field> e = i.next(); if (e.getValue().width == 0) text(out, small(out.data, index + 4 + e.getKey() * 2) + record, e.getValue(), key); } return record; }
    /**
     * Appends a length word, the encoded bytes and one spare byte, then stores at the distance
     * from at to that payload.
     */
    static void text(Buffer out, int at, Field field, byte[] key) throws IOException { byte[] value = encode(field, key); out.align(); int target = out.reserve(value.length + 5); out.word(target, value.length); out.raw(target + 4, value); out.word(at, target - at); }
    /**
     * Text is padded to a multiple of 4 with room for at least one zero byte, followed by a word
     * of length+1; "abc" gives size 4, 8 bytes and trailing word 4. More than 8192 UTF-8 bytes is
     * refused.
     */
    static byte[] encode(Field field, byte[] key) throws IOException { if (field.width == 0) { byte[] text = field.text.getBytes("UTF-8"); if (text.length > 8192) throw new IOException("Native login text limit"); int size = (text.length + 4) & ~3; byte[] output = new byte[size + 4]; System.arraycopy(text, 0, output, 0, text.length); for (int i = 0; i < 4; i++) output[size + i] = (byte) ((text.length + 1) >>> 8 * i); return OfflineMasterPatch.field(output, key, true); }
        // Numbers are written little-endian in width bytes, followed by a word holding the width,
        // which build and id check when reading.
        byte[] output = new byte[field.width + 4]; for (int i = 0; i < field.width; i++) output[i] = (byte) (field.number >>> 8 * i); output[field.width] = (byte) field.width; return OfflineMasterPatch.field(output, key, true); }
    /**
     * Reads the ID from column 0, checks the decoded trailing width word, and assembles the value
     * little-endian.
     */
    static long id(byte[] original, int row, int width, byte[] key) throws IOException { int at = member(original, row, 0); if (at == 0) throw new IOException("Native login row ID absent"); bound(original, at, width + 4); byte[] plain = OfflineMasterPatch.field(Arrays.copyOfRange(original, at, at + width + 4), key, false);
        if (word(plain, width) != width) throw new IOException("Native login ID width"); long value = 0; for (int i = 0; i < width; i++) value |= (plain[i] & 255L) << (8 * i); return value; }

    // A doubling byte arena capped at MAX.
    static final class Buffer {
        /**
         * Bytes handed out so far; everything below it belongs to earlier reservations.
         */
        int used;
        byte[] data = new byte[8192];
        /**
         * Returns the start of size new bytes, which are zero because growth copies into a zeroed
         * array; capacity doubles but at least fits used, up to MAX.
         */
        int reserve(int size) throws IOException {
            if (size < 0 || used > MAX - size) throw new IOException("Native login master too large");
            int offset = used;
            used += size;
            if (used > data.length) data = Arrays.copyOf(data, Math.min(MAX, Math.max(used, data.length * 2)));
            return offset;
        }
        /**
         * Pads to a multiple of 4: used 10 gives (-10) & 3 = 2, so used becomes 12.
         */
        void align() throws IOException { reserve((-used) & 3); }
        void word(int offset, int value) { for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >>> 8 * i); }
        void small(int offset, int value) { data[offset] = (byte) value; data[offset + 1] = (byte) (value >>> 8); }
        void raw(int offset, byte[] bytes) { System.arraycopy(bytes, 0, data, offset, bytes.length); }
        byte[] finish() { return Arrays.copyOf(data, used); }
    }

    /**
     * A typed value: width 4 or 8 for numbers, 0 for text.
     */
    public static final class Field {
        final int width;
        final long number;
        final String text;
        private Field(int width, long number, String text) { this.width = width; this.number = number; this.text = text; }
        public static Field i(int value) { return new Field(4, value, null); }
        public static Field q(long value) { return new Field(8, value, null); }
        public static Field text(String value) { return new Field(0, 0, value); }
    }

    public static final class Row {
        // Fields keyed by their native column index.
        final SortedMap<Integer, Field> fields = new TreeMap<>();
        /**
         * Root slot whose vector receives the row.
         */
        final int root;
        /**
         * 0 appends a new row; otherwise the ID of the original row to patch.
         */
        final long replaceId;
        public Row(int root) { this(root, 0); }
        public Row(int root, long replaceId) { this.root = root; this.replaceId = replaceId; }
        /**
         * Returns this for chaining; putting the same column again replaces the earlier field.
         */
        public Row put(int field, Field value) { fields.put(field, value); return this; }
    }
}
