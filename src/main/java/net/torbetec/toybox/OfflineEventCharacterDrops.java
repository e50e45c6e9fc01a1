/*
 * Computes per-item character bonus rewards for an offline event quest from a catalog of bonus
 * rows keyed by event id. calculate sums the quest's type 1 base rewards per item and applies each
 * regular row whose character took part and whose item was among those rewards. It returns only
 * the bonus amounts, as itemId/amount entries, and appendRewards turns such entries into type 1
 * reward objects. seasonRatio reads only the bonusType 10 rows that calculate skips and folds them
 * into one ratio in ten-thousandths. When the catalog, the event's rows or the participant list is
 * absent, calculate returns an empty array and seasonRatio returns 10000.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEventCharacterDrops {
    private OfflineEventCharacterDrops() {}

    /**
     * Appends one {type 1, id, amount} object per input entry to rewards in place, reading itemId
     * and amount, the shape that calculate returns.
     */
    static void appendRewards(JSONArray rewards, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            rewards.put(new JSONObject()
                    .put("type", 1)
                    .put("id", item.getLong("itemId"))
                    .put("amount", item.getLong("amount")));
        }
    }

    static JSONArray calculate(
            JSONObject tables,
            JSONObject event,
            JSONArray baseRewards,
            JSONObject catalog
    ) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        JSONObject drops = catalog.optJSONObject("eventCharacterDrops");
        if (drops == null) {
            return result;
        }
        // Schemas 1 and 2 are handled alike and any other value throws, while a missing schema
        // throws JSONException from getInt.
        int schema = drops.getInt("schema");
        if (schema != 1 && schema != 2) {
            throw new IOException("Unsupported event character bonus catalog");
        }
        JSONArray eventRows = drops.getJSONObject("events")
                .optJSONArray(Long.toString(event.optLong("eventId")));
        JSONArray participantArray = tables.optJSONArray("offlineQuestParticipants");
        if (eventRows == null || participantArray == null) {
            return result;
        }

        // Only positive ids count as participants, so a zero or negative entry never matches a
        // row's pcId.
        Set<Long> participants = new HashSet<>();
        for (int i = 0; i < participantArray.length(); i++) {
            if (participantArray.getLong(i) > 0) {
                participants.add(participantArray.getLong(i));
            }
        }

        // The TreeMap keeps item ids sorted, so the result lists items in ascending id order;
        // percent and flat are only looked up by key.
        Map<Long, Long> base = new TreeMap<>();
        Map<Long, Long> percent = new HashMap<>();
        Map<Long, Long> flat = new HashMap<>();
        for (int i = 0; i < baseRewards.length(); i++) {
            JSONObject reward = baseRewards.getJSONObject(i);
            if (reward.getInt("type") == 1) {
                long itemId = reward.getLong("id");
                long amount = reward.getLong("amount");
                if (amount < 0) {
                    throw new IOException("Negative event base reward");
                }
                // Repeated base entries for one item are summed, and Math.addExact throws
                // ArithmeticException on overflow instead of wrapping.
                base.put(itemId, Math.addExact(base.containsKey(itemId)
                        ? base.get(itemId) : 0L, amount));
            }
        }

        Set<Long> consumed = new HashSet<>();
        for (int i = 0; i < eventRows.length(); i++) {
            JSONObject row = eventRows.getJSONObject(i);
            // A missing bonusType counts as 1, and season rows (10) belong to seasonRatio, so they
            // are skipped before the duplicate check.
            if (row.optInt("bonusType", 1) == 10) {
                continue;
            }
            // Each source row may be applied only once.
            if (!consumed.add(row.getLong("sourceRowId"))) {
                throw new IOException("Duplicate event character bonus row");
            }
            long itemId = row.getLong("itemId");
            // The duplicate check runs before this filter, so a repeated sourceRowId throws even
            // when its character did not take part; rows for items with no base reward or a zero
            // base reward add nothing.
            if (!participants.contains(row.getLong("pcId")) || !base.containsKey(itemId)
                    || base.get(itemId) == 0) {
                continue;
            }
            int addType = row.getInt("addType");
            long value = row.getLong("value");
            if (addType == 1) {
                if (value < 10000) {
                    throw new IOException("Invalid event bonus ratio");
                }
                // A ratio row stores 10000 as no change, so only its excess is summed: values
                // 15000 and 12000 give 7000.
                percent.put(itemId, Math.addExact(percent.containsKey(itemId)
                        ? percent.get(itemId) : 0L, value - 10000));
            } else if (addType == 0) {
                if (value < 0) {
                    throw new IOException("Invalid event flat bonus");
                }
                flat.put(itemId, Math.addExact(flat.containsKey(itemId)
                        ? flat.get(itemId) : 0L, value));
            } else {
                throw new IOException("Unknown event bonus type");
            }
        }

        // The bonus is amount × ratio / 10000 plus flat, without the base itself: base 100, ratio
        // 7000 and flat 3 give 100 × 7000 / 10000 + 3 = 73. Integer division truncates, and an
        // item with no matching rows comes to 0 and is left out.
        for (long itemId : base.keySet()) {
            long amount = base.get(itemId);
            long ratio = percent.containsKey(itemId) ? percent.get(itemId) : 0L;
            amount = Math.addExact(
                    Math.multiplyExact(amount, ratio) / 10000L,
                    flat.containsKey(itemId) ? flat.get(itemId) : 0L);
            if (amount > Integer.MAX_VALUE) {
                // Bonuses beyond the native int range are rejected.
                throw new IOException("Event bonus exceeds native result range");
            }
            if (amount > 0) {
                result.put(new JSONObject().put("itemId", itemId).put("amount", amount));
            }
        }
        return result;
    }

    /**
     * Returns 10000 plus the excess of every bonusType 10 row whose character took part: rows of
     * 12000 and 11000 give 13000. Unlike calculate, it does not check the schema and counts every
     * participant id, not only positive ones.
     */
    static long seasonRatio(
            JSONObject tables,
            JSONObject event,
            JSONObject catalog
    ) throws IOException, JSONException {
        JSONObject drops = catalog.optJSONObject("eventCharacterDrops");
        if (drops == null) {
            return 10000;
        }
        JSONArray eventRows = drops.getJSONObject("events")
                .optJSONArray(Long.toString(event.optLong("eventId")));
        JSONArray participantArray = tables.optJSONArray("offlineQuestParticipants");
        if (eventRows == null || participantArray == null) {
            return 10000;
        }
        Set<Long> participants = new HashSet<>();
        for (int i = 0; i < participantArray.length(); i++) {
            participants.add(participantArray.getLong(i));
        }
        Set<Long> seen = new HashSet<>();
        long ratio = 10000;
        for (int i = 0; i < eventRows.length(); i++) {
            JSONObject row = eventRows.getJSONObject(i);
            if (row.optInt("bonusType", 1) != 10
                    || !participants.contains(row.getLong("pcId"))) {
                continue;
            }
            // A counted season row must be a ratio (addType 1) of at least 10000 and appear only
            // once; otherwise the whole call throws.
            if (!seen.add(row.getLong("sourceRowId")) || row.getInt("addType") != 1
                    || row.getLong("value") < 10000) {
                throw new IOException("Invalid season character bonus");
            }
            ratio = Math.addExact(ratio, row.getLong("value") - 10000L);
        }
        return ratio;
    }
}
