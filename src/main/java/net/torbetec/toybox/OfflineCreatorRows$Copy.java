/*
 * Holds one clone's root slot, schema, donor table, edits with the forced identity, table offset,
 * and written field offsets.
 */
package net.torbetec.toybox;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class OfflineCreatorRows$Copy
{
    int at;
    JSONObject changes;
    final Map<Integer, Integer> fields = new TreeMap<>();
    int root;
    JSONObject schema;
    OfflineCreatorRows$Table source;
}
