/*
 * Applies offline economy actions to a JSON game state. apply dispatches on a request path to
 * handlers for customization purchases, mission and gift claims, item exchanges and lottery draws,
 * and hands some paths to other Offline classes. Handlers change the tables inside state in place,
 * return whether anything changed, and report rejected input as IOException. Shared helpers look
 * up rows by id, pick weighted random entries, and keep wallet and item balances between zero and
 * Integer.MAX_VALUE. grantRaw turns one typed reward into items, cubes, characters, Imaginarium
 * stock or equipment rows. Repeated requests are detected through OfflineRewards receipt keys
 * built from the request's _offlineRequestId.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineEconomy {
    /**
     * One shared generator serves both the weighted picks in choose and the additional-draw roll
     * in drawOne.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Matches path exactly against known endpoints and throws for any other path, so callers must
     * pass one of the listed paths. The boolean result reports whether state was modified.
     */
    public static boolean apply(JSONObject state, String path, JSONObject request, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (path.equals("/api/item/custom/exchange")) return customExchange(state, request, catalog);
        if (path.equals("/api/season-reward/receive")) return OfflineSeasonPass.receive(state, request, catalog);
        if (path.equals("/api/season-reward/unlock")) return OfflineSeasonPass.unlock(state, request, catalog);
        if (path.equals("/api/mission/receive")) {
            // A mission row already at state 4, the value written after a successful claim, is
            // skipped silently. Any other state except 3 rejects the whole call.
            JSONArray ids = request.getJSONArray("missionIds");
            boolean changed = false;
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                JSONObject mission = find(tables(state).getJSONArray("mission"), "missionId", id);
                if (mission == null) throw new IOException("Unknown mission");
                if (mission.getInt("state") == 4) continue;
                if (mission.getInt("state") != 3) throw new IOException("Mission incomplete");
                // Rewards are resolved in two steps: the mission id names a reward group in
                // catalog.missions, and catalog.groups maps that group id to the reward array.
                long groupId = catalog.getJSONObject("missions").getLong(Long.toString(id));
                JSONArray rewards = catalog.getJSONObject("groups").getJSONArray(Long.toString(groupId));
                OfflineRewards.grant(state, OfflineMissions.claimKey(state, id, catalog), "mission", id, rewards, catalog);
                // The row is marked claimed only after the grant returns, so a grant that throws
                // leaves the mission claimable.
                mission.put("state", 4).put("readState", 1).put("isNotifiable", false);
                changed = true;
            }
            // False when missionIds is empty or when every listed mission was already at state 4.
            return changed;
        }
        if (path.equals("/api/gift/receive")) {
            JSONArray ids = request.getJSONArray("giftIds");
            JSONArray gifts = tables(state).getJSONArray("gift");
            // Maps a gift id string to the epoch second it was claimed. It is created on first use
            // and is consulted before the gift table.
            JSONObject claims = object(state, "offlineClaimedGifts");
            long now = System.currentTimeMillis() / 1000L;
            boolean changed = false;
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                String key = Long.toString(id);
                JSONObject gift = find(gifts, "id", id);
                // An id already in the claim map grants nothing again. It only pushes the table
                // row back to state 2 if it drifted, and reports a change only in that case.
                if (claims.has(key)) { if (gift != null && gift.optInt("state") != 2) { gift.put("state", 2); changed = true; } continue; }
                // The gift must exist and sit inside its window. An expireAt of 0 means no expiry;
                // otherwise expiry is inclusive. With now = 1000 and expireAt = 1000 the gift is
                // rejected.
                if (gift == null || gift.optLong("startAt") > now
                        || gift.optLong("expireAt") > 0 && gift.getLong("expireAt") <= now) throw new IOException("Gift unavailable");
                if (gift.optInt("state") != 0) throw new IOException("Gift already received");
                // The developer gift is recognised by the id stored in the catalog and gets a
                // fixed receipt key instead of the per-gift key.
                boolean devGift = id == catalog.optLong("devGiftId");
                boolean rewardDelivery = state.getJSONObject("forge").getJSONObject("rewardDeliveries").has(key);
                // The source label is chosen in order: developer gift, then a gift listed under
                // forge.rewardDeliveries, then plain gameplay gift. The single reward is built
                // from the gift row by OfflinePresentGifts.reward.
                OfflineRewards.grant(state, devGift ? "forge.devgift.v1" : "gift:" + id,
                        devGift ? "devGift" : rewardDelivery ? "rewardDelivery" : "gameplayGift", id,
                        new JSONArray().put(OfflinePresentGifts.reward(state, gift)), catalog);
                // The claim time and state 2 are written after the grant, so a failed grant leaves
                // neither behind.
                claims.put(key, now); gift.put("state", 2); changed = true;
            }
            return changed;
        }
        if (path.equals("/api/imagination/exchange")) return OfflineImaginationExchange.exchange(state, request, catalog);
        if (path.equals("/api/item/exchange")) return exchange(state, request, catalog);
        if (path.equals("/api/lottery/draw")) return draw(state, request, catalog);
        if (path.equals("/api/lottery/point/exchange")) return OfflineScouts.exchange(state, request, catalog);
        throw new IOException("Unknown economy action");
    }
    /**
     * Get-or-create for a child object. The returned object is the one stored under root, so
     * writes to it change root directly.
     */
    private static JSONObject object(JSONObject root, String key) throws JSONException {
        if (!root.has(key)) root.put(key, new JSONObject());
        return root.getJSONObject(key);
    }
    /**
     * Throws JSONException when state has no tables object; most handlers depend on it.
     */
    private static JSONObject tables(JSONObject state) throws JSONException {
        return state.getJSONObject("tables");
    }
    // Accepts only an exact one-cube, one-copy direct-output offer that matches the
    // archive illustration entry in the catalogue's progression policy.
    private static boolean archiveIllustration(JSONObject catalog, long offerId, JSONObject offer)
            throws JSONException {
        // The optional lookups make a missing policy, map or entry return false instead of
        // throwing. Fields read later with getLong still throw if absent.
        JSONObject policy = catalog.optJSONObject("progressionPolicy");
        JSONObject offers = policy == null ? null
                : policy.optJSONObject("archiveIllustrationExchanges");
        JSONObject expected = offers == null ? null : offers.optJSONObject(Long.toString(offerId));
        // The offer must allow exactly one exchange and name the same reward and input groups that
        // the policy entry expects.
        if (expected == null || offer.optLong("limit") != 1
                || expected.getLong("group") != offer.getLong("group")
                || expected.getLong("inputGroup") != offer.getLong("inputGroup")) return false;
        JSONArray rewards = catalog.getJSONObject("groups").getJSONArray(Long.toString(offer.getLong("group")));
        JSONArray inputs = catalog.getJSONObject("exchangeInputs")
                .getJSONArray(Long.toString(offer.getLong("inputGroup")));
        // Exactly one reward, of type 1, with the expected item id and amount 1. Also exactly one
        // input, paid in cubes, whose amount equals the policy cost.
        return rewards.length() == 1 && rewards.getJSONObject(0).getInt("type") == 1
                && rewards.getJSONObject(0).getLong("id") == expected.getLong("itemId")
                && rewards.getJSONObject(0).getLong("amount") == 1
                && inputs.length() == 1 && inputs.getJSONObject(0).getBoolean("cubes")
                && inputs.getJSONObject(0).getLong("amount") == expected.getLong("cost");
    }
    /**
     * Linear scan that returns the first row whose key equals value, or null. getLong throws if
     * any scanned row lacks the key.
     */
    static JSONObject find(JSONArray rows, String key, long value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong(key) == value) return rows.getJSONObject(i);
        return null;
    }
    /**
     * Weighted pick. With weights 3 and 1 the total is 4, so pick is drawn from 0 to 3. Picks 0 to
     * 2 fall in the first entry; pick 3 becomes 0 after the first subtraction and negative after
     * the second. An entry of weight 0 can never be returned.
     */
    static JSONObject choose(JSONArray entries) throws IOException, JSONException {
        long total = 0;
        for (int i = 0; i < entries.length(); i++) {
            long weight = entries.getJSONObject(i).getLong("weight");
            if (weight < 0) throw new IOException("Invalid weight");
            // addExact makes an overflowing weight sum throw ArithmeticException instead of
            // wrapping.
            total = Math.addExact(total, weight);
        }
        // An empty list, all-zero weights, or a total above int range are rejected, because
        // nextInt needs a positive int bound.
        if (total <= 0 || total > Integer.MAX_VALUE) throw new IOException("Empty pool");
        long pick = RANDOM.nextInt((int) total);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            pick -= entry.getLong("weight");
            if (pick < 0) return entry;
        }
        throw new IOException("Invalid pool");
    }
    /**
     * amount is signed: negative values spend cubes, positive values add them. The checks keep
     * free within 0 and Integer.MAX_VALUE without overflowing. With free = 5, amount -6 fails
     * because -6 < -5.
     */
    static void cubes(JSONObject state, long amount) throws IOException, JSONException {
        JSONObject wallet = object(state, "offlineWallet");
        long free = wallet.optLong("free");
        if (amount < -free || amount > Integer.MAX_VALUE - free) throw new IOException("Insufficient cubes");
        wallet.put("free", free + amount);
    }
    private static JSONObject info(JSONObject state) throws JSONException {
        return tables(state).getJSONArray("info").getJSONObject(0);
    }
    /**
     * Same bounds rule as cubes, applied per item row. A missing row counts as balance 0, so a
     * negative amount for an unheld item throws before any row is created.
     */
    static void item(JSONObject state, long id, long amount) throws IOException, JSONException {
        if (id <= 0) throw new IOException("Invalid item definition");
        JSONArray rows = tables(state).getJSONArray("item");
        JSONObject row = find(rows, "itemId", id);
        long current = row == null ? 0 : row.getLong("amount");
        if (amount < -current || amount > Integer.MAX_VALUE - current)
            throw new IOException("Invalid item balance");
        if (row == null) {
            // New rows copy userId from the first info row and start with reservedAmount 0.
            row = new JSONObject().put("userId", info(state).get("userId"))
                    .put("itemId", id).put("reservedAmount", 0);
            rows.put(row);
        }
        // readState is reset to 0 on every balance change, whether it is a gain or a spend.
        row.put("amount", current + amount).put("readState", 0);
    }
    /**
     * Grants one reward object by its type. amount must be between 1 and Integer.MAX_VALUE
     * whatever the type. Types 1, 4, 8 (ring ability ids only), 3, 5, 7 and 2 are handled; any
     * other type throws.
     */
    static void grantRaw(JSONObject state, JSONObject reward, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        int type = reward.getInt("type");
        long id = reward.optLong("id");
        long amount = reward.getLong("amount");
        if (amount <= 0 || amount > Integer.MAX_VALUE) throw new IOException("Invalid grant amount");
        // Types 1 and 4 both land in the item table. After the balance update the tracker unlock
        // is attempted, and it does nothing for non-root offers.
        if (type == 1 || type == 4) {
            JSONObject uniqueItems = catalog.optJSONObject("uniqueCustomizationItems");
            if (uniqueItems != null && uniqueItems.has(Long.toString(id))) {
                // Unique customization items are held at most once.
                JSONObject owned = find(tables(state).getJSONArray("item"), "itemId", id);
                // An owned unique item with a positive amount receives nothing more, but the
                // tracker unlock below still runs.
                if (owned == null || owned.optLong("amount") == 0) item(state, id, 1);
            } else item(state, id, amount);
            unlockCustomTracker(state, id, catalog);
            return;
        }
        // Type 8 is granted as an item only when its id is listed in ringAbilityItems. Other type
        // 8 ids reach the final type check and throw.
        if (type == 8 && catalog.optJSONObject("ringAbilityItems") != null
                && catalog.getJSONObject("ringAbilityItems").has(Long.toString(id))) {
            item(state, id, amount);
            return;
        }
        if (type == 3) {
            cubes(state, amount);
            return;
        }
        if (type == 5) {
            // The catalog character is looked up before the ownership check, so an unknown
            // character id throws even when it would only be a duplicate.
            JSONObject character = catalog.getJSONObject("characters").getJSONObject(Long.toString(id));
            JSONArray characters = tables(state).getJSONArray("pc");
            // An already owned character adds the whole amount to the duplicate counter, using
            // addExact, and lets OfflineDuplicates reconcile it.
            if (find(characters, "pcId", id) != null) {
                JSONObject duplicates = object(state, "offlineDuplicateCharacters");
                String key = Long.toString(id);
                duplicates.put(key, Math.addExact(duplicates.optLong(key), amount));
                OfflineDuplicates.reconcileCharacter(state, id, catalog);
                return;
            }
            // A new character row starts at zero experience with hp and mp from the catalog, no
            // equipment, and empty skill and slot arrays.
            characters.put(new JSONObject().put("userId", info(state).get("userId")).put("pcId", id)
                    .put("totalExp", 0).put("hp", character.getInt("hp")).put("mp", character.getInt("mp"))
                    .put("weaponEquipmentStockId", 0).put("armorEquipmentStockId", 0)
                    .put("badgeEquipmentStockId", 0).put("slotSkills", new JSONArray()).put("joiningState", 1)
                    .put("limitBreakCount", 0).put("partyEmblemId", 0).put("pvpPassiveSkillIds", new JSONArray())
                    .put("imaginationSlots", new JSONArray()).put("lastImaginationUnlockCount", 0)
                    .put("levelUpperCount", 0));
            // Extra copies of a new character are recorded as duplicates.
            if (amount > 1) {
                // For example, amount 3 creates the character and records 2 under its id.
                object(state, "offlineDuplicateCharacters").put(Long.toString(id), amount - 1);
                OfflineDuplicates.reconcileCharacter(state, id, catalog);
            }
            return;
        }
        if (type == 7) {
            // Imaginarium grants are capped at 10000 copies and the id must exist in the catalog's
            // imaginations.
            if (amount > 10000 || !catalog.getJSONObject("imaginations").has(Long.toString(id)))
                throw new IOException("Invalid Imaginarium grant");
            JSONArray stock = tables(state).getJSONArray("imaginationStock");
            // The next id starts above both the stored counter and the highest existing row id, so
            // new rows cannot collide. With a counter of 5 and rows up to 8, two copies get ids 9
            // and 10.
            long lastId = info(state).optLong("lastImaginationStockId");
            for (int i = 0; i < stock.length(); i++) lastId = Math.max(lastId, stock.getJSONObject(i).getLong("id"));
            // The guard keeps the last assigned id within int range.
            if (lastId < 0 || amount > Integer.MAX_VALUE - lastId)
                throw new IOException("Imaginarium stock ID exhausted");
            for (int i = 0; i < amount; i++) {
                JSONObject row = new JSONObject().put("userId", info(state).get("userId"));
                lastId += 1;
                stock.put(row.put("id", lastId).put("imaginationId", id).put("isFavorite", false)
                        .put("readState", 0));
            }
            // The counter is stored after the loop, so it ends at the highest id just assigned.
            info(state).put("lastImaginationStockId", lastId);
            return;
        }
        // Type 2 is equipment, one stock row per copy, capped at 1000 copies.
        if (type != 2) throw new IOException("Unsupported reward type");
        if (amount > 1000) throw new IOException("Equipment grant too large");
        JSONArray equipment = tables(state).getJSONArray("equipmentStock");
        // Unlike the Imaginarium counter, lastEquipmentStockId is required and getLong throws if
        // it is missing. The same max-of-rows rule then picks the starting id.
        long lastId = info(state).getLong("lastEquipmentStockId");
        for (int i = 0; i < equipment.length(); i++) lastId = Math.max(lastId, equipment.getJSONObject(i).getLong("id"));
        for (int i = 0; i < amount; i++) {
            JSONObject row = new JSONObject().put("userId", info(state).get("userId"));
            lastId += 1;
            equipment.put(row.put("id", lastId).put("equipmentId", id).put("limitBreakCount", 0)
                    .put("refiningLevel", 1).put("isFavorite", false).put("abilitySlots", new JSONArray()));
        }
        info(state).put("lastEquipmentStockId", lastId);
    }
    /**
     * Buys one customization item with a catalog material. The request id keys both the spend and
     * the grant receipts, so a repeat of a finished purchase only replays the tracker unlock.
     */
    private static boolean customExchange(JSONObject state, JSONObject request,
            JSONObject catalog) throws IOException, NoSuchAlgorithmException, JSONException {
        String operation = request.getString("_offlineRequestId");
        String key = "customExchange:" + operation;
        long itemId = request.getLong("exchangeItemId");
        // An empty request id is rejected because it would make every purchase share one receipt
        // key.
        if (operation.length() == 0)
            throw new IOException("Missing customization purchase identity");
        if (OfflineRewards.has(state, key)) {
            // A retry must name the same item as the first receipt; it only
            // replays the tracker unlock.
            if (OfflineRewards.receipt(state, key).getLong("exchangeItemId") != itemId)
                throw new IOException("Customization retry mismatch");
            return unlockCustomTracker(state, itemId, catalog);
        }
        // The offer is looked up by the item id being bought, not by a separate offer id.
        JSONObject offer = catalog.getJSONObject("customExchanges")
                .optJSONObject(Long.toString(itemId));
        if (offer == null) throw new IOException("Unknown customization offer");
        // Purchase is refused while any positive amount is held. For root offers it is also
        // refused when the profile tracker already shows ownership.
        JSONObject owned = find(tables(state).getJSONArray("item"), "itemId", itemId);
        if (owned != null && owned.optLong("amount") > 0)
            throw new IOException("Customization already owned");
        JSONObject tracker = find(tables(state).getJSONArray("profileTracker"),
                "profileTrackerId", itemId);
        if (offer.getInt("root") == 0 && tracker != null
                && tracker.optBoolean("isOwned"))
            throw new IOException("Profile stat already unlocked");

        // The cost is spent as a type 1 item under its own key suffix before the item is granted.
        OfflineRewards.spend(state, key + ":spend", "customExchange", itemId,
                new JSONArray().put(new JSONObject().put("type", 1)
                        .put("id", offer.getLong("materialId"))
                        .put("amount", offer.getLong("cost"))));
        // Grants exactly one copy. The returned receipt includes a deferred array, and a non-empty
        // one is rejected.
        JSONObject result = OfflineRewards.grant(state, key, "customExchange", itemId,
                new JSONArray().put(new JSONObject().put("type", 1).put("id", itemId)
                        .put("amount", 1)), catalog);
        if (result.getJSONArray("deferred").length() > 0)
            throw new IOException("Unsupported customization reward");
        // Saving the item id on the receipt lets a later retry with the same request id be checked
        // against it.
        result.put("exchangeItemId", itemId);
        return true;
    }
    /**
     * Collects ids of pending gifts whose reward is a unique customization item the player already
     * holds. This lets them be settled without granting a second copy.
     */
    static JSONArray ownedCustomizationGifts(JSONObject state,
            JSONObject catalog) throws JSONException {
        JSONArray ids = new JSONArray();
        JSONObject uniqueItems = catalog.optJSONObject("uniqueCustomizationItems");
        if (uniqueItems == null) return ids;

        // The tables are read through OfflineClaimLedger.inspectObject and inspectValue. The
        // results are cast to JSONArray, so a non-array value throws ClassCastException.
        JSONObject tables = OfflineClaimLedger.inspectObject(state, "tables");
        HashSet<Long> owned = new HashSet<>();
        JSONArray items = (JSONArray) OfflineClaimLedger.inspectValue(tables, "item");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long itemId = item.getLong("itemId");
            if (item.optLong("amount") > 0 && uniqueItems.has(Long.toString(itemId))) owned.add(itemId);
        }
        // Returns early when no unique item is held, since no gift could qualify.
        if (owned.isEmpty()) return ids;
        long now = System.currentTimeMillis() / 1000L;
        JSONArray gifts = (JSONArray) OfflineClaimLedger.inspectValue(tables, "gift");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i);
            int rewardType = gift.optInt("rewardType");
            // A gift qualifies only if it is at state 0, is of reward type 1 or 4, has an amount
            // within grantRaw's bounds, names an owned unique item, and is inside its start and
            // expiry window. An expireAt of 0 counts as no expiry.
            if (gift.optInt("state") != 0
                    || (rewardType != 1 && rewardType != 4)
                    || gift.optLong("amount") <= 0
                    || gift.optLong("amount") > Integer.MAX_VALUE
                    || !owned.contains(gift.optLong("itemId"))
                    || gift.optLong("startAt") > now
                    || gift.optLong("expireAt") != 0
                            && gift.optLong("expireAt") <= now) continue;
            ids.put(gift.getLong("id"));
        }
        return ids;
    }
    // Unlocks the root profile tracker of every customization item that is
    // already owned.
    static boolean repairCustomTrackers(JSONObject state,
            JSONObject catalog) throws JSONException {
        // Without a customExchanges catalog there is nothing to repair.
        JSONObject offers = catalog.optJSONObject("customExchanges");
        if (offers == null) return false;
        boolean changed = false;
        for (Iterator<String> keys = offers.keys(); keys.hasNext();) {
            String key = keys.next();
            // optInt defaults to -1, so offers without a root field are skipped along with
            // non-root ones.
            if (offers.getJSONObject(key).optInt("root", -1) != 0) continue;
            // Offer keys are parsed as item ids; a non-numeric key throws NumberFormatException.
            long itemId = Long.parseLong(key);
            JSONObject item = find(tables(state).getJSONArray("item"),
                    "itemId", itemId);
            if (item == null || item.optLong("amount") <= 0) continue;
            // The call is placed before || so it runs for every owned item even after changed is
            // already true.
            changed = unlockCustomTracker(state, itemId, catalog) || changed;
        }
        return changed;
    }
    // Receives pending gifts of unique customization items the player already
    // owns.
    static boolean settleOwnedCustomizationGifts(JSONObject state,
            JSONObject catalog) throws IOException, NoSuchAlgorithmException,
            JSONException {
        // Nothing is changed when no qualifying gift exists.
        JSONArray ids = ownedCustomizationGifts(state, catalog);
        if (ids.length() == 0) return false;
        // Goes through the normal gift path, so claim times, gift states and receipts match an
        // ordinary receive.
        boolean changed = apply(state, "/api/gift/receive",
                new JSONObject().put("giftIds", ids), catalog);
        // Mark each settled gift's receipt as an already-owned customization.
        for (int i = 0; i < ids.length(); i++) {
            // Only gift:id keys are flagged; the developer gift's receipt uses a different key and
            // is skipped by the has check.
            String key = "gift:" + ids.getLong(i);
            if (!OfflineRewards.has(state, key)) continue;
            OfflineRewards.receipt(state, key).put("alreadyOwnedCustomization",
                    true);
        }
        return changed;
    }
    /**
     * Returns true only when it has just set isOwned. It returns false for items without a root-0
     * offer and for trackers that are already owned.
     */
    static boolean unlockCustomTracker(JSONObject state, long itemId,
            JSONObject catalog) throws JSONException {
        // Only root customization offers own a profile tracker.
        JSONObject offers = catalog.optJSONObject("customExchanges");
        JSONObject offer = offers == null ? null
                : offers.optJSONObject(Long.toString(itemId));
        if (offer == null || offer.optInt("root", -1) != 0) return false;
        JSONArray rows = tables(state).getJSONArray("profileTracker");
        JSONObject row = find(rows, "profileTrackerId", itemId);
        if (row != null && row.optBoolean("isOwned")) return false;
        // A missing tracker row is created with value 0 before being marked owned.
        if (row == null) {
            row = new JSONObject().put("userId", info(state).get("userId"))
                    .put("profileTrackerId", itemId).put("value", 0);
            rows.put(row);
        }
        row.put("isOwned", true).put("readState", 0);

        // After an unlock, the player profile is rebuilt through OfflineBotProfiles when the
        // catalog has playerTrackerContent.
        JSONObject content = catalog.optJSONObject("playerTrackerContent");
        if (content != null) OfflineBotProfiles.player(state, content);
        return true;
    }
    private static boolean exchange(JSONObject state, JSONObject request,
            JSONObject catalog) throws IOException, NoSuchAlgorithmException, JSONException {
        // The whole batch is keyed by the request id. The done marker is written last, so a
        // finished batch replays as a no-op returning false.
        String operation = "exchange:" + request.getString("_offlineRequestId");
        if (OfflineRewards.has(state, operation + ":done")) return false;

        JSONArray items = request.getJSONArray("exchangeOutputItemList");
        // A batch holds between 1 and 100 entries.
        if (items.length() == 0 || items.length() > 100)
            throw new IOException("Invalid exchange batch");
        JSONArray counts = tables(state).getJSONArray("exchangedItem");
        for (int i = 0; i < items.length(); i++) {
            JSONObject entry = items.getJSONObject(i);
            long offerId = entry.getLong("id");
            long count = entry.getLong("count");
            // The offer must exist. It must also be supported, or else pass the archive
            // illustration check.
            JSONObject offer = catalog.getJSONObject("exchanges")
                    .getJSONObject(Long.toString(offerId));
            if (!offer.getBoolean("supported")
                    // Unsupported offers pass only as exact archive illustration entries.
                    && !archiveIllustration(catalog, offerId, offer))
                throw new IOException("Unsupported exchange offer");
            // Shop-level conditions for the offer are checked by OfflineExchangeShops before
            // quantity or cost.
            OfflineExchangeShops.require(state, catalog.optJSONObject("exchangeShops"), offerId);
            if (count <= 0 || count > 100000)
                throw new IOException("Invalid exchange quantity");
            // The client's stated cost group must equal the offer's input group.
            if (entry.getLong("inputGroupItemId") != offer.getLong("inputGroup"))
                throw new IOException("Exchange cost group mismatch");
            JSONObject owned = find(counts, "exchangeOutputItemId", offerId);
            long current = owned == null ? 0L : owned.getLong("count");
            // A limit of 0 or less means unlimited. With 0 already exchanged, count 2 and limit 1,
            // the total of 2 exceeds 1 and the entry is rejected.
            long updated = Math.addExact(current, count);
            long limit = offer.getLong("limit");
            if (updated > Integer.MAX_VALUE || limit > 0 && updated > limit)
                throw new IOException("Exchange limit reached");
            JSONArray inputs = catalog.getJSONObject("exchangeInputs")
                    .getJSONArray(Long.toString(offer.getLong("inputGroup")));
            if (inputs.length() == 0) throw new IOException("Missing exchange cost");

            JSONArray costs = new JSONArray();
            for (int j = 0; j < inputs.length(); j++) {
                JSONObject input = inputs.getJSONObject(j);
                // Each input amount is scaled by count with overflow checking; cube inputs become
                // type 3 and others type 1. For example, an input of 50 with count 3 costs 150.
                long amount = Math.multiplyExact(input.getLong("amount"), count);
                if (amount < 0) throw new IOException("Invalid exchange cost");
                costs.put(new JSONObject().put("type", input.getBoolean("cubes") ? 3 : 1)
                        .put("id", input.getLong("id")).put("amount", amount));
            }
            // Each entry gets its own key from the batch key and its index, so its spend and grant
            // receipts stay separate from the other entries.
            String trade = operation + ":" + i;
            OfflineRewards.spend(state, trade + ":spend", "exchange", offerId, costs);
            JSONArray outputs = catalog.getJSONObject("groups")
                    .getJSONArray(Long.toString(offer.getLong("group")));
            JSONArray grants = new JSONArray();
            for (int j = 0; j < outputs.length(); j++) {
                // Each reward is copied through a string round-trip, so scaling its amount does
                // not change the catalog group.
                JSONObject grant = new JSONObject(outputs.getJSONObject(j).toString());
                grant.put("amount", Math.multiplyExact(grant.getLong("amount"), count));
                grants.put(grant);
            }
            OfflineRewards.grant(state, trade + ":grant", "exchange", offerId,
                    grants, catalog);
            // The exchanged-count row is created or updated only after the spend and grant for
            // this entry succeed.
            if (owned == null) {
                owned = new JSONObject().put("userId", info(state).get("userId"))
                        .put("exchangeOutputItemId", offerId);
                counts.put(owned);
            }
            owned.put("count", updated).put("lastUpdatedAt", System.currentTimeMillis() / 1000L)
                    .put("readState", 0);
        }
        // An empty grant stands as the batch-complete marker checked at the top of the method.
        OfflineRewards.grant(state, operation + ":done", "exchange", operation,
                new JSONArray(), catalog);
        return true;
    }
    private static boolean draw(JSONObject state, JSONObject request, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // The draw count is derived from the request and its price. Anything above one goes to the
        // multi-summon path; otherwise a single price draw is handled here.
        int count = OfflineMultiSummons.count(request,
                catalog.getJSONObject("prices").getJSONObject(Long.toString(request.getLong("lotteryPriceId"))));
        return count > 1 ? OfflineMultiSummons.draw(state, request, catalog, count)
                : drawOne(state, request, catalog);
    }
    /**
     * Performs one draw action: it validates the request, picks the payment path, spends, rolls
     * every result, grants them, and then updates draw progress, the result table and history. The
     * scout receipt key makes a repeated request id return false without changes.
     */
    static boolean drawOne(JSONObject state, JSONObject request, JSONObject catalog)
            throws IOException, NoSuchAlgorithmException, JSONException {
        long priceId = request.getLong("lotteryPriceId");
        JSONObject price = catalog.getJSONObject("prices").getJSONObject(Long.toString(priceId));
        String requestId = request.getString("_offlineRequestId");
        if (requestId.length() == 0) throw new IOException("Missing draw operation ID");
        String operationKey = "scout:" + requestId;
        if (OfflineRewards.has(state, operationKey)) return false;

        long bannerId = price.getLong("bannerId");
        OfflineCreatorScouts.requireWindow(state, catalog, bannerId, System.currentTimeMillis() / 1000L);
        boolean freeContinuation = OfflineScouts.continuation(state, catalog, priceId);
        // A non-null additional-rate table turns on the step and additional-draw logic below.
        JSONArray chance = OfflineScouts.additionalRates(catalog, bannerId);

        // The banner-enabled check is skipped for ticket payments and for free continuations.
        if (request.optLong("ticketId") == 0 && !freeContinuation) OfflineScouts.requireEnabled(catalog, bannerId);
        int drawType = price.getInt("drawType");
        // drawType 1 is a single draw and 2 is an eleven-draw; any other type is rejected.
        int totalDraws = drawType == 1 ? 1 : drawType == 2 ? 11 : 0;
        if (totalDraws == 0) throw new IOException("Unsupported draw count");

        JSONArray progress = tables(state).getJSONArray("lotteryPrice");
        JSONObject status = find(progress, "lotteryPriceId", priceId);
        // The first draw on a price creates its progress row with every counter at zero.
        if (status == null) {
            status = new JSONObject().put("userId", info(state).get("userId"))
                    .put("lotteryPriceId", priceId).put("drawCount", 0)
                    .put("dailyDrawCount", 0).put("currentDrawCount", 0)
                    .put("currentStep", 0).put("lastDrawTime", 0)
                    .put("currentAdditionalRateStep", 0).put("canDrawAdditional", false)
                    .put("selectedPickupLotteryItemId", 0);
            progress.put(status);
        }
        int completed = status.getInt("drawCount");
        if (price.getInt("limit") > 0 && completed >= price.getInt("limit"))
            throw new IOException("Scout limit reached");
        // OfflineScouts.checkDaily receives the progress row and the current time along with the
        // price.
        OfflineScouts.checkDaily(state, price, status, System.currentTimeMillis() / 1000L);
        if (!freeContinuation) OfflineScouts.requireDailyFreeAllowed(state, catalog, bannerId);

        long ticketBannerId = request.optLong("ticketId");
        long periodTicketAmount = request.optLong("ticketAmount");
        long cost = price.getLong("cost");
        // Without additional rates the step is taken from the catalog for the next draw number,
        // completed + 1. With them it is 2 on a free continuation and 1 otherwise.
        int step = chance == null ? OfflineScouts.step(catalog, bannerId, completed + 1)
                : freeContinuation ? 2 : 1;
        JSONArray modifiers = catalog.getJSONObject("modifiers").optJSONArray(Long.toString(bannerId));
        long poolBannerId = bannerId;
        long guaranteeBannerId = 0L;
        // Modifiers apply only to eleven-draws and only for the current step. Type 2 overrides the
        // cost, type 3 swaps the pool banner, and type 4 sets a banner for the last draw. Type 1
        // is accepted but changes nothing here, and types outside 1 to 4 throw.
        if (totalDraws == 11 && modifiers != null) {
            for (int i = 0; i < modifiers.length(); i++) {
                JSONObject modifier = modifiers.getJSONObject(i);
                int type = modifier.getInt("type");
                if (type < 1 || type > 4)
                    throw new IOException("Step scout rules not mapped");
                if (modifier.getInt("step") != step) continue;
                if (type == 2) cost = modifier.getLong("cost");
                else if (type == 3) poolBannerId = modifier.getLong("bannerId");
                else if (type == 4) guaranteeBannerId = modifier.getLong("bannerId");
            }
        }

        JSONArray spend = new JSONArray();
        // A free continuation must be an eleven-draw with no ticket amount and no gems. A ticket
        // id, if given, must match the price. An empty spend is still recorded under the spend
        // key.
        if (freeContinuation) {
            if (drawType != 2 || periodTicketAmount != 0 || request.optLong("gemAmount") != 0
                    || ticketBannerId != 0 && !OfflineScouts.ticketMatches(catalog, ticketBannerId, priceId))
                throw new IOException("Invalid free continuation payment");
            OfflineRewards.spend(state, operationKey + ":spend", "scout", priceId, spend);
        } else if (ticketBannerId != 0) {
            JSONObject selectable = OfflineScouts.ticketContract(catalog, ticketBannerId, priceId);
            // cost becomes the required ticket amount; listedCost keeps the price's own cost.
            long listedCost = cost;
            // Without a ticket contract, prices whose currency is not 2 cost 1 ticket for a single
            // draw and 10 for an eleven-draw. With a contract, the contract's price for this id is
            // used, or -1 when it has none.
            if (selectable == null) {
                if (price.getInt("currency") != 2) cost = totalDraws == 1 ? 1 : 10;
            } else cost = selectable.getJSONObject("prices").optLong(Long.toString(priceId), -1);
            // Banners in this range are paid with the listed cost in tickets.
            if (bannerId >= 1650000000L && bannerId <= 1650099999L
                    && price.optInt("currency") == 2
                    && OfflineScouts.ticketMatches(catalog, ticketBannerId, priceId))
                cost = listedCost;

            // Tickets listed in seasonTicketContracts must also pass the season pass runtime
            // check.
            if (catalog.optJSONObject("seasonTicketContracts") != null
                    && catalog.getJSONObject("seasonTicketContracts").has(Long.toString(ticketBannerId)))
                OfflinePassRuntime.requireTicket(state, catalog, ticketBannerId);

            // A single draw paid in currency 2 can be batched. Take a cost of 1 and a ticket
            // amount of 5: that gives 5 draws, a cost of 5 and a listed cost five times larger.
            // Both limits are then checked again against the larger draw count.
            if (drawType == 1 && price.getInt("currency") == 2
                    && (selectable == null || !selectable.has("choices"))) {
                if (cost <= 0 || periodTicketAmount <= 0
                        || periodTicketAmount > Integer.MAX_VALUE
                        || periodTicketAmount % cost != 0)
                    throw new IOException("Invalid scout ticket quantity");
                totalDraws = Math.toIntExact(periodTicketAmount / cost);
                cost = Math.multiplyExact(cost, (long) totalDraws);
                listedCost = Math.multiplyExact(listedCost, (long) totalDraws);
                if (price.getInt("limit") > 0 && completed + (long) totalDraws > price.getInt("limit")
                        || price.optInt("dailyLimit") > 0
                        && status.getInt("dailyDrawCount") + (long) totalDraws > price.getInt("dailyLimit"))
                    throw new IOException("Scout limit reached");
            }
            // The ticket amount must equal the required cost, and for currency 2 also the listed
            // cost, so the two costs must agree.
            if (!OfflineScouts.ticketMatches(catalog, ticketBannerId, priceId) || periodTicketAmount != cost
                    || price.getInt("currency") == 2 && periodTicketAmount != listedCost)
                throw new IOException("Invalid scout ticket");
            if (request.optLong("gemAmount") != 0) throw new IOException("Mixed payment unsupported");
            // Tickets are spent as a type 1 item whose id is the ticket id.
            spend.put(new JSONObject().put("type", 1).put("id", ticketBannerId).put("amount", periodTicketAmount));
            OfflineRewards.spend(state, operationKey + ":spend", "scout", priceId, spend);
        } else {
            // For gem payment of a single draw, ticketAmount acts as the draw quantity, with 0
            // meaning one draw. A cost of 30 and a quantity of 3 makes a cost of 90, which
            // gemAmount must match.
            if (drawType == 1) {
                if (periodTicketAmount < 0 || periodTicketAmount > Integer.MAX_VALUE)
                    throw new IOException("Invalid scout quantity");
                totalDraws = periodTicketAmount == 0 ? 1 : (int) periodTicketAmount;
                cost = Math.multiplyExact(cost, (long) totalDraws);
                if (price.getInt("limit") > 0 && completed + (long) totalDraws > price.getInt("limit")
                        || price.optInt("dailyLimit") > 0
                        && status.getInt("dailyDrawCount") + (long) totalDraws > price.getInt("dailyLimit"))
                    throw new IOException("Scout limit reached");
            }
            if (price.getInt("currency") != 1 || request.optLong("gemAmount") != cost)
                throw new IOException("Scout cost mismatch");
            // Gems are spent as a type 3 reward, so the cubes balance pays.
            spend.put(new JSONObject().put("type", 3).put("id", 205000006).put("amount", cost));
            OfflineRewards.spend(state, operationKey + ":spend", "scout", priceId, spend);
        }

        // Roll the complete result set before writing any result or progress.
        JSONArray results = new JSONArray();
        JSONArray outputs = new JSONArray();
        HashSet<Long> generated = new HashSet<>();
        // The last draw of the set uses the guarantee banner when a type 4 modifier set one.
        for (int i = 0; i < totalDraws; i++) {
            long sourceBanner = i == totalDraws - 1 && guaranteeBannerId != 0
                    ? guaranteeBannerId : poolBannerId;
            JSONObject banner = catalog.getJSONObject("banners").getJSONObject(Long.toString(sourceBanner));
            // A ticket contract with choices skips random rolling. It allows only a single draw
            // from the price's own banner, and the result is the choice whose rowId the request
            // selected.
            JSONObject ticketPrice = OfflineScouts.ticketContract(catalog, ticketBannerId, priceId);
            JSONObject output;
            if (ticketPrice != null && ticketPrice.has("choices")) {
                if (totalDraws != 1 || sourceBanner != bannerId)
                    throw new IOException("Invalid selectable ticket count");
                output = find(ticketPrice.getJSONArray("choices"), "rowId",
                        request.optLong("selectedLotteryItemId"));
                if (output == null)
                    throw new IOException("Choose a character from this ticket's original selection");
            } else {
                // A two-stage roll: the rate table picks a group, and that group's pool picks the
                // result.
                JSONObject rate = choose(banner.getJSONArray("rates"));
                output = choose(banner.getJSONObject("pools").getJSONArray(Integer.toString(rate.getInt("group"))));
            }
            // A character is a duplicate when already owned or already rolled in this batch.
            boolean gift = output.getInt("type") == 5
                    && (find(tables(state).getJSONArray("pc"), "pcId", output.getLong("id")) != null
                            || !generated.add(output.getLong("id")));
            outputs.put(output);
            // Duplicates take their replacement item, amount and Imaginarium id from
            // OfflineDuplicates. New results report zeros.
            JSONObject dictionary = !gift ? null : OfflineDuplicates.definition(catalog, output.getLong("id"));
            results.put(new JSONObject().put("index", i).put("lotteryItemId", output.getLong("rowId"))
                    .put("replaceItemId", dictionary == null ? 0 : dictionary.getLong("itemId"))
                    .put("replaceItemAmount", dictionary == null ? 0 : dictionary.getLong("amount"))
                    .put("imaginationId", dictionary == null ? 0 : dictionary.getLong("imaginationId"))
                    .put("isNew", !gift)
                    .put("extraReplaceItemId", 0).put("extraReplaceItemAmount", 0)
                    .put("pickupSelectionLotteryItemId", 0));
        }
        // All results are granted under the operation key; this receipt is what the repeat check
        // at the start of the method finds.
        JSONObject receipt = OfflineRewards.grant(state, operationKey, "scout", priceId,
                outputs, catalog);
        int lotteryPoint = OfflineScouts.awardPoints(state, catalog, bannerId, totalDraws, operationKey);
        int generatedCharacters = 0;
        for (int i = 0; i < outputs.length(); i++) {
            if (outputs.getJSONObject(i).getInt("type") == 5) generatedCharacters++;
        }
        // Missions are advanced by the number of character results, duplicates included.
        if (generatedCharacters > 0) {
            OfflineMissions.update(state, catalog, "scout", generatedCharacters, null,
                    System.currentTimeMillis() / 1000L);
        }
        receipt.put("step", drawType == 2 ? step : 0)
                .put("poolBanner", poolBannerId).put("guaranteeBanner", guaranteeBannerId);
        // Multi-draw prices advance the counters once per draw action.
        if (drawType != 1) totalDraws = 1;
        status.put("currentStep", OfflineScouts.step(catalog, bannerId,
                Math.addExact(completed, Math.addExact(totalDraws, 1))));
        status.put("drawCount", Math.addExact(completed, totalDraws))
                .put("dailyDrawCount", Math.addExact(status.getInt("dailyDrawCount"), totalDraws))
                .put("currentDrawCount", Math.addExact(status.getInt("currentDrawCount"), totalDraws))
                .put("lastDrawTime", System.currentTimeMillis() / 1000L);
        if (chance != null) {
            // A continuation raises the stored additional step by one; any other draw resets it to
            // 1. The roll succeeds when a number from 0 to 9999 falls below the chance, so 2500
            // succeeds a quarter of the time. Hitting the total or daily limit then cancels it.
            int addStep = freeContinuation ? Math.addExact(status.optInt("currentAdditionalRateStep"), 1) : 1;
            int additionalChance = OfflineScouts.additionalChance(chance, addStep);
            boolean canDrawAdditional = RANDOM.nextInt(10000) < additionalChance;
            if (price.optInt("limit") > 0 && status.getInt("drawCount") >= price.getInt("limit")
                    || price.optInt("dailyLimit") > 0 && status.getInt("dailyDrawCount") >= price.getInt("dailyLimit"))
                canDrawAdditional = false;
            // Here currentStep is overwritten to 2 when an additional draw is allowed and 1 when
            // it is not, replacing the catalog step set above.
            status.put("currentAdditionalRateStep", addStep)
                    .put("canDrawAdditional", canDrawAdditional).put("currentStep", canDrawAdditional ? 2 : 1);
            receipt.put("additionalRateStep", addStep)
                    .put("additionalChance", additionalChance)
                    .put("canDrawAdditional", canDrawAdditional)
                    .put("freeContinuation", freeContinuation);
        }
        // lotteryResult is replaced, so it holds only the latest draw's row.
        tables(state).put("lotteryResult", new JSONArray().put(
                new JSONObject().put("userId", info(state).get("userId"))
                        .put("lotteryPriceId", priceId).put("resultItems", results)
                        .put("displayed", false)
                        .put("upperLimitLotteryPointValue", lotteryPoint)));
        // Stored as price id and new draw count; price 7 with 4 completed and 1 draw gives "7:5".
        state.put("offlineLastDraw", priceId + ":" + (completed + totalDraws));
        state.put("offlineLastDrawRequestId", requestId);
        JSONObject info = find(tables(state).getJSONArray("lotteryInfo"), "lotteryId", bannerId);
        if (info != null) info.put("readState", 1);
        // The receipt keeps a string round-trip copy, so later replacement of lotteryResult does
        // not change it.
        receipt.put("result", new JSONObject(tables(state).getJSONArray("lotteryResult").getJSONObject(0).toString()));
        // History is written last, after the results, progress and receipt are in place.
        OfflineSummonHistory.record(state, bannerId, priceId, outputs, results, catalog,
                System.currentTimeMillis() / 1000L);
        return true;
    }
}
