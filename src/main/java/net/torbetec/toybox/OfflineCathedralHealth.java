/*
 * Keeps a per-run snapshot of the vitals of tower quest participants on the active quest
 * definition. begin checks every participant, charges dispatches and stores the starting pc and
 * party-slot vitals under one key. observe then copies later hp/mp updates into pcTowerStatus and
 * may charge a dispatch that begin could not. finish writes the stored starting values back and
 * closes the snapshot. observe and finish act only while current finds an unfinished snapshot
 * matching the save's run, quest, event and tower level, so both must follow begin.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Tracks participant vitals during a Forge Cathedral tower quest: records the starting values when the
// quest begins, mirrors observed values into pcTowerStatus, and writes the recorded values back when
// the run finishes.
public final class OfflineCathedralHealth {
    private static final String KEY = "forgeCathedralHealth";

    // Records each participant's vitals and dispatch count on the active quest definition.
    // Does nothing unless a tower-event quest was accepted; throws IOException for missing or
    // invalid participant rows.
    public static void begin(JSONObject save, JSONObject accepted, String run)
            throws IOException, JSONException {
        // optLong yields 0 when towerEventQuestId is absent, so such quests leave the save
        // untouched and store no snapshot.
        if (accepted == null || accepted.optLong("towerEventQuestId") == 0)
            return;
        JSONObject t = save.getJSONObject("tables");
        JSONObject active = save.getJSONObject("activeQuestDefinition");
        JSONArray party = save.getJSONArray("offlineQuestParticipants");
        JSONArray pcs = new JSONArray();
        JSONObject maxHp = accepted.optJSONObject("nativeMaxHp");
        JSONObject maxMp = accepted.optJSONObject("nativeMaxMp");
        for (int i = 0; i < party.length(); i++) {
            long id = party.getLong(i);
            String slot = Long.toString(id);
            // Each participant needs both its pc row and its pcTowerStatus row; one missing id
            // aborts begin with IOException before any snapshot is stored.
            JSONObject pc = OfflineEconomy.find(t.getJSONArray("pc"), "pcId", id);
            JSONObject status =
                    OfflineEconomy.find(t.getJSONArray("pcTowerStatus"), "pcId", id);
            if (pc == null || status == null)
                throw new IOException("Missing Cathedral participant");
            int before = status.getInt("dispatchedCount");
            // Rejecting MAX_VALUE keeps the later ++before and observe's dispatchBefore + 1 from
            // overflowing int.
            if (before < 0 || before == Integer.MAX_VALUE)
                throw new IOException("Invalid Cathedral dispatch count");
            // These hp and mp values are the pc row's current vitals, checked by vital; finish
            // restores exactly these.
            JSONObject entry = new JSONObject().put("pcId", id).put("hp", vital(pc, "hp"))
                    .put("mp", vital(pc, "mp")).put("dispatchBefore", before);
            // A participant dispatched before keeps its run vitals; otherwise valid native maxima
            // reset them. In both cases the dispatch is counted once here.
            boolean charged = before > 0;
            // Maxima are keyed by the participant id as a string, and optLong gives 0 for a
            // missing entry, which the > 0 test rejects. Example: before 0, nativeMaxHp {"7": 120}
            // and nativeMaxMp {"7": 40} set status hp 120, mp 40, dispatchedCount 1 and dispatched
            // true. If either map is missing, the count stays 0 and dispatched is false, which
            // leaves the charge to observe.
            if (!charged && maxHp != null && maxMp != null &&
                    maxHp.optLong(slot) > 0 && maxHp.optLong(slot) <= Integer.MAX_VALUE &&
                    maxMp.optLong(slot) > 0 && maxMp.optLong(slot) <= Integer.MAX_VALUE) {
                status.put("hp", maxHp.getLong(slot)).put("mp", maxMp.getLong(slot));
                charged = true;
            }
            if (charged)
                status.put("dispatchedCount", ++before);
            entry.put("dispatched", charged);
            pcs.put(entry);
        }
        // Collects every slot in every party that holds a participant, with party id and index so
        // finish can find the same position again; a pc seated in two slots yields two entries.
        JSONArray slots = new JSONArray();
        JSONArray parties = t.getJSONArray("party");
        for (int i = 0; i < parties.length(); i++) {
            JSONObject p = parties.getJSONObject(i);
            JSONArray s = p.getJSONArray("slots");
            for (int j = 0; j < s.length(); j++) {
                JSONObject slot = s.getJSONObject(j);
                if (OfflineEconomy.find(pcs, "pcId", slot.optLong("pcId")) != null)
                    slots.put(new JSONObject().put("partyId", p.getInt("id"))
                            .put("index", j).put("pcId", slot.getLong("pcId"))
                            .put("hp", vital(slot, "hp")).put("mp", vital(slot, "mp")));
            }
        }
        // The snapshot is stored only after every participant and slot has passed. It replaces any
        // earlier snapshot under this key and starts unfinished.
        active.put(KEY, new JSONObject().put("run", run).put("eventId", accepted.getLong("eventId"))
                .put("towerLevel", accepted.getInt("towerLevel"))
                .put("questId", accepted.getLong("questId")).put("pcs", pcs)
                .put("slots", slots).put("finished", false));
    }

    /**
     * Returns null when there is no snapshot or it is finished; a snapshot whose run, quest, event
     * or tower level disagrees with the save throws instead of being skipped.
     */
    private static JSONObject current(JSONObject save) throws IOException, JSONException {
        JSONObject active = save.optJSONObject("activeQuestDefinition");
        JSONObject health = active == null ? null : active.optJSONObject(KEY);
        if (health == null || health.optBoolean("finished"))
            return null;
        // Only the first row of each status table is compared, and an empty table makes
        // getJSONObject(0) throw JSONException.
        JSONObject q = save.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
        JSONObject e = save.getJSONObject("tables").getJSONArray("towerEventStatus").getJSONObject(0);
        if (!health.getString("run")
                .equals(save.getJSONObject("forge").optString("activeQuestRun")) ||
                health.getLong("questId") != q.optLong("questId") ||
                health.getLong("eventId") != q.optLong("eventId") ||
                health.getLong("eventId") != e.optLong("eventId") ||
                health.getInt("towerLevel") != e.optInt("towerLevel"))
            throw new IOException("Cathedral health run mismatch");
        return health;
    }

    // Writes the recorded vitals back to the pc rows and the matching party slots, then marks the
    // run finished. Throws IOException when the recorded run no longer matches the save.
    public static void finish(JSONObject save) throws IOException, JSONException {
        JSONObject h = current(save);
        if (h == null)
            return;
        JSONObject t = save.getJSONObject("tables");
        JSONArray pcs = h.getJSONArray("pcs");
        for (int i = 0; i < pcs.length(); i++) {
            JSONObject snapshot = pcs.getJSONObject(i);
            JSONObject pc = OfflineEconomy.find(
                    t.getJSONArray("pc"), "pcId", snapshot.getLong("pcId"));
            if (pc != null)
                pc.put("hp", snapshot.getLong("hp")).put("mp", snapshot.getLong("mp"));
        }
        JSONArray slots = h.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            JSONObject party = OfflineEconomy.find(
                    t.getJSONArray("party"), "id", slot.getLong("partyId"));
            // A slot is restored only if its party still exists, the index is still in range and
            // the same pcId still sits there, so reassigned or shortened slot lists keep their
            // live values.
            if (party == null)
                continue;
            JSONArray live = party.getJSONArray("slots");
            int index = slot.getInt("index");
            if (index >= live.length())
                continue;
            JSONObject current = live.getJSONObject(index);
            if (current.optLong("pcId") != slot.getLong("pcId"))
                continue;
            current.put("hp", slot.getLong("hp")).put("mp", slot.getLong("mp"));
        }
        // Once this is set, current returns null, so a repeated finish or a later observe does
        // nothing until begin writes a new snapshot.
        h.put("finished", true);
        OfflineBetaLogStore.event("cathedralHealthCommitted", new JSONObject()
                .put("eventId", h.getLong("eventId")).put("questId", h.getLong("questId"))
                .put("participants", pcs.length()));
    }

    // Mirrors hp/mp values present in the source's pc rows into pcTowerStatus. An absent value is
    // left unchanged. Once both vitals of a not yet dispatched participant were seen, its dispatch
    // is counted.
    public static void observe(JSONObject save, JSONObject source) throws IOException, JSONException {
        JSONObject h = current(save);
        JSONArray pcs = source.optJSONArray("pc");
        if (h == null || pcs == null)
            return;
        for (int i = 0; i < pcs.length(); i++) {
            JSONObject update = pcs.getJSONObject(i);
            JSONObject snapshot = OfflineEconomy.find(h.getJSONArray("pcs"), "pcId",
                    update.optLong("pcId"));
            if (snapshot == null)
                continue;
            JSONObject status = OfflineEconomy.find(save.getJSONObject("tables")
                    .getJSONArray("pcTowerStatus"), "pcId", snapshot.getLong("pcId"));
            if (status == null)
                throw new IOException("Missing Cathedral run health");
            for (String key : new String[] { "hp", "mp" })
                if (update.has(key)) {
                    status.put(key, vital(update, key));
                    // The seenhp and seenmp flags live on the snapshot, so hp seen in one call and
                    // mp seen in a later one still complete the pair.
                    snapshot.put("seen" + key, true);
                }
            if (!snapshot.getBoolean("dispatched")
                    && snapshot.optBoolean("seenhp") && snapshot.optBoolean("seenmp")) {
                // Assigning dispatchBefore + 1 rather than incrementing, together with the
                // dispatched flag, charges at most one dispatch per participant per run. Example:
                // dispatchBefore 0, hp seen earlier and mp now gives dispatchedCount 1.
                status.put("dispatchedCount", snapshot.getInt("dispatchBefore") + 1);
                snapshot.put("dispatched", true);
            }
        }
    }

    // Returns the distinct positive pc ids of a party in slot order; empty when the party is missing.
    public static JSONArray party(JSONObject save, int id) throws JSONException {
        JSONArray result = new JSONArray();
        HashSet<Long> seen = new HashSet<Long>();
        JSONObject party = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("party"), "id", id);
        if (party == null)
            return result;
        JSONArray slots = party.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) {
            long pc = slots.getJSONObject(i).optLong("pcId");
            // HashSet.add returns false for repeats, and optLong gives 0 for a missing id, so slot
            // pcIds 5, 0, 5, 9 yield [5, 9].
            if (pc > 0 && seen.add(pc))
                result.put(pc);
        }
        return result;
    }

    private static long vital(JSONObject source, String key)
            throws IOException, JSONException {
        // getLong throws JSONException for an absent or non-numeric key; the range check keeps
        // every vital within 0 to Integer.MAX_VALUE.
        long value = source.getLong(key);
        if (value < 0 || value > Integer.MAX_VALUE)
            throw new IOException("Invalid Cathedral vital");
        return value;
    }
}
