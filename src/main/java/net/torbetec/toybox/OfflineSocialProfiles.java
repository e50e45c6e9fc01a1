/*
 * Turns cached social profile rows into bot friend entries and full party payloads, and keeps the
 * root's follow, follower and guest tables in step with them. ordered builds a de-duplicated,
 * insertion-ordered bot list from the cache: active friends first, flagged as followed, then
 * discovered profiles. It builds that list through add, which filters and shapes each row. find,
 * replace and syncFriends all start from a fresh ordered call, and syncFriends calls party for
 * each profile-backed bot to build its guest row. The state's "units" map decides which unit ids
 * are usable, and its "named" array supplies the special owner entry.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSocialProfiles {
    /**
     * Compared against both a row's code and its canonicalCode in add and ownerRow.
     */
    static final String OWNER_CODE = "HQCLCKJ5FN";

    private OfflineSocialProfiles() {}

    /**
     * Rejects a row by returning silently, so the caller cannot tell an accepted row from a
     * skipped one. The map is keyed by code, and the first row accepted for a code wins; because
     * ordered adds friends before discovered profiles, the followed entry survives a duplicate.
     */
    static void add(Map friends, JSONObject row, String own, JSONObject state, boolean followed) throws JSONException {
        JSONObject profile = OfflineCreatorAndroid.profile(row);
        String code = profile.optString("code");
        long userId = profile.optLong("userId");
        JSONArray units = profile.optJSONArray("units");
        // A row is dropped for an invalid code, the player's own code, a duplicate code, a missing
        // units array or more than 8 units. It is also dropped when userId falls outside the
        // half-open range: 8000000999999 passes, 8000001000000 fails.
        if (!OfflineSocial.validCode(code) || code.equals(own) || OfflineSocialCache.own(code) ||
                friends.containsKey(code) || userId < 8000000000000L || userId >= 8000001000000L ||
                units == null || units.length() > 8) return;
        // Linear scan that also rejects a second code pointing at a userId already in the map.
        for (Object item : friends.values()) {
            if (((JSONObject) item).optLong("userId") == userId) return;
        }
        JSONObject bot;
        // A row matching the owner constant is replaced by a copy of the named entry keyed
        // "dev.sample", so the put calls never touch state; if no such entry exists it falls
        // through to the generic path below.
        if (OWNER_CODE.equals(code) || OWNER_CODE.equals(profile.optString("canonicalCode"))) {
            JSONArray named = state.getJSONArray("named");
            for (int i = 0; i < named.length(); i++) if (named.getJSONObject(i).optString("key").equals("dev.sample")) {
                bot = OfflineState.copyObject(named.getJSONObject(i)).put("class", 9).put("friend", followed)
                        .put("socialCode", code);
                friends.put(code, bot);
                return;
            }
        }
        // Keeps up to six unit ids, in profile order, that exist as keys in state.units; unowned
        // units are skipped rather than counted.
        JSONArray team = new JSONArray();
        for (int i = 0; i < units.length() && team.length() < 6; i++) {
            long pcId = units.getJSONObject(i).optLong("id");
            if (state.getJSONObject("units").has(Long.toString(pcId))) team.put(pcId);
        }
        // A profile with no usable unit produces no bot at all.
        if (team.length() == 0) return;
        // Integer division buckets the rank by 30 and clamps to 1..9: rank 0 gives 1, rank 95
        // gives 95/30+1 = 4, rank 400 gives 14, clamped to 9.
        int classNo = Math.max(1, Math.min(9, OfflineCloudRanks.rank(profile.optLong("totalExp")) / 30 + 1));
        // The icon falls back to the first team unit when profilePcId is absent. The whole profile
        // is kept under publicProfile because party and syncFriends read it later.
        bot = new JSONObject().put("key", "public." + code)
                .put("name", OfflineSocial.text(profile.optString("displayName", "Player"), 40))
                .put("type", "generic").put("userId", userId)
                .put("iconUnitId", profile.optLong("profilePcId", team.getLong(0)))
                .put("team", OfflineBots.compactTeam(team)).put("class", classNo).put("friend", followed)
                .put("publicProfile", profile);
        friends.put(code, bot);
    }

    static JSONObject find(JSONObject root, JSONObject state, long userId) throws JSONException {
        // Cheap prefilter before rebuilding the ordered list; 67 is let through alongside the
        // range. The first match in ordered order is returned.
        if (userId != 67L && (userId < 8000000000000L || userId >= 8000001000000L)) return null;
        for (JSONObject bot : (ArrayList<JSONObject>) ordered(root, state)) if (bot.getLong("userId") == userId) return bot;
        return null;
    }
    /**
     * The order of the cache's active list fixes the order of friend bots; for each active code
     * every friend profile row with that code is offered to add, which keeps only the first.
     */
    static ArrayList ordered(JSONObject root, JSONObject state) throws JSONException {
        String own = OfflineSocial.code(root);
        JSONArray active = OfflineSocialCache.friends(own), friends = OfflineSocialCache.friendProfiles(own);
        JSONArray discovered = OfflineSocialCache.profiles();
        LinkedHashMap bots = new LinkedHashMap();
        for (int i = 0; i < active.length(); i++) {
            String code = active.getString(i);
            for (int j = 0; j < friends.length(); j++) if (code.equals(friends.getJSONObject(j).optString("code"))) {
                add(bots, friends.getJSONObject(j), own, state, true);
            }
        }
        // Discovered profiles come last and unfollowed; any code already added as a friend is
        // skipped by add.
        for (int i = 0; i < discovered.length(); i++) add(bots, discovered.getJSONObject(i), own, state, false);
        return new ArrayList(bots.values());
    }
    static long ownerLastLogin() {
        JSONObject owner = ownerRow();
        // Falls back from lastLoginedAt to updatedAt, and to 0 when neither is present or no owner
        // row is cached.
        return owner == null ? 0 : owner.optLong("lastLoginedAt", owner.optLong("updatedAt"));
    }
    static JSONObject ownerRow() {
        for (int i = 0; i < OfflineSocialCache.profiles().length(); i++) {
            JSONObject row = OfflineSocialCache.profiles().optJSONObject(i);
            // Entries that are not JSON objects are skipped by the null check.
            if (row != null && (OWNER_CODE.equals(row.optString("code")) ||
                    OWNER_CODE.equals(row.optString("canonicalCode")))) return row;
        }
        return null;
    }
    /**
     * Requires publicProfile, so it throws for named bots; syncFriends calls it only for
     * profile-backed ones. Equipment and imagination stock ids are local counters starting at 1,
     * shared across all units and support partners, so ids are unique only within this payload.
     */
    static JSONObject party(JSONObject bot, JSONObject state, long now) throws JSONException {
        JSONObject profile = bot.getJSONObject("publicProfile");
        long userId = bot.getLong("userId");
        JSONArray pcRows = new JSONArray(), gear = new JSONArray(), skills = new JSONArray();
        JSONArray slots = new JSONArray(), guests = new JSONArray();
        HashMap byPc = new HashMap();
        long nextGear = 1, nextSkill = 1;
        JSONArray units = profile.getJSONArray("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject source = units.getJSONObject(i);
            long pcId = source.getLong("id");
            // The same ownership filter add used for the team, so team ids normally have a row in
            // byPc.
            if (!state.getJSONObject("units").has(Long.toString(pcId))) continue;
            // Stock ids start at 0 and are overwritten below for each slot the unit actually has
            // equipped.
            JSONObject row = new JSONObject().put("userId", userId).put("pcId", pcId)
                    .put("totalExp", source.getLong("totalExp")).put("hp", source.getLong("hp"))
                    .put("mp", source.getLong("mp")).put("limitBreakCount", source.getInt("limitBreakCount"))
                    .put("levelUpperCount", source.getInt("levelUpperCount"))
                    .put("slotSkills", OfflineState.copyJson(source.getJSONArray("skills")))
                    .put("weaponEquipmentStockId", 0).put("armorEquipmentStockId", 0)
                    .put("badgeEquipmentStockId", 0)
                    .put("joiningState", 1).put("partyEmblemId", 0)
                    .put("pvpPassiveSkillIds", new JSONArray()).put("lastImaginationUnlockCount", 0);
            JSONArray equipment = source.getJSONArray("equipment");
            for (int j = 0; j < equipment.length(); j++) {
                JSONObject item = equipment.getJSONObject(j);
                // Example: a first unit with two items gets ids 1 and 2, and the next unit's first
                // item gets 3.
                long id = nextGear++;
                // The slot name becomes the key prefix, so "weapon" sets weaponEquipmentStockId; a
                // second item in the same slot overwrites the id while its gear row stays.
                row.put(item.getString("slot") + "EquipmentStockId", id);
                gear.put(new JSONObject().put("userId", userId).put("id", id)
                        .put("equipmentId", item.getLong("id")).put("refiningLevel", item.getInt("level"))
                        .put("limitBreakCount", item.getInt("limitBreakCount")).put("isFavorite", false)
                        .put("abilitySlots", item.optJSONArray("abilities") == null ? new JSONArray()
                                : OfflineState.copyJson(item.getJSONArray("abilities"))));
            }
            JSONArray imaginationSlots = new JSONArray();
            JSONArray imaginations = source.getJSONArray("imaginations");
            for (int j = 0; j < imaginations.length(); j++) {
                skills.put(new JSONObject().put("userId", userId).put("id", nextSkill)
                        .put("imaginationId", imaginations.getLong(j)).put("isFavorite", false).put("readState", 1));
                // Slots are numbered from 1 per unit, while the stock id keeps counting across
                // units.
                imaginationSlots.put(new JSONObject().put("slot", j + 1).put("imaginationStockId", nextSkill++));
            }
            row.put("imaginationSlots", imaginationSlots);
            pcRows.put(row);
            byPc.put(pcId, row);
        }
        JSONArray team = bot.getJSONArray("team");
        // Always emits six slots; a missing team index reads as 0, and an unknown id gives pcId,
        // hp and mp of 0.
        for (int i = 0; i < 6; i++) {
            long pcId = team.optLong(i);
            JSONObject pc = (JSONObject) byPc.get(pcId);
            slots.put(new JSONObject().put("slotNumber", i + 1).put("pcId", pc == null ? 0 : pcId)
                    .put("assistingPcId", 0).put("hp", pc == null ? 0 : pc.getLong("hp"))
                    .put("mp", pc == null ? 0 : pc.getLong("mp")));
        }
        JSONArray support = profile.getJSONArray("support");
        for (int i = 0; i < support.length(); i++) {
            // Partners whose unit was filtered out are skipped, leaving gaps in the i+1 guest ids.
            JSONObject partner = support.getJSONObject(i), pc = (JSONObject) byPc.get(partner.getLong("id"));
            if (pc == null) continue;
            JSONArray equips = partner.optJSONArray("equipment");
            // With borrowed equipment all three slots reset to 0 and only the listed slots get
            // fresh stock ids; otherwise the unit's own stock ids are reused.
            boolean borrowed = equips != null && equips.length() > 0;
            JSONObject guest = new JSONObject().put("userId", userId).put("id", i + 1)
                    .put("elementType", partner.getInt("element")).put("pcId", pc.getLong("pcId"));
            for (String slot : new String[]{"weapon", "armor", "badge"}) guest.put(slot + "EquipmentStockId",
                    borrowed ? 0 : pc.getLong(slot + "EquipmentStockId"));
            if (borrowed) for (int j = 0; j < equips.length(); j++) {
                JSONObject item = equips.getJSONObject(j);
                long id = nextGear++;
                guest.put(item.getString("slot") + "EquipmentStockId", id);
                gear.put(new JSONObject().put("userId", userId).put("id", id)
                        .put("equipmentId", item.getLong("id")).put("refiningLevel", item.getInt("level"))
                        .put("limitBreakCount", item.getInt("limitBreakCount")).put("isFavorite", false)
                        .put("abilitySlots", item.optJSONArray("abilities") == null ? new JSONArray()
                                : OfflineState.copyJson(item.getJSONArray("abilities"))));
            }
            guests.put(guest);
        }
        // Join and login times default to now when the profile lacks them; the comment is cut to
        // 120 characters.
        JSONObject info = new JSONObject().put("userId", userId).put("name", bot.getString("name"))
                .put("comment", OfflineSocial.text(profile.optString("comment"), 120))
                .put("profilePcId", bot.getLong("iconUnitId")).put("guildId", 0)
                .put("totalExp", profile.getLong("totalExp")).put("rankPoint", 0)
                .put("registeredAt", profile.optLong("joinedAt", now))
                .put("lastLoginedAt", profile.optLong("updatedAt", now)).put("profileTrackerIds", new JSONArray())
                .put("isVisibleUserId", false).put("isProfilePcInvisible", false)
                .put("isProfilePcCardDisplayMode", false);
        JSONArray profileTrackers = new JSONArray();
        JSONObject appearance = profile.optJSONObject("appearance");
        // When appearance is present, a missing key resets the value to 0 or false rather than
        // keeping the default.
        if (appearance != null) {
            for (String key : new String[]{"profileBackgroundId", "emblemId", "emblemId2", "emblemId3",
                    "profilePcLimitBreakCount"}) info.put(key, appearance.optLong(key));
            for (String key : new String[]{"isProfilePcInvisible", "isProfilePcCardDisplayMode"}) {
                info.put(key, appearance.optBoolean(key));
            }
            JSONArray source = appearance.optJSONArray("trackers"), ids = new JSONArray();
            if (source != null) for (int i = 0; i < source.length(); i++) {
                JSONObject tracker = source.getJSONObject(i);
                ids.put(tracker.getLong("id"));
                profileTrackers.put(new JSONObject().put("userId", userId)
                        .put("profileTrackerId", tracker.getLong("id")).put("value", tracker.getLong("value"))
                        .put("isOwned", true).put("readState", 1));
            }
            // Without appearance, the empty tracker id list set on info stays.
            info.put("profileTrackerIds", ids);
        }
        return new JSONObject().put("partyUserId", userId)
                .put("info", info)
                .put("party", new JSONObject().put("userId", userId).put("id", 201)
                        .put("name", bot.getString("name")).put("emblemId", 0).put("partyIconType", 0)
                        .put("slots", slots))
                .put("pc", pcRows).put("equipmentStock", gear).put("imaginationStock", skills)
                .put("supporterPcSlot", guests).put("profileTrackers", profileTrackers);
    }

    /**
     * Bots carrying socialCode are not inserted as rows; their code and friend flag are copied
     * onto existing rows with the same userId. Backward iteration lets remove(i) drop them without
     * shifting unvisited indices.
     */
    static void replace(JSONObject root, JSONObject state, ArrayList rows) throws JSONException {
        ArrayList bots = ordered(root, state);
        for (int i = bots.size() - 1; i >= 0; i--) {
            JSONObject bot = (JSONObject) bots.get(i);
            if (!bot.has("socialCode")) continue;
            for (JSONObject row : (ArrayList<JSONObject>) rows) if (row.optLong("userId") == bot.optLong("userId")) {
                row.put("socialCode", bot.getString("socialCode")).put("friend", bot.optBoolean("friend"));
            }
            bots.remove(i);
        }
        // Remaining bots first replace "generic" rows front to back. Then they replace rows from
        // the end, skipping profile-backed, social-coded and "dev" rows; that skip also protects
        // rows filled in the first pass. The row count never changes, so surplus bots are dropped.
        int used = 0;
        for (int i = 0; i < rows.size() && used < bots.size(); i++) {
            if (((JSONObject) rows.get(i)).optString("type").equals("generic")) rows.set(i, (JSONObject) bots.get(used++));
        }
        for (int i = rows.size() - 1; i >= 0 && used < bots.size(); i--) {
            if (((JSONObject) rows.get(i)).has("publicProfile")) continue;
            if (((JSONObject) rows.get(i)).has("socialCode")) continue;
            if (((JSONObject) rows.get(i)).optString("type").equals("dev")) continue;
            rows.set(i, (JSONObject) bots.get(used++));
        }
    }

    // Rebuilds follow, follower and guest rows for the current friend set, applying queued changes.
    static void syncFriends(JSONObject root, JSONObject state, long now) throws IOException, JSONException {
        // Leaves all tables untouched when the cache holds no friend data for the player's code.
        if (!OfflineSocialCache.hasFriends(OfflineSocial.code(root))) return;
        JSONObject tables = root.getJSONObject("tables");
        JSONArray follow = tables.getJSONArray("follow"), follower = tables.getJSONArray("follower");
        JSONArray guests = tables.getJSONArray("guest");
        // The owner id comes from the first info row and is written into every new follow,
        // follower and guest row.
        long ownerId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        Map active = new LinkedHashMap();
        JSONObject pending = OfflineSocial.friendQueue(root);
        for (JSONObject bot : (ArrayList<JSONObject>) ordered(root, state)) {
            // A queued change overrides the bot's flag: op "add" makes it a friend, any other op
            // removes it, and no entry keeps the cached flag.
            JSONObject change = pending.optJSONObject(bot.has("publicProfile")
                    ? bot.getJSONObject("publicProfile").getString("code") : bot.getString("socialCode"));
            boolean friend = change != null ? change.optString("op").equals("add") : bot.optBoolean("friend");
            if (friend) active.put(bot.getLong("userId"), bot);
        }
        // Only ids inside the bot range are pruned, so other follow rows survive; backward
        // iteration keeps removal indices valid.
        for (int i = follow.length() - 1; i >= 0; i--) {
            long id = follow.getJSONObject(i).optLong("followUserId");
            if (id >= 8000000000000L && id < 8000001000000L && !active.containsKey(id)) follow.remove(i);
        }
        for (int i = follower.length() - 1; i >= 0; i--) {
            long id = follower.getJSONObject(i).optLong("followerUserId");
            if (id >= 8000000000000L && id < 8000001000000L && !active.containsKey(id)) follower.remove(i);
        }
        // Follow and follower rows are added only when missing, but each active bot's guest row is
        // removed and appended again, so guests are rebuilt on every sync.
        for (Object value : active.values()) {
            JSONObject bot = (JSONObject) value;
            long id = bot.getLong("userId");
            if (OfflineEconomy.find(follow, "followUserId", id) == null) {
                follow.put(new JSONObject().put("userId", ownerId).put("followUserId", id));
            }
            if (OfflineEconomy.find(follower, "followerUserId", id) == null) {
                follower.put(new JSONObject().put("userId", ownerId).put("followerUserId", id));
            }
            // Named bots have no publicProfile, so their row comes from the guild friend profile
            // builder instead of party.
            JSONObject row = bot.has("publicProfile") ? party(bot, state, now)
                    : OfflineGuilds.friendProfile(root, state, id, now);
            OfflineGuilds.removeFriendRow(guests, "guestUserId", id);
            guests.put(OfflineGuilds.guest(ownerId, row));
        }
    }
}
