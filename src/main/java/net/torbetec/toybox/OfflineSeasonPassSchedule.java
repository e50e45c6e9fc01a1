package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which Season Passes a save may claim and earn, and their end labels. Run saves follow the
 * calendar (forge.calendarAccess.seasonPass, written by each calendar preparation); All-Data
 * saves have every pass open, and Open Forge earns on all of them at once.
 */
public final class OfflineSeasonPassSchedule {
    private OfflineSeasonPassSchedule() {}

    /** The catalogue's seasons in display order: by season number, then catalogue order. */
    static List<JSONObject> ordered(JSONObject catalog) throws JSONException {
        JSONArray seasons = catalog.getJSONObject("seasonPass").getJSONArray("seasons");
        List<JSONObject> result = new ArrayList<>();
        for (int index = 0; index < seasons.length(); index++) result.add(seasons.getJSONObject(index));
        // The sort is stable, so seasons with the same number keep their catalogue order.
        Collections.sort(result, new Comparator<JSONObject>() {
            public int compare(JSONObject left, JSONObject right) {
                return Integer.compare(left.optInt("season"), right.optInt("season"));
            }
        });
        return result;
    }

    static boolean known(JSONObject catalog, long seasonId) throws JSONException {
        for (JSONObject season : ordered(catalog)) if (season.getLong("seasonId") == seasonId) return true;
        return false;
    }

    /** Picks the pass an All-Data save shows and earns on; run saves follow their schedule. */
    static void select(JSONObject save, JSONObject catalog, long seasonId) throws IOException, JSONException {
        if (!OfflineSlotPolicy.archive(save)) throw new IOException("This save's Season Pass follows its schedule");
        if (!known(catalog, seasonId)) throw new IOException("Unknown Season Pass");
        save.getJSONObject("forge").put("selectedSeasonId", seasonId);
    }

    /**
     * Returns {claimableSeasonIds, exchangeSeasonIds, earningSeasonId, openEarningSeasonIds,
     * rewardsEnabled}. Without a stored calendar policy, a run save falls back to the week: season
     * n covers weeks 3n-2 to 3n.
     */
    static JSONObject policy(JSONObject save, JSONObject catalog, int week) throws IOException, JSONException {
        List<JSONObject> seasons = ordered(catalog);
        Set<Long> claimable = new TreeSet<>(), exchange = new TreeSet<>();
        JSONArray open = new JSONArray();
        long earning = 0;
        if (OfflineSlotPolicy.archive(save)) {
            for (JSONObject season : seasons) claimable.add(season.getLong("seasonId"));
            exchange.addAll(claimable);
            long selected = save.getJSONObject("forge").optLong("selectedSeasonId");
            // An unknown or missing choice shows the first pass.
            earning = claimable.contains(selected) ? selected
                    : seasons.isEmpty() ? 0 : seasons.get(0).getLong("seasonId");
            // Open Forge clears advance every pass together.
            if (OfflineSlotPolicy.type(save).equals("open")) for (long id : claimable) open.put(id);
        } else {
            JSONObject access = OfflineCalendarAccess.policy(save);
            JSONObject stored = access == null ? null : access.optJSONObject("seasonPass");
            if (stored != null) {
                claimable.addAll(OfflineCalendar.ids(stored.getJSONArray("claimableSeasonIds")));
                exchange.addAll(OfflineCalendar.ids(stored.getJSONArray("exchangeSeasonIds")));
                earning = stored.getLong("earningSeasonId");
            } else for (JSONObject season : seasons) {
                int first = (season.getInt("season") - 1) * 3 + 1;
                if (week < first || week >= first + 3) continue;
                claimable.add(season.getLong("seasonId"));
                exchange.add(season.getLong("seasonId"));
                earning = season.getLong("seasonId");
            }
        }
        return new JSONObject().put("claimableSeasonIds", OfflineCalendar.array(claimable))
                .put("exchangeSeasonIds", OfflineCalendar.array(exchange))
                .put("earningSeasonId", earning).put("openEarningSeasonIds", open)
                .put("rewardsEnabled", !claimable.isEmpty());
    }

    /**
     * One label per season of ordered(economy), in that order and never empty, since callers split
     * the text on newlines and pair lines with seasons by position.
     */
    static String endLabels(JSONObject save, JSONObject economy, JSONObject schedule)
            throws IOException, JSONException {
        StringBuilder labels = new StringBuilder();
        for (JSONObject season : ordered(economy)) {
            labels.append(label(save, schedule, season.getLong("seasonId"))).append('\n');
        }
        return labels.toString();
    }

    static String label(JSONObject save, JSONObject schedule, long seasonId) throws IOException, JSONException {
        if (OfflineSlotPolicy.archive(save)) return "No time limit";
        JSONObject instance = OfflineHolidayPasses.attached(save, seasonId);
        // A holiday instance earns until its endDay.
        if (instance != null) return "Ends " + OfflineDeadlines.date(instance.getLong("endDay"));
        JSONObject timeline = OfflineCalendar.t(save);
        if (timeline.optInt("timelineSchema") != 2) return "Schedule unavailable";
        JSONObject definition = null;
        JSONArray seasons = schedule.getJSONObject("seasonPass").getJSONArray("seasons");
        for (int index = 0; index < seasons.length(); index++) {
            if (seasons.getJSONObject(index).getLong("seasonId") == seasonId) definition = seasons.getJSONObject(index);
        }
        if (definition == null) return "No time limit";
        OfflineCalendar calendar = new OfflineCalendar(schedule);
        long day = timeline.getLong("elapsedRealDays");
        // Moves a timeline day into day-bucket numbering, as OfflineDeadlines.end does.
        long toBucket = timeline.getLong("lastBucket") - day;
        JSONArray window = calendar.window(save, definition, "days", false);
        if (OfflineCalendar.inside(window, day)) {
            return window.isNull(1) ? "No time limit" : "Ends " + OfflineDeadlines.date(toBucket + window.getLong(1));
        }
        JSONObject access = OfflineCalendarAccess.policy(save);
        JSONObject stored = access == null ? null : access.optJSONObject("seasonPass");
        // A pass reopened by a rerun week stays open until the current week ends.
        if (stored != null && OfflineCalendarAccess.contains(stored.getJSONArray("claimableSeasonIds"), seasonId)) {
            JSONObject current = calendar.current(save);
            return "Ends " + OfflineDeadlines.date(toBucket + current.getLong("startDay") + current.getLong("lengthDays"));
        }
        return day < window.getLong(0) ? "Opens " + OfflineDeadlines.date(toBucket + window.getLong(0)) : "Ended";
    }
}
