package net.torbetec.toybox;

import org.json.JSONObject;

/**
 * size is the character count charged against the bank's budget.
 */
final class OfflineCatalogCache$Bank$Entry {
    final JSONObject value;
    final int size;

    OfflineCatalogCache$Bank$Entry(JSONObject value, int size) {
        this.value = value;
        this.size = size;
    }
}
