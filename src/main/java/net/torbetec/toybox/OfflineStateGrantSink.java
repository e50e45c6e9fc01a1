/*
 * Implements OfflineLiveEvents.Grants by passing each event's grants to
 * OfflineLiveEventCatalog.grant, together with the candidate and rewards objects fixed at
 * construction.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONObject;

class OfflineStateGrantSink implements OfflineLiveEvents.Grants {
    final OfflineState owner;
    private final JSONObject candidate;
    private final JSONObject rewards;
    OfflineStateGrantSink(OfflineState owner, JSONObject candidate, JSONObject rewards) {
        this.owner = owner;
        this.candidate = candidate;
        this.rewards = rewards;
    }
    public void grant(String eventKey, JSONArray grants) throws java.io.IOException, org.json.JSONException {
        OfflineLiveEventCatalog.grant(candidate, eventKey, grants, rewards);
    }
}
