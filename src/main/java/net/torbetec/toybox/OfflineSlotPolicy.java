/*
 * Classifies save slots and the JSON saves in them, rewrites save data when it moves between
 * slots, and compares JSON trees by structure. Slots 1 and 2 hold "run" saves, slot 3 "open" and
 * slot 4 "unbound". identity stamps a save with its slot's type and default name, and
 * remapCodeReceipts rewrites slot-numbered "code:" strings and keys under "forge".
 * repairUnboundFeatures sets three system flags on unbound saves. All methods are static, edit the
 * passed objects in place and keep no state between calls.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSlotPolicy {
    /**
     * System flag ids that repairUnboundFeatures forces to flagValue 1 on unbound saves.
     */
    private static final long[] UNBOUND_FLAGS = {91210004L, 91210020L, 91210024L};

    public static String destinationType(int slot) throws IOException {
        if (slot < 1 || slot > 4) throw new IOException("Unknown slot");
        if (slot <= 2) return "run";
        return slot == 3 ? "open" : "unbound";
    }

    public static String type(JSONObject save) {
        try {
            JSONObject forge = save.getJSONObject("forge");
            // An explicit slotType wins; otherwise a slotKind of "sandbox" means unbound, and
            // anything else, including a missing slotKind, means run.
            String type = forge.optString("slotType", forge.optString("slotKind").equals("sandbox") ? "unbound" : "run");
            if (!type.equals("run") && !type.equals("open") && !type.equals("unbound")) throw new IOException("Unknown save type");
            return type;
        } catch (Throwable error) {
            // Any failure, such as the IOException for an unknown type, escapes unwrapped even
            // though this method declares no checked exceptions.
            throw sneakyThrow(error);
        }
    }

    public static boolean unbound(JSONObject save) {
        return type(save).equals("unbound");
    }

    public static boolean archive(JSONObject save) {
        return !type(save).equals("run");
    }

    public static String defaultName(int slot) throws IOException {
        if (slot <= 2) return "Save " + slot;
        // The slot <= 2 test comes first, so slot 0 yields "Save 0", while slots above 4 reach
        // destinationType and throw.
        return slot == 3 ? "Open Forge" : slot == 4 ? "Forge Unbound" : destinationType(slot);
    }

    public static String name(String value, int slot) throws IOException {
        // Strips control, format and line or paragraph separator characters before trimming, so a
        // name made only of these falls back to the default.
        String name = value.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}]", "").trim();
        if (name.isEmpty()) return defaultName(slot);
        // Counts code points, so a surrogate-pair character counts once; exactly 20 is allowed.
        if (name.codePointCount(0, name.length()) > 20)
            throw new IOException("Use at most 20 characters for the save name");
        return name;
    }

    public static void identity(JSONObject save, int slot) throws IOException, JSONException {
        String type = destinationType(slot);
        JSONObject forge = save.getJSONObject("forge");
        forge.put("slotType", type);
        // The type is always overwritten, but an existing slotName is kept.
        if (!forge.has("slotName")) forge.put("slotName", defaultName(slot));
    }

    public static void remapCodeReceipts(JSONObject save, int oldSlot, int newSlot) throws JSONException {
        remap(save.getJSONObject("forge"), oldSlot, newSlot);
    }

    static void remap(Object node, int oldSlot, int newSlot) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            // Keys are copied first because the loop removes and re-adds entries.
            for (Iterator<String> it = object.keys(); it.hasNext();) keys.add(it.next());
            for (String key : keys) {
                Object child = object.get(key);
                if (child instanceof String) child = remapKey((String) child, oldSlot, newSlot);
                else remap(child, oldSlot, newSlot);
                String renamed = remapKey(key, oldSlot, newSlot);
                if (!renamed.equals(key)) object.remove(key);
                // Unchanged keys are put back too, so a remapped string value replaces the old
                // one; nested containers were already changed in place.
                object.put(renamed, child);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i += 1) {
                Object child = array.get(i);
                if (child instanceof String) array.put(i, remapKey((String) child, oldSlot, newSlot));
                else remap(child, oldSlot, newSlot);
            }
        }
    }

    // Replaces the slot number that ends a "code:" key, optionally followed by a ":direct:" suffix.
    static String remapKey(String key, int oldSlot, int newSlot) {
        // With oldSlot 1 and newSlot 3, "code:a:1" becomes "code:a:3" and "code:a:1:direct:x"
        // becomes "code:a:3:direct:x", but "code:a:12" stays, since the lookahead needs the end or
        // ":direct:" after the number.
        return key.replaceFirst("^(code:.*):" + oldSlot + "(?=(:direct:.*)?$)", "$1:" + newSlot);
    }

    public static JSONArray repairUnboundFeatures(JSONObject save) throws JSONException {
        JSONArray featureIds = new JSONArray();
        // Saves that are not unbound return an empty array and are left untouched.
        if (!unbound(save)) return featureIds;
        JSONObject tables = save.getJSONObject("tables");
        JSONArray flags = tables.getJSONArray("systemFlag");
        long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        for (long id : UNBOUND_FLAGS) {
            JSONObject found = null;
            for (int j = 0; j < flags.length(); j += 1) {
                JSONObject flag = flags.getJSONObject(j);
                // Only the first row with a matching id is considered.
                if (flag.getLong("systemFlagId") == id) {
                    found = flag;
                    break;
                }
            }
            // Missing rows are appended with the first info row's userId; existing rows whose
            // value is not 1 (optInt gives 0 when absent) are set to 1. Each changed id is
            // reported once.
            if (found == null) {
                flags.put(new JSONObject().put("userId", userId).put("systemFlagId", id).put("flagValue", 1));
                featureIds.put(id);
            } else if (found.optInt("flagValue") != 1) {
                found.put("flagValue", 1);
                featureIds.put(id);
            }
        }
        return featureIds;
    }

    /**
     * Objects match by key set and values regardless of key order, arrays element by element in
     * order; other values use equals, so Integer 1 and Long 1 differ.
     */
    public static boolean same(Object left, Object right) throws JSONException {
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject one = (JSONObject) left;
            JSONObject two = (JSONObject) right;
            if (one.length() != two.length()) return false;
            for (Iterator<String> it = one.keys(); it.hasNext();) {
                String key = it.next();
                if (!two.has(key) || !same(one.get(key), two.get(key))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray one = (JSONArray) left;
            JSONArray two = (JSONArray) right;
            if (one.length() != two.length()) return false;
            for (int i = 0; i < one.length(); i += 1)
                if (!same(one.get(i), two.get(i))) return false;
            return true;
        }
        return left == null ? right == null : left.equals(right);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and never checked; the RuntimeException return type lets callers
        // write "throw sneakyThrow(e)" to satisfy the compiler.
        throw (T) thrown;
    }
}
