/*
 * Streams a save archive through a hand-written JSON reader, so large files are validated without
 * building the whole tree. read and summary parse the stored envelope: the top-level schema and
 * revision, the allowed forge fields, and a tables object. All of its rows are checked, but only
 * info rows, plus the social tables when social is set, are kept. check only verifies that the
 * input is one well-formed JSON object. Every path shares one buffered cursor (buffer, position,
 * limit) moved by peek and take. Each syntax or limit error surfaces as an IOException or
 * JSONException rethrown unchecked.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSaveScan {
    /**
     * Tables kept in full when social is requested; info is kept either way.
     */
    private static final Set<String> SOCIAL_TABLES = new HashSet<>(Arrays.asList(
            "info", "pc", "supporterPcSlot", "equipmentStock", "imaginationStock",
            "profileTracker"));
    /**
     * Tables that must be present and must hold exactly one row each.
     */
    private static final Set<String> SINGLETONS = new HashSet<>(Arrays.asList(
            "info", "questSetting", "questStatus", "position"));
    /**
     * Keys under forge that are parsed into the result; any other forge key is syntax-checked and
     * discarded.
     */
    private static final Set<String> FORGE_FIELDS = new HashSet<>(Arrays.asList(
            "forgeSchema", "slotType", "slotKind", "slotName", "newAdventure",
            "settings", "playtime"));

    private final Reader reader;
    /**
     * A 32768-char read window that peek refills.
     */
    private final char[] buffer = new char[1 << 15];
    private final boolean social;
    /**
     * Next unread index in buffer, equal to limit once the window is used up; limit is the count
     * from the last read, or -1 at end of input.
     */
    private int position;
    private int limit;
    /**
     * Row count of the pc table; it stays 0 when no pc table is seen and is reported only by
     * summary.
     */
    private int characterCount;

    private OfflineSaveScan(Reader reader, boolean social) {
        this.reader = reader;
        this.social = social;
    }

    public static JSONObject read(File file, boolean social) throws IOException {
        // A 100 MiB cap on the file length, checked before any parsing starts.
        if (file.length() > 100L * 1024 * 1024) throw new IOException("Save archive exceeds the size limit");
        return read(new FileInputStream(file), social);
    }

    public static JSONObject check(InputStream input) {
        return parse(input, false, false);
    }

    public static JSONObject read(InputStream input, boolean social) {
        return parse(input, social, true);
    }

    public static JSONObject summary(File file) throws IOException {
        if (file.length() > 100L * 1024 * 1024) throw new IOException("Save archive exceeds the size limit");
        return parse(new FileInputStream(file), false, true, true);
    }

    private static JSONObject parse(InputStream input, boolean social, boolean stored) {
        return parse(input, social, stored, false);
    }

    private static JSONObject parse(
            InputStream input, boolean social, boolean stored, boolean summary
    ) {
        // Closing the reader also closes the stream passed in, on success and on failure.
        try (Reader reader = new InputStreamReader(input, "UTF-8")) {
            OfflineSaveScan scan = new OfflineSaveScan(reader, social);
            JSONObject root;
            if (stored) {
                root = scan.envelope(false);
            } else {
                // Check mode requires a root object, walks its content with skip for validity and
                // returns an empty object.
                scan.space();
                if (scan.peek() != '{') throw new IOException("Invalid save document");
                scan.skip(0);
                root = new JSONObject();
            }
            scan.space();
            // Anything other than whitespace after the root value rejects the archive.
            if (scan.peek() != -1) throw new IOException("Trailing save data");
            if (stored) {
                // schema must be exactly 1 and forgeSchema at most 5; a missing forgeSchema reads
                // as 0 and passes.
                if (root.getInt("schema") != 1 ||
                        root.getJSONObject("forge").optInt("forgeSchema") > 5) {
                    throw new IOException("This save needs a newer app version");
                }
                // The result is not used; the call throws if the root has no tables object.
                root.getJSONObject("tables");
                OfflineSlotPolicy.type(root);
            }
            if (summary) root.put("characterCount", scan.characterCount);
            return root;
        } catch (IOException | JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * With nested false this reads the root and routes forge and tables to their own readers. With
     * nested true it reads the forge object, keeping FORGE_FIELDS and, in social mode, the social
     * key. Every other key goes through skip(2), which still enforces syntax and unique keys.
     */
    private JSONObject envelope(boolean nested) throws IOException, JSONException {
        JSONObject value = new JSONObject();
        Set<String> keys = new HashSet<>();
        space();
        expect('{').space();
        // An empty object ends here; for the root, the schema check in parse then rejects it.
        if (peek() == '}') {
            take();
            return value;
        }
        while (true) {
            space();
            String key = string();
            // A repeated key is rejected rather than letting the later value silently overwrite
            // the earlier one.
            if (!keys.add(key)) throw new IOException("Duplicate save key");
            space();
            expect(':');
            if (!nested && key.equals("forge")) {
                value.put(key, envelope(true));
            } else if (!nested && key.equals("tables")) {
                value.put(key, tables());
            } else if (!nested && (key.equals("schema") || key.equals("revision")) ||
                    nested && (FORGE_FIELDS.contains(key) || social && key.equals("social"))) {
                value.put(key, value(2));
            } else skip(2);
            space();
            int next = take();
            if (next == '}') return value;
            if (next != ',') throw new IOException("Invalid save object");
        }
    }

    /**
     * Reads the tables map, where each value must be an array of objects. Rows are built only for
     * retained tables and for item, and all others are skipped. Table names must be unique,
     * singleton tables need one row, and the whole set is checked at the closing brace.
     */
    private JSONObject tables() throws IOException, JSONException {
        JSONObject result = new JSONObject();
        Set<String> keys = new HashSet<>();
        space();
        expect('{').space();
        // An empty tables object can never hold the required set.
        if (peek() == '}') throw new IOException("Incomplete recovered table set");
        while (true) {
            space();
            String table = string();
            if (!keys.add(table)) throw new IOException("Duplicate save table");
            space();
            expect(':');
            space();
            expect('[');
            space();
            boolean retain = table.equals("info") || social && SOCIAL_TABLES.contains(table);
            JSONArray rows = retain ? new JSONArray() : null;
            // The item table is parsed row by row even when not retained, so its inventory
            // balances can be checked.
            Set<Long> items = table.equals("item") ? new HashSet<Long>() : null;
            int count = 0;
            if (peek() == ']') {
                take();
            } else while (true) {
                space();
                if (peek() != '{') throw new IOException("Invalid save table row");
                if (retain || items != null) {
                    // The cast holds because the peek check above guarantees an object.
                    JSONObject row = (JSONObject) value(3);
                    if (retain) rows.put(row);
                    if (items != null) {
                        long itemId = row.getLong("itemId");
                        long amount = row.getLong("amount");
                        long reserved = row.getLong("reservedAmount");
                        // itemId must be positive and unique, and amount and reservedAmount must
                        // fit a non-negative int; for example, an amount of 2147483648 is
                        // rejected.
                        if (itemId <= 0 || !items.add(itemId) || amount < 0 ||
                                amount > Integer.MAX_VALUE || reserved < 0 ||
                                reserved > Integer.MAX_VALUE) {
                            throw new IOException("Invalid inventory balance");
                        }
                    }
                } else skip(3);
                count++;
                space();
                int next = take();
                if (next == ']') break;
                if (next != ',') throw new IOException("Invalid save rows");
            }
            // A singleton table with zero rows or with two rows fails here.
            if (SINGLETONS.contains(table) && count != 1) throw new IOException("Invalid singleton table");
            if (retain) result.put(table, rows);
            // pc rows are counted even when the table itself is not retained.
            if (table.equals("pc")) characterCount = count;
            space();
            int next = take();
            if (next == '}') {
                // A complete save carries exactly 117 tables.
                if (keys.size() != 117 || !keys.containsAll(SINGLETONS) ||
                        !keys.contains("item")) {
                    throw new IOException("Incomplete recovered table set");
                }
                return result;
            }
            if (next != ',') throw new IOException("Invalid save tables");
        }
    }

    /**
     * Skips only the four JSON whitespace characters.
     */
    private void space() {
        while (peek() == ' ' || peek() == '\t' || peek() == '\n' || peek() == '\r') take();
    }

    private OfflineSaveScan expect(char expected) throws IOException {
        if (take() != expected) throw new IOException("Malformed save JSON");
        return this;
    }

    /**
     * Refills the window when it is used up and returns -1 once the reader reports end of input;
     * at the end, each further call reads again and gets -1 again.
     */
    private int peek() {
        if (position == limit) {
            try {
                limit = reader.read(buffer);
            } catch (IOException error) {
                throw sneakyThrow(error);
            }
            position = 0;
        }
        return limit < 0 ? -1 : buffer[position];
    }

    private int take() {
        int value = peek();
        // At end of input position does not move, so -1 keeps being returned.
        if (value >= 0) position++;
        return value;
    }

    /**
     * Validates one value without keeping it. Strings and containers are walked here, and scalars
     * are handed to value. depth counts nesting, and anything deeper than 256 is rejected to bound
     * the recursion.
     */
    private void skip(int depth) {
        try {
            if (depth > 256) throw new IOException("Save nesting exceeds limit");
            space();
            int first = peek();
            if (first == '"') {
                skipString();
            } else if (first == '{' || first == '[') {
                boolean object = take() == '{';
                space();
                int closing = object ? '}' : ']';
                if (peek() == closing) {
                    take();
                    return;
                }
                // Duplicate keys are rejected inside skipped objects too, as on the retained path.
                Set<String> keys = object ? new HashSet<String>() : null;
                while (true) {
                    if (object) {
                        space();
                        if (!keys.add(string())) throw new IOException("Duplicate save key");
                        space();
                        expect(':');
                    }
                    skip(depth + 1);
                    space();
                    int delimiter = take();
                    if (delimiter == closing) return;
                    if (delimiter != ',') throw new IOException("Invalid skipped save value");
                }
            } else value(depth);
        } catch (IOException | JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Applies the same rules as string without building the text, so unwanted long strings use no
     * memory.
     */
    private void skipString() throws IOException {
        expect('"');
        while (true) {
            int value = take();
            if (value == '"') return;
            // Raw control characters and end of input (-1) both fall below 0x20 and are rejected.
            if (value < 0x20) throw new IOException("Invalid save string");
            if (value == '\\') {
                value = take();
                if (value == 'u') for (int index = 0; index < 4; index++) {
                    // At end of input (char) -1 becomes U+FFFF, which is not a hex digit, so a
                    // cut-off escape is caught.
                    if (Character.digit((char) take(), 16) < 0) throw new IOException("Invalid save escape");
                } else if (value != '"' && value != '\\' && value != '/' && value != 'b' &&
                        value != 'f' && value != 'n' && value != 'r' && value != 't') {
                    throw new IOException("Invalid save escape");
                }
            }
        }
    }

    private Object value(int depth) throws IOException, JSONException {
        return value(depth, "", false);
    }

    /**
     * Recursive descent producing org.json values: JSONObject, JSONArray, String, Boolean,
     * JSONObject.NULL, Long or Double.
     */
    private Object value(
            int depth, String path, boolean softMap
    ) throws IOException, JSONException {
        if (depth > 256) throw new IOException("Save nesting exceeds limit");
        space();
        int first = peek();
        if (first == '{') {
            take();
            space();
            JSONObject object = path.equals("forge/claims") || path.equals("forge/botProfiles/rows") ?
                    new OfflineClaimLedger() : new JSONObject();
            if (peek() == '}') {
                take();
                return object;
            }
            while (true) {
                objectEntry(object, depth, path, softMap);
                space();
                int next = take();
                if (next == '}') return object;
                if (next != ',') throw new IOException("Invalid save object");
            }
        }
        if (first == '[') {
            take();
            space();
            JSONArray array = new JSONArray();
            if (peek() == ']') {
                take();
                return array;
            }
            while (true) {
                arrayEntry(array, depth, softMap);
                space();
                int next = take();
                if (next == ']') return array;
                if (next != ',') throw new IOException("Invalid save array");
            }
        }
        if (first == '"') return string();
        if (first == 't') {
            literal("true");
            return Boolean.TRUE;
        }
        if (first == 'f') {
            literal("false");
            return Boolean.FALSE;
        }
        if (first == 'n') {
            literal("null");
            return JSONObject.NULL;
        }
        // Numbers follow JSON grammar: an optional minus, no leading zeros, and digits required
        // after a dot and after an exponent marker.
        StringBuilder number = new StringBuilder();
        if (peek() == '-') number.append((char) take());
        // A leading 0 is taken alone, so in 012 the 0 is parsed and the caller then fails on the 1
        // as a bad delimiter.
        if (peek() == '0') number.append((char) take());
        else if (peek() < '1' || peek() > '9') throw new IOException("Invalid save number");
        else digits(number);
        if (peek() == '.') {
            number.append((char) take());
            if (peek() < '0' || peek() > '9') throw new IOException("Invalid fraction");
            digits(number);
        }
        if (peek() == 'e' || peek() == 'E') {
            number.append((char) take());
            if (peek() == '+' || peek() == '-') number.append((char) take());
            if (peek() < '0' || peek() > '9') throw new IOException("Invalid exponent");
            digits(number);
        }
        String text = number.toString();
        try {
            // Integral text that fits a long becomes a Long. 9223372036854775808, and any text
            // with a fraction or an exponent, falls through to Double.
            return Long.valueOf(text);
        } catch (NumberFormatException integerOverflow) {
            double decimal = Double.parseDouble(text);
            // Text such as 1e999 parses to infinity and is rejected.
            if (Double.isNaN(decimal) || Double.isInfinite(decimal)) {
                throw new IOException("Invalid save number");
            }
            return decimal;
        }
    }

    private void literal(String expected) throws IOException {
        for (int index = 0; index < expected.length(); index++) expect(expected.charAt(index));
    }

    private void digits(StringBuilder output) throws IOException {
        while (peek() >= '0' && peek() <= '9') {
            output.append((char) take());
            // The 1024-char cap covers the whole number text, including the sign, fraction and
            // exponent.
            if (output.length() > 1024) throw new IOException("Save number exceeds limit");
        }
    }

    private String string() throws IOException {
        expect('"');
        StringBuilder output = new StringBuilder();
        while (true) {
            int value = take();
            if (value == '"') return output.toString();
            if (value < 0x20) throw new IOException("Invalid save string");
            if (value == '\\') {
                value = take();
                if (value == '"' || value == '\\' || value == '/') {
                } else if (value == 'b') {
                    value = '\b';
                } else if (value == 'f') {
                    value = '\f';
                } else if (value == 'n') {
                    value = '\n';
                } else if (value == 'r') {
                    value = '\r';
                } else if (value == 't') {
                    value = '\t';
                } else if (value == 'u') {
                    // The four hex digits build one UTF-16 code unit; for example, 0041 gives 0,
                    // 0, 4, 65, which is A.
                    value = 0;
                    for (int index = 0; index < 4; index++) {
                        int nibble = Character.digit((char) take(), 16);
                        if (nibble < 0) throw new IOException("Invalid save escape");
                        value = value * 16 + nibble;
                    }
                } else throw new IOException("Invalid save escape");
            }
            // Each escaped surrogate half is appended as its own char, so an escaped pair comes
            // out as a valid pair.
            output.append((char) value);
            if (output.length() > 100L * 1024 * 1024) {
                throw new IOException("Save string exceeds limit");
            }
        }
    }

    private void arrayEntry(
            JSONArray array, int depth, boolean softMap
    ) throws IOException, JSONException {
        // Each array element is parsed one nesting level deeper.
        array.put(value(depth + 1));
    }

    private void objectEntry(
            JSONObject object, int depth, String path, boolean softMap
    ) throws IOException, JSONException {
        space();
        String key = string();
        space();
        expect(':');
        // The key is checked against the object being built, so the second occurrence of any key
        // is rejected.
        if (object.has(key)) throw new IOException("Duplicate save key");
        Object value = value(depth + 1);
        object.put(key, value);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
