/*
 * Orders bots by rankMax ascending, missing treated as 30, so tightest ranges place first.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

final class RankMaxComparator implements Comparator<JSONObject> {
    @Override public int compare(JSONObject a, JSONObject b) { return Integer.compare(a.optInt("rankMax",30),b.optInt("rankMax",30)); }
}
