/*
 * Serves the Season Pass screen on an offline save. `action` handles three requests: "select"
 * picks a season, "claim" claims every tier the current view marks claimable, and "ticket" runs a
 * season ticket through the lottery draw in `OfflineEconomy` and stores the formatted rewards.
 * `view` builds the display model from `OfflineSeasonPass.view` and adds reward text, ticket
 * panels with remaining draw limits, choices and points per clear. Both start from `policy`, which
 * reads the last timeline week in the save, so what is claimable follows the save's timeline
 * progress.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflinePassRuntime {
    /**
     * Throws `IOException` for an unknown action, for a claim on a season absent from the view or
     * while rewards are disabled, and for a price id the ticket contract does not list. Every path
     * that returns reports `restartRequired` true.
     */
    static JSONObject action(JSONObject save, JSONObject request, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String action = request.getString("action");
        JSONObject policy = policy(save, catalog);
        int claimed = 0;
        if (action.equals("select")) {
            OfflineSeasonPassSchedule.select(save, catalog, request.getLong("seasonId"));
            // The policy is computed again after select instead of reusing the one taken before
            // it, so open sees the save as select left it.
            OfflineSeasonPass.open(save, catalog, policy(save, catalog));
        } else if (action.equals("claim")) {
            long seasonId = request.getLong("seasonId");
            JSONObject view = OfflineSeasonPass.view(save, catalog, policy);
            JSONArray seasons = view.getJSONArray("seasons");
            boolean visible = false;
            // Only tiers for which `OfflineSeasonPass.claim` returns true are counted. A season id
            // that matches no view entry leaves `visible` false.
            for (int i = 0; i < seasons.length(); i++)
                if (seasons.getJSONObject(i).getLong("seasonId") == seasonId) {
                    visible = true;
                    JSONArray tiers = seasons.getJSONObject(i).getJSONArray("tiers");
                    for (int j = 0; j < tiers.length(); j++) {
                        JSONObject tier = tiers.getJSONObject(j);
                        if (tier.getBoolean("claimable")
                                && OfflineSeasonPass.claim(save, catalog, policy, seasonId,
                                        tier.getString("track"), tier.getInt("tier")))
                            claimed++;
                    }
                }
            // This check runs after the tier loop, so the claims above are attempted before a
            // disabled or hidden season is reported.
            if (!visible || !policy.getBoolean("rewardsEnabled"))
                throw new IOException("Season Pass unavailable");
        } else if (action.equals("ticket")) {
            long ticketId = request.getLong("ticketId");
            long priceId = request.getLong("priceId");
            String requestId = request.getString("operation");
            // A request whose "scout:" receipt is already recorded skips the ownership and season
            // check, so replaying the same operation does not fail on a ticket the first run may
            // have spent.
            if (!OfflineRewards.has(save, "scout:" + requestId))
                requireTicket(save, catalog, ticketId);
            JSONObject contract = catalog.getJSONObject("seasonTicketContracts")
                    .getJSONObject(Long.toString(ticketId));
            if (!contract.getJSONObject("prices").has(Long.toString(priceId)))
                throw new IOException("Ticket price mismatch");
            // `ticketAmount` is the contract's cost for the chosen price id. `_offlineRequestId`
            // ties the draw to the "scout:" receipt that is read back below.
            JSONObject draw = new JSONObject().put("lotteryPriceId", priceId)
                    .put("ticketId", ticketId)
                    .put("ticketAmount", contract.getJSONObject("prices")
                            .getLong(Long.toString(priceId)))
                    .put("gemAmount", 0)
                    .put("_offlineRequestId", requestId);
            // `selectedLotteryItemId` is required only for contracts with choices, and `getLong`
            // throws if the request omits it.
            if (contract.has("choices"))
                draw.put("selectedLotteryItemId", request.getLong("selectedLotteryItemId"));
            OfflineEconomy.apply(save, "/api/lottery/draw", draw, catalog);
            // The receipt is expected to have been written by the apply call just above, under the
            // same request id.
            JSONObject tableReceipt = OfflineRewards.receipt(save, "scout:" + requestId);
            save.getJSONObject("forge").put("lastSeasonTicketResult", rewardText(catalog,
                    tableReceipt.getJSONArray("rewards")));
        } else
            throw new IOException("Unknown Season Pass action");
        // `claimedTiers` stays 0 for select and ticket.
        return new JSONObject().put("claimedTiers", claimed)
                .put("restartRequired", true);
    }

    /**
     * A ticket is owned only when an item row exists with an amount above zero. A row without an
     * amount counts as 0.
     */
    static boolean ownsTicket(JSONObject save, long ticketId) throws JSONException {
        JSONObject item = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("item"),
                "itemId", ticketId);
        return item != null && item.optLong("amount") > 0;
    }
    /**
     * The week is taken from the last entry of `forge.timeline.weeks`, and defaults to 1 when that
     * array is absent or empty. For example, weeks [{week:1},{week:4}] give week 4.
     */
    static JSONObject policy(JSONObject save, JSONObject catalog)
            throws IOException, JSONException {
        JSONArray weeks = save.getJSONObject("forge").getJSONObject("timeline")
                .optJSONArray("weeks");
        int week = weeks == null || weeks.length() == 0
                ? 1 : weeks.getJSONObject(weeks.length() - 1).getInt("week");
        return OfflineHolidayPasses.decorate(save, catalog,
                OfflineSeasonPassSchedule.policy(save, catalog, week));
    }

    /**
     * The season lookup runs before the ownership test, so an unknown ticket id throws even when
     * the item is held. Holding the ticket is enough; otherwise rewards must be enabled and the
     * ticket's season must be among `claimableSeasonIds`.
     */
    static void requireTicket(JSONObject save, JSONObject catalog, long ticketId)
            throws IOException, JSONException {
        JSONObject policy = policy(save, catalog);
        long season = ticketSeason(catalog, ticketId);
        if (ownsTicket(save, ticketId)) return;
        if (!policy.getBoolean("rewardsEnabled") || !OfflineCalendarAccess.contains(
                policy.getJSONArray("claimableSeasonIds"), season))
            throw new IOException("This Season Pass ticket has not opened on this save");
    }

    /**
     * Builds a line from the grants, with each grant written as "name × amount" and the grants
     * joined with " · ". Type 5 is looked up in characters, 7 in imaginations, 2 in equipment and
     * the rest in items. The name falls back to `rewardNames`, then to "Item <id>". Type 3 is
     * always named "Cubes". Example: [{type:3,amount:100},{type:5,id:12,amount:1}] with character
     * 12 named "A" gives "Cubes × 100 · A × 1".
     */
    static String rewardText(JSONObject catalog, JSONArray grants) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            long id = grant.optLong("id");
            int type = grant.getInt("type");
            String kind = type == 5 ? "characters" : type == 7 ? "imaginations"
                    : type == 2 ? "equipment" : "items";
            JSONObject row = catalog.optJSONObject(kind) == null ? null
                    : catalog.getJSONObject(kind).optJSONObject(Long.toString(id));
            String name = row == null ? catalog.optJSONObject("rewardNames") == null
                    ? "Item " + id
                    : catalog.getJSONObject("rewardNames").optString(Long.toString(id), "Item " + id)
                    : row.optString("name", "Item " + id);
            if (type == 3) name = "Cubes";
            if (i > 0) text.append(" · ");
            text.append(name).append(" × ").append(grant.getLong("amount"));
        }
        return text.toString();
    }

    /**
     * Returns the first catalog season whose `ticketIds` contain the ticket, and throws
     * `IOException` when none does.
     */
    static long ticketSeason(JSONObject catalog, long ticketId)
            throws IOException, JSONException {
        JSONArray seasons = catalog.getJSONObject("seasonPass").getJSONArray("seasons");
        for (int s = 0; s < seasons.length(); s++) {
            JSONArray ids = seasons.getJSONObject(s).getJSONArray("ticketIds");
            for (int i = 0; i < ids.length(); i++)
                if (ids.getLong(i) == ticketId)
                    return seasons.getJSONObject(s).getLong("seasonId");
        }
        throw new IOException("Unknown Season Pass ticket");
    }

    /**
     * The season's tiers are paired with the catalog season's tiers by index, so both must list
     * tiers in the same order. A view season must also have a catalog season with the same id.
     */
    static JSONObject view(JSONObject save, JSONObject catalog)
            throws IOException, JSONException {
        JSONObject policy = policy(save, catalog);
        JSONObject view = OfflineSeasonPass.view(save, catalog, policy);
        view.put("policy", policy);
        // `optString` yields an empty string when no ticket has been drawn yet.
        view.put("lastTicketResult", save.getJSONObject("forge")
                .optString("lastSeasonTicketResult"));
        JSONArray seasons = view.getJSONArray("seasons");
        JSONArray catalogSeasons = catalog.getJSONObject("seasonPass").getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            JSONObject source = null;
            for (int j = 0; j < catalogSeasons.length(); j++)
                if (catalogSeasons.getJSONObject(j).getLong("seasonId") == season.getLong("seasonId"))
                    source = catalogSeasons.getJSONObject(j);
            JSONArray tiers = season.getJSONArray("tiers");
            JSONArray sourceTiers = source.getJSONArray("tiers");
            for (int j = 0; j < tiers.length(); j++)
                tiers.getJSONObject(j).put("rewardText",
                        rewardText(catalog, sourceTiers.getJSONObject(j).getJSONArray("grants")));

            JSONArray panels = new JSONArray();
            JSONArray tickets = source.getJSONArray("ticketIds");
            for (int j = 0; j < tickets.length(); j++) {
                long ticketId = tickets.getLong(j);
                JSONObject contract = catalog.getJSONObject("seasonTicketContracts")
                        .getJSONObject(Long.toString(ticketId));
                JSONObject owned = OfflineEconomy.find(save.getJSONObject("tables")
                        .getJSONArray("item"), "itemId", ticketId);
                JSONArray prices = new JSONArray();
                Iterator<String> priceKeys = contract.getJSONObject("prices").keys();
                while (priceKeys.hasNext()) {
                    String priceKey = priceKeys.next();
                    JSONObject price = catalog.getJSONObject("prices").getJSONObject(priceKey);
                    JSONObject state = OfflineEconomy.find(save.getJSONObject("tables")
                            .getJSONArray("lotteryPrice"), "lotteryPriceId", Long.parseLong(priceKey));
                    // A remaining value of -1 marks a price with no limit (a limit of 0 or
                    // absent). Otherwise it is the limit minus the draws already made, floored at
                    // 0. Example: limit 5 with drawCount 2 gives 3, and with drawCount 7 gives 0.
                    int limit = price.optInt("limit") == 0 ? -1
                            : Math.max(0, price.getInt("limit") - (state == null ? 0
                            : state.optInt("drawCount")));
                    prices.put(new JSONObject()
                            .put("remaining", limit)
                            .put("priceId", Long.parseLong(priceKey))
                            .put("count", price.getInt("drawType") == 1 ? 1 : 11)
                            .put("cost", contract.getJSONObject("prices").getLong(priceKey)));
                }
                JSONObject banner = catalog.getJSONObject("banners")
                        .optJSONObject(Long.toString(contract.getLong("bannerId")));
                JSONArray choices = new JSONArray();
                if (contract.has("choices")) {
                    JSONArray rows = contract.getJSONArray("choices");
                    for (int k = 0; k < rows.length(); k++) {
                        JSONObject choice = rows.getJSONObject(k);
                        JSONObject character = catalog.getJSONObject("characters")
                                .getJSONObject(Long.toString(choice.getLong("id")));
                        choices.put(new JSONObject().put("rowId", choice.getLong("rowId"))
                                .put("name", character.getString("name")));
                    }
                }
                // The panel name prefers the contract name, then the banner name, then "Season
                // ticket scout".
                panels.put(new JSONObject().put("ticketId", ticketId)
                        .put("name", contract.optString("name", banner == null ? "Season ticket scout"
                                : banner.optString("name", "Season ticket scout")))
                        .put("amount", owned == null ? 0 : owned.optLong("amount"))
                        .put("prices", prices).put("choices", choices));
            }
            // Archive slots read the "default" points entry; other saves read the entry keyed by
            // the pace setting.
            season.put("tickets", panels).put("pointsPerClear",
                source.getJSONObject("pointsPerClear")
                        .getLong(OfflineSlotPolicy.archive(save) ? "default"
                                : save.getJSONObject("forge").getJSONObject("settings")
                                        .getString("pace")));
        }
        return view;
    }
}
