package net.torbetec.toybox;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
    static WriteObserver writeObserver;
    private static final OfflineHomeRefresh.MenuVersions MENU_VERSIONS =
            new OfflineHomeRefresh.MenuVersions();
    private final File file;
    private Object gameplayToken;
    JSONObject state;
    private JSONObject missionOwners;
    private OfflineLiveEvents.Log liveEventLog;
    private JSONObject liveEvents;
    private JSONObject liveEventCatalog;
    private JSONObject exchangeShops;
    private JSONObject nativeLoginCatalog;
    private JSONObject nativeLoginLast;
    private long ordinalRefreshAt;
    private boolean preparationDirty;
    private boolean preparing;
    private long socialCacheVersion = -1L;

    public OfflineState(File file, String baseSaveJson) {
        try {
            this.file = file;
            // A leftover ".bak" beside the save is restored over the main file before anything is
            // read. If the main file cannot be deleted or the backup cannot be renamed, the
            // constructor fails rather than loading either copy.
            File backup = new File(file + ".bak");
            if (backup.exists()) {
                if (file.exists() && !file.delete()) throw new IOException("Cannot recover save");
                if (!backup.renameTo(file)) throw new IOException("Cannot restore save backup");
            }
            if (file.exists()) {
                // The read and the token lookup share one lock, so the token matches the state
                // just read from this file.
                synchronized (OfflineSaveCache.class) {
                    state = OfflineSaveCache.read(file);
                    gameplayToken = OfflineSaveCache.verifiedToken(file);
                }
                // Only schema 1 is accepted. Any other value aborts loading before migration can
                // touch the file.
                if (state.getInt("schema") != 1) throw new IOException("Unsupported save schema");
                validate(state.getJSONObject("tables"));
            }
            else {
                JSONObject base = new JSONObject(baseSaveJson);
                JSONObject tables = base.getJSONObject("table").getJSONObject("replace");
                validate(tables);
                // A fresh save starts at revision 0 and is written before the forge migration
                // check below.
                state = new JSONObject().put("schema", 1).put("revision", 0).put("tables", tables);
                OfflineMigration.apply(state, baseSaveJson, System.currentTimeMillis() / 1000L);
                write(state);
            }
            // A missing "forge" or a forgeSchema below 5 triggers a migration. The backup name is
            // one past the current schema: forgeSchema 3 gives "save-before-forge-v4.json", and no
            // forge at all gives "save-before-forge-v1.json".
            if (!state.has("forge") || state.getJSONObject("forge").getInt("forgeSchema") < 5) {
                String name = !state.has("forge") ? "save-before-forge-v1.json" :
                        "save-before-forge-v" + (state.getJSONObject("forge").getInt("forgeSchema") + 1)
                                + ".json";
                File backupFile = new File(file.getParentFile(), name);
                // An existing backup is never overwritten, so rerunning a failed migration keeps
                // the earliest pre-migration copy.
                if (!backupFile.exists()) {
                    try (FileInputStream input = new FileInputStream(file);
                            FileOutputStream output = new FileOutputStream(backupFile)) {
                        byte[] bytes = new byte[8192];
                        for (int read; ; ) {
                            read = input.read(bytes);
                            if (read == -1) break;
                            output.write(bytes, 0, read);
                        }
                        // The backup is forced to disk before the migrated state replaces the save
                        // file.
                        output.getFD().sync();
                    }
                }
                // Migration runs on a deep copy. The live state is swapped only after validation
                // and the write both succeed, so a failure leaves it untouched.
                JSONObject migrated = copyObject(state);
                OfflineMigration.apply(migrated, baseSaveJson, System.currentTimeMillis() / 1000L);
                migrated.put("revision", revision() + 1);
                validate(migrated.getJSONObject("tables"));
                write(migrated);
                state = migrated;
            }
            else OfflineMigration.apply(state, baseSaveJson, System.currentTimeMillis() / 1000L);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private boolean acknowledgementReady(
            JSONObject pending,
            long filterId,
            boolean requireGuest) throws JSONException {
        // A missing pending payload, a recurring-mission high-water day that differs from the
        // filter's day, or an empty or absent table list all mean not ready.
        if (pending == null) return false;
        JSONObject recurring = state.getJSONObject("forge").optJSONObject("recurringMissions");
        if (recurring == null || recurring.optLong("highWaterDay", Long.MIN_VALUE)
                != OfflineMissions.day(filterId)) return false;
        JSONArray rows = pending.optJSONArray("table");
        if (rows == null || rows.length() == 0) return false;
        String[] fixedRoles = {"homeSetting", "tutorial", "systemFlag", "guest"};
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONObject put = row.optJSONObject("put");
            JSONObject delete = row.optJSONObject("delete");
            // Every row needs an empty "delete" object and a non-empty "put".
            if (delete == null || delete.length() != 0 || put == null || put.length() == 0)
                    return false;
            Iterator<String> names = put.keys();
            while (names.hasNext()) {
                String name = names.next();
                // "mission" is always allowed. The fixed roles are allowed only when requireGuest
                // is true, and any other name rejects the payload.
                if (!name.equals("mission")
                        && (!requireGuest || !Arrays.asList(fixedRoles).contains(name))) {
                    return false;
                }
                // Each put entry must be an array. A scalar or object under an allowed name still
                // rejects.
                if (put.optJSONArray(name) == null) return false;
            }
        }
        return true;
    }

    /**
     * A non-positive count means no record. For example, (0, 7) gives 7, (5, 3) gives 3 and (5, 0)
     * gives 5.
     */
    private static int bestTurns(int previous, int current) {
        if (previous <= 0) return current;
        return current > 0 ? Math.min(previous, current) : previous;
    }

    private JSONObject bpRecoveryResponse() throws IOException, JSONException {
        JSONObject tables = state.getJSONObject("tables");
        return new JSONObject()
                .put("code", 0)
                .put("table", new JSONObject()
                        .put("replace", new JSONObject()
                                .put("pvp", OfflineOrdinalSchedule.visibleRows(state))
                                .put("item", copyJson(tables.getJSONArray("item")))));
    }

    // Deep-copies only the listed branches of "tables" and "forge"; every other entry is shared
    // with the current state.
    private JSONObject copyBranches(
            String[] tableBranches,
            String[] forgeBranches) throws JSONException {
        // When both containers are ledgers, a full deep copy is taken, and the branch lists are
        // ignored.
        if (state.opt("tables") instanceof OfflineClaimLedger
                && state.opt("forge") instanceof OfflineClaimLedger) return copyObject(state);
        JSONObject copy = new JSONObject();
        for (Iterator<String> roots = state.keys(); roots.hasNext(); ) {
            String root = roots.next();
            copy.put(root, state.get(root));
        }
        String[] containers = {"tables", "forge"};
        for (String container : containers) {
            JSONObject original = state.getJSONObject(container);
            JSONObject copied = new JSONObject();
            for (Iterator<String> names = original.keys(); names.hasNext(); ) {
                String name = names.next();
                // Unlisted branches keep the same object references, so mutating them through the
                // copy also changes the live state.
                copied.put(name, original.get(name));
            }
            String[] protectedBranches = container.equals("tables") ? tableBranches : forgeBranches;
            Set<String> protectedSet =
                    new HashSet<>(Arrays.asList(protectedBranches));
            for (Iterator<String> names = original.keys(); names.hasNext(); ) {
                String name = names.next();
                if (protectedSet.contains(name)) {
                    copied.put(name, copyJson(original.get(name)));
                }
            }
            copy.put(container, copied);
        }
        return copy;
    }

    static Object copyJson(Object value) {
        try {
            // Ledgers copy through fork() instead of key iteration. Strings, numbers and
            // JSONObject.NULL are returned as is.
            if (value instanceof OfflineClaimLedger) return ((OfflineClaimLedger) value).fork();
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                JSONObject copy = new JSONObject();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    copy.put(key, copyJson(object.get(key)));
                }
                return copy;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                JSONArray copy = new JSONArray();
                for (int index = 0; index < array.length(); index++) {
                    copy.put(copyJson(array.get(index)));
                }
                return copy;
            }
            return value;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    static JSONObject copyObject(JSONObject object) {
        return (JSONObject) copyJson(object);
    }

    final JSONObject copyPreparation() throws JSONException {
        return copyPreparation(null);
    }

    // Deep-copies the state; without a set every table but "guest" is copied, with a set only the
    // tables it names. The forge "botProfiles" branch is always shared.
    private JSONObject copyPreparation(Set<String> copiedTables) throws JSONException {
        if (state.opt("tables") instanceof OfflineClaimLedger
                && state.opt("forge") instanceof OfflineClaimLedger) return copyObject(state);
        JSONObject copy = new JSONObject();
        for (Iterator<String> roots = state.keys(); roots.hasNext(); ) {
            String root = roots.next();
            Object value = state.get(root);
            if (!root.equals("tables") && !root.equals("forge")) {
                copy.put(root, copyJson(value));
                continue;
            }
            JSONObject source = (JSONObject) value;
            JSONObject copied = new JSONObject();
            for (Iterator<String> names = source.keys(); names.hasNext(); ) {
                String name = names.next();
                Object item = source.get(name);
                // With no set, only "guest" is shared. With a set, every table it does not name is
                // shared, so edits to those go straight to the live state.
                boolean volatileGuest = root.equals("tables")
                        && (copiedTables == null ? name.equals("guest") : !copiedTables.contains(name));
                boolean volatileForge = root.equals("forge") && name.equals("botProfiles");
                copied.put(name, volatileGuest || volatileForge ? item : copyJson(item));
            }
            copy.put(root, copied);
        }
        return copy;
    }

    // Records a quest clear once per prefix and updates the daily counter, FoRGE points, the season
    // pass and mission progress.
    static void countClear(JSONObject state, JSONObject questLevel, JSONObject os, String prefix,
            long timestamp) throws IOException, NoSuchAlgorithmException, JSONException {
        String counterKey = "quest:daily:" + prefix;
        // One clear per prefix. The grant below stores this key, so later calls for the same
        // prefix return here.
        if (OfflineRewards.has(state, counterKey)) return;
        JSONObject daily = daily(state, timestamp);
        boolean regularQuest =
                OfflineForge.eligible(questLevel, os) && daily.getLong("bucket") == Math.floorDiv(timestamp - 21600L, 86400L);
        // addExact throws on overflow instead of wrapping the counter.
        if (regularQuest) daily.put("questClears", Math.addExact(daily.getLong("questClears"), 1L));
        // The grant is recorded even when the clear is not counted, so the counted flag and bucket
        // show how it was treated.
        OfflineRewards.grant(state, counterKey, "questCounter", questLevel.getLong("questLevelId"),
                new JSONArray(), os).put("counted", regularQuest).put("bucket", daily.getLong("bucket"));
        OfflineForge.clearPoints(state, prefix, regularQuest, os, timestamp);
        if (os.has("seasonPass")) OfflineSeasonPass.clear(
                state, os, OfflinePassRuntime.policy(state, os), questLevel, prefix);
        OfflineMissions.update(state, os, "clear", 1L, questLevel, timestamp);
    }

    static JSONObject daily(JSONObject state, long timestamp) throws JSONException {
        JSONObject daily = state.getJSONObject("forge").getJSONObject("daily");
        // Days start 21600 s (6 h) after each multiple of 86400. Timestamp 86400 gives bucket 0
        // and 108000 gives bucket 1. floorDiv keeps times before the offset negative: 0 gives -1.
        long bucket = Math.floorDiv(timestamp - 21600L, 86400L);
        // Counters reset only when the bucket moves forward. An equal or earlier bucket keeps the
        // current counts.
        if (daily.isNull("bucket") || bucket > daily.getLong("bucket")) daily
                .put("bucket", bucket).put("questClears", 0)
                .put("forgeClearBase", 0).put("loginClaimed", false);
        return daily;
    }

    static boolean developerApologyPending(JSONObject state, JSONObject os) throws IOException, JSONException {
        JSONObject gift = os.optJSONObject("developerApologyGift");
        if (gift == null) return false;
        String campaign = gift.getString("campaign");
        JSONObject forge = state.getJSONObject("forge");
        // An issued or claimed campaign returns false before validation, so a malformed name
        // throws only while the gift is still pending.
        if (OfflineClaimLedger.inspectObject(forge, "giftsIssued").has(campaign)
                || OfflineClaimLedger.inspectObject(forge, "claims").has(campaign)) return false;
        // Campaign names must be 1 to 96 characters from letters, digits, '.', '_' and '-'.
        if (campaign.length() == 0 || campaign.length() > 96 || !campaign.matches("[a-zA-Z0-9._-]+")) {
            throw new IOException("Invalid developer gift campaign");
        }
        return true;
    }

    // Adds a tower status row for every character that lacks one while a tower event is running.
    static boolean ensureTowerCharacters(JSONObject state) throws IOException, JSONException {
        JSONObject tables = state.getJSONObject("tables");
        JSONArray eventStatus = tables.getJSONArray("towerEventStatus");
        // Rows are added only when exactly one event row exists with a positive eventId and a
        // towerLevel of at least 1.
        if (eventStatus.length() != 1 || eventStatus.getJSONObject(0).optLong("eventId") <= 0L
                || eventStatus.getJSONObject(0).optInt("towerLevel") < 1) return false;
        JSONArray towerStatus = tables.getJSONArray("pcTowerStatus");
        JSONArray characters = tables.getJSONArray("pc");
        long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        boolean added = false;
        for (int index = 0; index < characters.length(); index++) {
            JSONObject character = characters.getJSONObject(index);
            long pcId = character.getLong("pcId");
            if (OfflineEconomy.find(towerStatus, "pcId", pcId) != null) continue;
            long hp = character.getLong("hp");
            long mp = character.getLong("mp");
            // Rows already appended for earlier characters stay in the table when a later
            // character throws here.
            if (hp < 0L || mp < 0L) throw new IOException("Invalid Cathedral character health");
            // New rows start from the character's current hp and mp with no dispatches.
            towerStatus.put(new JSONObject().put("userId", userId).put("pcId", pcId).put("hp", hp)
                    .put("mp", mp).put("dispatchedCount", 0));
            added = true;
        }
        return added;
    }

    private static JSONArray inspectRows(JSONObject tables, String name) throws IOException {
        Object value = OfflineClaimLedger.inspectValue(tables, name);
        if (!(value instanceof JSONArray)) throw new IOException("Invalid table: " + name);
        return (JSONArray) value;
    }

    static boolean issueDeveloperApology(JSONObject state, JSONObject os) throws IOException, JSONException {
        if (!developerApologyPending(state, os)) return false;
        JSONObject gift = os.getJSONObject("developerApologyGift");
        String campaign = gift.getString("campaign");
        long pcId = gift.getLong("pcId");
        long reasonId = gift.getLong("reasonId");
        // The pcId must name a known character that also has a duplicate definition.
        if (reasonId <= 0L || pcId <= 0L
                || os.getJSONObject("characters").optJSONObject(Long.toString(pcId)) == null
                || OfflineDuplicates.definition(os, pcId) == null) {
            throw new IOException("Developer gift content unavailable");
        }
        JSONObject forge = state.getJSONObject("forge");
        JSONObject tables = state.getJSONObject("tables");
        long giftId = forge.getLong("nextRewardGiftId");
        String giftKey = Long.toString(giftId);
        // The ID must lie between 9000000000100 and rewardGiftIdEnd and must be unused in the gift
        // table, the delivery log, the claims and any offline claimed-gift record.
        if (giftId < 9000000000100L || giftId > os.getLong("rewardGiftIdEnd")
                || OfflineEconomy.find(tables.getJSONArray("gift"), "id", giftId) != null
                || OfflineClaimLedger.inspectObject(forge, "rewardDeliveries").has(giftKey)
                || OfflineClaimLedger.inspectObject(forge, "claims").has("gift:" + giftId)
                || state.optJSONObject("offlineClaimedGifts") != null
                        && state.getJSONObject("offlineClaimedGifts").has(giftKey)) {
            throw new IOException("Invalid developer gift ID");
        }
        // The next ID is computed before any write, so an overflow throws with the state
        // unchanged.
        long nextGiftId = Math.addExact(giftId, 1L);
        long now = System.currentTimeMillis() / 1000L;
        JSONObject row = new JSONObject()
                .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId")).put("id", giftId)
                .put("senderType", 0).put("senderId", 0).put("rewardType", 5).put("itemId", pcId).put("level", 0)
                .put("amount", 1).put("reasonId", reasonId).put("state", 0).put("startAt", 0).put("expireAt", 0)
                .put("createdAt", now);
        tables.getJSONArray("gift").put(row);
        forge.getJSONObject("giftsIssued")
                .put(campaign, new JSONObject().put("id", giftId).put("at", now).put("pcId", pcId));
        forge.getJSONObject("rewardDeliveries")
                .put(giftKey, new JSONObject().put("claimKey", campaign).put("amount", 1)
                        .put("sourceKind", "developerApology"));
        // The counter advances only after the gift row and both forge records are written.
        forge.put("nextRewardGiftId", nextGiftId);
        return true;
    }

    private static boolean issueForgeGift(JSONObject state, long giftId, long reasonId, long amount,
            String claimKey, boolean recordDelivery) throws IOException, JSONException {
        JSONObject forge = state.getJSONObject("forge");
        JSONObject issued = forge.getJSONObject("giftsIssued");
        // An already issued or claimed key returns false without adding a row.
        if (issued.has(claimKey) || OfflineRewards.has(state, claimKey)) return false;
        JSONArray gifts = state.getJSONObject("tables").getJSONArray("gift");
        for (int index = 0; index < gifts.length(); index++) {
            if (gifts.getJSONObject(index).getLong("id") == giftId) {
                // A gift ID that is already present aborts the issue, and nothing is added.
                throw new IOException("Dev gift ID collision");
            }
        }
        long now = System.currentTimeMillis() / 1000L;
        gifts.put(new JSONObject()
                .put("userId", state.getJSONObject("tables").getJSONArray("info").getJSONObject(0).get("userId"))
                .put("id", giftId).put("senderType", 0).put("senderId", 0).put("rewardType", 3)
                .put("itemId", 205000006).put("level", 0).put("amount", amount).put("reasonId", reasonId)
                .put("state", 0).put("startAt", 0).put("expireAt", 0).put("createdAt", now));
        issued.put(claimKey, new JSONObject().put("id", giftId).put("at", now));
        if (recordDelivery) {
            forge.getJSONObject("rewardDeliveries")
                    .put(Long.toString(giftId),
                            new JSONObject().put("claimKey", claimKey).put("amount", amount)
                                    .put("sourceKind", "testGift"));
        }
        return true;
    }

    /**
     * This is a shallow overwrite. Source values are shared rather than copied, and matching keys
     * in the target are replaced.
     */
    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> names = source.keys(); names.hasNext(); ) {
            String name = names.next();
            target.put(name, source.get(name));
        }
    }

    private JSONObject missionCalendar() throws JSONException {
        return OfflineClaimLedger.inspect(OfflineClaimLedger.inspectObject(state, "forge"), "calendarAccess");
    }

    private JSONArray missionView(JSONArray missions) throws JSONException {
        JSONArray lockStatus = (JSONArray) OfflineClaimLedger.inspectValue(
                OfflineClaimLedger.inspectObject(state, "tables"), "eventLockStatus");
        return OfflineCalendarAccess.visibleMissions(missions, missionCalendar(), missionOwners, lockStatus);
    }

    private boolean nativeLoginAcknowledge(JSONObject payload, JSONObject response) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        // The plan cached by nativeLoginTables takes priority. Otherwise a plan is built from the
        // current state, which is null when no catalog is loaded, and a null plan gives false.
        JSONObject plan = nativeLoginLast;
        if (plan == null) plan = nativeLoginPlan();
        return plan != null && OfflineNativeLoginRuntime.acknowledge(payload, plan, response);
    }

    private JSONObject nativeLoginPlan() throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return nativeLoginPlan(state);
    }

    /**
     * Forge, tables and gift reasons all come from the given snapshot, so a plan can be built from
     * a copy as well as the live state.
     */
    private JSONObject nativeLoginPlan(JSONObject snapshot) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        if (nativeLoginCatalog == null) return null;
        return OfflineNativeLoginPlan.build(snapshot.getJSONObject("forge"), liveEvents,
                new JSONObject().put("nativeLogin", nativeLoginCatalog),
                new OfflineNativeLoginCatalog(nativeLoginCatalog),
                snapshot.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId"),
                System.currentTimeMillis() / 1000L).put("giftReasons", OfflinePresentGifts.reasons(snapshot));
    }

    private JSONObject nativeLoginTables(JSONObject tables) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        // Projection needs both a "loginBonus" table and a loaded catalog. Otherwise the tables
        // are returned unchanged.
        if (tables.has("loginBonus") && nativeLoginCatalog != null) {
            JSONObject plan = nativeLoginPlan();
            // The plan is cached and projected only when prepare succeeds. The tables are changed
            // in place.
            if (OfflineNativeLoginRuntime.prepare(file.getCanonicalPath(), plan, liveEventLog)) {
                nativeLoginLast = plan;
                OfflineNativeLoginRuntime.project(tables, plan);
            }
        }
        return tables;
    }

}
