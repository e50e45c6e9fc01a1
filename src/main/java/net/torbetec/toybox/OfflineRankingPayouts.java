/*
 * Settles ranking-event payouts against a JSON save and a content catalog. prepare runs holiday
 * settlement, then checks each ranking bot in the save, either advancing day counters or
 * consulting the schedule to decide whether its window has ended. When it has, prepare either
 * ranks the bot locally and pays through pay, or marks it as awaiting an online result;
 * prepareHoliday does the same for annual holiday runs through payHoliday. All payout paths share
 * payment ids recorded by OfflineRewards, so a grant under one id blocks a repeat, and payOnline
 * also skips when the matching local id was already granted.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRankingPayouts {
    private OfflineRankingPayouts() {}

    /**
     * Pays a regular local bracket; paymentId must be "rank:<eventId>:open" or
     * "rank:<eventId>:run", matching the save's slot type, or payInternal throws.
     */
    public static boolean pay(JSONObject save, JSONObject content, long eventId, int rank, String paymentId) throws IOException, NoSuchAlgorithmException, JSONException {
        return payInternal(save, content, eventId, rank, paymentId, false);
    }

    /**
     * Accepts only this one event id and a payment id built from the save's bot run and the given
     * year, so a mismatched year or run throws before anything is granted.
     */
    static boolean payHoliday(JSONObject save, JSONObject content, long eventId, int rank, String paymentId, int year) throws IOException, NoSuchAlgorithmException, JSONException {
        if (eventId != 601101000149L || !paymentId.equals("rank:" + eventId + ":" + OfflineBots.run(save) + ":halloween-" + year)) {
            throw new IOException("Invalid annual ranking identity");
        }
        return payInternal(save, content, eventId, rank, paymentId, true);
    }

    /**
     * Returns false without touching the save when the slot is unbound or paymentId was already
     * granted, so repeated calls are idempotent. Every validation of rank, id, bracket and reward
     * group happens before the grant, so any throw leaves no grant behind.
     */
    private static boolean payInternal(JSONObject save, JSONObject content, long eventId, int rank, String paymentId, boolean holiday)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (OfflineSlotPolicy.unbound(save) || OfflineRewards.has(save, paymentId)) return false;
        // Ranks outside 1..300 throw, unlike an unbound slot or an uncovered rank, which return
        // false.
        if (rank < 1 || rank > 300) throw new IOException("Invalid local ranking position");
        // Any slot type other than "open" is treated as "run" for the payment id.
        String type = OfflineSlotPolicy.type(save).equals("open") ? "open" : "run";
        // Holiday payouts skip this check because payHoliday has already verified their own id
        // form.
        if (!holiday && !paymentId.equals("rank:" + eventId + ":" + type)) {
            throw new IOException("Invalid ranking payout identity");
        }
        JSONObject directory = content.getJSONObject("rankingContent");
        JSONObject eventCatalog = directory.getJSONObject("events").optJSONObject(Long.toString(eventId));
        if (eventCatalog == null) throw new IOException("No recovered ranking payout catalog");
        JSONArray brackets = eventCatalog.getJSONArray("brackets");
        JSONObject selected = null;
        // Brackets are inclusive ranges and exactly one may contain the rank: with brackets 1..10
        // and 11..50, rank 11 selects the second, but an extra bracket 5..20 would also match and
        // cause a throw.
        for (int i = 0; i < brackets.length(); i++) {
            JSONObject bracket = brackets.getJSONObject(i);
            if (rank >= bracket.getInt("first") && rank <= bracket.getInt("last")) {
                if (selected != null) throw new IOException("Overlapping ranking payout brackets");
                selected = bracket;
            }
        }
        // A rank no bracket covers pays nothing and records nothing.
        if (selected == null) return false;
        long groupId = selected.getLong("group");
        JSONArray rewards = content.getJSONObject("groups").optJSONArray(Long.toString(groupId));
        if (rewards == null || rewards.length() == 0) throw new IOException("Missing ranking reward group");
        // Only reward types 1 and 3 with a positive int amount are accepted; type 1 also needs a valid id.
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            int rewardType = reward.getInt("type");
            long amount = reward.getLong("amount");
            if ((rewardType != 1 && rewardType != 3) || amount < 1L || amount > Integer.MAX_VALUE
                    || (rewardType == 1 && reward.getLong("id") < 1L)) throw new IOException("Unsupported ranking payout reward");
        }
        // grant records the payout under paymentId and returns a JSON record, onto which the rank,
        // group and bracket bounds are written.
        OfflineRewards.grant(save, paymentId, holiday ? "holidayRankingBracket" : "rankingBracket", eventId, rewards, content)
                .put("rank", rank).put("rewardGroupId", groupId).put("bracketFirst", selected.getInt("first")).put("bracketLast", selected.getInt("last"));
        return true;
    }

    /**
     * Pays a final online standing; an empty run means the all-time board, giving the id
     * "rank-online:<eventId>:all-time". Unlike payInternal it has no rank ceiling, no reward-type
     * checks and no unbound-slot check, and a missing event catalog or group throws a
     * JSONException from org.json.
     */
    static boolean payOnline(JSONObject save, JSONObject content, JSONObject entry, int rank) throws IOException, NoSuchAlgorithmException, JSONException {
        long eventId = entry.getLong("eventId");
        String run = entry.getString("run");
        String paymentId = "rank-online:" + eventId + ":" + (run.isEmpty() ? "all-time" : run);
        if (rank < 1) throw new IOException("Invalid final ranking position");
        if (OfflineRewards.has(save, paymentId)) return false;
        // Skip when the matching local payout was already granted.
        if (eventId == 601101000149L && run.matches("halloween:[0-9]{4}")
                && OfflineRewards.has(save, "rank:" + eventId + ":" + OfflineBots.run(save) + ":halloween-" + run.substring(10))) return false;
        // For the all-time board the matching local id is the regular one built as in payInternal.
        if (run.isEmpty() && OfflineRewards.has(save, "rank:" + eventId + ":" + (OfflineSlotPolicy.type(save).equals("open") ? "open" : "run"))) return false;
        JSONArray brackets = content.getJSONObject("rankingContent").getJSONObject("events").getJSONObject(Long.toString(eventId)).getJSONArray("brackets");
        JSONObject selected = null;
        for (int index = 0; index < brackets.length(); index++) {
            JSONObject bracket = brackets.getJSONObject(index);
            if (rank >= bracket.getInt("first") && rank <= bracket.getInt("last")) {
                if (selected != null) throw new IOException("Overlapping ranking brackets");
                selected = bracket;
            }
        }
        if (selected == null) return false;
        long groupId = selected.getLong("group");
        JSONArray rewards = content.getJSONObject("groups").getJSONArray(Long.toString(groupId));
        if (rewards.length() == 0) throw new IOException("Missing final ranking rewards");
        OfflineRewards.grant(save, paymentId, "onlineRankingBracket", eventId, rewards, content).put("rank", rank).put("rewardGroupId", groupId).put("run", run);
        return true;
    }

    /**
     * Holiday runs are settled before the bots check, so they settle even when the save has no
     * ranking bots. Each bot whose event is in the catalog is tested for an ended window. In
     * unauthenticated or test mode it is closed, ranked against the local board and paid once;
     * otherwise it is closed and flagged onlinePending with the computed onlineEnd.
     */
    public static boolean prepare(JSONObject save, JSONObject content, long nowSec) throws IOException, NoSuchAlgorithmException, JSONException {
        if (OfflineSlotPolicy.unbound(save)) return false;
        JSONObject bots = save.getJSONObject("forge").optJSONObject("rankingBots");
        boolean mutated = prepareHoliday(save, content, nowSec);
        if (bots == null) return mutated;
        JSONObject directory = content.getJSONObject("rankingContent");
        for (Iterator<String> iterator = bots.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            long eventId = Long.parseLong(key);
            JSONObject bot = bots.getJSONObject(key);
            if (!directory.getJSONObject("events").has(key)) continue;
            if (bot.optBoolean("settled")) {
                // Reopen a settled run whose event is limited again in the schedule.
                if (OfflineSlotPolicy.type(save).equals("open")) continue;
                // Only a closed, settled bot with a schedule present can be reopened; it stays
                // settled and only closed is cleared.
                if (!bot.optBoolean("closed") || !content.has("phase36Schedule")) continue;
                OfflineCalendar calendar = new OfflineCalendar(content.getJSONObject("phase36Schedule"));
                JSONObject view = calendar.view(save, new JSONArray(), new JSONArray().put(eventId), new JSONArray());
                if (OfflineCalendarAccess.contains(view.getJSONArray("limitedEventIds"), eventId)) {
                    bot.put("closed", false);
                    mutated = true;
                }
                continue;
            }
            // A bot never opened and with no clears is skipped, so no window starts before play
            // begins.
            if (!bot.has("openedDay") && bot.optLong("clears") == 0L) continue;
            boolean windowEnded = false;
            long onlineEnd = 0L;
            if (OfflineSlotPolicy.type(save).equals("open")) {
                // Day buckets start 6 hours after midnight UTC.
                long currentDay = Math.floorDiv(nowSec - 21_600L, 86_400L);
                // Defaults to currentDay so a fresh bot shows no elapsed time.
                long observedDay = bot.optLong("observedDay", currentDay);
                if (!bot.has("openedDay")) {
                    bot.put("openedDay", currentDay).put("observedDay", currentDay).put("elapsedDays", 0);
                    mutated = true;
                }
                if (currentDay > observedDay) {
                    long clockResetBucket = save.getJSONObject("forge").getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
                    // Only days after both the last observed day and the suppressed-reset bucket
                    // count: elapsedDays 2, observedDay 100, reset bucket 103 and currentDay 105
                    // give 2 + (105 - 103) = 4, and a currentDay at or before the reset bucket
                    // adds 0.
                    long elapsedDays = bot.optLong("elapsedDays") + Math.max(0, currentDay - Math.max(observedDay, clockResetBucket));
                    bot.put("observedDay", currentDay).put("elapsedDays", elapsedDays);
                    mutated = true;
                }
                // Open slots end after seven counted days.
                windowEnded = bot.optLong("elapsedDays") >= 7L;
                // observedDay minus elapsedDays gives the effective opening day, plus 7 the first
                // day after the window, and the result is the last second before that day starts:
                // observedDay 105 and elapsedDays 4 give 108 * 86400 + 21600 - 1 = 9352799.
                onlineEnd = (bot.optLong("observedDay", currentDay) - bot.optLong("elapsedDays") + 7L) * 86_400L + 21_600L - 1L;
            } else if (content.has("phase36Schedule")) {
                JSONObject laneState = OfflineCalendar.laneState(save, "event");
                JSONObject schedule = content.getJSONObject("phase36Schedule");
                JSONObject timeline = laneState.getJSONObject("forge").getJSONObject("timeline");
                OfflineCalendar calendar = new OfflineCalendar(schedule);
                JSONArray scheduled = schedule.getJSONObject("events").getJSONArray("events");
                // The break at the end means only the first scheduled entry for this event is
                // used.
                for (int offset = 0; offset < scheduled.length(); offset++) {
                    JSONObject event = scheduled.getJSONObject(offset);
                    if (event.getLong("eventId") != eventId) continue;
                    String type = event.optString("type");
                    if (type.startsWith("lane:")) {
                        JSONArray lanes = schedule.getJSONObject("events").getJSONObject("lanes").optJSONArray(type.substring(5));
                        // A lane event ends once the current week is at or past its start week and
                        // the lane shows a different event for the current week.
                        if (lanes != null && calendar.week(laneState) >= event.optInt("week")
                                && OfflineTimelineSchedule.laneAt(lanes, calendar.week(laneState)) != eventId) {
                            windowEnded = true;
                            // The run ends at the first week the lane no longer shows this event.
                            int firstWeek = Math.max(1, event.optInt("week"));
                            int lastWeek = firstWeek;
                            while (lastWeek <= calendar.week(laneState) && OfflineTimelineSchedule.laneAt(lanes, lastWeek) == eventId) lastWeek++;
                            JSONObject last = calendar.boundary(laneState, lastWeek, false);
                            // lastBucket minus elapsedRealDays is the real day at which the
                            // timeline's day count was zero, so adding the schedule day maps it to
                            // a real day, and the result is the last second before that day
                            // starts.
                            onlineEnd = (timeline.getLong("lastBucket") - timeline.getLong("elapsedRealDays") + last.getLong("startDay")) * 86_400L + 21_600L - 1L;
                        }
                    } else {
                        // Index 1 of the window holds its end in days; a null end never closes the
                        // bot here.
                        JSONArray window = calendar.window(laneState, event, "days", false);
                        if (!window.isNull(1) && timeline.getLong("elapsedRealDays") >= window.getLong(1)) {
                            windowEnded = true;
                            onlineEnd = (timeline.getLong("lastBucket") - timeline.getLong("elapsedRealDays") + window.getLong(1)) * 86_400L + 21_600L - 1L;
                        }
                    }
                    break;
                }
            }
            if (windowEnded) {
                if (!OfflineRankingCache.authenticated() || OfflineEventsRuntime.test()) {
                    bot.put("closed", true);
                    long score = bot.optLong("bestScore");
                    // Rank is one plus the number of entries scoring strictly higher, so ties
                    // share the better rank: board scores 900, 700 and 700 with bestScore 700 give
                    // rank 2.
                    int rank = 1;
                    for (JSONObject entry : (ArrayList<JSONObject>) OfflineRankings.board(save, directory, eventId, bot)) if (entry.getLong("score") > score) rank++;
                    // A zero best score settles without paying, and pay returns false for an id
                    // already granted.
                    boolean bracketPaid = score > 0L && pay(save, content, eventId, rank, "rank:" + eventId + ":" + (OfflineSlotPolicy.type(save).equals("open") ? "open" : "run"));
                    bot.put("settled", true).put("finalRank", rank).put("settledAt", nowSec).put("bracketPaid", bracketPaid);
                    if (bracketPaid) save.getJSONObject("forge").put("rankingRewardRefreshPending", true);
                    mutated = true;
                } else if (!bot.optBoolean("onlinePending")) {
                    bot.put("closed", true).put("onlinePending", true).put("onlineEnd", onlineEnd);
                    mutated = true;
                }
            }
        }
        return mutated;
    }

    /**
     * Processes holiday runs once the stored holidayDay reaches each run's endDay: it freezes the
     * run's board, then from payoutDay on either defers to the online board or pays locally with
     * the stored finalRank. A missing holidayDay reads as Long.MIN_VALUE, so no run advances.
     */
    static boolean prepareHoliday(JSONObject save, JSONObject content, long nowSec) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject forge = save.getJSONObject("forge");
        JSONObject runs = forge.optJSONObject("holidayRankingRuns");
        if (runs == null) return false;
        boolean mutated = false;
        long currentDay = forge.optLong("holidayDay", Long.MIN_VALUE);
        for (Iterator<String> iterator = runs.keys(); iterator.hasNext(); ) {
            JSONObject run = runs.getJSONObject(iterator.next());
            if (run.optBoolean("settled") || (!run.has("openedDay") && run.optLong("clears") == 0L)) continue;
            if (currentDay < run.getLong("endDay")) continue;
            long eventId = run.getLong("eventId");
            // freezeHoliday sits before the || so it runs on every call even after mutated is
            // already true.
            mutated = OfflineRankings.freezeHoliday(save, content.getJSONObject("rankingContent"), eventId, run) || mutated;
            // A missing rankingPayoutsEnabled flag counts as enabled.
            if (currentDay < run.getLong("payoutDay") || !content.optBoolean("rankingPayoutsEnabled", true)) continue;
            // Without an onlineRun the run settles locally even when authenticated.
            if (OfflineRankingCache.authenticated() && !OfflineEventsRuntime.test() && !run.optString("onlineRun").isEmpty()) {
                if (!run.optBoolean("onlinePending")) {
                    // This is the last second before day endDay begins.
                    run.put("onlinePending", true).put("onlineEnd", run.getLong("endDay") * 86_400L + 21_600L - 1L);
                    mutated = true;
                }
                continue;
            }
            long score = run.optLong("bestScore");
            String paymentId = "rank:" + eventId + ":" + OfflineBots.run(save) + ":halloween-" + run.getInt("holidayYear");
            // finalRank is read only when the score is positive; a zero score settles with no
            // payout.
            boolean bracketPaid = score > 0L && payHoliday(save, content, eventId, run.getInt("finalRank"), paymentId, run.getInt("holidayYear"));
            run.put("settled", true).put("settledAt", nowSec).put("bracketPaid", bracketPaid);
            if (bracketPaid) forge.put("rankingRewardRefreshPending", true);
            mutated = true;
        }
        return mutated;
    }
}
