/*
 * Drives a save's offline release timeline from a checked JSON schedule: migrate writes a fresh
 * timeline block into the save, advance turns wall-clock seconds into day buckets and steps the
 * timeline one day at a time, and preview reports which banners and events show at the current
 * position. Progress is kept as positionTicks, 14 per week, so the three fixed paces share one
 * position and differ only in ticks per real day. The original pace counts days instead and
 * derives its week from release start days. advance and changePace rely on the fields migrate
 * writes, and archived saves skip progress and rotation.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineTimeline {
    private static final int WEEKS = 50;
    /**
     * 14 divides evenly by each pace's days per week (14, 7, 2), so one real day adds a whole 1, 2
     * or 7 ticks.
     */
    private static final long TICKS_PER_WEEK = 14;
    private final JSONObject schedule;

    /**
     * Rejects any schedule other than schema 1 with 50 weeks, then checks each release entry: a
     * bannerId not seen before, a week in 1..50, and for all four paces a two-element window
     * [start, end) with start ≥ 0 and start < end. Missing keys surface as JSONException.
     */
    public OfflineTimeline(JSONObject schedule) throws IOException, JSONException {
        this.schedule = schedule;
        if (schedule.getInt("schema") != 1 || schedule.getInt("weeks") != WEEKS)
            throw new IOException("Unsupported timeline schedule");
		Set<Long> releases = new HashSet<Long>();
		JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i += 1) {
            JSONObject entry = release.getJSONObject(i);
            int week = entry.getInt("week");
            // add returns false for a repeated bannerId, so a duplicate fails here before the week
            // range is checked.
            if (!releases.add(entry.getLong("bannerId")) || week < 1 || week > WEEKS)
                throw new IOException("Invalid release identity");
			for (String pace : new String[]{"original", "default", "fast", "daily"}) {
                JSONArray days = entry.getJSONObject("days").getJSONArray(pace);
                if (days.length() != 2 || days.getLong(0) < 0 || days.getLong(0) >= days.getLong(1))
                    throw new IOException("Invalid release window");
            }
        }
    }

    /**
     * Maps seconds to a day number whose boundary falls 6 hours past each multiple of 86400;
     * floorDiv rounds negatives down. Example: 21599 → floorDiv(-1, 86400) = -1, 21600 → 0, 108000
     * → 1.
     */
    public static long bucket(long seconds) {
        return Math.floorDiv(seconds - 6 * 3600L, 24 * 3600L);
    }

    /**
     * Real days one week lasts at each fixed pace; original has no fixed length, so it throws and
     * callers branch on original before calling.
     */
    public static int daysPerWeek(String pace) throws IOException {
        if (pace.equals("default")) return 14;
        if (pace.equals("fast")) return 7;
        if (pace.equals("daily")) return 2;
        throw new IOException("Original pace uses supplied date windows");
    }

    private static boolean archive(JSONObject save) {
        return OfflineSlotPolicy.archive(save);
    }

    private static void validPace(String pace) throws IOException {
        if (!Arrays.asList("original", "default", "fast", "daily").contains(pace))
            throw new IOException("Unknown timeline pace");
    }

    /**
     * Sorted, de-duplicated union of every banner id the schedule can show: release entries, both
     * daily rotation lists, rate-up exchange ids and always-on tutorial ids.
     */
    public JSONArray allBannerIds() throws JSONException {
        Set<Long> ids = new TreeSet<Long>();
		JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i += 1)
            ids.add(release.getJSONObject(i).getLong("bannerId"));
		JSONObject rotations = schedule.getJSONObject("rotations");
		for (String key : new String[]{"dailyPickUp", "dailyFree"})
            for (int i = 0; i < rotations.getJSONArray(key).length(); i += 1)
                ids.add(rotations.getJSONArray(key).getJSONObject(i).getLong("bannerId"));
        ids.addAll(ids(rotations.getJSONObject("rateUpExchanges").getJSONArray("bannerIds")));
        ids.addAll(ids(schedule.getJSONObject("alwaysOn").getJSONArray("tutorial")));
        return array(ids);
    }
    /**
     * Event ids in schedule order; unlike banners they are neither sorted nor de-duplicated.
     */
    public JSONArray allEventIds() throws JSONException {
        JSONArray ids = new JSONArray();
        JSONArray events = schedule.getJSONObject("events").getJSONArray("events");
        for (int i = 0; i < events.length(); i += 1)
            ids.put(events.getJSONObject(i).getLong("eventId"));
        return ids;
    }

    private static Set<Long> ids(JSONArray values) throws JSONException {
        Set<Long> ids = new TreeSet<Long>();
        for (int i = 0; i < values.length(); i += 1) ids.add(values.getLong(i));
        return ids;
    }
    private static JSONArray array(Collection<Long> values) {
        JSONArray array = new JSONArray();
        for (long value : values) array.put(value);
        return array;
    }

    /**
     * Day position within the current pace. Original stores it directly; fixed paces rescale
     * ticks, e.g. fast pace with 20 ticks gives 20 × 7 / 14 = 10. Because ticks survive a pace
     * change, one week maps to a different day index per pace. multiplyExact throws
     * ArithmeticException instead of wrapping.
     */
    public long dayIndex(JSONObject save) throws IOException, JSONException {
        JSONObject timeline = timeline(save);
        String pace = timeline.getString("pace");
        return pace.equals("original") ? timeline.getLong("originalDay") :
                Math.multiplyExact(timeline.getLong("positionTicks"), (long) daysPerWeek(pace)) / TICKS_PER_WEEK;
    }

    /**
     * Sorts schedule events for today into shown and supported, currently running, shown but
     * unsupported, and those this class cannot place (every event under original pace, and lane:
     * types), which go to unresolvedPolicyIds without any visibility check.
     */
    private JSONObject eventPreview(JSONObject save, JSONArray supported) throws IOException, JSONException {
        Set<Long> ids = ids(supported);
        Set<Long> available = new TreeSet<Long>();
        Set<Long> hidden = new TreeSet<Long>();
        Set<Long> endsSoon = new TreeSet<Long>();
        JSONArray unresolved = new JSONArray();
        JSONArray events = schedule.getJSONObject("events").getJSONArray("events");
        String pace = timeline(save).getString("pace");
        long day = dayIndex(save);
        for (int i = 0; i < events.length(); i += 1) {
            JSONObject event = events.getJSONObject(i);
            long id = event.getLong("eventId");
            String type = event.getString("type");
            // Events of type always count as both visible and current without reading a window.
            boolean visible = type.equals("always");
            boolean current = visible;
            if (!visible) {
                if (pace.equals("original") || type.startsWith("lane:")) {
                    unresolved.put(id);
                    continue;
                }
                JSONArray window = event.getJSONObject("days").getJSONArray(pace);
                current = window(window, day);
                // Story events stay visible after their window closes but are current only inside
                // it. Example: window [10, 24), day 30 → visible, not current.
                visible = current || (type.equals("story") && day >= window.getLong(0));
            }
            if (!visible) continue;
            if (ids.contains(id)) {
                available.add(id);
                if (current) endsSoon.add(id);
            } else {
                hidden.add(id);
            }
        }
        return new JSONObject().put("eventIds", array(available))
                .put("limitedEventIds", array(endsSoon))
                .put("scheduledButHiddenIds", array(hidden))
                .put("unresolvedPolicyIds", unresolved);
    }

    /**
     * Creates the timeline block once; a save already carrying timelineSchema 1 returns false
     * untouched, and any other schema throws. On creation the pace comes from settings, position
     * starts at zero, and lastBucket is raised to the largest of now, the reset suppression bucket
     * and the daily bucket, so advance does not replay days before those marks.
     */
    public boolean migrate(JSONObject save, long now) throws IOException, JSONException {
        JSONObject forge = save.getJSONObject("forge");
        JSONObject timeline = forge.getJSONObject("timeline");
        if (timeline.has("timelineSchema")) {
            if (timeline.getInt("timelineSchema") != 1)
                throw new IOException("Unsupported timeline state");
            return false;
        }
        String pace = forge.getJSONObject("settings").getString("pace");
        validPace(pace);
        long bucket = bucket(now);
        long reset = forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        // The first day counts as a login only when it lies past the suppression bucket and not
        // before the daily bucket.
        boolean log = bucket > reset && bucket >= dailyHighWater(forge);
        timeline.put("timelineSchema", 1).put("startBucket", bucket)
                .put("lastBucket", Math.max(bucket, Math.max(reset, dailyHighWater(forge))))
                .put("position", 0.0).put("positionTicks", 0).put("originalDay", 0)
                .put("pace", pace).put("archive", archive(save))
				.put("elapsedRealDays", 0).put("lastLoginBucket", log ? bucket : JSONObject.NULL)
                .put("rotations", new JSONObject().put("pickIndex", -1).put("freeIndex", -1)
                        .put("lastShownBucket", JSONObject.NULL)
                        .put("exchangeThroughDayExclusive", new JSONObject()))
                .put("reruns", new JSONObject().put("status", "pending-rule-resolution"));
		forge.put("loginDays", forge.optLong("loginDays") + (log ? 1L : 0L));
        // With pickIndex and freeIndex at -1, the initializing rotate picks the first banner of
        // each list unlocked for the starting week.
        if (!archive(save)) rotate(save, bucket, true);
        return true;
    }
    private static JSONObject timeline(JSONObject save) throws JSONException {
        return save.getJSONObject("forge").getJSONObject("timeline");
    }
    /**
     * isNull is also true for a missing key, so an absent daily bucket sets no lower bound.
     */
    private static long dailyHighWater(JSONObject forge) throws JSONException {
        JSONObject daily = forge.getJSONObject("daily");
        return daily.isNull("bucket") ? Long.MIN_VALUE : daily.getLong("bucket");
    }
    /**
     * Half-open window: start day included, end day excluded.
     */
    private static boolean window(JSONArray days, long day) throws JSONException {
        return days.getLong(0) <= day && day < days.getLong(1);
    }

    /**
     * Week for an original-pace day: the week of the release with the latest original start at or
     * before the day, ties going to the higher week; 1 if none has started and WEEKS + 1 once the
     * full run is over. Example: week 1 starts at 0, week 2 at 14, day 20 → 2.
     */
    private int originalWeek(long day) throws JSONException {
		if (day >= schedule.getJSONObject("fullRunDays").getLong("original")) {
            return WEEKS + 1;
        }
        int week = 1;
        long start = -1;
        JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i += 1) {
            JSONObject entry = release.getJSONObject(i);
            long value = entry.getJSONObject("days").getJSONArray("original").getLong(0);
            if (value <= day && (value > start || (value == start && entry.getInt("week") > week))) {
                week = entry.getInt("week");
                start = value;
            }
        }
		return week;
    }

    /**
     * Chooses the banner in each daily list. When initializing, a current index whose banner is
     * unlocked for the week is kept; otherwise the scan walks forward cyclically from current + 1,
     * ending on current itself, and takes the first unlocked entry, or -1 if none. Example:
     * current 2 in a list of 4 with entry 3 locked → tries 3, then 0, and picks 0.
     */
    private void rotate(JSONObject save, long bucket, boolean initialize) throws JSONException {
        JSONObject timeline = timeline(save);
        JSONObject rotations = timeline.getJSONObject("rotations");
        JSONObject source = schedule.getJSONObject("rotations");
        int week = week(save);
        long days = timeline.getLong("elapsedRealDays");
        JSONObject exchanges = rotations.getJSONObject("exchangeThroughDayExclusive");
        for (String track : new String[]{"dailyPickUp", "dailyFree"}) {
            String index = track.equals("dailyPickUp") ? "pickIndex" : "freeIndex";
            JSONArray list = source.getJSONArray(track);
            int current = rotations.getInt(index);
            int selected = initialize && current >= 0 && list.getJSONObject(current).getInt("unlockWeek") <= week
                    ? current : -1;
            if (selected < 0) {
                for (int step = 1; step <= list.length(); step += 1) {
                    int candidate = (current + step) % list.length();
                    if (list.getJSONObject(candidate).getInt("unlockWeek") <= week) {
                        selected = candidate;
                        break;
                    }
                }
            }
            rotations.put(index, selected);
            // A newly chosen banner with an exchange partner opens that exchange for three real
            // days: the stored day is exclusive, so with elapsedRealDays 5 it holds 8 and lasts
            // through day 7. An initializing pass that keeps the same banner does not extend it.
            if (selected >= 0 && (!initialize || selected != current)) {
                JSONObject banner = list.getJSONObject(selected);
                if (!banner.isNull("exchangeBannerId")) {
                    String id = Long.toString(banner.getLong("exchangeBannerId"));
                    exchanges.put(id, Math.max(exchanges.optLong(id), days + 3));
                }
            }
        }
        // keys copies the names first, so expired offers can be removed inside the loop.
        for (String key : keys(exchanges)) if (exchanges.getLong(key) <= days) exchanges.remove(key);
        rotations.put("lastShownBucket", bucket);
    }

    /**
     * Migrates if needed, then moves the timeline forward to the bucket for now. A bucket at or
     * before lastBucket changes nothing; this includes the call that just migrated, since migrate
     * set lastBucket to that bucket.
     */
    public boolean advance(JSONObject save, long now) throws IOException, JSONException {
        boolean migrated = migrate(save, now);
        JSONObject forge = save.getJSONObject("forge");
        JSONObject timeline = timeline(save);
        long bucket = bucket(now);
        long last = timeline.getLong("lastBucket");
        if (bucket <= last) return migrated;
        long reset = forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        // Days inside a suppressed range, or before the daily bucket, only move lastBucket;
        // previous then takes the larger of last and reset, so suppressed days are not replayed
        // later.
        if (bucket <= reset || bucket < dailyHighWater(forge)) {
            timeline.put("lastBucket", bucket);
            return true;
        }
        long previous = Math.max(last, reset);
        long delta = bucket - previous;
        if (delta < 0) throw new IOException("Invalid timeline delta");
        // Caps one catch-up at 100000 days, since each day runs rotate and the schedule step
        // below.
        if (delta > 100_000) throw new IOException("Timeline gap exceeds safe processing bound");
        // Counts at most one login per bucket, however many days were skipped.
        if (timeline.isNull("lastLoginBucket") || bucket > timeline.getLong("lastLoginBucket")) {
			forge.put("loginDays", Math.addExact(forge.getLong("loginDays"), 1L));
            timeline.put("lastLoginBucket", bucket);
        }
        if (!archive(save)) {
			// One pass per elapsed day. Example: lastBucket 100 and now in bucket 103 run days
			// 101, 102 and 103 in order, each rotate getting its own bucket.
			for (long offset = 1; offset <= delta; offset += 1) {
                String pace = timeline.getString("pace");
                long ticks;
                if (pace.equals("original")) {
                    timeline.put("originalDay", Math.addExact(timeline.getLong("originalDay"), 1L));
                    // Original pace snaps ticks to the start of the week derived from the day, so
                    // a later switch to a fixed pace resumes from that week start.
                    ticks = (originalWeek(timeline.getLong("originalDay")) - 1) * TICKS_PER_WEEK;
                } else {
                    // Fixed paces add 14 / daysPerWeek ticks per day: 1 at default, 2 at fast, 7
                    // at daily.
                    ticks = Math.addExact(timeline.getLong("positionTicks"), TICKS_PER_WEEK / daysPerWeek(pace));
                }
                timeline.put("positionTicks", ticks);
                // position is the week count as a fraction, e.g. 21 ticks → 1.5.
                timeline.put("position", timeline.getLong("positionTicks") / (double) TICKS_PER_WEEK);
                timeline.put("elapsedRealDays", Math.addExact(timeline.getLong("elapsedRealDays"), 1L));
                rotate(save, previous + offset, false);
                if (schedule.has("decisions"))
                    OfflineTimelineSchedule.advance(schedule, save, week(save), dayIndex(save));
            }
        }
        timeline.put("lastBucket", bucket);
        return true;
    }
    /**
     * Snapshot of the object's keys, letting callers remove keys while iterating.
     */
    private static List<String> keys(JSONObject object) {
        List<String> result = new ArrayList<String>();
        for (String key : (Iterable<String>) object::keys) result.add(key);
        return result;
    }

    /**
     * Switches pace while keeping the same week. An unknown pace throws, an unchanged pace returns
     * early, and a locked setting throws before anything is written. When the schedule has
     * decisions, their state is captured from a preview under the old pace before any field
     * changes and handed back after the switch.
     */
    public void changePace(JSONObject save, String next) throws IOException, JSONException {
        validPace(next);
        JSONObject forge = save.getJSONObject("forge");
        JSONObject timeline = timeline(save);
        JSONObject settings = forge.getJSONObject("settings");
        String previous = timeline.getString("pace");
        if (previous.equals(next)) return;
        if (settings.optBoolean("locked")) throw new IOException("Difficulty is locked for this save");
        JSONObject locked = null;
        if (!archive(save) && schedule.has("decisions"))
            locked = OfflineTimelineSchedule.capture(schedule, save,
                    preview(save, allBannerIds(), allEventIds(), new JSONArray()), week(save),
                    dayIndex(save));
        if (!archive(save)) {
            // Leaving original pace resets ticks to the start of the current original week,
            // dropping progress within it.
            if (previous.equals("original")) timeline.put("positionTicks", (week(save) - 1) * TICKS_PER_WEEK);
            // Entering original pace anchors originalDay at the earliest original start among
            // release entries of the current week, or at the full-run end for the week after the
            // last. This runs before pace is written, so a missing anchor throws with the pace
            // unchanged.
            if (next.equals("original")) {
                int week = week(save);
                long day = Long.MAX_VALUE;
                JSONArray release = schedule.getJSONArray("release");
                for (int i = 0; i < release.length(); i += 1) {
                    JSONObject entry = release.getJSONObject(i);
                    if (entry.getInt("week") == week)
                        day = Math.min(day, entry.getJSONObject("days")
                                .getJSONArray("original").getLong(0));
                }
                if (week == WEEKS + 1) day = schedule.getJSONObject("fullRunDays").getLong("original");
                if (day == Long.MAX_VALUE) throw new IOException("No Original anchor for week");
                timeline.put("originalDay", day);
            }
        }
        timeline.put("pace", next).put("position", timeline.getLong("positionTicks") / (double) TICKS_PER_WEEK);
        settings.put("pace", next);
        // Reruns rotation in initializing mode, so banners still unlocked stay and no exchange is
        // reopened for them.
        if (!archive(save)) rotate(save, timeline.getLong("lastBucket"), true);
        if (locked != null)
            OfflineTimelineSchedule.changePace(schedule, save, locked, previous, next, week(save),
                    dayIndex(save));
    }

    /**
     * Builds the player-facing view. Archived saves get every supported banner and event.
     * Otherwise banners come from release windows containing today, the two rotation picks and
     * unexpired exchange offers, each with days left in endsInDays; then decisions may evaluate
     * them, tutorial ids not blocked by unsupportedSourceIds are added, skipped ids are dropped,
     * and the rest are split by the supported list.
     */
    public JSONObject preview(JSONObject save, JSONArray supportedBannerIds, JSONArray supportedEventIds,
                              JSONArray unsupportedSourceIds) throws IOException, JSONException {
        JSONObject timeline = timeline(save);
        Set<Long> supported = ids(supportedBannerIds);
        if (archive(save)) return new JSONObject().put("archive", true).put("complete", true)
                .put("week", JSONObject.NULL).put("bannerIds", array(supported))
                .put("eventIds", supportedEventIds).put("timelineNoticeVisible", false);
        long day = dayIndex(save);
        long days = timeline.getLong("elapsedRealDays");
        String pace = timeline.getString("pace");
        Set<Long> source = new TreeSet<Long>();
        JSONObject limited = new JSONObject();
        JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i += 1) {
            JSONObject entry = release.getJSONObject(i);
            JSONArray window = entry.getJSONObject("days").getJSONArray(pace);
            if (!window(window, day)) continue;
            long id = entry.getLong("bannerId");
            source.add(id);
            // Days left count up to the exclusive end: window [10, 24) on day 20 leaves 4.
            limited.put(Long.toString(id), window.getLong(1) - day);
        }
        JSONObject rotations = timeline.getJSONObject("rotations");
        for (String track : new String[]{"dailyPickUp", "dailyFree"}) {
            int index = rotations.getInt(track.equals("dailyPickUp") ? "pickIndex" : "freeIndex");
            if (index < 0) continue;
            long id = schedule.getJSONObject("rotations").getJSONArray(track)
                    .getJSONObject(index).getLong("bannerId");
            source.add(id);
            // A rotation pick is chosen again each real day, so it reports 1 day left.
            limited.put(Long.toString(id), 1);
        }
        JSONObject offers = rotations.getJSONObject("exchangeThroughDayExclusive");
        for (String key : keys(offers)) {
            if (offers.getLong(key) <= days) continue;
            source.add(Long.parseLong(key));
            // An exchange that also runs as a release keeps the longer of the two counts.
            limited.put(key, Math.max(limited.optLong(key), offers.getLong(key) - days));
        }
        JSONObject decision = schedule.has("decisions")
                ? OfflineTimelineSchedule.evaluate(schedule, save, week(save), day, source, limited)
                : null;
        Set<Long> allowed = ids(schedule.getJSONObject("alwaysOn").getJSONArray("tutorial"));
        allowed.removeAll(ids(unsupportedSourceIds));
        source.addAll(allowed);
        source.removeAll(ids(schedule.getJSONArray("skipped")));
        Set<Long> unsupported = new TreeSet<Long>(source);
        unsupported.removeAll(supported);
        source.retainAll(supported);
        JSONObject events = decision == null
                ? eventPreview(save, supportedEventIds)
                : OfflineTimelineSchedule.events(schedule, save, week(save), day, supportedEventIds);
        return new JSONObject().put("archive", false).put("complete", false)
                .put("week", week(save)).put("dayIndex", day).put("bannerIds", array(source))
                .put("unsupportedBannerIds", array(unsupported))
                .put("endsInDays", limited).put("events", events)
                .put("timelineNoticeVisible", true).put("policy", decision == null ? JSONObject.NULL : decision)
                .put("pending", decision == null ? "Phase 3.5 schedule not loaded"
                        : "Native UI/backend enforcement and Season Pass reward integration");
    }

    /**
     * Current week counting from 1, with WEEKS + 1 meaning the run is finished and 0 for archived
     * saves. Fixed paces use ticks / 14 + 1, e.g. 30 ticks → week 3.
     */
    public int week(JSONObject save) throws JSONException {
        JSONObject timeline = timeline(save);
        if (archive(save)) return 0;
		return timeline.getString("pace").equals("original") ? originalWeek(timeline.getLong("originalDay")) :
                (int) Math.min(WEEKS + 1, timeline.getLong("positionTicks") / TICKS_PER_WEEK + 1);
    }
}
