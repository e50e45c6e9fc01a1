package net.torbetec.toybox;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class OfflineScoutRows$Copy {
    /**
     * r is the root field whose vector lists this copy; at is its object position; fields maps
     * index to position in the new buffer.
     */
    int r;
    int at;
    JSONObject schema;
    JSONObject values;
    OfflineScoutRows$Table source;
    final Map<Integer, Integer> fields = new TreeMap<>();
}
