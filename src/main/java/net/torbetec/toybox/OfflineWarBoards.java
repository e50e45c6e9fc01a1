/*
 * Builds the guild-war ranking boards for offline play from the JSON state. project rewrites the
 * guild and member score tables for one run at the current progress, which is the share of the
 * event elapsed. guildResponse and players slice those tables and the player board into response
 * objects. addProfiles and profile attach a guest profile for each user id a response mentions.
 * Member scores for a non-ranking run come from memberFinals, which computes them once and caches
 * them on the run. Most methods read or write the tables object taken from state, so the boards
 * show what the last project call wrote.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineWarBoards {
    /**
     * Fills response.table.replace.guest with one row per id in guestIds. An existing row in the
     * guest table is reused; otherwise a profile is built with profile, remembered through
     * OfflineBots, and turned into a guest row for the owner.
     */
    static void addProfiles(JSONObject response, JSONObject state, JSONObject config, Set guestIds, long now) throws IOException, JSONException {
        // With no ids the response gets no guest key at all, rather than an empty array.
        if (guestIds.isEmpty()) {
            return;
        }
        // Roster profiles are indexed by key so that profile can prefer a stored profile over a
        // fallback for each bot.
        Map profiles = new HashMap();
        for (JSONObject profile : OfflineBots.roster(state, config, "wou-profiles")) {
            profiles.put(profile.getString("key"), profile);
        }
        JSONArray guests = new JSONArray();
        JSONObject tables = OfflineWarRuntime.tables(state);
        JSONArray table = tables.getJSONArray("guest");
        Iterator iterator = guestIds.iterator();
        while (iterator.hasNext()) {
            long userId = ((Long) iterator.next()).longValue();
            JSONObject guest = OfflineEconomy.find(table, "guestUserId", userId);
            if (guest == null) {
                JSONObject source = profile(state, config, userId, now, profiles);
                OfflineBots.rememberProfile(state, source);
                guest = OfflineGuilds.guest(OfflineWarRuntime.owner(state), source);
            }
            guests.put(OfflineState.copyObject(guest));
        }
        response.getJSONObject("table").getJSONObject("replace").put("guest", guests);
    }

    /**
     * Answers two kinds of guild request. A path ending in /member/list returns the member score
     * rows of one guild. Any other path returns the guild rows of every guild ranked in the
     * request's eventId. Either way, the user ids seen (members' guestId, or each guild's
     * leaderUserId) get guest profiles.
     */
    static JSONObject guildResponse(OfflineWarRuntime runtime, JSONObject state, JSONObject config, JSONObject request, String path, long now) throws IOException, JSONException {
        JSONObject response = runtime.response(state, false);
        JSONObject replace = response.getJSONObject("table").getJSONObject("replace");
        JSONObject tables = OfflineWarRuntime.tables(state);
        Set guestIds = new HashSet();
        int i;
        JSONArray filtered;
        if (path.endsWith("/member/list")) {
            long guildId = request.optLong("guildId");
            // A missing or zero guildId falls back to the guildId of the first info row.
            if (guildId == 0) {
                guildId = tables.getJSONArray("info").getJSONObject(0).optLong("guildId");
            }
            JSONArray members = tables.getJSONArray("raidEventGuildRankingMemberScore");
            filtered = new JSONArray();
            i = 0;
            while (i < members.length()) {
                if (members.getJSONObject(i).getLong("guildId") == guildId) {
                    filtered.put(members.getJSONObject(i));
                    guestIds.add(Long.valueOf(members.getJSONObject(i).getLong("guestId")));
                }
                i++;
            }
            replace.put("raidEventGuildRankingMemberScore", filtered);
        } else {
            JSONArray guilds = tables.getJSONArray("raidEventGuildRankingScore");
            JSONArray guildTable = new JSONArray();
            for (i = 0; i < guilds.length(); i++) {
                // getLong throws JSONException when the request has no eventId, unlike the optLong
                // used for guildId.
                if (guilds.getJSONObject(i).getLong("eventId") == request.getLong("eventId")) {
                    JSONObject guild = OfflineEconomy.find(tables.getJSONArray("guild"), "guildId", guilds.getJSONObject(i).getLong("guildId"));
                    // A ranked guild with no row in the guild table is skipped and contributes no
                    // leader profile.
                    if (guild != null) {
                        guildTable.put(guild);
                        guestIds.add(Long.valueOf(guild.getLong("leaderUserId")));
                    }
                }
            }
            // The guild table is only replaced when at least one guild matched, so an unmatched
            // event leaves replace without a guild key.
            if (guildTable.length() > 0) {
                replace.put("guild", guildTable);
            }
        }
        addProfiles(response, state, config, guestIds, now);
        return response;
    }

    /**
     * Returns each member's finalScore for the player's guild, computing them on the first call
     * and caching the array on run under memberFinals. Later calls return that cached array. A run
     * with no player guild (id 0) gets a fresh empty array, and nothing is cached.
     */
    static JSONArray memberFinals(OfflineWarRuntime runtime, JSONObject state, JSONObject run) throws IOException, JSONException {
        long guildId = run.getLong("playerGuildId");
        if (guildId == 0) {
            return new JSONArray();
        }
        if (run.has("memberFinals")) {
            return run.getJSONArray("memberFinals");
        }
        JSONObject leagues = state.getJSONObject("forge").getJSONObject("wouCompetition").getJSONObject("guildLeagues");
        JSONObject roster = runtime.runs.roster(state, guildId, leagues, 2);
        JSONArray guilds = roster.getJSONArray("guilds");
        JSONObject guild = guilds.getJSONObject(0);
        // The roster must list the player's guild first; any other order is treated as a missing
        // roster.
        if (guild.getLong("guildId") != guildId) {
            throw new IOException("Missing WoU member roster");
        }
        // base is the largest f2 among reward rows whose f1 equals the run's eventId, or 0 when
        // none match. For example, rows (f1=7, f2=500) and (f1=7, f2=800) for event 7 give 800.
        JSONArray rewards = runtime.master(5);
        long base = 0;
        int i = 0;
        while (i < rewards.length()) {
            if (rewards.getJSONObject(i).getLong("f1") == run.getLong("eventId")) {
                base = Math.max(base, rewards.getJSONObject(i).getLong("f2"));
            }
            i++;
        }
        JSONArray finals = new JSONArray();
        JSONArray members = guild.getJSONArray("members");
        i = 0;
        while (i < members.length()) {
            JSONObject member = members.getJSONObject(i);
            // This is the same seeded formula that OfflineWarCompetition.finals uses, so a member
            // gets the same score for the same runKey, eventId and key.
            double score = OfflineWarCompetition.member(run.getString("runKey"), run.getLong("eventId"), member.getString("key"), base, guild.getDouble("factor"), member.getDouble("roleFactor"));
            finals.put(new JSONObject().put("key", member.getString("key")).put("finalScore", score));
            i++;
        }
        run.put("memberFinals", finals);
        return finals;
    }

    /**
     * Turns one guild's final scores into ranked member rows scaled by progress. Each bot key maps
     * to a guest id through config.botUserIds; a key missing there throws JSONException. Points
     * are floored: finalScore 1138.5 at progress 0.5 gives 569.
     */
    static JSONArray members(JSONObject state, JSONObject run, JSONObject config, long guildId, JSONArray finals, double progress) throws JSONException {
        final long owner = OfflineWarRuntime.owner(state);
        List rows = new ArrayList();
        for (int i = 0; i < finals.length(); i++) {
            JSONObject member = finals.getJSONObject(i);
            long guestId = config.getJSONObject("botUserIds").getLong(member.getString("key"));
            rows.add(new JSONObject().put("userId", owner).put("guildId", guildId).put("guestId", guestId).put("guildDefeatPoint", (long) Math.floor(member.getDouble("finalScore") * progress)));
        }
        // The owner's own row is added only for the player's guild, and it uses the run's points
        // without scaling by progress.
        if (guildId == run.getLong("playerGuildId")) {
            rows.add(new JSONObject().put("userId", owner).put("guildId", guildId).put("guestId", owner).put("guildDefeatPoint", run.getLong("points")));
        }
        // Sorts the highest guildDefeatPoint first; equal points are ordered by the lower guestId,
        // so the order is the same on every call.
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                int value = Long.compare(right.optLong("guildDefeatPoint"), left.optLong("guildDefeatPoint"));
                return value == 0 ? Long.compare(left.optLong("guestId"), right.optLong("guestId")) : value;
            }
        });
        JSONArray output = new JSONArray();
        int rank = 0;
        while (rank < rows.size()) {
            JSONObject row = (JSONObject) rows.get(rank);
            // Ranks are 1-based and follow position, so tied points still get distinct ranks.
            rank += 1;
            output.put(row.put("rank", rank));
        }
        return output;
    }

    /**
     * Builds a player ranking page from the run's board at the current progress. There are three
     * selection modes. selfOnly returns only the owner's row. party returns only the targetUserId
     * row and remembers its profile. Otherwise the rows from offset up to offset+limit are
     * returned. rankingGroup reports the owner's rank and the board size.
     */
    static JSONObject players(OfflineWarRuntime runtime, JSONObject state, JSONObject run, JSONObject config, JSONObject request, boolean party, long now) throws IOException, JSONException {
        JSONArray board = runtime.runs.playerBoard(run, progress(state, run));
        JSONArray rankings = new JSONArray();
        long owner = OfflineWarRuntime.owner(state);
        long eventId = run.getLong("eventId");
        long targetId = request.optLong("targetUserId");
        // A negative offset becomes 0, and limit defaults to 30 and is clamped to 1..300. So
        // offset 30 with no limit returns board indices 30 to 59, which are ranks 31 to 60.
        int offset = Math.max(0, request.optInt("offset"));
        int limit = Math.max(1, Math.min(300, request.optInt("limit", 30)));
        Map profiles = new HashMap();
        for (JSONObject profile : OfflineBots.roster(state, config, "wou-profiles")) {
            profiles.put(profile.getString("key"), profile);
        }
        int currentRank = 0;
        int index = 0;
        while (index < board.length()) {
            JSONObject row = board.getJSONObject(index);
            long userId = row.getLong("userId");
            // currentRank stays 0 when the owner is not on the board.
            if (userId == owner) {
                currentRank = index + 1;
            }
            // selfOnly takes precedence over party when both are set.
            boolean wanted = request.optBoolean("selfOnly") ? userId == owner : party ? userId == targetId : index >= offset && index < offset + limit;
            if (wanted) {
                JSONObject profile = profile(state, config, userId, now, profiles);
                rankings.put(OfflineRankings.scoreRow(userId, eventId, row.getLong("score"), index + 1, 0, profile));
                if (party) {
                    OfflineBots.rememberProfile(state, profile);
                }
            }
            index++;
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", new JSONObject().put("rankingScore", rankings).put("rankingGroup", new JSONArray().put(new JSONObject().put("userId", owner).put("eventId", eventId).put("groupId", 1).put("memberCount", board.length()).put("currentRank", currentRank)))));
    }

    /**
     * Resolves the profile shown for a user id. The owner gets their own profile plus the active
     * party; activePartyId defaults to 1, and the first party row is used when no row has that id.
     * Any other id must map to a bot in config, or IOException is thrown.
     */
    static JSONObject profile(JSONObject state, JSONObject config, long userId, long now, Map profiles) throws IOException, JSONException {
        if (userId == OfflineWarRuntime.owner(state)) {
            JSONObject tables = OfflineWarRuntime.tables(state);
            long active = tables.getJSONArray("info").getJSONObject(0).optLong("activePartyId", 1);
            JSONObject found = OfflineEconomy.find(tables.getJSONArray("party"), "id", active);
            JSONObject party = found == null ? tables.getJSONArray("party").getJSONObject(0) : found;
            return OfflineGuildSettings.ownProfile(tables).put("partyUserId", userId).put("party", OfflineState.copyObject(party));
        }
        JSONObject profile;
        JSONObject bot = OfflineBotProfiles.bot(config, userId);
        if (bot == null) {
            throw new IOException("Unknown WoU bot identity");
        }
        // A generic bot takes its name from genericNames at the index after the 8-character
        // "generic." prefix, so key generic.3 uses genericNames[3]. A non-numeric suffix throws
        // NumberFormatException.
        if (bot.getString("key").startsWith("generic.")) {
            String name = config.getJSONArray("genericNames").getString(Integer.parseInt(bot.getString("key").substring(8)));
            bot.put("name", name);
        }
        // A stored roster profile for the key is preferred; without one, a fallback profile is
        // built from the bot.
        profile = (JSONObject) profiles.get(bot.getString("key"));
        return OfflineBots.party(state, profile == null ? OfflineGuilds.fallback(bot, state, config) : profile, config, now);
    }

    /**
     * Returns a value in 0..1 used to scale projected scores. A closed run counts as complete even
     * if it is also archived, and an archived open run counts as 0. Otherwise, elapsedDays 7 with
     * startDay 1 gives 6/13 ≈ 0.46, and days before the start clamp to 0.
     */
    static double progress(JSONObject state, JSONObject run) throws JSONException {
        if (run.optBoolean("closed")) {
            return 1;
        }
        if (run.optBoolean("archive")) {
            return 0;
        }
        long elapsed = state.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays");
        // the event runs over 13 days
        return Math.max(0, Math.min(1, (elapsed - run.getLong("startDay")) / 13.0));
    }

    /**
     * Rewrites the guild and member ranking tables for one run and updates the run's raidEvent
     * row. A ranking run projects every guild in the competition. A non-ranking run with a player
     * guild projects only that guild, with rank 0. Otherwise the member table ends up empty.
     */
    static void project(OfflineWarRuntime runtime, JSONObject state, JSONObject run, JSONObject config) throws IOException, JSONException {
        JSONArray table;
        int index;
        JSONObject tables = OfflineWarRuntime.tables(state);
        long eventId = run.getLong("eventId");
        long playerGuild = run.getLong("playerGuildId");
        long owner = OfflineWarRuntime.owner(state);
        double progress = progress(state, run);
        table = tables.getJSONArray("raidEventGuildRankingScore");
        // Walks backwards so that removing a row does not shift the indices still to be visited.
        index = table.length() - 1;
        while (index >= 0) {
            if (table.getJSONObject(index).optLong("eventId") == eventId) {
                table.remove(index);
            }
            index -= 1;
        }
        JSONArray members = new JSONArray();
        if (run.getBoolean("ranking")) {
            JSONObject competition = run.getJSONObject("guildFinals");
            JSONArray guilds;
            // A closed run uses the standings frozen on the run instead of recomputing them, so
            // its order no longer depends on progress.
            if (run.optBoolean("closed")) {
                guilds = run.getJSONArray("frozenGuilds");
            } else {
                guilds = OfflineWarCompetition.standings(competition, progress, run.getLong("points"));
            }
            int i = 0;
            while (i < guilds.length()) {
                JSONObject guild = guilds.getJSONObject(i);
                long guildId = guild.getLong("guildId");
                JSONArray rows = members(state, run, config, guildId, guild.getJSONArray("members"), progress);
                long score = 0;
                int j = 0;
                while (j < rows.length()) {
                    members.put(rows.getJSONObject(j));
                    // addExact throws ArithmeticException on overflow instead of letting the guild
                    // total wrap.
                    score = Math.addExact(score, rows.getJSONObject(j).getLong("guildDefeatPoint"));
                    j += 1;
                }
                JSONObject guildRow = new JSONObject().put("userId", owner).put("eventId", eventId).put("guildId", guildId);
                // The guild rank follows the order of guilds, 1-based, while its points are the
                // sum of its projected member rows.
                i += 1;
                table.put(guildRow.put("rank", i).put("guildDefeatPoint", score));
            }
        } else if (playerGuild != 0) {
            JSONArray finals = memberFinals(runtime, state, run);
            members = members(state, run, config, playerGuild, finals, progress);
            long playerScore = 0;
            int k = 0;
            while (k < members.length()) {
                playerScore = Math.addExact(playerScore, members.getJSONObject(k).getLong("guildDefeatPoint"));
                k += 1;
            }
            table.put(new JSONObject().put("userId", owner).put("eventId", eventId).put("guildId", playerGuild).put("rank", 0).put("guildDefeatPoint", playerScore));
        }
        // The event row gets the player guild, the player's own points and the sum of that guild's
        // member rows; the guildId check skips rows of other guilds.
        JSONObject event = OfflineWarRuntime.find(tables.getJSONArray("raidEvent"), "eventId", eventId);
        if (event != null) {
            long total = 0;
            int l = 0;
            while (l < members.length()) {
                if (members.getJSONObject(l).getLong("guildId") == playerGuild) {
                    total = Math.addExact(total, members.getJSONObject(l).getLong("guildDefeatPoint"));
                }
                l += 1;
            }
            event.put("guildId", playerGuild).put("defeatPoint", run.getLong("points")).put("guildDefeatPoint", total);
        }
        // The member table is replaced as a whole, which drops every row written before.
        tables.put("raidEventGuildRankingMemberScore", members);
    }

}
