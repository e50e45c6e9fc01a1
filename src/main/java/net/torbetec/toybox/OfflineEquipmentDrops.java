package net.torbetec.toybox;

import org.json.JSONArray;

/**
 * Equipment drop overrides for Forge drop groups, in the OfflineGrindstoneDrops bucket shape
 * [{bucket, rows[{weight, group}]}]. No equipment override table is compiled in, so every drop
 * group keeps the buckets it already has.
 */
public final class OfflineEquipmentDrops {
    private OfflineEquipmentDrops() {}

    /** Returns the override buckets for the drop group, else fallback (which may be null). */
    static JSONArray buckets(String dropGroup, JSONArray fallback) {
        return fallback;
    }
}
