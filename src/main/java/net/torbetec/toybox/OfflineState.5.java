package net.torbetec.toybox;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the save as one JSON object and changes it copy-on-write. Each prepare step edits a copy,
 * raises "revision" by one, checks the tables where it does, writes the copy, and only then
 * replaces state. If any step throws, the old in-memory state stays in place.
 */
public final class OfflineState {
    private static final String RANKING_PAYOUTS_ENABLED = "rankingPayoutsEnabled";
    private static final String RANKING_PAYOUT_DAY = "rankingPayoutObservedBucket";
    private static final String RANKING_PAYOUT_TIMELINE_DAY = "rankingPayoutTimelineDay";
    /**
     * Daily buckets roll over six hours after each midnight of epoch time.
     */
    private static final long DAILY_PACK_RESET_SHIFT_SECONDS = 6L * 3600L;
    private static final long DAILY_PACK_SECONDS_PER_DAY = 24L * 3600L;

    private final File file;
    JSONObject state;
    private long ordinalRefreshAt;

    public void prepareDailyPacks(JSONObject request, long unixSeconds) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject forge = state.getJSONObject("forge");
        JSONObject current = forge.optJSONObject("dailyPacks");
        // floorDiv keeps bucket edges right before the epoch. For example, unixSeconds 97200
        // (03:00 on day 1) gives (97200 - 21600) / 86400 = 0, so it still counts as day 0.
        long day = Math.floorDiv(unixSeconds - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
        // Skips only when the repair marker is set, packs already exist for this or a later day,
        // and ownership has not changed. Otherwise packs are prepared again, even on the same day.
        if (forge.optInt("valuePackCubeRepairVersion") >= 1
                && current != null && day <= current.getLong("day")
                && !OfflineDailyPacks.newOwnership(state, request)) return;
        // The shop refresh is queued from the old state onto the new copy, before the revision is
        // raised.
        JSONObject next = copyObject(state);
        if (!OfflineDailyPacks.prepare(next, request, unixSeconds)) return;
        queueShopRefresh(state, next);
        next.put("revision", revision() + 1L);
        write(next);
        state = next;
    }

    public void prepareEncounter(JSONObject encounter) {
        try {
            // No encounter change is made while a quest definition is active. It is also skipped
            // once the stored encounterVersion has reached the offered version.
            if (state.has("activeQuestDefinition")) return;
            if (state.optInt("encounterVersion") >= encounter.getInt("version")) return;
            JSONArray profile = state.getJSONObject("tables").getJSONArray("questStatus");
            // Only the first questStatus row is compared. The player's quest and level must both
            // match the encounter.
            if (profile.getJSONObject(0).getLong("questId") != encounter.getLong("questId")
                    || profile.getJSONObject(0).getInt("level") != encounter.getInt("level")) return;
            JSONObject next = copyObject(state);
            JSONArray stages = next.getJSONObject("tables").getJSONArray("stageStatus");
            for (int i = 0; i < stages.length(); i++) {
                JSONObject stage = stages.getJSONObject(i);
                if (stage.getLong("stageId") != encounter.getLong("stageId")) continue;
                // Cleared stages and stages that already have boss encounters are left alone.
                if (stage.getBoolean("clear")
                        || stage.getJSONArray("bossEncountStatus").length() != 0) continue;
                // The backup is written once, from the state before the first encounter change. It
                // is synced to disk before the change is saved. Later runs never overwrite it.
                File backup = new File(file.getParentFile(), "save-before-encounters-v1.json");
                if (!backup.exists()) {
                    try (FileOutputStream output = new FileOutputStream(backup)) {
                        OfflineJsonIO.write(state, output);
                        output.getFD().sync();
                    }
                }
                stage.put("bossEncountStatus", encounter.getJSONArray("bossEncountStatus"));
                next.put("encounterVersion", encounter.getInt("version"))
                        .put("revision", revision() + 1L);
                validate(next.getJSONObject("tables"));
                write(next);
                state = next;
                // At most one stage is changed per call. If no stage matches, nothing is written.
                return;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public void prepareEventRows(JSONObject account, JSONObject cathedralSchedule,
            long unixSeconds) throws IOException, JSONException {
        JSONObject next = copyBranches(
                new String[]{"eventProgress", "mission", "eventLockStatus",
                        "towerEventStatus", "pcTowerStatus"},
                new String[]{"cathedralSchedule"});
        JSONObject tables = next.getJSONObject("tables");
        Object userId = tables.getJSONArray("info").getJSONObject(0).get("userId");
        boolean changed = false;
        String[] names = {"events", "missions", "visibility"};
        for (String name : names) {
            boolean missions = "missions".equals(name);
            boolean visibility = "visibility".equals(name);
            String idField = missions ? "missionId" : "eventId";
            JSONArray rows = tables.getJSONArray(missions ? "mission" : visibility
                    ? "eventLockStatus" : "eventProgress");
            // The visibility pass reads the same "events" ids as the events pass.
            JSONArray ids = account.getJSONArray(visibility ? "events" : name);
            Set<Long> persisted = new HashSet<>();
            Set<Long> openIds = visibility ? OfflineCalendar.ids(ids) : Collections.emptySet();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                long id = row.getLong(idField);
                // persisted holds the ids that already have rows. In the loop below, add()
                // returning false skips both ids that already have rows and ids repeated in the
                // account list.
                persisted.add(id);
                // A lock flag is cleared only for events that OfflineCalendar lists as open.
                if (visibility && row.optInt("flagValue") != 0 && openIds.contains(id)) {
                    row.put("flagValue", 0);
                    changed = true;
                }
            }
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.getLong(i);
                if (!persisted.add(id)) continue;
                JSONObject row = new JSONObject().put("userId", userId)
                        .put(idField, id).put("readState", 0);
                if (missions) {
                    row.put("progress", 0).put("state", 2).put("completedAt", 0)
                            .put("isNotifiable", false).put("progressUpdatedAt", 0);
                } else if (visibility) {
                    // Visibility rows carry flagValue and no readState.
                    row.remove("readState");
                    row.put("flagValue", 0);
                } else {
                    row.put("playCount", 0).put("lastPlayedAt", 0);
                }
                rows.put(row);
                changed = true;
            }
        }
        // The cathedral call is placed before "|| changed" so it always runs.
        if (cathedralSchedule != null) changed = OfflineCathedral.advance(
                next, cathedralSchedule, unixSeconds) || changed;
        // The comparison happens before revision is raised, so a step that set changed without
        // altering the content does not write.
        if (changed && !sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(tables);
            write(next);
            state = next;
        }
    }

    public JSONObject prepareEvents(JSONObject account)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        // A null schedule and time 0 skip the cathedral step.
        return prepareEvents(account, null, 0);
    }

    public JSONObject prepareEvents(JSONObject account, JSONObject cathedralSchedule,
            long unixSeconds) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        prepareEventRows(account, cathedralSchedule, unixSeconds);
        return pull();
    }

    public void prepareExplorationKeys(JSONObject checkPresent)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (slotChangeReadOnly()
                || !OfflineExplorationKeys.due(state)) return;
        JSONObject next = copyBranches(new String[]{"gift"},
                new String[]{"claims", "rewardDeliveries", "audit", "pendingRewards"});
        if (!OfflineExplorationKeys.deliver(next, checkPresent)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareFloorRewards(JSONObject account, JSONObject checkPresent)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!OfflineFloorRewards.pending(state, checkPresent)) return;
        JSONObject next = copyObject(state);
        if (!OfflineFloorRewards.reconcile(next, account, checkPresent)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareForge(JSONObject request)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // This is read before recoverDuplicateRewards runs, so it reflects the state from before
        // that step.
        boolean apologyPending = developerApologyPending(state, request);
        recoverDuplicateRewards(request);
        JSONObject next = copyBranches(
                new String[]{"info", "item", "pc", "equipmentStock",
                        "imaginationStock", "profileTracker", "mission",
                        "systemFlag", "tutorial"},
                new String[]{"claims", "pendingRewards", "giftsIssued",
                        "recurringMissions", "duplicateCreditsV1"});
        JSONObject forge = next.getJSONObject("forge");
        // Owned customization gifts are taken from the uncopied state.
        if (!(next instanceof OfflineClaimLedger)) {
            // Without a claim ledger, the wallet, gifts and deliveries are copied
            // so the owned customization gifts can be settled on the copy.
            JSONArray owned = OfflineEconomy.ownedCustomizationGifts(state, request);
            for (String name : new String[]{"offlineWallet",
                    "offlineClaimedGifts", "offlineDuplicateCharacters"}) {
                if (state.has(name)) next.put(name, copyJson(state.get(name)));
            }
            JSONArray sourceGifts = state.getJSONObject("tables").getJSONArray("gift");
            JSONArray copiedGifts = new JSONArray();
            // The gift array and the delivery map below become new containers that hold the same
            // entries. Entries can then be added or removed without touching state. Only the owned
            // gifts, which get settled, are replaced by their own copies.
            for (int i = 0; i < sourceGifts.length(); i++) copiedGifts.put(sourceGifts.get(i));
            next.getJSONObject("tables").put("gift", copiedGifts);
            JSONObject sourceDeliveries = state.getJSONObject("forge")
                    .getJSONObject("rewardDeliveries");
            JSONObject copiedDeliveries = new JSONObject();
            Iterator<String> ids = sourceDeliveries.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                copiedDeliveries.put(id, sourceDeliveries.get(id));
            }
            forge.put("rewardDeliveries", copiedDeliveries);
            Set<Long> ownedIds = new HashSet<>();
            for (int i = 0; i < owned.length(); i++) ownedIds.add(owned.getLong(i));
            JSONArray gifts = next.getJSONObject("tables").getJSONArray("gift");
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject gift = gifts.getJSONObject(i);
                if (ownedIds.contains(gift.getLong("id"))) {
                    gifts.put(i, copyObject(gift));
                }
            }
        }
        // Each step is placed before "|| changed" so that every step runs, even after an earlier
        // one reported a change.
        boolean changed = issueForgeGift(next,
                request.getLong("devGiftId"), request.getLong("devGiftReason"),
                30L * 100L, "forge.devgift.v1", false);
        if (apologyPending) changed = issueDeveloperApology(next, request) || changed;
        changed = OfflineEconomy.repairCustomTrackers(next, request) || changed;
        changed = OfflineEconomy.settleOwnedCustomizationGifts(next, request) || changed;
        changed = OfflineScouts.testGrant(next, request) || changed;
        changed = OfflineProgression.prepare(next, request) || changed;
        changed = OfflineProgression.preregistration(next, request) || changed;
        changed = OfflineProgression.enableLevelUpper(next) || changed;
        changed = OfflineQuestRewards.recoverStoryScenes(next, request) || changed;
        JSONArray tutorials = next.getJSONObject("tables").getJSONArray("tutorial");
        // This tutorial row is added only once, and the review prompt is suppressed at the same
        // moment. Repeated calls therefore change nothing.
        if (OfflineEconomy.find(tutorials, "tutorialId", 100_000_026L) == null) {
            tutorials.put(new JSONObject()
                    .put("userId", next.getJSONObject("tables").getJSONArray("info")
                            .getJSONObject(0).getLong("userId"))
                    .put("tutorialId", 100_000_026L));
            forge.put("reviewPromptSuppressed", true);
            changed = true;
        }
        // These two steps use the wall clock rather than a time passed in by the caller.
        changed = OfflineMissions.update(next, request, "observe", 0, null,
                System.currentTimeMillis() / 1000L) || changed;
        changed = OfflineForge.loginPoints(next, request,
                System.currentTimeMillis() / 1000L) || changed;
        // The test gift is issued only while its run key matches the timeline's current run key.
        if (request.optBoolean("testGiftEnabled")
                && request.optString("testGiftRunKey").equals(
                        forge.getJSONObject("timeline").getString("runKey"))) {
            changed = issueForgeGift(next, 9_000_000_000_006L,
                    9_000_000_000_005L, 10L * 3_000L, "forge.testgift.0.0.4", true)
                    || changed;
        }
        if (!changed) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareGuild(JSONObject guildFiles, JSONObject backgroundFiles,
            long unixSeconds) throws IOException, JSONException {
        // With bot identity version 2, only the guild branches are copied. Otherwise the whole
        // state is copied.
        JSONObject next = state.getJSONObject("forge").optInt("botIdentityVersion") == 2
                ? copyBranches(
                new String[]{"guildNotification", "guildMemberInvite", "tutorial"},
                new String[]{"localGuilds", "guildMembership", "guildChats",
                        "botProfiles"})
                : copyObject(state);
        OfflineGuilds.prepareTop(next, guildFiles, backgroundFiles, unixSeconds);
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
    }

    /**
     * Delivers due live gifts and saves them only once the native login plan
     * for the delivered state has been prepared.
     */
    public void prepareLiveGifts(JSONObject liveGifts, JSONObject eventDefinitions,
            JSONObject eventIds, long unixSeconds) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        if (slotChangeReadOnly()) return;
        if (!OfflineLiveGifts.due(state, liveGifts, unixSeconds)) return;
        JSONObject next = copyObject(state);
        if (!OfflineLiveGifts.deliver(next, liveGifts, eventDefinitions,
                new OfflineLiveEventCatalog(eventDefinitions, eventIds), unixSeconds,
                OfflineEventsRuntime.log())) return;
        JSONObject plan = nativeLoginPlan(next);
        // Without a plan, or if the native step fails, the delivered gifts are dropped and nothing
        // is saved.
        if (plan == null || !OfflineNativeLoginRuntime.prepare(
                file.getCanonicalPath(), plan, OfflineEventsRuntime.log())) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareMissions(JSONObject account, long unixSeconds) throws JSONException {
        JSONObject next = copyBranches(new String[]{"mission", "systemFlag"},
                new String[]{"recurringMissions"});
        boolean changed = OfflineMissions.update(next, account, "observe", 0,
                null, unixSeconds);
        if (account.has("progressionPolicy")) {
            changed = OfflineProgression.storyProgress(next,
                    account.getJSONObject("progressionPolicy")) || changed;
        }
        if (!changed) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareOrdinal(JSONObject request, long unixSeconds) throws IOException, JSONException {
        JSONObject next = copyBranches(new String[]{"pvp", "pvpStatus", "pvpNpcParty"},
                new String[]{"ordinalSchedule", "ordinalRanked"});
        JSONObject schedule = OfflineOrdinalSchedule.effective(next, request, unixSeconds);
        boolean changed = OfflineOrdinal.prepare(next, schedule, unixSeconds);
        // The refresh time is updated on every call, even when nothing is written.
        ordinalRefreshAt = OfflineOrdinalRanked.nextRefresh(next, schedule, unixSeconds);
        if (changed || !sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
    }

    public void prepareOwnedCustomizationGifts(JSONObject request) throws IOException, NoSuchAlgorithmException,
            JSONException {
        if (OfflineEconomy.ownedCustomizationGifts(state, request).length() == 0) return;
        JSONObject next = copyObject(state);
        if (!OfflineEconomy.settleOwnedCustomizationGifts(next, request)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void preparePasses(JSONObject request, boolean openBundles)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject next = copyBranches(new String[]{"item", "seasonReward", "season", "premiumPass",
                "lotteryInfo", "lotteryLockStatus"},
                new String[]{"seasonInstances", "nativeSeasonFlags", "imaginationExchangeLocks"});
        // The pass policy is worked out again before each step, because each step can change next.
        OfflineHolidayPasses.prepare(next, request, OfflinePassRuntime.policy(next, request));
        if (openBundles && OfflineSeasonPass.bundlePending(next, request,
                OfflinePassRuntime.policy(next, request))) {
            // Bundles are opened on a full copy of the prepared state.
            next = copyObject(next);
            OfflineSeasonPass.open(next, request, OfflinePassRuntime.policy(next, request));
        }
        OfflineSeasonPass.prepare(next, request);
        OfflineImaginationExchange.prepare(next, request);
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
    }

    public void preparePlayerTrackers(JSONObject account) throws JSONException {
        // Only profileTracker is copied. The bot-profile step must keep its changes to that table.
        JSONObject next = copyBranches(new String[]{"profileTracker"}, new String[0]);
        if (!OfflineBotProfiles.player(next, account)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareRankingPayouts(JSONObject files, long unixSeconds)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject forge = state.getJSONObject("forge");
        JSONObject rankings = forge.optJSONObject("rankingBots");
        JSONObject holidayRuns = forge.optJSONObject("holidayRankingRuns");
        // Payouts run only for a bound slot that has ranking bots or holiday runs. An empty
        // rankingBots object still runs when holidayRankingRuns exists.
        if (OfflineSlotPolicy.unbound(state)
                || ((rankings == null || rankings.length() == 0) && holidayRuns == null)) return;
        // The day bucket, the timeline day and the payout setting together
        // tell whether payouts were already prepared.
        long bucket = Math.floorDiv(unixSeconds - DAILY_PACK_RESET_SHIFT_SECONDS,
                DAILY_PACK_SECONDS_PER_DAY);
        long timelineDay = forge.getJSONObject("timeline").optLong("elapsedRealDays");
        // Missing markers default to Long.MIN_VALUE, so they never match a real bucket. Both sides
        // of the enabled setting default to true.
        if (forge.optLong(RANKING_PAYOUT_DAY, Long.MIN_VALUE) == bucket
                && forge.optLong(RANKING_PAYOUT_TIMELINE_DAY, Long.MIN_VALUE) == timelineDay
                && forge.optBoolean(RANKING_PAYOUTS_ENABLED, true)
                == files.optBoolean(RANKING_PAYOUTS_ENABLED, true)) return;
        JSONObject next = copyBranches(new String[0],
                new String[]{"rankingBots", "holidayRankingRuns", "claims",
                        "pendingRewards"});
        JSONArray sourceGifts = state.getJSONObject("tables").getJSONArray("gift");
        JSONArray copiedGifts = new JSONArray();
        // As in prepareForge, the gifts and deliveries get new containers that hold the same
        // entries.
        for (int i = 0; i < sourceGifts.length(); i++) copiedGifts.put(sourceGifts.get(i));
        next.getJSONObject("tables").put("gift", copiedGifts);
        JSONObject sourceDeliveries = state.getJSONObject("forge").getJSONObject("rewardDeliveries");
        JSONObject copiedDeliveries = new JSONObject();
        Iterator<String> ids = sourceDeliveries.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            copiedDeliveries.put(id, sourceDeliveries.get(id));
        }
        next.getJSONObject("forge").put("rewardDeliveries", copiedDeliveries);
        OfflineRankingPayouts.prepare(next, files, unixSeconds);
        // The markers are recorded whatever the payout step did. Because of that, this path always
        // raises the revision and writes.
        next.getJSONObject("forge").put(RANKING_PAYOUT_DAY, bucket)
                .put(RANKING_PAYOUT_TIMELINE_DAY, timelineDay)
                .put(RANKING_PAYOUTS_ENABLED, files.optBoolean(RANKING_PAYOUTS_ENABLED, true));
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareSandboxEquipment(JSONObject checkPresent) throws IOException, JSONException {
        if (!OfflineSlotPolicy.unbound(state)) return;
        boolean jobSkills = OfflineNewSave.sandboxSkillsPending(state, checkPresent);
        // The pc table is copied only when job skills are pending, because only that step needs
        // it.
        JSONObject next = copyBranches(jobSkills ? new String[]{"equipmentStock", "questProgress",
                "systemFlag", "item", "info", "pc"} : new String[]{"equipmentStock", "questProgress",
                "systemFlag", "item", "info"}, new String[0]);
        // Each sandbox step runs, and a change from any one of them is enough to save.
        boolean changed = OfflineNewSave.maximizeSandboxEquipment(next, checkPresent);
        if (jobSkills) changed = OfflineNewSave.maximizeSandboxSkills(next, checkPresent) || changed;
        changed = OfflineNewSave.provisionSandboxRings(next, checkPresent, false) || changed;
        changed = OfflineNewSave.provisionSandboxAbilities(
                next, checkPresent, false) || changed;
        changed = OfflineNewSave.completeSandboxQuests(next, checkPresent) || changed;
        if (!changed) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

}
