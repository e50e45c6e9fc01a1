/*
 * Builds reproducible offline bot players, meaning their rosters, teams, party snapshots, PvP
 * opponent trios and support lists, from a static JSON plan and a mutable event state. roster
 * merges the plan's named bots with generated generic bots. opponents and supportOffer draw from
 * that roster with shuffles seeded from the run key plus a counter kept under event.forge, so the
 * same state yields the same picks. party turns one bot into a profile JSON, and rememberProfile
 * caches it under forge.botProfiles. migratePublicIds and refreshSkills rewrite already stored
 * rows in place, and every random draw comes from java.util.Random seeded by seed().
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and one constant, with no per-call state; every method reads or
 * mutates the JSON objects passed to it.
 */
public final class OfflineBots {
    /**
     * Named bots are added first and generic bots then fill the list up to exactly this many, so
     * plan.genericNames needs enough entries to cover the gap or names.get throws.
     */
    static final int ROSTER_LIMIT = 100;

    /**
     * A bot with publicProfile takes its rank from its experience via OfflineCloudRanks.
     * Otherwise, a missing policy yields 1, dev takes a fixed value, and other types use a Random
     * seeded by the bot key. For generic with base 10, perClass 5 and spread 3, draws of 4 and 2
     * give 10+20+2=32, capped at 255.
     */
    static int accountRank(JSONObject bot, JSONObject plan) throws JSONException {
        if (bot.has("publicProfile")) return OfflineCloudRanks.rank(
            bot.getJSONObject("publicProfile").getLong("totalExp"));
        JSONObject policy = plan.optJSONObject("botAccountRankPolicy");
        if (policy == null) return 1;
        String type = bot.getString("type");
        if (type.equals("dev")) return policy.getInt("developer");
        Random random = new Random(seed(bot.getString("key") + ":account-rank"));
        if (type.equals("generic"))
            return Math.min(255, policy.getInt("genericBase") + random.nextInt(9)
                * policy.getInt("genericPerClass") + random.nextInt(policy.getInt("genericSpread") + 1));
        // Non-generic, non-dev types read an inclusive [low, high] pair named after the type. For
        // [20, 40], nextInt(21) makes the result 20..40. This branch has no 255 cap.
        JSONArray range = policy.getJSONArray(type);
        return range.getInt(0) + random.nextInt(range.getInt(1) - range.getInt(0) + 1);
    }

    /**
     * Returns boxed Long unit IDs; team() checks membership with a long, which autoboxes to Long,
     * so the element type must stay Long. Outside the archive sandbox, and unless the plan turns
     * the gate off, only timeline- or archive-listed units count. Otherwise every unit key in
     * plan.units counts.
     */
    static Set available(JSONObject event, JSONObject plan) throws IOException, JSONException {
        Set units = new HashSet();
        JSONObject allUnits = plan.getJSONObject("units");
        if (!sandbox(event) && plan.optBoolean("rosterSpoilerGate", true)) {
            JSONObject timeline = event.getJSONObject("forge").getJSONObject("timeline");
            // Only the timelineSchema branch can yield null here, because getJSONArray throws
            // instead of returning null when archiveObtainable is absent.
            JSONArray array = timeline.has("timelineSchema")
                ? timeline.optJSONArray("obtainableUnitIds")
                : plan.getJSONArray("archiveObtainable");
            if (array == null)
                throw new IOException("Timeline bot unit availability is not connected");
            for (int i = 0; i < array.length(); i++)
                if (allUnits.has(Long.toString(array.getLong(i)))) units.add(array.getLong(i));
            // Archive timelines also admit the icon units of player and dev bots. A missing
            // iconUnitId reads as 0 and is added only if units has a key "0".
            if (!timeline.has("timelineSchema")) {
                JSONArray named = plan.getJSONArray("named");
                for (int i = 0; i < named.length(); i++) {
                    JSONObject bot = named.getJSONObject(i);
                    String type = bot.getString("type");
                    long unitId = bot.optLong("iconUnitId");
                    if ((type.equals("player") || type.equals("dev"))
                            && allUnits.has(Long.toString(unitId))) units.add(unitId);
                }
            }
            return units;
        }
        Iterator<String> values = allUnits.keys();
        while (values.hasNext()) units.add(Long.parseLong(values.next()));
        return units;
    }

    /**
     * Generic bots pick a comment by floorMod of a seed hash. floorMod keeps the index in
     * 0..length-1 even for negative hashes, and an empty generic list throws ArithmeticException.
     */
    static String comment(JSONObject bot, JSONObject plan) throws JSONException {
        JSONObject comments = plan.getJSONObject("profileComments");
        String type = bot.getString("type");
        if (type.equals("dev")) return comments.getString("developer");
        if (!type.equals("generic")) return comments.getString("named");
        JSONArray generic = comments.getJSONArray("generic");
        return generic.getString((int)Math.floorMod(
            seed(bot.getString("key") + ":comment"), (long)generic.length()));
    }

    /**
     * Keeps positive IDs in order and stops at six, then pads with zeros. For example, [0, 12, -3,
     * 7] becomes [12, 7, 0, 0, 0, 0]. Non-numeric entries read as 0 through optLong and are
     * skipped.
     */
    static JSONArray compactTeam(JSONArray source) throws JSONException {
        JSONArray team = new JSONArray();
        for (int i = 0; i < source.length() && team.length() < 6; i++)
            if (source.optLong(i) > 0) team.put(source.getLong(i));
        while (team.length() < 6) team.put(0);
        return team;
    }

    /**
     * Counts slots holding a positive unit ID, so a zero-padded team of two units gives 2.
     */
    static int count(JSONArray team) {
        int total = 0;
        for (int i = 0; i < team.length(); i++)
            if (team.optLong(i) > 0) total++;
        return total;
    }

    /**
     * Version 2 means the migration already ran and nothing is done. Version 1 applies only the
     * single mapping shown; any other value uses plan.legacyBotIds. Mapping keys are old user IDs
     * as strings and values are new numeric IDs. The version is written only at the end, after
     * every rewrite succeeds.
     */
    static void migratePublicIds(JSONObject event, JSONObject plan)
            throws IOException, JSONException {
        JSONObject forge = event.getJSONObject("forge");
        if (forge.optInt("botIdentityVersion") == 2) return;
        JSONObject mapping = forge.optInt("botIdentityVersion") == 1
            ? new JSONObject().put("17", 400) : plan.getJSONObject("legacyBotIds");
        JSONObject tables = event.getJSONObject("tables");
        long resident = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        // Refuses to migrate if any configured bot ID equals the resident's own user ID. This
        // check runs before any table is touched.
        Iterator<String> values = plan.getJSONObject("botUserIds").keys();
        while (values.hasNext())
            if (plan.getJSONObject("botUserIds").getLong(values.next()) == resident)
                throw new IOException("Player/bot ID collision");
        Iterator<String> tableNames = tables.keys();
        while (tableNames.hasNext()) {
            String name = tableNames.next();
            // Only these tables, plus any whose lower-cased name contains "ranking", are scanned
            // for user-ID fields.
            if (name.equals("guest") || name.equals("guild") || name.equals("guildMember")
                    || name.equals("pvpNpcParty")
                    || name.toLowerCase(Locale.ROOT).contains("ranking"))
                remap(tables.get(name), mapping);
        }
        JSONObject cache = forge.optJSONObject("botProfiles");
        if (cache != null) {
            JSONObject rows = cache.getJSONObject("rows");
            JSONObject updated = new JSONObject();
            Iterator<String> keys = rows.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject profile = rows.getJSONObject(key);
                remap(profile, mapping);
                // Cached rows are re-keyed under their new ID, and unmapped keys keep their old
                // key.
                updated.put(mapping.has(key) ? Long.toString(mapping.getLong(key)) : key, profile);
            }
            cache.put("rows", updated);
            JSONArray order = cache.getJSONArray("order");
            // Order entries are rewritten in place, which keeps their positions, so
            // rememberProfile still evicts in the same sequence.
            for (int i = 0; i < order.length(); i++)
                if (mapping.has(order.getString(i)))
                    order.put(i, Long.toString(mapping.getLong(order.getString(i))));
        }
        forge.put("botIdentityVersion", 2);
    }

    /**
     * Per pvpId, forge.botOffers stores a call counter and the key lists of recent trios. Bots
     * shown in the last five trios are avoided while at least three others remain. Every non-dev
     * bot is rescaled to the player's class, so the within-one-class filter can only drop dev
     * bots: a dev at class 9 is dropped for player class 7 and kept for class 8.
     */
    static JSONArray opponents(
        JSONObject event, JSONObject plan, long pvpId, long seconds) throws IOException, JSONException {
        JSONObject forge = event.getJSONObject("forge");
        JSONObject offers = forge.optJSONObject("botOffers");
        if (offers == null) {
            offers = new JSONObject();
            forge.put("botOffers", offers);
        }
        JSONObject offer = offers.optJSONObject(Long.toString(pvpId));
        if (offer == null) {
            offer = new JSONObject().put("count", 0).put("recent", new JSONArray());
            offers.put(Long.toString(pvpId), offer);
        }
        JSONArray recent = offer.getJSONArray("recent");
        Set excluded = new HashSet();
        for (int round = 0; round < recent.length(); round++) {
            JSONArray previous = recent.getJSONArray(round);
            for (int slot = 0; slot < previous.length(); slot++) excluded.add(previous.getString(slot));
        }
        JSONObject pvp = OfflineEconomy.find(
            event.getJSONObject("tables").getJSONArray("pvp"), "pvpId", pvpId);
        // A missing pvp row counts as 0 points, which gives the class of any zero threshold, or 1.
        int playerClass = playerClass(plan, pvpId, pvp == null ? 0 : pvp.optLong("point"));
        ArrayList<JSONObject> preferred = new ArrayList<>();
        ArrayList<JSONObject> released = new ArrayList<>();
        for (JSONObject bot : roster(event, plan, "ordinal:" + pvpId)) {
            if (count(bot.getJSONArray("team")) == 0) continue;
            if (!bot.getString("type").equals("dev"))
                bot.put("class", playerClass).put("ordinalScaled", true);
            if (Math.abs(bot.getInt("class") - playerClass) > 1) continue;
            released.add(bot);
            if (!excluded.contains(bot.getString("key"))) preferred.add(bot);
        }
        // Falls back to the full eligible list, recently shown bots included, when excluding them
        // leaves fewer than three.
        ArrayList<JSONObject> choices = preferred.size() >= 3 ? preferred : released;
        // The seed includes the offer count, so a repeated call before the count changes
        // reproduces the same trio. The count rises only after a successful build, at the end.
        Collections.shuffle(choices, new Random(seed(
            run(event) + ":offer:" + pvpId + ":" + offer.getLong("count"))));
        if (choices.size() < 3)
            throw new IOException("Not enough released Ordinal bot teams");
        JSONArray parties = new JSONArray();
        JSONArray usedKeys = new JSONArray();
        long residentId = event.getJSONObject("tables").getJSONArray("info")
            .getJSONObject(0).getLong("userId");
        for (int i = 0; i < 3; i++) {
            JSONObject bot = choices.get(i);
            JSONObject party = party(event, bot, plan, seconds);
            usedKeys.put(bot.getString("key"));
            // rememberProfile stores a serialized copy, so the cache keeps the bot's own IDs and
            // the edits below do not reach it.
            rememberProfile(event, party);
            if (bot.getLong("userId") == residentId)
                throw new IOException("Bot identity collision");
            party.remove("partyUserId");
            // The returned party is rewritten from the resident's side. The bot's ID moves to
            // enemyUserId, and point is the threshold of ordinalRanks[pvpId][class-1], which
            // assumes that array lists ranks 1, 2, 3 and so on in order.
            party.put("userId", residentId).put("partyIndex", i)
                .put("enemyUserId", bot.getLong("userId"))
                .put("rank", bot.getInt("class"))
                .put("point", plan.getJSONObject("ordinalRanks")
                    .getJSONArray(Long.toString(pvpId)).getJSONObject(
                        bot.getInt("class") - 1).getLong("threshold"));
            parties.put(party);
        }
        recent.put(usedKeys);
        while (recent.length() > 5) recent.remove(0);
        offer.put("count", offer.getLong("count") + 1);
        return parties;
    }

    /**
     * Sorts descending by releaseOrder when newestFirst is set, and otherwise descending by power.
     * Ties go to the larger unit ID, so two units with power 500 and IDs 12 and 30 order as 30,
     * 12. Every ID must exist in units, or optJSONObject returns null and compare fails.
     */
    static ArrayList<Long> ordered(
        final JSONObject units, Set set, final boolean newestFirst) {
        ArrayList<Long> result = new ArrayList<Long>(set);
        Collections.sort(result, new Comparator<Long>() {
            @Override public int compare(Long first, Long second) {
                int primary = newestFirst
                    ? Long.compare(units.optJSONObject(second.toString()).optLong("releaseOrder"),
                        units.optJSONObject(first.toString()).optLong("releaseOrder"))
                    : Integer.compare(units.optJSONObject(second.toString()).optInt("power"),
                        units.optJSONObject(first.toString()).optInt("power"));
                return primary == 0 ? Long.compare(second, first) : primary;
            }
        });
        return result;
    }

    /**
     * Builds a self-contained profile: info, a six-slot party, per-unit pc rows, weapon stock and
     * imagination stock, all under the bot's user ID. Bots with publicProfile are delegated to
     * OfflineSocialProfiles.
     */
    static JSONObject party(JSONObject bot, JSONObject plan, long seconds)
            throws IOException, JSONException {
        if (bot.has("publicProfile"))
            return OfflineSocialProfiles.party(bot, plan, seconds);
        long userId = bot.getLong("userId");
        JSONArray team = compactTeam(bot.getJSONArray("team"));
        JSONArray parties = new JSONArray();
        JSONArray partySlots = new JSONArray();
        JSONArray weapons = new JSONArray();
        JSONArray imaginations = new JSONArray();
        JSONObject units = plan.getJSONObject("units");
        // Low-class generic or ordinal-rescaled bots are built uncommitted: base stats, zero
        // experience, no limit breaks, no stones, and skills limited to level 1. refreshSkills
        // later infers this state from totalExp being 0.
        boolean uncommitted = (bot.optBoolean("ordinalScaled") ||
            bot.getString("type").equals("generic")) && bot.getInt("class") <= 2;
        for (int i = 0; i < 6; i++) {
            long unitId = team.getLong(i);
            int hp = 0;
            int mp = 0;
            if (unitId > 0) {
                JSONObject unit = units.getJSONObject(Long.toString(unitId));
                hp = unit.getInt(uncommitted ? "baseHp" : "hp");
                mp = unit.getInt(uncommitted ? "baseMp" : "mp");
                // The hp multiplication is done in long and clamped, so a large base hp cannot
                // overflow int.
                if (userId == 67 && bot.getString("key").equals("dev.sample"))
                    hp = (int)Math.min(Integer.MAX_VALUE, 4L * hp);
                int slot = i + 1;
                // Weapon stock IDs equal the slot number 1..6, matching weaponEquipmentStockId on
                // the pc row.
                weapons.put(weaponStock(bot, unit, plan, slot));
                JSONArray slots = new JSONArray();
                // Uncommitted bots and units without an imaginationId get no stones. Dev gets 4,
                // and other bots get a seeded 0..4 per unit.
                int stones = uncommitted || !unit.has("imaginationId") ? 0
                    : bot.getString("type").equals("dev") ? 4
                    : new Random(seed(bot.getString("key") + ":imagination:"
                        + unitId)).nextInt(5);
                for (int j = 0; j < stones; j++) {
                    // Each slot index i owns the stock IDs 4i+1 through 4i+4, so i=2 uses 9..12.
                    // At most four stones per unit keeps these blocks from overlapping.
                    long stockId = 4L * i + j + 1;
                    imaginations.put(new JSONObject().put("userId", userId)
                        .put("id", stockId).put("imaginationId", unit.getLong("imaginationId"))
                        .put("isFavorite", false).put("readState", 1));
                    slots.put(new JSONObject().put("imaginationStockId", stockId)
                        .put("slot", j + 1));
                }
                parties.put(new JSONObject().put("userId", userId).put("pcId", unitId)
                    .put("totalExp", uncommitted ? 0L : unit.getLong("totalExp"))
                    .put("hp", hp).put("mp", mp).put("weaponEquipmentStockId", slot)
                    .put("armorEquipmentStockId", 0).put("badgeEquipmentStockId", 0)
                    .put("slotSkills", skillSlots(bot, unit, uncommitted))
                    .put("joiningState", 1).put("limitBreakCount", uncommitted ? 0 : 4)
                    .put("levelUpperCount", uncommitted ? 0 : 4).put("partyEmblemId", 0)
                    .put("pvpPassiveSkillIds", new JSONArray()).put("imaginationSlots", slots)
                    .put("lastImaginationUnlockCount", 0));
            }
            // Empty slots still get a party slot entry with pcId 0 and zero hp and mp, but no pc
            // row or weapon.
            partySlots.put(new JSONObject().put("slotNumber", i + 1).put("pcId", unitId)
                .put("assistingPcId", 0).put("hp", hp).put("mp", mp));
        }
        // A guild ID missing for this user reads as 0 through optLong. accountRankExp must have an
        // entry for every rank accountRank can return, or getLong throws.
        JSONObject info = new JSONObject().put("userId", userId).put("name", bot.getString("name"))
            .put("comment", comment(bot, plan)).put("guildId",
                plan.optJSONObject("botGuildIds") == null ? 0 : plan.getJSONObject(
                    "botGuildIds").optLong(Long.toString(userId))).put("profilePcId", bot.getLong("iconUnitId"))
            .put("totalExp", plan.optJSONObject("accountRankExp") == null ? 0 : plan.getJSONObject(
                "accountRankExp").getLong(Integer.toString(accountRank(bot, plan))))
            .put("rankPoint", 0)
            .put("registeredAt", seconds).put("lastLoginedAt", seconds)
            .put("profileTrackerIds", new JSONArray()).put("isVisibleUserId", true)
            .put("isProfilePcInvisible", false).put("isProfilePcCardDisplayMode", false);
        // partyUserId sits at the top level so opponents can strip it. The party ID is always 201.
        return new JSONObject().put("partyUserId", userId).put("info", info)
            .put("party", new JSONObject().put("userId", userId).put("id", 201)
                .put("name", bot.getString("name")).put("emblemId", 0)
                .put("partyIconType", 0).put("slots", partySlots))
            .put("pc", parties).put("equipmentStock", weapons)
            .put("imaginationStock", imaginations);
    }

    /**
     * Builds the plain party and then lets OfflineBotProfiles.decorate adjust that same object
     * with event context before returning it.
     */
    static JSONObject party(
        JSONObject event, JSONObject bot, JSONObject plan, long seconds)
            throws IOException, JSONException {
        JSONObject party = party(bot, plan, seconds);
        OfflineBotProfiles.decorate(event, party, bot, plan, seconds);
        return party;
    }

    /**
     * Scans all thresholds and keeps the last rank whose threshold is at or below the point, so
     * the list must be ascending. With thresholds 0, 100, 250 for ranks 1, 2, 3, 180 points gives
     * rank 2, and a point below every threshold stays 1.
     */
    static int playerClass(JSONObject plan, long pvpId, long point) throws JSONException {
        JSONArray ranks = plan.getJSONObject("ordinalRanks").getJSONArray(Long.toString(pvpId));
        int result = 1;
        for (int i = 0; i < ranks.length(); i++)
            if (point >= ranks.getJSONObject(i).getLong("threshold"))
                result = ranks.getJSONObject(i).getInt("rank");
        return result;
    }

    static JSONObject profiles(
        JSONObject event, JSONObject request, JSONObject plan, long seconds)
            throws IOException, JSONException {
        // The ordinary request path, which is capped at 30 IDs and rejects an empty list.
        return profiles(event, request, plan, seconds, false);
    }

    static JSONObject profiles(
        JSONObject event, JSONObject request, JSONObject plan,
        long seconds, boolean allRoster) throws IOException, JSONException {
        JSONArray userIds = request.getJSONArray("guestUserIds");
        int maximum = allRoster ? plan.getJSONObject("botUserIds").length() : 30;
        // Because && binds tighter than ||, an empty list is rejected only when allRoster is
        // false. With allRoster, the limit becomes the number of configured bot IDs, and an empty
        // list returns the guest rows unchanged.
        if (userIds.length() == 0 && !allRoster || userIds.length() > maximum)
            throw new IOException("Invalid local profile request size");
        JSONObject tables = event.getJSONObject("tables");
        JSONObject cache = event.getJSONObject("forge").optJSONObject("botProfiles");
        long resident = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        JSONArray guests = (JSONArray) OfflineState.copyJson(tables.getJSONArray("guest"));
        Set seen = new HashSet();
        for (int i = 0; i < userIds.length(); i++) {
            long userId = userIds.getLong(i);
            // Duplicate IDs in the request are processed only once.
            if (!seen.add(userId)) continue;
            // Sources are tried in order, with later ones winning: cached bot row, then a public
            // social profile, then the resident's own profile, then the guest table. IDs found
            // nowhere that are not bots are skipped silently, and bots with no row get a generated
            // friend profile.
            JSONObject row = cache == null ? null :
                OfflineClaimLedger.inspect(cache.getJSONObject("rows"), Long.toString(userId));
            if (row != null) row = OfflineState.copyObject(row);
            JSONObject social = OfflineSocialProfiles.find(event, plan, userId);
            if (social != null && social.has("publicProfile"))
                row = party(social, plan, seconds);
            if (userId == resident) row = OfflineGuildSettings.ownProfile(tables);
            else if (row == null)
                row = OfflineEconomy.find(guests, "guestUserId", userId);
            if (row == null && OfflineBotProfiles.bot(plan, userId) == null) continue;
            if (row == null) row = OfflineGuilds.friendProfile(event, plan, userId, seconds);
            JSONObject bot = OfflineBotProfiles.bot(plan, userId);
            if (bot != null) row = OfflineBotProfiles.supportProfile(
                event, row, bot, plan, seconds);
            JSONObject guest = OfflineGuilds.guest(resident, row);
            // Walks backwards so that removing an entry does not skip the next index. Any earlier
            // rows for this user are replaced by the single new one.
            for (int j = guests.length() - 1; j >= 0; j--)
                if (guests.getJSONObject(j).optLong("guestUserId") == userId)
                    guests.remove(j);
            guests.put(guest);
        }
        return new JSONObject().put("code", 0).put("table",
            new JSONObject().put("replace", new JSONObject().put("guest", guests)));
    }

    /**
     * Recomputes slot skills for every stored bot profile, in the guest table and in the bot
     * cache, and reports whether any changed. It does nothing unless the plan declares a skill
     * policy version.
     */
    static boolean refreshSkills(JSONObject event, JSONObject plan) throws JSONException {
        if (!plan.has("botSkillPolicyVersion")) return false;
        JSONObject byId = new JSONObject();
        JSONArray named = plan.getJSONArray("named");
        for (int i = 0; i < named.length(); i++) {
            JSONObject entry = named.getJSONObject(i);
            byId.put(Long.toString(entry.getLong("userId")), entry);
        }
        JSONObject ids = plan.getJSONObject("botUserIds");
        Iterator<String> id = ids.keys();
        while (id.hasNext()) {
            String key = id.next();
            // Generic bots need only key and type here, because skillSlots reads nothing else from
            // the bot.
            if (key.startsWith("generic.")) byId.put(Long.toString(ids.getLong(key)),
                new JSONObject().put("key", key).put("type", "generic"));
        }
        JSONArray guests = new JSONArray();
        JSONArray table = event.getJSONObject("tables").getJSONArray("guest");
        // Adds the stored JSONObjects themselves, not copies, so the slotSkills put below updates
        // the event state in place.
        for (int i = 0; i < table.length(); i++) guests.put(table.getJSONObject(i));
        JSONObject cache = event.getJSONObject("forge").optJSONObject("botProfiles");
        if (cache != null) {
            JSONObject rows = cache.getJSONObject("rows");
            Iterator<String> keys = rows.keys();
            while (keys.hasNext()) guests.put(rows.getJSONObject(keys.next()));
        }
        boolean changed = false;
        for (int i = 0; i < guests.length(); i++) {
            JSONObject guest = guests.getJSONObject(i);
            JSONObject bot = byId.optJSONObject(
                Long.toString(guest.getJSONObject("info").getLong("userId")));
            if (bot == null) continue;
            JSONArray units = guest.getJSONArray("pc");
            for (int slot = 0; slot < units.length(); slot++) {
                JSONObject unit = units.getJSONObject(slot);
                JSONObject definition = plan.getJSONObject("units").optJSONObject(
                    Long.toString(unit.getLong("pcId")));
                if (definition == null) continue;
                JSONArray desired = skillSlots(bot, definition,
                    unit.optLong("totalExp") == 0);
                // Compares serialized forms, so a difference in skill order alone also counts as a
                // change.
                if (!desired.toString().equals(unit.getJSONArray("slotSkills").toString())) {
                    unit.put("slotSkills", desired);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Walks nested arrays and objects. Under the listed user-ID keys, a value whose string form is
     * a mapping key is replaced with the mapped long, so 17 and "17" both match. Any other child
     * is searched recursively.
     */
    static void remap(Object value, JSONObject mapping) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            for (int i = 0; i < array.length(); i++) remap(array.get(i), mapping);
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject)value;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object child = object.get(key);
            if (Arrays.asList("userId", "guestUserId", "memberUserId", "enemyUserId",
                    "partyUserId", "leaderUserId", "subLeaderUserId", "targetUserId")
                    .contains(key) && mapping.has(child.toString()))
                object.put(key, mapping.getLong(child.toString()));
            else remap(child, mapping);
        }
    }

    /**
     * Keeps at most 64 recent non-resident profiles, with order running oldest to newest. Storing
     * an existing ID again moves it to the end, and a 65th distinct ID evicts order[0] from both
     * order and rows.
     */
    static void rememberProfile(JSONObject event, JSONObject profile) throws JSONException {
        long userId = profile.getJSONObject("info").getLong("userId");
        if (userId == event.getJSONObject("tables").getJSONArray("info")
                .getJSONObject(0).getLong("userId")) return;
        JSONObject forge = event.getJSONObject("forge");
        JSONObject cache = forge.optJSONObject("botProfiles");
        if (cache == null) {
            cache = new JSONObject().put("rows", new JSONObject()).put("order", new JSONArray());
            forge.put("botProfiles", cache);
        }
        String key = Long.toString(userId);
        JSONArray order = cache.getJSONArray("order");
        for (int i = order.length() - 1; i >= 0; i--)
            if (order.getString(i).equals(key)) order.remove(i);
        order.put(key);
        // The serialize-and-parse round trip stores a separate copy, so later edits by the caller
        // do not alter the cache.
        cache.getJSONObject("rows").put(key, new JSONObject(profile.toString()));
        while (order.length() > 64) {
            String old = order.getString(0);
            order.remove(0);
            cache.getJSONObject("rows").remove(old);
        }
    }

    /**
     * Every bot draws from one Random stream seeded by run and purpose. Adding or reordering bots
     * therefore shifts the draws of every bot after it.
     */
    static ArrayList<JSONObject> roster(
        JSONObject event, JSONObject plan, String purpose) throws IOException, JSONException {
        Set available = available(event, plan);
        ArrayList<JSONObject> result = new ArrayList<>();
        JSONArray named = plan.getJSONArray("named");
        Random random = new Random(seed(run(event) + ":" + purpose));
        for (int i = 0; i < named.length() && result.size() < ROSTER_LIMIT; i++) {
            // Works on a reparsed copy so the plan's named entries are never modified.
            JSONObject bot = new JSONObject(named.getJSONObject(i).toString());
            String type = bot.getString("type");
            Set teamChoices = available;
            // Outside the sandbox, dev and player bots may use any released unit instead of only
            // obtainable ones, when the timeline lists them.
            if (!sandbox(event) && (type.equals("dev") || type.equals("player"))) {
                JSONArray released = event.getJSONObject("forge").getJSONObject("timeline")
                    .optJSONArray("releasedUnitIds");
                if (released != null) teamChoices = OfflineCalendar.ids(released);
            }
            JSONArray team = team(bot, plan, teamChoices);
            int length = count(team);
            // Only character bots with an empty team are dropped; other types stay even with no
            // units.
            if (length == 0 && type.equals("character")) continue;
            bot.put("team", team);
            // Dev is fixed at class 9 and player draws 7..9. Other types derive class from
            // filterTier, one lower for ordinal keys above 1 and one lower for short teams,
            // floored at 1. For key "x.2", tier 2, a full team and a draw of 1, the class is
            // 4+1-1=4.
            int classNumber = type.equals("dev") ? 9 : type.equals("player") ? random.nextInt(3) + 7 : 0;
            if (classNumber == 0) {
                long icon = 0;
                for (int j = 0; j < 6; j++)
                    if (team.getLong(j) > 0) {
                        icon = team.getLong(j);
                        break;
                    }
                bot.put("iconUnitId", icon);
                String key = bot.getString("key");
                // Assumes the key ends in a dot followed by an integer ordinal, or parseInt
                // throws.
                int ordinal = Integer.parseInt(key.substring(key.lastIndexOf('.') + 1));
                int tier = bot.getInt("filterTier");
                int minimum = tier == 3 ? 6 : tier == 2 ? 4 : 2;
                int maximum = tier == 3 ? 8 : tier == 2 ? 7 : 5;
                classNumber = minimum + random.nextInt(maximum - minimum + 1)
                    - (ordinal > 1 ? 1 : 0) - (length < 6 ? 1 : 0);
                // Shifts the rank window by 40 per ordinal past 1, plus 15 for a short team,
                // capped at 299. For ordinal 2, tier 2 and a short team the offset is 55, giving
                // 95..175.
                int rankOffset = (ordinal - 1) * 40 + (length < 6 ? 15 : 0);
                bot.put("rankMin", Math.min(299,
                    (tier == 3 ? 15 : tier == 2 ? 40 : 90) + rankOffset));
                bot.put("rankMax", Math.min(299,
                    (tier == 3 ? 60 : tier == 2 ? 120 : 200) + rankOffset));
            }
            bot.put("class", Math.max(1, classNumber));
            result.add(bot);
        }
        ArrayList<String> names = new ArrayList<>();
        JSONArray nameArray = plan.getJSONArray("genericNames");
        for (int i = 0; i < nameArray.length(); i++) names.add(nameArray.getString(i));
        ArrayList<Long> unitIds = new ArrayList<Long>(available);
        // Sorting before the seeded shuffle makes generic teams independent of the HashSet's
        // iteration order.
        Collections.sort(unitIds);
        // Generic bots fill the roster in name order with classes cycling 1..9. genericId is the
        // first index holding that name, so a repeated name reuses the earlier ID.
        for (int i = 0; result.size() < ROSTER_LIMIT; i++) {
            String name = names.get(i);
            int genericId = 0;
            while (!nameArray.getString(genericId).equals(name)) genericId++;
            int classNumber = i % 9 + 1;
            JSONArray team = new JSONArray();
            ArrayList<Long> pool = new ArrayList<>(unitIds);
            Collections.shuffle(pool, random);
            // A pool smaller than six leaves the remaining slots at 0.
            for (int j = 0; j < 6; j++) team.put(j < pool.size() ? pool.get(j) : 0L);
            result.add(new JSONObject().put("key", "generic." + genericId).put("name", name)
                .put("type", "generic").put("userId", plan.getJSONObject("botUserIds")
                    .getLong("generic." + genericId))
                .put("legacyUserId", 9000000200000L + genericId)
                .put("iconUnitId", team.optLong(0)).put("team", team)
                .put("class", classNumber));
        }
        // Only the support and friend purposes let OfflineSocialProfiles.replace adjust the
        // roster.
        if (purpose.equals("supports") || purpose.equals("friends"))
            OfflineSocialProfiles.replace(event, plan, result);
        return result;
    }

    static String run(JSONObject event) throws JSONException {
        return event.getJSONObject("forge").getJSONObject("timeline").getString("runKey");
    }

    /**
     * Defers to OfflineSlotPolicy.archive. A true result removes the spoiler gate in available and
     * the released-unit override in roster.
     */
    static boolean sandbox(JSONObject event) {
        return OfflineSlotPolicy.archive(event);
    }

    // 64-bit FNV-1a hash, used as a deterministic random seed
    static long seed(String value) {
        long result = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++)
            result = (result ^ value.charAt(i)) * 0x100000001b3L;
        return result;
    }

    /**
     * Option keys go into a TreeSet so slots are visited in sorted order whatever the JSON key
     * order is. Each slot keeps only the choices allowed at the unit's level and limit break, and
     * uncommitted units count as level 1 with no breaks.
     */
    static JSONArray skillSlots(JSONObject bot, JSONObject unit, boolean uncommitted)
            throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject options = unit.optJSONObject("slotSkillOptions");
        if (options == null) return result;
        TreeSet keys = new TreeSet();
        Iterator<String> names = options.keys();
        while (names.hasNext()) keys.add(names.next());
        boolean dev = bot.getString("type").equals("dev");
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray choices = options.getJSONArray(key);
            ArrayList<JSONObject> eligible = new ArrayList<>();
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.getJSONObject(i);
                int unitLevel = uncommitted ? 1 : unit.getInt("level");
                int limitBreak = uncommitted ? 0 : 4;
                if (choice.getInt("requiredLevel") <= unitLevel &&
                        choice.getInt("requiredLimitBreak") <= limitBreak)
                    eligible.add(choice);
            }
            if (eligible.isEmpty()) continue;
            // Seeded per bot, unit and slot key, so one slot's result does not depend on which
            // other slots exist.
            Random random = new Random(seed(bot.getString("key")
                + ":slot-skill:" + unit.getLong("id") + ":" + key));
            // Dev takes the last eligible choice in plan order; others pick uniformly. For extra
            // slots, the index is drawn first and then a one-in-three skip, so the order of the
            // draws is part of the result.
            int selected = dev ? eligible.size() - 1 : random.nextInt(eligible.size());
            if (!dev && key.startsWith("extra") && random.nextInt(3) == 0) continue;
            JSONObject choice = eligible.get(selected);
            result.put(new JSONObject().put("slot", choice.getInt("slot"))
                .put("level", choice.getInt("level"))
                .put("pcSlotSkillId", choice.getLong("pcSlotSkillId"))
                .put("isExtraSlot", choice.getBoolean("isExtraSlot")));
        }
        return result;
    }

    /**
     * Lists up to 30 support bots. The shuffle counter rises only when the operation name differs
     * from the last one stored, so repeating the same operation returns the same list.
     */
    static JSONObject supportOffer(
        JSONObject event, JSONObject plan, String operation, long seconds)
            throws IOException, JSONException {
        if (operation.isEmpty())
            throw new IOException("Missing support operation");
        JSONObject forge = event.getJSONObject("forge");
        JSONObject offers = forge.optJSONObject("supportOffers");
        if (offers == null) {
            offers = new JSONObject().put("count", 0);
            forge.put("supportOffers", offers);
        }
        if (!operation.equals(offers.optString("operation")))
            offers.put("count", offers.getLong("count") + 1)
                .put("operation", operation);
        ArrayList<JSONObject> friends = new ArrayList<>();
        JSONObject developer = null;
        for (JSONObject bot : roster(event, plan, "supports")) {
            if (count(bot.getJSONArray("team")) == 0) continue;
            if (bot.getString("key").equals("dev.sample")) developer = bot;
            else friends.add(bot);
        }
        ArrayList<JSONObject> promoted = new ArrayList<>();
        for (JSONObject bot : friends)
            if (bot.has("publicProfile")) promoted.add(bot);
        // Bots with a public profile come first. The sample developer joins them at the front only
        // when flagged as a friend; otherwise it takes the next free place after them.
        if (developer != null && developer.optBoolean("friend")) {
            promoted.add(0, developer);
            developer = null;
        }
        friends.removeAll(promoted);
        Collections.shuffle(friends, new Random(seed(
            run(event) + ":supports:" + offers.getLong("count"))));
        // Promoted bots are prepended again, but the publicProfile and contains checks below keep
        // them from being added twice.
        friends.addAll(0, promoted);
        ArrayList<JSONObject> chosen = new ArrayList<>();
        for (JSONObject bot : promoted) {
            if (chosen.size() == 30) break;
            chosen.add(bot);
        }
        if (developer != null && chosen.size() < 30) chosen.add(developer);
        for (JSONObject bot : friends) {
            if (chosen.size() == 30) break;
            if (!bot.has("publicProfile") && !chosen.contains(bot)) chosen.add(bot);
        }
        long residentId = event.getJSONObject("tables").getJSONArray("info")
            .getJSONObject(0).getLong("userId");
        JSONArray guests = new JSONArray();
        for (JSONObject bot : chosen) {
            // Uses the plain three-argument party, not the event-decorated one, before
            // supportProfile wraps it.
            JSONObject profile = OfflineBotProfiles.supportProfile(
                event, party(bot, plan, seconds), bot, plan, seconds);
            rememberProfile(event, profile);
            guests.put(OfflineGuilds.guest(residentId, profile));
        }
        return new JSONObject().put("code", 0).put("table",
            new JSONObject().put("replace", new JSONObject().put("guest", guests)));
    }

    /**
     * Bots with an explicit team, and character bots, keep their listed units in the first six
     * positions if available, then compact. Other bots get their icon first and then units
     * matching teamRule: "element:N", "character:NAME", or rarity 4 when there is no rule.
     */
    static JSONArray team(JSONObject bot, JSONObject plan, Set available)
            throws JSONException {
        JSONObject units = plan.getJSONObject("units");
        JSONArray team = new JSONArray();
        String type = bot.getString("type");
        if (type.equals("character") || (bot.opt("team") instanceof JSONArray
                && !type.equals("generic"))) {
            JSONArray source = bot.getJSONArray("team");
            for (int i = 0; i < 6; i++) {
                long unitId = source.optLong(i);
                team.put(available.contains(unitId) ? unitId : 0L);
            }
            return compactTeam(team);
        }
        String rule = bot.optString("teamRule");
        long icon = bot.optLong("iconUnitId");
        ArrayList<Long> candidates = ordered(units, available, rule.startsWith("character:"));
        // Dev and player icons are placed even when not available. The icon is marked included
        // either way, so it is never added again as a candidate.
        boolean canUseIcon = available.contains(icon)
            || type.equals("dev") || type.equals("player");
        team.put(canUseIcon ? icon : 0L);
        Set included = new HashSet();
        included.add(icon);
        for (long unitId : candidates) {
            if (team.length() == 6) break;
            if (included.contains(unitId)) continue;
            JSONObject unit = units.getJSONObject(Long.toString(unitId));
            boolean matches = rule.startsWith("element:")
                ? unit.getInt("element") == Integer.parseInt(rule.substring(8))
                : rule.startsWith("character:")
                    ? unit.getString("character").equals(rule.substring(10))
                    : unit.getInt("rarity") == 4;
            if (!matches) continue;
            team.put(unitId);
            included.add(unitId);
        }
        while (team.length() < 6) team.put(0);
        return compactTeam(team);
    }

    /**
     * Filters weapons by the unit's weapon type and the bot's rarity. It scores 2 for an assetKey
     * suffix match and 1 for an element match and keeps only the top-scoring ones, so scores 3 and
     * 1 leave only the 3s. Sorting the IDs makes the seeded pick independent of key order.
     */
    static long weapon(JSONObject bot, JSONObject unit, JSONObject plan)
            throws IOException, JSONException {
        JSONObject weapons = plan.getJSONObject("weapons");
        ArrayList<Long> candidates = new ArrayList<>();
        Iterator<String> keys = weapons.keys();
        String assetKey = unit.optString("assetKey");
        int bestScore = -1;
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject weapon = weapons.getJSONObject(key);
            if (weapon.getInt("type") != unit.getInt("weaponType")
                    || weapon.getInt("rarity") != weaponRarity(bot)) continue;
            int score = (assetKey.length() > 0
                && weapon.optString("assetKey").endsWith("_" + assetKey) ? 2 : 0)
                + (weapon.getInt("element") == unit.getInt("element") ? 1 : 0);
            if (score > bestScore) {
                candidates.clear();
                bestScore = score;
            }
            if (score == bestScore) candidates.add(Long.parseLong(key));
        }
        if (candidates.isEmpty()) throw new IOException("No compatible bot weapon");
        Collections.sort(candidates);
        return candidates.get((int)Math.floorMod(
            seed(bot.getString("key") + ":" + unit.getLong("id")), (long)candidates.size()));
    }

    /**
     * Dev and player bots always get rarity 4. Others get 4 when their legacy ID, or their userId
     * if none is stored, is even, and 3 when it is odd.
     */
    static int weaponRarity(JSONObject bot) throws JSONException {
        String type = bot.getString("type");
        return type.equals("dev") || type.equals("player") ||
            (bot.optLong("legacyUserId", bot.getLong("userId")) & 1) == 0 ? 4 : 3;
    }

    /**
     * Cap keys are limit-break counts and their values are refining caps, so each count from 0 to
     * the largest key must be present. Dev takes the maximum, player draws 0..max, and others draw
     * up to (class+1)/2. Class 5 gives 0..3 when the maximum is at least 3.
     */
    static JSONObject weaponStock(
        JSONObject bot, JSONObject unit, JSONObject plan, long stockId)
            throws IOException, JSONException {
        int rarity = weaponRarity(bot);
        JSONObject caps = plan.getJSONObject("weaponCaps").getJSONObject(Integer.toString(rarity));
        Iterator<String> keys = caps.keys();
        int maximumBreak = 0;
        while (keys.hasNext()) maximumBreak = Math.max(maximumBreak, Integer.parseInt(keys.next()));
        String type = bot.getString("type");
        Random random = new Random(seed(bot.getString("key") + ":weapon-upgrade:" + unit.getLong("id")));
        int limitBreak = type.equals("dev") ? maximumBreak
            : random.nextInt((type.equals("player") ? maximumBreak
                : Math.min(maximumBreak, (bot.getInt("class") + 1) / 2)) + 1);
        int refining = caps.getInt(Integer.toString(limitBreak));
        // Non-player bots scale the cap by 35+5×class+0..20 percent, kept within 1..cap. A cap of
        // 10 at class 5 with a draw of 10 gives 70%, so 7.
        if (!type.equals("dev") && !type.equals("player"))
            refining = Math.max(1, Math.min(refining,
                refining * (35 + bot.getInt("class") * 5 + random.nextInt(21)) / 100));
        // Rescaled ordinal bots at class 2 or below are pinned to the weakest weapon after the
        // draws, which keeps the seeded stream unchanged.
        if (bot.optBoolean("ordinalScaled") && bot.getInt("class") <= 2) {
            limitBreak = 0;
            refining = 1;
        }
        return new JSONObject().put("userId", bot.getLong("userId")).put("id", stockId)
            .put("equipmentId", weapon(bot, unit, plan)).put("limitBreakCount", limitBreak)
            .put("refiningLevel", refining).put("isFavorite", false)
            .put("abilitySlots", new JSONArray());
    }

}
