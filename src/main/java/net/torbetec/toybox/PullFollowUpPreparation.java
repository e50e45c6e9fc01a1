/*
 * Runs the shared preparation, then the follow-up work for a pull, choosing one of three paths.
 * When reuseHome[0] is set, only owned customization gifts may be prepared. A narrow read prepares
 * just the parts named by keys in hash. Otherwise the full ordinal, guild, tutorial, quest,
 * cathedral, tower, scout, ranking, forge and pass preparation runs. reuseHome and
 * calendarRevision are one-element arrays, so their values are read at run time rather than fixed
 * at construction.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class PullFollowUpPreparation implements OfflineState.Preparation {
    private final OfflineState.Preparation commonPreparation;
    private final boolean[] reuseHome;
    private final boolean narrowRead;
    private final JSONObject hash;
    private final OfflineState store;
    private final Context context;
    private final boolean firstPull;
    private final long[] calendarRevision;
    private final long preparationNow;

    PullFollowUpPreparation(
            OfflineState.Preparation commonPreparation,
            boolean[] reuseHome,
            boolean narrowRead,
            JSONObject hash,
            OfflineState store,
            Context context,
            boolean firstPull,
            long[] calendarRevision,
            long preparationNow
    ) {
        this.commonPreparation = commonPreparation;
        this.reuseHome = reuseHome;
        this.narrowRead = narrowRead;
        this.hash = hash;
        this.store = store;
        this.context = context;
        this.firstPull = firstPull;
        this.calendarRevision = calendarRevision;
        this.preparationNow = preparationNow;
    }

    @Override
    public void run() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        commonPreparation.run();
        // A reused home skips everything else. Gifts are prepared only when the read is also
        // narrow and hash has a gift key.
        if (reuseHome[0]) {
            if (narrowRead && hash.has("gift")) {
                store.prepareOwnedCustomizationGifts(OfflineBackend.asset(context, "economy.json"));
            }
            return;
        }
        // A narrow read touches only the sections whose keys appear in hash: pvp refreshes the
        // ordinal and gift prepares the owned customization gifts.
        if (narrowRead) {
            if (hash.has("pvp")) {
                store.prepareOrdinal(OfflineBackend.asset(context, "forge-ordinal.json"), System.currentTimeMillis() / 1000L);
            }
            if (hash.has("gift")) {
                store.prepareOwnedCustomizationGifts(OfflineBackend.asset(context, "economy.json"));
            }
            return;
        }
        // On the full path, firstPull adds the guild, beginner support, bot skills and floor
        // rewards. Later pulls prepare player trackers instead of bot skills.
        store.prepareOrdinal(OfflineBackend.asset(context, "forge-ordinal.json"), System.currentTimeMillis() / 1000L);
        if (firstPull) {
            store.prepareGuild(
                    OfflineBackend.asset(context, "forge-guild.json"),
                    OfflineBackend.asset(context, "ranking-content.json"),
                    System.currentTimeMillis() / 1000L
            );
        }
        store.repairTutorialOwnership();
        if (firstPull) {
            store.repairBeginnerSupport(OfflineBackend.asset(context, "beginner-lessons.json"));
        }
        store.suppressGameplayTutorials(OfflineBackend.asset(context, "slot-content.json"));
        store.prepareSandboxEquipment(OfflineBackend.asset(context, "slot-content.json"));
        JSONObject encounters = OfflineBackend.asset(context, "quest-encounters.json");
        store.prepareEncounter(encounters);
        // repairQuests returns the quest data that both the stage filter and tower clear repairs
        // read, so it must run before them.
        JSONObject quests = OfflineBackend.repairQuests(context, store);
        store.repairStageFilters(quests);
        store.repairTowerClear(quests);
        store.prepareCathedral(OfflineBackend.asset(context, "forge-cathedral.json"), System.currentTimeMillis() / 1000L);
        store.prepareTowerRecovery();
        store.prepareScouts(OfflineBackend.asset(context, "scout-content.json"));
        if (firstPull) {
            store.prepareBotSkills(OfflineBackend.asset(context, "ranking-content.json"));
        } else {
            store.preparePlayerTrackers(OfflineBackend.asset(context, "ranking-content.json"));
        }
        store.prepareForge(OfflineBackend.asset(context, "economy.json"));
        if (firstPull) {
            store.prepareFloorRewards(OfflineBackend.asset(context, "economy.json"), OfflineBackend.asset(context, "ranking-content.json"));
        }
        // calendarRevision[0] holds a store revision recorded before this run. The calendar is
        // recomputed only when the store revision differs from it, using the same preparationNow.
        if (store.revision() != calendarRevision[0]) {
            OfflineBackend.calendar(context, store, preparationNow);
        }
        // Passes are prepared last, after the calendar has been brought up to date.
        store.preparePasses(OfflineBackend.asset(context, "economy.json"), true);
    }
}
