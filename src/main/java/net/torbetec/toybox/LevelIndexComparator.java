/*
 * Orders JSON rows by ascending "index" only; rows whose index is equal, or missing and so read as
 * zero, compare as equal.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

class LevelIndexComparator implements Comparator<JSONObject> {
    final OfflineWarRuntime runtime;
    LevelIndexComparator(OfflineWarRuntime r){runtime=r;}
    @Override public int compare(JSONObject a, JSONObject b) {
        return Integer.compare(a.optInt("index"), b.optInt("index"));
    }
}
