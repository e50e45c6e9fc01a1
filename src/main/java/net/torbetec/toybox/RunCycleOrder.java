/*
 * Orders run objects by ascending cycle; a missing cycle counts as 0 and sorts with cycle 0.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

class RunCycleOrder implements Comparator<JSONObject> {
    final OfflineWarRuns runs;

    RunCycleOrder(OfflineWarRuns owner) { runs = owner; }
    @Override
    public int compare(JSONObject left, JSONObject right) {
        return Long.compare(left.optLong("cycle"), right.optLong("cycle"));
    }
}
