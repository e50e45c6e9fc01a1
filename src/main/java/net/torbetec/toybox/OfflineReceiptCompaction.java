/*
 * Shrinks the "forge" section of a save JSON object by replacing bulky claim, code delivery and
 * battle receipt entries with smaller copies. Containers are copied only once something in them
 * changes, and the new forge is put into the save as the last step. A Policy decides which claims
 * stay whole: audit claim keys, pending reward ids, claims with a non-empty deferred array, the
 * newest 128 scout and 32 questSkip claims by "at", and ids tied to the last draw request or the
 * active quest run. policy builds a Policy from a save already in memory. scan builds one by
 * streaming a save file, and also records a SHA-256 of the bytes read and the kinds that
 * presenceRow needs.
 */
package net.torbetec.toybox;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineReceiptCompaction {
    /**
     * Claim kinds whose compacted form is only {"sourceKind": kind}; compact drops every other
     * field for them, and presenceRow hands out one shared row per kind.
     */
    static final Set<String> SIMPLE = new HashSet<>(Arrays.asList(
            "questCharacterExp", "questHpRecovery", "questPlayerExp",
            "questShia", "nativeBattleRewards", "questCounter",
            "characterDuplicate", "rewardDelivery"));

    /**
     * Same as the two-argument form with preMigrated false, so the claims map is compacted too.
     */
    static void apply(JSONObject save) {
        apply(save, false);
    }

    /**
     * When preMigrated is true the claims map is left alone, but codeDeliveries and battle
     * receipts are still compacted. The summon history is kept: it is capped at 300 entries.
     */
    static void apply(JSONObject save, boolean preMigrated) {
        try {
            JSONObject forge = save.optJSONObject("forge");
            if (forge == null) return;
            JSONObject claims = preMigrated ? null
                    : OfflineClaimLedger.inspect(forge, "claims");
            // A Policy is built only when claims will be compacted, so preMigrated saves a second
            // pass over the save.
            Policy policy = claims == null ? null : policy(save);
            JSONObject newClaims = null;
            if (claims != null) {
                for (Iterator<String> ids = claims.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    JSONObject old = OfflineClaimLedger.inspect(claims, id);
                    if (old == null) continue;
                    JSONObject compact = compact(id, old, policy);
                    // compact returns the same instance when nothing changes, so this identity
                    // check copies the claims map only once the first claim actually shrinks.
                    if (compact == old) continue;
                    if (newClaims == null) newClaims = shallow(claims);
                    newClaims.put(id, compact);
                }
            }
            // Forge is copied at most once; the code delivery and battle steps below reuse this
            // copy if it exists.
            JSONObject newForge = newClaims == null ? null : shallow(forge);
            if (newForge != null) newForge.put("claims", newClaims);
            JSONObject deliveries = OfflineClaimLedger.inspect(forge, "codeDeliveries");
            JSONObject newDeliveries = null;
            if (deliveries != null) {
                for (Iterator<String> ids = deliveries.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    JSONObject old = deliveries.optJSONObject(id);
                    // An entry that already holds only "at" is left alone; any other becomes
                    // {"at": value}, and a missing "at" becomes 0 through optLong.
                    if (old == null || (old.length() == 1 && old.has("at"))) continue;
                    if (newDeliveries == null) newDeliveries = shallow(deliveries);
                    newDeliveries.put(id, new JSONObject().put("at", old.optLong("at")));
                }
            }
            if (newDeliveries != null) {
                if (newForge == null) newForge = shallow(forge);
                newForge.put("codeDeliveries", newDeliveries);
            }
            JSONObject wouBattles = OfflineClaimLedger.inspect(forge, "wouBattles");
            JSONObject receipts = wouBattles == null ? null : wouBattles.optJSONObject("receipts");
            // Empty when there is no active object or it has no "attempt", so no receipt id is
            // treated as active.
            String active = wouBattles == null || wouBattles.optJSONObject("active") == null ? ""
                    : wouBattles.getJSONObject("active").optString("attempt");
            JSONObject compactReceipts = null;
            if (receipts != null) {
                for (Iterator<String> ids = receipts.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    // getJSONObject throws if a receipt is not an object, and the catch below
                    // rethrows that.
                    JSONObject old = receipts.getJSONObject(id);
                    // The active attempt keeps its party and encounter, and receipts with neither
                    // are already compact.
                    if (id.equals(active) || (!old.has("party") && !old.has("encounter"))) {
                        continue;
                    }
                    if (compactReceipts == null) compactReceipts = shallow(receipts);
                    JSONObject compact = shallow(old);
                    compact.remove("party");
                    compact.remove("encounter");
                    compactReceipts.put(id, compact);
                }
            }
            if (compactReceipts != null) {
                if (newForge == null) newForge = shallow(forge);
                // The original wouBattles is not written to; its copy takes the new receipts map.
                JSONObject compactBattles = shallow(wouBattles);
                compactBattles.put("receipts", compactReceipts);
                newForge.put("wouBattles", compactBattles);
            }
            // save is written only here, so a JSONException part way through leaves save's forge
            // reference as it was.
            if (newForge != null) save.put("forge", newForge);
        } catch (JSONException e) {
            // rethrow lets the JSONException leave unchecked, so apply declares no throws clause.
            throw rethrow(e);
        }
    }

    /**
     * Returns old itself when the claim is kept or nothing would change, otherwise a new object,
     * and apply relies on that identity; policy must not be null. For example, a questDrop claim
     * with rolls and rewards loses both, and a scout claim with "result" loses it and gains
     * archivedResult true.
     */
    static JSONObject compact(String id, JSONObject old, Policy policy)
            throws JSONException {
        // && binds tighter than ||, so a claim is kept when it is retained or when its deferred
        // array is non-empty.
        if (policy.retained(id) || old.optJSONArray("deferred") != null
                && old.optJSONArray("deferred").length() > 0) {
            return old;
        }
        String kind = old.optString("sourceKind");
        if (SIMPLE.contains(kind)) {
            // Since kind is in SIMPLE, sourceKind is present, so a one-field object is already
            // exactly {"sourceKind": kind}.
            return old.length() == 1 ? old : new JSONObject().put("sourceKind", kind);
        }
        String[] archive;
        if (kind.equals("scout")) {
            archive = new String[]{"result", "multiRows", "multiGroups",
                    "costs", "rewards", "giftIds"};
        } else if (kind.equals("questSkip")) {
            archive = new String[]{"result", "costs", "rewards", "giftIds"};
        } else if (kind.equals("questDrop")) {
            archive = new String[]{"rolls", "rewards", "giftIds"};
        } else {
            // Any other kind, including "" when sourceKind is absent, is not compacted.
            return old;
        }
        JSONObject out = null;
        for (String name : archive) {
            if (!old.has(name)) continue;
            // The copy is made only when the first archived field is found, so a claim with none
            // of them stays the same instance.
            if (out == null) out = shallow(old);
            out.remove(name);
            if (name.equals("result")) out.put("archivedResult", true);
        }
        return out == null ? old : out;
    }

    /**
     * Builds the same keep set as scan but from a parsed save; it fills neither kinds nor
     * fingerprint, and non-empty deferred arrays are handled by compact instead.
     */
    static Policy policy(JSONObject save) throws JSONException {
        Policy policy = new Policy();
        JSONObject forge = save.optJSONObject("forge");
        if (forge == null) return policy;
        policy.draw = save.optString("offlineLastDrawRequestId");
        policy.active = forge.optString("activeQuestRun");
        JSONArray audit = forge.optJSONArray("audit");
        if (audit != null) {
            for (int i = 0; i < audit.length(); i++) {
                // getJSONObject throws if an audit element is not an object; an element without
                // claimKey adds "".
                policy.keep.add(audit.getJSONObject(i).optString("claimKey"));
            }
        }
        JSONObject pending = OfflineClaimLedger.inspect(forge, "pendingRewards");
        if (pending != null) {
            for (Iterator<String> ids = pending.keys(); ids.hasNext(); ) {
                policy.keep.add(ids.next());
            }
        }
        JSONObject claims = OfflineClaimLedger.inspect(forge, "claims");
        if (claims != null) {
            for (Iterator<String> ids = claims.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject old = OfflineClaimLedger.inspect(claims, id);
                if (old != null) {
                    policy.consider(id, old.optLong("at"), old.optString("sourceKind"));
                }
            }
        }
        // finish must run after every consider call, because the scout and skip heaps only hold
        // their final newest entries once every claim has been seen.
        policy.finish();
        return policy;
    }

    /**
     * Streams the save file with JsonReader instead of parsing it into a JSONObject, and reads
     * only the top-level draw id and the forge fields that decide retention.
     */
    static Policy scan(File in) {
        try {
            Policy policy = new Policy();
            // The digest is updated as bytes pass through the DigestInputStream; the reader buffer
            // is 64 << 10 = 65536 chars.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (JsonReader r = new JsonReader(new BufferedReader(new InputStreamReader(
                    new DigestInputStream(new FileInputStream(in), digest), "UTF-8"),
                    64 << 10))) {
                r.beginObject();
                while (r.hasNext()) {
                    String field = r.nextName();
                    if (field.equals("offlineLastDrawRequestId")) {
                        policy.draw = r.nextString();
                    } else if (!field.equals("forge")) {
                        r.skipValue();
                    } else {
                        r.beginObject();
                        while (r.hasNext()) {
                            String forgeField = r.nextName();
                            if (forgeField.equals("claims")) {
                                // One set is reused for every claim and cleared before each one.
                                Set<String> seen = new HashSet<>();
                                r.beginObject();
                                while (r.hasNext()) {
                                    String id = r.nextName();
                                    long at = 0;
                                    String kind = "";
                                    seen.clear();
                                    r.beginObject();
                                    while (r.hasNext()) {
                                        String claimField = r.nextName();
                                        // A field repeated within a single claim makes the scan
                                        // fail with IOException.
                                        if (!seen.add(claimField)) throw new IOException("Duplicate receipt field");
                                        if (claimField.equals("at")) at = r.nextLong();
                                        else if (claimField.equals("sourceKind")) kind = r.nextString();
                                        else if (claimField.equals("deferred")) {
                                            r.beginArray();
                                            // A non-empty deferred array marks the claim kept, the
                                            // same test that compact applies in memory.
                                            if (r.hasNext()) policy.keep.add(id);
                                            while (r.hasNext()) r.skipValue();
                                            r.endArray();
                                        } else r.skipValue();
                                    }
                                    r.endObject();
                                    policy.consider(id, at, kind);
                                    // kinds is filled only for SIMPLE, scout and questSkip claims;
                                    // intern lets the many ids of one kind share a single string.
                                    if (SIMPLE.contains(kind) || kind.equals("scout")
                                            || kind.equals("questSkip")) {
                                        policy.kinds.put(id, kind.intern());
                                    }
                                }
                                r.endObject();
                            } else if (forgeField.equals("audit")) {
                                // The whole audit value is read at once, and the cast fails unless
                                // it is an array.
                                JSONArray audit = (JSONArray) OfflineJsonIO.readValue(r);
                                for (int i = 0; i < audit.length(); i++) {
                                    policy.keep.add(audit.getJSONObject(i).optString("claimKey"));
                                }
                            } else if (forgeField.equals("pendingRewards")) {
                                r.beginObject();
                                while (r.hasNext()) {
                                    policy.keep.add(r.nextName());
                                    r.skipValue();
                                }
                                r.endObject();
                            } else if (forgeField.equals("activeQuestRun")) {
                                policy.active = r.nextString();
                            } else r.skipValue();
                        }
                        r.endObject();
                    }
                }
                r.endObject();
                // Anything after the top-level object makes the scan fail.
                if (r.peek() != JsonToken.END_DOCUMENT) throw new IOException("Invalid save document");
            }
            // The digest is taken after try-with-resources has closed the reader, once the stream
            // has been read to the end.
            policy.fingerprint = digest.digest();
            policy.finish();
            return policy;
        } catch (Exception e) {
            // Every exception, including IOException and NoSuchAlgorithmException, is rethrown
            // unchecked.
            throw rethrow(e);
        }
    }

    /**
     * Top-level copy only: nested objects and arrays are shared with the source. An
     * OfflineClaimLedger is copied through its own fork.
     */
    private static JSONObject shallow(JSONObject source) throws JSONException {
        if (source instanceof OfflineClaimLedger) {
            return ((OfflineClaimLedger) source).fork();
        }
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            copy.put(key, source.get(key));
        }
        return copy;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged; the return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    /**
     * Orders by "at" and then by key, so the head of a PriorityQueue is the oldest claim, and ties
     * are settled the same way every time.
     */
    static final class Entry implements Comparable<Entry> {
        final String key;
        final long at;

        Entry(String key, long at) {
            this.key = key;
            this.at = at;
        }

        @Override
        public int compareTo(Entry other) {
            int out = Long.compare(at, other.at);
            return out == 0 ? key.compareTo(other.key) : out;
        }
    }

    /**
     * Holds retention inputs gathered by policy or scan; keep is the final set of ids that compact
     * must leave whole.
     */
    static final class Policy {
        final Set<String> keep = new HashSet<>();
        final Map<String, String> kinds = new HashMap<>();
        /**
         * Caches one row per SIMPLE kind for presenceRow.
         */
        private final Map<String, JSONObject> presenceRows = new HashMap<>();
        final PriorityQueue<Entry> scouts = new PriorityQueue<>();
        final PriorityQueue<Entry> skips = new PriorityQueue<>();
        String draw = "";
        String active = "";
        byte[] fingerprint;

        void consider(String id, long at, String kind) {
            PriorityQueue<Entry> selected = null;
            if (kind.equals("scout")) selected = scouts;
            else if (kind.equals("questSkip")) selected = skips;
            if (selected == null) return;
            selected.add(new Entry(id, at));
            // After adding, a heap over its cap (128 scouts, 32 questSkips) loses its smallest
            // entry. For example, with 128 scouts whose oldest has at=3, adding one with at=5
            // drops the at=3 entry, but adding one with at=1 drops the new one itself.
            if (selected.size() > (selected == scouts ? 128 : 32)) selected.poll();
        }

        void finish() {
            // The heaps are iterated, not drained, so the order of keys does not matter here.
            for (Entry e : scouts) keep.add(e.key);
            for (Entry e : skips) keep.add(e.key);
        }

        /**
         * Returns null for ids that have no recorded SIMPLE kind or that are retained. Every id of
         * one kind gets the same JSONObject instance, so changing it would change every use.
         */
        JSONObject presenceRow(String id) throws JSONException {
            String kind = kinds.get(id);
            if (!SIMPLE.contains(kind) || retained(id)) return null;
            JSONObject row = presenceRows.get(kind);
            if (row == null) {
                row = new JSONObject().put("sourceKind", kind);
                presenceRows.put(kind, row);
            }
            return row;
        }

        /**
         * With draw "abc", the ids "scout:abc" and "scout:abc:2" are retained but "scout:abcd" is
         * not. Any id that contains the active run string anywhere is retained.
         */
        boolean retained(String id) {
            return keep.contains(id)
                    || !draw.isEmpty() && (id.equals("scout:" + draw)
                    || id.startsWith("scout:" + draw + ":"))
                    || !active.isEmpty() && id.contains(active);
        }
    }
}
