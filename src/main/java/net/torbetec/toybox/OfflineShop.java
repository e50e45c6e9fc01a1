package net.torbetec.toybox;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Forge Points shop catalogue for the game's shop: the balance, the fixed products of
 * forgeConfig.catalog and the daily pack offers of the current selection. Purchases go through
 * the Forge "shopPurchase" action with the product key.
 */
public final class OfflineShop {
    private OfflineShop() {
    }

    /**
     * view is OfflineState.shopView(). Cube products show the amount the save's pace grants, as
     * OfflineForge.purchase pays it; other products show their item and units.
     */
    public static String catalogFrom(JSONObject view, JSONObject economy) throws IOException, JSONException {
        JSONObject forgeConfig = economy.getJSONObject("forgeConfig");
        JSONObject catalog = forgeConfig.getJSONObject("catalog");
        JSONArray products = new JSONArray();
        Iterator<String> keys = catalog.keys();
        while (keys.hasNext()) {
            String product = keys.next();
            JSONObject item = catalog.getJSONObject(product);
            boolean cubes = item.has("cubes");
            products.put(new JSONObject().put("product", product).put("id", item.getLong("id"))
                    .put("price", item.getLong("price"))
                    .put("rewardType", cubes ? 3 : 1)
                    .put("itemId", cubes ? 205000006L : item.getLong("itemId"))
                    .put("amount", cubes ? OfflineForge.shopCubes(forgeConfig,
                            view.getJSONObject("settings"), item) : item.optInt("amount", 1))
                    .put("limit", item.getInt("limit"))
                    .put("period", item.optString("period", "day")));
        }
        JSONObject daily = view.getJSONObject("dailyPacks");
        JSONArray offers = new JSONArray();
        JSONArray selected = daily.optJSONArray("offers");
        for (int i = 0; selected != null && i < selected.length(); i++) {
            String key = selected.getString(i);
            JSONObject offer = OfflineDailyPacks.definition(economy, key);
            offers.put(new JSONObject().put("product", key).put("id", offer.getLong("id"))
                    .put("price", offer.getLong("price"))
                    .put("rewards", new JSONArray(offer.getJSONArray("rewards").toString()))
                    .put("purchased", daily.getJSONObject("purchased").optBoolean(key)));
        }
        return new JSONObject().put("forgePoints", view.getLong("forgePoints"))
                .put("products", products)
                .put("dailyPacks", new JSONObject().put("day", daily.opt("day"))
                        .put("token", daily.opt("token")).put("offers", offers))
                .toString();
    }
}
