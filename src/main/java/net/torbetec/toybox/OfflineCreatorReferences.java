/*
 * Collects the custom content ids a save document refers to, reading the JSON as a stream rather
 * than loading it whole. value walks the document recursively and carries the nearest object key
 * down to each leaf. add keeps only numbers that OfflineCreatorStore.customId accepts, stored as
 * their recordId, in one sorted set. selected picks the save file from the slots index, checks its
 * path, falls back to a ".bak" copy and passes the file to read. Checked exceptions leave every
 * public method unchecked, through rethrow.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineCreatorReferences {
    /**
     * Keys whose scalar values are treated as ids. Array elements inherit the key of the array, so
     * each element of a list under "itemId" is checked too.
     */
    private static final Set FIELDS = new HashSet<>(Arrays.asList(
            "id", "pcId", "unitId", "characterId", "emblemId", "emblemId2", "emblemId3",
            "titleId", "itemId", "leaderUnitId", "supportPcId", "profilePcId", "equipmentId",
            "equipmentSpecieId", "imaginationId", "lotteryId", "bannerId", "eventId", "questId",
            "questLevelId", "missionId", "stageId", "towerEventQuestId", "exchangeOutputItemId"));

    private OfflineCreatorReferences() {
    }

    /**
     * Text that is not a whole long, such as "1.5" or "abc", is ignored. The 20000 cap counts
     * distinct entries in the set, so repeated ids never reach it.
     */
    private static void add(final Set target, final String value) throws IOException {
        try {
            final long id = Long.parseLong(value);
            if (OfflineCreatorStore.customId(id)) {
                target.add(OfflineCreatorStore.recordId(id));
                if (target.size() > 20000) {
                    throw new IOException("Too many official content references");
                }
            }
        } catch (final NumberFormatException ignored) {
            // Non-numeric values are not content ids.
        }
    }

    /**
     * The top level must be one object with nothing after it; any other shape fails. Closing the
     * JsonReader also closes the input.
     */
    public static Set read(final InputStream input) {
        final Set result = new TreeSet<>();
        try (final JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(input, "UTF-8"), 32768))) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new IOException("Invalid save document");
            }
            value(reader, "", 0, result);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Invalid save document");
            }
        } catch (final IOException e) {
            throw rethrow(e);
        }
        return result;
    }

    /**
     * The ".bak" sibling is returned without checking it, so callers must still test isFile on the
     * result.
     */
    private static File recoverable(final File file) {
        return file.isFile() ? file : new File(file + ".bak");
    }

    /**
     * With no slots index, the fixed file save-v1.json in the folder is read.
     */
    public static Set selected(final File root) {
        try {
            final File folder = root.getCanonicalFile();
            String path = "save-v1.json";
            final File slots = recoverable(new File(folder, "slots-v1.json"));
            if (slots.isFile()) {
                final JSONObject index;
                try (final InputStream input = new FileInputStream(slots)) {
                    index = OfflineLiveEvents.object(OfflineContentIndex.read(input, 1048576));
                }
                // A "pending" selection takes precedence over the top-level one.
                final JSONObject source = index.optJSONObject("pending");
                final JSONObject selected = source == null ? index : source;
                final int active = selected.getInt("active");
                final JSONArray items = selected.getJSONArray("slots");
                // For example, active 2 needs at least two slots, and items[1] must have id 2 and
                // a non-null file.
                if (active < 1 || active > 4 || active > items.length()) {
                    throw new IOException("Invalid selected save");
                }
                final JSONObject slot = items.getJSONObject(active - 1);
                if (slot.getInt("id") != active || slot.isNull("file")) {
                    throw new IOException("Missing selected save");
                }
                path = slot.getString("file");
            }
            // Only the default name or a slot path with a 36-character hex-and-dash folder is
            // allowed, so other relative paths are rejected before any file access.
            if (!path.equals("save-v1.json")
                    && !path.matches("slots/slot-[1234]/[a-f0-9-]{36}/save-v1\\.json")) {
                throw new IOException("Invalid save path");
            }
            // Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
            // components, so a sibling folder whose name merely begins with the same text does not
            // pass.
            final File file = recoverable(new File(folder, path)).getCanonicalFile();
            if (!file.toPath().startsWith(folder.toPath())) {
                throw new IOException("Save path escapes folder");
            }
            // A missing save and a missing backup give an empty set, not an error.
            if (!file.isFile()) {
                return Collections.emptySet();
            }
            // 268435456 bytes is 256 × 1024 × 1024, which is 256 MiB.
            if (file.length() > 268435456L) {
                throw new IOException("Save exceeds startup scan limit");
            }
            return read(new FileInputStream(file));
        } catch (final IOException | org.json.JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * key is the nearest enclosing object member name, or "" at the top, which is not in FIELDS.
     * Booleans and nulls are skipped.
     */
    private static void value(final JsonReader reader, final String key, final int depth, final Set result) {
        try {
            // Each object or array level adds one, so nesting deeper than 256 levels is refused
            // before the stack can grow further.
            if (depth > 256) {
                throw new IOException("Save nesting exceeds limit");
            }
            final JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    value(reader, reader.nextName(), depth + 1, result);
                }
                reader.endObject();
                return;
            }
            if (token == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext()) {
                    value(reader, key, depth + 1, result);
                }
                reader.endArray();
                return;
            }
            if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                // nextString returns numbers in their literal text, so decimals and exponents fail
                // parseLong in add and are dropped.
                final String text = reader.nextString();
                if (FIELDS.contains(key)) {
                    add(result, text);
                }
                return;
            }
            reader.skipValue();
        } catch (final IOException e) {
            throw rethrow(e);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged. Callers write "throw rethrow(e)" only to satisfy the compiler, and the method
        // never returns.
        throw (T) thrown;
    }
}
