/*
 * Models AP in a JSON save tree. The row at tables.info[0] stores baseAp and baseApUpdatedAt in
 * seconds. Reads derive regenerated AP at one point per INTERVAL seconds, up to a capacity looked
 * up from the player's rank. spend charges quest costs, and recover turns a recovery item into AP,
 * with a receipt so a retry is not applied twice. nativeRecovery checks an incoming response's
 * claimed AP against how much bread stock it consumed. Writes go through set, which never moves
 * the stored clock backward.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineAp {
    /**
     * Seconds needed to regenerate one AP point.
     */
    static final int INTERVAL = 180;
    static final long SMALL = 251000001, FULL = 251000002;

    /**
     * Recovery caps AP at LIMIT. Regeneration is capped separately at the rank capacity.
     */
    static final int LIMIT = 999;
    /**
     * QUESTS must be sorted ascending, with COSTS parallel to it. Ids in [8100000000000,
     * 8200000000000) that are not found fall back to their donor quest's id.
     */
    static int cost(JSONObject quest) throws IOException, JSONException {
        if (quest == null) throw new IOException("Missing quest AP definition");
        long id = quest.getLong("questLevelId");
        int i = Arrays.binarySearch(OfflineApMaster.QUESTS, id);
        if (i < 0 && id >= 8100000000000L && id < 8200000000000L && quest.has("forgeApDonorQuestLevelId"))
            i = Arrays.binarySearch(OfflineApMaster.QUESTS, quest.getLong("forgeApDonorQuestLevelId"));
        if (i < 0) throw new IOException("Unknown quest AP cost");
        return OfflineApMaster.COSTS[i];
    }
    /**
     * Returns the saved value unchanged if it is already at or above capacity, so AP raised above
     * capacity is kept. Otherwise it adds one point per full INTERVAL. Example: saved 10, max 60,
     * updated 1000, now 1900 gives 10 + 900/180 = 15.
     */
    static long current(JSONObject root, long now) throws IOException, JSONException {
        JSONObject info = info(root);
        long saved = info.getLong("baseAp"), updated = info.getLong("baseApUpdatedAt");
        int max = maximum(root);
        if (saved < 0 || saved > Integer.MAX_VALUE || updated < 0 || now < 0)
            throw new IOException("Invalid saved AP");
        if (saved >= max || now <= updated) return saved;
        long resetBucket = root.getJSONObject("forge").getJSONObject("integrity")
                .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        // Day index whose boundary falls 21600 s past each multiple of 86400. While today's index
        // is at or below the stored bucket, regeneration is frozen. An absent key defaults to
        // Long.MIN_VALUE and never freezes.
        if (Math.floorDiv(now - 21600, 86400) <= resetBucket) return saved;
        return Math.min(max, saved + (now - updated) / INTERVAL);
    }
    static boolean enabled(JSONObject root) throws JSONException {
        return root.getJSONObject("forge").optBoolean("apCosts", true);
    }
    static JSONObject info(JSONObject root) throws JSONException {
        return root.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
    }
    static int maximum(JSONObject root) throws JSONException {
        return OfflineApMaster.CAPACITY[rank(info(root).getLong("totalExp"))];
    }
    // True when any entry puts info together with an AP recovery item.
    static boolean nativeCandidate(JSONObject response) throws JSONException {
        // Entries without an info put are skipped even if they carry recovery items.
        JSONArray entries = response.getJSONArray("table");
        for (int e = 0; e < entries.length(); e++) {
            JSONObject put = entries.getJSONObject(e).getJSONObject("put");
            JSONArray items = put.optJSONArray("item");
            if (put.has("info")) for (int i = 0; items != null && i < items.length(); i++) {
                long id = items.getJSONObject(i).optLong("itemId");
                if (id == SMALL || id == FULL) return true;
            }
        }
        return false;
    }
    // The AP gain is the consumed bread × 50, or × capacity for full bread.
    static boolean nativeRecovery(JSONObject root, JSONObject put, long now) throws
            IOException, JSONException {
        // A response with no item array is not a recovery.
        JSONArray infos = put.optJSONArray("info"), items = put.optJSONArray("item");
        if (items == null) return false;
        long gain = 0;
        HashSet<Long> consumed = new HashSet<>();
        JSONObject currentInfo = info(root);
        long userId = currentInfo.getLong("userId");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long id = item.getLong("itemId");
            if (id != SMALL && id != FULL) continue;
            // Each recovery item may appear at most once and must belong to the current user. A
            // missing userId counts as the current user.
            if (!consumed.add(id) || item.optLong("userId", userId) != userId) throw new
                    IOException("Invalid AP item owner");
            // amount is the new stock, so remaining is really the count consumed. A negative value
            // means stock rose, which is rejected.
            long amount = item.getLong("amount"), remaining = stock(root, id) - amount;
            if (amount < 0 || remaining < 0) throw new IOException("Invalid AP item consumption");
            // Exact arithmetic throws ArithmeticException on overflow instead of wrapping.
            gain = Math.addExact(gain, Math.multiplyExact(remaining,
                    (long) (id == SMALL ? 50 : maximum(root))));
        }
        if (gain == 0) return false;
        if (infos == null || infos.length() != 1) throw new IOException(
                "AP bread and recovery must be in the same transaction");
        if (!enabled(root) || OfflineState.questInProgress(root)) throw new IOException(
                "AP recovery is unavailable during this battle");
        JSONObject updated = infos.getJSONObject(0);
        long clock = updated.getLong("baseApUpdatedAt");
        // The claimed clock must not precede the stored clock and must lie within 300 s of now.
        if (updated.optLong("userId", userId) != userId || clock < currentInfo.getLong("baseApUpdatedAt") ||
                clock > now + 300 || clock < now - 300) throw
                new IOException("Invalid AP recovery clock");
        // Example: current 20 plus two SMALL consumed (100) gives 120, and the claimed baseAp must
        // be exactly 120. A result clamped at LIMIT that adds nothing is rejected.
        long expected = Math.min(LIMIT, Math.addExact(current(root, clock), gain));
        if (updated.getLong("baseAp") != expected || expected <= current(root, clock))
            throw new IOException("AP recovery does not match the bread used");
        set(root, expected, now);
        return true;
    }
    // With AP costs off, the returned info shows AP at its limit.
    static void project(JSONObject root, JSONObject response) throws JSONException {
        // Acts only when costs are off and the response code is 0. Unlike the other methods, it
        // stamps the time from the system clock in seconds.
        if (enabled(root) || response.optInt("code") != 0) return;
        JSONObject replace = response.optJSONObject("table") == null ? null :
                response.getJSONObject("table").optJSONObject("replace");
        if (replace == null || !replace.has("info")) return;
        JSONArray info = (JSONArray) OfflineState.copyJson(replace.getJSONArray("info"));
        info.getJSONObject(0).put("baseAp", LIMIT).put("baseApUpdatedAt", System.currentTimeMillis() / 1000);
        replace.put("info", info);
    }
    /**
     * EXP holds ascending thresholds. For a miss, -i-2 is the index of the largest threshold not
     * above exp. Example: EXP {0, 100, 300} with exp 150 gives i = -3, so rank 1. Clamping keeps
     * the int cast in range.
     */
    static int rank(long exp) {
        exp = Math.max(0, Math.min(Integer.MAX_VALUE, exp));
        int i = Arrays.binarySearch(OfflineApMaster.EXP, (int) exp);
        return i < 0 ? Math.max(0, -i - 2) : i;
    }
    // On rank up, recover to the higher full capacity.
    static void rankUp(JSONObject root, long previous, long now) throws
            IOException, JSONException {
        // Never lowers AP. Current AP above the new capacity is kept.
        if (rank(info(root).getLong("totalExp")) > rank(previous))
            set(root, Math.max(current(root, now), maximum(root)), now);
    }
    static void recover(JSONObject root, long item, String operation, long now) throws
            IOException, JSONException {
        // The receipt id is derived from the operation, which makes a retry with the same
        // operation idempotent. A retry with the same item returns without change; a different
        // item throws.
        if (operation.length() == 0 || operation.length() > 128)
            throw new IOException("Missing AP recovery operation");
        String id = "forge:ap:" + operation;
        if (OfflineRewards.has(root, id)) {
            if (OfflineRewards.receipt(root, id).getLong("itemId") != item)
                throw new IOException("AP retry changed item");
            return;
        }
        if (!enabled(root)) throw new IOException("AP costs are off; no recovery item is needed");
        if (item != SMALL && item != FULL) throw new IOException("Not an AP recovery item");
        long before = current(root, now);
        // The result is capped at LIMIT. Example: 980 + 50 gives 999.
        if (before >= LIMIT) throw new IOException("AP is already at its recovery limit");
        int gain = item == SMALL ? 50 : maximum(root);
        JSONObject receipt = OfflineRewards.spend(root, id, "apRecovery", item, new JSONArray()
                .put(new JSONObject().put("type", 1).put("id", item).put("amount", 1)));
        set(root, Math.min(LIMIT, before + gain), now);
        receipt.put("itemId", item).put("before", before).put("after", info(root).getLong("baseAp"));
    }
    static void set(JSONObject root, long ap, long now) throws JSONException {
        JSONObject info = info(root);
        // Taking the max keeps the clock monotonic. Any partial regeneration progress toward the
        // next point is discarded.
        info.put("baseAp", ap).put("baseApUpdatedAt", Math.max(now, info.getLong("baseApUpdatedAt")));
    }
    static void spend(JSONObject root, JSONObject quest, int multiplier, long now) throws
            IOException, JSONException {
        // With costs off, nothing is charged and the quest is not even looked up.
        if (!enabled(root)) return;
        if (multiplier < 1 || multiplier > 1000) throw new IOException("Invalid AP batch size");
        long total = Math.multiplyExact((long) cost(quest), (long) multiplier);
        long amount = current(root, now);
        if (amount < total) throw
                new IOException("Not enough AP. Open Forge menu > AP > Recover AP, or wait for recovery.");
        // A zero total skips the write, so the regeneration timer keeps running.
        if (total > 0) set(root, amount - total, now);
    }
    static long stock(JSONObject root, long item) throws JSONException {
        JSONObject row = OfflineEconomy.find(root.getJSONObject("tables").getJSONArray("item"), "itemId", item);
        // An item with no row counts as zero stock.
        return row == null ? 0 : row.getLong("amount");
    }
    static JSONObject view(JSONObject root, long now) throws IOException, JSONException {
        long amount = current(root, now), updated = info(root).getLong("baseApUpdatedAt");
        JSONObject view = new JSONObject().put("enabled", enabled(root)).put("current", amount)
                .put("maximum", maximum(root)).put("secondsPerAp", INTERVAL);
        // Example: 400 s since update gives 400 % 180 = 40, so 140 s until the next point. At or
        // above capacity, this is 0.
        return view.put("nextInSeconds", amount < maximum(root)
                ? INTERVAL - Math.max(0, now - updated) % INTERVAL : 0).put("bread50", stock(root, SMALL))
                .put("breadFull", stock(root, FULL));
    }
}
