package net.torbetec.toybox;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change is built on a copy named next, then the revision is bumped, tables are validated
 * and the copy written; state is replaced only after write returns, so an exception leaves the old
 * state in place.
 */
/**
 * Holds the save as one JSON object. Mutating methods build a separate `next` copy, bump
 * `revision`, validate the tables and write to disk, and only then assign it to `state`. A failure
 * before that swap leaves both memory and file on the previous revision.
 */
/**
 * Holds the save as one JSON object and changes it copy-on-write. Each prepare step edits a copy,
 * raises "revision" by one, checks the tables where it does, writes the copy, and only then
 * replaces state. If any step throws, the old in-memory state stays in place.
 */
/**
 * Every mutating method works on a deep copy of state, then validates, writes and only then
 * assigns it back, so an exception before that point leaves state unchanged.
 */
/**
 * Holds the loaded save and applies each change to a copy, writes that copy, then swaps it in as
 * the new state.
 */
public final class OfflineState {
    /**
     * Shared by every instance; it is read afresh at each checkpoint.
     */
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

    // Records a quest clear once per run key and updates the daily counter, FoRGE points, the season
    // pass and mission progress.
    static void countClear(JSONObject state, JSONObject questLevel, JSONObject economy, String runKey,
            long timestamp) throws IOException, NoSuchAlgorithmException, JSONException {
        String counterKey = "quest:daily:" + runKey;
        // One clear per run key. The grant below stores this key, so later calls for the same
        // run key return here.
        if (OfflineRewards.has(state, counterKey)) return;
        JSONObject daily = daily(state, timestamp);
        boolean counted =
                OfflineForge.eligible(questLevel, economy) && daily.getLong("bucket") == Math.floorDiv(timestamp - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
        // addExact throws on overflow instead of wrapping the counter.
        if (counted) daily.put("questClears", Math.addExact(daily.getLong("questClears"), 1L));
        // The grant is recorded even when the clear is not counted, so the counted flag and bucket
        // show how it was treated.
        OfflineRewards.grant(state, counterKey, "questCounter", questLevel.getLong("questLevelId"),
                new JSONArray(), economy).put("counted", counted).put("bucket", daily.getLong("bucket"));
        OfflineForge.clearPoints(state, runKey, counted, economy, timestamp);
        if (economy.has("seasonPass")) OfflineSeasonPass.clear(
                state, economy, OfflinePassRuntime.policy(state, economy), questLevel, runKey);
        OfflineMissions.update(state, economy, "clear", 1L, questLevel, timestamp);
    }

    static JSONObject daily(JSONObject state, long timestamp) throws JSONException {
        JSONObject daily = state.getJSONObject("forge").getJSONObject("daily");
        // Days start 21600 s (6 h) after each multiple of 86400. Timestamp 86400 gives bucket 0
        // and 108000 gives bucket 1. floorDiv keeps times before the offset negative: 0 gives -1.
        long bucket = Math.floorDiv(timestamp - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
        // Counters reset only when the bucket moves forward. An equal or earlier bucket keeps the
        // current counts.
        if (daily.isNull("bucket") || bucket > daily.getLong("bucket")) daily
                .put("bucket", bucket).put("questClears", 0)
                .put("forgeClearBase", 0).put("loginClaimed", false);
        return daily;
    }

    static boolean developerApologyPending(JSONObject state, JSONObject economy) throws IOException, JSONException {
        JSONObject gift = economy.optJSONObject("developerApologyGift");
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

    static boolean issueDeveloperApology(JSONObject state, JSONObject economy) throws IOException, JSONException {
        if (!developerApologyPending(state, economy)) return false;
        JSONObject gift = economy.getJSONObject("developerApologyGift");
        String campaign = gift.getString("campaign");
        long pcId = gift.getLong("pcId");
        long reasonId = gift.getLong("reasonId");
        // The pcId must name a known character that also has a duplicate definition.
        if (reasonId <= 0L || pcId <= 0L
                || economy.getJSONObject("characters").optJSONObject(Long.toString(pcId)) == null
                || OfflineDuplicates.definition(economy, pcId) == null) {
            throw new IOException("Developer gift content unavailable");
        }
        JSONObject forge = state.getJSONObject("forge");
        JSONObject tables = state.getJSONObject("tables");
        long giftId = forge.getLong("nextRewardGiftId");
        String giftKey = Long.toString(giftId);
        // The ID must lie between 9000000000100 and rewardGiftIdEnd and must be unused in the gift
        // table, the delivery log, the claims and any offline claimed-gift record.
        if (giftId < 9000000000100L || giftId > economy.getLong("rewardGiftIdEnd")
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
                nativeLoginCatalog,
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

    /**
     * Records a wall/monotonic clock pair per session and counts a jump when the wall clock
     * outruns monotonic time. For example, with a sample of wall 1000000 and mono 500, a call with
     * wall 1700000 and mono 60500 gives 700000 - 60000 = 640000, which is over 600000, so it
     * counts. A session change or a monotonic value below the sample never counts.
     */
    static void observeClock(JSONObject root, long wall, long mono, String session) throws JSONException {
        JSONObject forge = root.getJSONObject("forge");
        JSONObject integrity = forge.getJSONObject("integrity");
        JSONObject sample = integrity.optJSONObject("clockSample");
        // Wall clock moved more than ten minutes further than monotonic time within the same session.
        if (sample != null && sample.getString("session").equals(session) && mono >= sample.getLong("mono")
                && wall - sample.getLong("wall") - (mono - sample.getLong("mono")) > 600000L) {
            JSONObject jump = integrity.getJSONObject("clockJumpDetected");
            jump.put("count", jump.getLong("count") + 1L);
            long seconds = wall / 1000L;
            jump.put("lastTime", seconds);
            // Day buckets roll over at 06:00 UTC.
            long bucket = Math.floorDiv(seconds - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
            JSONObject daily = forge.getJSONObject("daily");
            // The daily bucket and the two high-water marks below only move forward.
            // Long.MIN_VALUE as the default makes a missing value take the new bucket.
            if (daily.isNull("bucket") || bucket > daily.getLong("bucket")) daily.put("bucket", bucket);
            forge.put("loginHighWaterBucket",
                    Math.max(bucket, forge.optLong("loginHighWaterBucket", Long.MIN_VALUE)));
            integrity.put("resetSuppressedThroughBucket",
                    Math.max(bucket, integrity.optLong("resetSuppressedThroughBucket", Long.MIN_VALUE)));
            String mode = forge.getJSONObject("settings").optString("rpgMode", "off");
            if (mode.equals("hardcore") || mode.equals("deathgame")) integrity.put("hardcoreSinceDay1Eligible", false);
        }
        // The sample is replaced on every call, so each check only compares against the previous
        // observation.
        integrity.put("clockSample", new JSONObject().put("wall", wall).put("mono", mono).put("session", session));
    }
    /**
     * Tables are deep-copied through their string form so the response never shares rows with
     * state. The loop still requires "pvp" to exist, but the copied "pvp" is then replaced by the
     * visible rows.
     */
    private JSONObject ordinalResponse() throws IOException, JSONException {
        JSONObject replace = new JSONObject();
        JSONObject tables = state.getJSONObject("tables");
        for (String name : new String[] {"pvp", "pvpStatus", "pvpNpcParty", "pvpResult", "mission"})
            replace.put(name, new JSONArray(tables.getJSONArray(name).toString()));
        replace.put("pvp", OfflineOrdinalSchedule.visibleRows(state));
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

    // Writes to a temp file, keeps the old save as a backup until the new one is promoted.
    private void persist(JSONObject snapshot) {
        try {
            // Compaction changes the snapshot itself, so the bytes written and the cached snapshot
            // both reflect it.
            OfflineReceiptCompaction.apply(snapshot);
            // The cache is emptied first and refilled only after every step succeeds, so any
            // failure leaves it empty.
            OfflineSaveCache.clear();
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create save directory");
            File backup = new File(file + ".bak"), temp = new File(file + ".tmp");
            // The digest covers exactly the bytes streamed into the temp file and is handed to the
            // cache after commit.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                OfflineJsonIO.write(snapshot, new DigestOutputStream(stream, digest));
                // Syncs the temp file before any rename, so the file promoted below already holds
                // complete contents.
                stream.getFD().sync();
            }
            // The static observer is re-read before each checkpoint, so a change between steps is
            // honoured. The checkpoint names mark how far the swap got.
            WriteObserver observer = writeObserver;
            if (observer != null) observer.checkpoint("temp-synced");
            // The first save has no old file, so nothing is backed up.
            if (file.exists() && !file.renameTo(backup)) throw new IOException("Cannot back up save");
            observer = writeObserver;
            if (observer != null) observer.checkpoint("backup-renamed");
            if (!temp.renameTo(file)) throw new IOException("Cannot commit save");
            observer = writeObserver;
            if (observer != null) observer.checkpoint("new-promoted");
            // The backup is removed only once the new file is in place. A failure before this
            // point leaves the old save as ".bak".
            if (backup.exists() && !backup.delete())
                throw new IOException("Cannot finalize save");
            OfflineBetaLogStore.committed(state, snapshot);
            OfflineSaveCache.committed(file, snapshot, digest.digest(), gameplayToken);
        } catch (Throwable error) {
            // Any failure, checked or not, leaves through rethrow$.
            throw rethrow$(error);
        }
    }
    private void publishEvents(long now) throws IOException, ParseException, JSONException {
        OfflineEventInbox.publish(file.getCanonicalPath(), eventPresentations(now));
    }

    private JSONObject questClearResponse() throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject response = pull(), quest = response.getJSONObject("table").getJSONObject("replace").getJSONArray("questStatus").getJSONObject(0);
        quest.put("type", 2);
        return response;
    }
    /**
     * Missing fields read as 0, so a row without questId or type is not in progress. Type 4 also
     * counts as not in progress.
     */
    static boolean questInProgress(JSONObject root) throws JSONException {
        JSONObject s = root.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
        return s.optLong("questId") != 0 && s.optInt("type") != 0 && s.optInt("type") != 4;
    }

    /**
     * The status row is rebuilt from a string copy, so state's questStatus is untouched. Progress
     * counters are zeroed and type is set to 2, matching the clear response.
     */
    private JSONObject questSkipResponse(JSONObject result) throws JSONException {
        JSONObject replace = new JSONObject();
        for (String name : new String[] {"info","item","pc","questProgress","eventProgress","questResult","mission","systemFlag"}) replace.put(name, copyJson(state.getJSONObject("tables").getJSONArray(name)));
        replace.put("questResult", new JSONArray().put(copyObject(result)));
        JSONObject source = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0), status = new JSONObject(source.toString());
        status.put("questId", result.getLong("questId")).put("level", result.getInt("level")).put("eventId", result.optLong("eventId")).put("type", 2);
        for (String name : new String[] {"elapsedTime","stageId","continueCount","battleCount","startTime","activeLinkCount"}) status.put(name, 0);
        replace.put("questStatus", new JSONArray().put(status));
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

    /**
     * Flags persist across calls until consumed. Only tables present in next are compared, so a
     * table dropped from next is never flagged. A new pending object is stored only when something
     * changed.
     */
    static void queueShopRefresh(JSONObject previous, JSONObject next) throws JSONException {
        JSONObject forge = next.getJSONObject("forge");
        JSONObject pending = forge.optJSONObject("shopRefreshTables");
        if (pending == null) pending = new JSONObject();
        JSONObject oldTables = previous.getJSONObject("tables"), newTables = next.getJSONObject("tables");
        Iterator<String> names = newTables.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!sameJson(oldTables.opt(name), newTables.get(name))) pending.put(name, true);
        }
        if (pending.length() > 0) forge.put("shopRefreshTables", pending);
    }

    private static String skipIdentity(JSONObject table, int eventId) throws IOException, JSONException {
        TreeSet<Long> boosts = new TreeSet<>();
        JSONArray source = OfflineQuestBoosts.selection(table, true);
        // The TreeSet sorts the boosts so their order does not alter the identity. A repeated
        // boost is rejected.
        if (source != null) for (int i = 0; i < source.length(); i++) if (!boosts.add(source.getLong(i))) throw new IOException("Duplicate skip boost");
        // For example, event 5, party 3 and boosts [9, 2] give "5:3:[2, 9]". A null selection
        // gives "[]".
        return eventId + ":" + table.getInt("partyId") + ":" + boosts;
    }
    private static int stageFilter(JSONObject root, long filterId) throws IOException, JSONException {
        // Without a filter map only filterId 0 is accepted. The map is keyed by the decimal id,
        // and getInt throws for an unknown id.
        JSONObject filters = root == null ? null : root.optJSONObject("nativeStageFilterTypes");
        if (filters == null) {
            if (filterId != 0) throw new IOException("Missing native event stage filter");
            return 0;
        }
        int type = filters.getInt(Long.toString(filterId));
        if (type < 0 || type > 3) throw new IOException("Invalid native stage filter");
        return type;
    }

    private static boolean towerStatus(JSONObject root, JSONObject result, int type) throws IOException, JSONException {
        // A result without a tower quest id is not a Cathedral quest, and nothing is changed.
        if (result == null || result.optLong("towerEventQuestId") == 0) return false;
        long eventId = result.optLong("eventId");
        OfflineCathedral.requireActive(root, eventId);
        int level = result.getInt("towerLevel");
        if (eventId <= 0 || level < 1) throw new IOException("Invalid Cathedral identity");
        JSONObject tables = root.getJSONObject("tables");
        JSONArray rows = tables.getJSONArray("towerEventStatus");
        // Exactly one status row must exist.
        if (rows.length() != 1) throw new IOException("Missing Cathedral status");
        JSONObject status = rows.getJSONObject(0);
        String before = status.toString();
        // The quest must end on the same event and level it started with.
        if (status.optLong("eventId") != eventId || status.optInt("towerLevel") != level)
            throw new IOException("Cathedral selection changed during quest");
        status.put("userId", tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
            .put("towerEventQuestId", result.getLong("towerEventQuestId"))
            .put("towerEventQuestGroupId", result.getInt("towerEventQuestGroupId"))
            .put("state", type);
        // Reports whether the row actually changed, by comparing its serialized form before and
        // after.
        return !before.equals(status.toString());
    }

    static boolean sameJson(Object left, Object right) throws JSONException {
        if (left == right) return true;
        if (left == null || right == null) return false;
        if (left instanceof JSONObject && right instanceof JSONObject) {
            // Ledger objects use their own equality instead of key-by-key comparison.
            if (left instanceof OfflineClaimLedger || right instanceof OfflineClaimLedger)
                return OfflineClaimLedger.same((JSONObject) left, (JSONObject) right);
            JSONObject a = (JSONObject) left, b = (JSONObject) right;
            // Equal sizes, plus every key of a being found in b, mean the key sets are identical.
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!b.has(k) || !sameJson(a.get(k), b.get(k))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left, b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!sameJson(a.get(i), b.get(i))) return false;
            return true;
        }
        // Numbers of different boxed types still match when their JSON text agrees, e.g. Integer 1
        // and Long 1L.
        if (left instanceof Number && right instanceof Number)
            return left.equals(right) || JSONObject.numberToString((Number) left).equals(JSONObject.numberToString((Number) right));
        return left.equals(right);
    }

    static void validate(JSONObject tables) {
        try {
            // A recovered save must hold exactly 117 tables.
            if (tables.length() != 117) throw new IOException("Incomplete recovered table set");
            Iterator<String> keys = tables.keys();
            while (keys.hasNext()) {
                JSONArray rows = inspectRows(tables, keys.next());
                // Every row has to be an object.
                for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i);
            }
            for (String name : new String[] {"info", "questSetting", "questStatus", "position"}) if (inspectRows(tables, name).length() != 1) throw new IOException("Invalid singleton table");
            JSONArray rows = inspectRows(tables, "item");
            HashSet<Long> itemIds = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                long amount = row.getLong("amount"), reserved = row.getLong("reservedAmount");
                // Item ids must be positive and unique. Amounts and reserved amounts must fit in a
                // non-negative int.
                if (row.getLong("itemId") <= 0 || !itemIds.add(row.getLong("itemId")) || amount < 0 || amount > Integer.MAX_VALUE || reserved < 0 || reserved > Integer.MAX_VALUE) throw new IOException("Invalid inventory balance");
            }
        } catch (Throwable error) {
            throw rethrow$(error);
        }
    }
    final void write(JSONObject next) {
        write(next, false);
    }

    private void write(JSONObject next, boolean gameplay) {
        // Non-gameplay writes always start a new token. Gameplay writes reuse the current one,
        // creating one only if none exists.
        if (!gameplay || gameplayToken == null) gameplayToken = new Object();
        // While preparing, only the dirty flag is set and this snapshot is not persisted.
        if (preparing) preparationDirty = true;
        else persist(next);
    }

    public void acknowledgeEvent(String eventId) throws JSONException {
        // The state field is replaced only after the draft validates and is written, so a thrown
        // failure leaves it unchanged.
        JSONObject draft = copyBranches(new String[0], new String[] {"liveEvents"});
        if (!OfflineLiveEvents.acknowledge(draft.getJSONObject("forge"), eventId)) return;
        draft.put("revision", revision() + 1);
        validate(draft.getJSONObject("tables"));
        write(draft);
        state = draft;
    }
    public void acknowledgeVersions(JSONObject request, JSONObject response) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        // Only successful responses that carry non-empty before and after hashes are considered.
        if (response.optInt("code", 1) != 0) return;
        JSONObject before = request.optJSONObject("hash") == null ? null : request.optJSONObject("hash").optJSONObject("before");
        JSONObject after = request.optJSONObject("hash") == null ? null : request.optJSONObject("hash").optJSONObject("after");
        if (before == null || after == null || before.length() == 0) return;
        HashSet<String> dirty = new HashSet<>();
        JSONArray table = request.optJSONArray("table");
        if (table == null) return;
        for (int i = 0; i < table.length(); i++) {
            for (String op : new String[] {"put", "delete"}) {
                JSONObject writes = table.getJSONObject(i).optJSONObject(op);
                if (writes == null) continue;
                Iterator<String> keys = writes.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    JSONArray values = writes.optJSONArray(name);
                    // An empty array counts as no write. Any other value, including a non-array,
                    // marks the table dirty.
                    if (values == null || values.length() > 0) dirty.add(name);
                }
            }
        }
        JSONObject candidates = new JSONObject();
        Iterator<String> names = before.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object current = after.opt(name), observed = before.opt(name);
            // Before-hashes must be 64 lowercase hex characters and after-hashes 32. Dirty tables
            // are skipped, except "guest" and "rankingScore".
            if (!state.getJSONObject("tables").has(name) || !(observed instanceof String) || !(current instanceof String)
                    || !((String) observed).matches("[0-9a-f]{64}") || !((String) current).matches("[0-9a-f]{32}")
                    || (dirty.contains(name) && !name.equals("guest") && !name.equals("rankingScore"))) continue;
            candidates.put(name, observed);
        }
        if (candidates.length() == 0) return;
        JSONObject pulled = pull(new JSONObject().put("hash", candidates));
        JSONObject replace = pulled.getJSONObject("table").getJSONObject("replace");
        JSONObject out = response.optJSONObject("hash") == null ? new JSONObject() : response.optJSONObject("hash");
        names = candidates.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Tables that the pull would replace are left out of the reported hashes.
            if (replace.has(name)) continue;
            out.put(name, candidates.get(name));
            OfflineTableVersions.remember(tableVersionScope(), name, after.getString(name), candidates.getString(name));
        }
        if (out.length() > 0) response.put("hash", out);
    }

    public JSONObject activeQuestDefinition() throws JSONException {
        return state.has("activeQuestDefinition") ? new JSONObject(state.getJSONObject("activeQuestDefinition").toString()) : null;
    }
    public String balance() throws JSONException {
        JSONObject wallet = state.optJSONObject("offlineWallet");
        long free = wallet == null ? 0 : wallet.optLong("free");
        long paid = wallet == null ? 0 : wallet.optLong("paid");
        return new JSONObject().put("result", "OK")
                .put("entry", new JSONObject().put("balance_charge_gem", paid)
                        .put("balance_free_gem", free)
                        .put("balance_total_gem", free + paid)).toString();
    }

    public JSONObject beginnerOffer(JSONObject request, JSONObject lessons) throws JSONException {
        // The tables come from the loaded save; lessons is the shipped lesson catalogue.
        return OfflineBeginnerLessons.offer(state.getJSONObject("tables"), request, lessons);
    }

    public JSONObject botProfiles(JSONObject request, JSONObject input, long now) throws IOException, JSONException {
        JSONObject result = OfflineBots.profiles(state, request, input, now);
        JSONObject replace = result.getJSONObject("table").getJSONObject("replace");
        // Follow tables from state override whatever the profiles result put there.
        replace.put("follow", copyJson(state.getJSONObject("tables").getJSONArray("follow")))
                .put("follower", copyJson(state.getJSONObject("tables").getJSONArray("follower")));
        return result;
    }

    public JSONObject calendarDisplayTables() throws IOException, JSONException {
        JSONObject out = new JSONObject(), source = state.getJSONObject("tables");
        for (String name : new String[] {"info", "season", "lotteryInfo", "imaginationSpecie",
                "lotteryLockStatus", "eventLockStatus", "exchangedItem"})
            out.put(name, copyJson(source.getJSONArray(name)));
        OfflineWeaponExchange.project(state,
                OfflineSeasonPass.project(state, OfflineImaginationExchange.project(state, out)), exchangeShops);
        // "info" is needed by the projections but is not returned.
        out.remove("info");
        return out;
    }

    public void calendarQuest(long eventId, JSONObject definition, JSONObject rankingContent)
            throws IOException, JSONException {
        JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
        // Access is recorded only when the current quest status does not already match this event,
        // quest and level, or when its type is 4.
        if (status.optInt("type") == 4 || status.optLong("eventId") != eventId
                || status.optLong("questId") != definition.getLong("questId")
                || status.optInt("level") != definition.getInt("level"))
            OfflineCalendarAccess.quest(state, eventId, definition, rankingContent);
    }

    public boolean calendarSkipCommitted(String ledgerKey) throws JSONException {
        return OfflineRewards.has(state, "quest:skip:" + ledgerKey);
    }

    public JSONObject calendarSnapshot() throws JSONException {
        return new JSONObject().put("timeline", new JSONObject(
                state.getJSONObject("forge").getJSONObject("timeline").toString()))
            .put("access", state.getJSONObject("forge").optJSONObject("calendarAccess"))
            .put("slotType", OfflineSlotPolicy.type(state))
            .put("slotKind", OfflineSlotPolicy.archive(state) ? "sandbox" : "normal")
            .put("loginDays", state.getJSONObject("forge").optLong("loginDays"))
            .put("ordinalSchedule", state.getJSONObject("forge").optJSONObject("ordinalSchedule"))
            .put("cathedralSchedule", state.getJSONObject("forge").optJSONObject("cathedralSchedule"));
    }

    public JSONArray cathedralParticipants(int partyId) throws JSONException {
        return OfflineCathedralHealth.party(state, partyId);
    }
    public static String read(InputStream input) {
        // The caller's stream is closed here. The contents are decoded as UTF-8.
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        } catch (Throwable error) {
            throw rethrow$(error);
        }
    }

	private static final long CLOCK_DRIFT_MILLIS = 1_000L;
	private static final long CLOCK_RESUME_GRACE_MILLIS = 10L * 60L * 1000L;

	public void clock(long wallTime, long monoTime, String session) throws JSONException {
		JSONObject current = state.getJSONObject("forge").getJSONObject("integrity").optJSONObject("clockSample");
		// A sample consistent with the previous one from the same session is not
		// written again.
		if (current != null && session.equals(current.optString("session"))) {
			// Skip rule: same session, the monotonic clock advanced 0 to 59999 ms, wall time did
			// not go back, and both deltas agree within 1 s. Example: mono +30000, wall +30400
			// gives a gap of 400, so nothing is written.
			long monoDelta = monoTime - current.getLong("mono");
			long wallDelta = wallTime - current.getLong("wall");
			if (monoDelta >= 0 && monoDelta < 60_000L && wallDelta >= 0 &&
					Math.abs(wallDelta - monoDelta) <= CLOCK_DRIFT_MILLIS)
				return;
		}
		// True when, in the same session, the monotonic clock did not go back and wall time ran
		// ahead of it by at most 10 minutes. Example: mono +5000, wall +305000 is 300000 ms ahead,
		// so it is true. Wall time falling behind also gives true.
		boolean recentClockObservation = current != null && session.equals(current.optString("session")) &&
				monoTime >= current.getLong("mono") && wallTime - current.getLong("wall") -
				(monoTime - current.getLong("mono")) <= CLOCK_RESUME_GRACE_MILLIS;
		JSONObject next = copyBranches(new String[0], new String[] { "integrity", "daily" });
		observeClock(next, wallTime, monoTime, session);
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next, recentClockObservation);
		state = next;
	}

	boolean codeDeliveryComplete(JSONObject ledger, int slot) throws JSONException {
		return OfflineCodes.allDelivered(ledger, state, slot);
	}

	boolean codeDeliveryRecorded(String code, String save) throws JSONException {
		return save.equals(OfflineCodes.saveKey(state)) && OfflineCodes.hasReceipt(
				state.getJSONObject("forge").optJSONObject("codeDeliveries"), code);
	}

	void configureMultiSummons(JSONObject config) throws IOException, JSONException {
		OfflineNativeSummons.configure(state, config);
	}

	public void deliverCodes(OfflineCodes codes, int slot, long now, JSONObject economy)
			throws IOException, NoSuchAlgorithmException, JSONException {
		deliverCodes(codes.ledger(), slot, now, economy);
	}

	void deliverCodes(JSONObject ledger, int slot, long now, JSONObject economy) throws IOException,
			NoSuchAlgorithmException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		JSONObject objects = forge.optJSONObject("codeDeliveries");
		// Returns before copying only when the ledger is fully delivered, the queue version is
		// already 1 and no delivery details remain.
		if (codeDeliveryComplete(ledger, slot) && forge.optInt("codeQueueVersion") ==
				1 && (objects == null || objects.length() == 0)) return;
		JSONObject next = copyBranches(new String[] { "gift" },
				new String[] { "codeDeliveries", "claims", "rewardDeliveries", "audit", "pendingRewards" });
		boolean pruned = OfflineCodes.pruneDeliveredDetails(next, ledger);
		// deliverFrom comes before pruned in the OR, so it always runs even when pruning already
		// changed something.
		boolean changed = OfflineCodes.deliverFrom(ledger, next, slot, now, economy) || pruned;
		// Moving to queue version 1 counts as a change on its own.
		if (next.getJSONObject("forge").optInt("codeQueueVersion") != 1) {
			next.getJSONObject("forge").put("codeQueueVersion", 1);
			changed = true;
		}
		// Nothing changed, so there is no write and no revision bump.
		if (!changed) return;
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next);
		state = next;
	}

	void describeSlot(JSONObject out) throws IOException, JSONException {
		OfflineSlots.describe(out, state, inspectRows(state.getJSONObject("tables"), "pc").length());
	}

	public JSONObject diagnosticState() throws JSONException {
		return OfflineBetaLogStore.stateContext(state);
	}

	public JSONObject economy(String path, JSONObject request, JSONObject economy) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		return economyAt(path, request, economy, System.currentTimeMillis() / 1000L);
	}

	JSONObject economyAt(String path, JSONObject request, JSONObject economy, long now) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		// A draw whose receipt was archived is refused before any copy is made, so it cannot run
		// again.
		if (path.equals("/api/lottery/draw")) {
			String identity = "scout:" + request.getString("_offlineRequestId");
			if (OfflineRewards.has(state, identity) && OfflineRewards.receipt(state, identity)
					.optBoolean("archivedResult"))
				throw new IOException("This summon already completed; its rewards are saved and " +
						"its old result details were cleared.");
		}
		boolean missionReceive = path.equals("/api/mission/receive");
		// Mission receive copies only the info, mission and gift preparation; every other path
		// copies the whole state.
		JSONObject next = missionReceive ? copyPreparation(new HashSet<>(Arrays.asList("info",
				"mission", "gift"))) : copyObject(state);
		boolean changed = OfflineMissions.update(next, economy, "observe", 0L, null, now);
		// Calendar handling does not count toward changed; only missions and OfflineEconomy.apply
		// decide whether to write.
		OfflineCalendarAccess.economy(next, path, request, economy);
		changed = OfflineEconomy.apply(next, path, request, economy) || changed;
		JSONObject affected = null;
		// info, mission and gift are always listed, plus every table whose JSON differs from the
		// state before this call. Tables that exist only in the old state are not listed.
		if (missionReceive) {
			affected = new JSONObject().put("mission", "").put("gift", "").put("info", "");
			JSONObject previousTables = state.getJSONObject("tables");
			JSONObject nextTables = next.getJSONObject("tables");
			Iterator<String> names = nextTables.keys();
			while (names.hasNext()) {
				String name = names.next();
				if (!sameJson(previousTables.opt(name), nextTables.get(name))) affected.put(name, "");
			}
		}
		if (changed) {
			next.put("revision", revision() + 1);
			validate(next.getJSONObject("tables"));
			write(next);
			state = next;
		}
		JSONObject out = missionReceive ? pull(new JSONObject().put("hash", affected)) : pull();
		if (path.equals("/api/lottery/draw") || path.equals("/api/lottery/point/exchange")) {
			// Exchanges use the "spark:" prefix and draws use "scout:". The receipt is read after
			// the write, and a missing "result" throws JSONException.
			String rewardIdentity = (path.endsWith("exchange") ? "spark:" : "scout:") +
					request.getString("_offlineRequestId");
			JSONObject receipt = OfflineRewards.receipt(state, rewardIdentity);
			out.getJSONObject("table").getJSONObject("replace").put("lotteryResult", new JSONArray().put(
					OfflineMultiSummons.presentation(receipt.getJSONObject("result"))));
		}
		return out;
	}

	public JSONArray eventPresentations(long now) throws IOException, ParseException, JSONException {
		return OfflineLiveEvents.presentations(state.getJSONObject("forge"), liveEvents, now);
	}

	public JSONObject eventView() throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
		JSONObject affected = new JSONObject();
		Iterator<String> names = state.getJSONObject("tables").keys();
		while (names.hasNext()) {
			String name = names.next();
			// Every table except the guest table is selected.
			if (!name.equals("guest")) affected.put(name, "");
		}
		return pull(new JSONObject().put("hash", affected));
	}

	public void exchangeCatalog(JSONObject shops) {
		exchangeShops = shops;
	}

	public void flushShopRefresh(JSONObject response) throws JSONException {
		// optInt returns 0 when "code" is absent, so such a response is treated as a success.
		if (response.optInt("code") != 0) return;
		boolean rankingRewards = state.getJSONObject("forge").optBoolean("rankingRewardRefreshPending");
		JSONObject dependentTables = state.getJSONObject("forge").optJSONObject("shopRefreshTables");
		boolean legacyShop = state.getJSONObject("forge").optBoolean("shopItemRefreshPending");
		// With nothing pending, the response is left untouched and the revision stays the same.
		if (!rankingRewards && !legacyShop && (dependentTables == null || dependentTables.length() == 0)) return;
		JSONObject responseTable = response.optJSONObject("table");
		if (responseTable == null) {
			responseTable = new JSONObject();
			response.put("table", responseTable);
		}
		JSONObject replace = responseTable.optJSONObject("replace");
		if (replace == null) {
			replace = new JSONObject();
			responseTable.put("replace", replace);
		}
		if (rankingRewards || legacyShop) {
			replace.put("item", copyJson(state.getJSONObject("tables").getJSONArray("item")));
		}
		if (dependentTables != null) {
			Iterator<String> names = dependentTables.keys();
			while (names.hasNext()) {
				String table = names.next();
				// Listed tables that no longer exist are skipped.
				if (state.getJSONObject("tables").has(table))
					replace.put(table, copyJson(state.getJSONObject("tables").getJSONArray(table)));
			}
		}
		if (rankingRewards) replace.put("info", new JSONArray(
				state.getJSONObject("tables").getJSONArray("info").toString()));
		// The flags are cleared only after the response holds the tables. Only the three forge
		// flags change and the tables stay as they were.
		JSONObject next = copyObject(state);
		next.getJSONObject("forge").remove("shopItemRefreshPending");
		next.getJSONObject("forge").remove("rankingRewardRefreshPending");
		next.getJSONObject("forge").remove("shopRefreshTables");
		next.put("revision", revision() + 1);
		write(next);
		state = next;
	}

	public JSONObject forgeCommand(JSONObject command, JSONObject forgeConfig, long now) throws IOException,
			NoSuchAlgorithmException, JSONException {
		return forgeCommand(command, forgeConfig, now, null, null);
	}

	public JSONObject forgeCommand(JSONObject command, JSONObject forgeConfig, long now, JSONObject healthLimits,
			JSONObject mpLimits) throws IOException,
			NoSuchAlgorithmException, JSONException {
		// Every accepted action bumps the revision, even if it changed nothing. An exception from
		// any branch leaves state unchanged.
		JSONObject next = copyObject(state);
		String action = command.getString("action");
		boolean rpgChanged = false;
		if (action.equals("settings")) {
			if (forgeSettingsReadOnly())
				throw new IOException("Settings change after this battle. " +
						"Finish or retire from the quest first.");
			// Copy through a string so the pace writes below do not alter the caller's command.
			JSONObject settings = new JSONObject(command.getJSONObject("settings").toString());
			OfflineSaveModes.checkChange(next, settings, command.optBoolean("confirmed"),
					forgeConfig.getJSONObject("forgeConfig"));
			// True only when the requested RPG mode differs from the current one.
			rpgChanged = OfflineSaveModes.rpgSettings(settings) ^
					OfflineSaveModes.rpg(state);
			if (rpgChanged && slotChangeReadOnly())
				throw new IOException("Finish the battle before changing RPG mode");
			if (settings.getString("rpgMode").equals("deathgame")) {
				// Deathgame mode always runs at fast pace.
				next.getJSONObject("forge").getJSONObject("settings").put("pace", "fast");
				settings.put("pace", "fast");
			} else if (next.getJSONObject("forge").getJSONObject("timeline")
					.optInt("timelineSchema") == 2 && forgeConfig.has("phase36Schedule")) {
				// The pace change goes through the calendar, and the pace stored by the calendar
				// then replaces the requested one.
				if (command.optString("settingKey").equals("pace") || !settings.getString("pace")
						.equals(next.getJSONObject("forge").getJSONObject("settings").getString("pace")))
					new OfflineCalendar(forgeConfig.getJSONObject("phase36Schedule"))
							.changePace(next, settings.getString("pace"));
				settings.put("pace", next.getJSONObject("forge").getJSONObject("settings").getString("pace"));
			}
			if (OfflineForge.changeSettings(next, settings, command.optBoolean("confirmed"),
					forgeConfig.getJSONObject("forgeConfig"))) {
				// Every roster member needs known HP/MP limits before health is restored.
				JSONArray roster = rosterIds();
				for (int index = 0; index < roster.length(); index++) {
					String pc = Long.toString(roster.getLong(index));
					// Limit maps are keyed by the decimal pcId. A null map or a missing key gives
					// 0.
					long maximumHealth = healthLimits == null ? 0L :
							healthLimits.optLong(pc);
					long mpLimit = mpLimits == null ? 0L : mpLimits.optLong(pc);
					// Each limit must be in 1..Integer.MAX_VALUE. One bad member aborts the whole
					// command before any health is restored.
					if (maximumHealth <= 0L || maximumHealth > Integer.MAX_VALUE ||
							mpLimit <= 0L || mpLimit > Integer.MAX_VALUE)
						throw new IOException("Maximum HP/MP not ready. Return to the roster " +
								"and retry turning RPG mode off.");
				}
				OfflineProgression.restoreHealth(next, roster, healthLimits, mpLimits);
			}
		} else if (action.equals("apSetting") || action.equals("recoverAp")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the battle before changing or recovering AP");
			if (action.equals("apSetting")) {
				// getBoolean would also accept the string "true". Only a JSON boolean passes here.
				if (!(command.get("enabled") instanceof Boolean))
					throw new IOException("Invalid AP setting");
				next.getJSONObject("forge").put("apCosts", command.getBoolean("enabled"));
			} else OfflineAp.recover(next, command.getLong("itemId"), command.getString("operation"), now);
			queueShopRefresh(state, next);
		} else if (action.equals("moveContentWeek") || action.equals("moveContentWeeks")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the battle before moving a schedule");
			OfflineCalendar calendar = new OfflineCalendar(forgeConfig.getJSONObject("phase36Schedule"));
			if (action.equals("moveContentWeeks")) {
				JSONObject weeks = command.getJSONObject("weeks");
				JSONObject expected = command.getJSONObject("expectedWeeks");
				// Both lanes are checked before either one moves, so a stale request moves
				// nothing.
				for (String lane : new String[] { "banner", "event" }) {
					if (calendar.week(OfflineCalendar.laneState(next, lane)) != expected.getInt(lane))
						throw new IOException("The schedule changed. Reopen Forge and choose the weeks again.");
				}
				for (String lane : new String[] { "banner", "event" })
					calendar.moveWeek(next, lane, weeks.getInt(lane));
			} else calendar.moveWeek(next, command.getString("lane"), command.getInt("week"));
			next.getJSONObject("forge").remove("rankingPayoutTimelineDay");
		} else if (action.equals("shopPurchase")) {
			OfflineForge.purchase(next, command.getString("product"), command.getString("operation"),
					forgeConfig, now);
			queueShopRefresh(state, next);
		} else if (action.equals("useLunch")) {
			if (slotChangeReadOnly())
				throw new IOException("Finish the quest before using recovery items");
			OfflineRecovery.use(next, command.getLong("pcId"), command.getString("operation"),
					healthLimits, mpLimits);
		} else if (action.equals("cubeBundle")) {
			OfflineForge.purchaseCubes(next, command.getString("operation"), forgeConfig, now);
		} else throw new IOException("Unknown Forge action");
		next.put("revision", revision() + 1);
		validate(next.getJSONObject("tables"));
		write(next);
		state = next;
		// The view is built from the new state. The flags report which kind of action ran.
		return forgeView().put("rpgChanged", rpgChanged).put("recoveryUsed",
				action.equals("useLunch"))
				.put("apChanged", action.equals("apSetting") || action.equals("recoverAp"));
	}

	public boolean forgeSettingsReadOnly() throws JSONException {
		return questInProgress(state);
	}

	public JSONObject forgeView() throws IOException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		// settings, daily and shop are copied through strings, so edits to the view do not reach
		// state. AP is computed from the current wall clock in seconds.
		return new JSONObject()
				.put("settings", new JSONObject(forge.getJSONObject("settings").toString()))
				.put("friendCode", OfflineSocial.code(state))
				.put("forgePoints", forge.getLong("forgePoints"))
				.put("cubes", state.getJSONObject("offlineWallet").optLong("free") +
						state.getJSONObject("offlineWallet").optLong("paid"))
				.put("ap", OfflineAp.view(state, System.currentTimeMillis() / 1000L))
				.put("daily", new JSONObject(forge.getJSONObject("daily").toString()))
				.put("shop", new JSONObject(forge.getJSONObject("shop").toString()))
				.put("modeBadge", OfflineSaveModes.badge(
						state.getJSONObject("forge").getJSONObject("settings")))
				.put("dailyPacks", OfflineDailyPacks.view(state))
				.put("calendar", calendarSnapshot())
				.put("settingsReadOnly", forgeSettingsReadOnly())
				.put("slotChangeReadOnly", slotChangeReadOnly());
	}

	Object gameplayToken() {
		return gameplayToken;
	}

	public JSONObject guestProfiles(JSONObject view, JSONObject board, long now) throws IOException,
			JSONException {
		JSONObject response = OfflineBots.profiles(state, view, board, now, true);
		response.getJSONObject("table").getJSONObject("replace")
				.put("follow", copyJson(state.getJSONObject("tables").getJSONArray("follow")))
				.put("follower", copyJson(state.getJSONObject("tables").getJSONArray("follower")));
		return response;
	}

	public JSONObject guild(String path, JSONObject request, JSONObject guildContent, JSONObject rankingContent,
			long now) throws IOException, JSONException {
		JSONObject next = copyObject(state);
		JSONObject response = OfflineGuilds.response(next, path, request, guildContent, rankingContent, now);
		// The write and revision bump happen only when the guild call actually changed the JSON.
		if (!sameJson(next, state)) {
			next.put("revision", revision() + 1);
			validate(next.getJSONObject("tables"));
			write(next);
			state = next;
		}
		return response;
	}

	/**
	 * Ids come first from the pc table, then from party slots. Each id appears once. A member
	 * qualifies when hp or mp is 0, and optLong also gives 0 when the field is missing.
	 */
	public JSONArray idleRecoveryCandidates() throws JSONException {
		JSONArray result = new JSONArray();
		// No idle recovery while slot changes are blocked or in RPG mode.
		if (slotChangeReadOnly() || OfflineSaveModes.rpg(state)) return result;
		Set<Long> candidates = new HashSet<>();
		JSONObject tables = state.getJSONObject("tables");
		JSONArray roster = tables.getJSONArray("pc");
		for (int index = 0; index < roster.length(); index++) {
			JSONObject member = roster.getJSONObject(index);
			if ((member.optLong("hp") == 0L || member.optLong("mp") == 0L) &&
					candidates.add(member.getLong("pcId")))
				result.put(member.getLong("pcId"));
		}
		JSONArray parties = tables.getJSONArray("party");
		for (int partyIndex = 0; partyIndex < parties.length(); partyIndex++) {
			JSONArray slots = parties.getJSONObject(partyIndex).getJSONArray("slots");
			for (int index = 0; index < slots.length(); index++) {
				JSONObject slotNode = slots.getJSONObject(index);
				// Slots with pcId 0 or less are ignored.
				long pcId = slotNode.optLong("pcId");
				if (pcId > 0 && (slotNode.optLong("hp") == 0L || slotNode.optLong("mp") == 0L) &&
						candidates.add(pcId)) result.put(pcId);
			}
		}
		return result;
	}

	public JSONObject lastMultiSummon() throws JSONException {
		return OfflineMultiSummons.view(state);
	}

	public boolean lightweightAcknowledgementReady(JSONObject request, long now) throws JSONException {
		return acknowledgementReady(request, now, true);
	}

	public void liveEvents(JSONObject observations, JSONObject catalog, OfflineLiveEvents.Log log) {
		liveEvents = observations;
		liveEventCatalog = catalog;
		liveEventLog = log;
	}

    /**
     * Grants at most one login bonus per six-hour-shifted day bucket and applies any due live
     * events. For example, now = 867600 (01:00 on epoch day 10) gives floorDiv(846000, 86400) = 9,
     * so it still counts as day 9.
     */
    public JSONObject login(JSONObject economy, long now) throws IOException,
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
        JSONObject configuredLogin = economy.getJSONObject("login");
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
                    economy.getJSONObject("groups").getJSONArray(Long.toString(groupId)), economy);
            OfflineForge.loginPoints(next, economy, now);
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
                    new OfflineLiveEventCatalog(economy, liveEventCatalog),
                    new OfflineStateGrantSink(this, next, economy), liveEventLog);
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

    public JSONObject lowerSkillSlots(JSONObject catalog, JSONObject request) throws IOException,
            JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before changing skill slots");
        }
        JSONObject next = copyBranches(new String[] {"pc"}, new String[] {"manualSkillSlots"});
        boolean changed = OfflineSkillSlots.lower(next, catalog, request);
        // An unchanged request writes nothing and keeps the revision.
        if (changed) {
            next.put("revision", revision() + 1);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return new JSONObject().put("restartRequired", changed);
    }

    public JSONObject lowerSkillSlotsLive(JSONObject catalog, JSONObject request, LiveSkillChange live)
            throws IOException, ClassNotFoundException, IllegalAccessException, InterruptedException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before changing skill slots");
        }
        JSONObject previous = state;
        JSONObject next = copyBranches(new String[] { "pc" },
                new String[] { "manualSkillSlots" });
        if (!OfflineSkillSlots.lower(next, catalog, request)) {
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

    public String nativeDeadlines(JSONObject economy, JSONObject bannerSchedule) throws IOException,
            JSONException {
        return OfflineDeadlines.nativeLabels(state, bannerSchedule, economy);
    }

    public void nativeLoginCatalog(JSONObject catalog) {
        nativeLoginCatalog = catalog;
    }

    long nextOrdinalRefresh() {
        return ordinalRefreshAt;
    }

    public JSONObject ordinalBattle(String action, JSONObject request, JSONObject ordinalContent,
            long now) throws IOException, NoSuchAlgorithmException, JSONException {
        return ordinalBattle(action, request, ordinalContent, new JSONObject(), now);
    }

    public JSONObject ordinalBattle(String action, JSONObject request, JSONObject ordinalContent,
            JSONObject economy, long now) throws IOException, NoSuchAlgorithmException,
            JSONException {
        JSONObject next = copyObject(state);
        // The schedule-adjusted content decides between the ranked and the plain battle path, so
        // it must replace ordinalContent first.
        ordinalContent = OfflineOrdinalSchedule.effective(next, ordinalContent, now);
        boolean natural = OfflineOrdinalRanked.enabled(ordinalContent);
        boolean changed = natural
                ? OfflineOrdinalRanked.battle(next, action, request, ordinalContent, economy, now)
                : OfflineOrdinal.battle(next, action, request, ordinalContent, now);
        if (changed) {
            // Vitals are finished only on a clear that actually changed the state.
            if (action.equals("/api/pvp/clear")) {
                OfflineOrdinalVitals.finish(next, request.optJSONObject("_forgeVitals"));
            }
            OfflinePermanentMissions.update(
                    next, economy, "observe", 0L, null, now);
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

    public String ordinalEndLabel(JSONObject ordinalContent) throws IOException, JSONException {
        JSONObject schedule = ordinalContent.optJSONObject("weeklySchedule");
        return schedule == null || !schedule.optBoolean("enabled")
                ? ""
                : OfflineOrdinalSchedule.endLabel(state, schedule);
    }

    public JSONObject ordinalMatching(JSONObject request, JSONObject ordinalContent, JSONObject economy,
            long now) throws IOException, JSONException {
        // Unlike the other battle actions, matching always bumps the revision and writes, even if
        // nothing changed.
        JSONObject next = copyObject(state);
        OfflineOrdinal.matching(next, request, OfflineOrdinalSchedule.effective(next, ordinalContent, now),
                economy, now);
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
        return ordinalResponse();
    }

    public JSONArray ordinalParticipants() throws JSONException {
        return OfflineOrdinalVitals.participants(state);
    }

    public JSONObject passAction(JSONObject request, JSONObject economy) throws IOException,
            NoSuchAlgorithmException, JSONException {
        if (slotChangeReadOnly()) {
            throw new IOException("Finish or retire the battle before claiming or using tickets");
        }
        JSONObject next = copyObject(state);
        JSONObject result;
        if (request.optString("action").equals("refresh")) {
            result = new JSONObject()
                    .put("refreshed", OfflineOpenPasses.refresh(next, request, economy))
                    .put("restartRequired", true);
        } else {
            JSONObject policy = OfflinePassRuntime.policy(next, economy);
            OfflineSeasonPass.open(next, economy, policy);
            result = OfflinePassRuntime.action(next, request, economy);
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

    public JSONObject passSelection(JSONObject economy) throws IOException, JSONException {
        JSONArray choices = new JSONArray();
        for (JSONObject pass : OfflineHolidayPasses.presentationOrder(state, economy)) {
            choices.put(new JSONObject()
                    .put("seasonId", pass.getLong("seasonId"))
                    .put("season", pass.getInt("season")));
        }
        return new JSONObject()
                .put("choices", choices)
                .put("active", OfflinePassRuntime.policy(state, economy).getLong("earningSeasonId"));
    }

    public JSONObject passView(JSONObject request) throws IOException, JSONException {
        return OfflinePassRuntime.view(state, request);
    }

    public void playtime(long delta, long mono, long wall, long boot, boolean active)
            throws IOException, JSONException {
        // This always bumps the revision and writes, even when the counters did not move.
        JSONObject next = copyBranches(new String[0], new String[] {"playtime"});
        OfflinePlaytimeCounter.record(next, delta, mono, wall, boot, active);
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

    public void prepareBotSkills(JSONObject rankingContent) throws IOException, JSONException {
        JSONObject next = copyBranches(new String[] {"profileTracker"}, new String[0]);
        OfflineBotProfiles.detachRefreshBranches(next);
        // Each call is placed left of `||`, so every step runs even after an earlier one has
        // reported a change.
        boolean changed = OfflineBotRetention.apply(next, rankingContent);
        changed = OfflineBots.refreshSkills(next, rankingContent) || changed;
        changed = OfflineBotProfiles.player(next, rankingContent) || changed;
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

    public void prepareCathedral(JSONObject cathedralSchedule, long now) {
        try {
            JSONObject next = copyBranches(new String[] {
                    "towerEventStatus", "pcTowerStatus", "eventLockStatus"
            }, new String[] {"cathedralSchedule"});
            if (!OfflineCathedral.advance(next, cathedralSchedule, now)) return;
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

    private static final String RANKING_PAYOUTS_ENABLED = "rankingPayoutsEnabled";
    private static final String RANKING_PAYOUT_DAY = "rankingPayoutObservedBucket";
    private static final String RANKING_PAYOUT_TIMELINE_DAY = "rankingPayoutTimelineDay";
    /**
     * Daily buckets roll over six hours after each midnight of epoch time.
     */
    private static final long DAILY_PACK_RESET_SHIFT_SECONDS = 6L * 3600L;
    private static final long DAILY_PACK_SECONDS_PER_DAY = 24L * 3600L;

    public void prepareDailyPacks(JSONObject economy, long unixSeconds) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject forge = state.getJSONObject("forge");
        JSONObject current = forge.optJSONObject("dailyPacks");
        // floorDiv keeps bucket edges right before the epoch. For example, unixSeconds 97200
        // (03:00 on day 1) gives (97200 - 21600) / 86400 = 0, so it still counts as day 0.
        long day = Math.floorDiv(unixSeconds - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
        // Skips only when the repair marker is set, packs already exist for this or a later day,
        // and ownership has not changed. Otherwise packs are prepared again, even on the same day.
        if (forge.optInt("valuePackCubeRepairVersion") >= 1
                && current != null && day <= current.getLong("day")
                && !OfflineDailyPacks.newOwnership(state, economy)) return;
        // The shop refresh is queued from the old state onto the new copy, before the revision is
        // raised.
        JSONObject next = copyObject(state);
        if (!OfflineDailyPacks.prepare(next, economy, unixSeconds)) return;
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
            JSONArray questStatus = state.getJSONObject("tables").getJSONArray("questStatus");
            // Only the first questStatus row is compared. The player's quest and level must both
            // match the encounter.
            if (questStatus.getJSONObject(0).getLong("questId") != encounter.getLong("questId")
                    || questStatus.getJSONObject(0).getInt("level") != encounter.getInt("level")) return;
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

    public void prepareEventRows(JSONObject eventContent, JSONObject cathedralSchedule,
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
            JSONArray ids = eventContent.getJSONArray(visibility ? "events" : name);
            Set<Long> persisted = new HashSet<>();
            Set<Long> openIds = visibility ? OfflineCalendar.ids(ids) : Collections.emptySet();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                long id = row.getLong(idField);
                // persisted holds the ids that already have rows. In the loop below, add()
                // returning false skips both ids that already have rows and ids repeated in the
                // event content list.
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

    public JSONObject prepareEvents(JSONObject eventContent)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        // A null schedule and time 0 skip the cathedral step.
        return prepareEvents(eventContent, null, 0);
    }

    public JSONObject prepareEvents(JSONObject eventContent, JSONObject cathedralSchedule,
            long unixSeconds) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        prepareEventRows(eventContent, cathedralSchedule, unixSeconds);
        return pull();
    }

    public void prepareExplorationKeys(JSONObject economy)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (slotChangeReadOnly()
                || !OfflineExplorationKeys.due(state)) return;
        JSONObject next = copyBranches(new String[]{"gift"},
                new String[]{"claims", "rewardDeliveries", "audit", "pendingRewards"});
        if (!OfflineExplorationKeys.deliver(next, economy)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareFloorRewards(JSONObject economy, JSONObject rankingContent)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!OfflineFloorRewards.pending(state, rankingContent)) return;
        JSONObject next = copyObject(state);
        if (!OfflineFloorRewards.reconcile(next, economy, rankingContent)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareForge(JSONObject economy)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // This is read before recoverDuplicateRewards runs, so it reflects the state from before
        // that step.
        boolean apologyPending = developerApologyPending(state, economy);
        recoverDuplicateRewards(economy);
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
            JSONArray owned = OfflineEconomy.ownedCustomizationGifts(state, economy);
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
                economy.getLong("devGiftId"), economy.getLong("devGiftReason"),
                30L * 100L, "forge.devgift.v1", false);
        if (apologyPending) changed = issueDeveloperApology(next, economy) || changed;
        changed = OfflineEconomy.repairCustomTrackers(next, economy) || changed;
        changed = OfflineEconomy.settleOwnedCustomizationGifts(next, economy) || changed;
        changed = OfflineScouts.testGrant(next, economy) || changed;
        changed = OfflineProgression.prepare(next, economy) || changed;
        changed = OfflineProgression.preregistration(next, economy) || changed;
        changed = OfflineProgression.enableLevelUpper(next) || changed;
        changed = OfflineQuestRewards.recoverStoryScenes(next, economy) || changed;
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
        changed = OfflineMissions.update(next, economy, "observe", 0, null,
                System.currentTimeMillis() / 1000L) || changed;
        changed = OfflineForge.loginPoints(next, economy,
                System.currentTimeMillis() / 1000L) || changed;
        // The test gift is issued only while its run key matches the timeline's current run key.
        if (economy.optBoolean("testGiftEnabled")
                && economy.optString("testGiftRunKey").equals(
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

    public void prepareGuild(JSONObject guildContent, JSONObject rankingContent,
            long unixSeconds) throws IOException, JSONException {
        // With bot identity version 2, only the guild branches are copied. Otherwise the whole
        // state is copied.
        JSONObject next = state.getJSONObject("forge").optInt("botIdentityVersion") == 2
                ? copyBranches(
                new String[]{"guildNotification", "guildMemberInvite", "tutorial"},
                new String[]{"localGuilds", "guildMembership", "guildChats",
                        "botProfiles"})
                : copyObject(state);
        OfflineGuilds.prepareTop(next, guildContent, rankingContent, unixSeconds);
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

    public void prepareOrdinal(JSONObject ordinalContent, long unixSeconds) throws IOException, JSONException {
        JSONObject next = copyBranches(new String[]{"pvp", "pvpStatus", "pvpNpcParty"},
                new String[]{"ordinalSchedule", "ordinalRanked"});
        JSONObject schedule = OfflineOrdinalSchedule.effective(next, ordinalContent, unixSeconds);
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

    public void prepareOwnedCustomizationGifts(JSONObject economy) throws IOException, NoSuchAlgorithmException,
            JSONException {
        if (OfflineEconomy.ownedCustomizationGifts(state, economy).length() == 0) return;
        JSONObject next = copyObject(state);
        if (!OfflineEconomy.settleOwnedCustomizationGifts(next, economy)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void preparePasses(JSONObject economy, boolean openBundles)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject next = copyBranches(new String[]{"item", "seasonReward", "season", "premiumPass",
                "lotteryInfo", "lotteryLockStatus"},
                new String[]{"seasonInstances", "nativeSeasonFlags", "imaginationExchangeLocks"});
        // The pass policy is worked out again before each step, because each step can change next.
        OfflineHolidayPasses.prepare(next, economy, OfflinePassRuntime.policy(next, economy));
        if (openBundles && OfflineSeasonPass.bundlePending(next, economy,
                OfflinePassRuntime.policy(next, economy))) {
            // Bundles are opened on a full copy of the prepared state.
            next = copyObject(next);
            OfflineSeasonPass.open(next, economy, OfflinePassRuntime.policy(next, economy));
        }
        OfflineSeasonPass.prepare(next, economy);
        OfflineImaginationExchange.prepare(next, economy);
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
    }

    public void preparePlayerTrackers(JSONObject rankingContent) throws JSONException {
        // Only profileTracker is copied. The bot-profile step must keep its changes to that table.
        JSONObject next = copyBranches(new String[]{"profileTracker"}, new String[0]);
        if (!OfflineBotProfiles.player(next, rankingContent)) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareRankingPayouts(JSONObject economy, long unixSeconds)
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
                == economy.optBoolean(RANKING_PAYOUTS_ENABLED, true)) return;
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
        OfflineRankingPayouts.prepare(next, economy, unixSeconds);
        // The markers are recorded whatever the payout step did. Because of that, this path always
        // raises the revision and writes.
        next.getJSONObject("forge").put(RANKING_PAYOUT_DAY, bucket)
                .put(RANKING_PAYOUT_TIMELINE_DAY, timelineDay)
                .put(RANKING_PAYOUTS_ENABLED, economy.optBoolean(RANKING_PAYOUTS_ENABLED, true));
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    public void prepareSandboxEquipment(JSONObject slotContent) throws IOException, JSONException {
        if (!OfflineSlotPolicy.unbound(state)) return;
        boolean jobSkills = OfflineNewSave.sandboxSkillsPending(state, slotContent);
        // The pc table is copied only when job skills are pending, because only that step needs
        // it.
        JSONObject next = copyBranches(jobSkills ? new String[]{"equipmentStock", "questProgress",
                "systemFlag", "item", "info", "pc"} : new String[]{"equipmentStock", "questProgress",
                "systemFlag", "item", "info"}, new String[0]);
        // Each sandbox step runs, and a change from any one of them is enough to save.
        boolean changed = OfflineNewSave.maximizeSandboxEquipment(next, slotContent);
        if (jobSkills) changed = OfflineNewSave.maximizeSandboxSkills(next, slotContent) || changed;
        changed = OfflineNewSave.provisionSandboxRings(next, slotContent, false) || changed;
        changed = OfflineNewSave.provisionSandboxAbilities(
                next, slotContent, false) || changed;
        changed = OfflineNewSave.completeSandboxQuests(next, slotContent) || changed;
        if (!changed) return;
        next.put("revision", revision() + 1L);
        validate(next.getJSONObject("tables"));
        write(next);
        state = next;
    }

    private static final String BACKUP_NAME = "save-before-tower-recovery-v1.json";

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

    public void prepareSocialFriends(JSONObject rankingContent, long timestamp)
            throws IOException, JSONException {
        long cacheVersion = OfflineSocialCache.version();
        // Skips all work while the social cache version is the one already applied.
        if (cacheVersion == socialCacheVersion) return;
        JSONObject next = copyBranches(new String[]{"follow", "follower", "guest"},
                new String[0]);
        OfflineSocialProfiles.syncFriends(next, rankingContent, timestamp);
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
            JSONObject wouContent, JSONObject economy, long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject current = state.getJSONObject("forge").optJSONObject("wouSchedule");
        // Reuses the stored schedule when it already reaches the bucket for `now` and the
        // world policy, native and payout flags match. A missing rankingPayoutsEnabled counts as
        // true.
        if (current != null && current.optLong("lastBucket")
                >= OfflineWarSchedule.bucket(now)
                && state.getJSONObject("forge").optInt("wouWorldPolicy") == 2
                && state.getJSONObject("forge").optBoolean("wouNativeEnabled")
                && state.getJSONObject("forge").optBoolean("wouPayoutsEnabled")
                == economy.optBoolean("rankingPayoutsEnabled", true)) {
            return current;
        }
        JSONObject next = copyPreparation();
        new OfflineWarRuntime(wouContent).prepare(next, economy, now);
        next.getJSONObject("forge").put("wouWorldPolicy", 2)
                .put("wouNativeEnabled", true)
                .put("wouPayoutsEnabled",
                        economy.optBoolean("rankingPayoutsEnabled", true));
        // Revision is bumped and the file written only when preparation actually changed the save.
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return copyObject(state.getJSONObject("forge").getJSONObject("wouCompetition"));
    }

    public void projectAp(JSONObject response) throws JSONException {
        OfflineAp.project(state, response);
    }

    void projectMenuTables(JSONObject tables) throws JSONException {
        OfflinePresentGifts.project(tables, state);
        if (tables == null) return;
        JSONArray missions = tables.optJSONArray("mission");
        if (missions != null) tables.put("mission", missionView(missions));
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

    public JSONObject push(JSONObject request, JSONObject maxHp, JSONObject maxMp)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return push(request, maxHp, maxMp, new JSONObject());
    }

    public JSONObject push(JSONObject request, JSONObject maxHp, JSONObject maxMp, JSONObject master)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONArray changes = request.getJSONArray("table");
        String receiptKey = null;
        String receiptsName = "offlineEquipmentPushReceipts";
        if (OfflineEquipmentEvolution.candidate(changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineEquipmentEvolutionPushReceipts";
        } else if (OfflineWeaponExchange.candidate(changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineWeaponExchangePushReceipts";
        } else if (OfflineEquipmentUpdates.crafting(state, changes)) {
            receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
            receiptsName = "offlineCraftingPushReceipts";
        }
        boolean apBatch = OfflineAp.nativeCandidate(request);
        String apReceipt = null;
        if (apBatch) {
            apReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (apBatch && state.getJSONObject("forge").optJSONObject("apPushReceipts") != null
                && state.getJSONObject("forge").getJSONObject("apPushReceipts").has(apReceipt)) {
            return pull();
        }
        boolean bpBatch = OfflineBpRecovery.candidate(request);
        String bpReceipt = null;
        if (bpBatch) {
            bpReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (bpBatch && state.optJSONObject("offlineBpRecoveryPushReceipts") != null
                && state.getJSONObject("offlineBpRecoveryPushReceipts").has(bpReceipt)) {
            return bpRecoveryResponse();
        }
        boolean natureMedicine = bpBatch && OfflineBpRecovery.changes(state, request);
        boolean lunchBatch = OfflineRecovery.nativeBatch(request);
        String lunchReceipt = null;
        if (lunchBatch) {
            lunchReceipt = OfflineEquipmentUpdates.fingerprint(changes);
        }
        if (lunchBatch && state.optJSONObject("offlineLunchPushReceipts") != null
                && state.getJSONObject("offlineLunchPushReceipts").has(lunchReceipt)) {
            return new JSONObject().put("code", 0);
        }
        for (int i = 0; i < changes.length(); i++) {
            if (changes.getJSONObject(i).getJSONObject("delete").length() > 0
                    && changes.getJSONObject(i).getJSONObject("delete").has("equipmentStock")) {
                if (receiptKey == null) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                }
                break;
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("put").has("stage")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineChestPushReceipts";
                    break;
                }
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("delete").has("eventQuestRankingBattleResult")
                        || changes.getJSONObject(i).getJSONObject("delete").has("eventFloorRankingBattleResult")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineRankingCleanupPushReceipts";
                    break;
                }
            }
        }
        if (receiptKey == null) {
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getJSONObject("delete").has("pcTowerStatus")) {
                    receiptKey = OfflineEquipmentUpdates.fingerprint(changes);
                    receiptsName = "offlineCathedralPushReceipts";
                    break;
                }
            }
        }
        // A batch already recorded in its receipt table is acknowledged without being applied again.
        if (receiptKey != null && state.optJSONObject(receiptsName) != null
                && state.getJSONObject(receiptsName).has(receiptKey)) {
            return new JSONObject().put("code", 0);
        }
        JSONObject converted = copyObject(state);
        JSONObject currentTables = converted.getJSONObject("tables");
        JSONArray rows = request.getJSONArray("table");
        boolean recoveryTouched = false;
        boolean towerTouched = false;
        boolean bpRecoveryTouched = false;
        boolean apRecoveryTouched = false;
        boolean deathVitalsTouched = false;
        boolean questProgressTouched = false;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONObject delete = row.getJSONObject("delete");
            JSONObject put = copyObject(row.getJSONObject("put"));
            boolean wouConsumed = OfflineWeaponExchange.apply(converted, put, delete, master);
            boolean evolutionConsumed = !wouConsumed && OfflineEquipmentEvolution.apply(converted, put, delete);
            if (!wouConsumed && !evolutionConsumed) {
                OfflineEquipmentUpdates.craft(converted, put, delete, master);
            }
            if (natureMedicine) {
                if (row.getJSONObject("delete").has("item") || row.getJSONObject("delete").has("pvp")) {
                    throw new IOException("BP recovery cannot delete inventory or seasons");
                }
                bpRecoveryTouched = OfflineBpRecovery.apply(converted, put, System.currentTimeMillis() / 1000L) || bpRecoveryTouched;
            }
            if (apBatch && delete.has("item")) {
                throw new IOException("AP recovery cannot delete inventory rows");
            }
            apRecoveryTouched = OfflineAp.nativeRecovery(converted, put, System.currentTimeMillis() / 1000L) || apRecoveryTouched;
            long recoveredPcId = OfflineRecovery.validateNative(converted, put, maxHp, maxMp);
            deathVitalsTouched = OfflineDeathVitals.protect(converted, put, recoveredPcId) || deathVitalsTouched;
            OfflineImaginationExchange.acknowledge(currentTables, put);
            OfflineWeaponExchange.acknowledge(put, exchangeShops);
            OfflineExchangeShops.acknowledge(currentTables, put, exchangeShops);
            delete = OfflineGuestUpdates.remove(currentTables, delete, put);
            if (converted.getJSONObject("forge").optBoolean("wouNativeEnabled")) {
                delete = OfflineWarRuntime.acknowledge(converted, put, delete);
            }
            delete = OfflineRankings.removeBattleResultCache(currentTables, delete);
            delete = OfflineCathedral.removeHealth(converted, delete, put);
            if (!wouConsumed && !evolutionConsumed) {
                OfflineEquipmentUpdates.consume(currentTables, delete, put);
            }
            OfflinePresentationAcks.ordinal(currentTables, put);
            Iterator<String> keys = put.keys();
            while (keys.hasNext()) {
                String tableName = keys.next();
                JSONArray incoming = put.getJSONArray(tableName);
                JSONArray current = currentTables.getJSONArray(tableName);
                if (Arrays.asList("anotherForce", "boostSetting", "battleLog", "homeSetting", "info",
                        "lotteryResult", "position", "pvpResult", "pvpStatus", "questResult", "questSetting",
                        "questStatus", "questSupporterSlot", "raidEventWorldBossDailyResult",
                        "raidEventWorldBossDefeatResult", "rushEventStatus", "setting", "towerEventStatus")
                        .contains(tableName)) {
                    if (incoming.length() != 1) {
                        throw new IOException("Invalid singleton update");
                    }
                    JSONObject replacement = new JSONObject(incoming.getJSONObject(0).toString());
                    if (tableName.equals("towerEventStatus") && converted.getJSONObject("forge").has("cathedralSchedule")) {
                        if (!OfflineCathedral.acceptSelection(converted, replacement)) {
                            continue;
                        }
                        replacement.put("userId", currentTables.getJSONArray("info").getJSONObject(0).getLong("userId"));
                    }
                    if (tableName.equals("towerEventStatus")) {
                        towerTouched = true;
                    }
                    if (tableName.equals("info") && converted.getJSONObject("forge").has("guildMembership")) {
                        replacement.remove("guildId");
                        replacement.remove("lastGuildJoinedAt");
                    }
                    if (tableName.equals("info")) {
                        replacement.remove("baseAp");
                        replacement.remove("baseApUpdatedAt");
                    }
                    merge(current.getJSONObject(0), replacement);
                    continue;
                }
                String[] key;
                if (tableName.equals("stageStatus")) {
                    key = new String[] { "stageId", "filterType" };
                } else if (tableName.equals("stage")) {
                    key = new String[] { "stageLevelId" };
                } else if (tableName.equals("gift")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("guildChatLastRead")) {
                    key = new String[] { "guildId" };
                } else if (tableName.equals("questNovelFlag")) {
                    key = new String[] { "index" };
                } else if (tableName.equals("tutorial")) {
                    key = new String[] { "tutorialId" };
                } else if (tableName.equals("systemFlag")) {
                    key = new String[] { "systemFlagId" };
                } else if (tableName.equals("pcTowerStatus") || tableName.equals("pc")) {
                    key = new String[] { "pcId" };
                } else if (tableName.equals("equipmentStock")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("equipmentSpecie")) {
                    key = new String[] { "equipmentSpecieId" };
                } else if (tableName.equals("equipmentExchange")) {
                    key = new String[] { "equipmentExchangeId" };
                } else if (tableName.equals("imaginationStock")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("imaginationSpecie")) {
                    key = new String[] { "imaginationId" };
                } else if (tableName.equals("item")) {
                    key = new String[] { "itemId" };
                } else if (tableName.equals("party") || tableName.equals("supporterPcSlot")) {
                    key = new String[] { "id" };
                } else if (tableName.equals("area")) {
                    key = new String[] { "areaId" };
                } else if (tableName.equals("questProgress")) {
                    key = new String[] { "questLevelId", "level" };
                } else if (tableName.equals("enemySpecie")) {
                    key = new String[] { "enemySpecieId" };
                } else if (tableName.equals("playHistory")) {
                    key = new String[] { "historyType" };
                } else if (tableName.equals("profileTracker")) {
                    key = new String[] { "profileTrackerId" };
                } else if (tableName.equals("eventProgress")) {
                    key = new String[] { "eventId" };
                } else if (tableName.equals("eventQuestRankingBattleResult")
                        || tableName.equals("eventFloorRankingBattleResult")) {
                    key = new String[] { "userId", "eventId" };
                } else if (tableName.equals("eventLockStatus")) {
                    key = new String[] { "eventId" };
                } else if (tableName.equals("mission")) {
                    key = new String[] { "missionId" };
                } else if (tableName.equals("exchangedItem")) {
                    key = new String[] { "exchangeOutputItemId" };
                } else if (tableName.equals("loginBonus")) {
                    key = new String[] { "loginBonusId" };
                } else if (tableName.equals("lotteryInfo")) {
                    key = new String[] { "lotteryId" };
                } else if (tableName.equals("season")) {
                    key = new String[] { "seasonId" };
                } else if (tableName.equals("seasonReward")) {
                    key = new String[] { "seasonRewardId" };
                } else if (tableName.equals("premiumPass")) {
                    key = new String[] { "premiumPassId" };
                } else if (tableName.equals("gamelibProduct")) {
                    key = new String[] { "gamelibProductId" };
                } else if (tableName.equals("pvp")) {
                    key = new String[] { "pvpId" };
                } else if (tableName.equals("guest")) {
                    key = new String[] { "guestUserId" };
                } else if (tableName.equals("rankingScore")) {
                    key = new String[] { "userId", "eventId", "questId", "questLevel", "groupId" };
                } else {
                    throw new IOException("Unmapped update table");
                }
                for (int entryIndex = 0; entryIndex < incoming.length(); entryIndex++) {
                    JSONObject replacement = new JSONObject(incoming.getJSONObject(entryIndex).toString());
                    if (tableName.equals("tutorial") || tableName.equals("systemFlag") || tableName.equals("stage")
                            || tableName.equals("questNovelFlag") || tableName.equals("gift")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.optLong("userId", ownerId);
                        if (userId != 0 && userId != ownerId) {
                            throw new IOException("Tutorial acknowledgement owner mismatch");
                        }
                        replacement.put("userId", ownerId);
                    }
                    if (tableName.equals("eventQuestRankingBattleResult") || tableName.equals("eventFloorRankingBattleResult")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.getLong("userId");
                        long eventId = replacement.getLong("eventId");
                        JSONObject status = state.getJSONObject("tables")
                                .getJSONArray("questStatus").getJSONObject(0);
                        boolean self = userId == 0 || userId == ownerId;
                        boolean storedEvent = false;
                        if (!self) {
                            for (int cached = 0; cached < current.length(); cached++) {
                                JSONObject existing = current.getJSONObject(cached);
                                storedEvent = storedEvent
                                        || existing.optLong("userId") == userId
                                        && existing.optLong("eventId") == eventId;
                            }
                        }
                        if (eventId <= 0 || (self
                                ? status.optLong("eventId") != eventId || status.optLong("questId") <= 0
                                : !storedEvent)) {
                            throw new IOException("Ranking battle result identity mismatch");
                        }
                        for (String counter : new String[] {"score", "incarnateCount"}) {
                            long value = replacement.getLong(counter);
                            if (value < 0 || value > Integer.MAX_VALUE) {
                                throw new IOException("Invalid ranking battle result counter");
                            }
                        }
                        if (tableName.equals("eventFloorRankingBattleResult")) {
                            for (String counter : new String[] {"floor", "dealtDamageHpRatio"}) {
                                long value = replacement.getLong(counter);
                                if (value < 0 || value > Integer.MAX_VALUE) {
                                    throw new IOException("Invalid floor ranking result counter");
                                }
                            }
                        }
                        JSONArray slots = replacement.getJSONArray("slots");
                        if (slots.length() > 7) {
                            throw new IOException("Invalid ranking battle result slots");
                        }
                        for (int slot = 0; slot < slots.length(); slot++) {
                            slots.getJSONObject(slot);
                        }
                        replacement.put("userId", self ? ownerId : userId);
                    }
                    if (tableName.equals("supporterPcSlot")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long userId = replacement.optLong("userId", ownerId);
                        long slotId = replacement.getLong("id");
                        if ((userId != 0 && userId != ownerId) || slotId <= 0 || slotId > Integer.MAX_VALUE) {
                            throw new IOException("Invalid support slot identity");
                        }
                        JSONObject base = OfflineEconomy.find(current, "id", slotId);
                        JSONObject normalized = base == null ? new JSONObject()
                                : new JSONObject(base.toString());
                        merge(normalized, replacement);
                        normalized.put("userId", ownerId);
                        long supportPcId = normalized.getLong("pcId");
                        int elementType = normalized.getInt("elementType");
                        if (supportPcId < 0
                                || supportPcId != 0 && OfflineEconomy.find(currentTables.getJSONArray("pc"), "pcId",
                                supportPcId) == null
                                || elementType < 0 || elementType > 64
                                || elementType != 0 && (elementType - 1 & elementType) != 0) {
                            throw new IOException("Invalid support character");
                        }
                        for (String equipmentId : new String[] {"weaponEquipmentStockId",
                                "armorEquipmentStockId", "badgeEquipmentStockId"}) {
                            long stockId = normalized.getLong(equipmentId);
                            if (stockId < 0 || stockId != 0 && OfflineEconomy.find(currentTables.getJSONArray("equipmentStock"),
                                    "id", stockId) == null) {
                                throw new IOException("Unknown support equipment");
                            }
                        }
                        replacement = normalized;
                    }
                    for (String keyName : key) {
                        replacement.get(keyName);
                    }
                    int match = -1;
                    for (int entry = 0; entry < current.length(); entry++) {
                        JSONObject existing = current.getJSONObject(entry);
                        boolean equal = true;
                        for (String keyName : key) {
                            if (!existing.get(keyName).toString().equals(replacement.get(keyName).toString())) {
                                equal = false;
                            }
                        }
                        if (equal) {
                            match = entry;
                            break;
                        }
                    }
                    if (tableName.equals("questProgress") && match >= 0) {
                        OfflineQuestProgress.preserve(current.getJSONObject(match), replacement);
                        questProgressTouched = true;
                    }
                    if (tableName.equals("rankingScore")) {
                        // Ranking scores are only acknowledged, never stored.
                        OfflinePresentationAcks.ranking(replacement);
                        continue;
                    }
                    else if (tableName.equals("lotteryInfo") && match >= 0 && replacement.has("readState")) {
                        int readState = replacement.getInt("readState");
                        if (readState < 0 || readState > 1) {
                            throw new IOException("Invalid scout acknowledgement");
                        }
                        replacement.put("readState", Math.max(readState, currentTables.getJSONArray("lotteryInfo")
                                .getJSONObject(match).optInt("readState")));
                    }
                    else if ((tableName.equals("season") || tableName.equals("seasonReward")
                            || tableName.equals("premiumPass")) && match >= 0) {
                        JSONObject normalized = current.getJSONObject(match);
                        JSONObject info = currentTables.getJSONArray("info").getJSONObject(0);
                        long ownerId = info.getLong("userId");
                        if (replacement.optLong("userId", ownerId) != ownerId) {
                            throw new IOException("Season acknowledgement owner mismatch");
                        }
                        if (tableName.equals("season")) {
                            JSONObject seasonState = new JSONObject(normalized.toString());
                            for (String flag : new String[] {"readState", "premiumPassPopupReadState1",
                                    "premiumPassPopupReadState2"}) {
                                if (replacement.has(flag)) {
                                    seasonState.put(flag, replacement.getInt(flag) & 1);
                                }
                            }
                            replacement = seasonState;
                        } else {
                            replacement = new JSONObject(normalized.toString());
                        }
                    } else if ((tableName.equals("season") || tableName.equals("seasonReward")
                            || tableName.equals("premiumPass")) && match < 0) {
                        throw new IOException("Unknown season acknowledgement");
                    }
                    if (tableName.equals("gift")) {
                        if (match < 0) {
                            if (!put.has("stage") || put.getJSONArray("stage").length() == 0) {
                                if (!OfflineChestGifts.verified(state, put, master)) {
                                    throw new IOException("Invalid native chest gift");
                                }
                            }
                            if (!put.has("stageStatus") || put.getJSONArray("stageStatus").length() == 0
                                    || currentTables.getJSONArray("questStatus")
                                    .getJSONObject(0).optLong("questId") == 0
                                    || replacement.getLong("id") <= 0
                                    || replacement.getLong("amount") <= 0
                                    || replacement.getLong("amount") > Integer.MAX_VALUE
                                    || replacement.getInt("rewardType") != 3
                                    || replacement.getInt("state") != 0) {
                                throw new IOException("Invalid native chest gift");
                            }
                            current.put(replacement);
                        } else {
                            JSONObject known = current.getJSONObject(match);
                            for (String identityKey : new String[] {"rewardType", "itemId", "amount",
                                    "reasonId", "senderType", "senderId"}) {
                                if (!known.get(identityKey).toString().equals(replacement.get(identityKey).toString())) {
                                    throw new IOException("Chest gift identity changed");
                                }
                            }
                            if (known.optInt("state") == 2) {
                                replacement.put("state", 2);
                            } else if (converted.optJSONObject("offlineClaimedGifts") != null
                                    && converted.getJSONObject("offlineClaimedGifts")
                                    .has(Long.toString(replacement.getLong("id")))) {
                                replacement.put("state", 2);
                            }
                            merge(known, replacement);
                        }
                        continue;
                    }
                    if (tableName.equals("guest")) {
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        long guestId = replacement.getLong("guestUserId");
                        long userId = replacement.optLong("userId", ownerId);
                        if (guestId <= 0 || userId != 0 && userId != ownerId
                                || replacement.has("info") && replacement.getJSONObject("info").getLong("userId") != guestId) {
                            throw new IOException("Mismatched public profile acknowledgement");
                        }
                        continue;
                    }
                    if (tableName.equals("mission")
                            && converted.getJSONObject("forge").optJSONObject("recurringMissions") != null
                            && converted.getJSONObject("forge").getJSONObject("recurringMissions")
                            .has(Long.toString(replacement.getLong("missionId")))) {
                        if (match < 0) {
                            throw new IOException("Unknown recurring mission acknowledgement");
                        }
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.getLong("missionId") / 10000 == 1500001) {
                            merge(known, replacement);
                        } else if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0
                            && OfflineEventMissions.owns(master, replacement.getLong("missionId"))) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0 && current.getJSONObject(match).optInt("state") == 3) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0 && current.getJSONObject(match).optInt("state") == 4) {
                        JSONObject known = current.getJSONObject(match);
                        if (replacement.has("readState")) {
                            known.put("readState", replacement.get("readState"));
                        }
                        continue;
                    }
                    if (tableName.equals("mission") && match >= 0) {
                        OfflinePermanentMissions.mergeAcknowledgement(current.getJSONObject(match), replacement);
                        continue;
                    }
                    if (tableName.equals("equipmentStock")) {
                        JSONObject normalized;
                        if (match < 0) {
                            throw new IOException("Unknown equipment stock update");
                        }
                        normalized = current.getJSONObject(match);
                        if (replacement.has("equipmentId")
                                && replacement.getLong("equipmentId") != normalized.getLong("equipmentId")) {
                            throw new IOException("Equipment identity changed");
                        }
                        long ownerId = currentTables.getJSONArray("info").getJSONObject(0).getLong("userId");
                        if (normalized.getLong("userId") != ownerId || replacement.has("userId")
                                && replacement.getLong("userId") != 0 && replacement.getLong("userId") != ownerId) {
                            throw new IOException("Equipment owner changed");
                        }
                        replacement.put("userId", ownerId);
                        if (replacement.optInt("refiningLevel", normalized.optInt("refiningLevel")) < 1
                                || replacement.optInt("limitBreakCount", normalized.optInt("limitBreakCount")) < 0) {
                            throw new IOException("Invalid equipment progression");
                        }
                    } else if (tableName.equals("pvp")) {
                        if (match < 0) {
                            throw new IOException("Unknown Ordinal season acknowledgement");
                        }
                        JSONObject knownSeason = current.getJSONObject(match);
                        Iterator<String> fields = replacement.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            if (!field.equals("activePartyId") && (!knownSeason.has(field)
                                    || !knownSeason.get(field).toString().equals(replacement.get(field).toString()))) {
                                throw new IOException("Ordinal progression is server owned");
                            }
                        }
                        if (replacement.has("activePartyId")) {
                            int partyNumber = replacement.getInt("activePartyId");
                            if (partyNumber < 201 || partyNumber > 203) {
                                throw new IOException("Invalid Ordinal party");
                            }
                            knownSeason.put("activePartyId", partyNumber);
                        }
                        continue;
                    } else if (tableName.equals("loginBonus")) {
                        if (nativeLoginAcknowledge(converted, replacement)) {
                            continue;
                        }
                        if (match < 0) {
                            throw new IOException("Unknown login bonus acknowledgement");
                        }
                        JSONObject knownLogin = current.getJSONObject(match);
                        Iterator<String> fields = replacement.keys();
                        while (fields.hasNext()) {
                            String field = fields.next();
                            if (!field.equals("readState") && (!knownLogin.has(field)
                                    || !knownLogin.get(field).toString().equals(replacement.get(field).toString()))) {
                                throw new IOException("Login reward fields are server owned");
                            }
                        }
                        if (replacement.has("readState")) {
                            int readState = replacement.getInt("readState");
                            if (readState < 0 || readState > 1) {
                                throw new IOException("Invalid login acknowledgement");
                            }
                            knownLogin.put("readState", readState);
                        }
                        continue;
                    }
                    if (match < 0) {
                        current.put(replacement);
                    } else {
                        merge(current.getJSONObject(match), replacement);
                    }
                }
            }
            OfflineCathedralHealth.observe(converted, put);
            if (recoveredPcId != 0) {
                JSONObject finalPc = OfflineEconomy.find(currentTables.getJSONArray("pc"), "pcId", recoveredPcId);
                OfflineProgression.restoreHealth(converted, new JSONArray().put(recoveredPcId),
                        new JSONObject().put(Long.toString(recoveredPcId), finalPc.getLong("hp")),
                        new JSONObject().put(Long.toString(recoveredPcId), finalPc.getLong("mp")));
                recoveryTouched = true;
            }
        }
        boolean towerCharactersAdded = towerTouched && ensureTowerCharacters(converted);
        validate(currentTables);
        if (natureMedicine) {
            if (!bpRecoveryTouched) {
                throw new IOException("BP medicine and recovery must be in one transaction");
            }
            JSONObject receipts = converted.optJSONObject("offlineBpRecoveryPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put("offlineBpRecoveryPushReceipts", receipts);
            }
            receipts.put(bpReceipt, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", "ordinal-bp-medicine"));
        }
        if (apRecoveryTouched) {
            JSONObject receipts = converted.getJSONObject("forge").optJSONObject("apPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.getJSONObject("forge").put("apPushReceipts", receipts);
            }
            receipts.put(apReceipt, revision() + 1L);
        }
        if (recoveryTouched) {
            JSONObject receipts = converted.optJSONObject("offlineLunchPushReceipts");
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put("offlineLunchPushReceipts", receipts);
            }
            receipts.put(lunchReceipt, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", "single-character-lunch-recovery"));
        }
        if (receiptKey != null) {
            JSONObject receipts = converted.optJSONObject(receiptsName);
            if (receipts == null) {
                receipts = new JSONObject();
                converted.put(receiptsName, receipts);
            }
            receipts.put(receiptKey, new JSONObject().put("revision", revision() + 1L)
                    .put("kind", receiptsName.equals("offlineChestPushReceipts") ? "field-chest-native-update"
                            : receiptsName.equals("offlineRankingCleanupPushReceipts") ? "ranking-cache-native-update"
                            : "equipment-native-update"));
        }
        converted.put("revision", revision() + 1L);
        write(converted);
        state = converted;
        if (!towerCharactersAdded && !bpRecoveryTouched && !recoveryTouched && !deathVitalsTouched && !questProgressTouched) {
            JSONArray changedTables = request.getJSONArray("table");
            boolean supporterChanged = false;
            for (int index = 0; index < changedTables.length(); index++) {
                JSONObject put = changedTables.getJSONObject(index).optJSONObject("put");
                supporterChanged = supporterChanged || put != null && put.has("supporterPcSlot");
            }
            if (supporterChanged) {
                return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace",
                        new JSONObject().put("supporterPcSlot", copyJson(currentTables.getJSONArray("supporterPcSlot")))));
            }
            return new JSONObject().put("code", 0);
        }
        JSONObject replace = new JSONObject();
        if (questProgressTouched) {
            replace.put("questProgress", copyJson(currentTables.getJSONArray("questProgress")));
        }
        if (towerCharactersAdded) {
            replace.put("towerEventStatus", copyJson(currentTables.getJSONArray("towerEventStatus")))
                    .put("pcTowerStatus", copyJson(currentTables.getJSONArray("pcTowerStatus")));
        }
        if (bpRecoveryTouched) {
            replace.put("pvp", OfflineOrdinalSchedule.visibleRows(state))
                    .put("item", copyJson(currentTables.getJSONArray("item")));
        }
        if (recoveryTouched || deathVitalsTouched) {
            replace.put("pc", copyJson(currentTables.getJSONArray("pc")))
                    .put("party", copyJson(currentTables.getJSONArray("party")));
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

  public JSONObject questClear(JSONObject request) throws IOException, NoSuchAlgorithmException, ParseException,
      JSONException {
    return questClear(request, null);
  }

  public JSONObject questClear(JSONObject request, JSONObject content) throws IOException, NoSuchAlgorithmException,
      ParseException, JSONException {
    // Only the first questStatus row is used; it describes the single active run.
    JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    long questId = status.getLong("questId");
    int level = status.getInt("level");
    long eventId = status.optLong("eventId");
    // optLong yields 0 when eventId is absent, so a non-event quest matches a request with no
    // eventId.
    if (eventId != request.optLong("eventId")) {
      throw new IOException("Event clear association mismatch");
    }
    if (questId != request.getLong("questId") || level != request.getInt("level")) {
      throw new IOException("Unsupported diagnostic quest clear");
    }
    // Identifies one run, e.g. questId 1001, level 3, startTime 5000 gives "1001:3:5000".
    String clearKey = new StringBuilder(String.valueOf(questId)).append(":").append(level).append(":")
        .append(status.getLong("startTime")).toString();
    // A repeated clear of the same run only replays the stored response.
    if (clearKey.equals(state.optString("offlineLastClear"))) {
      return questClearResponse();
    }
    JSONObject next = copyObject(state);
    JSONObject tables = next.getJSONObject("tables");
    JSONObject nextStatus = tables.getJSONArray("questStatus").getJSONObject(0);
    JSONArray stages = tables.getJSONArray("stageStatus");
    JSONArray stageIds = request.getJSONArray("stageIds");
    Set<Long> knownStages = new HashSet<>();
    for (int index = 0; index < stages.length(); index++) {
      knownStages.add(stages.getJSONObject(index).getLong("stageId"));
    }
    // The first test rejects duplicate saved stageIds, and the second requires the request to name
    // as many stages as are saved.
    if (knownStages.size() != stageIds.length() || stages.length() != stageIds.length()) {
      throw new IOException("Incomplete stage set");
    }
    for (int index = 0; index < stageIds.length(); index++) {
      if (!knownStages.contains(stageIds.getLong(index))) {
        throw new IOException("Missing required stage");
      }
    }
    JSONObject route = request.optJSONObject("completionRoute");
    Set<Long> routeStages = new HashSet<>();
    if (route != null) {
      JSONArray requiredStages = route.getJSONArray("requiredStages");
      // A route needs at least one stage, and the run must currently stand on its terminal stage.
      if (requiredStages.length() == 0 || nextStatus.getLong("stageId") != route.getLong("terminalStageId")) {
        throw new IOException("Quest exit not reached");
      }
      for (int index = 0; index < requiredStages.length(); index++) {
        // Set.add returns false on a repeat, so each route stage must be saved and listed once.
        if (!knownStages.contains(requiredStages.getLong(index)) || !routeStages.add(requiredStages.getLong(index))) {
          throw new IOException("Invalid quest completion route");
        }
      }
      // The route must end on the terminal stage.
      if (requiredStages.getLong(requiredStages.length() - 1) != route.getLong("terminalStageId")) {
        throw new IOException("Invalid quest exit");
      }
    }
    // Every stage must belong to this quest run; without a route all of them must be cleared,
    // with a route only the stages on it.
    for (int index = 0; index < stages.length(); index++) {
      JSONObject stage = stages.getJSONObject(index);
      // Every saved stage must belong to the same quest, level and event as the run.
      if (stage.getLong("questId") != questId
          || (stage.getInt("level") != level || stage.optLong("eventId") != eventId)) {
        throw new IOException("Quest stages incomplete");
      }
      if (!stage.getBoolean("clear")) {
        if (route == null) {
          throw new IOException("Quest stages incomplete");
        }
        if (routeStages.contains(stage.getLong("stageId"))) {
          throw new IOException("Quest stages incomplete");
        }
      }
    }
    // Without a bossStages list, the request's own stageId and encounters form a single boss
    // entry.
    JSONArray bossStages = request.optJSONArray("bossStages");
    if (bossStages == null) {
      bossStages = new JSONArray()
          .put(new JSONObject().put("stageId", request.getLong("stageId"))
              .put("bossEncountStatus", request.getJSONArray("bossEncountStatus")));
    }
    boolean partial = false;
    long initialHpTotal = 0L;
    long remainingHpTotal = 0L;
    int turns = 0;
    int bestRank = 0;
    for (int bossIndex = 0; bossIndex < bossStages.length(); bossIndex++) {
      JSONObject bossRequest = bossStages.getJSONObject(bossIndex);
      JSONObject bossStage = null;
      // Saved stageIds are unique after the check above, so at most one stage matches.
      for (int index = 0; index < stages.length(); index++) {
        if (stages.getJSONObject(index).getLong("stageId") == bossRequest.getLong("stageId")) {
          bossStage = stages.getJSONObject(index);
        }
      }
      if (bossStage == null) {
        throw new IOException("Missing boss stage");
      }
      // With a route, a boss is skipped only when it is off the route and still uncleared.
      if (route == null || (routeStages.contains(bossStage.getLong("stageId")) || bossStage.getBoolean("clear"))) {
        JSONArray savedEncounters = bossStage.getJSONArray("bossEncountStatus");
        JSONArray requestedEncounters = bossRequest.getJSONArray("bossEncountStatus");
        // Encounters are compared by position, so both lists must have the same length and order.
        if (savedEncounters.length() != requestedEncounters.length()) {
          throw new IOException("Incomplete boss encounters");
        }
        for (int encounterIndex = 0; encounterIndex < savedEncounters.length(); encounterIndex++) {
          JSONObject saved = savedEncounters.getJSONObject(encounterIndex);
          JSONObject requested = requestedEncounters.getJSONObject(encounterIndex);
          JSONArray savedEnemies = saved.getJSONArray("enemyStatus");
          JSONArray requestedEnemies = requested.getJSONArray("enemyStatus");
          // Each saved encounter must be rewarded, against the same party, with the same number of
          // enemies.
          if (!saved.getBoolean("isRewarded") || (saved.getInt("enemyPartyId")
              != requested.getInt("enemyPartyId") || savedEnemies.length() != requestedEnemies.length())) {
            throw new IOException("Boss not defeated");
          }
          // Surviving enemies are accepted only when the encounter ended another way.
          boolean survivorsAllowed = OfflineRankings.countdownFinished(request, content, saved)
              || OfflineRankings.defeatedParty(next, request, content, saved);
          for (int enemyIndex = 0; enemyIndex < requestedEnemies.length(); enemyIndex++) {
            JSONObject requestedEnemy = requestedEnemies.getJSONObject(enemyIndex);
            boolean matched = false;
            for (int savedIndex = 0; savedIndex < savedEnemies.length(); savedIndex++) {
              JSONObject savedEnemy = savedEnemies.getJSONObject(savedIndex);
              // An enemy matches on index, base id and level, and a living enemy matches only when
              // survivorsAllowed.
              if (savedEnemy.getInt("enemyIndex") == requestedEnemy.getInt("enemyIndex")
                  && savedEnemy.getInt("enemyBaseId") == requestedEnemy.getInt("enemyBaseId")
                  && savedEnemy.getInt("level") == requestedEnemy.getInt("level")
                  && (savedEnemy.getInt("hp") == 0
                  || savedEnemy.getInt("hp") > 0 && survivorsAllowed)) {
                partial |= savedEnemy.getInt("hp") > 0;
                // Initial HP comes from the request's initialHp, or its hp when initialHp is
                // absent, clamped at 0. addExact throws ArithmeticException instead of wrapping on
                // overflow.
                initialHpTotal = Math.addExact(initialHpTotal,
                    Math.max(0L,
                        requestedEnemy.optLong("initialHp", requestedEnemy.optLong("hp"))));
                remainingHpTotal = Math.addExact(remainingHpTotal, Math.max(0L, savedEnemy.getLong("hp")));
                matched = true;
              }
            }
            if (!matched) {
              throw new IOException("Enemy still alive or missing");
            }
          }
          // Turns add up over all encounters, while the rank keeps the highest value.
          turns += saved.getInt("turnCount");
          bestRank = Math.max(bestRank, saved.getInt("battleWinRank"));
        }
      }
    }
    JSONObject clearRequest = request;
    // scoringParty goes on a copy, so the caller's request object is not changed.
    if (content != null && content.optJSONObject("rankingContent") != null
        && content.getJSONObject("rankingContent").getJSONObject("events").has(Long.toString(eventId))) {
      clearRequest = new JSONObject(request.toString())
          .put("scoringParty", OfflineRankings.scoringParty(next, eventId));
    }
    JSONObject result = tables.getJSONArray("questResult").getJSONObject(0);
    result.put("questId", questId).put("level", level).put("eventId", eventId).put("readState", 0);
    String[] zeroKeys = {"gold", "friendPoint", "supporterUserId", "firstClearRewardGroupId", "seasonPoint",
        "seasonPointItemId", "seasonPointBoostRatio", "eventSeasonPoint", "eventSeasonPointItemId",
        "eventSeasonPointBoostRatio"};
    // These bounds must stay equal to the lengths of the key arrays.
    for (int index = 0; index < 10; index++) {
      result.put(zeroKeys[index], 0);
    }
    String[] listKeys = {"questRewardGroupIds", "eventQuestRewardGroupIds", "eventDropBonus",
        "rankingHighScoreRewardGroupIds", "rankingNeighborScore"};
    for (int index = 0; index < 5; index++) {
      result.put(listKeys[index], new JSONArray());
    }
    JSONObject params = new JSONObject()
        .put("userTotalExp", tables.getJSONArray("info").getJSONObject(0).getLong("totalExp"))
        .put("bonusMission", new JSONArray("[0,0,0]"));
    // afterParams is a separate object, so later changes to one do not show in the other.
    result.put("beforeParams", params).put("afterParams", new JSONObject(params.toString()));
    if (partial) {
      // An unfinished boss only records ranking damage and recovery, not a quest clear.
      JSONObject rankingRequest = new JSONObject(clearRequest.toString()).put("rankingIncomplete", true);
      // Scaled by 100000 and capped at 99999, so an unfinished boss never reads as full damage.
      // For example, initial 2000 and remaining 500 give 1500 * 100000 / 2000 = 75000. An initial
      // total of 0 gives 0.
      rankingRequest.put("rankingDamageRatio",
          initialHpTotal > 0L
              ? Math.max(0L, Math.min(99999L, (initialHpTotal - remainingHpTotal) * 100000L / initialHpTotal))
              : 0L);
      // Without an active run, the run key falls back to "legacy:" plus the clear key.
      String runKey = next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey);
      OfflineRankings.clear(next, rankingRequest, content, runKey);
      OfflineProgression.recover(next, clearRequest, content, "quest:hp-recovery:" + runKey,
          clearRequest.optJSONObject("nativeMaxHp"), clearRequest.optJSONObject("nativeMaxMp"));
      // Type 4 marks the run as finished, and questContinue refuses that type.
      nextStatus.put("type", 4);
      // Storing the clear key makes a repeated clear of this run return the stored response.
      next.put("offlineLastClear", clearKey).put("revision", revision() + 1L);
      validate(tables);
      write(next);
      state = next;
      return questClearResponse();
    }
    JSONArray progressRows = tables.getJSONArray("questProgress");
    JSONObject progress = null;
    // Progress is keyed by questLevelId and level, and a new row is appended when none exists.
    for (int index = 0; index < progressRows.length(); index++) {
      if (progressRows.getJSONObject(index).getLong("questLevelId") == clearRequest.getLong("questLevelId")
          && progressRows.getJSONObject(index).getInt("level") == level) {
        progress = progressRows.getJSONObject(index);
      }
    }
    if (progress == null) {
      progress = new JSONObject().put("userId", nextStatus.get("userId"))
          .put("questLevelId", clearRequest.getLong("questLevelId")).put("level", level).put("playCount", 0)
          .put("clearCount", 0).put("playCountOfDay", 0).put("bonusMission", new JSONArray("[0,0,0]"));
      progressRows.put(progress);
    }
    progress.put("playCount", progress.getInt("playCount") + 1)
        .put("clearCount", progress.getInt("clearCount") + 1)
        .put("playCountOfDay", progress.getInt("playCountOfDay") + 1)
        .put("lastPlayedAt", System.currentTimeMillis() / 1000L).put("readState", 0)
        .put("clearRank", bestTurns(progress.optInt("clearRank"), bestRank))
        .put("bossClearRank", bestTurns(progress.optInt("bossClearRank"), bestRank))
        .put("bossClearTurn", bestTurns(progress.optInt("bossClearTurn"), turns))
        .put("clearTurn", bestTurns(progress.optInt("clearTurn"), turns));
    // Every reward step receives the same runKey.
    if (content != null) {
      String runKey = next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey);
      countClear(next, clearRequest, content, runKey, System.currentTimeMillis() / 1000L);
      OfflineQuestRewards.apply(next, clearRequest, progress, result, content);
      OfflineDrops.apply(next, clearRequest, result, content, runKey,
          OfflineQuestBoosts.multiplier(clearRequest, "items"),
          OfflineQuestBoosts.multiplier(clearRequest, "event"));
      OfflineProgression.clear(next, clearRequest, content, runKey,
          OfflineQuestBoosts.multiplier(clearRequest, "exp"),
          OfflineQuestBoosts.multiplier(clearRequest, "shia"));
      if (content.has("progressionPolicy")) {
        OfflineProgression.storyProgress(next, content.getJSONObject("progressionPolicy"));
      }
      OfflineRankings.clear(next, clearRequest, content, runKey);
      String firstClearKey = "quest:first:" + clearRequest.getLong("questLevelId");
      // The first-clear reward is granted once per questLevelId. A group of 0 grants an empty list
      // but is still recorded. getLong throws when the level is missing from firstClear.
      if (!OfflineRewards.has(next, firstClearKey)) {
        long firstClearGroup = content.getJSONObject("firstClear")
            .getLong(Long.toString(clearRequest.getLong("questLevelId")));
        JSONArray firstClearRewards = firstClearGroup == 0L ? new JSONArray()
            : content.getJSONObject("groups").getJSONArray(Long.toString(firstClearGroup));
        OfflineRewards.grant(next, firstClearKey, "quest", clearRequest.getLong("questLevelId"), firstClearRewards,
            content);
        result.put("firstClearRewardGroupId", firstClearGroup);
      }
      OfflineQuestRewards.storyScene(next, clearRequest.getLong("questLevelId"), content, result);
      OfflineCathedral.reward(next, clearRequest, result, content);
      if (content.has("wouContent")) {
        new OfflineWarRuntime(content.getJSONObject("wouContent"))
            .questSpawn(next, clearRequest, runKey, content.getJSONObject("rankingContent"),
                System.currentTimeMillis() / 1000L);
      }
    }
    // An eventId of 0 means no event, so no event progress is counted.
    if (eventId != 0L) {
      JSONArray eventRows = tables.getJSONArray("eventProgress");
      JSONObject eventProgress = null;
      for (int index = 0; index < eventRows.length(); index++) {
        if (eventRows.getJSONObject(index).getLong("eventId") == eventId) {
          eventProgress = eventRows.getJSONObject(index);
        }
      }
      if (eventProgress == null) {
        eventProgress = new JSONObject().put("userId", nextStatus.get("userId")).put("eventId", eventId)
            .put("playCount", 0).put("readState", 0);
        eventRows.put(eventProgress);
      }
      eventProgress.put("playCount", eventProgress.optInt("playCount") + 1)
          .put("lastPlayedAt", System.currentTimeMillis() / 1000L);
    }
    if (content != null) {
      OfflineProgression.finish(next, clearRequest, content,
          next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey));
    }
    OfflineCathedralHealth.finish(next);
    // When towerStatus returns true, the floor is recorded and the recovery flag is set.
    if (towerStatus(next, clearRequest, 2)) {
      OfflineCathedral.recordFloor(next, clearRequest);
      next.getJSONObject("forge").put("towerClearRecoveryV1", true);
    }
    nextStatus.put("type", 4);
    next.put("offlineLastClear", clearKey).put("revision", revision() + 1L);
    validate(tables);
    write(next);
    state = next;
    return questClearResponse();
  }

  public JSONObject questContinue(JSONObject content) throws IOException, JSONException {
    JSONObject forge = state.getJSONObject("forge");
    JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    // A continue needs a started run that is not finished (type 4) and has a run key.
    if (status.optLong("questId") == 0L || status.optInt("type") == 4 || !forge.has("activeQuestRun")) {
      throw new IOException("No active quest to continue");
    }
    JSONObject definition = activeQuestDefinition();
    if (definition == null) {
      throw new IOException("Missing continue quest definition");
    }
    // Continues are blocked only when the mode is locked and the quest is eligible.
    if (OfflineForge.locked(forge.getJSONObject("settings").getString("rpgMode"))
        && OfflineForge.eligible(definition, content)) {
      throw new IOException("Continues are disabled on this difficulty");
    }
    int continueCount = status.getInt("continueCount");
    if (continueCount < 0) {
      throw new IOException("Invalid continue count");
    }
    // The key includes the current count, e.g. run "r1" at count 0 gives "quest:continue:r1:0".
    // The count is not raised here, so a repeat with the same count returns code 0 without
    // charging again.
    String spendKey = "quest:continue:" + forge.getString("activeQuestRun") + ":" + continueCount;
    // Each continue of a run is paid only once.
    if (!OfflineRewards.has(state, spendKey)) {
      JSONArray costs = content.getJSONObject("forgeConfig").getJSONArray("continueCosts");
      // A count past the end of the cost table is rejected.
      if (continueCount >= costs.length()) {
        throw new IOException("All three continues have been used in this quest");
      }
      long cost = costs.getLong(continueCount);
      if (cost <= 0L) {
        throw new IOException("Invalid original continue cost");
      }
      JSONObject next = copyObject(state);
      OfflineRewards.spend(next, spendKey, "questContinue", status.getLong("questId"),
          new JSONArray().put(new JSONObject().put("type", 3).put("id", 205000006).put("amount", cost)));
      next.put("revision", revision() + 1L);
      validate(next.getJSONObject("tables"));
      write(next);
      state = next;
    }
    return new JSONObject().put("code", 0);
  }

  public JSONArray questParticipants() throws JSONException {
    JSONArray participants = state.optJSONArray("offlineQuestParticipants");
    // A copy is returned, so callers cannot change state. The result is an empty array when none
    // are stored.
    return participants == null ? new JSONArray() : new JSONArray(participants.toString());
  }

  public JSONArray questRecoveryCandidates() throws JSONException {
    JSONArray candidates = questParticipants();
    JSONObject definition = activeQuestDefinition();
    // Bench candidates are added only for a non-tower quest in rpg mode.
    if (definition != null && definition.optLong("towerEventQuestId") == 0L && OfflineSaveModes.rpg(state)) {
      JSONArray benchCandidates = OfflineBenchRecovery.candidates(state);
      for (int index = 0; index < benchCandidates.length(); index++) {
        candidates.put(benchCandidates.getLong(index));
      }
      return candidates;
    }
    return candidates;
  }

  public JSONObject questRetire(JSONObject request) throws IOException, NoSuchAlgorithmException, ParseException,
      JSONException {
    return questRetire(request, null, null);
  }

  public JSONObject questRetire(JSONObject request, JSONObject nativeMaxHp, JSONObject content) throws IOException,
      NoSuchAlgorithmException, ParseException, JSONException {
    return questRetire(request, nativeMaxHp, null, content);
  }

  public JSONObject questRetire(JSONObject request, JSONObject nativeMaxHp, JSONObject nativeMaxMp,
      JSONObject content) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
    // Rejects requests without the retire flag.
    request.getBoolean("isUserRetire");
    // With no active quest nothing is written, and the current data is returned.
    if (state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0).optLong("questId") == 0L) {
      return pull();
    }
    JSONObject next = copyObject(state);
    JSONObject status = next.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    // This record is taken from status before the reset below zeroes it.
    next.getJSONObject("forge")
        .put("lastRetiredQuest",
            new JSONObject().put("questId", status.getLong("questId")).put("level", status.getInt("level"))
                .put("at", System.currentTimeMillis() / 1000L)
                .put("isUserRetire", request.getBoolean("isUserRetire")));
    JSONObject definition = activeQuestDefinition();
    // HP recovery runs only when content, a quest definition and native max HP are all present.
    if (content != null && definition != null && nativeMaxHp != null) {
      OfflineProgression.recover(next, definition, content,
          "quest:retire-hp:" + next.getJSONObject("forge").optString("activeQuestRun"), nativeMaxHp, nativeMaxMp);
    }
    OfflineCathedralHealth.finish(next);
    // Type 0 and zeroed ids mark that no quest is active.
    status.put("type", 0).put("questId", 0).put("eventId", 0).put("stageId", 0).put("startTime", 0);
    next.remove("activeQuestDefinition");
    // The last clear key is dropped so that a later run is not treated as a replay of this one.
    next.remove("offlineLastClear");
    next.getJSONObject("forge").remove("activeQuestRun");
    next.put("revision", revision() + 1L);
    validate(next.getJSONObject("tables"));
    write(next);
    state = next;
    return pull();
  }

    public JSONObject questSkip(JSONObject request, JSONObject quest, JSONObject master, JSONObject skipConfig)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String requestId = request.getString("_offlineRequestId");
        if (requestId.length() == 0) {
            throw new IOException("Missing skip operation identity");
        }
        long skipCountValue;
        if (request.has("_forgeSkipCount")) {
            skipCountValue = request.getLong("_forgeSkipCount");
        } else {
            skipCountValue = 1L;
        }
        // The batch size must be an exact integral number
        if (request.has("_forgeSkipCount")
                && (!(request.get("_forgeSkipCount") instanceof Number)
                || request.getDouble("_forgeSkipCount") != skipCountValue)) {
            throw new IOException("Invalid skip batch size");
        }
        if (skipCountValue < 1L || skipCountValue > 1000L) {
            throw new IOException("Invalid skip batch size");
        }
        int skipCount = (int) skipCountValue;
        String batchIdentity = skipIdentity(request, skipCount);
        String receiptKey = "quest:skip:" + requestId;
        // A retried request replays the stored result instead of spending again
        if (OfflineRewards.has(state, receiptKey)) {
            JSONObject receipt = OfflineRewards.receipt(state, receiptKey);
            if (receipt.getLong("questId") != request.getLong("questId")
                    || receipt.getInt("level") != request.getInt("level")
                    || receipt.getLong("eventId") != request.optLong("eventId")) {
                throw new IOException("Skip retry identity mismatch");
            }
            if (receipt.has("batchIdentity") ? !batchIdentity.equals(receipt.getString("batchIdentity"))
                    : skipCount != 1) {
                throw new IOException("Skip retry batch mismatch");
            }
            if (receipt.optBoolean("archivedResult")) {
                throw new IOException("This skip already completed; its rewards are saved and its old result details were cleared.");
            }
            return questSkipResponse(receipt.getJSONObject("result"));
        }
        if (slotChangeReadOnly()) {
            throw new IOException("Finish the active battle before skipping");
        }
        if (!OfflineForge.eligible(quest, master)) {
            throw new IOException("This quest does not support offline skipping");
        }
        long questId = request.getLong("questId");
        long eventId = request.optLong("eventId");
        long questLevelId = quest.getLong("questLevelId");
        int level = request.getInt("level");
        int partyId = request.getInt("partyId");
        if (questId != quest.getLong("questId") || level != quest.getInt("level")
                || eventId != quest.optLong("eventId")) {
            throw new IOException("Skip quest mismatch");
        }
        JSONObject next = copyObject(state);
        JSONObject tables = next.getJSONObject("tables");
        if (OfflineEconomy.find(tables.getJSONArray("party"), "id", partyId) == null) {
            throw new IOException("Unknown skip party");
        }
        JSONObject definition = copyObject(quest)
                .put("forgeMissionBaseline", OfflinePermanentMissions.snapshot(next, master));
        JSONObject progress = OfflineEconomy.find(tables.getJSONArray("questProgress"), "questLevelId", questLevelId);
        if (progress == null || progress.optInt("clearCount") <= 0) {
            throw new IOException("Clear this quest before skipping");
        }
        JSONArray bonusMission = progress.getJSONArray("bonusMission");
        JSONArray requiredBonus = master.getJSONObject("questBonus").getJSONArray(Long.toString(questLevelId));
        for (int index = 0; index < requiredBonus.length(); index++) {
            if (requiredBonus.getLong(index) != 0L && bonusMission.optInt(index) == 0) {
                throw new IOException("Complete all quest objectives before skipping");
            }
        }
        JSONArray boosts = OfflineQuestBoosts.selection(request, true);
        JSONArray consumed = new JSONArray()
                .put(new JSONObject().put("type", 1).put("id", skipConfig.getLong("ticketId")).put("amount", skipCount));
        HashSet<Long> seenBoosts = new HashSet<>();
        int expBoostCount;
        int itemBoostCount;
        int goldBoostCount;
        int eventBoostCount;
        if (boosts != null) {
            expBoostCount = 0;
            goldBoostCount = 0;
            itemBoostCount = 0;
            eventBoostCount = 0;
            for (int index = 0; index < boosts.length(); index++) {
                long boostId = boosts.getLong(index);
                if (!seenBoosts.add(boostId)) {
                    throw new IOException("Duplicate skip boost");
                }
                if (boostId != skipConfig.getLong("ticketId")) {
                    if (boostId < OfflineQuestBoosts.SHIA || boostId > OfflineQuestBoosts.EVENT) {
                        throw new IOException("Unsupported skip boost type");
                    }
                    JSONObject owned = OfflineEconomy.find(tables.getJSONArray("item"), "itemId", boostId);
                    long ownedAmount;
                    if (owned == null) {
                        ownedAmount = 0L;
                    } else {
                        ownedAmount = owned.optLong("amount");
                    }
                    if (ownedAmount <= 0L) {
                        throw new IOException("Insufficient skip boost");
                    }
                    // A boost covers as many runs as there are items, at most the whole batch
                    int applied = (int) Math.min(ownedAmount, skipCount);
                    if (boostId == OfflineQuestBoosts.EXP) {
                        expBoostCount = applied;
                    } else if (boostId == OfflineQuestBoosts.SHIA) {
                        goldBoostCount = applied;
                    } else if (boostId == OfflineQuestBoosts.ITEMS) {
                        itemBoostCount = applied;
                    } else {
                        eventBoostCount = applied;
                    }
                    consumed.put(new JSONObject().put("type", 1).put("id", boostId).put("amount", applied));
                }
            }
        } else {
            expBoostCount = 0;
            goldBoostCount = 0;
            eventBoostCount = 0;
            itemBoostCount = 0;
        }
        OfflineAp.spend(next, definition, skipCount, System.currentTimeMillis() / 1000L);
        JSONObject spendReceipt = OfflineRewards.spend(next, receiptKey, "questSkip", questLevelId, consumed);
        OfflinePermanentMissions.usedBoosts(next, master, boosts, System.currentTimeMillis() / 1000L);
        JSONObject result = new JSONObject(tables.getJSONArray("questResult").getJSONObject(0).toString());
        result.put("questId", questId).put("level", level).put("eventId", eventId).put("readState", 0);
        String[] zeroKeys = {"gold", "friendPoint", "supporterUserId", "firstClearRewardGroupId", "seasonPoint",
                "seasonPointItemId", "seasonPointBoostRatio", "eventSeasonPoint", "eventSeasonPointItemId",
                "eventSeasonPointBoostRatio"};
        for (int index = 0; index < 10; index++) {
            result.put(zeroKeys[index], 0);
        }
        String[] emptyKeys = {"questRewardGroupIds", "eventQuestRewardGroupIds", "eventDropBonus",
                "rankingHighScoreRewardGroupIds", "rankingNeighborScore"};
        for (int index = 0; index < 5; index++) {
            result.put(emptyKeys[index], new JSONArray());
        }
        JSONObject info = tables.getJSONArray("info").getJSONObject(0);
        long beforeExp = info.getLong("totalExp");
        long expPerSkip = skipConfig.getJSONObject("quests").getJSONObject(Long.toString(questLevelId)).getLong("userExp");
        if (expPerSkip < 0L) {
            throw new IOException("Invalid skip experience");
        }
        long skipCountLong = skipCount;
        info.put("totalExp", Math.addExact(beforeExp, Math.multiplyExact(expPerSkip, skipCountLong)));
        OfflineAp.rankUp(next, beforeExp, System.currentTimeMillis() / 1000L);
        result.put("beforeParams",
                new JSONObject().put("userTotalExp", beforeExp).put("bonusMission", new JSONArray(bonusMission.toString())))
                .put("afterParams",
                new JSONObject().put("userTotalExp", info.getLong("totalExp"))
                .put("bonusMission", new JSONArray(bonusMission.toString())));
        tables.put("questResult", new JSONArray().put(result));
        Object participants = next.opt("offlineQuestParticipants");
        OfflineProgression.capture(next, partyId);
        JSONArray rewardGroups = new JSONArray();
        JSONArray eventRewardGroups = new JSONArray();
        long totalGold = 0L;
        // Each skipped run rolls drops and progression on its own key, then the results are summed
        for (int run = 0; run < skipCount; run++) {
            String runKey;
            if (skipCount == 1) {
                runKey = receiptKey;
            } else {
                runKey = new StringBuilder(String.valueOf(receiptKey)).append(":").append(run).toString();
            }
            result.put("gold", 0).put("questRewardGroupIds", new JSONArray())
                    .put("eventQuestRewardGroupIds", new JSONArray());
            OfflineDrops.apply(next, definition, result, master, runKey, run < itemBoostCount ? 2 : 1,
                    run < eventBoostCount ? 2 : 1);
            int expMultiplier;
            if (run < expBoostCount) {
                expMultiplier = 2;
            } else {
                expMultiplier = 1;
            }
            OfflineProgression.clear(next, definition, master, runKey, expMultiplier, run < goldBoostCount ? 2 : 1);
            JSONArray runGroups = result.getJSONArray("questRewardGroupIds");
            for (int index = 0; index < runGroups.length(); index++) {
                rewardGroups.put(runGroups.get(index));
            }
            JSONArray runEventGroups = result.getJSONArray("eventQuestRewardGroupIds");
            for (int index = 0; index < runEventGroups.length(); index++) {
                eventRewardGroups.put(runEventGroups.get(index));
            }
            totalGold = Math.addExact(totalGold, result.getLong("gold"));
        }
        result.put("gold", totalGold).put("questRewardGroupIds", rewardGroups)
                .put("eventQuestRewardGroupIds", eventRewardGroups);
        progress.put("playCount", Math.addExact(progress.optInt("playCount"), skipCount))
                .put("clearCount", Math.addExact(progress.optInt("clearCount"), skipCount))
                .put("playCountOfDay", Math.addExact(progress.optInt("playCountOfDay"), skipCount))
                .put("lastPlayedAt", System.currentTimeMillis() / 1000L).put("readState", 0);
        if (eventId != 0L) {
            JSONObject eventProgress = OfflineEconomy.find(tables.getJSONArray("eventProgress"), "eventId", eventId);
            if (eventProgress != null) {
                eventProgress.put("playCount", Math.addExact(eventProgress.optInt("playCount"), skipCount))
                        .put("lastPlayedAt", System.currentTimeMillis() / 1000L);
            }
        }
        OfflineEventMissions.update(next, master, "skip", definition, System.currentTimeMillis() / 1000L);
        OfflineMissions.update(next, master, "skip", skipCountLong, definition, System.currentTimeMillis() / 1000L);
        // Restore the participants that were recorded before the skip
        if (participants == null) {
            next.remove("offlineQuestParticipants");
        } else {
            next.put("offlineQuestParticipants", participants);
        }
        if (master.has("progressionPolicy")) {
            OfflineProgression.storyProgress(next, master.getJSONObject("progressionPolicy"));
        }
        spendReceipt.put("questId", questId).put("level", level).put("eventId", eventId)
                .put("userExp", Math.multiplyExact(expPerSkip, skipCountLong))
                .put("batchIdentity", batchIdentity).put("skipCount", skipCount).put("expBoostCount", expBoostCount)
                .put("goldBoostCount", goldBoostCount).put("itemBoostCount", itemBoostCount)
                .put("eventBoostCount", eventBoostCount).put("result", copyObject(result));
        next.put("revision", revision() + 1L);
        validate(tables);
        write(next);
        state = next;
        return questSkipResponse(result);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        return questStart(request, stages, null);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages, JSONObject questDefinition) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        return questStart(request, stages, questDefinition, null);
    }

    public JSONObject questStart(JSONObject request, JSONObject stages, JSONObject questDefinition, JSONObject master)
            throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        String requestId = request.optString("_offlineRequestId");
        String selectionIdentity = OfflineQuestBoosts.identity(request);
        // A retried start with the same selection just returns the current state
        if (requestId.length() > 0 && OfflineRewards.has(state, "quest:start:" + requestId)) {
            if (!selectionIdentity.equals(OfflineRewards.receipt(state, "quest:start:" + requestId)
                    .optString("identity"))) {
                throw new IOException("Quest start retry changed selection");
            }
            return pull();
        }
        long questId = request.getLong("questId");
        int level = request.getInt("level");
        int partyId = request.getInt("partyId");
        if (questId <= 0L || level < 0 || partyId <= 0) {
            throw new IOException("Invalid quest selection");
        }
        long eventId = request.optLong("eventId");
        if (eventId != (questDefinition == null ? 0L : questDefinition.optLong("eventId"))) {
            throw new IOException("Event quest association mismatch");
        }
        JSONArray questStages = stages.getJSONArray(Long.toString(questId));
        if (questStages.length() == 0) {
            throw new IOException("Missing quest stages");
        }
        if (questDefinition != null
                && (questDefinition.getLong("questId") != questId || questDefinition.getInt("level") != level)) {
            throw new IOException("Quest definition mismatch");
        }
        JSONObject next = copyObject(state);
        JSONObject tables = next.getJSONObject("tables");
        JSONArray parties = tables.getJSONArray("party");
        boolean partyFound = false;
        for (int index = 0; index < parties.length(); index++) {
            if (parties.getJSONObject(index).getInt("id") == partyId) {
                partyFound = true;
            }
        }
        if (!partyFound) {
            throw new IOException("Selected party missing");
        }
        OfflineAp.spend(next, questDefinition, 1, System.currentTimeMillis() / 1000L);
        String runId = UUID.randomUUID().toString();
        JSONObject definition = OfflineCombatPolicy.definition(next,
                OfflineQuestBoosts.prepare(next, request,
                OfflineEnemyTuning.apply(next, questDefinition, liveEvents, System.currentTimeMillis() / 1000L), runId));
        if (definition != null) {
            definition.put("forgeMissionBaseline", OfflinePermanentMissions.snapshot(next, master));
        }
        OfflinePermanentMissions.usedBoosts(next, master, OfflineQuestBoosts.selection(request),
                System.currentTimeMillis() / 1000L);
        JSONObject questSetting = tables.getJSONArray("questSetting").getJSONObject(0);
        questSetting.put("boostItemIds", OfflineQuestBoosts.selection(request));
        String[] settingKeys = {"questId", "level", "partyId", "eventId", "supporterUserId", "supporterPcId",
                "supporterPcSlotId", "boostItemIds"};
        for (int index = 0; index < 8; index++) {
            String key = settingKeys[index];
            if (request.has(key)) {
                questSetting.put(key, request.get(key));
            }
        }
        if (definition != null && definition.has("beginnerLesson")) {
            OfflineBeginnerLessons.prepare(tables, definition.getJSONObject("beginnerLesson"));
        } else {
            OfflineGuestUpdates.prepareSupport(tables, next.getJSONObject("forge").optJSONObject("botProfiles"));
        }
        long firstStageId = questStages.getJSONObject(0).getLong("stageId");
        JSONObject questStatus = tables.getJSONArray("questStatus").getJSONObject(0);
        questSetting.put("eventId", eventId);
        questStatus.put("questId", questId).put("eventId", eventId).put("level", level).put("type", 1)
                .put("elapsedTime", 0).put("stageId", firstStageId).put("continueCount", 0).put("battleCount", 0)
                .put("startTime", System.currentTimeMillis() / 1000L).put("activeLinkCount", 0);
        JSONArray stageStatuses = tables.getJSONArray("stageStatus");
        JSONObject stageTemplate = stageStatuses.length() == 0
                ? new JSONObject().put("userId", tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
                : stageStatuses.getJSONObject(0);
        JSONArray stageRows = new JSONArray();
        for (int index = 0; index < questStages.length(); index++) {
            JSONObject stage = new JSONObject(stageTemplate.toString());
            stage.put("stageId", questStages.getJSONObject(index).getLong("stageId")).put("questId", questId)
                    .put("eventId", eventId).put("level", level).put("encountCount", 0).put("clear", false)
                    .put("elapsedTime", 0).put("filterType", stageFilter(definition, eventId));
            String[] emptyKeys = {"treasureStatus", "encountStatus", "bossEncountStatus", "areaEnemyEncountStatus"};
            for (int keyIndex = 0; keyIndex < 4; keyIndex++) {
                stage.put(emptyKeys[keyIndex], new JSONArray());
            }
            stageRows.put(stage);
        }
        tables.put("stageStatus", stageRows);
        if (definition != null) {
            // Every boss stage of the definition must be part of the route
            JSONArray bossStages = definition.getJSONArray("bossStages");
            for (int index = 0; index < bossStages.length(); index++) {
                JSONObject bossStage = bossStages.getJSONObject(index);
                boolean found = false;
                for (int stageIndex = 0; stageIndex < stageRows.length(); stageIndex++) {
                    JSONObject stage = stageRows.getJSONObject(stageIndex);
                    if (stage.getLong("stageId") == bossStage.getLong("stageId")) {
                        stage.put("bossEncountStatus",
                                new JSONArray(bossStage.getJSONArray("bossEncountStatus").toString()));
                        found = true;
                    }
                }
                if (!found) {
                    throw new IOException("Boss stage absent from route");
                }
            }
            OfflineQuestRewards.initializeTreasures(stageRows, definition);
            JSONObject activeDefinition = new JSONObject(definition.toString());
            long definitionEventId = activeDefinition.optLong("eventId");
            String rankingScope = OfflineRankings.scope(next, definitionEventId);
            JSONObject rankingMeta;
            if (rankingScope.equals("normal")) {
                rankingMeta = new JSONObject();
            } else {
                rankingMeta = OfflineRankings.meta(next, definitionEventId, rankingScope);
            }
            activeDefinition.put("rankingScope",
                    rankingMeta.has("holidayYear")
                    && next.getJSONObject("forge").optLong("holidayDay") >= rankingMeta.getLong("endDay") ? "normal"
                    : rankingScope);
            next.put("activeQuestDefinition", activeDefinition);
        } else {
            next.remove("activeQuestDefinition");
        }
        towerStatus(next, definition, 1);
        boolean tower;
        if (definition != null && definition.optLong("towerEventQuestId") != 0L) {
            tower = true;
        } else {
            tower = false;
        }
        if (tower) {
            ensureTowerCharacters(next);
        }
        if (!OfflineSaveModes.rpg(next)) {
            JSONArray anotherForce = tables.optJSONArray("anotherForce");
            if (anotherForce != null && anotherForce.length() > 0) {
                anotherForce.getJSONObject(0).put("gauge", 0);
            }
        }
        OfflineProgression.capture(next, partyId);
        OfflineCathedralHealth.begin(next, definition, runId);
        next.remove("encounterVersion");
        next.remove("offlineLastClear");
        next.getJSONObject("forge").put("activeQuestRun", runId);
        if (requestId.length() > 0) {
            OfflineRewards.spend(next, "quest:start:" + requestId, "questStart", questId, new JSONArray())
                    .put("identity", selectionIdentity).put("run", runId);
        }
        next.put("revision", revision() + 1L);
        validate(tables);
        write(next);
        state = next;
        JSONObject replace = new JSONObject();
        String[] responseKeys = {"info", "questSetting", "questStatus", "stageStatus", "questSupporterSlot",
                "anotherForce", "item", "mission"};
        for (int index = 0; index < 8; index++) {
            String key = responseKeys[index];
            replace.put(key, tables.getJSONArray(key));
        }
        if (tower) {
            replace.put("pcTowerStatus", tables.getJSONArray("pcTowerStatus"));
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }

    public JSONObject ranking(JSONObject request, JSONObject master, boolean refresh, long now) throws IOException,
            NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject next = copyObject(state);
        JSONObject response = OfflineRankings.response(next, master, request, refresh, now);
        // Only persist when building the response changed the state
        if (!sameJson(next, state)) {
            next.put("revision", revision() + 1L);
            validate(next.getJSONObject("tables"));
            write(next);
            state = next;
        }
        return response;
    }

    public JSONObject rankingContext(JSONObject request, long now) throws IOException, NoSuchAlgorithmException,
            ParseException, JSONException {
        return OfflineRankingSync.context(state, request, now);
    }

	/** Records the final online rank of an ended ranking run once and pays its bracket. */
	public void rankingSettle(JSONObject request, JSONObject response,
			long now) throws IOException,
			NoSuchAlgorithmException, ParseException, JSONException {
		if (!OfflineRankingCache.authenticated() ||
				OfflineEventsRuntime.test() ||
				!request.getString("scope").equals(OfflineRankingSync.scope(state))) {
			return;
		}
		JSONObject job = request.getJSONObject("job");
		String key = job.getString("key");
		JSONObject context = rankingContext(response.getJSONObject("rankingContent"), now);
		JSONArray requests = context.getJSONArray("requests");
		boolean ended = false;
		for (int i = 0; i < requests.length(); i++) {
			JSONObject item = requests.getJSONObject(i);
			// Any one ended request with the same key, end and score is enough; a score missing on
			// both sides compares as 0.
			ended |= item.optBoolean("ended") &&
					item.getString("key").equals(key) &&
					item.getLong("end") == job.getLong("end") &&
					item.optLong("score") == job.optLong("score");
		}
		if (!ended) {
			return;
		}
		JSONObject ranking = OfflineRankingCache.read(key);
		if (ranking == null || ranking.isNull("selfRank") || !ranking.has("selfRank") ||
				!OfflineRankingCache.own(ranking.optLong("selfUserId")) ||
				OfflineRankingCache.status(key).optLong("finalFor") !=
						job.getLong("end")) {
			return;
		}
		int rank = ranking.getInt("selfRank");
		JSONObject copy = copyObject(state);
		JSONObject forge = copy.getJSONObject("forge");
		JSONObject settlements = forge.optJSONObject(
				"onlineRankingFinals");
		if (settlements == null) {
			settlements = new JSONObject();
			forge.put("onlineRankingFinals", settlements);
		}
		// Checked on the copy before any payout, so a key that is already settled returns without
		// paying or writing again.
		if (settlements.has(key)) {
			return;
		}
		boolean bracketPaid = OfflineRankingPayouts.payOnline(copy,
				response, job, rank);
		settlements.put(key, new JSONObject()
				.put("rank", rank)
				.put("eventId", job.getLong("eventId"))
				.put("run", job.getString("run"))
				.put("paid", bracketPaid)
				.put("at", now));
		JSONObject bots = forge.optJSONObject("rankingBots");
		JSONObject schedule = bots == null ? null : bots.optJSONObject(
				Long.toString(job.getLong("eventId")));
		if (schedule != null &&
				schedule.optBoolean("onlinePending") &&
				schedule.optString("onlineRun").equals(job.getString("run"))) {
			schedule.put("settled", true).put("finalRank", rank)
					.put("settledAt", now)
					.put("bracketPaid", bracketPaid);
		}
		JSONObject holidaySchedules = forge.optJSONObject(
				"holidayRankingRuns");
		if (holidaySchedules != null) {
			Iterator<String> seasons = holidaySchedules.keys();
			while (seasons.hasNext()) {
				JSONObject season = holidaySchedules.getJSONObject(seasons.next());
				if (season.optLong("eventId") == job.getLong("eventId") &&
						season.optBoolean("onlinePending") &&
						season.optString("onlineRun").equals(job.getString("run"))) {
					season.put("settled", true).put("finalRank", rank)
							.put("settledAt", now)
							.put("bracketPaid", bracketPaid);
				}
			}
		}
		if (bracketPaid) {
			forge.put("rankingRewardRefreshPending", true);
		}
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		// State is replaced only after validate and write return; if either throws, the in-memory
		// save keeps its previous value and revision.
		state = copy;
	}

	public JSONObject readEventNotice(String eventKey, String runKey,
			long now) throws IOException, ParseException, JSONException {
		JSONObject notice = OfflineLiveEvents.notice(state.getJSONObject("forge"),
				liveEvents, eventKey, runKey, now);
		if (notice == null) {
			return null;
		}
		JSONObject copy = copyBranches(new String[0], new String[] { "liveEvents" });
		OfflineLiveEvents.markNotice(copy.getJSONObject("forge"), eventKey, runKey, now);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
		return notice;
	}

	public void rebindCreatorSkills() throws IOException, JSONException {
		// Checked against the live rows first, so nothing is copied or written when this returns
		// false.
		if (!OfflineCreatorAndroid.rebind(inspectRows(state.getJSONObject("tables"), "pc"), false)) {
			return;
		}
		JSONObject copy = copyBranches(new String[] { "pc" }, new String[0]);
		OfflineCreatorAndroid.rebind(copy.getJSONObject("tables").getJSONArray("pc"), true);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public void recoverDuplicateRewards(JSONObject events) {
		try {
			if (!OfflineDuplicates.pending(state, events)) {
				return;
			}
			JSONObject copy = copyObject(state);
			if (!OfflineDuplicates.reconcile(copy, events)) {
				return;
			}
			File backup = new File(file.getParentFile(),
					"save-before-duplicate-recovery-v1.json");
			// Only the first recovery's backup is kept; the raw file bytes are copied and synced
			// before write replaces the save.
			if (!backup.exists()) {
				try (FileInputStream input = new FileInputStream(file);
						FileOutputStream output = new FileOutputStream(backup)) {
					byte[] data = new byte[8192];
					for (int read; (read = input.read(data)) != -1;) {
						output.write(data, 0, read);
					}
					output.getFD().sync();
				}
			}
			copy.put("revision", revision() + 1);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public void recoverIdleHealth(JSONObject observed)
			throws JSONException {
		recoverIdleHealth(observed, null);
	}

	public void recoverIdleHealth(JSONObject observedHp,
			JSONObject observedMp) throws JSONException {
		JSONArray candidates = idleRecoveryCandidates();
		// && binds tighter than ||, so this returns when there are no candidates or when both
		// observations are null or empty; one non-empty map is enough to continue.
		if (candidates.length() == 0 ||
				(observedHp == null || observedHp.length() == 0) &&
						(observedMp == null || observedMp.length() == 0)) {
			return;
		}
		JSONObject copy = copyObject(state);
		JSONArray changed = OfflineProgression.restoreHealth(copy, candidates,
				observedHp, observedMp);
		if (changed.length() == 0) {
			return;
		}
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
		// Logged only after the write succeeded.
		OfflineBetaLogStore.event("idleHpRecovery", new JSONObject()
				.put("characters", changed).put("revision", revision()));
	}

	public void recoverRoster(JSONObject observed,
			String operationId) {
		try {
			// Only this one operation id is accepted; any other throws before a backup or write.
			if (!operationId.equals("forge.recovery.20261023")) {
				throw new IOException("Unknown recovery operation");
			}
			if (OfflineRewards.has(state, operationId)) {
				return;
			}
			File backup = new File(file.getParentFile(),
					"save-before-roster-recovery.json");
			if (!backup.exists()) {
				try (FileInputStream input = new FileInputStream(file);
						FileOutputStream output = new FileOutputStream(backup)) {
					byte[] data = new byte[8192];
					for (int read; (read = input.read(data)) != -1;) {
						output.write(data, 0, read);
					}
					output.getFD().sync();
				}
			}
			JSONObject copy = copyObject(state);
			JSONObject tables = copy.getJSONObject("tables");
			JSONObject roster = new JSONObject();
			JSONArray changed = new JSONArray();
			JSONArray characters = tables.getJSONArray("pc");
			for (int index = 0; index < characters.length(); index++) {
				JSONObject character = characters.getJSONObject(index);
				String id = Long.toString(character.getLong("pcId"));
				// Every saved character must have an observed entry; a missing id throws and
				// nothing is written.
				JSONObject expected = observed.getJSONObject("characters")
						.getJSONObject(id);
				// Math.max only raises hp and mp, so this recovery never lowers a stat.
				long hp = Math.max(character.getLong("hp"),
						expected.getLong("hp"));
				long mp = Math.max(character.getLong("mp"), expected.getLong("mp"));
				// One invalid character aborts the whole recovery before any write.
				if (hp <= 0 || mp < 0) {
					throw new IOException("Invalid recovery stats");
				}
				changed.put(new JSONObject().put("pcId", character.getLong("pcId"))
						.put("beforeHp", character.getLong("hp"))
						.put("beforeMp", character.getLong("mp"))
						.put("hp", hp).put("mp", mp));
				character.put("hp", hp).put("mp", mp);
				// The row is stored by reference after its update, so the party loop reads the
				// recovered values.
				roster.put(id, character);
			}
			JSONArray parties = tables.getJSONArray("party");
			for (int party = 0; party < parties.length(); party++) {
				JSONArray slots = parties.getJSONObject(party).getJSONArray("slots");
				for (int slot = 0; slot < slots.length(); slot++) {
					JSONObject row = slots.getJSONObject(slot);
					// Slots whose pcId has no character row keep their hp and mp.
					JSONObject character = roster.optJSONObject(Long.toString(row.getLong("pcId")));
					if (character != null) {
						row.put("hp", character.getLong("hp"))
								.put("mp", character.getLong("mp"));
					}
				}
			}
			// Recorded under operationId, the same id OfflineRewards.has checks above, so a second
			// call returns early.
			OfflineRewards.grant(copy, operationId, "debugRecovery", operationId,
					new JSONArray(), observed).put("rosterRecovery", changed);
			copy.put("revision", revision() + 1);
			validate(tables);
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public JSONObject recoveryView(JSONObject economy)
			throws JSONException {
		JSONArray characters = new JSONArray();
		JSONArray roster = state.getJSONObject("tables").getJSONArray("pc");
		for (int index = 0; index < roster.length(); index++) {
			JSONObject character = roster.getJSONObject(index);
			long id = character.getLong("pcId");
			JSONObject value = economy.getJSONObject("characters")
					.optJSONObject(Long.toString(id));
			characters.put(new JSONObject().put("id", id)
					.put("name", value == null ? Long.toString(id)
							: value.optString("name", Long.toString(id)))
					.put("hp", character.getLong("hp"))
					.put("mp", character.getLong("mp")));
		}
		JSONObject potion = OfflineEconomy.find(state.getJSONObject("tables")
				.getJSONArray("item"), "itemId", 243000001L);
		// An absent item row reports an amount of 0.
		return new JSONObject().put("characters", characters)
				.put("amount", potion == null ? 0L : potion.getLong("amount"));
	}

	public boolean refreshLiveEvents(JSONObject economy,
			long now) throws IOException, NoSuchAlgorithmException,
			ParseException, JSONException {
		JSONObject forge = state.getJSONObject("forge");
		// Day buckets start six hours after midnight UTC.
		long day = Math.floorDiv(now - DAILY_PACK_RESET_SHIFT_SECONDS, DAILY_PACK_SECONDS_PER_DAY);
		// For example, now = 1,000,000 gives (1,000,000 - 21,600) / 86,400 = day 11; floorDiv puts
		// times before the first 06:00 into day -1 rather than 0.
		if (liveEvents == null || slotChangeReadOnly() ||
				forge.optLong("loginHighWaterBucket", Long.MIN_VALUE) != day) {
			return false;
		}
		// Due events are looked for after the later of yesterday's bucket and the
		// suppressed-through bucket.
		long after = Math.max(day - 1,
				forge.getJSONObject("integrity").optLong(
						"resetSuppressedThroughBucket", Long.MIN_VALUE));
		if (!OfflineLiveEvents.due(forge, liveEvents, now, after)) {
			publishEvents(now);
			return false;
		}
		login(economy, now);
		return true;
	}

	public void refreshLoginInbox()
			throws IOException, ParseException, JSONException {
		// Whole seconds since the epoch, the same unit the 86,400-second day buckets use.
		publishEvents(System.currentTimeMillis() / 1000);
	}

	/**
	 * Points the active lesson quest's supporter at the lesson's helper
	 * character when the saved supporter differs from it.
	 */
	public void repairBeginnerSupport(JSONObject catalog)
			throws IOException, JSONException {
		JSONObject tables = state.getJSONObject("tables");
		JSONObject active = tables.getJSONArray("questStatus").getJSONObject(0);
		JSONObject lesson = OfflineBeginnerLessons.lesson(catalog, active);
		// Only type 1 quests that have a lesson are repaired.
		if (active.optInt("type") != 1 || lesson == null) {
			return;
		}
		JSONObject support = tables.getJSONArray("questSetting").getJSONObject(0);
		JSONObject official = lesson.getJSONObject("support");
		// Nothing is written when both the supporter user and the first helper pc already match.
		if (support.optLong("supporterUserId") ==
				official.getLong("guestUserId") &&
				support.optLong("supporterPcId") ==
				official.getJSONArray("pc").getJSONObject(0).getLong("pcId")) {
			return;
		}
		JSONObject copy = copyBranches(new String[] { "questSetting", "guest",
				"questSupporterSlot" }, new String[0]);
		OfflineBeginnerLessons.prepare(copy.getJSONObject("tables"), lesson);
		copy.put("revision", revision() + 1);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public void repairStageFilters(JSONObject catalogs) {
		try {
			JSONObject active = state.getJSONObject("tables").getJSONArray("questStatus")
					.getJSONObject(0);
			long quest = active.optLong("questId");
			long eventId = active.optLong("eventId");
			if (quest == 0 || active.optInt("type") == 0) {
				return;
			}
			JSONObject catalog = catalogs.optJSONObject(
					quest + ":" + active.getInt("level"));
			if (catalog == null) {
				return;
			}
			int filter = stageFilter(catalog, eventId);
			JSONObject copy = copyBranches(new String[] { "stageStatus" }, new String[0]);
			JSONArray rows = copy.getJSONObject("tables").getJSONArray("stageStatus");
			JSONArray required = catalog.getJSONArray("stageIds");
			boolean changed = false;
			for (int row = 0; row < rows.length(); row++) {
				JSONObject saved = rows.getJSONObject(row);
				boolean knownStage = false;
				for (int slot = 0; slot < required.length(); slot++) {
					// A row counts only if its stageId is among the catalog's stageIds.
					knownStage |= required.getLong(slot) == saved.optLong("stageId");
				}
				if (knownStage && saved.optLong("questId") == quest &&
						saved.optLong("eventId") == eventId &&
						saved.optInt("level") == active.getInt("level") &&
						saved.optInt("filterType") != filter) {
					saved.put("filterType", filter);
					changed = true;
				}
			}
			if (!changed) {
				return;
			}
			File backup = new File(file.getParentFile(), "save-before-stage-filter-v1.json");
			if (!backup.exists()) {
				try (FileOutputStream output = new FileOutputStream(backup)) {
					// The backup is serialized from the in-memory state, not copied from the file,
					// and is written only the first time.
					OfflineJsonIO.write(state, output);
					output.getFD().sync();
				}
			}
			copy.put("revision", revision() + 1);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	public void repairTowerClear(JSONObject catalogs) {
		try {
			JSONObject copy = copyBranches(new String[] { "towerEvent" }, new String[0]);
			if (OfflineCathedral.projectFloors(copy, catalogs)) {
				copy.put("revision", revision() + 1);
				validate(copy.getJSONObject("tables"));
				write(copy);
				state = copy;
			}
			// Read after the projection above may have swapped state, so the checks and the backup
			// below see the projected floors.
			JSONObject save = this.state;
			JSONObject save2 = save;
			if (save2.getJSONObject("forge").optBoolean("towerClearRecoveryV1")) {
				return;
			}
			JSONObject tables = save2.getJSONObject("tables");
			JSONObject active = tables.getJSONArray("questStatus").getJSONObject(0);
			// The last clear must match this exact quest, level and start time, in the form
			// "questId:level:startTime".
			String releaseStart = active.optLong("questId") + ":" + active.optInt("level")
					+ ":" + active.optLong("startTime");
			JSONObject tower = catalogs.optJSONObject(active.optLong("questId") + ":" +
					active.optInt("level"));
			if (active.optInt("type") != 4 ||
					!releaseStart.equals(save2.optString("offlineLastClear")) || tower == null ||
					tower.optLong("towerEventQuestId") == 0) {
				return;
			}
			long eventId = active.optLong("eventId");
			if (stageFilter(tower, eventId) != 1) {
				return;
			}
			JSONObject progress = OfflineEconomy.find(tables.getJSONArray("questProgress"),
					"questLevelId", tower.getLong("questLevelId"));
			if (progress == null || progress.optInt("clearCount") < 1) {
				return;
			}
			JSONObject row = tables.getJSONArray("towerEventStatus").getJSONObject(0);
			if (row.optLong("eventId") != eventId ||
					row.optInt("towerLevel") != tower.getInt("towerLevel") ||
					row.optInt("state") != 0 || row.optLong("towerEventQuestId") != 0) {
				return;
			}
			JSONObject fixed = copyObject(save2);
			// The catalog entry is cloned through its string form so that adding eventId leaves
			// catalogs unchanged.
			towerStatus(fixed, new JSONObject(tower.toString()).put("eventId", eventId), 2);
			// Set in the same write as the fix, so this repair runs at most once per save.
			fixed.getJSONObject("forge").put("towerClearRecoveryV1", true);
			File backup = new File(file.getParentFile(), "save-before-tower-clear-v1.json");
			if (!backup.exists()) {
				try (FileOutputStream output = new FileOutputStream(backup)) {
					// Taken after the floor projection may have been written, so the backup
					// already includes it.
					OfflineJsonIO.write(save2, output);
					output.getFD().sync();
				}
			}
			fixed.put("revision", revision() + 1);
			validate(fixed.getJSONObject("tables"));
			write(fixed);
			state = fixed;
		} catch (Throwable error) {
			throw rethrow$(error);
		}
	}

	@SneakyThrows
	public void repairTutorialOwnership() {
		JSONObject copy = copyBranches(new String[] { "tutorial", "systemFlag" }, new String[0]);
		JSONObject tables = copy.getJSONObject("tables");
		long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		boolean changed = false;
		for (String table : new String[] { "tutorial", "systemFlag" }) {
			JSONArray rows = tables.getJSONArray(table);
			for (int index = 0; index < rows.length(); index++) {
				JSONObject row = rows.getJSONObject(index);
				// Only rows that have a userId of 0 are reassigned. If the info row's own userId
				// is 0 there is nothing to assign, so every row is left as is.
				if (!row.has("userId") || row.getLong("userId") != 0L || userId == 0L) {
					continue;
				}
				row.put("userId", userId);
				changed = true;
			}
		}
		// The save is rewritten whenever the blacksmith step is complete, even if no row changed.
		// Only when neither holds does the call return with no backup and no new revision.
		if (!OfflineTutorialRecovery.completedBlacksmith(copy) && !changed) {
			return;
		}
		// Keep a one-time copy of the save as it was before this repair.
		File guard = new File(file.getParentFile(), "save-before-tutorial-owner-repair.json");
		// The backup is taken from the file on disk before it is overwritten, and only the first
		// time. It is synced so the old save is durable before the new one replaces it.
		if (!guard.exists()) {
			try (FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(guard)) {
				byte[] buffer = new byte[8192]; int length;
				while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
				out.getFD().sync();
			}
		}
		// The revision comes from the current state, so every successful write moves it up by
		// exactly one. State is replaced only after validate and write succeed, so a failure
		// leaves memory matching the file.
		copy.put("revision", revision() + 1L);
		validate(tables);
		write(copy);
		state = copy;
	}

	public void requireCreatorEventWindow(JSONObject eventContent, JSONArray eventIds, long now,
			String requestId) throws IOException, JSONException {
		// Once a request id has been recorded as started, the creator event window is not checked
		// again.
		if (requestId.length() > 0
				&& OfflineRewards.has(state, "quest:start:" + requestId)) return;
		OfflineCreatorEvents.requireWindow(state, eventContent, eventIds, now);
	}

	@SneakyThrows
	public long revision() {
		return state.getLong("revision");
	}

	public JSONArray rosterIds() throws JSONException {
		JSONArray result = new JSONArray(), rows = state.getJSONObject("tables").getJSONArray("pc");
		for (int index = 0; index < rows.length(); index++)
			result.put(rows.getJSONObject(index).getLong("pcId"));
		return result;
	}

	public void sandboxRefill(JSONObject slotContent) throws IOException, JSONException {
		JSONObject copy = copyObject(state);
		OfflineNewSave.refill(copy, slotContent);
		copy.put("revision", revision() + 1L);
		validate(copy.getJSONObject("tables"));
		write(copy);
		state = copy;
	}

	public String seasonPassEndLabels(JSONObject economy, JSONObject bannerSchedule)
			throws IOException, JSONException {
		return OfflineSeasonPassSchedule.endLabels(state, economy, bannerSchedule);
	}

	String selectedStageKey() throws IOException, JSONException {
		JSONObject status = inspectRows(state.getJSONObject("tables"), "questStatus").getJSONObject(0);
		// Gives "questId:level", e.g. quest 5 at level 2 gives "5:2". Returns an empty string when
		// no quest is set or its type is 0.
		return status.optLong("questId") != 0L && status.optInt("type") != 0 ?
				status.getLong("questId") + ":" + status.getInt("level") : "";
	}

	public boolean shopCommitted(String key) throws JSONException {
		return OfflineRewards.has(state, "forge:shop:" + key);
	}

	public JSONObject shopView() throws JSONException {
		JSONObject forge = state.getJSONObject("forge");
		return new JSONObject()
				.put("settings", copyJson(forge.getJSONObject("settings")))
				.put("forgePoints", forge.getLong("forgePoints"))
				.put("dailyPacks", OfflineDailyPacks.view(state));
	}

	public JSONObject skillSlotView(JSONObject catalog, long pcId)
			throws IOException, JSONException {
		if (slotChangeReadOnly())
			throw new IOException("Finish or retire the battle before changing skill slots");
		return OfflineSkillSlots.view(state, catalog, pcId);
	}

	public JSONObject skipSoftlock(JSONObject recoveryPolicy, JSONObject questDefinitions)
			throws IOException, JSONException {
		JSONObject copy = copyBranches(
				new String[] { "tutorial", "questStatus", "stageStatus", "areaEnemy", "guest" },
				new String[] { "softlockRecovery", "activeQuestRun" });
		JSONArray skippedTutorials = OfflineTutorialRecovery.apply(
				copy, recoveryPolicy, questDefinitions);
		JSONObject status = copy.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
		long questId = status.optLong("questId");
		// Any quest in progress other than type 4 counts as a run to abandon.
		boolean runAbandoned = questId != 0L && status.optInt("type") != 4;
		if (runAbandoned) {
			JSONObject active = activeQuestDefinition();
			// Tower and raid event quests throw before anything is changed or written.
			if (active != null && (active.optLong("towerEventQuestId") != 0L
					|| active.optLong("raidEventBossId") != 0L))
				throw new IOException("Leave this event from its own menu before skipping guides");
			status.put("type", 0).put("questId", 0).put("eventId", 0)
					.put("stageId", 0).put("startTime", 0);
			copy.getJSONObject("tables").put("stageStatus", new JSONArray())
					.put("areaEnemy", new JSONArray())
					.put("guest", new JSONArray());
			copy.remove("activeQuestDefinition");
			copy.remove("offlineLastClear");
			copy.remove("offlineQuestParticipants");
			copy.getJSONObject("forge").remove("activeQuestRun");
		}
		// Nothing is written unless a run was dropped or a tutorial skipped, but the reply always
		// asks for a restart.
		if (runAbandoned || skippedTutorials.length() > 0) {
			copy.getJSONObject("forge").put("softlockRecovery",
					new JSONObject()
					.put("at", System.currentTimeMillis() / 1000L)
					.put("questId", questId).put("tutorials", skippedTutorials));
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return new JSONObject()
				.put("restartRequired", true)
				.put("tutorialsSkipped", skippedTutorials.length())
				.put("runAbandoned", runAbandoned);
	}

	public boolean slotChangeReadOnly() throws JSONException {
		// Slot changes are also blocked while the first pvpStatus row has status 2.
		return forgeSettingsReadOnly() ||
				state.getJSONObject("tables").getJSONArray("pvpStatus")
				.getJSONObject(0).optInt("status") == 2;
	}

	public JSONObject socialContext() throws JSONException {
		return new JSONObject()
				.put("code", OfflineSocial.code(state))
				.put("slot", OfflineSocial.slot(state))
				.put("friendQueue", OfflineSocial.friendQueue(state));
	}

	public void socialFriendAck(JSONObject request) throws JSONException {
		if (!OfflineSocial.code(state).equals(request.getString("code"))) return;
		JSONObject pending = OfflineSocial.friendQueue(state);
		JSONObject current = pending.optJSONObject(request.getString("target"));
		// A code or nonce that does not match is ignored silently, so a stale or repeated
		// acknowledgement changes nothing.
		if (current == null || !current.optString("nonce").equals(request.getString("nonce")))
			return;
		JSONObject copy = copyBranches(new String[0], new String[] { "social" });
		copy.getJSONObject("forge").getJSONObject("social").getJSONObject("friendQueue")
				.remove(request.getString("target"));
		// Only the social queue is touched here, not tables, so no validate step precedes the
		// write.
		copy.put("revision", revision() + 1L);
		write(copy);
		state = copy;
	}

	public JSONObject summonHistory() throws JSONException {
		return OfflineSummonHistory.view(state)
				.put("batch", OfflineMultiSummons.view(state));
	}

	public JSONObject supportOffer(JSONObject rankingContent, String requestId, long timestamp)
			throws IOException, JSONException {
		JSONObject copy = copyObject(state);
		JSONObject offer = OfflineBots.supportOffer(copy, rankingContent, requestId, timestamp);
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return offer;
	}

	@SneakyThrows
	public void suppressGameplayTutorials(JSONObject slotContent) {
		// This only applies when the slot policy is unbound; otherwise the call does nothing.
		if (!OfflineSlotPolicy.unbound(state)) return;
		JSONArray requested = slotContent.getJSONArray("skipGameplayTutorials");
		JSONObject copy = copyBranches(
				new String[] { "tutorial", "systemFlag" },
				new String[] { "gameplayTutorialSuppression" });
		JSONObject tables = copy.getJSONObject("tables");
		JSONArray tutorials = tables.getJSONArray("tutorial");
		long user = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		JSONArray added = new JSONArray();
		for (int index = 0; index < requested.length(); index++) {
			JSONObject entry = requested.getJSONObject(index);
			long tutorial = entry.getLong("id");
			// One invalid entry throws before any write, so the whole request is rejected rather
			// than applied in part. @SneakyThrows lets this IOException escape undeclared.
			if (tutorial < 100_000_011L ||
					!entry.getString("label").startsWith("tutorial."))
				throw new IOException("Invalid gameplay tutorial policy");
			// Tutorials already present are not added twice and are not listed as newly skipped.
			if (OfflineEconomy.find(tutorials, "tutorialId", tutorial) == null) {
				tutorials.put(new JSONObject().put("userId", user).put("tutorialId", tutorial));
				added.put(tutorial);
			}
		}
		JSONArray requestedFlags = slotContent.getJSONArray("sandboxFeatureFlags");
		JSONArray changedFlags = new JSONArray();
		for (int index = 0; index < requestedFlags.length(); index++) {
			long flag = requestedFlags.getJSONObject(index).getLong("id");
			// Only these four flags are accepted. A missing row is created at 0 and then raised to
			// 1, so it is reported as changed.
			if (flag != 91_210_009L && flag != 91_210_019L &&
					flag != 91_210_022L && flag != 91_210_023L)
				throw new IOException("Unsupported sandbox feature flag");
			JSONObject row = OfflineEconomy.find(tables.getJSONArray("systemFlag"),
					"systemFlagId", flag);
			if (row == null) {
				row = new JSONObject().put("userId", user)
						.put("systemFlagId", flag).put("flagValue", 0);
				tables.getJSONArray("systemFlag").put(row);
			}
			if (row.getInt("flagValue") != 1) {
				row.put("flagValue", 1);
				changedFlags.put(flag);
			}
		}
		JSONArray repaired = OfflineSlotPolicy.repairUnboundFeatures(copy);
		for (int index = 0; index < repaired.length(); index++)
			changedFlags.put(repaired.getLong(index));
		// If nothing was added or raised, no backup is made and the revision stays as it is.
		if (added.length() == 0 && changedFlags.length() == 0) return;
		// Keep a one-time copy of the save as it was before the guides were suppressed.
		File guard = new File(file.getParentFile(), "save-before-gameplay-tutorial-suppression.json");
		if (!guard.exists()) {
			try (FileInputStream in = new FileInputStream(file);
					FileOutputStream out = new FileOutputStream(guard)) {
				byte[] buffer = new byte[8192]; int length;
				while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
				out.getFD().sync();
			}
		}
		JSONObject policy = copy.getJSONObject("forge")
				.optJSONObject("gameplayTutorialSuppression");
		if (policy == null)
			policy = new JSONObject().put("skippedIds", new JSONArray());
		// skippedIds builds up across calls, while enabledSupportedFeatureFlags holds only this
		// call's changes.
		for (int index = 0; index < added.length(); index++)
			policy.getJSONArray("skippedIds").put(added.getLong(index));
		policy.put("policyVersion", 3)
				.put("reason", "All-Data sandbox without gameplay guides")
				.put("enabledSupportedFeatureFlags", changedFlags);
		copy.getJSONObject("forge").put("gameplayTutorialSuppression", policy);
		copy.put("revision", revision() + 1L);
		validate(tables);
		write(copy);
		state = copy;
	}

	public String tableVersionScope() throws JSONException {
		return state.getJSONObject("forge").getJSONObject("timeline").getString("runKey");
	}

	JSONArray visibleMissions() throws IOException, JSONException {
		return missionView(inspectRows(OfflineClaimLedger.inspectObject(state, "tables"), "mission"));
	}

	long visibleTime(long captured) throws JSONException {
		return OfflineLiveEvents.visibilityTime(state.getJSONObject("forge"), captured);
	}

	public JSONObject warAction(String path, JSONObject request, JSONObject wouContent,
			JSONObject rankingContent, long now) throws IOException, JSONException {
		JSONObject copy = copyPreparation();
		OfflineWarRuntime runtime = new OfflineWarRuntime(wouContent);
		// The working copy gets its own botProfiles object, so runtime edits land on the copy and
		// not on the object held by state.
		if (copy.getJSONObject("forge").has("botProfiles"))
			copy.getJSONObject("forge").put("botProfiles",
					copyObject(copy.getJSONObject("forge").getJSONObject("botProfiles")));
		runtime.action(copy, path, request, rankingContent, now);
		JSONObject response = path.equals("/api/raid/guild/ranking/list") ||
				path.equals("/api/raid/guild/ranking/member/list") ?
				OfflineWarBoards.guildResponse(runtime, copy, rankingContent, request,
						path, now) :
				runtime.response(copy, path.equals(
						"/api/raid/wp/item/recover") ||
						path.equals("/api/raid/reward") ||
						path.equals("/api/raid/info"));
		// Calls that leave the save unchanged write nothing and do not bump the revision.
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return response;
	}

	public boolean warActive(long event, long boss) throws JSONException {
		JSONObject battles = state.getJSONObject("forge").optJSONObject("wouBattles");
		JSONObject active = battles == null ? null : battles.optJSONObject("active");
		return active != null &&
				active.getJSONObject("selection").getLong("eventId") == event &&
				active.getJSONObject("selection").getLong("bossId") == boss;
	}

	public JSONObject warEnd(JSONObject request, JSONObject wouContent, JSONObject economy,
			JSONObject rankingContent, JSONObject activeQuest, JSONObject maxHp,
			JSONObject maxMp, long now) throws IOException, ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException,
			NoSuchAlgorithmException, ParseException, JSONException {
		OfflineWarRuntime runtime = new OfflineWarRuntime(wouContent);
		JSONObject settlement = runtime.settlement(state,
				request.getLong("eventId"), request.getLong("bossId"),
				request.optBoolean("isUserRetire"));
		JSONObject run = state.getJSONObject("forge").getJSONObject("wouCompetition")
				.getJSONObject("runs").getJSONObject(settlement.getString("run"));
		JSONObject settled = run.optJSONObject("settledBattles");
		// Settlement runs only once per attempt. A repeated end call for an attempt already in
		// settledBattles skips straight to building the response.
		if (settled == null || !settled.has(settlement.getString("attempt")))
			prepareAtomic(new OfflineStateSettlement(this, runtime, settlement, now, activeQuest,
					economy, request, maxHp, maxMp, rankingContent));
		JSONObject result = runtime.response(state, true);
		// Type 2 is set only in the returned table for a win; the saved questStatus row keeps
		// whatever settle stored.
		if (settlement.getBoolean("won"))
			result.getJSONObject("table").getJSONObject("replace")
					.getJSONArray("questStatus").getJSONObject(0).put("type", 2);
		return result;
	}

	public JSONObject warRanking(JSONObject request, JSONObject wouContent, JSONObject rankingContent,
			boolean solo, long now) throws IOException, JSONException {
		JSONObject copy = copyPreparation();
		OfflineWarRuntime runtime = new OfflineWarRuntime(wouContent);
		if (solo && copy.getJSONObject("forge").has("botProfiles"))
			copy.getJSONObject("forge").put("botProfiles",
					copyObject(copy.getJSONObject("forge").getJSONObject("botProfiles")));
		JSONObject clock = runtime.enter(copy, request.getLong("eventId"), rankingContent, now);
		JSONObject ranking = OfflineWarBoards.players(runtime, copy, clock,
				rankingContent, request, solo, now);
		if (!sameJson(copy, state)) {
			copy.put("revision", revision() + 1L);
			validate(copy.getJSONObject("tables"));
			write(copy);
			state = copy;
		}
		return ranking;
	}

	public String warRunKey(JSONObject wouContent, long eventId) throws IOException, JSONException {
		return new OfflineWarRuntime(wouContent).runKey(state, eventId);
	}

	public JSONObject warSnapshot(JSONObject wouContent) throws IOException, JSONException {
		OfflineWarRuntime runtime = new OfflineWarRuntime(wouContent);
		JSONObject view = runtime.clock.view(state);
		JSONObject forge = state.getJSONObject("forge");
		view.put("clock", copyObject(forge.getJSONObject("wouSchedule")))
				.put("schedule", wouContent.getJSONObject("schedule"));
		JSONObject activeRun = forge.getJSONObject("wouCompetition")
				.getJSONObject("runs").optJSONObject(Long.toString(
						forge.getJSONObject("wouSchedule").getLong("elapsedDays") / 14));
		if (activeRun != null) {
			view.put("active", copyObject(activeRun));
			if (activeRun.getBoolean("ranking"))
				view.put("playerBoard", runtime.runs.playerBoard(activeRun,
						Math.min(1.0, Math.max(0.0, (view.getLong("elapsedDays") -
								activeRun.getLong("startDay")) / 13.0))));
		}
		return view;
	}

	public JSONObject warStart(JSONObject request, JSONObject questRoutes,
			JSONObject definition, JSONObject battleCatalog, String runKey, long now)
			throws IOException, ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException,
			ParseException, JSONException {
		OfflineWarBattles battles = new OfflineWarBattles(battleCatalog);
		// resume is given a throwaway copy. A new battle is started, atomically, only when there
		// is nothing to resume.
		if (battles.resume(copyObject(state), runKey, request) == null)
			prepareAtomic(new OfflineStateQuestStart(this, request, questRoutes, battles, runKey, definition, now));
		JSONObject replace = new JSONObject();
		for (String table : new String[] {
				"raidEvent", "raidEventArea", "raidEventBossSharedStatus",
				"raidEventBossStatus", "questSetting", "questStatus", "stageStatus",
				"questSupporterSlot" })
			replace.put(table, copyJson(state.getJSONObject("tables").getJSONArray(table)));
		return new JSONObject().put("code", 0)
				.put("table", new JSONObject().put("replace", replace));
	}

    /** State work run as one preparation step. */
    public interface Preparation {
        /**
         * A failure is reported only by throwing, since the step returns no result.
         */
        void run() throws java.io.IOException, ClassNotFoundException,
                IllegalAccessException, NoSuchMethodException,
                java.lang.reflect.InvocationTargetException,
                java.security.NoSuchAlgorithmException, java.text.ParseException,
                org.json.JSONException;
    }

    /** Notified at named checkpoints while state is written. */
    interface WriteObserver {
        /**
         * The phase names the checkpoint. The method cannot throw checked exceptions.
         */
        void checkpoint(String phase);
    }

    public interface LiveSkillChange {
        /**
         * Its throws allow for reflection, and interruption may end it.
         */
        void apply() throws java.io.IOException, ClassNotFoundException,
                IllegalAccessException, InterruptedException, NoSuchMethodException,
                java.lang.reflect.InvocationTargetException;
    }

    // Rethrows any throwable without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
