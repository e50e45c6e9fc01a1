package net.torbetec.toybox;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the save as one JSON object. Mutating methods build a separate `next` copy, bump
 * `revision`, validate the tables and write to disk, and only then assign it to `state`. A failure
 * before that swap leaves both memory and file on the previous revision.
 */
public final class OfflineState {
    private final File file;
    JSONObject state;
    private JSONObject liveEventCatalog;
    private JSONObject liveEvents;
    private OfflineLiveEvents.Log liveEventLog;
    private JSONObject missionOwners;
    private JSONObject nativeLoginCatalog;
    private long ordinalRefreshAt;
    private boolean preparing;
    private boolean preparationDirty;

    /**
     * Grants at most one login bonus per six-hour-shifted day bucket and applies any due live
     * events. For example, now = 867600 (01:00 on epoch day 10) gives floorDiv(846000, 86400) = 9,
     * so it still counts as day 9.
     */
    public JSONObject login(JSONObject command, long now) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        // Login days start six hours after the epoch day boundary.
        long bucket = Math.floorDiv(now - 21_600L, 86_400L);
        JSONObject forge = state.getJSONObject("forge");
        // Long.MIN_VALUE marks a save that has never recorded a login bucket, so any real bucket
        // compares greater.
        long highWaterMark = forge.optLong("loginHighWaterBucket", Long.MIN_VALUE);
        long resetSuppressedThrough = forge.getJSONObject("integrity")
                .optLong("resetSuppressedThroughBucket", Long.MIN_VALUE);
        // Guarded so that MIN_VALUE - 1 is never computed, which would wrap to Long.MAX_VALUE and
        // suppress every reset.
        if (highWaterMark != Long.MIN_VALUE) {
            resetSuppressedThrough = Math.max(resetSuppressedThrough, highWaterMark - 1);
        }
        boolean rewardDue = bucket > highWaterMark;
        boolean eventsDue = liveEvents != null && OfflineLiveEvents.due(
                forge, liveEvents, now, resetSuppressedThrough);
        // Nothing is due, so state is neither copied nor written and only the code 0 reply is
        // returned.
        if (!rewardDue && !eventsDue) {
            publishEvents(now);
            return new JSONObject().put("code", 0);
        }
        JSONObject next = copyObject(state);
        JSONObject nextForge = next.getJSONObject("forge");
        JSONObject configuredLogin = command.getJSONObject("login");
        long loginId = configuredLogin.getLong("id");
        JSONObject tables = next.getJSONObject("tables");
        JSONArray bonuses = tables.getJSONArray("loginBonus");
        JSONObject bonus = null;
        // There is no break, so if a login id appears more than once, the last matching row is
        // used.
        for (int i = 0; i < bonuses.length(); i++) {
            if (bonuses.getJSONObject(i).getLong("loginBonusId") == loginId) {
                bonus = bonuses.getJSONObject(i);
            }
        }
        // A bonus already received in this bucket or a later one blocks a second grant, even when
        // the high-water mark is behind.
        if (bonus != null && Math.floorDiv(bonus.getLong("receivedAt") - 21_600L, 86_400L) >= bucket) {
            rewardDue = false;
        }
        // This reply differs from the first early return: it carries a full pull() even though
        // nothing was saved.
        if (!rewardDue && !eventsDue) {
            publishEvents(now);
            return pull();
        }
        if (rewardDue) {
            // The new row takes its userId from the first `info` row and is appended to the copied
            // table in `next`.
            if (bonus == null) {
                bonus = new JSONObject()
                        .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId"))
                        .put("loginBonusId", loginId)
                        .put("laps", 0)
                        .put("dayCount", 0)
                        .put("loginBonusLotteryRewardId", 0);
                bonuses.put(bonus);
            }
            int actualDay = bonus.getInt("dayCount") + 1;
            JSONObject days = configuredLogin.getJSONObject("days");
            // The days object must hold keys "1".."n". Past the last day the cycle restarts; for
            // example, dayCount 7 with 7 days gives day 1 and one more lap.
            if (actualDay > days.length()) {
                bonus.put("laps", bonus.getInt("laps") + 1);
                actualDay = 1;
            }
            long groupId = days.getLong(Integer.toString(actualDay));
            // The source key combines the login id and bucket, so grants from different days never
            // share a key.
            OfflineRewards.grant(next, "login:" + loginId + ":" + bucket, "login", loginId,
                    command.getJSONObject("groups").getJSONArray(Long.toString(groupId)), command);
            OfflineForge.loginPoints(next, command, now);
            bonus.put("dayCount", actualDay).put("receivedAt", now).put("readState", 0);
            nextForge.put("loginHighWaterBucket", bucket);
            JSONObject missions = daily(next, now);
            // Only the daily mission record for the current bucket is marked. A stale record from
            // an earlier bucket is left alone.
            if (missions.getLong("bucket") == bucket) {
                missions.put("loginClaimed", true);
            }
        }
        if (eventsDue) {
            OfflineLiveEvents.login(nextForge, liveEvents, now, resetSuppressedThrough,
                    new OfflineLiveEventCatalog(command, liveEventCatalog),
                    (sourceKey, kind, rewards) -> OfflineRewards.grant(
                            next, sourceKey, kind, 0, rewards, command), liveEventLog);
        }
        // Order matters: validation and the disk write must both succeed before `state` points at
        // the new object.
        next.put("revision", revision() + 1);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
        publishEvents(now);
        return pull();
    }

    public JSONObject lowerSkillSlots(JSONObject request, JSONObject pcPack) throws IOException,
            JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before changing skill slots");
        }
        JSONObject next = copyBranches(new String[] {"pc"}, new String[] {"manualSkillSlots"});
        boolean changed = OfflineSkillSlots.lower(next, request, pcPack);
        // An unchanged request writes nothing and keeps the revision.
        if (changed) {
            next.put("revision", revision() + 1);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return new JSONObject().put("restartRequired", changed);
    }

    public JSONObject lowerSkillSlotsLive(JSONObject request, JSONObject pcPack, LiveSkillChange live)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before changing skill slots");
        }
        JSONObject previous = state;
        JSONObject next = copyBranches(new String[] { "pc" },
                new String[] { "manualSkillSlots" });
        if (!OfflineSkillSlots.lower(next, request, pcPack)) {
            return new JSONObject().put("changed", false);
        }
        next.put("revision", revision() + 1L);
        OfflineState.validate(next.getJSONObject("tables"));
        write(next);
        state = next;
        // The new state is saved before the live change is applied. If applying fails, the
        // previous object is written back and restored, and the exception is rethrown.
        try {
            live.apply();
        } catch (Exception exception) {
            write(previous);
            state = previous;
            throw exception;
        }
        return new JSONObject().put("changed", true).put("restartRequired", false);
    }

    public boolean missionAcknowledgementReady(JSONObject callRequest, long seenAt)
            throws JSONException {
        return acknowledgementReady(callRequest, seenAt, false);
    }

    void missionOwners(JSONObject value) {
        missionOwners = value;
    }

    String missionWindow() throws JSONException {
        JSONObject calendar = missionCalendar();
        // A missing calendar, or one without an `archive` flag, is treated as the archive window.
        return calendar == null || calendar.optBoolean("archive", true)
                ? "archive" : calendar.optString("eventIds");
    }

    public String nativeDeadlines(JSONObject request, JSONObject constants) throws IOException,
            JSONException {
        return OfflineDeadlines.nativeLabels(state, constants, request);
    }

    public void nativeLoginCatalog(JSONObject catalog) {
        nativeLoginCatalog = catalog;
    }

    long nextOrdinalRefresh() {
        return ordinalRefreshAt;
    }

    public JSONObject ordinalBattle(String action, JSONObject request, JSONObject callRequest,
            long now) throws IOException, NoSuchAlgorithmException, JSONException {
        return ordinalBattle(action, request, callRequest, new JSONObject(), now);
    }

    public JSONObject ordinalBattle(String action, JSONObject request, JSONObject callRequest,
            JSONObject pcPack, long now) throws IOException, NoSuchAlgorithmException,
            JSONException {
        JSONObject next = copyObject(state);
        // The schedule-adjusted request decides between the ranked and the plain battle path, so
        // it must replace callRequest first.
        callRequest = OfflineOrdinalSchedule.effective(next, callRequest, now);
        boolean natural = OfflineOrdinalRanked.enabled(callRequest);
        boolean changed = natural
                ? OfflineOrdinalRanked.battle(next, action, request, callRequest, pcPack, now)
                : OfflineOrdinal.battle(next, action, request, callRequest, now);
        if (changed) {
            // Vitals are finished only on a clear that actually changed the state.
            if (action.equals("/api/pvp/clear")) {
                OfflineOrdinalVitals.finish(next, request.optJSONObject("_forgeVitals"));
            }
            OfflinePermanentMissions.update(
                    next, pcPack, "observe", 0L, null, now);
            next.put("revision", revision() + 1L);
            OfflineState.validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        JSONObject response = ordinalResponse();
        if (!natural || !action.equals("/api/pvp/clear")) {
            return response;
        }
        // For a ranked clear, the reply also carries full copies of these tables. They are
        // re-parsed from text, so the reply shares no arrays with `state`.
        JSONObject replace = response.getJSONObject("table").getJSONObject("replace");
        JSONObject tables = state.getJSONObject("tables");
        for (String table : new String[] {
                "info", "pc", "item", "equipmentStock", "imaginationStock"
        }) {
            replace.put(table, new JSONArray(tables.getJSONArray(table).toString()));
        }
        return response;
    }

    public String ordinalEndLabel(JSONObject request) throws IOException, JSONException {
        JSONObject schedule = request.optJSONObject("weeklySchedule");
        return schedule == null || !schedule.optBoolean("enabled")
                ? ""
                : OfflineOrdinalSchedule.endLabel(state, schedule);
    }

    public JSONObject ordinalMatching(JSONObject request, JSONObject callRequest, JSONObject pcPack,
            long now) throws IOException, JSONException {
        // Unlike the other battle actions, matching always bumps the revision and writes, even if
        // nothing changed.
        JSONObject next = copyObject(state);
        OfflineOrdinal.matching(next, request, OfflineOrdinalSchedule.effective(next, callRequest, now),
                pcPack, now);
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
        return ordinalResponse();
    }

    public JSONArray ordinalParticipants() throws JSONException {
        return OfflineOrdinalVitals.participants(state);
    }

    public JSONObject passAction(JSONObject request, JSONObject callRequest) throws IOException,
            NoSuchAlgorithmException, JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before claiming or using tickets");
        }
        JSONObject next = copyObject(state);
        JSONObject result;
        if (request.optString("action").equals("refresh")) {
            result = new JSONObject()
                    .put("refreshed", OfflineOpenPasses.refresh(next, request, callRequest))
                    .put("restartRequired", true);
        } else {
            JSONObject policy = OfflinePassRuntime.policy(next, callRequest);
            OfflineSeasonPass.open(next, callRequest, policy);
            result = OfflinePassRuntime.action(next, request, callRequest);
        }
        // Whether to write is decided by comparing the whole copy with the current state, not by a
        // changed flag.
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return result;
    }

    public JSONObject passSelection(JSONObject request) throws IOException, JSONException {
        JSONArray choices = new JSONArray();
        for (JSONObject pass : OfflineHolidayPasses.presentationOrder(state, request)) {
            choices.put(new JSONObject()
                    .put("seasonId", pass.getLong("seasonId"))
                    .put("season", pass.getInt("season")));
        }
        return new JSONObject()
                .put("choices", choices)
                .put("active", OfflinePassRuntime.policy(state, request).getLong("earningSeasonId"));
    }

    public JSONObject passView(JSONObject request) throws IOException, JSONException {
        return OfflinePassRuntime.view(state, request);
    }

    public void playtime(long day, long week, long month, long all, boolean claiming)
            throws IOException, JSONException {
        // This always bumps the revision and writes, even when the counters did not move.
        JSONObject next = copyBranches(new String[0], new String[] {"playtime"});
        OfflinePlaytimeCounter.record(next, day, week, month, all, claiming);
        next.put("revision", revision() + 1L);
        OfflineState.validate(next.getJSONObject("tables"));
        write(next, true);
        state = next;
    }

    /**
     * Runs a preparation as one unit. Writes made inside it are adopted only if preparationDirty
     * is set by the end. Otherwise memory reverts to the state from before it ran. Nesting is
     * rejected.
     */
    public void prepareAtomic(Preparation preparation) throws IOException,
            ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        if (preparing) {
            throw new IOException("Nested preparation");
        }
        JSONObject previous = state;
        preparing = true;
        preparationDirty = false;
        try {
            preparation.run();
            JSONObject mutated = state;
            // State is rolled back before persisting, so a throwing persist leaves the earlier
            // state in place.
            state = previous;
            preparing = false;
            if (preparationDirty) {
                persist(mutated);
                state = mutated;
            }
        } catch (Exception | Error exception) {
            state = previous;
            throw exception;
        } finally {
            preparing = false;
            preparationDirty = false;
        }
    }

    public void prepareBotSkills(JSONObject callRequest) throws IOException, JSONException {
        JSONObject next = copyBranches(new String[] {"profileTracker"}, new String[0]);
        OfflineBotProfiles.detachRefreshBranches(next);
        // Each call is placed left of `||`, so every step runs even after an earlier one has
        // reported a change.
        boolean changed = OfflineBotRetention.apply(next, callRequest);
        changed = OfflineBots.refreshSkills(next, callRequest) || changed;
        changed = OfflineBotProfiles.player(next, callRequest) || changed;
        changed = OfflineBotProfiles.repairCachedProfiles(next) || changed;
        if (!changed) {
            return;
        }
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public JSONObject prepareCalendar(JSONObject request, JSONObject data, JSONObject metadata,
            long now) {
        return prepareCalendar(request, data, metadata, now, null);
    }

    public JSONObject prepareCalendar(JSONObject request, JSONObject data, JSONObject metadata,
            long now, JSONObject viewCache) {
        try {
            JSONObject next = copyBranches(new String[] {
                    "lotteryLockStatus", "eventLockStatus"
            }, new String[] {
                    "timeline", "settings", "calendarAccess", "holidayRankingSelection"
            });
            OfflineCalendar calendar = new OfflineCalendar(request);
            // This is read before advancing, because advancing may move the timeline to schema 2.
            // A missing field reads as 0 and counts as legacy.
            boolean legacyTimeline = next.getJSONObject("forge").getJSONObject("timeline").optInt("timelineSchema") != 2;
            boolean changed = calendar.advance(next, now);
            changed = calendar.advanceLanes(next, now) || changed;
            JSONArray banners = data.getJSONArray("infoBanners");
            JSONArray events = metadata.getJSONArray("events");
            JSONArray tutorialPrices = new JSONArray();
            JSONArray prices = next.getJSONObject("tables").getJSONArray("lotteryPrice");
            // A price is included only if it has a positive drawCount and its id is listed here.
            // The listed value is used, in price-table order.
            JSONObject positiveTutorialPrices = data.optJSONObject("tutorialPrices");
            if (positiveTutorialPrices != null) {
                for (int index = 0; index < prices.length(); index++) {
                    JSONObject price = prices.getJSONObject(index);
                    String priceId = Long.toString(price.optLong("lotteryPriceId"));
                    if (price.optInt("drawCount") > 0
                            && positiveTutorialPrices.has(priceId)) {
                        tutorialPrices.put(positiveTutorialPrices.getLong(priceId));
                    }
                }
            }
            // A TreeSet keeps ids sorted and unique, so the JSON arrays built from it compare
            // stably with the saved ones.
            Set<Long> bots = new TreeSet<>();
            JSONObject botsByBanner = data.getJSONObject("botUnitsByBanner");
            // In archive mode, every banner's units count as released. Otherwise only banners that
            // are still obtainable count.
            JSONArray visible = OfflineCalendar.archive(next) ? banners : calendar.obtainableBanners(next, banners);
            for (int indexVisible = 0; indexVisible < visible.length(); indexVisible++) {
                JSONArray units = botsByBanner.optJSONArray(Long.toString(visible.getLong(indexVisible)));
                if (units != null) bots.addAll(OfflineCalendar.ids(units));
            }
            JSONObject tutorialView = calendar.view(
                    next, banners, events, tutorialPrices);
            JSONObject holidays = data.optJSONObject("holidays");
            changed = OfflineHolidays.project(next, holidays, tutorialView, banners, now) || changed;
            if (viewCache != null) {
                new OfflineWarRuntime(viewCache).project(next, tutorialView);
            }
            if (liveEvents != null) {
                OfflineLiveEventView.project(tutorialView, liveEvents, data, metadata,
                        OfflineLiveEvents.visibilityTime(next.getJSONObject("forge"), now),
                        liveEventLog);
            }
            OfflineDeadlines.exchangeEnds(next, request, tutorialView);
            JSONArray notices = tutorialView.optJSONArray("liveNotices");
            JSONArray visibleNotices = new JSONArray();
            for (int index = 0; notices != null && index < notices.length(); index++) {
                JSONObject notice = notices.getJSONObject(index);
                if (!OfflineLiveEvents.noticeSeen(
                        next.getJSONObject("forge"), notice.getString("key"),
                        notice.getString("run"))) {
                    visibleNotices.put(notice);
                }
            }
            tutorialView.put("liveNotices", visibleNotices);
            // releasedUnitIds is built before owned units are added. Only obtainableUnitIds also
            // includes units already in `pc`.
            bots.addAll(OfflineCalendar.ids(next.getJSONObject("forge")
                    .optJSONArray("holidayReleasedUnitIds")));
            JSONArray released = OfflineCalendar.array(bots);
            if (!sameJson(released, next.getJSONObject("forge")
                    .getJSONObject("timeline").opt("releasedUnitIds"))) {
                next.getJSONObject("forge").getJSONObject("timeline")
                        .put("releasedUnitIds", released);
                changed = true;
            }
            JSONArray ownedUnits = next.getJSONObject("tables").getJSONArray("pc");
            for (int index = 0; index < ownedUnits.length(); index++) {
                bots.add(ownedUnits.getJSONObject(index).getLong("pcId"));
            }
            JSONArray availableUnits = OfflineCalendar.array(bots);
            JSONObject timeline = next.getJSONObject("forge").getJSONObject("timeline");
            if (!sameJson(availableUnits, timeline.opt("obtainableUnitIds"))) {
                timeline.put("obtainableUnitIds", availableUnits);
                changed = true;
            }
            OfflineScouts.projectTickets(next, data, tutorialView);
            OfflineScouts.projectDailyFree(next, request, tutorialView);
            OfflineCreatorScouts.project(next, data, tutorialView, now);
            OfflineCreatorEvents.project(next, metadata, tutorialView, now);
            changed = OfflineCalendarAccess.project(next, tutorialView, banners, events) || changed;
            // With no change, the view is returned without writing, and the backup below is not
            // taken.
            if (!changed) {
                return copyObject(tutorialView);
            }
            // Keep a one-time copy of the save from before the timeline schema upgrade.
            if (legacyTimeline) {
                File legacy = new File(file.getParentFile(), "save-before-calendar-v2.json");
                if (!legacy.exists()) {
                    // The backup copies the file as it is on disk before the upgraded state
                    // replaces it. Because of the exists check, it is only made once.
                    try (FileInputStream source = new FileInputStream(file);
                         FileOutputStream target = new FileOutputStream(legacy)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = source.read(buffer)) != -1; ) {
                            target.write(buffer, 0, read);
                        }
                        // The sync ensures the backup reaches disk before write(next) overwrites
                        // the save.
                        target.getFD().sync();
                    }
                }
            }
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
            return copyObject(tutorialView);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public void prepareCathedral(JSONObject request, long now) {
        try {
            JSONObject next = copyBranches(new String[] {
                    "towerEventStatus", "pcTowerStatus", "eventLockStatus"
            }, new String[] {"cathedralSchedule"});
            if (!OfflineCathedral.advance(next, request, now)) return;
            // This local name hides the field, which is why the save path is taken from this.file.
            File file = new File(this.file.getParentFile(),
                    "save-before-cathedral-schedule-v1.json");
            if (!file.exists()) {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    // Unlike the calendar backup, this one serialises the in-memory state rather
                    // than copying the file.
                    OfflineJsonIO.write(state, output);
                    output.getFD().sync();
                }
            }
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

}
