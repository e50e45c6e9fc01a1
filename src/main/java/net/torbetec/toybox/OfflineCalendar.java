/*
 * Keeps a save's week-by-week calendar in JSON and works out which banners, events and season
 * passes are open on its current day. The constructor reads the schedule's Original-pace week
 * anchors. advance migrates older timelines and then, for each real day missed since the last
 * call, moves the day counter, appends a week entry when a week ends, and steps the daily
 * rotations and rerun lanes. boundary projects week starts beyond the stored weeks, and window and
 * mapDay use it to turn schedule day ranges measured in 14-day weeks into days of this timeline.
 * Banner and event content lanes are separate timeline copies under contentLanes: laneState
 * reaches them, moveWeek shifts them and view merges them into its result.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Weekly calendar with per-pace week lengths, legacy timeline migration and content views. */
public final class OfflineCalendar {
    /**
     * Parsed schedule, kept as given; releases, events, rotations, seasons and rerun rules are all
     * read from it on each call.
     */
    final JSONObject schedule;
    /**
     * Start day of each week at Original pace, indexed by week number. Slots 1 to 50 hold the
     * earliest release day of that week, slot 51 holds the end of the full run, and slot 0 stays
     * at Long.MAX_VALUE.
     */
    final long[] original = new long[52];

    /**
     * Accepts only schema 1 with 50 weeks. It fails unless each of weeks 1 to 50 has a release and
     * the anchors strictly increase through slot 51, so length() for Original pace yields a
     * positive day count.
     */
    public OfflineCalendar(JSONObject schedule) throws IOException, JSONException {
        this.schedule = schedule;
        if (schedule.getInt("schema") != 1 || schedule.getInt("weeks") != 50) throw new IOException("Unsupported schedule");
        // MAX_VALUE marks a week with no release yet, so the min below keeps the earliest anchor
        // and the later check can spot gaps.
        Arrays.fill(original, Long.MAX_VALUE);
        JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i++) {
            JSONObject r = release.getJSONObject(i);
            int w = r.getInt("week");
            original[w] = Math.min(original[w], r.getJSONObject("days").getJSONArray("original").getLong(0));
        }
        original[51] = schedule.getJSONObject("fullRunDays").getLong("original");
        // Example: anchors 0, 14 and 28 for weeks 1 to 3 pass; a repeated 14 for weeks 2 and 3
        // fails, as does any week left at MAX_VALUE.
        for (int w = 1; w <= 50; w++) if (original[w] == Long.MAX_VALUE || original[w + 1] <= original[w]) throw new IOException("Invalid Original week anchors");
    }

    static boolean archive(JSONObject s) { return OfflineSlotPolicy.archive(s); }

    static JSONObject timelineOf(JSONObject state) throws JSONException { return state.getJSONObject("forge").getJSONObject("timeline"); }
    static JSONObject t(JSONObject state) throws JSONException { return timelineOf(state); }

    /**
     * The last entry of weeks is the current week. Archive saves store an empty weeks array, so
     * callers check archive first, as week() does.
     */
    JSONObject current(JSONObject state) throws JSONException {
        JSONArray weeks = timelineOf(state).getJSONArray("weeks");
        return weeks.getJSONObject(weeks.length() - 1);
    }
    public int week(JSONObject state) throws JSONException { return archive(state) ? 0 : current(state).getInt("week"); }

    /**
     * Converts epoch seconds to a day index whose days begin 21600 seconds after each UTC
     * midnight. floorDiv keeps earlier times in the previous day: 86399 + 21600 gives 0, and 21599
     * gives -1.
     */
    static long bucket(long seconds) { return Math.floorDiv(seconds - 21600L, 86400L); }
    static void paceValid(String p) throws IOException {
        if (!Arrays.asList("default", "fast", "daily", "original").contains(p)) throw new IOException("Unknown pace");
    }

    /**
     * Original pace takes the gap between neighbouring anchors (anchors 14 and 28 give week 2
     * fourteen days) and uses 14 days past week 50. Other paces use the per-pace length from
     * OfflineTimeline. Unknown paces throw before any lookup.
     */
    int length(String pace, int week) throws IOException {
        paceValid(pace);
        return pace.equals("original") ? (week <= 50 ? (int) (original[week + 1] - original[week]) : 14)
                                       : OfflineTimeline.daysPerWeek(pace);
    }
    /**
     * The length is computed for the pace given here, so a stored week keeps the length of the
     * pace it was created with.
     */
    JSONObject entry(int week, long start, String pace) throws IOException, JSONException {
        return new JSONObject().put("week", week).put("startDay", start)
                .put("lengthDays", length(pace, week)).put("pace", pace);
    }

    /** Migrates the timeline if needed and advances it day by day up to the given time; returns whether it changed. */
    public boolean advance(JSONObject state, long nowSeconds) throws IOException, JSONException {
        JSONObject f = state.getJSONObject("forge"), t = timelineOf(state);
        // The timeline is serialized first so the return value can report any change to it.
        String before = t.toString();
        long now = bucket(nowSeconds);
        OfflineSaveModes.enforceWeekly(state);
        // Absent legacy markers default to Long.MIN_VALUE, so the max calls and comparisons below
        // ignore them.
        long legacyResetMatch = f.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        long legacyCreationBucket = f.getJSONObject("daily").optLong("bucket", Long.MIN_VALUE);
        // Schema 2 timelines skip this block. Schema 1 is migrated in place, a missing schema
        // builds a fresh timeline, and any other value throws.
        if (t.optInt("timelineSchema") != 2) {
            if (t.has("timelineSchema") && t.getInt("timelineSchema") != 1) throw new IOException("Unknown timeline schema");
            boolean migrate = t.optInt("timelineSchema") == 1;
            String pace = migrate ? t.getString("pace") : f.getJSONObject("settings").getString("pace");
            paceValid(pace);
            long elapsed = 0;
            int migrationWeek = 1;
            // Migration keeps the position from the schema 1 timeline. For Original pace the week
            // is re-derived from the anchors: with anchors 0, 14 and 28, elapsed day 20 lands in
            // week 2.
            if (migrate && !archive(state)) {
                OfflineTimeline legacy = new OfflineTimeline(schedule);
                migrationWeek = legacy.week(state);
                elapsed = legacy.dayIndex(state);
                if (pace.equals("original")) {
                    migrationWeek = 1;
                    while (migrationWeek < 51 && elapsed >= original[migrationWeek + 1]) migrationWeek++;
                }
                // The untouched schema 1 timeline and the migration day are saved, so rawView can
                // keep showing legacy content until the migrated week ends.
                t.put("migrationLegacy", new JSONObject(t.toString())).put("migrationDay", elapsed);
            }
            // startBucket backdates the timeline by the elapsed days. lastBucket is raised to any
            // later legacy reset or creation bucket, so days up to those buckets are not replayed
            // below.
            t.put("timelineSchema", 2).put("archive", archive(state)).put("pace", pace)
                    .put("pendingPace", JSONObject.NULL).put("elapsedRealDays", elapsed)
                    .put("startBucket", now - elapsed)
                    .put("lastBucket", Math.max(now, Math.max(legacyResetMatch, legacyCreationBucket)));
            // Weeks 1 to migrationWeek are laid end to end from day 0, so start ends as the first
            // day after the migrated week. Archive saves get no weeks.
            JSONArray weeks = new JSONArray();
            long start = 0;
            if (!archive(state)) for (int w = 1; w <= migrationWeek; w++) {
                JSONObject e = entry(w, start, pace); weeks.put(e); start += e.getLong("lengthDays");
            }
            t.put("weeks", weeks);
            if (migrate && !archive(state)) t.put("migrationThroughDay", start);
            if (!t.has("rotations")) {
                t.put("rotations", new JSONObject().put("pickIndex", -1).put("freeIndex", -1)
                        .put("exchangeThroughDayExclusive", new JSONObject()));
            }
            // Fresh timelines start with empty rerun lanes; migrated timelines keep their existing
            // reruns.
            if (!migrate) t.put("reruns", new JSONObject().put("lanes", new JSONObject()));
            // Counts the first login only when no login day is recorded, the day is past the
            // reset-suppressed bucket and it is not before the creation bucket.
            if ((!t.has("lastLoginBucket") || t.isNull("lastLoginBucket")) && now > legacyResetMatch
                    && now >= legacyCreationBucket) {
                f.put("loginDays", f.optLong("loginDays") + 1L);
                t.put("lastLoginBucket", now);
            }
            // A fresh timeline picks its first rotation entries at once; migrated ones keep their
            // stored indexes.
            if (!archive(state) && !migrate) rotate(state);
        }
        // Migration sets lastBucket to at least now, so the day loop runs only on later calls.
        long last = t.getLong("lastBucket");
        if (now > last) {
            // anchor is the day from which missed days are counted: lastBucket, raised to the
            // reset bucket, and to the creation bucket only when that lies in the future, which
            // makes days zero. Example: last 10, now 13 and no legacy markers give anchor 10 and
            // three days.
            long anchor = Math.max(last, Math.max(legacyResetMatch, legacyCreationBucket > now ? legacyCreationBucket : last));
            long days = Math.max(0, now - anchor);
            // Caps the per-day loop below; larger gaps throw instead of being replayed.
            if (days > 100_000) throw new IOException("Calendar gap too large");
            // One login day is counted per call that crosses at least one day, however many days
            // were missed.
            if (days > 0) {
                f.put("loginDays", f.optLong("loginDays") + 1L);
                t.put("lastLoginBucket", now);
            }
            // Missed days are replayed one at a time, so rollovers, rotations and reruns fall on
            // the same days as with daily calls.
            if (!archive(state)) for (long day = 0; day < days; day++) {
                t.put("elapsedRealDays", t.getLong("elapsedRealDays") + 1);
                JSONObject c = current(state);
                // A week ends when elapsed days reach its start plus length; start 14 and length 7
                // roll over on day 21. The next week starts there and takes the queued pace if
                // there is one.
                if (t.getLong("elapsedRealDays") >= c.getLong("startDay") + c.getLong("lengthDays")) {
                    String next = t.isNull("pendingPace") ? t.getString("pace") : t.getString("pendingPace");
                    t.getJSONArray("weeks").put(entry(c.getInt("week") + 1,
                            c.getLong("startDay") + c.getLong("lengthDays"), next));
                    t.put("pace", next).put("pendingPace", JSONObject.NULL);
                    // The pace is mirrored into settings. The legacy snapshot is dropped because
                    // the migrated week is over.
                    f.getJSONObject("settings").put("pace", next); t.remove("migrationLegacy");
                }
                rotate(state); rerunAdvance(state);
            }
            // While the migrated week lasts, the legacy timeline is also advanced, on a deep copy
            // of the state, so the content rawView borrows from it stays current.
            if (t.has("migrationLegacy")) {
                JSONObject e = new JSONObject(state.toString());
                e.getJSONObject("forge").put("timeline", new JSONObject(t.getJSONObject("migrationLegacy").toString()));
                new OfflineTimeline(schedule).advance(e, nowSeconds);
                t.put("migrationLegacy", e.getJSONObject("forge").getJSONObject("timeline"));
            }
            // Ends at now unless a future legacy bucket set a later anchor.
            t.put("lastBucket", Math.max(now, anchor));
        }
        return !before.equals(t.toString());
    }
    /** Advances each content lane's own timeline. */
    public boolean advanceLanes(JSONObject state, long nowSeconds) throws IOException, JSONException {
        // Lanes are advanced through laneState copies, so login days and the settings pace written
        // by advance land on copied objects; only the returned timeline is kept.
        JSONObject lanes = timelineOf(state).optJSONObject("contentLanes");
        if (lanes == null || archive(state)) return false;
        String before = lanes.toString();
        for (String lane : new String[] {"banner", "event"}) {
            if (!lanes.has(lane)) continue;
            JSONObject scoped = laneState(state, lane); advance(scoped, nowSeconds);
            lanes.put(lane, timelineOf(scoped));
        }
        return !before.equals(lanes.toString());
    }

    /** Projects a known/future week boundary without mutating the state. */
    public JSONObject boundary(JSONObject state, int week, boolean pending) throws IOException, JSONException {
        // Week numbers outside 1 to 100001 are rejected, which bounds the projection loop below.
        if (week < 1 || week > 100001) throw new IOException("Invalid schedule week");
        JSONArray stored = timelineOf(state).getJSONArray("weeks");
        // Stored weeks are returned as copies marked not estimated. This relies on weeks holding
        // week 1 at index 0 with no gaps, as advance and moveWeek build it.
        if (week <= stored.length()) return new JSONObject(stored.getJSONObject(week - 1).toString()).put("estimated", false);
        JSONObject current = current(state);
        // Later weeks are projected from the end of the current week by adding each intermediate
        // week's length at one pace. Example: week 5 starting on day 28 at a 7-day pace puts week
        // 8 at 35 + 7 + 7 = 49.
        long start = current.getLong("startDay") + current.getLong("lengthDays");
        // With pending true, a queued pace change is assumed for every projected week.
        String pace = pending && !timelineOf(state).isNull("pendingPace") ? timelineOf(state).getString("pendingPace") : timelineOf(state).getString("pace");
        for (int w = current.getInt("week") + 1; w < week; w++) start += length(pace, w);
        return entry(week, start, pace).put("estimated", true);
    }

    /**
     * Starts from the main timeline's view. For each lane with its own timeline it replaces only
     * that lane's content keys, so week, day and seasonPass stay those of the main timeline.
     */
    public JSONObject view(JSONObject state, JSONArray bannerIds, JSONArray eventIds, JSONArray completedEventIds) throws IOException, JSONException {
        JSONObject base = rawView(state, bannerIds, eventIds, completedEventIds);
        if (archive(state)) return base;
        for (String lane : new String[] {"banner", "event"}) {
            JSONObject scoped = laneState(state, lane);
            base.put(lane + "Week", week(scoped));
            // laneState returns the same object when the lane has no timeline of its own, so
            // identity tells whether a separate view is needed.
            if (scoped != state) {
                JSONObject laneView = rawView(scoped, bannerIds, eventIds, completedEventIds);
                String[] contentKeys = lane.equals("banner") ? new String[] {"bannerIds", "ranges", "rerunWeeks"}
                        : new String[] {"eventIds", "limitedEventIds", "shopEventIds"};
                for (String key : contentKeys) base.put(key, laneView.get(key));
            }
        }
        return base;
    }

    /**
     * Builds the content view for one timeline. Banners come from release windows, rerun weeks,
     * rotations, exchange windows and unfinished tutorials; events come from lane tracks and day
     * windows; season passes are added too. Banners and events are limited to the owned ids passed
     * in. The parameter named original is a state, not the anchor array.
     */
    private JSONObject rawView(JSONObject original, JSONArray bannerIds, JSONArray eventIds,
            JSONArray completedEventIds) throws IOException, JSONException {
        Set<Long> owned = ids(bannerIds), ownedEvents = ids(eventIds);
        JSONObject t = timelineOf(original);
        JSONArray independent = new JSONArray(); JSONArray independentEvents = schedule.getJSONObject("events").getJSONArray("events");
        for (int i = 0; i < independentEvents.length(); i++) {
            JSONObject definition = independentEvents.getJSONObject(i);
            if (definition.getString("type").equals("lane:cathedral")) independent.put(definition.getLong("eventId"));
        }
        // Archive saves see every owned banner and event, with no notice.
        if (archive(original))
            return new JSONObject().put("independentCathedralIds", independent).put("archive", true).put("bannerIds", array(owned))
                    .put("eventIds", array(ownedEvents)).put("limitedEventIds", array(ownedEvents))
                    .put("shopEventIds", array(ownedEvents)).put("noticeVisible", false);
        long day = t.getLong("elapsedRealDays"); int week = week(original);
        Set<Long> banners = new TreeSet<>(), available = new TreeSet<>(),
                  limited = new TreeSet<>(), shop = new TreeSet<>();
        JSONObject ranges = new JSONObject();
        JSONArray release = schedule.getJSONArray("release"); Set<String> releasedReleases = new HashSet<>();
        // Releases whose window covers the day are live. Their names are recorded so rerun weeks
        // below do not add them a second time.
        for (int i = 0; i < release.length(); i++) {
            JSONObject r = release.getJSONObject(i); JSONArray w = window(original, r, "days", false);
            if (inside(w, day)) {
                banners.add(r.getLong("bannerId"));
                ranges.put(Long.toString(r.getLong("bannerId")), w);
                releasedReleases.add(r.getString("release"));
            }
        }
        // Rerun weeks bring back the main, weapon and exchange banners of that week's releases
        // that are not live. releasedReleases grows after each week, so a release is added once.
        for (long releaseWeek : rerunWeeks(original)) {
            Set<String> round = new HashSet<>();
            for (int i = 0; i < release.length(); i++) {
                JSONObject r = release.getJSONObject(i); String role = r.getString("role");
                String releaseName = r.getString("release");
                if (r.getInt("week") == releaseWeek && !releasedReleases.contains(releaseName)
                        && List.of("main", "weapon", "exchange").contains(role)) {
                    banners.add(r.getLong("bannerId")); round.add(releaseName);
                }
            }
            releasedReleases.addAll(round);
        }
        JSONObject rot = t.getJSONObject("rotations");
        // Only the currently selected rotation entry counts, and only once its unlock week is
        // reached.
        for (String kind : new String[] {"dailyPickUp", "dailyFree"}) {
            int i = rot.optInt(kind.equals("dailyPickUp") ? "pickIndex" : "freeIndex", -1);
            if (i >= 0) {
                JSONObject r = schedule.getJSONObject("rotations").getJSONArray(kind).getJSONObject(i);
                if (r.getInt("unlockWeek") <= week) banners.add(r.getLong("bannerId"));
            }
        }
        // Exchange banners stay visible while their exclusive through-day is after today.
        JSONObject exchange = rot.getJSONObject("exchangeThroughDayExclusive");
        for (Object keyObject : iteratorToList(exchange.keys())) {
            String key = keyObject.toString();
            if (exchange.getLong(key) > day) banners.add(Long.parseLong(key));
        }
        Set<Long> tutorial = ids(schedule.getJSONObject("alwaysOn").getJSONArray("tutorial"));
        // Tutorial banners drop out once their id is in completedEventIds. Skipped banners are
        // removed after every source has added its ids.
        tutorial.removeAll(ids(completedEventIds)); banners.addAll(tutorial); banners.removeAll(ids(schedule.getJSONArray("skipped")));
        banners.retainAll(owned);

        JSONObject lanes = schedule.getJSONObject("events").getJSONObject("lanes");
        Set<Long> activeEventLanes = new HashSet<>();
        for (String lane : iteratorToList(lanes.keys())) {
            // The cathedral lane is handled per event below; the raid lane is left out when
            // wouNativeEnabled is set.
            if (lane.equals("cathedral") || lane.equals("raid") && original.getJSONObject("forge").optBoolean("wouNativeEnabled")) continue;
            JSONArray track = lanes.getJSONArray(lane);
            // A lane's current event is active and in the shop, while last week's event stays in
            // the shop only. A laneAt result of zero is treated as no event.
            long current = OfflineTimelineSchedule.laneAt(track, week), previous = OfflineTimelineSchedule.laneAt(track, week - 1);
            if (current != 0) {
                activeEventLanes.add(current); shop.add(current);
            }
            if (previous != 0) shop.add(previous);
        }
        JSONArray events = schedule.getJSONObject("events").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i); long id = e.getLong("eventId"); String type = e.getString("type");
            boolean active, shopEvent;
            // Cathedral events follow the save's cathedralSchedule. Always-type events are always
            // open. Other lane events are open only when their lane track names them for this
            // week.
            if (type.equals("lane:cathedral")) active = shopEvent = OfflineCathedral.available(
                    original.getJSONObject("forge").optJSONObject("cathedralSchedule"), id);
            else if (type.equals("always")) active = shopEvent = true;
            else if (type.startsWith("lane:")) shopEvent = active = activeEventLanes.contains(id);
            else {
                JSONArray d = window(original, e, "days", false);
                // Windowed events are in the shop only inside their window. Story events stay
                // available after their start day even once the window closes.
                shopEvent = inside(d, day); active = shopEvent || type.equals("story") && day >= d.getLong(0);
                // Story events of a rerun week are fully available again.
                if (type.equals("story") && rerunWeeks(original).contains(e.getLong("week")))
                    active = shopEvent = true;
            }
            if (active) available.add(id);
            if (shopEvent) {
                limited.add(id); shop.add(id);
            }
        }
        available.retainAll(ownedEvents); limited.retainAll(ownedEvents); shop.retainAll(ownedEvents);
        Set<Long> seasons = new TreeSet<>(), seasonExchange = new TreeSet<>(); long latestSeason = 0;
        JSONArray sourceSeasons = schedule.getJSONObject("seasonPass").getJSONArray("seasons");
        for (int i = 0; i < sourceSeasons.length(); i++) {
            JSONObject s = sourceSeasons.getJSONObject(i); long seasonId = s.getLong("seasonId");
            // earningSeasonId ends as the last season, in schedule order, whose window covers the
            // day, or 0 if none does.
            if (inside(window(original, s, "days", false), day)) {
                seasons.add(seasonId); latestSeason = seasonId;
            }
            if (inside(window(original, s, "exchangeDays", false), day)) seasonExchange.add(seasonId);
            JSONArray weeks = s.getJSONArray("weeks");
            // A rerun week inside a season's half-open week range reopens both claiming and
            // exchange for that season.
            for (long rerunWeek : rerunWeeks(original)) if (rerunWeek >= weeks.getInt(0)
                    && rerunWeek < weeks.getInt(1)) { seasons.add(seasonId); seasonExchange.add(seasonId); }
        }
        JSONObject result = new JSONObject().put("independentCathedralIds", independent).put("archive", false)
                .put("week", week).put("day", day).put("bannerIds", array(banners))
                .put("eventIds", array(available)).put("limitedEventIds", array(limited))
                .put("shopEventIds", array(shop)).put("ranges", ranges).put("noticeVisible", true)
                .put("seasonPass", new JSONObject().put("claimableSeasonIds", array(seasons))
                        .put("exchangeSeasonIds", array(seasonExchange)).put("earningSeasonId", latestSeason))
                .put("rerunWeeks", array(rerunWeeks(original)));
        // Until the migrated week ends, banner and event ids come from the legacy preview, so a
        // migrated save keeps the content it had before migration.
        if (t.has("migrationLegacy") && day < t.getLong("migrationThroughDay")) {
            JSONObject legacySave = new JSONObject(original.toString());
            JSONObject migrationTimeline = new JSONObject(t.getJSONObject("migrationLegacy").toString());
            legacySave.getJSONObject("forge").put("timeline", migrationTimeline);
            JSONObject legacy = new OfflineTimeline(schedule).preview(legacySave, bannerIds, eventIds,
                    completedEventIds);
            result.put("bannerIds", legacy.getJSONArray("bannerIds"));
            JSONObject legacyEvents = legacy.getJSONObject("events");
            for (String k : new String[] {"eventIds", "limitedEventIds", "shopEventIds"})
                if (legacyEvents.has(k)) result.put(k, legacyEvents.getJSONArray(k));
            result.put("legacyWeekPreserved", true);
        }
        return result;
    }

    /**
     * Maps a schedule day range, a default pair of legacy days whose end may be null, into this
     * timeline's days. It returns a half-open [start, end) with end at least start + 1, or a null
     * end for open ranges.
     */
    public JSONArray window(JSONObject state, JSONObject definition, String key, boolean pending)
            throws IOException, JSONException {
        JSONArray bucket = definition.getJSONObject(key).getJSONArray("default");
        long start = mapDay(state, bucket.getLong(0), pending);
        // Early-opened story events start at the boundary of their opening week.
        if (key.equals("days") && definition.has("eventId")
                && eventWeek(state, definition, pending) != definition.optInt("week")) {
            // A story event that opens early starts on the first day of its opening week instead
            // of its mapped day.
            start = boundary(state, eventWeek(state, definition, pending), pending).getLong("startDay");
        }
        if (bucket.isNull(1)) return new JSONArray().put(start).put(JSONObject.NULL);
        long end = mapDay(state, bucket.getLong(1), pending);
        // Release entries get per-role windows. At daily pace, main and weapon banners run two
        // days from the week start and pick-up banners run one day, starting a day later. Exchange
        // banners at any pace run to the end of the following week.
        if (key.equals("days") && definition.has("role")) {
            JSONObject w = boundary(state, definition.getInt("week"), pending);
            String role = definition.getString("role");
            if (w.getString("pace").equals("daily")) {
                if (role.equals("main") || role.equals("weapon")) {
                    start = w.getLong("startDay"); end = start + 2;
                } else if (role.equals("pickup") || role.equals("pickUp")) {
                    start = w.getLong("startDay") + 1; end = start + 1;
                }
            }
            if (role.equals("exchange")) {
                JSONObject next = boundary(state, definition.getInt("week") + 1, pending);
                end = next.getLong("startDay") + next.getLong("lengthDays");
            }
        }
        // Example: a mapped range that collapses to start 10 and end 10 is widened to [10, 11), so
        // a window covers at least one day.
        return new JSONArray().put(start).put(Math.max(start + 1, end));
    }

    /** Week at which an event opens, using a planned early opening unless that week runs at original pace. */
    public int eventWeek(JSONObject state, JSONObject definition, boolean pending)
            throws IOException, JSONException {
        // Falls back to the definition's own week, or 0 if it has none, for archive saves,
        // non-story events and events without a planned opening.
        int kept = definition.optInt("week");
        JSONObject planned = schedule.optJSONObject("earlyEventOpenings");
        if (planned == null || archive(state) || !definition.optString("type").equals("story")
                || !definition.has("eventId")
                || !planned.has(Long.toString(definition.getLong("eventId")))) return kept;
        int opening = planned.getInt(Long.toString(definition.getLong("eventId")));
        // The pace checked is that of the opening week's boundary, stored or projected.
        return boundary(state, opening, pending).getString("pace").equals("original") ? kept : opening;
    }

    /** Banners released so far in the banner lane, limited to the given ids. */
    public JSONArray obtainableBanners(JSONObject originalState, JSONArray ownedIds) throws IOException, JSONException {
        // Unlike rawView, this counts any release whose window has started, every unlocked
        // rotation entry rather than only the selected one, and tutorials whether completed or
        // not.
        JSONObject state = laneState(originalState, "banner");
        Set<Long> banners = new TreeSet<>(); long day = timelineOf(state).getLong("elapsedRealDays"); int week = week(state);
        JSONArray release = schedule.getJSONArray("release");
        for (int i = 0; i < release.length(); i++) {
            JSONObject r = release.getJSONObject(i);
            if (day >= window(state, r, "days", false).getLong(0)) banners.add(r.getLong("bannerId"));
        }
        for (String kind : new String[] {"dailyPickUp", "dailyFree"}) {
            JSONArray rotation = schedule.getJSONObject("rotations").getJSONArray(kind);
            for (int i = 0; i < rotation.length(); i++) {
                JSONObject r = rotation.getJSONObject(i);
                if (r.getInt("unlockWeek") <= week) banners.add(r.getLong("bannerId"));
            }
        }
        banners.addAll(ids(schedule.getJSONObject("alwaysOn").getJSONArray("tutorial")));
        banners.removeAll(ids(schedule.getJSONArray("skipped")));
        banners.retainAll(ids(ownedIds));
        return array(banners);
    }

    /** Queues a pace change for the next week, also in each content lane. */
    public void changePace(JSONObject state, String pace) throws IOException, JSONException {
        // Archive and locked saves reject pace changes.
        paceValid(pace); if (archive(state)) throw new IOException("All-Data has no timeline pace");
        if (state.getJSONObject("forge").getJSONObject("settings").optBoolean("locked"))
                throw new IOException("Pace is locked for this save");
        // Choosing the pace already in force clears a queued change. Otherwise the new pace waits
        // in pendingPace until advance starts the next week.
        timelineOf(state).put("pendingPace",
                pace.equals(timelineOf(state).getString("pace")) ? JSONObject.NULL : pace);
        JSONObject lanes = timelineOf(state).optJSONObject("contentLanes");
        if (lanes == null) return;
        for (String lane : new String[] {"banner", "event"}) {
            if (!lanes.has(lane)) continue; JSONObject scoped = lanes.getJSONObject(lane);
            // Each lane is compared with its own pace, which can differ from the main timeline
            // after moveWeek.
            scoped.put("pendingPace", pace.equals(scoped.getString("pace")) ? JSONObject.NULL : pace);
        }
    }

    /** Moves a content lane to the requested week, shifting its day-based state along. */
    public void moveWeek(JSONObject originalState, String lane, int requested)
            throws IOException, JSONException {
        if (!lane.equals("banner") && !lane.equals("event"))
            throw new IOException("Unknown content schedule");
        if (archive(originalState)) throw new IOException("This save already has archive access");
        if (originalState.getJSONObject("forge").getJSONObject("settings").optBoolean("locked"))
            throw new IOException("Settings are locked");
        // Here original is the lane's current week and shadows the anchor array field.
        JSONObject state = laneState(originalState, lane); int target = requested; int original = week(state);
        // A request for the current week returns before the range check.
        if (target == original) return;
        if (target < 1 || target > 50) throw new IOException("Choose a week from 1 to 50");
        // A lane without its own timeline gets one here: a deep copy of the main timeline without
        // nested lanes, the legacy snapshot or the unit id lists. laneState then returns a copy of
        // it.
        if (state == originalState) {
            JSONObject parent = timelineOf(originalState);
            JSONObject lanes = parent.optJSONObject("contentLanes"); JSONObject copy = new JSONObject(parent.toString());
            copy.remove("contentLanes"); copy.remove("migrationLegacy"); copy.remove("releasedUnitIds");
            copy.remove("obtainableUnitIds");
            if (lanes == null) { lanes = new JSONObject(); parent.put("contentLanes", lanes); }
            lanes.put(lane, copy); state = laneState(originalState, lane);
        }
        JSONObject t = timelineOf(state);
        long previousOrigin = t.getLong("elapsedRealDays");
        // Moving back keeps the weeks before the target and rebuilds the target week at its old
        // start with the current pace, so its length may change.
        if (target < original) {
            JSONArray source = t.getJSONArray("weeks"), copy = new JSONArray();
            for (int w = 0; w < target - 1; w++) copy.put(source.getJSONObject(w));
            copy.put(entry(target, source.getJSONObject(target - 1).getLong("startDay"),
                    t.getString("pace")));
            t.put("weeks", copy);
        }
        // Moving forward appends projected boundaries one week at a time. The first uses any
        // pending pace, which then becomes the pace for later weeks.
        for (int w = original + 1; w <= target; w++) {
            JSONObject boundary = boundary(state, w, true); boundary.remove("estimated");
            JSONArray weeks = t.getJSONArray("weeks");
            weeks.put(boundary); t.put("pace", boundary.getString("pace")).put("pendingPace", JSONObject.NULL);
        }
        // The lane jumps to the first day of the target week. Example with 7-day weeks: at day 17
        // in week 3, target 5 gives day 28 and movedBy 11, while target 1 gives day 0 and movedBy
        // -17.
        long newOrigin = current(state).getLong("startDay");
        long movedBy = newOrigin - previousOrigin;
        t.put("elapsedRealDays", newOrigin); t.remove("migrationLegacy");
        // Shifting by movedBy keeps exchange windows, the rerun start and lane end days at the
        // same distance from the current day.
        JSONObject exchange = t.getJSONObject("rotations").getJSONObject("exchangeThroughDayExclusive");
        for (Object k : iteratorToList(exchange.keys())) {
            String key = k.toString(); exchange.put(key, exchange.getLong(key) + movedBy);
        }
        JSONObject reruns = t.getJSONObject("reruns");
        if (reruns.has("startedRealDay"))
            reruns.put("startedRealDay", reruns.getLong("startedRealDay") + movedBy);
        JSONObject laneReruns = reruns.optJSONObject("lanes");
        if (laneReruns != null) for (String slot : iteratorToList(laneReruns.keys())) {
            JSONObject laneReplay = laneReruns.getJSONObject(slot);
            if (laneReplay.has("endRealDay"))
                laneReplay.put("endRealDay", laneReplay.getLong("endRealDay") + movedBy);
        }
        // Reruns are stepped on the moved timeline, which may move any lane whose end day has now
        // passed.
        rerunAdvance(state);
        // The edited laneState copy is written back over the lane; this is how the move reaches
        // the save.
        timelineOf(originalState).getJSONObject("contentLanes").put(lane, t);
    }

    /** Advances the rerun lanes; past week 50 it picks three weeks per week from a seeded shuffle. */
    void rerunAdvance(JSONObject state) throws IOException, JSONException {
        JSONObject t = timelineOf(state), r = t.getJSONObject("reruns");
        if (!r.has("lanes")) r.put("lanes", new JSONObject()); long day = t.getLong("elapsedRealDays");
        int week = week(state); String pace = t.getString("pace");
        JSONObject rules = schedule.getJSONObject("decisions").getJSONObject("reruns");
        // No reruns run before the first day of week 3.
        if (day < boundary(state, 3, false).getLong("startDay")) return;
        if (week > 50) {
            JSONObject summon = r.optJSONObject("random");
            if (summon == null) { summon = new JSONObject().put("cycle", 0).put("cursor", 0); r.put("random", summon); }
            // Past week 50 one draw is made per week; repeated calls in the same week leave it
            // unchanged.
            if (summon.optInt("week") == week) return;
            int cursor = summon.getInt("cursor"), cycle = summon.getInt("cycle");
            // Each cycle makes 14 draws of three from one shuffle, at cursors 0 to 39; at cursor
            // 42 a new cycle starts with a new shuffle.
            if (cursor >= 42) { cycle++; cursor = 0; }
            List<Long> source = new ArrayList<>(); for (long i = 1; i <= 50; i++) source.add(i);
            // The seed depends only on runKey and cycle, so every draw in a cycle reuses the same
            // permutation and the cursor walks it without repeats.
            Collections.shuffle(source, new Random(t.getString("runKey").hashCode() * 0x9E3779B97F4A7C15L + cycle));
            summon.put("weeks", array(source.subList(cursor, cursor + 3))).put("cycle", cycle)
                    .put("cursor", cursor + 3).put("week", week); return;
        }
        // The rerun start day is fixed on the first call at or after week 3 and anchors both
        // lanes.
        if (!r.has("startedRealDay")) r.put("startedRealDay", day);
        for (String lane : new String[] {"A", "B"}) {
            // Lane B starts a pace-dependent number of days after lane A.
            long offset = lane.equals("A") ? 0 : rules.getJSONObject("laneB_offsetDays").getLong(pace);
            if (day < r.getLong("startedRealDay") + offset) continue;
            JSONObject wheel = r.getJSONObject("lanes").optJSONObject(lane);
            if (wheel == null) { wheel = new JSONObject().put("week", 0); r.getJSONObject("lanes").put(lane, wheel); }
            // A lane keeps its week until its end day. optLong gives a new wheel an end of 0, so
            // it starts at once.
            if (day < wheel.optLong("endRealDay")) continue;
            // Lanes replay past weeks in order and wrap to week 1 on reaching the current week;
            // current week 4 with lane week 3 gives 1.
            int next = wheel.getInt("week") + 1; if (next >= week) next = 1;
            wheel.put("week", next).put("endRealDay", day + rules.getJSONObject("rerunWeekDays").getInt(pace));
        }
    }
    /**
     * Past week 50 this returns the current random draw. Otherwise it returns the week of each
     * lane whose end day is still ahead and which is before the current week, lane A first,
     * without duplicates.
     */
    Set<Long> rerunWeeks(JSONObject state) throws JSONException {
        Set<Long> out = new LinkedHashSet<>(); JSONObject r = timelineOf(state).getJSONObject("reruns");
        if (week(state) > 50) {
            JSONObject summon = r.optJSONObject("random");
            if (summon != null) out.addAll(ids(summon.getJSONArray("weeks")));
            return out;
        }
        JSONObject lanes = r.optJSONObject("lanes"); if (lanes == null) return out;
        for (String lane : new String[] {"A", "B"}) {
            JSONObject wheel = lanes.optJSONObject(lane);
            if (wheel != null && wheel.getLong("endRealDay") > timelineOf(state).getLong("elapsedRealDays")
                    && wheel.getInt("week") < week(state)) out.add(wheel.getLong("week"));
        }
        return out;
    }

    /** Steps the daily rotations and drops exchange windows that have ended. */
    void rotate(JSONObject state) throws JSONException {
        // advance calls this once per elapsed day, so each rotation moves to its next unlocked
        // entry daily.
        JSONObject t = timelineOf(state), rotations = t.getJSONObject("rotations");
        JSONObject source = schedule.getJSONObject("rotations");
        JSONObject exchange = rotations.getJSONObject("exchangeThroughDayExclusive");
        long day = t.getLong("elapsedRealDays");
        for (String kind : new String[] {"dailyPickUp", "dailyFree"}) {
            String field = kind.equals("dailyPickUp") ? "pickIndex" : "freeIndex";
            JSONArray banners = source.getJSONArray(kind); int index = -1, previous = rotations.optInt(field, -1);
            // Steps cyclically from the previous index to the next unlocked entry. With four
            // entries, previous 3 tries 0 first, and so does previous -1. If no entry is unlocked,
            // or the list is empty, the index becomes -1.
            for (int i = 1; i <= banners.length(); i++) {
                index = (previous + i) % banners.length();
                // Only entries whose unlock week has been reached are picked.
                if (banners.getJSONObject(index).getInt("unlockWeek") <= week(state)) break;
                index = -1;
            }
            rotations.put(field, index);
            // The picked entry's exchange banner opens for three days including today, because its
            // through-day is exclusive.
            if (index >= 0) {
                JSONObject choice = banners.getJSONObject(index);
                if (!choice.isNull("exchangeBannerId"))
                    exchange.put(Long.toString(choice.getLong("exchangeBannerId")), 3L + day);
            }
        }
        // Windows whose exclusive through-day has been reached are dropped; an entry added above
        // is still ahead of today.
        List<String> expired = new ArrayList<>();
        for (Object k : iteratorToList(exchange.keys())) {
            String key = k.toString(); if (exchange.getLong(key) <= day) expired.add(key);
        }
        for (String k : expired) exchange.remove(k);
    }

    /**
     * Schedule days assume 14-day weeks: the week part selects this timeline's boundary, and the
     * remainder is scaled to that week's length and rounded. Example: legacy day 20 is week 2 at
     * offset 6; if week 2 starts on day 7 with length 7, the result is 7 + (42 + 7) / 14 = 10.
     */
    long mapDay(JSONObject state, long legacyDay, boolean pending) throws IOException, JSONException {
        int legacyWeek = (int) (legacyDay / 14) + 1; long offset = legacyDay % 14;
        JSONObject e = boundary(state, legacyWeek, pending);
        return e.getLong("startDay") + ((offset * e.getLong("lengthDays")) + 7) / 14;
    }

    /** Copy of the state whose timeline is the given content lane, or the state itself if that lane is absent. */
    static JSONObject laneState(JSONObject state, String lane) throws JSONException {
        JSONObject lanes = timelineOf(state).optJSONObject("contentLanes");
        if (lanes == null || !lanes.has(lane)) return state;
        // Top-level state and forge entries are shared by reference; only settings and the lane
        // timeline are deep copies. Writes to those, or puts into the copied maps, stay out of the
        // original state, while edits inside other nested objects reach it.
        JSONObject scoped = new JSONObject(), forge = new JSONObject();
        JSONObject original = state.getJSONObject("forge");
        for (Object k : iteratorToList(state.keys()))
            scoped.put(k.toString(), state.get(k.toString()));
        for (Object k : iteratorToList(original.keys()))
            forge.put(k.toString(), original.get(k.toString()));
        forge.put("settings", new JSONObject(original.getJSONObject("settings").toString()));
        forge.put("timeline", new JSONObject(lanes.getJSONObject(lane).toString()));
        return scoped.put("forge", forge);
    }

    /**
     * Sorted ids without duplicates; a null array gives an empty set.
     */
    static Set<Long> ids(JSONArray array) throws JSONException {
        Set<Long> out = new TreeSet<>(); if (array == null) return out;
        for (int i = 0; i < array.length(); i++) out.add(array.getLong(i)); return out;
    }
    static JSONArray array(Collection<Long> ids) { JSONArray out = new JSONArray(); for (long id : ids) out.put(id); return out; }
    /**
     * Copies the keys first, so loops can put into or remove from the same object while iterating.
     */
    static <T> List<T> iteratorToList(Iterator<T> iterator) {
        List<T> out = new ArrayList<>(); while (iterator.hasNext()) out.add(iterator.next()); return out;
    }
    /**
     * Half-open: the start day is inside, the end day is not, and a null end means no end.
     */
    static boolean inside(JSONArray window, long day) throws JSONException {
        return day >= window.getLong(0) && (window.isNull(1) || day < window.getLong(1));
    }
}
