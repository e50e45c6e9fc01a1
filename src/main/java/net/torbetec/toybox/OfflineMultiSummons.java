/*
 * Prices, validates and performs a batch of up to MAX multi summons against offline game state
 * held as JSON. costs turns one multi price into a list of running totals, and count reads how
 * many multis a request asks for. draw checks the payment against those totals and runs each multi
 * through OfflineEconomy.drawOne under its own derived request id. It then merges the results into
 * one ledger receipt, which view reads back into the id, groups, rows and spent shape that
 * OfflineMultiResultScreen expects.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineMultiSummons {
    static final int MAX = 10;

    private OfflineMultiSummons() {}

    /**
     * Starts from the price's base cost and finds the step of the next draw, alreadyDrawn + 1, or
     * uses step 1 when the banner has additional rates. A banner modifier with that step and type
     * 2 replaces the cost; when several match, the last one wins.
     */
    static long cost(JSONObject forge, JSONObject price, int alreadyDrawn) throws IOException, JSONException {
        long bannerId = price.getLong("bannerId"), result = price.getLong("cost");
        JSONArray additionalRates = OfflineScouts.additionalRates(forge, bannerId);
        int step = additionalRates == null
                ? OfflineScouts.step(forge, bannerId, Math.addExact(alreadyDrawn, 1))
                : 1;
        JSONArray modifiers = forge.getJSONObject("modifiers").optJSONArray(Long.toString(bannerId));
        for (int index = 0; modifiers != null && index < modifiers.length(); ++index) {
            JSONObject modifier = modifiers.getJSONObject(index);
            if (modifier.getInt("step") == step && modifier.getInt("type") == 2) result = modifier.getLong("cost");
        }
        // The result must fit an int, because callers add these values up and compare the totals
        // with Integer.MAX_VALUE.
        if (result < 0 || result > Integer.MAX_VALUE) throw new IOException("Invalid multi cost");
        return result;
    }

    /**
     * Looks up the pool's price in config and its saved draw record in the lotteryPrice table,
     * which may be null if the pool has never been drawn.
     */
    static JSONArray costs(JSONObject forge, JSONObject config, long poolId) throws IOException, JSONException {
        JSONObject price = config.getJSONObject("prices").getJSONObject(Long.toString(poolId));
        JSONArray table = forge.getJSONObject("tables").getJSONArray("lotteryPrice");
        return costs(forge, config, price, OfflineEconomy.find(table, "lotteryPriceId", poolId));
    }

    static JSONArray costs(JSONObject forge, JSONObject config, JSONObject price, JSONObject existing)
            throws IOException, JSONException {
        if (price.getInt("drawType") != 2) throw new IOException("Not a multi price");
        JSONObject work = existing == null ? new JSONObject()
                .put("drawCount", 0).put("dailyDrawCount", 0).put("lastDrawTime", 0)
                : OfflineState.copyObject(existing);
        // drawn comes from the saved record and is 0 for a pool with no record.
        int drawn = work.getInt("drawCount");
        // Entry k is the total price of k multis, so entry 0 is always 0 and each affordable multi
        // adds one entry.
        JSONArray result = new JSONArray().put(0);
        JSONObject forgeState = forge.getJSONObject("forge");
        JSONObject daily = forgeState.getJSONObject("daily");
        // Turns the current time into a day number whose boundary falls six hours (21600 s) after
        // midnight UTC, with 86400 s per day.
        long bucket = Math.floorDiv(System.currentTimeMillis() / 1000 - 21600, 86400);
        long storedBucket = forgeState.optLong("scoutDayBucket", Long.MIN_VALUE);
        if (price.optInt("dailyLimit") > 0) {
            // If the clock reads earlier than a stored day, only [0] is returned, so no multi is
            // allowed.
            if (bucket < storedBucket || !daily.isNull("bucket") && bucket < daily.getLong("bucket")) return result;
            long cutoff = forgeState.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
            // The daily count resets only in a day later than both the stored day and the
            // suppression cutoff. With no stored day, it also needs the last draw to have been on
            // an earlier day.
            if (bucket > storedBucket && bucket > cutoff && (storedBucket != Long.MIN_VALUE
                    || Math.floorDiv(work.optLong("lastDrawTime") - 21600, 86400) < bucket)) {
                work.put("dailyDrawCount", 0);
            }
        }
        // When the saved record allows an additional draw and the banner has additional rates,
        // exactly one free entry is offered.
        boolean singleAdditional = existing != null && existing.optBoolean("canDrawAdditional")
                && OfflineScouts.additionalRates(config, price.getLong("bannerId")) != null;
        long total = 0;
        for (int index = 0; index < (singleAdditional ? 1 : MAX); ++index) {
            // Stops at the total limit. With limit 5 and drawn 3, indexes 0 and 1 pass, giving [0,
            // c1, c1+c2].
            if (price.optInt("limit") > 0 && (long) drawn + index >= price.getInt("limit")) break;
            if (price.optInt("dailyLimit") > 0 && (long) work.optInt("dailyDrawCount") + index
                    >= price.getInt("dailyLimit")) break;
            long amount = singleAdditional ? 0 : cost(config, price, Math.addExact(drawn, index));
            total = Math.addExact(total, amount);
            // The total that passes Integer.MAX_VALUE is not added, so every listed total fits an
            // int.
            if (total > Integer.MAX_VALUE) break;
            result.put(total);
        }
        return result;
    }

    /**
     * A non-multi price always counts as one draw and rejects forgeMultiCount. For a multi price,
     * forgeMultiCount takes precedence; otherwise a gem payment (ticketId 0) uses ticketAmount,
     * which defaults to 1, and a ticket payment counts as 1.
     */
    static int count(JSONObject request, JSONObject price) throws IOException, JSONException {
        if (price.getInt("drawType") != 2) {
            if (request.has("forgeMultiCount")) throw new IOException("Multi quantity requires a multi price");
            return 1;
        }
        long count = request.has("forgeMultiCount") ? OfflineLiveEvents.integer(request.get("forgeMultiCount"), 1, MAX)
                : request.optLong("ticketId") == 0 ? request.optLong("ticketAmount", 1) : 1;
        // A requested count of 0 is read as 1 rather than rejected.
        if (count == 0) count = 1;
        if (count < 1 || count > MAX) throw new IOException("Choose between one and ten multi summons");
        return (int) count;
    }

    /**
     * Returns false without changes when the ledger already has this operation, so repeating a
     * request is harmless. Otherwise it returns true after every multi has been drawn and
     * recorded.
     */
    static boolean draw(JSONObject forge, JSONObject request, JSONObject config, int count)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long poolId = request.getLong("lotteryPriceId"), ticketId = request.optLong("ticketId");
        String operationId = request.getString("_offlineRequestId"), ledgerId = "scout:" + operationId;
        if (operationId.length() == 0) throw new IOException("Missing draw operation ID");
        if (OfflineRewards.has(forge, ledgerId)) return false;
        JSONObject price = config.getJSONObject("prices").getJSONObject(Long.toString(poolId));
        JSONArray costs = costs(forge, config, poolId);
        // Drawing count multis needs count + 1 entries in costs; for example, [0, 50] allows only
        // one.
        if (count >= costs.length()) throw new IOException("Scout limit reached");
        // amount is the running total for count multis. With costs [0,50,100] and count 2, a gem
        // payment must send gemAmount 100.
        long amount = costs.getLong(count),
                ticketPrice = 0;
        JSONObject ticket = OfflineScouts.ticketContract(config, ticketId, poolId);
        if (ticket != null && ticket.has("choices")) throw new IOException("Selectable tickets cannot use multi summons");
        // A negative ticketId gives kind -1, zero means gems, and a positive ticketId means a
        // ticket; both ticket kinds go through the ticket checks.
        int paymentKind = ticketId < 0 ? -1 : ticketId == 0 ? 0 : 1;
        if (paymentKind != 0) {
            if (!OfflineScouts.ticketMatches(config, ticketId, poolId) || request.optLong("gemAmount") != 0)
                throw new IOException("Invalid scout ticket");
            if (price.getInt("currency") != 2) {
                // Without a ticket contract the price per multi is 10. A contract lacking this
                // pool gives -1, which the amount check below rejects.
                ticketPrice = ticket == null ? 10
                        : ticket.getJSONObject("prices").optLong(Long.toString(poolId), -1);
            }
            if (price.getInt("currency") != 2) amount = Math.multiplyExact(ticketPrice, (long) count);
            if (amount < 0 || request.optLong("ticketAmount") != amount)
                throw new IOException("Scout ticket cost mismatch");
        } else if (price.getInt("currency") != 1 || request.optLong("gemAmount") != amount) {
            throw new IOException("Scout cost mismatch");
        }
        JSONArray allItems = new JSONArray(), groups = new JSONArray();
        long actualAmount = 0;
        int points = 0, completed = 0;
        for (int index = 0; index < count; ++index) {
            // Each multi's gem price is the difference between neighbouring totals. Ticket
            // payments use the fixed ticket price, except in currency 2, where the gem difference
            // is used instead.
            long iterationAmount = costs.getLong(index + 1) - costs.getLong(index),
                    iterationTicketPrice = paymentKind == 0 || price.getInt("currency") == 2
                            ? iterationAmount : ticketPrice;
            JSONObject nested = OfflineState.copyObject(request);
            nested.remove("forgeMultiCount");
            // Each nested draw gets its own ledger id, such as "x:multi:0", and carries only its
            // share of the payment.
            nested.put("_offlineRequestId", operationId + ":multi:" + index)
                    .put("ticketAmount", paymentKind == 0 ? 0 : iterationTicketPrice)
                    .put("gemAmount", paymentKind == 0 ? iterationAmount : 0);
            OfflineEconomy.drawOne(forge, nested, config);
            JSONObject receipt = OfflineRewards.receipt(forge, "scout:" + nested.getString("_offlineRequestId"));
            JSONObject singleResult = receipt.getJSONObject("result");
            JSONArray singleItems = singleResult.getJSONArray("resultItems");
            // Every single multi must yield 11 items, which is the rows-per-group rule the result
            // screen checks.
            if (singleItems.length() != 11) throw new IOException("Invalid multi result count");
            for (int item = 0; item < singleItems.length(); ++item) {
                JSONObject copy = OfflineState.copyObject(singleItems.getJSONObject(item));
                // Items are renumbered across the batch, so the second multi's items get indexes
                // 11 to 21.
                copy.put("index", allItems.length());
                allItems.put(copy);
            }
            points = Math.addExact(points, singleResult.getInt("upperLimitLotteryPointValue"));
            actualAmount = Math.addExact(actualAmount, iterationTicketPrice);
            completed++;
            groups.put(new JSONObject().put("step", receipt.optInt("step")).put("cost", iterationTicketPrice)
                    .put("poolBanner", receipt.optLong("poolBanner"))
                    .put("guaranteeBanner", receipt.optLong("guaranteeBanner")));
            // The batch stops early when a draw unlocks an additional draw, so completed and spent
            // can be smaller than the count paid for.
            if (receipt.optBoolean("canDrawAdditional")) break;
        }
        JSONObject displayResult = new JSONObject()
                .put("userId", forge.getJSONObject("tables").getJSONArray("info").getJSONObject(0)
                        .get("userId"))
                .put("lotteryPriceId", poolId).put("resultItems", allItems)
                .put("displayed", false).put("upperLimitLotteryPointValue", points);
        forge.getJSONObject("tables").put("lotteryResult",
                new JSONArray().put(presentation(displayResult)));
        forge.put("offlineLastDrawRequestId", operationId);
        JSONArray history = forge.getJSONObject("forge").getJSONArray("summonHistory");
        JSONArray rows = new JSONArray();
        // Rows pair the last allItems.length() entries of summonHistory with allItems, index by
        // index.
        for (int index = 0; index < allItems.length(); ++index) {
            JSONObject row = OfflineState.copyObject(history.getJSONObject(history.length() - allItems.length() + index)), item = allItems.getJSONObject(index);
            long crystalId = item.optLong("replaceItemId"), imaginationSerial = item.optLong("imaginationId");
            String note = "";
            if (crystalId != 0) {
                JSONObject definition = config.optJSONObject("items");
                definition = definition == null ? null : definition.optJSONObject(Long.toString(crystalId));
                // The crystal name falls back to Crystals, as in "Crystals x5", and an imagination
                // note is added after " + ".
                note = (definition == null ? "Crystals" : definition.optString("name", "Crystals")) + " x" + item.optLong("replaceItemAmount");
            }
            if (imaginationSerial != 0) {
                JSONObject imagination = config.optJSONObject("imaginations");
                imagination = imagination == null ? null : imagination.optJSONObject(Long.toString(imaginationSerial));
                note += (note.isEmpty() ? "" : " + ") + (imagination == null ? "Imaginarium" : imagination.optString("name", "Imaginarium")) + " x1";
            }
            row.put("conversion", note);
            rows.put(row);
        }
        // Extra batch fields are added to the granted receipt, and view reads them back later.
        OfflineRewards.grant(forge, "scout:" + operationId, "scout", poolId, new JSONArray(), config)
                .put("result", OfflineState.copyObject(displayResult)).put("multiGroups", groups)
                .put("multiCount", completed).put("spent", actualAmount).put("multiRows", rows);
        return true;
    }

    static JSONObject presentation(JSONObject result) {
        // Returns the result unchanged, so every obtained item stays listed.
        return result;
    }

    /**
     * Returns an empty object when there is no last request, no receipt for it, or one multi or
     * fewer. The missing id then makes prepare clear the shown id.
     */
    static JSONObject view(JSONObject forge) throws JSONException {
        String requestId = forge.optString("offlineLastDrawRequestId");
        if (requestId.isEmpty() || !OfflineRewards.has(forge, "scout:" + requestId)) return new JSONObject();
        JSONObject receipt = OfflineRewards.receipt(forge, "scout:" + requestId);
        if (receipt.optInt("multiCount") <= 1) return new JSONObject();
        return new JSONObject().put("id", requestId)
                .put("groups", new JSONArray(receipt.getJSONArray("multiGroups").toString()))
                .put("rows", new JSONArray(receipt.getJSONArray("multiRows").toString()))
                .put("spent", receipt.getLong("spent"));
    }
}
