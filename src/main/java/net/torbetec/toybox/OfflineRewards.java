/*
 * Applies reward grants and cost spends to a JSON save at most once per claim key, so repeating a
 * claim returns the stored receipt instead of applying it again. grant walks each reward and
 * multiplies cube amounts for some sources. It then routes each reward to the forge point balance,
 * to a gift-table entry built by one of the deliver helpers or by OfflinePresentGifts, or to a
 * direct balance change through OfflineEconomy. Rewards of types it does not accept are parked
 * under forge.pendingRewards. Both grant and spend store their receipt under forge.claims and
 * append a summary of it to forge.audit. Gift IDs come from forge.nextRewardGiftId, which each
 * delivery range-checks and then advances by one.
 */
package net.torbetec.toybox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineRewards {
    /**
     * Appends a summary of receipt r to forge.audit and keeps at most 256 entries. The loop copies
     * only the newest 255 old entries before adding the new one; for example, with 300 old entries
     * it copies indices 45 to 299. The fields at, sourceKind and sourceId must be present in r,
     * while missing numbers become 0 and a missing giftIds becomes an empty array.
     */
    public static void audit(JSONObject save, String key, String action, JSONObject r)
            throws org.json.JSONException {
        JSONObject f = save.getJSONObject("forge");
        JSONArray old = f.getJSONArray("audit");
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, old.length() - 255); i < old.length(); ++i)
            a.put(old.get(i));
        a.put(new JSONObject().put("claimKey", key).put("action", action)
                .put("at", r.get("at")).put("sourceKind", r.get("sourceKind"))
                .put("sourceId", r.get("sourceId")).put("base", r.optLong("base"))
                .put("applied", r.optLong("applied"))
                .put("pointsBase", r.optLong("pointsBase"))
                .put("pointsApplied", r.optLong("pointsApplied"))
                .put("walletApplied", r.optLong("walletApplied"))
                .put("giftIds", r.optJSONArray("giftIds") == null
                        ? new JSONArray() : r.getJSONArray("giftIds")));
        f.put("audit", a);
    }
    /**
     * Writes one cube gift (rewardType 3) carrying the already multiplied amount into tables.gift.
     * It records the gift under forge.rewardDeliveries by its ID string and returns that ID. The
     * reason comes from questGiftReason for the quest source and from loginGiftReason for any
     * other source.
     */
    private static long deliverCubes(JSONObject save, String key, String source,
            long percentedAmount, JSONObject data) throws java.io.IOException,
            org.json.JSONException {
        JSONObject forge = save.getJSONObject("forge");
        JSONObject tables = save.getJSONObject("tables");
        long id = forge.getLong("nextRewardGiftId");
        // The ID must lie between 9_000_000_000_100 and data.rewardGiftIdEnd inclusive; once the
        // counter passes the end, every further cube delivery fails.
        if (id < 9_000_000_000_100L || id > data.getLong("rewardGiftIdEnd"))
            throw new java.io.IOException("Reward gift ID range exhausted");
        JSONArray gifts = tables.getJSONArray("gift");
        // Linear scan over every gift row, so an ID already present in the table is rejected
        // rather than duplicated.
        for (int i = 0; i < gifts.length(); ++i)
            if (gifts.getJSONObject(i).getLong("id") == id)
                throw new java.io.IOException("Reward gift ID collision");
        gifts.put(new JSONObject()
                .put("userId", tables.getJSONArray("info").getJSONObject(0)
                        .get("userId"))
                .put("id", id).put("senderType", 0).put("senderId", 0)
                .put("rewardType", 3).put("itemId", 205000006).put("level", 0)
                .put("amount", percentedAmount)
                .put("reasonId", data.getLong(source.equals("quest")
                        ? "questGiftReason" : "loginGiftReason"))
                .put("state", 0).put("startAt", 0).put("expireAt", 0)
                .put("createdAt", System.currentTimeMillis() / 1000L));
        forge.getJSONObject("rewardDeliveries")
                .put(Long.toString(id), new JSONObject()
                        .put("claimKey", key).put("amount", percentedAmount)
                        .put("sourceKind", source));
        // The counter advances only after both writes, so a failed range or collision check leaves
        // it unchanged for the next attempt.
        forge.put("nextRewardGiftId", 1 + id);
        return id;
    }
    /**
     * Builds a Value Pack gift for types 1, 2, 3, 4, 5 or 7, rejecting any other type before
     * touching the save. Type 3 always uses the cube item ID, while other types take the reward's
     * own id. The level defaults to 0, the reason comes from valuePackGiftReason, and sourceKind
     * is fixed to forgeValuePack.
     */
    private static long deliverPackGift(JSONObject save, String key,
            JSONObject reward, JSONObject data) throws java.io.IOException,
            org.json.JSONException {
        int type = reward.getInt("type");
        if (type != 1 && type != 2 && type != 3 && type != 4
                && type != 5 && type != 7)
            throw new java.io.IOException("Unsupported Value Pack gift");
        JSONObject forge = save.getJSONObject("forge");
        JSONObject tables = save.getJSONObject("tables");
        long id = forge.getLong("nextRewardGiftId");
        if (id < 9_000_000_000_100L || id > data.getLong("rewardGiftIdEnd")
                || OfflineEconomy.find(tables.getJSONArray("gift"),
                "id", id) != null)
            throw new java.io.IOException("Invalid Value Pack gift ID");
        tables.getJSONArray("gift").put(new JSONObject()
                .put("userId", tables.getJSONArray("info").getJSONObject(0)
                        .get("userId"))
                .put("id", id).put("senderType", 0).put("senderId", 0)
                .put("rewardType", type)
                .put("itemId", type == 3 ? 205000006L : reward.getLong("id"))
                .put("level", reward.optInt("level"))
                .put("amount", reward.getLong("amount"))
                .put("reasonId", data.getLong("valuePackGiftReason"))
                .put("state", 0).put("startAt", 0).put("expireAt", 0)
                .put("createdAt", System.currentTimeMillis() / 1000L));
        forge.getJSONObject("rewardDeliveries")
                .put(Long.toString(id), new JSONObject()
                        .put("claimKey", key).put("amount", reward.getLong("amount"))
                        .put("sourceKind", "forgeValuePack"));
        forge.put("nextRewardGiftId", 1 + id);
        return id;
    }
    /**
     * Like deliverPackGift, but it accepts only types 1, 3 and 7, always uses level 0 and
     * questGiftReason, and records the caller's source as sourceKind.
     */
    private static long deliverRankingGift(JSONObject save, String key,
            String source, JSONObject reward, JSONObject data)
            throws java.io.IOException, org.json.JSONException {
        int type = reward.getInt("type");
        if (type != 1 && type != 3 && type != 7)
            throw new java.io.IOException("Unsupported ranking gift");
        JSONObject forge = save.getJSONObject("forge");
        JSONObject tables = save.getJSONObject("tables");
        long id = forge.getLong("nextRewardGiftId");
        if (id < 9_000_000_000_100L || id > data.getLong("rewardGiftIdEnd")
                || OfflineEconomy.find(tables.getJSONArray("gift"), "id", id) != null)
            throw new java.io.IOException("Invalid ranking gift ID");
        tables.getJSONArray("gift").put(new JSONObject()
                .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                .put("id", id).put("senderType", 0).put("senderId", 0).put("rewardType", type)
                .put("itemId", type == 3 ? 205000006L : reward.getLong("id")).put("level", 0)
                .put("amount", reward.getLong("amount")).put("reasonId", data.getLong("questGiftReason"))
                .put("state", 0).put("startAt", 0).put("expireAt", 0)
                .put("createdAt", System.currentTimeMillis() / 1000L));
        forge.getJSONObject("rewardDeliveries")
                .put(Long.toString(id), new JSONObject().put("claimKey", key)
                        .put("amount", reward.getLong("amount")).put("sourceKind", source));
        forge.put("nextRewardGiftId", 1 + id);
        return id;
    }
    /**
     * Returns the stored receipt when key was already claimed. Otherwise it applies each reward in
     * order, builds a receipt, stores it under forge.claims and audits it. Rewards handled before
     * a failing one have already changed the save when the exception propagates.
     */
    public static JSONObject grant(JSONObject save, String key, String source,
            Object payloadId, JSONArray rewards, JSONObject data)
            throws java.io.IOException, java.security.NoSuchAlgorithmException,
            org.json.JSONException {
        // A repeated key returns the first receipt even when rewards or source differ from the
        // first call.
        if (has(save, key)) return receipt(save, key);
        JSONObject forge = save.getJSONObject("forge");
        // With forgeConfig present, validation is left to OfflineForge.validateSettings and the 1
        // to 3 range check below is not applied.
        int percentage = forge.getJSONObject("settings").getInt("gemMultiplier");
        if (data.has("forgeConfig"))
            OfflineForge.validateSettings(forge.getJSONObject("settings"),
                    data.getJSONObject("forgeConfig"));
        else if (percentage < 1 || percentage > 3)
            throw new java.io.IOException("Invalid cube multiplier");
        JSONArray applied = new JSONArray();
        JSONArray deferred = new JSONArray();
        // baseCubes sums cube amounts before the multiplier and cubesApplied sums them after it.
        // walletApplied counts only cubes credited directly through grantRaw, not those sent as
        // gifts.
        long baseCubes = 0, cubesApplied = 0, walletApplied = 0, pointsBase = 0, pointsApplied = 0;
        JSONArray giftIds = new JSONArray();
        for (int i = 0; i < rewards.length(); ++i) {
            // The reward is rebuilt from its JSON text, so the later puts of amount, apBefore or
            // reason change this copy and not the caller's array.
            JSONObject reward = new JSONObject(rewards.getJSONObject(i).toString());
            int type = reward.getInt("type");
            long amount = reward.getLong("amount");
            // Each amount must be between 1 and Integer.MAX_VALUE; zero is rejected here, unlike
            // in spend.
            if (amount <= 0 || amount > Integer.MAX_VALUE)
                throw new java.io.IOException("Invalid reward quantity");
            // A mission reward of type 6 with id 0 raises current AP with a cap of 999. For
            // example, 990 plus 20 gives 999, and a value already at 1005 stays at 1005. These
            // rewards bypass the multiplier, the counters and gift delivery.
            if (type == 6 && reward.getLong("id") == 0 && source.equals("mission")) {
                long now = System.currentTimeMillis() / 1000L;
                long before = OfflineAp.current(save, now);
                long after = before >= 999 ? before : Math.min(999, Math.addExact(before, amount));
                OfflineAp.set(save, after, now);
                applied.put(reward.put("apBefore", before).put("apAfter", after));
                continue;
            }
            // Types outside verifiedGrant are deferred unless they are type 7 with an id listed in
            // data.imaginations, or type 8 with an id listed in data.ringAbilityItems.
            if (!verifiedGrant(type) && !(type == 7 && data.optJSONObject("imaginations") != null
                    && data.getJSONObject("imaginations").has(Long.toString(reward.optLong("id"))))
                    && !(type == 8 && data.optJSONObject("ringAbilityItems") != null
                    && data.getJSONObject("ringAbilityItems").has(Long.toString(reward.optLong("id"))))) {
                reward.put("reason", type == 7
                        ? "Imagination grant serializer pending"
                        : "Reward semantics not verified");
                deferred.put(reward); continue;
            }
            // For example, 50 cubes from a quest with gemMultiplier 2 add 50 to baseCubes, add 100
            // to cubesApplied, and rewrite the reward amount to 100. Overflow throws
            // ArithmeticException from the exact arithmetic.
            if (type == 3) {
                baseCubes = Math.addExact(baseCubes, amount);
                if (multiplied(source)) amount = Math.multiplyExact(amount, percentage);
                cubesApplied = Math.addExact(cubesApplied, amount);
                reward.put("amount", amount);
            }
            // Type 1001 is tested first, so forge points never reach any gift route, whatever the
            // source.
            if (type == 1001) {
                if (reward.getLong("id") != OfflineForge.POINTS_ID)
                    throw new java.io.IOException("Unknown Forge currency");
                forge.put("forgePoints", Math.addExact(forge.getLong("forgePoints"), amount));
                pointsBase = Math.addExact(pointsBase, reward.optLong("pointsBase", amount));
                pointsApplied = Math.addExact(pointsApplied, amount);
            } else if (source.equals("forgeValuePack")) {
                giftIds.put(deliverPackGift(save, key, reward, data));
            } else if (source.equals("holidayRankingBracket")
                    || source.equals("rankingBracket")
                    || source.equals("onlineRankingBracket")
                    || source.equals("rankingScore")
                    || source.equals("rankingFloor")
                    || source.equals("explorationKeys")) {
                giftIds.put(deliverRankingGift(save, key, source, reward, data));
            } else if (source.equals("wouplayerBracket")
                    || source.equals("wouguildBracket")
                    || source.equals("wouscore")) {
                String reason = source.equals("wouplayerBracket") ? "WoU ranking reward"
                        : source.equals("wouguildBracket") ? "WoU guild ranking reward"
                        : "WoU point reward";
                giftIds.put(OfflinePresentGifts.issue(save, key, reward,
                        data, source, reason, "",
                        System.currentTimeMillis() / 1000L));
            } else if ((source.equals("quest") || source.equals("mission"))
                    && (type == 1 || type == 2 || type == 4 || type == 5
                    || type == 7 || type == 8)) {
                String reason = source.equals("mission") ? "Mission reward"
                        : "Quest completion reward";
                giftIds.put(OfflinePresentGifts.issue(save, key, reward,
                        data, source, reason, "",
                        System.currentTimeMillis() / 1000L));
            } else if (type == 3 && data.optBoolean("cubeRewardsToGifts")
                    && (source.equals("quest") || source.equals("login"))) {
                giftIds.put(deliverCubes(save, key, source, amount, data));
            } else {
                OfflineEconomy.grantRaw(save, reward, data);
                if (type == 3) walletApplied += amount;
            }
            // applied lists gifted rewards as well as rewards credited directly.
            applied.put(reward);
        }
        if (deferred.length() > 0)
            forge.getJSONObject("pendingRewards").put(key, deferred);
        JSONObject receipt = new JSONObject()
                .put("at", System.currentTimeMillis() / 1000L)
                .put("sourceKind", source).put("sourceId", payloadId)
                .put("base", baseCubes).put("applied", cubesApplied)
                .put("walletApplied", walletApplied)
                .put("giftIds", giftIds)
                .put("rewards", applied).put("deferred", deferred)
                .put("pointsBase", pointsBase)
                .put("pointsApplied", pointsApplied);
        // Storing the receipt is what makes has(key) true, so it must follow every balance change
        // above.
        forge.getJSONObject("claims").put(key, receipt);
        audit(save, key, "grant", receipt);
        return receipt;
    }
    /**
     * The sources whose cube rewards are multiplied by gemMultiplier; any other source keeps the
     * base amount.
     */
    private static boolean multiplied(String source) {
        return source.equals("mission") || source.equals("login")
                || source.equals("quest") || source.equals("gameplayGift")
                || source.equals("forgeShop") || source.equals("forgeValuePack")
                || source.equals("seasonPass");
    }
    /**
     * The types granted without a per-id table check in data; every other type is deferred unless
     * the check in grant admits it.
     */
    private static boolean verifiedGrant(int type) {
        return type == 1 || type == 2 || type == 3 || type == 4
                || type == 5 || type == 1001;
    }
    /**
     * Looks up key in forge.claims, which grant and spend fill.
     */
    public static boolean has(JSONObject save, String key) throws org.json.JSONException {
        return OfflineClaimLedger.inspectObject(save.getJSONObject("forge"), "claims").has(key);
    }
    /**
     * Throws JSONException when key is absent, so callers check has first.
     */
    public static JSONObject receipt(JSONObject save, String key) throws org.json.JSONException {
        return save.getJSONObject("forge").getJSONObject("claims").getJSONObject(key);
    }
    /**
     * Deducts each cost once per claim key and returns the same kind of receipt as grant. Cubes go
     * through OfflineEconomy.cubes, and types 1 and 4 go through OfflineEconomy.item. Forge points
     * are checked and subtracted here, and any other type throws. Because no multiplier applies,
     * base equals applied and pointsBase equals pointsApplied.
     */
    public static JSONObject spend(JSONObject save, String key, String source,
                                   Object payloadId, JSONArray costs)
            throws java.io.IOException, org.json.JSONException {
        if (has(save, key)) return receipt(save, key);
        long baseCubes = 0;
        long pointsApplied = 0;
        for (int i = 0; i < costs.length(); ++i) {
            JSONObject cost = costs.getJSONObject(i);
            long amount = cost.getLong("amount");
            int type = cost.getInt("type");
            // Zero-cost entries are allowed, but negative or oversized amounts are not.
            if (amount < 0 || amount > Integer.MAX_VALUE)
                throw new java.io.IOException("Invalid spend quantity");
            if (type == 3) {
                OfflineEconomy.cubes(save, -amount); baseCubes = Math.addExact(baseCubes, amount);
            } else if (type == 1001) {
                JSONObject forge = save.getJSONObject("forge");
                // The balance is checked before subtracting, so forge points never go below zero
                // here.
                if (cost.getLong("id") != OfflineForge.POINTS_ID
                        || amount > forge.getLong("forgePoints"))
                    throw new java.io.IOException("Insufficient Forge Points");
                forge.put("forgePoints", forge.getLong("forgePoints") - amount);
                pointsApplied = Math.addExact(pointsApplied, amount);
            } else if (type == 1 || type == 4) OfflineEconomy.item(save, cost.getLong("id"), -amount);
            else throw new java.io.IOException("Unsupported cost type");
        }
        // costs is copied through its JSON text, so later edits to the caller's array do not
        // change the stored receipt.
        JSONObject receipt = new JSONObject().put("at", System.currentTimeMillis() / 1000L)
                .put("sourceKind", source).put("sourceId", payloadId)
                .put("base", baseCubes).put("applied", baseCubes)
                .put("pointsBase", pointsApplied).put("pointsApplied", pointsApplied)
                .put("costs", new JSONArray(costs.toString()));
        save.getJSONObject("forge").getJSONObject("claims").put(key, receipt);
        audit(save, key, "spend", receipt);
        return receipt;
    }
}
