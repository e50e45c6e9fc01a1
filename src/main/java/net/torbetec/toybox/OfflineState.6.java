package net.torbetec.toybox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
    private static final String BACKUP_NAME = "save-before-tower-recovery-v1.json";

    private final File file;
    JSONObject state;
    private JSONObject exchangeShops;
    private JSONObject missionOwners;
    private long socialCacheVersion = -1;
    private Object gameplayToken;
    private static final OfflineHomeRefresh.MenuVersions MENU_VERSIONS =
            new OfflineHomeRefresh.MenuVersions();

    /**
     * Merges banner ids from the scout payload into lotteryInfo and saves only if the daily
     * refresh or a new row changed something.
     */
    public void prepareScouts(JSONObject scouts) throws JSONException {
        JSONObject next = copyBranches(new String[]{"lotteryInfo", "lotteryPrice"}, new String[0]);
        JSONObject nextTables = next.getJSONObject("tables");
        JSONArray banners = scouts.getJSONArray(scouts.has("infoBanners") ? "infoBanners" : "banners");
        JSONArray rows = nextTables.getJSONArray("lotteryInfo");
        // The refresh takes the current time in seconds, not milliseconds.
        boolean changed = OfflineScouts.refreshDaily(next, System.currentTimeMillis() / 1000L);
        // Seeded with existing ids, so a banner id already stored, or repeated within the payload,
        // adds only one row.
        Set<Long> known = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) known.add(rows.getJSONObject(i).getLong("lotteryId"));
        for (int i = 0; i < banners.length(); i++) {
            long id = banners.getLong(i);
            if (known.add(id)) {
                rows.put(new JSONObject()
                        .put("userId", nextTables.getJSONArray("info").getJSONObject(0).get("userId"))
                        .put("lotteryId", id).put("readState", 0).put("lastRemindedAt", 0));
                changed = true;
            }
        }
        // Every save follows one order: bump revision, validate, write, then swap state. If
        // validation or the write throws, the in-memory state stays as it was.
        if (changed) {
            next.put("revision", revision() + 1);
            validate(nextTables);
            write(next);
            state = next;
        }
    }

    public void prepareSocial(int slot) throws JSONException {
        JSONObject forge = state.getJSONObject("forge");
        // Nothing to do when the stored code is valid and already bound to this slot.
        if (OfflineSocial.validCode(OfflineSocial.code(state)) && forge.optInt("socialSlot") == slot)
            return;
        JSONObject next = copyBranches(new String[0], new String[]{"social"});
        OfflineSocial.meta(next);
        next.getJSONObject("forge").put("socialSlot", slot);
        next.put("revision", revision() + 1);
        write(next);
        state = next;
    }

    public void prepareSocialFriends(JSONObject scouting, long timestamp)
            throws IOException, JSONException {
        long cacheVersion = OfflineSocialCache.version();
        // Skips all work while the social cache version is the one already applied.
        if (cacheVersion == socialCacheVersion) return;
        JSONObject next = copyBranches(new String[]{"follow", "follower", "guest"},
                new String[0]);
        OfflineSocialProfiles.syncFriends(next, scouting, timestamp);
        // An unchanged result still records the cache version so later calls return early, but
        // nothing is written and revision is not bumped.
        if (sameJson(next, state)) { socialCacheVersion = cacheVersion; return; }
        next.put("revision", revision() + 1);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
        socialCacheVersion = cacheVersion;
    }

    public void prepareTowerRecovery() {
        try {
            JSONObject next = copyBranches(new String[]{"pcTowerStatus"}, new String[0]);
            if (!ensureTowerCharacters(next)) return;
            // Keep a one-time copy of the save as it was before the recovery.
            File backup = new File(file.getParentFile(), BACKUP_NAME);
            // Written only when absent, so repeated recoveries keep the earliest pre-recovery
            // save. The sync puts the backup on disk before the main save is replaced.
            if (!backup.exists()) {
                try (FileOutputStream out = new FileOutputStream(backup)) {
                    OfflineJsonIO.write(state, out);
                    out.getFD().sync();
                }
            }
            next.put("revision", revision() + 1);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    public JSONObject prepareWar(
            JSONObject config, JSONObject finalRanking, long startDate)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject current = state.getJSONObject("forge").optJSONObject("wouSchedule");
        // Reuses the stored schedule when it already reaches the bucket for startDate and the
        // world policy, native and payout flags match. A missing rankingPayoutsEnabled counts as
        // true.
        if (current != null && current.optLong("lastBucket")
                >= OfflineWarSchedule.bucket(startDate)
                && state.getJSONObject("forge").optInt("wouWorldPolicy") == 2
                && state.getJSONObject("forge").optBoolean("wouNativeEnabled")
                && state.getJSONObject("forge").optBoolean("wouPayoutsEnabled")
                == finalRanking.optBoolean("rankingPayoutsEnabled", true)) {
            return current;
        }
        JSONObject next = copyPreparation();
        new OfflineWarRuntime(config).prepare(next, finalRanking, startDate);
        next.getJSONObject("forge").put("wouWorldPolicy", 2)
                .put("wouNativeEnabled", true)
                .put("wouPayoutsEnabled",
                        finalRanking.optBoolean("rankingPayoutsEnabled", true));
        // Revision is bumped and the file written only when preparation actually changed the save.
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return copyObject(state.getJSONObject("forge").getJSONObject("wouCompetition"));
    }

    public void projectAp(JSONObject seed) throws JSONException {
        OfflineAp.project(state, seed);
    }

    void projectMenuTables(JSONObject tables) throws JSONException {
        OfflinePresentGifts.project(tables, state);
        if (tables == null) return;
        JSONArray seed = tables.optJSONArray("mission");
        if (seed != null) tables.put("mission", missionView(seed));
    }

    public JSONObject pull() throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        // Full pull: every table with the weapon exchange, season pass and imagination
        // projections, plus visible pvp rows.
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace",
                nativeLoginTables(OfflineWeaponExchange.project(state, OfflineSeasonPass.project(
                        state, OfflineImaginationExchange.project(state,
                                copyObject(state.getJSONObject("tables")))), exchangeShops)
                        .put("pvp", OfflineOrdinalSchedule.visibleRows(state)))));
    }

    public JSONObject pull(JSONObject request)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return pull(request, false);
    }

    /**
     * Builds a reply in the shape {"code":0,"table":{"replace":{...}}}. With no request, or an
     * empty or missing "hash" object, every stored table is sent; otherwise only the tables named
     * in "hash".
     */
    JSONObject pull(JSONObject request, boolean synchronous)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject hashes = request == null ? null : request.optJSONObject("hash");
        JSONObject tables = state.getJSONObject("tables");
        JSONObject replace = new JSONObject();
        Iterator<String> keys = tables.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (hashes == null || hashes.length() == 0 || hashes.has(name)) {
                replace.put(name, OfflineClaimLedger.inspectValue(tables, name));
            }
        }
        if (replace.has("season")) {
            replace.put("season", copyJson(replace.get("season")));
            OfflineSeasonPass.project(state, replace);
        }
        if (replace.has("imaginationSpecie")) {
            boolean hadInfo = replace.has("info");
            replace.put("imaginationSpecie", copyJson(replace.get("imaginationSpecie")));
            // The projection is given the info table even if the client did not ask for it. It is
            // then removed so the reply still carries only the requested tables.
            if (!hadInfo) replace.put("info", tables.get("info"));
            OfflineImaginationExchange.project(state, replace);
            if (!hadInfo) replace.remove("info");
        }
        if (replace.has("pvp")) replace.put("pvp", OfflineOrdinalSchedule.visibleRows(state));
        OfflineWeaponExchange.project(state, replace, exchangeShops);
        nativeLoginTables(replace);
        // Per-token menu versions are used only for synchronous pulls that carry hashes and a
        // gameplay token.
        if (synchronous && gameplayToken != null && hashes != null && hashes.length() > 0) {
            String scope = tableVersionScope();
            for (String table : OfflineHomeRefresh.MenuVersions.TABLES) {
                JSONArray rows = replace.optJSONArray(table);
                if (rows == null) continue;
                // Only the mission table's version is keyed by mission owners.
                JSONObject owners = table.equals("mission") ? missionOwners : null;
                String known = MENU_VERSIONS.get(gameplayToken, scope, table, owners);
                Object hash = hashes.opt(table);
                // A remembered version that matches the client's hash drops the table without
                // building its view.
                if (known != null && OfflineTableVersions.matches(scope, table, hash, known)) {
                    replace.remove(table);
                    continue;
                }
                JSONArray view = table.equals("mission") ? missionView(rows)
                        : OfflinePresentGifts.visible(
                                rows, OfflineClaimLedger.inspect(state, "offlineClaimedGifts"));
                String version = OfflineTableVersions.version(scope, table, view);
                MENU_VERSIONS.remember(gameplayToken, scope, table, owners, version);
                if (OfflineTableVersions.matches(scope, table, hash, version))
                    replace.remove(table);
                else replace.put(table, view);
            }
        } else {
            projectMenuTables(replace);
        }
        JSONObject response = new JSONObject().put("code", 0)
                .put("table", new JSONObject().put("replace", replace));
        // A synchronous pull without hashes skips the version filter and returns every table it
        // built.
        if (!synchronous || (hashes != null && hashes.length() > 0))
            OfflineTableVersions.filter(response, request, tableVersionScope(),
                    synchronous ? gameplayToken : null, tables);
        JSONObject responseTables = response.getJSONObject("table").getJSONObject("replace");
        JSONObject stable = new JSONObject();
        Iterator<String> stableKeys = responseTables.keys();
        while (stableKeys.hasNext()) {
            String name = stableKeys.next();
            stable.put(name, copyJson(responseTables.get(name)));
        }
        return response.put("table", response.getJSONObject("table").put("replace", stable));
    }

    public JSONObject push(JSONObject request)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return push(request, new JSONObject(), new JSONObject());
    }

    public JSONObject push(JSONObject request, JSONObject localRanking, JSONObject localPvp)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return push(request, localRanking, localPvp, new JSONObject());
    }

}
