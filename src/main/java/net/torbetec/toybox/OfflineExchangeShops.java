/*
 * Applies a shop catalog (shops, offers and ordinalSeasons) to exchange records. acknowledge
 * rewrites a submitted exchange so catalog entries carry the saved count and timestamp, and
 * refuses any increase. project gives every catalog shop in a response a packed display readState,
 * and require rejects an offer whose shop is closed. available decides openness by shop kind:
 * ordinal season rotation, event calendar, a system flag, or owned currencies. deadline gives the
 * seconds that displayState packs with availability and the read bit; acknowledge, project and
 * require return without change when the catalog is null.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Checks and projects exchange shop entries against the saved state and the
// shop catalog.
public final class OfflineExchangeShops {
    private OfflineExchangeShops() {
    }

    public static void acknowledge(JSONObject state, JSONObject exchange,
            JSONObject catalog) throws IOException, JSONException {
        if (catalog == null) return;
        JSONArray submitted = exchange.optJSONArray("exchangedItem");
        if (submitted == null) return;
        JSONArray retained = new JSONArray();
        JSONArray saved = state.getJSONArray("exchangedItem");
        for (int index = 0; index < submitted.length(); index++) {
            // Each entry is copied, so the rewritten values go only into the new array.
            JSONObject echo = new JSONObject(submitted.getJSONObject(index).toString());
            if (!catalog.getJSONObject("shops").has(Long.toString(
                    echo.getLong("exchangeOutputItemId")))) {
                // Entries for outputs outside the catalog pass through unchanged.
                retained.put(echo);
                continue;
            }
            JSONObject current = OfflineEconomy.find(saved, "exchangeOutputItemId",
                    echo.getLong("exchangeOutputItemId"));
            // The saved count is authoritative; a request may never raise it.
            long authoritative = current == null ? 0 : current.optLong("count");
            if (echo.has("count") && echo.getLong("count") > authoritative) {
                throw new IOException("Exchange counts must use the exchange transaction");
            }
            // Only bit 0 is kept; for example readState 3 becomes 1 and 2 becomes 0.
            int requested = echo.optInt("readState") & 1;
            // Requests for unsaved outputs are dropped unless bit 0 of readState is set.
            if (current == null && requested == 0) continue;
            // A lower submitted count is overwritten with the saved one rather than refused.
            echo.put("count", authoritative)
                    .put("lastUpdatedAt", current == null ? 0 : current.optLong("lastUpdatedAt"))
                    .put("readState", requested);
            retained.put(echo);
        }
        exchange.put("exchangedItem", retained);
    }

    public static boolean available(JSONObject state, JSONObject catalog,
            JSONObject shop) throws IOException, JSONException {
        JSONObject forge = state.getJSONObject("forge");
        JSONObject tables = state.getJSONObject("tables");
        String kind = shop.getString("kind");
        long shopId = shop.getLong("owner");
        if (kind.equals("ordinal")) {
            // Ordinal shops are closed unless this system flag is on.
            if (!flag(tables, 91210004L)) return false;
            JSONObject schedule = forge.optJSONObject("ordinalSchedule");
            long visible = 0;
            JSONArray known = tables.getJSONArray("pvpStatus");
            if (known.length() != 0) visible = known.getJSONObject(0).optLong("pvpId");
            // The visible season is the first pvpStatus row's pvpId, overridden by activeSeasonId
            // whenever a schedule exists.
            if (schedule != null) visible = schedule.optLong("activeSeasonId", visible);
            if (shopId == visible) return true;
            // During the first three days of a week the previous season's shop
            // stays available.
            if (schedule == null || schedule.optLong("elapsedDays") < 7
                    || schedule.optLong("elapsedDays") % 7 >= 3) return false;
            JSONArray seasons = catalog.getJSONArray("ordinalSeasons");
            // Example: seasons [A, B, C] and elapsedDays 23 give bucket 3 and day 2 of the week.
            // Index 3 % 3 = 0 must be the visible season A; the previous index (3 + 3 - 1) % 3 = 2
            // is C, so shop C stays open.
            int current = (int)((schedule.getLong("elapsedDays") / 7) % seasons.length());
            if (seasons.getLong(current) != visible) return false;
            long elapsedBucket = schedule.getLong("elapsedDays") / 7;
            int previous = (int)((elapsedBucket + seasons.length() - 1) % seasons.length());
            return shopId == seasons.getLong(previous);
        }
        if (kind.equals("event")) {
            JSONObject access = forge.optJSONObject("calendarAccess");
            return access != null && OfflineCalendarAccess.contains(
                    access.getJSONArray("shopEventIds"), shopId);
        }
        if (kind.equals("cathedral")) return flag(tables, 91210015L);
        if (!kind.equals("material")) throw new IOException("Unknown exchange shop kind");
        JSONArray material = shop.getJSONArray("currencies");
        for (int index = 0; index < material.length(); index++) {
            JSONObject owned = OfflineEconomy.find(tables.getJSONArray("item"),
                    "itemId", material.getLong(index));
            if (owned == null || owned.optLong("amount") <= 0) return false;
        }
        // A material shop with an empty currency list is closed.
        return material.length() > 0;
    }

    static long deadline(JSONObject state, JSONObject catalog, JSONObject shop)
            throws JSONException {
        JSONObject forge = state.getJSONObject("forge");
        String kind = shop.getString("kind");
        long shopId = shop.getLong("owner");
        if (kind.equals("ordinal")) {
            JSONObject schedule = forge.optJSONObject("ordinalSchedule");
            if (schedule == null || !schedule.has("lastBucket")) return 0;
            long elapsed = schedule.getLong("elapsedDays");
            long bucket = elapsed / 7;
            JSONArray seasons = catalog.getJSONArray("ordinalSeasons");
            // If this week's season is not this shop, the previous week is tried, matching the
            // grace period in available.
            if (seasons.getLong((int)(bucket % seasons.length())) != shopId) --bucket;
            if (bucket < 0 || seasons.getLong((int)(bucket % seasons.length())) != shopId) return 0;
            // Example: lastBucket 5, elapsedDays 23 and bucket 3 give (5 - 23 + 21 + 10) * 86400 +
            // 21600 = 1144800.
            return (schedule.getLong("lastBucket") - elapsed + bucket * 7 + 10) * 86400 + 21600;
        }
        JSONObject access = forge.optJSONObject("calendarAccess");
        JSONObject ends = access == null ? null : access.optJSONObject("shopEndSeconds");
        // Only event shops read an end time, keyed by shop id; every other case gives 0.
        return kind.equals("event") && ends != null ? ends.optLong(Long.toString(shopId)) : 0;
    }

    static int displayState(JSONObject state, JSONObject catalog, JSONObject shop,
            int readState) throws IOException, JSONException {
        long remainingMinutes = deadline(state, catalog, shop) / 60;
        // Minutes must fit above the six low bits, 26 bits at most. For example, an open shop with
        // read bit 1 and 120 minutes packs to 0x20 | 0x10 | 1 | 7680 = 7729.
        if (remainingMinutes < 0 || remainingMinutes > 0x3ffffff) {
            throw new IOException("Exchange deadline exceeds native display range");
        }
        int positiveState = available(state, catalog, shop) ? 0x20 : 0;
        return positiveState | 0x10 | (readState & 1) | (int) (remainingMinutes << 6);
    }

    private static boolean flag(JSONObject tables, long id) throws JSONException {
        JSONObject flag = OfflineEconomy.find(tables.getJSONArray("systemFlag"),
                "systemFlagId", id);
        // A flag counts as on only when its flagValue is exactly 1.
        return flag != null && flag.optInt("flagValue") == 1;
    }

    public static JSONObject project(JSONObject state, JSONObject response,
            JSONObject catalog) throws IOException, JSONException {
        if (catalog == null || !response.has("exchangedItem")) return response;
        if (catalog.getInt("schema") != 1) {
            throw new IOException("Unsupported exchange shop catalog");
        }
        JSONArray saved = response.getJSONArray("exchangedItem");
        JSONArray all = new JSONArray();
        Map<Long, JSONObject> captured = new HashMap<>();
        // Catalog-backed echoes are copied before their readState is rewritten.
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.getJSONObject(i);
            long id = item.getLong("exchangeOutputItemId");
            if (catalog.getJSONObject("shops").has(Long.toString(id))) {
                item = new JSONObject(item.toString());
            }
            all.put(item);
            if (!captured.containsKey(id)) {
                // Only the first echo per output item receives the display state.
                captured.put(id, item);
            }
        }
        // Throws if the info table is empty; the id is only needed for placeholders.
        Object playerId = state.getJSONObject("tables").getJSONArray("info")
                .getJSONObject(0).get("userId");
        // Every catalog shop gets a display state; placeholders are appended after the saved
        // entries.
        Iterator<String> ids = catalog.getJSONObject("shops").keys();
        while (ids.hasNext()) {
            String key = ids.next();
            long id = Long.parseLong(key);
            JSONObject item = captured.get(id);
            if (item == null) {
                // Placeholder for a catalog shop the save has no echo for.
                item = new JSONObject().put("userId", playerId)
                        .put("exchangeOutputItemId", id).put("count", 0)
                        .put("lastUpdatedAt", 0);
                all.put(item);
            }
            item.put("readState", displayState(state, catalog,
                    catalog.getJSONObject("shops").getJSONObject(key),
                    item.optInt("readState")));
        }
        response.put("exchangedItem", all);
        return response;
    }

    public static void require(JSONObject state, JSONObject catalog, long offerId)
            throws IOException, JSONException {
        if (catalog == null) return;
        // An offer missing from offers maps to shop "0", so unless such a shop exists it is not
        // restricted.
        String shopId = Long.toString(catalog.getJSONObject("offers")
                .optLong(Long.toString(offerId)));
        JSONObject shop = catalog.getJSONObject("shops").optJSONObject(shopId);
        if (shop != null && !available(state, catalog, shop)) {
            throw new IOException("This exchange shop is outside its available window");
        }
    }
}
