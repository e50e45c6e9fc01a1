/*
 * Builds a larger copy of an encoded master image in which each JSON record adds one row to a root
 * vector: the row is cloned from an existing donor row, gets a new identity and may have some
 * fields edited. cloneRows first reads the root table and every root vector. It then checks each
 * record's root, new id and donor against the identities decoded from the master rows. Next it
 * writes a new root table and vectors, the cloned tables and a byte-for-byte copy of the master,
 * and finally links vector entries and text fields with forward offsets. The small readers check
 * bounds before every read, and field values pass through OfflineMasterPatch.field with the key:
 * false when decoding, true when encoding.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorRows
{
    private static final int MAX = 64 << 20;

    private OfflineCreatorRows()
    {
    }

    /**
     * Comparing at against data.length - size, instead of adding at + size, keeps the check free
     * of int overflow.
     */
    static void bound(byte[] data, int at, int size) throws IOException
    {
        if (at < 0 || size < 0 || at > data.length - size)
        {
            throw new IOException("Creator native bounds");
        }
    }

    /**
     * Each record needs an int "root", an "id", a "donor" and may have a "fields" object that maps
     * slot strings to new values. The layout maps each root number to a schema whose slot "0"
     * names the identity kind ("text", "scalar64_bits" or another kind that is read as 4 bytes).
     */
    public static byte[] cloneRows(byte[] master, JSONArray records, JSONObject layout, byte[] key) throws IOException, JSONException
    {
        if (master.length < 8 || master.length > 32 << 20 || key.length != 16 || records.length() > 50000)
        {
            throw new IOException("Creator native input limit");
        }
        // The first word of the master is the root table's offset from byte 0.
        Table base = new Table(master, word(master, 0));
        // Maps each root slot to the absolute offsets of the tables in its vector; the TreeMap
        // makes every later pass walk roots in ascending slot order.
        Map<Integer, List<Integer>> bases = new TreeMap<>();
        for (Map.Entry<Integer, Integer> entry : base.fields.entrySet())
        {
            int field = pointer(master, entry.getValue());
            int count = word(master, field);
            // The 500000 cap keeps count * 4 inside int range before it reaches bound.
            if (count < 0 || count > 500000)
            {
                throw new IOException("Creator vector limit");
            }
            // The vector starts with its length word, and each entry is a pointer relative to its
            // own position: a count of 3 at 100 puts entries at 104, 108 and 112.
            field += 4;
            bound(master, field, count * 4);
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < count; ++i)
            {
                values.add(pointer(master, field + i * 4));
            }
            bases.put(entry.getKey(), values);
        }
        // Per root, maps each identity that some record names as a donor to that donor table's
        // offset.
        Map<Integer, Map<Object, Integer>> donors = new HashMap<>();
        Map<Integer, List<JSONObject>> rows = new TreeMap<>();
        // Holds "root:id" keys so that two records creating the same identity in one root are
        // rejected.
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < records.length(); ++index)
        {
            JSONObject request = records.getJSONObject(index);
            int root = request.getInt("root");
            JSONObject schema = layout.optJSONObject(Integer.toString(root));
            if (!bases.containsKey(root) || schema == null)
            {
                throw new IOException("Creator native root absent");
            }
            // Built once per root, on the first record for that root, by scanning every record
            // with the same root.
            if (!donors.containsKey(root))
            {
                int width = schema.getString("0").equals("scalar64_bits") ? 8 : 4;
                boolean text = schema.getString("0").equals("text");
                Map<Object, Integer> seen = new HashMap<>();
                Set<Object> requestedDonors = new HashSet<>();
                Set<Object> targets = new HashSet<>();
                for (int i = 0; i < records.length(); ++i)
                {
                    JSONObject candidate = records.getJSONObject(i);
                    if (candidate.getInt("root") == root)
                    {
                        requestedDonors.add(identity(candidate, "donor", text));
                        targets.add(identity(candidate, "id", text));
                    }
                }
                for (int table : bases.get(root))
                {
                    Table value = new Table(master, table);
                    Integer idField = value.fields.get(0);
                    if (idField == null)
                    {
                        throw new IOException("Creator donor ID absent");
                    }
                    Object id = text ? text(master, idField, key) : Long.valueOf(number(master, idField, width, key));
                    // A master row whose identity equals a requested new id means the clone would
                    // collide.
                    if (targets.contains(id))
                    {
                        throw new IOException("Creator ID collision");
                    }
                    // Duplicates are only fatal among identities that were requested as donors,
                    // because seen only receives those.
                    if (requestedDonors.contains(id) && seen.put(id, table) != null)
                    {
                        throw new IOException("Creator duplicate source ID");
                    }
                }
                donors.put(root, seen);
            }
            boolean text = schema.getString("0").equals("text");
            Object id = identity(request, "id", text);
            // The new id must be absent from the donor map and not repeated by an earlier record.
            if (donors.get(root).containsKey(id) || !ids.add(root + ":" + id))
            {
                throw new IOException("Creator ID collision");
            }
            if (!donors.get(root).containsKey(identity(request, "donor", text)))
            {
                throw new IOException("Creator native donor absent");
            }
            if (!rows.containsKey(root))
            {
                rows.put(root, new ArrayList<>());
            }
            rows.get(root).add(request);
        }
        // New root table: one vector per root field, then the cloned tables, then a copy of the master.
        Buffer out = new Buffer();
        // Word 0 will hold the root table's offset; the root table's directory follows it.
        out.reserve(4);
        int fieldIndex = out.reserve(4 + base.count * 2);
        out.align();
        int vectorDirectory = out.reserve(4 + base.count * 4);
        out.word(0, vectorDirectory);
        // Example with base.count 3: the directory takes bytes 4 to 13, alignment moves the table
        // to 16, word 0 becomes 16 and the table's first word becomes 12.
        out.word(vectorDirectory, vectorDirectory - fieldIndex);
        out.small(fieldIndex, 4 + base.count * 2);
        out.small(fieldIndex + 2, 4 + base.count * 4);
        Map<Integer, Integer> vectors = new TreeMap<>();
        for (int root : bases.keySet())
        {
            // Each vector is sized for its master rows plus its new rows; its entries are filled
            // only after every table position is known.
            int count = bases.get(root).size() + (rows.containsKey(root) ? rows.get(root).size() : 0);
            out.align();
            int vector = out.reserve(4 + count * 4);
            out.word(vector, count);
            vectors.put(root, vector);
            // Only roots present in the master get a directory entry and a slot; every other entry
            // stays zero.
            out.small(fieldIndex + 4 + root * 2, 4 + root * 4);
            out.word(vectorDirectory + 4 + root * 4, vector - vectorDirectory - 4 - root * 4);
        }
        List<Copy> created = new ArrayList<>();
        for (int root : rows.keySet())
        {
            for (JSONObject request : rows.get(root))
            {
                Copy copy = new Copy();
                copy.root = root;
                copy.schema = layout.getJSONObject(Integer.toString(root));
                // The donor lookup cannot miss, because every record was checked for its donor
                // before this point.
                int donor = donors.get(root).get(identity(request, "donor", copy.schema.getString("0").equals("text")));
                copy.source = new Table(master, donor);
                JSONObject fields = request.optJSONObject("fields");
                // A string round trip gives a separate copy, so the put below never changes the
                // caller's request.
                copy.changes = fields == null ? new JSONObject() : new JSONObject(fields.toString());
                copy.changes.put("0", identity(request, "id", copy.schema.getString("0").equals("text")));
                TreeSet<Integer> all = new TreeSet<>(copy.source.fields.keySet());
                for (Iterator<String> keys = copy.changes.keys(); keys.hasNext();)
                {
                    String slotKey = keys.next();
                    // Slot keys are "0" or up to three digits with no leading zero; the field
                    // count check below then caps them at 255.
                    if (!slotKey.matches("0|[1-9][0-9]{0,2}"))
                    {
                        throw new IOException("Invalid creator native field");
                    }
                    all.add(Integer.parseInt(slotKey));
                }
                // Example: a donor with 5 slots and an edit to slot 7 gives a directory of 8
                // entries.
                int count = Math.max(copy.source.count, all.last() + 1);
                if (count > 256)
                {
                    throw new IOException("Creator field count");
                }
                out.align();
                int directorySize = 4 + count * 2;
                int directory = out.reserve(directorySize);
                out.align();
                copy.at = out.reserve(4);
                // As in the master, the table's first word is its distance back to its directory.
                out.word(copy.at, copy.at - directory);
                // Sorted donor field offsets let each field's length be taken as the gap to the
                // next one.
                List<Integer> donorFields = new ArrayList<>(copy.source.fields.values());
                Collections.sort(donorFields);
                for (int index : all)
                {
                    String slot = Integer.toString(index);
                    String kind = copy.schema.optString(slot);
                    boolean changed = copy.changes.has(slot);
                    Integer from = copy.source.fields.get(index);
                    // Edits are limited to these four kinds; a slot missing from the schema gives
                    // "" and is rejected.
                    if (changed && !Arrays.asList("text", "scalar32_bits", "scalar64_bits", "boolean_bits").contains(kind))
                    {
                        throw new IOException("Unverified creator edit field");
                    }
                    // An edit set to JSON null drops the field: nothing is reserved and its
                    // directory entry stays zero.
                    if (!changed || !copy.changes.isNull(slot))
                    {
                        // A donor field spans up to the next donor field, or to the end of the donor table.
                        int size = kind.equals("text") ? 4 : from == null ? (kind.equals("scalar64_bits") ? 12 : 8) : (donorFields.indexOf(from) + 1 < donorFields.size() ? donorFields.get(donorFields.indexOf(from) + 1) : copy.source.size + donor) - from;
                        // A text slot takes only the 4-byte string pointer, which is written in
                        // the last pass. New scalar slots take 8 or 12 bytes, the length encode
                        // produces. Example: donor fields at 200 and 208 in a table at 196 of size
                        // 20 give 8 and 8 bytes.
                        int target = out.reserve(size);
                        copy.fields.put(index, target);
                        // The directory entry is the field's offset from the table start, and
                        // small rejects values above 65535.
                        out.small(directory + 4 + index * 2, target - copy.at);
                        if (from != null && !changed)
                        {
                            out.copy(target, master, from, size);
                        }
                        // Text edits are deferred so that the new string lands after its slot; an
                        // edited scalar shorter than the donor span leaves the remaining bytes
                        // zero.
                        if (changed && !kind.equals("text"))
                        {
                            byte[] value = encode(copy.changes.get(slot), kind, key);
                            if (value.length > size)
                            {
                                throw new IOException("Creator edit overlaps field");
                            }
                            out.copy(target, value, 0, value.length);
                        }
                    }
                }
                out.small(directory, directorySize);
                // The header records the directory length and the table length up to the last
                // written field.
                out.small(directory + 2, out.used - copy.at);
                created.add(copy);
            }
        }
        out.align();
        // The master is copied whole after the new tables, so old rows sit at copiedMaster plus
        // their old offset and their internal relative offsets stay valid.
        int copiedMaster = out.reserve(master.length);
        out.copy(copiedMaster, master, 0, master.length);
        for (int root : bases.keySet())
        {
            int field = vectors.get(root) + 4;
            // Only text-keyed roots that gain rows are re-sorted; other roots keep master order
            // followed by new rows in record order.
            if (rows.containsKey(root) && layout.getJSONObject(Integer.toString(root)).getString("0").equals("text"))
            {
                // Text-keyed vectors stay sorted by their identity.
                Map<String, Integer> names = new TreeMap<>();
                // Keys are ordered by String's natural order, and a repeated name collapses into
                // one key, which the size check below detects.
                for (int table : bases.get(root))
                {
                    names.put(text(master, new Table(master, table).fields.get(0), key), copiedMaster + table);
                }
                for (Copy copy : created)
                {
                    if (copy.root == root)
                    {
                        names.put(copy.changes.getString("0"), copy.at);
                    }
                }
                if (names.size() != bases.get(root).size() + rows.get(root).size())
                {
                    throw new IOException("Creator duplicate text identity");
                }
                for (int target : names.values())
                {
                    // Vector entries are unsigned forward offsets, so each target must lie after
                    // its entry.
                    if (target <= field)
                    {
                        throw new IOException("Creator backward table pointer");
                    }
                    out.word(field, target - field);
                    field += 4;
                }
                continue;
            }
            for (int table : bases.get(root))
            {
                out.word(field, copiedMaster + table - field);
                field += 4;
            }
            for (Copy copy : created)
            {
                if (copy.root == root)
                {
                    if (copy.at <= field)
                    {
                        throw new IOException("Creator backward table pointer");
                    }
                    out.word(field, copy.at - field);
                    field += 4;
                }
            }
        }
        // Text slots are linked last, so every new string is appended after all slots and points
        // forward.
        for (Copy copy : created)
        {
            for (int index : copy.fields.keySet())
            {
                if (copy.schema.optString(Integer.toString(index)).equals("text"))
                {
                    int slot = copy.fields.get(index);
                    String slotName = Integer.toString(index);
                    int value;
                    if (copy.changes.has(slotName))
                    {
                        byte[] encoded = encode(copy.changes.get(slotName), "text", key);
                        out.align();
                        // The string block is a length word, the encoded bytes and one extra zero
                        // byte.
                        value = out.reserve(encoded.length + 5);
                        out.word(value, encoded.length);
                        out.copy(value + 4, encoded, 0, encoded.length);
                    }
                    else
                    {
                        // An unchanged text slot points at the donor's string inside the master
                        // copy.
                        value = copiedMaster + pointer(master, copy.source.fields.get(index));
                    }
                    if (value <= slot)
                    {
                        throw new IOException("Creator backward string pointer");
                    }
                    out.word(slot, value - slot);
                }
            }
        }
        donors.clear();
        rows.clear();
        bases.clear();
        created.clear();
        ids.clear();
        // Trims the buffer to the bytes actually written.
        return Arrays.copyOf(out.bytes, out.used);
    }

    /**
     * Every kind is built as plain bytes and then encoded with the key. Boolean puts its value in
     * byte 0 and a trailer of 1 at byte 4.
     */
    static byte[] encode(Object value, String kind, byte[] key) throws IOException
    {
        if (kind.equals("boolean_bits"))
        {
            if (!(value instanceof Boolean))
            {
                throw new IOException("Creator boolean type");
            }
            byte[] source = new byte[8];
            source[0] = (byte) ((Boolean) value ? 1 : 0);
            source[4] = 1;
            return OfflineMasterPatch.field(source, key, true);
        }
        if (kind.equals("text"))
        {
            if (!(value instanceof String))
            {
                throw new IOException("Creator native text type");
            }
            byte[] utf8 = ((String) value).getBytes("UTF-8");
            if (utf8.length > 16383)
            {
                throw new IOException("Creator text limit");
            }
            // Example: "abc" has 3 UTF-8 bytes, so content = (3+1+3)&~3 = 4 and the result is a,
            // b, c, 0 followed by the length 4, which counts the NUL.
            int content = (utf8.length + 1 + 3) & ~3;
            byte[] string = new byte[content + 4];
            System.arraycopy(utf8, 0, string, 0, utf8.length);
            for (int i = 0, length = utf8.length + 1; i < 4; ++i)
            {
                string[content + i] = (byte) (length >>> i * 8);
            }
            return OfflineMasterPatch.field(string, key, true);
        }
        int size = kind.equals("scalar32_bits") ? 4 : kind.equals("scalar64_bits") ? 8 : 0;
        // Double and Float are rejected, so JSON numbers with a fraction fail.
        if (size == 0 || !(value instanceof Number) || value instanceof Double || value instanceof Float)
        {
            throw new IOException("Unverified creator field");
        }
        long number = ((Number) value).longValue();
        if (size == 4 && (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE))
        {
            throw new IOException("Creator integer overflow");
        }
        // Example: 5 as scalar32_bits becomes 05 00 00 00 04 00 00 00, the value in little-endian
        // order followed by a trailer equal to its width.
        byte[] source = new byte[size + 4];
        for (int i = 0; i < size; ++i)
        {
            source[i] = (byte) (number >>> i * 8);
        }
        source[size] = (byte) size;
        return OfflineMasterPatch.field(source, key, true);
    }

    static Object identity(JSONObject value, String name, boolean text) throws JSONException
    {
        // Numeric ids are boxed as Long, so they match the Long values built from number when they
        // are used as map keys.
        return text ? value.getString(name) : Long.valueOf(value.getLong(name));
    }

    /**
     * Decodes size value bytes plus the 4-byte trailer and checks that the trailer equals the
     * width. A 4-byte value is sign-extended, so FF FF FF FF reads as -1.
     */
    static long number(byte[] data, int offset, int size, byte[] key) throws IOException
    {
        bound(data, offset, size + 4);
        byte[] field = OfflineMasterPatch.field(Arrays.copyOfRange(data, offset, offset + size + 4), key, false);
        if (word(field, size) != size)
        {
            throw new IOException("Creator native scalar type");
        }
        long value = 0;
        for (int i = 0; i < size; ++i)
        {
            value |= (field[i] & 0xffL) << i * 8;
        }
        return size == 4 ? (int) value : value;
    }

    static int pointer(byte[] data, int at) throws IOException
    {
        int offset = word(data, at);
        // Only positive offsets are accepted, so pointers always lead forward, and the sum is
        // checked against overflow.
        if (offset <= 0 || at > Integer.MAX_VALUE - offset)
        {
            throw new IOException("Creator native pointer");
        }
        at += offset;
        bound(data, at, 4);
        return at;
    }

    static int small(byte[] data, int at) throws IOException
    {
        bound(data, at, 2);
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
    }

    /**
     * Follows the slot's pointer to a length word and an encoded block of 8 bytes to 1 MiB. After
     * decoding, the block's last word gives the text length including its NUL, and the NUL is
     * dropped before conversion.
     */
    static String text(byte[] data, int at, byte[] key) throws IOException
    {
        int offset = pointer(data, at);
        int length = word(data, offset);
        if (length < 8 || length > 1 << 20)
        {
            throw new IOException("Creator text bounds");
        }
        bound(data, offset += 4, length);
        byte[] value = OfflineMasterPatch.field(Arrays.copyOfRange(data, offset, offset + length), key, false);
        int textLength = word(value, value.length - 4);
        if (textLength < 1 || textLength > value.length - 4 || value[textLength - 1] != 0)
        {
            throw new IOException("Creator text length");
        }
        return OfflineLiveEvents.utf8(Arrays.copyOf(value, textLength - 1));
    }

    static int word(byte[] data, int at) throws IOException
    {
        bound(data, at, 4);
        // Little-endian; the top byte is left unmasked so its sign carries into the int.
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8) | ((data[at + 2] & 0xff) << 16) | (data[at + 3] << 24);
    }

    /*
     * Holds the output image as a growing little-endian byte array: reserve hands out consecutive
     * offsets up to a 64 MiB total, and word, small and copy fill those offsets afterwards.
     */
    static final class Buffer
    {
        byte[] bytes = new byte[8192];
        int used;

        void align() throws IOException
        {
            // Pads used to a multiple of 4; used 13 reserves 3 bytes.
            reserve(-used & 3);
        }

        void copy(int at, byte[] source, int offset, int size)
        {
            System.arraycopy(source, offset, bytes, at, size);
        }

        int reserve(int size) throws IOException
        {
            // A negative size is rejected, and the subtraction form keeps the 64 MiB check free of
            // overflow.
            if (size < 0 || used > MAX - size)
            {
                throw new IOException("Creator native size limit");
            }
            int at = used;
            used += size;
            if (used > bytes.length)
            {
                // Doubles while small, then grows in whole MiB steps past 8 MiB.
                bytes = Arrays.copyOf(bytes, Math.min(MAX, used > 8 << 20 ? (used + (1 << 20) - 1) / (1 << 20) * (1 << 20) : Math.max(used, bytes.length * 2)));
            }
            return at;
        }

        void small(int at, int value) throws IOException
        {
            // Values must fit an unsigned 16-bit field.
            if (value < 0 || value > 65535)
            {
                throw new IOException("Creator native table size");
            }
            bytes[at] = (byte) value;
            bytes[at + 1] = (byte) (value >>> 8);
        }

        void word(int at, int value)
        {
            for (int i = 0; i < 4; ++i)
            {
                bytes[at + i] = (byte) (value >>> i * 8);
            }
        }
    }

    /*
     * Holds one clone's root slot, schema, donor table, edits with the forced identity, table offset,
     * and written field offsets.
     */
    static final class Copy
    {
        int at;
        JSONObject changes;
        final Map<Integer, Integer> fields = new TreeMap<>();
        int root;
        JSONObject schema;
        Table source;
    }

    /*
     * Reads one table: the signed word at the table start leads back to a directory holding its own
     * length, the table length and a 16-bit offset per slot. Slots with offset zero are absent, and
     * fields maps each present slot to its absolute offset.
     */
    static final class Table
    {
        final int count;
        final SortedMap<Integer, Integer> fields = new TreeMap<>();
        final int size;

        Table(byte[] data, int at) throws IOException
        {
            int base = at - OfflineCreatorRows.word(data, at);
            int directory = OfflineCreatorRows.small(data, base);
            size = OfflineCreatorRows.small(data, base + 2);
            OfflineCreatorRows.bound(data, base, directory);
            OfflineCreatorRows.bound(data, at, size);
            // A directory length of at most 516 allows at most 256 slots.
            if (directory < 4 || directory % 2 != 0 || size < 4 || directory > 516)
            {
                throw new IOException("Creator native table");
            }
            count = (directory - 4) / 2;
            Set<Integer> used = new HashSet<>();
            for (int i = 0; i < count; ++i)
            {
                int slot = OfflineCreatorRows.small(data, base + 4 + i * 2);
                if (slot == 0)
                {
                    continue;
                }
                // A present slot must lie past the 4-byte back-pointer, inside the table, and must not
                // share its offset with another slot.
                if (slot < 4 || slot >= size || !used.add(slot))
                {
                    throw new IOException("Creator native field");
                }
                fields.put(i, at + slot);
            }
        }
    }
}
