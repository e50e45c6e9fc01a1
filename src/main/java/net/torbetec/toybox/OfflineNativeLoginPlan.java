/*
 * Builds, from a live-event config and the native login master data, a JSON plan of login-bonus
 * sets, day rows, reward groups, release windows, per-user progress rows and unread presentation
 * tokens. build walks each open event run and each of its non-empty login sets. For each set it
 * either reuses a matching source set's IDs or mints new ones through id, which hashes a text
 * identity and rejects any value already taken in the set returned by occupied. Progress rows and
 * tokens are looked up under the year-free recordKey, while minted IDs come from identity, which
 * also includes the run's start year.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineNativeLoginPlan {
    /**
     * Caps on sets, total day rows and reward rows in one plan; exceeding any of them aborts the
     * whole build with IOException instead of truncating.
     */
    public static final int MAX_SETS = 256, MAX_DAYS = 4096, MAX_REWARDS = 32768;
    /**
     * Minted master IDs fall in [MIN_ID, MIN_ID + RANGE), that is from 400900000000000 up to, but
     * not including, 401000000000000.
     */
    public static final long MIN_ID = 400900000000000L, RANGE = 100000000000L;
    /**
     * Caches each nativeLogin object's allIds as a Set, so repeated builds over the same master
     * data parse that list once; the weak keys let an entry go once the object is no longer
     * referenced.
     */
    private static final Map ORIGINAL_IDS = new WeakHashMap();

    private OfflineNativeLoginPlan() {
    }

    public static JSONObject build(JSONObject state, JSONObject config, JSONObject nativeLogin,
        OfflineLiveEvents.Catalog rewards, long userId, long now) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject plan = new JSONObject().put("schema", 1).put("loginBackground",
            config == null ? "201910_top_loginbonus" : config.optString("loginBackground", "201910_top_loginbonus"));
        JSONArray sets = new JSONArray();
        JSONArray days = new JSONArray();
        JSONArray groups = new JSONArray();
        JSONArray releases = new JSONArray();
        JSONArray rows = new JSONArray();
        JSONObject tokens = new JSONObject();
        plan.put("sets", sets).put("days", days).put("groups", groups).put("releases", releases)
            .put("users", rows).put("tokens", tokens);
        // With no config the plan still has schema, background and all six collections, just
        // empty.
        if (config == null) return plan;
        JSONObject sourceSets = nativeLogin.getJSONObject("sets"), sourceDays = nativeLogin.getJSONObject("days");
        // ids collects every ID minted in this build and refuses IDs listed in the master allIds;
        // consumed records set IDs already used, so one source set can back at most one projected
        // set.
        Set ids = occupied(nativeLogin), consumed = new HashSet();
        // presented holds committed per-set progress keyed by recordKey.
        JSONObject liveEvents = state.optJSONObject("liveEvents"), presented = liveEvents == null ? null : liveEvents.optJSONObject("sets");
        long visibilityTime = OfflineLiveEvents.visibilityTime(state, now);
        JSONArray events = config.getJSONArray("events");
        for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
            JSONObject event = events.getJSONObject(eventIndex);
            OfflineLiveEvents.Run run = OfflineLiveEvents.run(event, visibilityTime);
            // Events with no run at the visibility time, or whose run is not open then, contribute
            // nothing.
            if (run == null || !run.open(visibilityTime)) continue;
            JSONArray eventSets = event.optJSONArray("loginSets");
            for (int setIndex = 0; eventSets != null && setIndex < eventSets.length(); setIndex++) {
                JSONObject eventSet = eventSets.getJSONObject(setIndex), sourceSet;
                JSONArray eventDays = eventSet.getJSONArray("days"), sourceDayIds;
                if (eventDays.length() == 0) continue;
                // Checked before any of the set's rows are added; e.g. with 4090 days already
                // planned, a 7-day set throws even though 6 more days would fit.
                if (sets.length() >= MAX_SETS || days.length() + eventDays.length() > MAX_DAYS) throw new IOException("Native login projection exceeds limit");
                // identity feeds ID hashing and includes the run start year; stable omits the year
                // and keys the committed progress and the token.
                String identity = identity(event, run, eventSet), stable = recordKey(event, run, eventSet);
                long oldId = eventSet.optLong("sourceLoginSetId");
                sourceSet = sourceSets.optJSONObject(Long.toString(oldId));
                sourceDayIds = sourceSet == null ? null : sourceSet.getJSONArray("days");
                // A source set is reused only with a nonzero type, when not already consumed, with
                // an unchanged logo (a missing event logo counts as unchanged) and with the same
                // number of days; the loop below narrows this further.
                boolean reuse = sourceSet != null && sourceSet.optInt("type") != 0 && !consumed.contains(oldId)
                    && eventSet.optString("logo", sourceSet.optString("logo")).equals(sourceSet.optString("logo"))
                    && sourceDayIds != null && sourceDayIds.length() == eventDays.length();
                for (int dayIndex = 0; dayIndex < eventDays.length(); dayIndex++) {
                    JSONObject day = eventDays.getJSONObject(dayIndex), source = sourceDays.optJSONObject(Long.toString(day.optLong("sourceDayRowId")));
                    // A day without inline rewards must point at a source day row that belongs to
                    // sourceLoginSetId and carries the same reward group; otherwise the build
                    // fails.
                    if (!day.has("rewards") && (source == null || source.getLong("set") != oldId || source.getLong("group") != day.getLong("rewardGroupId")))
                        throw new IOException("Native login source day/group mismatch");
                    // Reuse also needs every day to lack inline rewards, to reference the source
                    // set's day IDs in the same order, and to have both its own day and the source
                    // day equal to its position + 1.
                    reuse &= !day.has("rewards") && sourceDayIds != null && dayIndex < sourceDayIds.length() && sourceDayIds.getLong(dayIndex) == day.optLong("sourceDayRowId")
                        && source != null && source.getInt("day") == dayIndex + 1 && day.getInt("day") == dayIndex + 1;
                }
                // A reused set keeps its source ID, which is not added to ids; a new set gets a
                // hashed ID that must not clash with allIds or with anything minted earlier.
                long setId = reuse ? oldId : id("set", identity, ids);
                consumed.add(setId);
                String release = "release.forge.live." + Long.toString(setId);
                String logo = eventSet.optString("logo", sourceSet == null ? "" : sourceSet.optString("logo"));
                if (!logo.isEmpty() && !logo.matches("[A-Za-z0-9_-]{1,100}")) throw new IOException("Invalid native login logo");
                // A missing source or type 0 becomes type 1; template records the source set ID
                // even when it is not reused, and order is the set's position in the plan.
                JSONObject set = new JSONObject().put("id", setId).put("source", reuse ? oldId : 0L).put("template", oldId)
                    .put("logo", logo).put("release", release).put("type", sourceSet == null || sourceSet.optInt("type") == 0 ? 1 : sourceSet.optInt("type", 1))
                    .put("order", sets.length());
                set.put("background", eventSet.optString("background", plan.getString("loginBackground")));
                // Maps a second hashed ID into [1800000000, 2000000000): its offset from MIN_ID,
                // always below RANGE, is reduced modulo 200000000; e.g. a hashed ID of MIN_ID +
                // 250000000 gives 1850000000. Both the hashed ID and the derived release ID are
                // reserved in ids.
                long releaseId = 1800000000L + (id("release", identity, ids) - MIN_ID) % 200000000L;
                if (!ids.add(releaseId)) throw new IOException("Native login release ID collision");
                releases.put(new JSONObject().put("id", releaseId).put("key", release).put("start", run.start).put("end", run.end));
                sets.put(set);
                for (int dayIndex = 0; dayIndex < eventDays.length(); dayIndex++) {
                    JSONObject eventDay = eventDays.getJSONObject(dayIndex), source = sourceDays.optJSONObject(Long.toString(eventDay.optLong("sourceDayRowId")));
                    // Rewards are converted for every day, but only days with inline rewards emit
                    // group rows below; conversion notes are discarded.
                    JSONArray converted = OfflineLiveEvents.rewards(eventDay, rewards, new OfflineLiveEvents.Log() {
                        public void note(String message) {
                        }
                    });
                    long dayId = reuse ? eventDay.getLong("sourceDayRowId") : id("day", identity + ":" + dayIndex, ids);
                    // A day with inline rewards gets its own hashed reward group; otherwise it
                    // keeps the source group that the check above verified.
                    long group = eventDay.has("rewards") ? id("group", identity + ":" + dayIndex, ids) : eventDay.getLong("rewardGroupId");
                    // Novel text is inherited from the source day only when the set does not skip
                    // it and the day uses source rewards; debug novels are blanked.
                    String novel = eventSet.optBoolean("skipNovel") || eventDay.has("rewards") || source == null ? "" : source.optString("novel");
                    if (novel.startsWith("novel.login_bonus.debug")) novel = "";
                    // day is the 1-based position, while claimDay is the config's own day number,
                    // which may differ for new sets.
                    days.put(new JSONObject().put("id", dayId).put("set", setId).put("day", dayIndex + 1)
                        .put("claimDay", eventDay.getInt("day")).put("group", group).put("source", reuse ? eventDay.getLong("sourceDayRowId") : 0L)
                        .put("novel", novel).put("character", source == null ? 0 : source.optInt("character"))
                        .put("background", source == null ? 0 : source.optInt("background")).put("release", release));
                    if (!eventDay.has("rewards")) continue;
                    for (int rewardIndex = 0; rewardIndex < converted.length(); rewardIndex++) {
                        if (groups.length() >= MAX_REWARDS) throw new IOException("Native login rewards exceed limit");
                        // Each converted reward is copied through a string round trip before rowId
                        // and group are added.
                        groups.put(copy(converted.getJSONObject(rewardIndex)).put("rowId", id("reward", identity + ":" + dayIndex + ":" + rewardIndex, ids)).put("group", group));
                    }
                }
                JSONObject shown = presented == null ? null : presented.optJSONObject(stable), presentation = shown == null ? null : shown.optJSONObject("presentation");
                int count = shown == null ? 0 : shown.optInt("count");
                // count is how many days were committed and indexes eventDays below, so values
                // past the set's length are rejected, e.g. count 8 on a 7-day set.
                if (count < 0 || count > eventDays.length()) throw new IOException("Invalid committed login count");
                // Unread only when the latest committed day has a presentation not yet shown that
                // names that day's claim number; receivedAt reads claims under the same number,
                // and 0 if absent.
                boolean unread = count > 0 && presentation != null && !presentation.optBoolean("shown")
                    && presentation.optInt("day") == eventDays.getJSONObject(count - 1).getInt("day");
                JSONObject shownClaims = shown == null ? null : shown.optJSONObject("claims");
                long receivedAt = count > 0 && shownClaims != null
                    ? shownClaims.optLong(Integer.toString(eventDays.getJSONObject(count - 1).getInt("day")))
                    : 0L;
                rows.put(new JSONObject().put("userId", userId).put("loginBonusId", setId).put("laps", 0)
                    .put("dayCount", count).put("loginBonusLotteryRewardId", 0).put("receivedAt", receivedAt)
                    .put("readState", unread ? 0 : 1));
                // The token is the stable key plus the presented day, registered under the set ID.
                if (unread) tokens.put(Long.toString(setId), stable + ":" + presentation.getInt("day"));
            }
        }
        return plan;
    }

    private static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    /**
     * Reads the first 7 SHA-256 bytes big-endian into a 56-bit non-negative value, so the modulo
     * cannot go negative; e.g. if that value modulo RANGE is 42, the ID is 400900000000042. A
     * repeat of any ID in used throws, so the same type and source cannot be minted twice in one
     * build.
     */
    private static long id(String type, String source, Set used) throws IOException, NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
            ("forge.native.login.v1\n" + type + "\n" + source).getBytes("UTF-8"));
        long value = 0;
        for (int index = 0; index < 7; index++) value = (value << 8) | (hash[index] & 0xff);
        long id = MIN_ID + (value % RANGE);
        if (!used.add(id)) throw new IOException("Native login master ID collision");
        return id;
    }

    static String identity(JSONObject event, OfflineLiveEvents.Run run, JSONObject set) throws JSONException
    {
        return new JSONArray().put(event.getString("key")).put(run.key).put(OfflineLiveEvents.year(run.start))
            .put(set.getString("key")).toString();
    }

    /**
     * Returns a fresh per-build set whose add fails for master IDs as well as for duplicates;
     * contains does not report master IDs.
     */
    private static synchronized Set occupied(JSONObject nativeLogin) throws JSONException {
        Set original = (Set)ORIGINAL_IDS.get(nativeLogin);
        if (original == null) {
            original = new HashSet();
            JSONArray ids = nativeLogin.getJSONArray("allIds");
            for (int index = 0; index < ids.length(); index++) original.add(ids.getLong(index));
            ORIGINAL_IDS.put(nativeLogin, original);
        }
        final Set originalIds = original;
        return new HashSet() {
            public boolean add(Long id) {
                return !originalIds.contains(id) && super.add(id);
            }
            // Calls through the raw Set type land here and are routed to the Long check; a
            // non-Long element throws ClassCastException.
            public boolean add(Object o) { return add((Long)o); }
        };
    }

    private static String recordKey(JSONObject event, OfflineLiveEvents.Run run, JSONObject set) throws JSONException
    {
        return new JSONArray().put(event.getString("key")).put(run.key).put(set.getString("key")).toString();
    }
}
