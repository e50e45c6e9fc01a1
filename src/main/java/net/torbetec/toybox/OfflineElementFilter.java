/*
 * Holds the element filter chosen separately for the "banner" and "event" lists and tests
 * character ids against an element catalog set through configure. select validates and stores a
 * choice, selected reads it back, and matches looks for that value in the character's list under
 * the kind's section of the catalog.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineElementFilter {
    /**
     * VALUES pairs by position with LABELS; 0 means no filtering and each other value is a single
     * bit.
     */
    static final int[] VALUES = {
        0, 1, 2, 4, 8, 16, 32, 64
    };
    static final String[] LABELS = {
        "All elements", "Non-elemental", "Fire", "Earth", "Wind",
        "Water", "Light", "Dark"
    };

    private static JSONObject catalog;
    /**
     * These fields are volatile because selected reads them without holding the class lock.
     */
    private static volatile int banner;
    private static volatile int event;

    private OfflineElementFilter() {
    }

    static synchronized void configure(JSONObject elementCatalog) {
        catalog = elementCatalog;
    }

    static synchronized boolean matches(String kind, long characterId)
            throws JSONException {
        int filter = selected(kind);
        JSONObject configured = catalog;
        // With no filter chosen or no catalog configured, every character passes.
        if (filter == 0 || configured == null) return true;
        // getJSONObject throws JSONException if the catalog lacks a section for this kind.
        JSONArray values = configured.getJSONObject(kind)
                .optJSONArray(Long.toString(characterId));
        // While a filter is active, a character absent from the section is excluded.
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (values.getInt(index) == filter) return true;
        }
        return false;
    }

    static synchronized void select(String kind, int value) throws IOException {
        if (!kind.equals("banner") && !kind.equals("event")) {
            throw new IOException("Unknown filter");
        }
        boolean known = false;
        for (int candidate : VALUES) known |= candidate == value;
        if (!known) throw new IOException("Unknown element");
        if (kind.equals("banner")) banner = value;
        else event = value;
    }

    static int selected(String kind) {
        // Any kind other than "banner" reads the event filter.
        return kind.equals("banner") ? banner : event;
    }
}
