/*
 * Runs an offline raid event on a player's JSON state: it enters runs, repairs and spawns bosses,
 * settles battle results into points and rewards, and serves the raid API routes. The constructor
 * splits the configuration between a run store, a battle helper and a schedule clock. Each public
 * entry point (info, action, questSpawn) first calls enter, which prepares runs, resets leftover
 * point items and prepares battles. ensureBosses then fixes each area's boss list, and boards
 * refreshes the rankings and world projections. Every method edits the caller's "tables" and
 * "forge" subtrees in place. Receipts keyed by request ids let finish, questSpawn and recoverWp
 * see a repeated request and skip the work already done.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its own fields are set once in the constructor, and all per-player data lives in the state
 * object passed to each call.
 */
public final class OfflineWarRuntime {
    /**
     * response sends every table named here, putting an empty array in place of any table the
     * state lacks.
     */
    static final String[] RAID = {
            "raidEvent", "raidEventArea", "raidEventBossLevelGroup", "raidEventBossSharedStatus",
            "raidEventBossStatus", "raidEventBossResult", "raidEventBossMember", "raidEventRescue",
            "raidEventNotification", "raidEventGuildRankingScore", "raidEventGuildRankingMemberScore",
            "raidEventGuildRankingResult", "raidEventGuildRankingPointResult", "raidEventWorldBossStatus",
            "raidEventWorldBossDailyResult", "raidEventWorldBossDefeatResult"};
    /**
     * config is the whole configuration and battleConfig is its "battles" subtree, from which
     * areas and boss levels are read.
     */
    final JSONObject config, battleConfig;
    final OfflineWarRuns runs;
    final OfflineWarBattles battles;
    final OfflineWarSchedule clock;

    /**
     * Throws JSONException when "battles" or "schedule" is absent; runs receives the full config,
     * while the other helpers get only their own subtree.
     */
    public OfflineWarRuntime(JSONObject config) throws IOException, JSONException {
        this.config = config;
        battleConfig = config.getJSONObject("battles");
        runs = new OfflineWarRuns(config);
        battles = new OfflineWarBattles(battleConfig);
        clock = new OfflineWarSchedule(config.getJSONObject("schedule"));
    }

    /**
     * Boss repair runs before boards so the projections are built after the area lists are brought
     * up to date.
     */
    public JSONObject info(JSONObject state, long eventId, JSONObject cycle, long now)
            throws IOException, JSONException {
        JSONObject run = enter(state, eventId, cycle, now);
        ensureBosses(state, run, now);
        boards(state, run, cycle, now);
        return run;
    }

    public JSONObject finish(
            JSONObject state, JSONObject request, JSONObject cycle, JSONObject rewards, long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // "run" names the competition run and "attempt" is the key that makes a repeated
        // settlement a no-op.
        String runKey = request.getString("run"), requestId = request.getString("attempt");
        JSONObject run = run(state, runKey), receipts = object(run, "settledBattles");
        // A repeated attempt returns the stored result and grants nothing again; the receipt is
        // written only at the end, so a call that throws midway leaves no receipt.
        if (receipts.has(requestId)) return copy(receipts.getJSONObject(requestId));
        JSONObject level = definition(request.getLong("bossLevelId"));
        JSONObject original = level.getJSONObject("originalFields");
        long eventId = request.getLong("eventId"), bossId = request.getLong("bossId");
        long damage = request.getLong("damage");
        long hp = OfflineWarBattles.hp(level.getJSONObject("encounter"));
        // BigInteger keeps f7 × damage from overflowing before the division; e.g. f7 1000, damage
        // 2500, hp 10000 gives 250. An hp of zero makes the divide throw ArithmeticException.
        long defeatPoint = exactLong(BigInteger.valueOf(original.optLong("f7")).multiply(
                BigInteger.valueOf(damage)).divide(BigInteger.valueOf(hp)));
        // The find and best-attack bonuses apply only to won battles, and both are 0 on a loss.
        long findBonus = request.getBoolean("won") ? original.optLong("f9") : 0;
        long bestAttackBonus = request.getBoolean("won") ? original.optLong("f8") : 0;
        // Days since the run started, given to the bonus check; archive runs pass 0 in their
        // place.
        long days = state.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays")
                - run.getLong("startDay");
        long bonusRate;
        if (clock.bonus(run.getInt("volume"), run.optBoolean("archive") ? 0 : days, now,
                TimeZone.getDefault())) {
            // Highest configured bonus rate for this event, never below the base rate
            JSONArray rates = master(7);
            long volumeRate = 10000;
            for (int i = 0; i < rates.length(); i++)
                if (rates.getJSONObject(i).getLong("f1") == eventId)
                    volumeRate = Math.max(volumeRate, rates.getJSONObject(i).getLong("f3"));
            // Volume 1 always gets 20000 when the bonus applies, whatever the table holds; other
            // volumes use the table value or 10000.
            bonusRate = run.getInt("volume") == 1 ? 20000 : volumeRate;
        } else bonusRate = 10000;
        // A rate of 10000 means ×1; e.g. 250 + 0 + 0 at 20000 gives 500. The exact-math calls
        // throw on overflow rather than wrapping.
        long total = Math.multiplyExact(Math.addExact(defeatPoint,
                Math.addExact(findBonus, bestAttackBonus)), bonusRate) / 10000;
        // A missing or zero point item for the event turns off both the drop bonus and the point
        // grant below.
        long pointItem = config.optJSONObject("pointItems") == null ? 0
                : config.getJSONObject("pointItems").optLong(Long.toString(eventId));
        // The drop bonus is worked out on the already multiplied total, and each drop amount is
        // then added into total.
        JSONArray drop = pointItem > 0 ? OfflineEventCharacterDrops.calculate(
                state, new JSONObject().put("eventId", eventId), new JSONArray().put(
                new JSONObject().put("type", 1).put("id", pointItem).put("amount", total)),
                cycle) : new JSONArray();
        for (int i = 0; i < drop.length(); i++)
            total = Math.addExact(total, drop.getJSONObject(i).getLong("amount"));
        // The claim key joins the run key and attempt id, so each settlement has its own grant.
        // Closed runs and zero totals grant no points.
        if (total > 0 && pointItem > 0 && !run.optBoolean("closed")) OfflineRewards.grant(state,
                "wou:points:" + run.getString("runKey") + ":" + requestId, "wouPoints", eventId,
                new JSONArray().put(new JSONObject().put("type", 1).put("id", pointItem)
                        .put("amount", total)), cycle);
        JSONArray bossGroups = new JSONArray();
        long rewardGroup = request.getLong("rewardGroupId");
        // The group is validated before the grant, so an invalid group throws before any boss
        // reward is paid out.
        if (rewardGroup > 0) {
            OfflineWarRewards.validate(cycle, rewardGroup);
            OfflineRewards.grant(
                    state, "wou:boss:" + run.getString("runKey") + ":" + requestId, "wouBoss", eventId,
                    cycle.getJSONObject("groups").getJSONArray(Long.toString(rewardGroup)),
                    cycle);
            bossGroups.put(rewardGroup);
        }
        // Open runs add the score through recordBattle, while closed runs only note the amount
        // under lateBattleReceipts.
        if (!run.optBoolean("closed")) runs.recordBattle(state, runKey, requestId, total, now);
        else object(run, "lateBattleReceipts").put(requestId, total);
        // Mirrors the run's running "points" into the raidEvent row and throws IOException when
        // that row is missing.
        row(tables(state).getJSONArray("raidEvent"), "eventId", eventId)
                .put("defeatPoint", run.getLong("points"));
        // A win increases that level group's defeat count and replaces the group row whole, with
        // reduceDefeatCount reset to 0.
        if (request.getBoolean("won")) {
            JSONObject groups = object(run, "bossDefeats");
            String group = Long.toString(level.getLong("groupId"));
            groups.put(group, groups.optInt(group) + 1);
            upsert(tables(state).getJSONArray("raidEventBossLevelGroup"), "raidBossLevelGroupId",
                    level.getLong("groupId"), new JSONObject().put("userId", owner(state))
                            .put("eventId", eventId).put("raidBossLevelGroupId", level.getLong("groupId"))
                            .put("raidBossDefeatCount", groups.getInt(group))
                            .put("reduceDefeatCount", 0));
            // worldClears rises to one past the beaten boss's stage and never drops; e.g. stage 2
            // beaten while it is 1 makes it 3.
            JSONObject stages = run.optJSONObject("worldBossIds");
            if (stages != null && stages.has(Long.toString(bossId)))
                run.put("worldClears", Math.max(run.optInt("worldClears"),
                        stages.getInt(Long.toString(bossId)) + 1));
        }
        // pending is read before OfflineWarRewards.settle runs, so the score claims reported below
        // are taken from the state before that call.
        OfflineWarWorlds.victory(this, state, run, request, now);
        OfflineWarWorlds.settle(this, state, run, cycle, now);
        JSONArray pending = runs.pendingRewards(state, false);
        OfflineWarRewards.settle(state, runs, cycle);
        JSONArray points = new JSONArray();
        // Keeps only this event's score claims and parses the fourth colon-separated part of each
        // claim as the id; e.g. "a:b:c:42" gives 42.
        for (int i = 0; i < pending.length(); i++)
            if (pending.getJSONObject(i).getLong("eventId") == eventId
                    && pending.getJSONObject(i).getString("kind").equals("score"))
                points.put(Long.parseLong(
                        pending.getJSONObject(i).getString("claim").split(":")[3]));
        // The contribute rate is damage as a truncated percentage of hp (2500 of 10000 gives 25).
        // Rescue and season fields are fixed at 0, and the guild point equals total.
        JSONObject result = new JSONObject().put("userId", owner(state)).put("bossId", bossId)
                .put("eventId", eventId).put("damageDefeatPoint", defeatPoint)
                .put("damageContributeRate", exactLong(BigInteger.valueOf(damage)
                        .multiply(BigInteger.valueOf(100))
                        .divide(BigInteger.valueOf(hp))))
                .put("bestAttackBonusDefeatPoint", bestAttackBonus)
                .put("findBonusDefeatPoint", findBonus).put("friendRescueBonusDefeatPoint", 0)
                .put("specialBonusDefeatRate", bonusRate).put("totalDefeatPoint", total)
                .put("rewardGroupIds", bossGroups).put("pointRewardIds", points)
                .put("eventDropBonus", drop)
                .put("bossResultState", request.getBoolean("won") ? 1 : 2).put("readState", 0)
                .put("shouldShowMvp", false).put("finishedAt", now)
                .put("guildDefeatPointBonusRate", 10000).put("guildDefeatPoint", total)
                .put("seasonPoint", 0).put("seasonPointItemId", 0).put("seasonPointBoostRatio", 0)
                .put("eventSeasonPoint", 0).put("eventSeasonPointItemId", 0)
                .put("eventSeasonPointBoostRatio", 0);
        // Replaces any earlier result row for the same boss, so only the latest settlement per
        // boss is kept.
        upsert(tables(state).getJSONArray("raidEventBossResult"), "bossId", bossId, result);
        // Stored under the attempt id that is checked at the start of this method, so a retry
        // returns this result.
        receipts.put(requestId, OfflineState.copyObject(result));
        boards(state, run, rewards, now);
        return result;
    }

    public void action(
            JSONObject state, String path, JSONObject body, JSONObject cycle, long now)
            throws IOException, JSONException {
        // An absent or zero userId is accepted, and any other value must match the state's owner.
        if (body.has("userId") && body.getLong("userId") != 0
                && body.getLong("userId") != owner(state))
            throw new IOException("WoU request belongs to another player");
        long eventId = body.getLong("eventId");
        // Every route enters the run first, so even the reward route prepares runs and battles.
        JSONObject run = enter(state, eventId, cycle, now);
        if (path.equals("/api/raid/info")) {
            ensureBosses(state, run, now);
            boards(state, run, cycle, now);
        } else if (path.equals("/api/raid/wp/item/recover")) recoverWp(state, body, now);
        else if (path.equals("/api/raid/guild/ranking/list")
                || path.equals("/api/raid/guild/ranking/member/list")) boards(state, run, cycle, now);
        else if (path.equals("/api/raid/reward")) {
            // Rewards are granted elsewhere; nothing to update here
        } else if (path.equals("/api/raid/boss/status/update")) {
            // Escape ids set escapeReadState to 1 and warning ids set appearWarning to false. An
            // id from another event throws, but ids handled before it in the same call stay
            // updated.
            for (String field : new String[] {"escapeBossIds", "appearWarningBossIds"}) {
                JSONArray ids = body.optJSONArray(field);
                if (ids == null) continue;
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject status = row(tables(state).getJSONArray("raidEventBossStatus"),
                            "bossId", ids.getLong(i));
                    if (status.getLong("eventId") != eventId)
                        throw new IOException("Wrong raid status event");
                    status.put(field.equals("escapeBossIds") ? "escapeReadState" : "appearWarning",
                            field.equals("escapeBossIds") ? 1 : false);
                }
            }
        } else if (path.equals("/api/raid/boss/info")
                || path.equals("/api/raid/boss/rescue")
                || path.equals("/api/raid/rescue/save")
                || path.equals("/api/raid/mvp/elect")
                || path.equals("/api/raid/boss/withdraw")) {
            // Both status rows must exist, and the boss must be mapped to this run in bossRuns;
            // getString throws JSONException when the boss has no mapping at all.
            long bossId = body.getLong("bossId");
            JSONObject shared = row(
                    tables(state).getJSONArray("raidEventBossSharedStatus"), "bossId", bossId);
            JSONObject status = row(
                    tables(state).getJSONArray("raidEventBossStatus"), "bossId", bossId);
            if (shared.getLong("eventId") != eventId || !run.getString("key").equals(
                    state.getJSONObject("forge").getJSONObject("wouBattles")
                            .getJSONObject("bossRuns").getString(Long.toString(bossId))))
                throw new IOException("Boss is not in this run");
            // World bosses get their world status row rebuilt on every one of these routes.
            if (shared.optLong("worldBossId") != 0) worldStatus(state, run, shared, now);
            // Every id is checked before anything is written, so an unknown bot leaves the rows
            // unchanged. An absent list saves an empty rescuer list.
            if (path.equals("/api/raid/rescue/save")) {
                JSONArray users = body.optJSONArray("userIds"), saved = new JSONArray();
                if (users != null) for (int i = 0; i < users.length(); i++) {
                    long user = users.getLong(i);
                    // Only bots of the current cycle can be rescuers
                    boolean known = false;
                    for (Iterator<String> it = cycle.getJSONObject("botUserIds").keys();
                            !known && it.hasNext(); )
                        known = cycle.getJSONObject("botUserIds")
                                .getLong(it.next()) == user;
                    if (!known) throw new IOException("Unknown rescue bot");
                    saved.put(user);
                }
                shared.put("rescueUserIds", saved);
                status.put("isSentRescue", true)
                        .put("isGuildRescue", body.optBoolean("guildRescueFlag"));
                // The guild id is added only when the player's info row has a nonzero guildId;
                // otherwise rescueGuildIds keeps its earlier value.
                if (body.optBoolean("guildRescueFlag")) {
                    long guild = tables(state).getJSONArray("info").getJSONObject(0)
                            .optLong("guildId");
                    if (guild != 0)
                        shared.put("rescueGuildIds", new JSONArray().put(guild));
                }
            }
        } else throw new IOException("Unsupported WoU route");
    }

    public String runKey(JSONObject state, long eventId) throws IOException, JSONException {
        JSONObject attempt = state.getJSONObject("forge").optJSONObject("wouBattles");
        JSONObject active = attempt == null ? null : attempt.optJSONObject("active");
        // An unfinished active attempt for the same event decides the key, whatever the schedule
        // says.
        if (active != null && !active.optBoolean("finished")
                && active.getJSONObject("selection").getLong("eventId") == eventId)
            return active.getString("run");
        // The cycle is elapsed days / 14, stepped back by one when the schedule runs another event
        // in that cycle; e.g. 30 days gives 2, or 1 if cycle 2 is another event. enter derives its
        // key the same way.
        long elapsed = state.getJSONObject("forge").getJSONObject("wouSchedule")
                .getLong("elapsedDays"), cycle = elapsed / 14;
        if (!OfflineWarRuns.archive(state)
                && clock.run(cycle, elapsed).getLong("eventId") != eventId) cycle--;
        return OfflineWarRuns.archive(state)
                ? OfflineWarRuns.archiveKey(state, eventId) : Long.toString(cycle);
    }

    public JSONObject settlement(JSONObject state, long eventId, long bossId, boolean won)
            throws IOException, JSONException {
        // The empty default turns a boss with no run mapping into an IOException rather than a
        // JSONException.
        String run = state.getJSONObject("forge").getJSONObject("wouBattles").getJSONObject("bossRuns")
                .optString(Long.toString(bossId), "");
        if (run.length() == 0) throw new IOException("Unknown WoU settlement boss");
        return battles.settlement(state, run, eventId, bossId, won);
    }

    public void prepare(JSONObject state, JSONObject cycle, long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Runs are prepared before rewards and worlds are settled, and the system flag is then
        // created if absent and set to 1.
        runs.prepare(state, now);
        OfflineWarRewards.settle(state, runs, cycle);
        OfflineWarWorlds.settleAll(this, state, cycle, now);
        JSONArray flags = tables(state).getJSONArray("systemFlag");
        JSONObject flag = find(flags, "systemFlagId", 91210018L);
        if (flag == null) flags.put(flag = new JSONObject()
                .put("userId", owner(state)).put("systemFlagId", 91210018L));
        flag.put("flagValue", 1);
    }

    public void project(JSONObject state, JSONObject cycle) throws IOException, JSONException {
        JSONObject wou = clock.view(state);
        // Every configured volume event is first removed from each calendar list and then added
        // back only where the runs allow it.
        Set<Long> locks = new HashSet<>();
        JSONArray volumes = config.getJSONObject("schedule").getJSONArray("vols");
        for (int i = 0; i < volumes.length(); i++)
            locks.add(volumes.getJSONObject(i).getLong("eventId"));
        for (String field : new String[] {"eventIds", "limitedEventIds", "shopEventIds"}) {
            Set<Long> values = OfflineCalendar.ids(cycle.getJSONArray(field));
            values.removeAll(locks);
            // Outside archive mode, shop lists take runs with "exchange" and the other lists take
            // runs with "battle"; "eventIds" also takes runs with "results". In archive mode the
            // two non-shop lists get every volume event back.
            if (!wou.getBoolean("archive") || field.equals("shopEventIds"))
                for (int i = 0; i < wou.getJSONArray("runs").length(); i++) {
                    JSONObject run = wou.getJSONArray("runs").getJSONObject(i);
                    if (field.equals("shopEventIds") ? run.getBoolean("exchange")
                            : run.getBoolean("battle") || field.equals("eventIds")
                            && run.getBoolean("results"))
                        values.add(run.getLong("eventId"));
                }
            else values.addAll(locks);
            cycle.put(field, OfflineCalendar.array(values));
        }
        // The cycle object is edited in place, and the schedule view is attached to it under
        // "wou".
        cycle.put("wou", wou);
    }

    public void questSpawn(
            JSONObject state, JSONObject quest, String id, JSONObject cycle, long now)
            throws IOException, JSONException {
        // Quests already bound to a raid boss never trigger a spawn.
        if (quest.has("raidEventBossId")) return;
        // The quest's own eventId selects the route, and the last master(2) row matching both f2
        // and f1 sets the spawn source; 0 means no spawn.
        long questId = quest.getLong("questId"), repeat = quest.optLong("eventId");
        JSONArray routes = master(2);
        long original = 0;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (route.getLong("f2") == questId && route.getLong("f1") == repeat)
                original = route.getLong("f3");
        }
        if (original == 0) return;
        JSONObject run = enter(state, repeat, cycle, now);
        // Closed runs spawn nothing, and a request id already in the receipts is skipped.
        if (run.optBoolean("closed")) return;
        JSONObject receipts = object(run, "spawnReceipts");
        if (receipts.has(id)) return;
        ensureBosses(state, run, now);
        // Deterministic roll per run and request so retries pick the same boss
        int roll = new Random(OfflineWarCompetition.seed(
                run.getString("runKey") + ":" + id + ":appearance")).nextInt(10000);
        JSONObject group = null;
        JSONArray appearances = master(3);
        int weightTotal = 0;
        // Weights f2 are summed in row order, and the first row whose running total passes the
        // roll is picked. With weights 3000 and 5000, a roll of 2500 picks the first, 6000 the
        // second and 9000 none. A negative weight or a sum above 10000 throws.
        for (int i = 0; i < appearances.length(); i++) {
            JSONObject candidate = appearances.getJSONObject(i);
            if (candidate.getLong("f1") != original) continue;
            if (candidate.getInt("f2") < 0 || weightTotal > 10000 - candidate.getInt("f2"))
                throw new IOException("Invalid original raid spawn weights");
            weightTotal += candidate.getInt("f2");
            if (group == null && roll < weightTotal) group = candidate;
        }
        long spawned = 0;
        if (group != null) {
            long bossGroup = group.getLong("f5"),
                    spawnedQuest = group.getLong("f3");
            long area = 0;
            // Exactly one configured area of this event may list the spawned quest; none or more
            // than one throws.
            for (Iterator<String> it = battleConfig.getJSONObject("areas").keys();
                    it.hasNext(); ) {
                String key = it.next();
                JSONObject sourceArea = battleConfig.getJSONObject("areas").getJSONObject(key);
                if (sourceArea.getLong("eventId") != repeat
                        || !OfflineCalendarAccess.contains(
                        sourceArea.getJSONArray("questIds"), spawnedQuest)) continue;
                if (area != 0) throw new IOException("Ambiguous raid quest area");
                area = Long.parseLong(key);
            }
            if (area == 0) throw new IOException("Missing original raid quest area");
            JSONObject sourceArea = find(
                    tables(state).getJSONArray("raidEventArea"), "raidEventAreaId", area);
            // A boss spawns only when the area has no row or no bosses, at the group level chosen
            // by this run's defeat count for that group.
            if (sourceArea == null || sourceArea.getJSONArray("bossIds").length() == 0) {
                JSONObject level = levelForGroup(bossGroup,
                        object(run, "bossDefeats").optInt(Long.toString(bossGroup)));
                spawned = battles.spawn(state, run.getString("key"), repeat, area,
                        level.getLong("id"), spawnedQuest, now).getLong("bossId");
            }
        }
        // A receipt of 0 records that nothing spawned, so a retry also spawns nothing.
        receipts.put(id, spawned);
    }

    public void recoverWp(JSONObject state, JSONObject body, long now)
            throws IOException, JSONException {
        long eventId = body.getLong("eventId");
        JSONObject event = row(tables(state).getJSONArray("raidEvent"), "eventId", eventId);
        // The receipt key comes from the request id alone, so a retry must reuse it to be
        // recognised.
        String reward = "wou:wp:" + body.getString("_offlineRequestId");
        JSONArray items = body.getJSONArray("items"), grant = new JSONArray();
        Set<Long> unique = new HashSet<>();
        long wp = 0;
        // Each item needs an amount from 1 to 99, a positive configured WP value and a template
        // not seen before. WP is the sum of value × amount; e.g. value 10 × 3 adds 30.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long template = item.getLong("itemId"), amount = item.getLong("amount");
            long value =
                    config.getJSONObject("wpItems").optLong(Long.toString(template));
            if (amount <= 0 || amount > 99 || value <= 0 || !unique.add(template))
                throw new IOException("Invalid WP recovery item");
            wp = Math.addExact(wp, Math.multiplyExact(value, amount));
            grant.put(new JSONObject().put("type", 1).put("id", template)
                    .put("amount", amount));
        }
        // sealed keeps the event id and the item list as sent, and a retry is compared against it.
        JSONObject receipts = object(state.getJSONObject("forge"), "wouWpReceipts");
        JSONObject sealed = new JSONObject().put("eventId", eventId).put("items",
                copy(new JSONObject().put("v", items)).getJSONArray("v"));
        // A retried request must carry the same items as the recorded one
        if (receipts.has(reward)) {
            if (!OfflineState.sameJson(sealed, receipts.getJSONObject(reward)))
                throw new IOException("WP retry changed");
            return;
        }
        // The checks run before any spend, and the event's WP plus the recovered amount may not
        // pass 99; e.g. 80 + 30 throws.
        if (wp <= 0 || event.getLong("wp") + wp > 99)
            throw new IOException("WP recovery exceeds capacity");
        // Items are spent before the WP and the receipt are written, so a failing spend leaves
        // both unchanged.
        OfflineRewards.spend(state, reward, "wouWp", eventId, grant);
        event.put("wp", event.getLong("wp") + wp).put("wpUpdatedAt", now);
        receipts.put(reward, sealed);
    }

    /**
     * Unlike the raid tables, each base table named below must exist when full is set, or
     * getJSONArray throws.
     */
    public JSONObject response(JSONObject state, boolean full) throws JSONException {
        JSONObject replace = new JSONObject();
        for (String table : RAID)
            replace.put(table, tables(state).has(table)
                    ? tables(state).getJSONArray(table) : new JSONArray());
        if (full) for (String table : new String[] {
                "info", "gift", "item", "pc", "equipmentStock", "imaginationStock",
                "questSetting", "questStatus", "questProgress", "questResult", "stageStatus",
                "mission", "season"}) replace.put(table, tables(state).getJSONArray(table));
        return new JSONObject().put("code", 0).put("table", new JSONObject().put(
                "replace", OfflineState.copyObject(replace)));
    }

    /**
     * Any exception from the lookup counts as not an event, including a malformed schedule config.
     */
    public boolean isEvent(long id) {
        try {
            spec(id);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    JSONObject enter(JSONObject state, long eventId, JSONObject cycle, long now)
            throws IOException, JSONException {
        // Runs are prepared on every entry, before the key is worked out.
        runs.prepare(state, now);
        JSONObject volume = spec(eventId);
        JSONObject forge = state.getJSONObject("forge");
        // The key is derived the same way as in runKey, so both methods name the same run.
        long elapsed = forge.getJSONObject("wouSchedule").getLong("elapsedDays"),
                cycleIndex = elapsed / 14;
        boolean archive = OfflineWarRuns.archive(state);
        if (!archive && clock.run(cycleIndex, forge.getJSONObject("wouSchedule")
                .getLong("elapsedDays")).getLong("eventId") != eventId) cycleIndex--;
        String key = archive ? OfflineWarRuns.archiveKey(state, eventId) : Long.toString(cycleIndex);
        JSONArray board = null;
        // A starting board is built only for a new, non-archive run of a ranking volume. It uses a
        // copy of the cycle whose event has its ladder top score and floor 0, plus a closed state
        // at this cycle index. Otherwise board stays null.
        if (forge.getJSONObject("wouCompetition").getJSONObject("runs").optJSONObject(key) == null
                && !archive && volume.getBoolean("ranking")) {
            JSONObject forgeCycle = OfflineState.copyObject(cycle);
            forgeCycle.getJSONObject("events").put(Long.toString(eventId), new JSONObject()
                    .put("topScore", volume.getLong("scoreLadderTop")).put("maxFloor", 0));
            JSONObject forgeState = new JSONObject().put("clears", 0).put("closed", true)
                    .put("rerunIndex", cycleIndex);
            board = new JSONArray();
            for (JSONObject row : (ArrayList<JSONObject>) OfflineRankings.board(
                    state, forgeCycle, eventId, forgeState)) board.put(row);
        }
        JSONObject run = runs.enter(state, eventId, now, board);
        long pointItem = config.optJSONObject("pointItems") == null ? 0
                : config.getJSONObject("pointItems").optLong(Long.toString(eventId));
        // Points left over from a previous run are reset once per run
        if (pointItem > 0 && !run.optBoolean("nativePointsInitialized")) {
            JSONObject existing = find(tables(state).getJSONArray("item"), "itemId", pointItem);
            long amount = existing == null ? 0 : existing.getLong("amount");
            if (amount > 0) OfflineRewards.spend(state, "wou:pointReset:"
                            + run.getString("runKey"), "wouPointReset", eventId,
                    new JSONArray().put(new JSONObject().put("type", 1).put("id", pointItem)
                            .put("amount", amount)));
            run.put("nativePointsInitialized", true);
        }
        // Battles are prepared last, with the schedule's last bucket, once the run exists.
        long bucket = forge.getJSONObject("wouSchedule").getLong("lastBucket");
        battles.prepare(state, run.getString("key"), eventId, bucket, now);
        return run;
    }

    public void boards(JSONObject state, JSONObject run, JSONObject cycle, long now)
            throws IOException, JSONException {
        // Ranking boards are projected before the world view.
        OfflineWarBoards.project(this, state, run, cycle);
        OfflineWarWorlds.project(state, run);
    }

    void ensureBosses(JSONObject state, JSONObject run, long now)
            throws IOException, JSONException {
        long eventId = run.getLong("eventId"), worldArea = worldArea(eventId);
        // A closed run that is not an archive keeps its area lists untouched.
        if (!run.optBoolean("archive") && run.optBoolean("closed")) return;
        JSONObject tables = tables(state);
        for (Iterator<String> it = battleConfig.getJSONObject("areas").keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject area = battleConfig.getJSONObject("areas").getJSONObject(key);
            if (area.getLong("eventId") != eventId) continue;
            long areaId = Long.parseLong(key);
            JSONObject row = find(
                    tables.getJSONArray("raidEventArea"), "raidEventAreaId", areaId);
            // Every configured area of the event gets a row with an empty boss list if it had
            // none, even before any boss spawns.
            if (row == null) tables.getJSONArray("raidEventArea").put(row =
                    new JSONObject().put("userId", owner(state)).put("eventId", eventId)
                            .put("raidEventAreaId", areaId).put("bossIds", new JSONArray()));
            // While the run has no world stage, the world area's list is emptied and skipped.
            if (areaId == worldArea && worldStage(state, run) < 0) {
                row.put("bossIds", new JSONArray());
                continue;
            }
            // Keep only bosses that are still alive and belong to this run and stage
            JSONArray repaired = new JSONArray();
            JSONObject runs = state.getJSONObject("forge").getJSONObject("wouBattles")
                    .getJSONObject("bossRuns"),
                    seenWorldStages = run.optJSONObject("worldBossIds");
            for (int i = 0; i < row.getJSONArray("bossIds").length(); i++) {
                long bossId = row.getJSONArray("bossIds").getLong(i);
                JSONObject shared = find(tables.getJSONArray("raidEventBossSharedStatus"), "bossId",
                        bossId);
                // Outside the world area this is always true. In it, a boss is kept when its
                // recorded stage equals the current one, or, with unbound slots, when it has any
                // recorded stage.
                boolean worldStage =
                        areaId != worldArea
                                || seenWorldStages != null && seenWorldStages.optInt(
                                Long.toString(bossId), -1) == worldStage(state, run)
                                || OfflineSlotPolicy.unbound(state)
                                && seenWorldStages != null && seenWorldStages.optInt(
                                Long.toString(bossId), -1) >= 0;
                // A boss also has to be mapped to this run, unexpired, not timed up and above zero
                // hp.
                if (shared != null && worldStage
                        && run.getString("key").equals(runs.optString(Long.toString(bossId)))
                        && shared.getLong("expiredAt") > now && shared.optLong("timeupAt") == 0
                        && OfflineWarBattles.hp(shared.getJSONObject("encountStatus")) > 0)
                    repaired.put(bossId);
            }
            row.put("bossIds", repaired);
            // Survivors end the work for normal areas, and for the world area when slots are
            // bound, after its first survivor's status is refreshed. Unbound world areas go on to
            // fill missing stages.
            if (repaired.length() > 0
                    && (areaId != worldArea || !OfflineSlotPolicy.unbound(state))) {
                if (areaId == worldArea) worldStatus(state, run, row(
                        tables.getJSONArray("raidEventBossSharedStatus"), "bossId",
                        repaired.getLong(0)), now);
                continue;
            }
            // Normal areas left empty spawn nothing here; only questSpawn adds bosses to them.
            if (areaId != worldArea) continue;
            // Each pair of a boss level of this event and one of its quests listed in the area
            // becomes a candidate, sorted by level index and then by id.
            ArrayList<JSONObject> normal = new ArrayList<>();
            Set<Long> allowed = OfflineCalendar.ids(area.getJSONArray("questIds"));
            for (Iterator<String> levels = battleConfig.getJSONObject("bossLevels")
                    .keys(); levels.hasNext(); ) {
                String level = levels.next();
                JSONObject levelDefinition = definition(Long.parseLong(level));
                if (levelDefinition.getLong("eventId") != eventId) continue;
                JSONArray quests = levelDefinition.getJSONArray("quests");
                for (int i = 0; i < quests.length(); i++)
                    if (allowed.contains(quests.getJSONObject(i).getLong("questId")))
                        normal.add(new JSONObject().put("id", Long.parseLong(level))
                                .put("quest", quests.getJSONObject(i).getLong("questId"))
                                .put("index", levelDefinition.getInt("levelIndex"))
                                .put("group", levelDefinition.getLong("groupId")));
            }
            Collections.sort(normal, new BossLevelComparator(this));
            if (normal.isEmpty()) throw new IOException("WoU area has no recovered boss");
            JSONObject defeatedGroups = object(run, "bossDefeats");
            int currentGroupStage = areaId == worldArea ? worldStage(state, run)
                    : defeatedGroups.optInt(
                            Long.toString(normal.get(0).getLong("group")));
            // Unbound slots spawn every world boss stage at once
            int firstSpawnStage =
                    areaId == worldArea && OfflineSlotPolicy.unbound(state) ? 0 : Math.max(0,
                            currentGroupStage);
            int lastSpawnStage =
                    areaId == worldArea && OfflineSlotPolicy.unbound(state)
                            ? spec(eventId).getJSONObject("worldBoss").getInt(
                            "segments") - 1 : firstSpawnStage;
            for (int stage = firstSpawnStage; stage <= lastSpawnStage; stage++) {
                boolean existing = false;
                if (areaId == worldArea) {
                    JSONObject stages =
                            object(run, "worldBossIds");
                    // A stage that already has a surviving boss is not spawned again.
                    for (int i = 0; i < repaired.length(); i++)
                        if (stages.optInt(Long.toString(repaired.getLong(i)), -1)
                                == stage)
                            existing = true;
                }
                if (!existing) {
                    // The stage picks the candidate at that position, clamped to the last one;
                    // e.g. 3 candidates and stage 5 give the third.
                    JSONObject level = normal.get(Math.min(normal.size() - 1, stage));
                    JSONObject spawned = battles.spawn(state, run.getString("key"), eventId,
                            areaId, level.getLong("id"), level.getLong("quest"), now);
                    if (areaId == worldArea) {
                        // The stage recorded for the new boss is what the repair pass above
                        // matches on later calls.
                        object(run, "worldBossIds").put(
                                Long.toString(spawned.getLong("bossId")), stage);
                        worldStatus(state, run, spawned, now);
                    }
                }
            }
        }
    }

    /**
     * Takes f3 from the first master(13) row whose f1 is the event; 0 when there is none.
     */
    long worldArea(long eventId) throws JSONException {
        JSONArray rows = master(13);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getLong("f1") == eventId)
                return rows.getJSONObject(i).getLong("f3");
        return 0;
    }

    /**
     * Returns −1 without a world boss, the last stage for unbound slots, and the capped clear
     * count for archive runs. Otherwise it returns the schedule's stage for the run's cycle.
     */
    int worldStage(JSONObject state, JSONObject run) throws IOException, JSONException {
        JSONObject volume = spec(run.getLong("eventId"));
        if (volume.optJSONObject("worldBoss") == null) return -1;
        int maxStage = volume.getJSONObject("worldBoss").getInt("segments") - 1;
        if (OfflineSlotPolicy.unbound(state)) return maxStage;
        if (run.optBoolean("archive"))
            return Math.min(maxStage, run.optInt("worldClears"));
        return clock.run(run.getLong("cycle"), state.getJSONObject("forge")
                        .getJSONObject("wouSchedule").getLong("elapsedDays"))
                .getInt("worldBossStage");
    }

    /**
     * Uses the last matching row from each master table, and a missing match throws. The status
     * row is replaced whole per world boss, with hp from f1 and spawnAt set to now.
     */
    void worldStatus(JSONObject state, JSONObject run, JSONObject shared, long now)
            throws IOException, JSONException {
        JSONArray areas = master(13), bosses = master(14);
        long eventId = run.getLong("eventId");
        JSONObject area = null, boss = null;
        for (int i = 0; i < areas.length(); i++)
            if (areas.getJSONObject(i).getLong("f1") == eventId) area = areas.getJSONObject(i);
        for (int i = 0; i < bosses.length(); i++)
            if (bosses.getJSONObject(i).getLong("f5") == shared.getLong("raidEventBossLevelId"))
                boss = bosses.getJSONObject(i);
        if (area == null || boss == null)
            throw new IOException("Missing original world boss mapping");
        long worldBossId = area.getLong("f0");
        JSONObject status = new JSONObject().put("userId", owner(state)).put("worldBossId", worldBossId)
                .put("eventId", eventId).put("raidEventWorldBossLevelId", boss.getLong("f0"))
                .put("defeatCount", OfflineWarWorlds.metadata(state, run).getInt("totalDefeats"))
                .put("raidBossDefeatCount", OfflineWarWorlds.communityRaidDefeats(run, boss))
                .put("spawnAt", now).put("hp", boss.getLong("f1"));
        upsert(tables(state).getJSONArray("raidEventWorldBossStatus"),
                "worldBossId", worldBossId, status);
        // The world id is set on the given object and on the stored row, because the two need not
        // be the same object.
        shared.put("worldBossId", worldBossId);
        row(tables(state).getJSONArray("raidEventBossSharedStatus"), "bossId",
                shared.getLong("bossId")).put("worldBossId", worldBossId);
    }

    /**
     * Throws JSONException when no run is stored under the key.
     */
    JSONObject run(JSONObject state, String run) throws JSONException {
        return state.getJSONObject("forge").getJSONObject("wouCompetition")
                .getJSONObject("runs").getJSONObject(run);
    }

    JSONObject definition(long level) throws JSONException {
        return battleConfig.getJSONObject("bossLevels").getJSONObject(Long.toString(level));
    }

    JSONObject spec(long eventId) throws IOException, JSONException {
        JSONArray volumes = config.getJSONObject("schedule").getJSONArray("vols");
        for (int i = 0; i < volumes.length(); i++)
            if (volumes.getJSONObject(i).getLong("eventId") == eventId)
                return volumes.getJSONObject(i);
        throw new IOException("Unknown WoU volume");
    }

    /**
     * Master tables are keyed by the decimal form of the id.
     */
    JSONArray master(int id) throws JSONException {
        return config.getJSONObject("masters").getJSONArray(Integer.toString(id));
    }

    /**
     * Levels of the group are sorted by index, and the stage is clamped to the list; e.g. with 2
     * levels, stage 4 gives the second and −1 the first.
     */
    JSONObject levelForGroup(long group, int stage) throws IOException, JSONException {
        ArrayList<JSONObject> levels = new ArrayList<>();
        for (Iterator<String> it = battleConfig.getJSONObject("bossLevels").keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject level = definition(Long.parseLong(id));
            if (level.getLong("groupId") == group)
                levels.add(new JSONObject().put("id", Long.parseLong(id))
                        .put("index", level.getInt("levelIndex")));
        }
        Collections.sort(levels, new LevelIndexComparator(this));
        if (levels.isEmpty()) throw new IOException("Unknown raid boss group");
        return levels.get(Math.min(levels.size() - 1, Math.max(0, stage)));
    }

    /**
     * With org.json, a value under the key that is not an object also reads as null and is
     * replaced by a new empty object.
     */
    static JSONObject object(JSONObject parent, String key) throws JSONException {
        JSONObject value = parent.optJSONObject(key);
        if (value == null) parent.put(key, value = new JSONObject());
        return value;
    }

    static JSONObject copy(JSONObject value) { return OfflineState.copyObject(value); }

    /**
     * The owner is the userId of the first info row.
     */
    static long owner(JSONObject state) throws JSONException {
        return tables(state).getJSONArray("info").getJSONObject(0).getLong("userId");
    }

    static JSONObject tables(JSONObject state) throws JSONException {
        return state.getJSONObject("tables");
    }

    static JSONObject row(JSONArray rows, String key, long id)
            throws IOException, JSONException {
        JSONObject value = find(rows, key, id);
        if (value == null) throw new IOException("Missing WoU " + key);
        return value;
    }

    static JSONObject find(JSONArray rows, String key, long id) throws JSONException {
        return OfflineEconomy.find(rows, key, id);
    }

    /**
     * Replaces the first row whose key equals id, else appends. A row lacking the key reads as 0,
     * so an id of 0 matches it.
     */
    static void upsert(JSONArray rows, String key, long id, JSONObject value)
            throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optLong(key) == id) {
                rows.put(i, value);
                return;
            }
        rows.put(value);
    }

    static long exactLong(BigInteger value) {
        // Anything needing more than 63 bits falls outside long; e.g. 2^63 has bitLength 64 and
        // throws, while −2^63 has 63 and fits.
        if (value.bitLength() > 63) throw new ArithmeticException("WoU integer exceeds long range");
        return value.longValue();
    }

    static JSONObject acknowledge(JSONObject state, JSONObject read, JSONObject pending)
            throws IOException, JSONException {
        JSONObject retained = copy(pending);
        ArrayList<String> requestedKeys = new ArrayList<>();
        // Keys are collected first because the loop removes handled tables from read while going
        // through them.
        for (Iterator<String> it = read.keys(); it.hasNext();) requestedKeys.add(it.next());
        // Only tables whose names start with raidEvent are handled; all other tables stay in read.
        for (String table : requestedKeys) if (table.startsWith("raidEvent")) {
            JSONArray rows = tables(state).getJSONArray(table), requests = read.getJSONArray(table);
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                // A request without userId is taken as the owner's, and 0 is also accepted.
                long owner = request.optLong("userId", owner(state));
                if (owner != 0 && owner != owner(state)) throw new IOException("Raid acknowledgement owner mismatch");
                // Match the stored row on every identity field both sides carry
                JSONObject row = null;
                for (int row2 = 0; row2 < rows.length(); row2++) {
                    JSONObject candidate = rows.getJSONObject(row2);
                    boolean same = true;
                    int checked = 0;
                    for (String field : new String[] {
                            "eventId", "bossId", "worldBossId", "raidEventWorldBossLevelId",
                            "raidEventAreaId", "raidBossLevelGroupId", "guildId", "guestId"}) {
                        if (request.has(field) && candidate.has(field)) {
                            checked++;
                            same = same && request.getLong(field) == candidate.getLong(field);
                        }
                    }
                    // All shared identity fields must agree, and at least one must be compared
                    // unless the table has a single row; the first such row wins.
                    if (same && (checked > 0 || rows.length() == 1)) { row = candidate; break; }
                }
                if (row == null) throw new IOException("Unknown raid acknowledgement identity");
                // World-specific handling runs before the generic read-state fields are copied.
                OfflineWarWorlds.acknowledge(state, table, row, request);
                // Only the listed fields are copied, and only into rows that already have them.
                for (String field : new String[] {
                        "readState", "rewardOpenState", "escapeReadState", "appearWarning",
                        "lastResultShownWorldBossId"}) if (request.has(field) && row.has(field))
                    row.put(field, request.get(field));
            }
            read.remove(table);
        }
        requestedKeys.clear();
        for (Iterator<String> it = retained.keys(); it.hasNext();) requestedKeys.add(it.next());
        // Raid tables in the pending copy are checked for owner and then dropped, so the returned
        // object holds only the other tables.
        for (String table : requestedKeys) if (table.startsWith("raidEvent")) {
            JSONArray rows = tables(state).getJSONArray(table), requests = retained.getJSONArray(table);
            for (int requestIndex = 0; requestIndex < requests.length(); requestIndex++) {
                JSONObject request = requests.getJSONObject(requestIndex);
                long owner = request.optLong("userId", owner(state));
                if (owner != 0 && owner != owner(state)) throw new IOException("Raid cache owner mismatch");
            }
            retained.remove(table);
        }
        return retained;
    }
}
