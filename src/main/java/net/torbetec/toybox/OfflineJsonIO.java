/*
 * Reads and writes save documents as JSON. It streams tokens from Android's JsonReader into
 * org.json objects, and writes them back through a buffered UTF-8 writer. While reading, it builds
 * slash-joined paths for the first three levels, so the forge/claims and forge/botProfiles/rows
 * objects become OfflineClaimLedger instances. When a compaction policy is given, claim rows can
 * be replaced or trimmed as they are read. Values under forge/claims pass through a per-document
 * OfflineReceiptPool, and both reading and writing cap nesting at MAX_DEPTH.
 */
package net.torbetec.toybox;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineJsonIO {
    /**
     * Nesting limit for both reading and writing; the root is depth 0, so a value nested 257
     * levels below the root is rejected.
     */
    private static final int MAX_DEPTH = 256;

    static void quote(String s, Writer o) throws IOException {
        o.write('"');
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String escape = null;
            switch (c) {
                case '"': escape = "\\\""; break;
                case '\\': escape = "\\\\"; break;
                case '/': escape = "\\/"; break;
                case '\b': escape = "\\b"; break;
                case '\f': escape = "\\f"; break;
                case '\n': escape = "\\n"; break;
                case '\r': escape = "\\r"; break;
                case '\t': escape = "\\t"; break;
                default: break;
            }
            if (escape != null || c < ' ') {
                o.write(s, start, i - start);
                if (escape != null) o.write(escape);
                else {
                    o.write("\\u00");
                    o.write("0123456789abcdef".charAt(c >> 4));
                    o.write("0123456789abcdef".charAt(c & 15));
                }
                start = i + 1;
            }
        }
        // Writes the tail after the last escape, or the whole string when nothing needed escaping.
        o.write(s, start, s.length() - start);
        o.write('"');
    }

    public static JSONObject read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return read(input);
        }
    }
    public static JSONObject read(InputStream source) throws IOException {
        return read(source, null);
    }

    static JSONObject read(InputStream source, OfflineReceiptCompaction.Policy policy) throws IOException {
        // Each read gets a fresh pool, so pooled values are shared only within one document.
        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(source, "UTF-8"), 32768))) {
            Object value = readValue(reader, 0, "", new OfflineReceiptPool(), false, policy);
            // The root must be a JSON object and the reader must be at the end of the document
            // afterwards, so a bare array or scalar fails with the same IOException.
            if (value instanceof JSONObject && reader.peek() == JsonToken.END_DOCUMENT)
                return (JSONObject) value;
            throw new IOException("Invalid save document");
        }
    }

    /**
     * Reads one value at depth 0 with an empty path and no policy, so the path rules apply
     * relative to this value and no claim rows are replaced or compacted.
     */
    static Object readValue(JsonReader reader) throws IOException {
        return readValue(reader, 0, "", new OfflineReceiptPool(), false, null);
    }

    /**
     * Recursively converts the next JSON value. path is built only below depth 3 and is empty
     * deeper, so the claim checks fire only at their exact spots: forge is read at depth 1,
     * forge/claims at depth 2, and each receipt at depth 3 with path forge/claims/<receipt>.
     * packable turns on for everything under forge/claims, where strings, longs and arrays are
     * pooled, and objects are pooled once deeper than depth 3.
     */
    @SneakyThrows
    private static Object readValue(
        JsonReader reader, int depth, String path, OfflineReceiptPool pool,
        boolean packable, OfflineReceiptCompaction.Policy policy
    ) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Save nesting exceeds limit");
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = path.equals("forge/claims")
                || path.equals("forge/botProfiles/rows")
                ? new OfflineClaimLedger() : new JSONObject();
            Object result = object;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Receipt ids directly under forge/claims keep their original string; every other
                // key goes through pool.name before the duplicate check.
                if (depth != 2 || !path.equals("forge/claims")) name = pool.name(name);
                // A repeated key fails the read instead of letting the later value overwrite the
                // earlier one.
                if (object.has(name)) throw new IOException("Duplicate save key");
                Object value;
                // When the policy supplies a presence row for this receipt, that row becomes the
                // value and the stored claim is skipped unparsed, so it is also never compacted.
                if (policy != null && path.equals("forge/claims")
                    && (value = policy.presenceRow(name)) != null) {
                    reader.skipValue();
                } else if (policy != null && depth == 3 && path.startsWith("forge/claims/")) {
                    String receipt = path.substring("forge/claims/".length());
                    String kind = policy.kinds.get(receipt);
                    if (!policy.retained(receipt)
                        && (("scout".equals(kind) && (name.equals("result")
                        || name.equals("multiRows") || name.equals("multiGroups")))
                        || ("questSkip".equals(kind) && name.equals("result")))) {
                        reader.skipValue();
                        value = JSONObject.NULL;
                    } else value = readValue(reader, depth + 1,
                        depth < 3 ? path.length() == 0 ? name : path + "/" + name : "",
                        pool, packable || path.equals("forge/claims"), policy);
                } else {
                    // Child path example: at depth 1 under path forge, key claims gives
                    // forge/claims; from depth 3 down the child path is empty.
                    value = readValue(
                        reader, depth + 1,
                        depth < 3 ? path.length() == 0 ? name : path + "/" + name : "", pool,
                        packable || path.equals("forge/claims"), policy
                    );
                    // Compaction runs on each receipt only after all its nested values are built;
                    // receipts that are not objects are kept unchanged.
                    if (policy != null && path.equals("forge/claims") && value instanceof JSONObject)
                        value = OfflineReceiptCompaction.compact(name, (JSONObject) value, policy);
                }
                // Ledger objects receive values through putOwned rather than put.
                if (result instanceof OfflineClaimLedger) {
                    ((OfflineClaimLedger) result).putOwned(name, value);
                } else object.put(name, value);
            }
            reader.endObject();
            // The receipt object itself at depth 3 is returned unpooled; only deeper packable
            // objects go to pool.container.
            return packable && depth > 3 ? pool.container(result) : result;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            Object result = array;
            reader.beginArray();
            while (reader.hasNext())
                array.put(readValue(reader, depth + 1, "", pool, packable, policy));
            reader.endArray();
            // Unlike objects, arrays under forge/claims are pooled at any depth.
            return packable ? pool.container(result) : result;
        }
        if (token == JsonToken.STRING) {
            Object value = reader.nextString();
            return packable ? pool.scalar(value) : value;
        }
        if (token == JsonToken.BOOLEAN) return reader.nextBoolean();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return JSONObject.NULL;
        }
        if (token == JsonToken.NUMBER) {
            // Numbers are read as text so integers keep full precision: 42 becomes a Long, while
            // 1.5, 2e3 or anything outside the long range fails Long.valueOf and is parsed as a
            // double.
            String number = reader.nextString();
            try {
                Object value = Long.valueOf(number);
                return packable ? pool.scalar(value) : value;
            } catch (NumberFormatException ignored) {}
            double value = Double.parseDouble(number);
            // An overflow such as 1e400 parses to infinity and is rejected; doubles are never
            // pooled.
            if (Double.isInfinite(value) || Double.isNaN(value))
                throw new IOException("Invalid save number");
            return value;
        }
        throw new IOException("Unexpected save token");
    }

    /**
     * Writes the document without closing target.
     */
    public static void write(JSONObject object, OutputStream target) throws IOException {
        writeValue(object, target);
    }

    /**
     * The final flush pushes the buffered characters through the UTF-8 encoder; target stays open.
     */
    public static void writeValue(Object value, OutputStream target) throws IOException {
        SaveWriter writer = new SaveWriter(target);
        writeValue(value, writer, 0);
        writer.flush();
    }

    /**
     * Recursively writes a value with no whitespace, keeping the key order the object's iterator
     * gives. Integral boxed types go through integer, other numbers through
     * JSONObject.numberToString, and any other type, such as a Character, fails with an
     * IOException.
     */
    @SneakyThrows
    private static void writeValue(Object value, SaveWriter writer, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Save nesting exceeds limit");
        if (value == null || value == JSONObject.NULL) writer.write("null");
        else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            writer.write('{');
            boolean first = true;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) writer.write(',');
                writer.key(key);
                // Ledger values are fetched with peek instead of get.
                writeValue(object instanceof OfflineClaimLedger
                    ? ((OfflineClaimLedger) object).peek(key) : object.get(key), writer, depth + 1);
                first = false;
            }
            writer.write('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            writer.write('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) writer.write(',');
                writeValue(array.get(i), writer, depth + 1);
            }
            writer.write(']');
        } else if (value instanceof Long || value instanceof Integer
            || value instanceof Short || value instanceof Byte) {
            writer.integer(((Number) value).longValue());
        } else if (value instanceof Number) {
            writer.write(JSONObject.numberToString((Number) value));
        } else if (value instanceof Boolean) writer.write(value.toString());
        else if (value instanceof String) quote((String) value, writer);
        else throw new IOException("Unsupported save value");
    }

    /**
     * Collects output in a 32768-char array, hands it in chunks to a UTF-8 OutputStreamWriter, and
     * caches the quoted prefix of simple keys. used counts the buffered chars, and keys and
     * prefixes form a 128-slot cache indexed by hash.
     */
    static final class SaveWriter extends Writer {
        private final Writer target;
        private final char[] buffer = new char[32768];
        /**
         * keys and prefixes are parallel arrays; their length must stay a power of two because
         * key() masks the hash with length - 1.
         */
        private final String[] keys = new String[128];
        private final String[] prefixes = new String[128];
        /**
         * Twenty chars fit the longest long, Long.MIN_VALUE: a sign plus 19 digits.
         */
        private final char[] digits = new char[20];
        private int used;

        SaveWriter(OutputStream output) throws UnsupportedEncodingException {
            target = new OutputStreamWriter(output, "UTF-8");
        }

        /**
         * Passes buffered chars to the encoder without flushing it; only flush() pushes bytes to
         * the stream.
         */
        private void drain() throws IOException {
            if (used > 0) {
                target.write(buffer, 0, used);
                used = 0;
            }
        }

        @Override public void write(int value) throws IOException {
            if (used == buffer.length) drain();
            buffer[used++] = (char) value;
        }

        @Override public void write(char[] source, int offset, int length) throws IOException {
            // Copies in chunks that fit the free space and drains whenever the buffer fills, so
            // input longer than 32768 chars is written across several drains.
            while (length > 0) {
                if (used == buffer.length) drain();
                int count = Math.min(length, buffer.length - used);
                System.arraycopy(source, offset, buffer, used, count);
                used += count;
                offset += count;
                length -= count;
            }
        }

        @Override public void write(String value, int offset, int length) throws IOException {
            // Same chunked copy as the char[] overload, reading straight from the string with
            // getChars.
            while (length > 0) {
                if (used == buffer.length) drain();
                int count = Math.min(length, buffer.length - used);
                value.getChars(offset, offset + count, buffer, used);
                used += count;
                offset += count;
                length -= count;
            }
        }

        @Override public void flush() throws IOException {
            drain();
            target.flush();
        }

        /**
         * Unlike flush, close also closes the wrapped stream.
         */
        @Override public void close() throws IOException {
            flush();
            target.close();
        }

        // Digits are produced from a non-positive value so Long.MIN_VALUE needs no special case.
        void integer(long value) throws IOException {
            // Example: 120 becomes -120; -120 % 10 is 0 giving '0', -12 % 10 is -2 giving '2',
            // then '1', filled right to left into digits.
            boolean negative = value < 0;
            if (!negative) value = -value;
            int offset = digits.length;
            do {
                digits[--offset] = (char) ('0' - value % 10);
                value /= 10;
            } while (value != 0);
            if (negative) digits[--offset] = '-';
            write(digits, offset, digits.length - offset);
        }

        void key(String name) throws IOException {
            // Direct-mapped cache: a key landing in an occupied slot replaces the entry there, so
            // alternating colliding keys just rebuild their prefixes.
            int slot = name.hashCode() & (keys.length - 1);
            if (name.equals(keys[slot])) { write(prefixes[slot]); return; }
            // Simple keys start with a letter, are 1 to 48 chars, and hold only printable ASCII
            // other than quote, backslash and slash, so they need no escaping and can be written
            // raw.
            boolean simple = name.length() > 0 && name.length() <= 48
                && Character.isLetter(name.charAt(0));
            for (int i = 0; simple && i < name.length(); i++) {
                char c = name.charAt(i);
                simple = c >= 32 && c <= 126 && c != '"' && c != '\\' && c != '/';
            }
            if (simple) {
                keys[slot] = name;
                prefixes[slot] = new StringBuilder(name.length() + 3).append('"').append(name).append("\":").toString();
                write(prefixes[slot]);
            } else {
                OfflineJsonIO.quote(name, this);
                write(':');
            }
        }
    }
}
