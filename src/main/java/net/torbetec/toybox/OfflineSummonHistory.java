/*
 * Keeps a log of up to 300 summon pulls under forge.summonHistory in the save data. record trims
 * older entries and appends one entry per new item, copying banner and item names and rarity from
 * the master tables. view returns copies of the entries, newest first, together with the cap.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the most recent summon results in the save data and exposes them newest first. */
public final class OfflineSummonHistory {
    private OfflineSummonHistory() {}

    static void record(JSONObject data, long bannerId, long priceId, JSONArray items, JSONArray resultInfos,
                       JSONObject masters, long timestamp) throws IOException, JSONException {
        // Items and result infos are paired by index, so unequal lengths are rejected before
        // anything is written.
        if (items.length() != resultInfos.length()) throw new IOException("Scout history result mismatch");
        final JSONObject forge = data.getJSONObject("forge");
        final JSONArray previous = forge.optJSONArray("summonHistory"), kept = new JSONArray();
        // This is the room left for old entries. With 290 stored and 20 new items, 280 are kept
        // (indices 10 to 289), giving 300 in total. With 300 or more new items, none are kept.
        final int retained = Math.max(0, 300 - items.length());
        if (previous != null) for (int i = Math.max(0, previous.length() - retained); i < previous.length(); ++i)
            kept.put(previous.getJSONObject(i));
        // When one call brings more than 300 items, only the last 300 are logged.
        for (int i = Math.max(0, items.length() - 300); i < items.length(); ++i) {
            final JSONObject item = items.getJSONObject(i), result = resultInfos.getJSONObject(i);
            final int type = item.getInt("type");
            final long id = item.getLong("id");
            // Type 5 reads the characters table, type 2 the equipment table, and any other type
            // the items table. A missing table or id falls back to the id as the name and to
            // rarity 0.
            final JSONObject table = masters.optJSONObject(type == 5 ? "characters"
                    : type == 2 ? "equipment" : "items");
            final JSONObject meta = table == null ? null : table.optJSONObject(Long.toString(id));
            final JSONObject banner = masters.getJSONObject("banners")
                    .optJSONObject(Long.toString(bannerId));
            // Store names and rarity with each pull so the entry stays readable without the master data.
            kept.put(new JSONObject()
                    .put("at", timestamp).put("bannerId", bannerId).put("priceId", priceId)
                    .put("banner", banner == null ? Long.toString(bannerId) : banner.optString("name", Long.toString(bannerId)))
                    .put("type", type).put("itemId", id).put("amount", item.getLong("amount"))
                    .put("name", meta == null ? Long.toString(id) : meta.optString("name", Long.toString(id)))
                    .put("rarity", meta == null ? 0 : meta.optInt("rarity")).put("isNew", result.optBoolean("isNew")));
        }
        forge.put("summonHistory", kept);
    }

    static JSONObject view(JSONObject data) throws JSONException {
        final JSONArray history = data.getJSONObject("forge").optJSONArray("summonHistory"),
                newest = new JSONArray();
        if (history != null) for (int i = history.length() - 1;
             i >= Math.max(0, history.length() - 300); --i)
            newest.put(new JSONObject(history.getJSONObject(i).toString()));
        return new JSONObject().put("pulls", newest).put("limit", 300);
    }
}
