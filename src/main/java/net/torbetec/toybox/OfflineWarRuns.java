/*
 * Keeps per-run competition state for an offline event inside the save's forge.wouCompetition
 * object, reading schedule, guilds, reward masters and guild rules from a JSON catalog.
 * recordBattle and enter first call prepare, which advances the schedule and closes runs whose
 * battle window has ended, freezing player and guild standings and storing the guild's next
 * league. enter creates or reuses a run keyed by cycle or archive key, and recordBattle adds
 * scores to it once per request id. pendingRewards lists unclaimed score and rank payouts, and
 * acknowledgeReward marks one as received so it drops out of later lists. The save object is
 * changed in place, and meta refuses competition state that belongs to another runKey.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWarRuns {
    /**
     * Only read here; catalog guilds are copied before roster edits them.
     */
    private final JSONObject catalog;
    private final OfflineWarSchedule schedule;

    /**
     * Rejects any catalog whose schema is not 1 before building the schedule, and keeps the
     * catalog by reference.
     */
    public OfflineWarRuns(JSONObject catalog) throws IOException, JSONException {
        this.catalog = catalog;
        if (catalog.getInt("schema") != 1) throw new IOException("Unsupported WoU catalog");
        schedule = new OfflineWarSchedule(catalog.getJSONObject("schedule"));
    }

    /**
     * Runs are closed in ascending cycle order, so when several runs close in one call, each later
     * run overwrites the earlier one's nextLeague in guildLeagues and the latest cycle decides the
     * guild's next league.
     */
    public void prepare(JSONObject save, long now) throws IOException, JSONException {
        schedule.advance(save, now);
        JSONObject meta = meta(save), runs = meta.getJSONObject("runs");
        // Read after schedule.advance so it reflects the day for now.
        long elapsed = save.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays");
        ArrayList<JSONObject> ordered = new ArrayList<>();
        Iterator<String> keys = runs.keys();
        while (keys.hasNext()) ordered.add(runs.getJSONObject(keys.next()));
        Collections.sort(ordered, new RunCycleOrder(this));
        for (JSONObject run : ordered) {
            // Archive saves, archive runs and already-closed runs are skipped; e.g. a run with
            // battleEndExclusive 14 closes once elapsedDays reaches 14, and closedDay records 14
            // rather than the later day on which prepare ran.
            if (archive(save) || run.optBoolean("archive") || run.optBoolean("closed") || elapsed < run.getLong("battleEndExclusive")) continue;
            run.put("closed", true).put("closedDay", run.getLong("battleEndExclusive"));
            if (!run.getBoolean("ranking")) continue;
            // Ratio 1 scores every rival at its full finalScore; playerBoard must run before
            // frozenPlayers is set, since afterwards it returns the frozen copy.
            JSONArray frozen = playerBoard(run, 1d);
            run.put("frozenPlayers", frozen).put("finalPlayerRank", rank(frozen, "userId", run.getLong("playerUserId")));
            JSONObject finals = run.optJSONObject("guildFinals");
            if (finals != null) {
                // Guild standings at full progress, with the player's own points counted for the
                // player's guild.
                JSONArray standings = OfflineWarCompetition.standings(finals, 1d, run.getLong("points"));
                run.put("frozenGuilds", standings);
                long guildId = run.getLong("playerGuildId");
                // A guildless player (id 0) still gets frozen guild standings but no guild rank or
                // promotion.
                if (guildId != 0) {
                    int rankValue = rank(standings, "guildId", guildId), next = OfflineWarCompetition.promotedLeague(run.getInt("league"), rankValue, standings.length());
                    run.put("finalGuildRank", rankValue).put("nextLeague", next);
                    // Keyed by guild id so the next roster call for this guild uses the promoted
                    // or relegated league.
                    meta.getJSONObject("guildLeagues").put(Long.toString(guildId), next);
                }
            }
        }
    }

    /**
     * requestId makes a battle result idempotent. A repeat with the same score does nothing, and a
     * repeat with a different score throws.
     */
    public void recordBattle(JSONObject save, String key, String requestId, long score, long now) throws IOException, JSONException {
        // Empty request ids and negative scores are rejected before prepare, so invalid input
        // leaves the save untouched.
        if (requestId == null || requestId.length() == 0 || score < 0) throw new IOException("Invalid WoU battle result");
        // prepare runs first so a battle reported after the run's end finds the run already
        // closed.
        prepare(save, now);
        JSONObject run = meta(save).getJSONObject("runs").getJSONObject(key), receipts = run.getJSONObject("battleReceipts");
        // Receipts are checked before the closed flag, so retrying an already-recorded battle with
        // the same score still succeeds after the run has closed.
        if (receipts.has(requestId)) {
            if (receipts.getLong(requestId) != score) throw new IOException("WoU battle retry differs");
            return;
        }
        if (run.optBoolean("closed")) throw new IOException("WoU battle run has ended");
        // addExact throws ArithmeticException on long overflow before anything is written, leaving
        // points, clears and receipts unchanged.
        long points = Math.addExact(run.getLong("points"), score), clears = Math.addExact(run.getLong("clears"), 1);
        run.put("points", points).put("clears", clears);
        // The receipt is written last, only after both totals were stored.
        receipts.put(requestId, score);
    }

    /**
     * Returns the run for eventId, creating it on first entry; outside archive mode the key is the
     * cycle number, and players is only read when the new run is ranked.
     */
    public JSONObject enter(JSONObject save, long eventId, long now, JSONArray players) throws IOException, JSONException {
        prepare(save, now);
        JSONObject meta = meta(save), runs = meta.getJSONObject("runs");
        // e.g. elapsedDays 30 gives cycle 2, and 30 % 14 = 2 is used below as the day within that
        // cycle.
        long elapsed = save.getJSONObject("forge").getJSONObject("wouSchedule").getLong("elapsedDays"), cycle = elapsed / 14;
        JSONArray vols = catalog.getJSONObject("schedule").getJSONArray("vols");
        JSONObject vol = null;
        for (int i = 0; i < vols.length(); i++) if (vols.getJSONObject(i).getLong("eventId") == eventId) vol = vols.getJSONObject(i);
        // An event id missing from the catalog vols throws before any run is created.
        if (vol == null) throw new IOException("Unknown WoU event");
        boolean resident = archive(save);
        String key = resident ? archiveKey(save, eventId) : Long.toString(cycle);
        JSONObject current = schedule.run(cycle, elapsed);
        if (!resident && current.getLong("eventId") != eventId) {
            // When the current cycle hosts another event, entry is still allowed during days 0 to
            // 6 of the next cycle if the previous cycle hosted this event and its run exists; e.g.
            // elapsed 30 returns cycle 1's run, without a membership refresh.
            if (cycle > 0 && elapsed % 14 < 7 && schedule.run(cycle - 1, elapsed).getLong("eventId") == eventId) {
                JSONObject old = runs.optJSONObject(Long.toString(cycle - 1));
                if (old != null) return old;
            }
            throw new IOException("WoU battle is outside its run");
        }
        JSONObject existing = runs.optJSONObject(key);
        if (existing != null) {
            // A run re-entered from an archive save becomes an unranked, reopened archive run.
            if (resident && !existing.optBoolean("archive")) existing.put("archive", true).put("closed", false).put("ranking", false);
            refreshMembership(save, existing, vol, meta);
            return existing;
        }
        // Player identity comes from the first info row; a missing guildId reads as 0, meaning no
        // guild.
        JSONObject info = save.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
        long guildId = info.optLong("guildId"), userId = info.getLong("userId");
        // Built from a copy so these puts never write into the object schedule.run returned.
        JSONObject run = copy(current).put("eventId", eventId).put("volume", vol.getInt("vol")).put("key", key)
                .put("runKey", meta.getString("runKey") + ":wou:" + key).put("archive", resident)
                .put("ranking", !resident && vol.getBoolean("ranking")).put("playerUserId", userId)
                .put("playerGuildId", guildId).put("points", 0).put("clears", 0).put("closed", false)
                .put("battleReceipts", new JSONObject()).put("rewardReceipts", new JSONObject());
        // Only ranked runs get rival players and a guild bracket; resident runs are never ranked.
        if (run.getBoolean("ranking")) {
            validatePlayers(players, userId);
            // Stored as a deep copy through a toString round trip, so later edits to the caller's
            // array do not reach the run.
            run.put("playerFinals", new JSONArray(players.toString()));
            JSONObject guildLeagues = meta.getJSONObject("guildLeagues");
            int group = vol.getInt("guildGroupSize");
            JSONObject selected = roster(save, guildId, guildLeagues, group);
            run.put("league", selected.getInt("league"));
            run.put("guildFinals", OfflineWarCompetition.finals(run.getString("runKey"), eventId, vol.getLong("scoreLadderTop"),
                    selected.getJSONArray("guilds"), guildId, catalog.getJSONObject("guildRules")));
        }
        // Stored only after validation and roster selection succeed, so a failing call leaves no
        // run under this key.
        runs.put(key, run);
        return run;
    }

    /**
     * Recomputes the pending list and accepts a reward only if its claim is still pending with the
     * same group, eventId, run, kind and rank; the receipt then hides it from later pendingRewards
     * calls.
     */
    public void acknowledgeReward(JSONObject save, JSONObject reward, boolean residentScore) throws IOException, JSONException {
        JSONArray pending = pendingRewards(save, residentScore);
        JSONObject source = null;
        for (int i = 0; i < pending.length(); i++) {
            if (pending.getJSONObject(i).getString("claim").equals(reward.getString("claim"))) source = pending.getJSONObject(i);
        }
        if (source == null || source.getLong("group") != reward.getLong("group") || source.getLong("eventId") != reward.getLong("eventId")
                || !source.getString("run").equals(reward.getString("run")) || !source.getString("kind").equals(reward.getString("kind"))
                || source.getInt("rank") != reward.getInt("rank")) throw new IOException("WoU payout plan changed");
        // The receipt stores the paid group amount under the claim id.
        meta(save).getJSONObject("runs").getJSONObject(reward.getString("run")).getJSONObject("rewardReceipts")
                .put(reward.getString("claim"), reward.getLong("group"));
    }

    /**
     * Does not call prepare, so run state is read as of the last prepare.
     */
    public JSONArray pendingRewards(JSONObject save, boolean residentScore) throws IOException, JSONException {
        JSONArray rewards = new JSONArray();
        JSONObject meta = meta(save), runs = meta.getJSONObject("runs");
        for (Iterator<String> keys = runs.keys(); keys.hasNext();) {
            JSONObject run = runs.getJSONObject(keys.next());
            // guildPoints stays 0 for unranked or guildless runs, which only affects master 11
            // rows.
            long eventId = run.getLong("eventId"), points = run.getLong("points"), guildPoints = 0;
            if (run.getBoolean("ranking") && run.optLong("playerGuildId") != 0 && run.has("guildFinals")) {
                // Closed runs use frozen guild standings; open ones rebuild standings at the
                // current board progress.
                JSONArray standings = run.optBoolean("closed") ? run.getJSONArray("frozenGuilds")
                        : OfflineWarCompetition.standings(run.getJSONObject("guildFinals"), OfflineWarBoards.progress(save, run), points);
                for (int i = 0; i < standings.length(); i++) {
                    if (standings.getJSONObject(i).getLong("guildId") == run.getLong("playerGuildId")) guildPoints = standings.getJSONObject(i).getLong("score");
                }
            }
            // Master 5 pays by the player's own points, master 11 by the guild's points and only
            // for ranked runs; a row qualifies when f1 equals eventId and the points reach f2,
            // e.g. 1200 points meets f2 1000 but not f2 1500.
            for (int master : new int[] { 5, 11 }) {
                if (master == 11 && !run.getBoolean("ranking")) continue;
                JSONArray rules = catalog.getJSONObject("masters").getJSONArray(Integer.toString(master));
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    if (rule.getLong("f1") != eventId || (master == 11 ? guildPoints : points) < rule.getLong("f2")) continue;
                    // The claim id joins master, row f0 and runKey, so each row pays once per run.
                    reward(rewards, run, "wou:score:" + master + ":" + rule.getLong("f0") + ":" + run.getString("runKey"),
                            rule.getLong(master == 5 ? "f4" : "f3"), "score", 0);
                }
            }
            // Rank rewards need a non-archive save and run, residentScore set, a closed ranked
            // run, loop 1 and positive points.
            if (archive(save) || run.optBoolean("archive") || !residentScore || !run.optBoolean("closed")
                    || !run.getBoolean("ranking") || run.getLong("loop") != 1 || points <= 0) continue;
            // bracket returns null when no rank range matches, and then nothing is paid.
            JSONObject rankReward = bracket(8, eventId, 0, run.getInt("finalPlayerRank"));
            if (rankReward != null) reward(rewards, run, "rank:" + eventId + ":" + run.getString("runKey"),
                    rankReward.getLong("f4"), "playerBracket", run.getInt("finalPlayerRank"));
            // finalGuildRank exists only when the player had a guild at close.
            if (run.has("finalGuildRank")) {
                JSONObject guildReward = bracket(10, eventId, run.getInt("league"), run.getInt("finalGuildRank"));
                if (guildReward != null) reward(rewards, run, "guildrank:" + eventId + ":" + run.getString("runKey"),
                        guildReward.getLong("f5"), "guildBracket", run.getInt("finalGuildRank"));
            }
        }
        return rewards;
    }

    /**
     * ratio scales rivals only, e.g. finalScore 1000 at 0.25 shows 250, while the player's row
     * shows actual points; a frozen run returns a copy of its stored board and ignores ratio.
     */
    public JSONArray playerBoard(JSONObject run, double ratio) throws IOException, JSONException {
        if (!run.getBoolean("ranking")) return new JSONArray();
        if (run.has("frozenPlayers")) return new JSONArray(run.getJSONArray("frozenPlayers").toString());
        // The range check runs after the frozen shortcut, so closed runs accept any ratio.
        if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1) throw new IOException("Invalid WoU board progress");
        ArrayList<JSONObject> rows = new ArrayList<>();
        JSONArray finals = run.getJSONArray("playerFinals");
        for (int i = 0; i < finals.length(); i++) {
            JSONObject row = copy(finals.getJSONObject(i));
            row.put("score", (long) Math.floor(row.getLong("finalScore") * ratio));
            rows.add(row);
        }
        rows.add(new JSONObject().put("userId", run.getLong("playerUserId")).put("score", run.getLong("points")).put("player", true));
        Collections.sort(rows, new PlayerScoreOrder(this));
        JSONArray result = new JSONArray();
        // Ranks are 1-based positions after the score sort.
        for (int i = 0; i < rows.size(); i++) result.put(rows.get(i).put("rank", i + 1));
        return result;
    }

    /**
     * Returns the chosen league and a selection of group guilds: the player's guild first, then
     * the strongest opponents whose homeLeague equals that league.
     */
    JSONObject roster(JSONObject save, long playerGuildId, JSONObject chosenLeagues, int group) throws IOException, JSONException {
        JSONObject localGuilds = save.getJSONObject("forge").optJSONObject("localGuilds");
        HashSet<String> localPlayers = new HashSet<>();
        // Keys of every save-local guild member, used to strip those members from catalog guilds.
        if (localGuilds != null) for (Iterator<String> names = localGuilds.keys(); names.hasNext();) {
            JSONArray members = localGuilds.getJSONObject(names.next()).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) localPlayers.add(members.getJSONObject(i).getString("key"));
        }
        ArrayList<JSONObject> guilds = new ArrayList<>();
        JSONObject player = null;
        JSONArray catalogGuilds = catalog.getJSONArray("guilds");
        for (int i = 0; i < catalogGuilds.length(); i++) {
            JSONObject guild = copy(catalogGuilds.getJSONObject(i));
            JSONArray members = guild.getJSONArray("members");
            // A saved generic home league overrides the catalog homeLeague and picks the factor
            // for that league.
            JSONObject genericLeagues = meta(save).getJSONObject("genericHomeLeagues");
            String genericKey = Long.toString(guild.getLong("guildId"));
            if (genericLeagues.has(genericKey)) {
                int home = genericLeagues.getInt(genericKey);
                guild.put("homeLeague", home).put("factor",
                        catalog.getJSONObject("guildRules").getJSONObject("genericFactorByLeague").getDouble(Integer.toString(home)));
            }
            // Removes from the end so the indices still to be checked stay valid.
            for (int j = members.length() - 1; j >= 0; j--) if (localPlayers.contains(members.getJSONObject(j).getString("key"))) members.remove(j);
            guilds.add(guild);
            if (guild.getLong("guildId") == playerGuildId) player = guild;
        }
        // A save-local guild replaces the catalog guild with the same id; the catalog copy stays
        // in guilds but is never an opponent because its id equals playerGuildId.
        if (localGuilds != null && localGuilds.has(Long.toString(playerGuildId))) {
            player = copy(localGuilds.getJSONObject(Long.toString(playerGuildId)));
            // A local guild with no saved league starts in league 1.
            int home = chosenLeagues.optInt(Long.toString(playerGuildId), 1);
            player.put("homeLeague", home).put("factor",
                    catalog.getJSONObject("guildRules").getJSONObject("genericFactorByLeague").getDouble(Integer.toString(home)));
            JSONArray members = player.getJSONArray("members");
            // Every local member counts 0.8 toward strength.
            for (int i = 0; i < members.length(); i++) members.getJSONObject(i).put("roleFactor", .8);
            guilds.add(player);
        }
        if (playerGuildId != 0 && player == null) throw new IOException("WoU guild is not in the saved catalog");
        // A guildless player is placed in league 6; otherwise the league saved for the guild takes
        // precedence over its home league.
        int league = player == null ? 6 : chosenLeagues.optInt(Long.toString(playerGuildId), player.getInt("homeLeague"));
        if (league < 1 || league > 6) throw new IOException("Invalid WoU league");
        if (player != null) {
            JSONArray members = player.getJSONArray("members");
            // Bench generic members from the end until the roster fits.
            while (members.length() > 10) {
                int bench = -1;
                // Only members whose key starts with generic. can be benched; if none is left
                // while the roster is still over 10, the call throws.
                for (int i = members.length() - 1; i >= 0; i--) if (members.getJSONObject(i).getString("key").startsWith("generic.")) { bench = i; break; }
                if (bench < 0) throw new IOException("WoU guild has no generic place to bench");
                members.remove(bench);
            }
        }
        ArrayList<JSONObject> opponents = new ArrayList<>();
        for (JSONObject guild : guilds) if (guild.getInt("homeLeague") == league && guild.getLong("guildId") != playerGuildId) opponents.add(guild);
        Collections.sort(opponents, new GuildStrengthOrder(this));
        // With the player in the selection one fewer opponent is needed; e.g. group 10 needs 9
        // opponents.
        if (opponents.size() < group - (player == null ? 0 : 1)) throw new IOException("Not enough WoU league opponents");
        JSONArray selection = new JSONArray();
        if (player != null) selection.put(player);
        for (int i = 0; selection.length() < group; i++) selection.put(opponents.get(i));
        return new JSONObject().put("league", league).put("guilds", selection);
    }

    /**
     * Adds a payout only when the run has no receipt for this claim; run holds the storage key so
     * acknowledgeReward can find the run again.
     */
    private static void reward(JSONArray out, JSONObject run, String claim, long points, String kind, int rank) throws JSONException {
        if (!run.getJSONObject("rewardReceipts").has(claim)) out.put(new JSONObject().put("claim", claim)
                .put("run", run.getString("key")).put("eventId", run.getLong("eventId")).put("group", points)
                .put("kind", kind).put("rank", rank));
    }

    /**
     * Lazily creates forge.wouCompetition tied to the timeline runKey; stored state with another
     * schema or runKey throws.
     */
    private JSONObject meta(JSONObject save) throws IOException, JSONException {
        JSONObject forge = save.getJSONObject("forge"), meta = object(forge, "wouCompetition");
        String runKey = forge.getJSONObject("timeline").getString("runKey");
        if (meta.length() == 0) meta.put("schema", 1).put("runKey", runKey).put("runs", new JSONObject()).put("guildLeagues", new JSONObject());
        if (meta.getInt("schema") != 1 || !meta.getString("runKey").equals(runKey)) throw new IOException("WoU competition belongs to another save run");
        // Built once and then reused, so every roster in this save run sees the same league
        // assignment.
        if (!meta.has("genericHomeLeagues")) {
            ArrayList<Long> guilds = new ArrayList<>();
            ArrayList<Integer> leagues = new ArrayList<>();
            JSONArray catalogGuilds = catalog.getJSONArray("guilds");
            for (int i = 0; i < catalogGuilds.length(); i++) {
                JSONObject guild = catalogGuilds.getJSONObject(i);
                // Only guilds with ids at or above this threshold take part in the reshuffle.
                if (guild.getLong("guildId") < 9_000_000_500_000L) continue;
                guilds.add(guild.getLong("guildId"));
                leagues.add(guild.getInt("homeLeague"));
            }
            // Both lists are sorted before shuffling so the result depends only on the seed and
            // the catalog contents, not on catalog order; the same league values are just
            // reassigned.
            Collections.sort(guilds);
            Collections.sort(leagues);
            // Deterministic per save run: the generic guilds' home leagues are reshuffled with a run-derived seed.
            Collections.shuffle(leagues, new Random(OfflineWarCompetition.seed(runKey + ":guild-leagues")));
            JSONObject home = new JSONObject();
            for (int i = 0; i < guilds.size(); i++) home.put(Long.toString(guilds.get(i)), leagues.get(i));
            meta.put("genericHomeLeagues", home);
        }
        return meta;
    }

    /**
     * Handles a player who changed guild while the run is open: updates playerGuildId and, for
     * ranked runs, rebuilds league and guild finals for the new guild while keeping player finals
     * and points.
     */
    private void refreshMembership(JSONObject save, JSONObject run, JSONObject vol, JSONObject meta) throws IOException, JSONException {
        if (run.optBoolean("closed")) return;
        long current = save.getJSONObject("tables").getJSONArray("info").getJSONObject(0).optLong("guildId");
        if (run.optLong("playerGuildId") == current) return;
        run.put("playerGuildId", current).remove("memberFinals");
        if (!run.getBoolean("ranking")) return;
        JSONObject selected = roster(save, current, meta.getJSONObject("guildLeagues"), vol.getInt("guildGroupSize"));
        run.put("league", selected.getInt("league")).put("guildFinals",
                OfflineWarCompetition.finals(run.getString("runKey"), run.getLong("eventId"), vol.getLong("scoreLadderTop"),
                        selected.getJSONArray("guilds"), current, catalog.getJSONObject("guildRules")));
    }

    /**
     * For master 10, the league's row id is first looked up in master 9 by eventId and league; the
     * single row whose rank range holds rank is returned, with max -1 meaning no upper bound, e.g.
     * 11..-1 matches rank 250, and two matches throw.
     */
    private JSONObject bracket(int master, long eventId, int league, int rank) throws IOException, JSONException {
        long leagueId = 0;
        if (master == 10) {
            JSONArray ids = catalog.getJSONObject("masters").getJSONArray("9");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject row = ids.getJSONObject(i);
                if (row.getLong("f1") == eventId && row.getInt("f2") == league) leagueId = row.getLong("f0");
            }
            if (leagueId == 0) throw new IOException("Missing WoU league row");
        }
        JSONArray rows = catalog.getJSONObject("masters").getJSONArray(Integer.toString(master));
        JSONObject winner = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("f1") != eventId || master == 10 && row.getLong("f2") != leagueId) continue;
            int min = row.getInt(master == 8 ? "f2" : "f3"), max = row.getInt(master == 8 ? "f3" : "f4");
            if (rank < min || max != -1 && rank > max) continue;
            if (winner != null) throw new IOException("Ambiguous WoU reward bracket");
            winner = row;
        }
        return winner;
    }

    /**
     * Returns the named child object, creating and attaching an empty one when it is absent.
     */
    static JSONObject object(JSONObject parent, String name) throws JSONException {
        JSONObject value = parent.optJSONObject(name);
        if (value == null) parent.put(name, value = new JSONObject());
        return value;
    }

    /**
     * Deep copy through serialization, so nested objects and arrays are not shared.
     */
    static JSONObject copy(JSONObject source) throws JSONException { return new JSONObject(source.toString()); }

    /**
     * Returns the 1-based position of the first row whose key equals value, and throws if none
     * does.
     */
    static int rank(JSONArray rows, String key, long value) throws IOException, JSONException {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getLong(key) == value) return i + 1;
        throw new IOException("Missing WoU standing");
    }

    static boolean archive(JSONObject save) { return OfflineSlotPolicy.archive(save); }

    /**
     * Uses archive:eventId when no runs exist or that key already exists; otherwise reuses the run
     * for eventId with the highest cycle, falling back to archive:eventId when none matches.
     */
    static String archiveKey(JSONObject save, long eventId) throws JSONException {
        String general = "archive:" + eventId;
        JSONObject competition = save.getJSONObject("forge").optJSONObject("wouCompetition");
        JSONObject runs = competition == null ? null : competition.optJSONObject("runs");
        if (runs == null || runs.has(general)) return general;
        String selected = general;
        long selectedCycle = Long.MIN_VALUE;
        for (Iterator<String> keys = runs.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONObject run = runs.getJSONObject(key);
            if (run.optLong("eventId") == eventId && run.optLong("cycle") > selectedCycle) {
                selected = key;
                selectedCycle = run.optLong("cycle");
            }
        }
        return selected;
    }
    /**
     * Sums member roleFactor values and multiplies by the guild factor, e.g. 10 members at 0.8
     * with factor 1.5 gives 12.
     */
    static double strength(JSONObject guild) {
        JSONArray members = guild.optJSONArray("members");
        double skill = 0;
        for (int i = 0; i < members.length(); i++) skill += members.optJSONObject(i).optDouble("roleFactor");
        return skill * guild.optDouble("factor");
    }
    /**
     * Accepts exactly 100 or 299 rivals, each with a positive userId different from the player's,
     * a unique userId and key, and a non-negative finalScore.
     */
    static void validatePlayers(JSONArray players, long myUserId) throws IOException, JSONException {
        if (players == null || players.length() != 100 && players.length() != 299) throw new IOException("Invalid WoU ranking roster");
        HashSet<Long> users = new HashSet<>();
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            long user = player.getLong("userId");
            if (user <= 0 || user == myUserId || !users.add(user) || !names.add(player.getString("key"))
                    || player.getLong("finalScore") < 0) throw new IOException("Invalid WoU ranking roster");
        }
    }
}
