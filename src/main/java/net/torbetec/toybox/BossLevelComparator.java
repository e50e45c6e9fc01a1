/*
 * Orders boss-level JSON rows by ascending "index", then by ascending "id", so levels with equal
 * index still get a fixed order.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

class BossLevelComparator implements Comparator<JSONObject> {
    final OfflineWarRuntime runtime;
    BossLevelComparator(OfflineWarRuntime r){runtime=r;}
    @Override public int compare(JSONObject a, JSONObject b) {
        int order=Integer.compare(a.optInt("index"), b.optInt("index"));
        return order==0?Long.compare(a.optLong("id"), b.optLong("id")):order;
    }
}
