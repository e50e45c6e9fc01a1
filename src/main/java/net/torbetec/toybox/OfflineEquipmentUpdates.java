/*
 * Checks proposed equipment changes against a JSON snapshot of the offline player's tables before
 * they take effect. consume accepts stock deletions either as a sale backed by item gains or as
 * material for raising another stock row's limitBreakCount, then drops the deleted rows from
 * tables. craft checks new gift and stock rows against recipe costs in rules, the matching item
 * decreases and the info counters, then appends copies of the new rows. crafting decides whether a
 * batch of pushes is crafting work, using fingerprint's key-order-independent hash of pushes to
 * look up stored receipts. Rejected input is reported with IOException, which craft rethrows
 * unchecked.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEquipmentUpdates {
    private OfflineEquipmentUpdates() {
    }

    /**
     * tables holds the current rows by table name, while deletes and updates hold the proposed
     * removals and writes; tables changes only at the end, after every consumed row has passed,
     * when its equipmentStock array is replaced.
     */
    public static void consume(JSONObject tables, JSONObject deletes, JSONObject updates) throws IOException, JSONException {
        if (deletes.length() == 0) {
            return;
        }
        // Only equipmentStock may be deleted here; any other table, alone or alongside it, is
        // rejected.
        if (deletes.length() != 1 || !deletes.has("equipmentStock")) {
            throw new IOException("Unsupported deletion table");
        }
        JSONArray consumed = deletes.getJSONArray("equipmentStock");
        JSONArray put = updates.optJSONArray("equipmentStock");
        JSONArray stock = tables.getJSONArray("equipmentStock");
        // An empty deletion list leaves stock untouched even when updates carry stock rows.
        if (consumed.length() == 0) {
            return;
        }
        // Deleting stock without updating any other stock is treated as a sale.
        boolean sold = put == null || put.length() == 0;
        // A sale must raise at least one item amount and may lower none; a stored 100 updated to
        // 150 counts as payment, 100 to 100 passes but pays nothing, and 100 to 90 is rejected,
        // with items absent from tables counting as stored 0.
        if (sold) {
            JSONArray proceeds = updates.optJSONArray("item");
            if (proceeds == null || proceeds.length() == 0) {
                throw new IOException("Equipment sale requires proceeds");
            }
            Set<Long> homes = new HashSet<>();
            boolean paid = false;
            for (int i = 0; i < proceeds.length(); i++) {
                JSONObject item = proceeds.getJSONObject(i);
                long itemId = item.getLong("itemId");
                // Each itemId may appear once, so one item cannot be reported twice.
                if (!homes.add(itemId)) {
                    throw new IOException("Repeated sale proceeds");
                }
                JSONObject current = OfflineEconomy.find(tables.getJSONArray("item"), "itemId", itemId);
                long stored = current == null ? 0 : current.getLong("amount");
                long value = item.getLong("amount");
                if (value < stored) {
                    throw new IOException("Sale proceeds cannot spend items");
                }
                paid |= value > stored;
            }
            if (!paid) {
                throw new IOException("Equipment sale has no proceeds");
            }
        }
        // removed rejects repeated ids here and later drives the filtering of stock.
        Set<Long> removed = new HashSet<>();
        for (int i = 0; i < consumed.length(); i++) {
            JSONObject request = consumed.getJSONObject(i);
            long id = request.getLong("id");
            if (!removed.add(id)) {
                throw new IOException("Repeated equipment consumption");
            }
            JSONObject current = OfflineEconomy.find(stock, "id", id);
            long expectedUser = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
            long requestUser = request.getLong("userId");
            long equipmentId = request.getLong("equipmentId");
            // The row must exist and belong to the user in info row 0; a request equipmentId or
            // userId of 0 skips that comparison, and any other value must match.
            if (current == null
                    || (equipmentId != 0 && current.getLong("equipmentId") != equipmentId)
                    || current.getLong("userId") != expectedUser
                    || (requestUser != 0 && requestUser != expectedUser)) {
                throw new IOException("Unknown equipment consumption identity");
            }
            // Favorites may be sold but not spent as limit-break material.
            if (!sold && current.optBoolean("isFavorite")) {
                throw new IOException("Favorite equipment cannot be consumed");
            }
            // Each pc slot holding this stock id must be cleared in the same batch by exactly one
            // update for that pcId, with a matching userId and the slot set to 0; outside a sale
            // this check always throws, so equipped stock can only leave through a sale.
            JSONArray pcs = tables.getJSONArray("pc");
            for (int p = 0; p < pcs.length(); p++) {
                for (String slot : new String[] {"weaponEquipmentStockId", "armorEquipmentStockId", "badgeEquipmentStockId"}) {
                    if (pcs.getJSONObject(p).optLong(slot) != id) {
                        continue;
                    }
                    JSONObject pc = pcs.getJSONObject(p);
                    JSONArray pcUpdates = updates.optJSONArray("pc");
                    JSONObject detach = null;
                    for (int j = 0; pcUpdates != null && j < pcUpdates.length(); j++) {
                        JSONObject update = pcUpdates.getJSONObject(j);
                        if (update.optLong("pcId") != pc.getLong("pcId")) {
                            continue;
                        }
                        // Two updates for the same pc are rejected rather than choosing one.
                        if (detach != null) {
                            throw new IOException("Repeated consumption unequip");
                        }
                        detach = update;
                    }
                    // The -1 default makes a missing userId fail the comparison, and has(slot)
                    // keeps a missing slot from reading as 0.
                    if (!sold || detach == null || detach.optLong("userId", -1) != pc.getLong("userId")
                            || !detach.has(slot) || detach.getLong(slot) != 0) {
                        throw new IOException("Equipped stock cannot be consumed");
                    }
                }
            }
            // A sale needs no target; otherwise some update must raise limitBreakCount on another
            // existing row of the same equipmentId, so consuming a copy of equipment 12 passes if
            // a different equipment 12 row goes from limitBreakCount 2 to 3, but not if it stays
            // at 2 or changes equipmentId.
            boolean ownedTarget = sold;
            for (int j = 0; put != null && j < put.length(); j++) {
                JSONObject update = put.getJSONObject(j);
                long targetId = update.getLong("id");
                // An update aimed at the row being consumed is rejected outright.
                if (targetId == id) {
                    throw new IOException("Consumed equipment is also an update target");
                }
                // Update ids not found in stock, such as newly created rows, cannot serve as the
                // target.
                JSONObject target = OfflineEconomy.find(stock, "id", targetId);
                if (target == null || target.getLong("equipmentId") != current.getLong("equipmentId")) {
                    continue;
                }
                // A missing equipmentId or limitBreakCount defaults to the target's value, which
                // keeps the id but fails the strictly-greater test.
                if (update.optLong("equipmentId", target.getLong("equipmentId")) != target.getLong("equipmentId")
                        || update.optInt("limitBreakCount", target.getInt("limitBreakCount")) <= target.getInt("limitBreakCount")) {
                    continue;
                }
                ownedTarget = true;
            }
            if (!ownedTarget) {
                throw new IOException("Consumed stock has no matching limit-break target");
            }
        }
        // Rows keep their order minus the removed ids, and the array is replaced only after every
        // check has passed.
        JSONArray retained = new JSONArray();
        for (int i = 0; i < stock.length(); i++) {
            if (!removed.contains(stock.getJSONObject(i).getLong("id"))) {
                retained.put(stock.getJSONObject(i));
            }
        }
        tables.put("equipmentStock", retained);
    }

    /**
     * Returns without further checks when updates hold no new crafted rows; on success it appends
     * copies of the accepted rows to data.tables, and the update rows get userId set to the info
     * user as they are checked.
     */
    public static void craft(JSONObject data, JSONObject updates, JSONObject deletes, JSONObject rules) {
        try {
            JSONObject tables = data.getJSONObject("tables");
            JSONObject userInfo = tables.getJSONArray("info").getJSONObject(0);
            JSONObject recipeConfig = rules.optJSONObject("equipmentCrafting");
            JSONArray acceptedGift = new JSONArray();
            JSONArray acceptedStock = new JSONArray();
            Map<Long, Long> requested = new HashMap<>();
            Set<Long> craftedGift = new HashSet<>();
            Set<Long> craftedEquipment = new HashSet<>();
            long expectedUser = userInfo.getLong("userId");
            String[] tableNames = {"gift", "equipmentStock"};
            // A row counts as crafted output only if its id is not already in its table; gifts
            // also need the crafting reasonId, and other gifts are ignored.
            for (String tableName : tableNames) {
                JSONArray rows = updates.optJSONArray(tableName);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    long id = row.getLong("id");
                    if (OfflineEconomy.find(tables.getJSONArray(tableName), "id", id) != null) {
                        continue;
                    }
                    boolean gift = tableName.equals("gift");
                    if (gift && row.optLong("reasonId") != 400100011001L) {
                        continue;
                    }
                    // Gifts name their recipe by itemId and carry an amount, while stock rows name
                    // it by equipmentId and count as 1, both summed into one requested map keyed
                    // by recipe id.
                    long recipeId = row.getLong(gift ? "itemId" : "equipmentId");
                    long amount = gift ? row.getLong("amount") : 1;
                    if (recipeConfig == null || !recipeConfig.getJSONObject("recipes").has(Long.toString(recipeId))) {
                        throw new IOException("Unknown equipment crafting recipe");
                    }
                    long owner = row.optLong("userId", expectedUser);
                    // An owner of 0 or absent is accepted and then overwritten with the info user;
                    // amounts outside 1..1000 are rejected per row.
                    if ((owner != 0 && owner != expectedUser) || id <= 0 || amount <= 0 || amount > 1000) {
                        throw new IOException("Invalid crafting output identity");
                    }
                    if (gift) {
                        // New ids must exceed the snapshot's lastGiftId, and the set add refuses
                        // duplicates within the batch.
                        if (!craftedGift.add(id) || id <= userInfo.optLong("lastGiftId") || row.getInt("rewardType") != 2
                                || row.getInt("state") != 0 || row.optInt("level") > 1
                                || row.optInt("level") < 0 || row.optLong("senderId") != 0
                                || (row.optInt("senderType") != 0 && row.optInt("senderType") != 2)) {
                            // The message reports the checked fields, with senderId reduced to a 0
                            // or 1 flag.
                            throw new IOException("Craft gift fields: " + id + "," + userInfo.optLong("lastGiftId") + ","
                                    + row.optInt("rewardType") + "," + row.optInt("state") + ","
                                    + row.optInt("level") + ","
                                    + (row.optLong("senderId") == 0 ? 0 : 1) + "," + row.optInt("senderType"));
                        }
                        acceptedGift.put(row);
                    } else {
                        // Crafted stock must start at refining level 1 with no limit breaks, not
                        // be a favorite, have no filled ability slots, and take an id above
                        // lastEquipmentStockId.
                        if (!craftedEquipment.add(id) || id <= userInfo.optLong("lastEquipmentStockId")
                                || row.getInt("refiningLevel") != 1
                                || row.getInt("limitBreakCount") != 0
                                || row.optBoolean("isFavorite")
                                || (row.optJSONArray("abilitySlots") != null
                                && row.getJSONArray("abilitySlots").length() != 0)) {
                            throw new IOException("Invalid crafted stock");
                        }
                        acceptedStock.put(row);
                    }
                    row.put("userId", expectedUser);
                    requested.put(recipeId, (requested.containsKey(recipeId) ? requested.get(recipeId) : 0) + amount);
                }
            }
            // With no crafted output the call returns before deletes, items or info are examined.
            if (requested.isEmpty()) {
                return;
            }
            if (deletes.length() != 0) {
                throw new IOException("Crafting cannot delete inventory");
            }
            Map<Long, Long> costs = new HashMap<>();
            long totalOutputAmount = 0;
            // Total output across recipes is capped at 1000, and each per-unit cost is multiplied
            // by the requested amount and summed per item; recipe costs {"5": 3} with two gifts of
            // amount 2 give item 5 a cost of 12.
            for (Map.Entry<Long, Long> request : requested.entrySet()) {
                totalOutputAmount += request.getValue();
                if (totalOutputAmount > 1000) {
                    throw new IOException("Crafting batch too large");
                }
                JSONObject recipe = recipeConfig.getJSONObject("recipes").getJSONObject(request.getKey().toString());
                JSONObject recipeCosts = recipe.getJSONObject("costs");
                Iterator<String> itemIds = recipeCosts.keys();
                while (itemIds.hasNext()) {
                    String rawId = itemIds.next();
                    long itemId = Long.parseLong(rawId);
                    long quantity = recipeCosts.getLong(rawId) * request.getValue();
                    // A zero or negative product is rejected.
                    if (quantity <= 0) {
                        throw new IOException("Invalid crafting cost");
                    }
                    costs.put(itemId, (costs.containsKey(itemId) ? costs.get(itemId) : 0) + quantity);
                }
            }
            JSONArray itemRows = updates.optJSONArray("item");
            Set<Long> changed = new HashSet<>();
            // Each item update must lower the stored amount by exactly its cost, so with cost 12
            // and 20 stored the update must say 8; items outside the recipe have cost 0 and must
            // stay unchanged, and missing stored rows count as 0.
            for (int i = 0; itemRows != null && i < itemRows.length(); i++) {
                JSONObject row = itemRows.getJSONObject(i);
                long itemId = row.getLong("itemId");
                long resultAmount = row.getLong("amount");
                JSONObject old = OfflineEconomy.find(tables.getJSONArray("item"), "itemId", itemId);
                long oldAmount = old == null ? 0 : old.getLong("amount");
                long cost = costs.containsKey(itemId) ? costs.get(itemId) : 0;
                long owner = row.optLong("userId", expectedUser);
                if (!changed.add(itemId) || resultAmount < 0 || oldAmount - resultAmount != cost
                        || (owner != 0 && owner != expectedUser)) {
                    throw new IOException("Crafting materials do not match recipe");
                }
                row.put("userId", expectedUser);
            }
            // Every costed item needs an update, otherwise its materials would go undeducted.
            if (!changed.containsAll(costs.keySet())) {
                throw new IOException("Crafting materials missing");
            }
            // Exactly one info row is required, and its lastGiftId and lastEquipmentStockId must
            // reach the highest crafted ids.
            JSONArray infoRows = updates.optJSONArray("info");
            if (infoRows == null || infoRows.length() != 1) {
                throw new IOException("Crafting counters missing");
            }
            JSONObject info = infoRows.getJSONObject(0);
            long infoOwner = info.optLong("userId", expectedUser);
            if (infoOwner != 0 && infoOwner != expectedUser) {
                throw new IOException("Crafting info owner mismatch");
            }
            info.put("userId", expectedUser);
            for (long id : craftedGift) {
                if (info.optLong("lastGiftId") < id) {
                    throw new IOException("Crafting gift counter mismatch");
                }
            }
            for (long id : craftedEquipment) {
                if (info.optLong("lastEquipmentStockId") < id) {
                    throw new IOException("Crafting stock counter mismatch");
                }
            }
            // The toString round-trip copies the rows, so tables do not share objects with
            // updates.
            for (int i = 0; i < acceptedGift.length(); i++) {
                tables.getJSONArray("gift").put(new JSONObject(acceptedGift.getJSONObject(i).toString()));
            }
            for (int i = 0; i < acceptedStock.length(); i++) {
                tables.getJSONArray("equipmentStock").put(new JSONObject(acceptedStock.getJSONObject(i).toString()));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true as soon as any push carries a crafting-reason gift or a stock row whose id is
     * absent from tables; otherwise it is true only when some push held stock rows and
     * data.offlineCraftingPushReceipts has the fingerprint of the whole pushes array as a key.
     */
    public static boolean crafting(JSONObject data, JSONArray pushes) throws UnsupportedEncodingException,
            NoSuchAlgorithmException,
            JSONException {
        JSONObject tables = data.getJSONObject("tables");
        boolean crafted = false;
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject put = pushes.getJSONObject(i).getJSONObject("put");
            JSONArray gifts = put.optJSONArray("gift");
            JSONArray stock = put.optJSONArray("equipmentStock");
            // crafted stays set once any push has stock rows, even if all of them already exist in
            // tables.
            crafted |= stock != null && stock.length() > 0;
            for (int j = 0; gifts != null && j < gifts.length(); j++) {
                if (gifts.getJSONObject(j).optLong("reasonId") == 400100011001L) {
                    return true;
                }
            }
            for (int j = 0; stock != null && j < stock.length(); j++) {
                if (OfflineEconomy.find(tables.getJSONArray("equipmentStock"), "id",
                        stock.getJSONObject(j).getLong("id")) == null) {
                    return true;
                }
            }
        }
        return crafted && data.optJSONObject("offlineCraftingPushReceipts") != null
                && data.getJSONObject("offlineCraftingPushReceipts").has(fingerprint(pushes));
    }

    /**
     * Hashes the canonical text of pushes as UTF-8 with SHA-256 and returns 64 lowercase hex
     * characters.
     */
    public static String fingerprint(JSONArray pushes) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            JSONException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical(pushes).getBytes("UTF-8"));
        StringBuilder text = new StringBuilder();
        for (byte value : hash) {
            // Masking with 0xff turns signed bytes into 0..255, so -1 prints as ff.
            text.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * Sorts object keys so the same content in another key order gives the same text, while array
     * order is kept; each entry is followed by a comma, so {"b":1,"a":[2]} becomes
     * {"a":[2,],"b":1,}, strings are quoted with JSONObject.quote and other leaves use
     * String.valueOf.
     */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                names.add(iterator.next());
            }
            Collections.sort(names);
            StringBuilder text = new StringBuilder("{");
            for (String name : names) {
                text.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))).append(',');
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder text = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                text.append(canonical(array.get(i))).append(',');
            }
            return text.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so the original exception is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
