/*
 * Runs the scout (draw) rules of an offline save, all as static helpers over JSON trees: a config
 * object holding the rules and a save object holding player tables and "forge" state, which the
 * methods change in place. rule and additionalRates look up per-banner config, and the gate checks
 * (requireEnabled, requireDailyFreeAllowed, checkDaily) throw IOException to refuse a draw.
 * refreshDaily and checkDaily share the stored day bucket, and checkDaily calls refreshDaily
 * before it tests the count. Rewards and point spending go through OfflineRewards under claim
 * keys, so a repeated request id is detected and skipped.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineScouts {
    /**
     * Returns the chance of the row whose "step" equals step. With no exact match it falls back to
     * the row with the highest step: if that row has a positive repeatStep and step is at least
     * its step, the lookup restarts at repeatStep. For example, with rows at steps 1, 2 and 3
     * where row 3 has repeatStep 2, step 5 finds no match, and 5 >= 3, so it returns the chance at
     * step 2. Empty rows, or a step below the highest with no match, give 0.
     */
    static int additionalChance(JSONArray rows, int step) throws JSONException {
        JSONObject contiguous = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getInt("step") == step) return row.getInt("chance");
            if (contiguous == null || row.getInt("step") > contiguous.getInt("step")) {
                contiguous = row;
            }
        }
        if (contiguous != null && contiguous.optInt("repeatStep") > 0
                && step >= contiguous.getInt("step")) {
            return additionalChance(rows, contiguous.getInt("repeatStep"));
        }
        return 0;
    }

    /**
     * Rates are keyed by the banner id as a decimal string; a missing section or banner gives
     * null, which requireEnabled and continuation read as "no additional scouts".
     */
    static JSONArray additionalRates(JSONObject config, long bannerId) {
        JSONObject rates = config.optJSONObject("additionalScoutRates");
        return rates == null ? null : rates.optJSONArray(Long.toString(bannerId));
    }

    /**
     * Grants one point per result under the claim key requestId + ":points" and returns results.
     * When the banner has no rule or its pointId is 0 (optLong's default), nothing is granted and
     * 0 is returned.
     */
    static int awardPoints(
            JSONObject save,
            JSONObject config,
            long bannerId,
            int results,
            String requestId
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject rule = rule(config, bannerId);
        long pointId = rule == null ? 0 : rule.optLong("pointId");
        if (pointId == 0) return 0;
        OfflineRewards.grant(save, requestId + ":points", "scoutPoints", bannerId,
                new JSONArray()
                        .put(new JSONObject().put("type", 1).put("id", pointId).put("amount", results)),
                config);
        return results;
    }

    /**
     * Refuses a draw when the clock is earlier than a day already seen, or when the daily limit is
     * used up. A dailyLimit of 0 or less disables both checks. The save must hold forge.daily, or
     * getJSONObject throws JSONException.
     */
    static void checkDaily(
            JSONObject save,
            JSONObject config,
            JSONObject status,
            long nowSeconds
    ) throws IOException, JSONException {
        int dailyLimit = config.optInt("dailyLimit");
        if (dailyLimit <= 0) return;
        JSONObject forgeStatus = save.getJSONObject("forge");
        JSONObject daily = forgeStatus.getJSONObject("daily");
        // Day index with days starting 21,600 seconds (six hours) after each 86,400-second
        // boundary: nowSeconds 21,599 gives floorDiv(-1, 86400) = -1, and 21,600 gives 0. floorDiv
        // keeps negative values on the right day, which plain division would not.
        long bucket = Math.floorDiv(nowSeconds - 21_600, 86_400);
        if (bucket < forgeStatus.optLong("scoutDayBucket", Long.MIN_VALUE)
                || !daily.isNull("bucket") && bucket < daily.getLong("bucket")) {
            throw new IOException("Scout day is earlier than last seen");
        }
        // Runs before the count check so that a new day resets dailyDrawCount first; otherwise the
        // previous day's count could reject the first draw of a new day.
        refreshDaily(save, nowSeconds);
        if (status.optInt("dailyDrawCount") >= dailyLimit) {
            throw new IOException("Daily scout limit reached");
        }
    }

    /**
     * True only when the price exists in config, its banner has additional rates, and the save's
     * lotteryPrice row for this price has canDrawAdditional set.
     */
    static boolean continuation(
            JSONObject save,
            JSONObject config,
            long priceId
    ) throws JSONException {
        JSONObject price = config.getJSONObject("prices").optJSONObject(Long.toString(priceId));
        if (price == null || additionalRates(config, price.getLong("bannerId")) == null) return false;
        JSONObject status = OfflineEconomy.find(
                save.getJSONObject("tables").getJSONArray("lotteryPrice"), "lotteryPriceId", priceId);
        return status != null && status.optBoolean("canDrawAdditional");
    }

    /**
     * Trades scout points for one target item and returns false when this request id was already
     * claimed, so a retried request changes nothing. The point rule must name the same priceId as
     * the request, or it throws before anything is spent.
     */
    static boolean exchange(
            JSONObject save,
            JSONObject request,
            JSONObject config
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        String claimId = "spark:" + request.getString("_offlineRequestId");
        if (OfflineRewards.has(save, claimId)) return false;
        long pointId = request.getLong("upperLimitLotteryPointItemId");
        long priceId = request.getLong("lotteryPriceId");
        long targetItemId = request.getLong("lotteryItemId");
        JSONObject rule = config.getJSONObject("scoutRules").getJSONObject("points")
                .getJSONObject(Long.toString(pointId));
        if (priceId != rule.getLong("priceId")) {
            throw new IOException("Point exchange banner mismatch");
        }
        JSONObject target = rule.getJSONObject("targets").getJSONObject(Long.toString(targetItemId));
        JSONObject tables = save.getJSONObject("tables");
        // Only type 5 targets are checked against the owned pc table; any other type is always
        // reported as new and gets no duplicate replacement.
        boolean isNew = true;
        if (target.getInt("type") == 5) {
            JSONArray cards = tables.getJSONArray("pc");
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getLong("pcId") == target.getLong("id")) {
                    isNew = false;
                }
            }
        }
        JSONObject duplicate = isNew ? null
                : OfflineDuplicates.definition(config, target.getLong("id"));
        // The spend is called before the grant, so a spend that throws stops the exchange before
        // any grant call is made.
        OfflineRewards.spend(save, claimId + ":spend", "scoutPointExchange",
                targetItemId, new JSONArray().put(new JSONObject()
                        .put("type", 1)
                        .put("id", pointId)
                        .put("amount", target.getLong("cost"))));
        JSONObject grant = OfflineRewards.grant(save, claimId, "scoutPointExchange",
                targetItemId, new JSONArray().put(new JSONObject()
                        .put("type", target.getInt("type"))
                        .put("id", target.getLong("id"))
                        .put("amount", target.getLong("amount"))), config);
        JSONObject result = new JSONObject()
                .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                .put("lotteryPriceId", priceId)
                .put("resultItems", new JSONArray().put(new JSONObject()
                        .put("index", 0)
                        .put("lotteryItemId", targetItemId)
                        .put("isNew", isNew)
                        .put("replaceItemId", duplicate == null ? 0
                                : duplicate.getLong("itemId"))
                        .put("replaceItemAmount", duplicate == null ? 0
                                : duplicate.getLong("amount"))
                        .put("imaginationId", duplicate == null ? 0
                                : duplicate.getLong("imaginationId"))
                        .put("extraReplaceItemId", 0)
                        .put("extraReplaceItemAmount", 0)
                        .put("pickupSelectionLotteryItemId", 0)))
                .put("displayed", false)
                .put("upperLimitLotteryPointValue", 0);
        // Replaces the whole lotteryResult table with this single result rather than appending to
        // it.
        tables.put("lotteryResult", new JSONArray().put(result));
        // Stores a parsed copy of the result, so later changes to the lotteryResult entry do not
        // alter what the grant recorded.
        grant.put("result", new JSONObject(result.toString()));
        return true;
    }

    /**
     * When OfflineSlotPolicy.archive(save) holds, removes every banner listed in
     * config.rotations.dailyFree from scout.bannerIds and keeps the order of the rest. Otherwise
     * scout is left as is.
     */
    static void projectDailyFree(JSONObject save, JSONObject config, JSONObject scout)
            throws JSONException {
        if (!OfflineSlotPolicy.archive(save)) return;
        java.util.Set<Long> dailyIds = new java.util.HashSet<>();
        JSONArray daily = config.getJSONObject("rotations").getJSONArray("dailyFree");
        for (int i = 0; i < daily.length(); i++) {
            dailyIds.add(daily.getJSONObject(i).getLong("bannerId"));
        }
        JSONArray active = scout.getJSONArray("bannerIds");
        JSONArray projected = new JSONArray();
        for (int i = 0; i < active.length(); i++) {
            if (!dailyIds.contains(active.getLong(i))) projected.put(active.getLong(i));
        }
        scout.put("bannerIds", projected);
    }

    /**
     * Rebuilds scout.bannerIds from ticket state. Each banner in legacyTicketsByBanner is kept or
     * added if the save has an additional draw open for it, or holds a positive amount of any of
     * its listed ticket items; otherwise it is removed.
     */
    static void projectTickets(JSONObject save, JSONObject config, JSONObject scout)
            throws JSONException {
        JSONObject ticketBanners = config.optJSONObject("legacyTicketsByBanner");
        if (ticketBanners == null) return;
        java.util.Set<Long> active = OfflineCalendar.ids(scout.getJSONArray("bannerIds"));
        java.util.Set<Long> ticketedPriceIds = new java.util.HashSet<>();
        JSONArray prices = save.getJSONObject("tables").getJSONArray("lotteryPrice");
        JSONObject priceBanners = config.optJSONObject("legacyPriceBanners");
        if (priceBanners != null) {
            for (int i = 0; i < prices.length(); i++) {
                JSONObject price = prices.getJSONObject(i);
                // Maps a save price id to its banner through legacyPriceBanners; optLong gives 0
                // for unmapped ids, so those rows are skipped.
                long bannerId = priceBanners.optLong(Long.toString(price.getLong("lotteryPriceId")));
                if (bannerId > 0 && price.optBoolean("canDrawAdditional")) ticketedPriceIds.add(bannerId);
            }
        }
        java.util.Set<Long> items = new java.util.HashSet<>();
        // The item table is read through OfflineClaimLedger.inspectValue and cast, so the value
        // found there must be a JSONArray or the cast throws ClassCastException.
        JSONArray bag = (JSONArray) OfflineClaimLedger.inspectValue(save.getJSONObject("tables"), "item");
        for (int i = 0; i < bag.length(); i++) {
            JSONObject row = bag.getJSONObject(i);
            if (row.optLong("amount") > 0) items.add(row.getLong("itemId"));
        }
        Iterator<String> keys = ticketBanners.keys();
        while (keys.hasNext()) {
            String bannerKey = keys.next();
            boolean include = ticketedPriceIds.contains(Long.parseLong(bannerKey));
            JSONArray ticketItems = ticketBanners.getJSONArray(bannerKey);
            for (int i = 0; !include && i < ticketItems.length(); i++) {
                if (items.contains(ticketItems.getLong(i))) include = true;
            }
            if (include) active.add(Long.parseLong(bannerKey));
            else active.remove(Long.parseLong(bannerKey));
        }
        // Banners with an open additional draw are added even when they have no entry in
        // legacyTicketsByBanner.
        active.addAll(ticketedPriceIds);
        scout.put("bannerIds", OfflineCalendar.array(active));
    }

    /**
     * Moves the stored day bucket forward and resets daily draw counts. It returns false, changing
     * nothing, when the current bucket is not later than the stored one. Buckets use the same
     * six-hour offset as checkDaily.
     */
    static boolean refreshDaily(JSONObject save, long nowSeconds) throws JSONException {
        JSONObject forgeStatus = save.getJSONObject("forge");
        long bucket = Math.floorDiv(nowSeconds - 21_600, 86_400);
        long firstImportedBucket = forgeStatus.getJSONObject("integrity")
                .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        long storedBucket = forgeStatus.optLong("scoutDayBucket", Long.MIN_VALUE);
        if (bucket <= storedBucket) return false;
        JSONArray prices = save.getJSONObject("tables").getJSONArray("lotteryPrice");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject status = prices.getJSONObject(i);
            long lastDraw = status.optLong("lastDrawTime");
            long lastDrawBucket = Math.floorDiv(lastDraw - 21_600, 86_400);
            // No reset happens at or before resetSuppressedThroughBucket. On the first refresh (no
            // stored bucket), only rows whose last draw fell on an earlier day are reset, so a
            // draw earlier today keeps its count; after that, each row is reset on every new day.
            if (bucket > firstImportedBucket
                    && (storedBucket != Long.MIN_VALUE || lastDrawBucket < bucket)) {
                status.put("dailyDrawCount", 0);
            }
        }
        forgeStatus.put("scoutDayBucket", bucket);
        return true;
    }

    /**
     * Blocks banners listed in phase36Schedule.rotations.dailyFree, but only when archive(save)
     * holds and config has that schedule. This is a different list from
     * config.rotations.dailyFree, which projectDailyFree reads.
     */
    static void requireDailyFreeAllowed(JSONObject save, JSONObject config, long bannerId)
            throws IOException, JSONException {
        if (!OfflineSlotPolicy.archive(save) || !config.has("phase36Schedule")) return;
        JSONArray daily = config.getJSONObject("phase36Schedule")
                .getJSONObject("rotations").getJSONArray("dailyFree");
        boolean isDailyFree = false;
        for (int i = 0; i < daily.length(); i++) {
            if (daily.getJSONObject(i).getLong("bannerId") == bannerId) isDailyFree = true;
        }
        if (isDailyFree) {
            throw new IOException("Daily Free scouts are available only in Saves 1 and 2");
        }
    }

    /**
     * A config without scoutRules enables every banner. Otherwise a banner needs either a rule or
     * additional rates.
     */
    static void requireEnabled(JSONObject config, long bannerId) throws IOException {
        if (!config.has("scoutRules")) return;
        if (rule(config, bannerId) == null && additionalRates(config, bannerId) == null) {
            throw new IOException("Scout is not enabled");
        }
    }

    static JSONObject rule(JSONObject config, long bannerId) {
        JSONObject rules = config.optJSONObject("scoutRules");
        JSONObject banners = rules == null ? null : rules.optJSONObject("banners");
        return banners == null ? null : banners.optJSONObject(Long.toString(bannerId));
    }

    /**
     * Caps the draw count at the banner's positive repeatStep: with repeatStep 3, draws 7 gives 3
     * and draws 2 gives 2. Without a rule or repeatStep, draws is returned unchanged.
     */
    static int step(JSONObject config, long bannerId, int draws) {
        JSONObject rule = rule(config, bannerId);
        int repeat = rule == null ? 0 : rule.optInt("repeatStep");
        return repeat > 0 ? Math.min(draws, repeat) : draws;
    }

    /**
     * Applies the configured local test grant at most once, and only to the save whose timeline
     * runKey equals targetRunKey. An unclaimed grant whose key or amount differs from the fixed
     * expected values throws instead of being applied.
     */
    static boolean testGrant(JSONObject save, JSONObject config)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject grant = config.optJSONObject("localTestGrant");
        if (grant == null || !grant.getString("targetRunKey").equals(save.getJSONObject("forge")
                .getJSONObject("timeline").getString("runKey"))) return false;
        String claimKey = grant.getString("claimKey");
        if (OfflineRewards.has(save, claimKey)) return false;
        if (!claimKey.equals("forge.testgrant.20261023.banner-batch-1")
                || grant.getLong("amount") != 50000) {
            throw new IOException("Unrecognized diagnostic grant");
        }
        OfflineRewards.grant(save, claimKey, "testGrant", claimKey, new JSONArray()
                .put(new JSONObject().put("type", 3).put("id", 205000006).put("amount", 50000)),
                config);
        return true;
    }

    /**
     * An explicit seasonTicketContracts entry for the banner wins. Otherwise a contract is built
     * only for a price with currency 2, a positive cost and a passing ticketMatches; it maps this
     * one price id to its cost.
     */
    static JSONObject ticketContract(JSONObject config, long bannerId, long priceId)
            throws JSONException {
        JSONObject contracts = config.optJSONObject("seasonTicketContracts");
        JSONObject contract = contracts == null ? null
                : contracts.optJSONObject(Long.toString(bannerId));
        if (contract != null) return contract;
        JSONObject price = config.getJSONObject("prices").optJSONObject(Long.toString(priceId));
        if (price == null || price.optInt("currency") != 2 || price.optLong("cost") <= 0) {
            return null;
        }
        long contractBannerId = price.getLong("bannerId");
        if (!ticketMatches(config, bannerId, priceId)) return null;
        JSONObject built = new JSONObject()
                .put("bannerId", contractBannerId)
                .put("prices", new JSONObject().put(Long.toString(priceId), price.getLong("cost")));
        JSONObject scout = config.getJSONObject("banners").optJSONObject(Long.toString(contractBannerId));
        // Choices are attached only when the banner has exactly one pool, keyed "0".
        if (scout != null && scout.getJSONObject("pools").length() == 1
                && scout.getJSONObject("pools").has("0")) {
            built.put("choices", scout.getJSONObject("pools").getJSONArray("0"));
        }
        return built;
    }

    /**
     * A price with a ticketId matches when its currency is 2 and that ticketId equals the bannerId
     * argument. Otherwise the tickets map, keyed by bannerId, must give the price's bannerId. A
     * missing price or a bannerId of 0 or less never matches.
     */
    static boolean ticketMatches(JSONObject config, long bannerId, long priceId) throws JSONException {
        JSONObject price = config.getJSONObject("prices").optJSONObject(Long.toString(priceId));
        if (price == null || bannerId <= 0) return false;
        if (price.has("ticketId")) {
            return price.optInt("currency") == 2 && price.getLong("ticketId") == bannerId;
        }
        return config.getJSONObject("tickets").optLong(Long.toString(bannerId))
                == price.getLong("bannerId");
    }
}
