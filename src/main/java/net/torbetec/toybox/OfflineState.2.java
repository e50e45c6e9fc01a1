package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineState {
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
            long bucket = Math.floorDiv(seconds - 21600L, 86400L);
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

    public JSONObject beginnerOffer(JSONObject request, JSONObject state) throws JSONException {
        // The state parameter shadows the field, so this.state supplies the tables.
        return OfflineBeginnerLessons.offer(this.state.getJSONObject("tables"), request, state);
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

    public void calendarQuest(long eventId, JSONObject definition, JSONObject form)
            throws IOException, JSONException {
        JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
        // Access is recorded only when the current quest status does not already match this event,
        // quest and level, or when its type is 4.
        if (status.optInt("type") == 4 || status.optLong("eventId") != eventId
                || status.optLong("questId") != definition.getLong("questId")
                || status.optInt("level") != definition.getInt("level"))
            OfflineCalendarAccess.quest(state, eventId, definition, form);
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

    public JSONArray cathedralParticipants(int floor) throws JSONException {
        return OfflineCathedralHealth.party(state, floor);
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
    /**
     * Shared by every instance; it is read afresh at each checkpoint.
     */
    static WriteObserver writeObserver;
    private final File file;
    JSONObject state;
    private boolean preparing;
    private boolean preparationDirty;
    private JSONObject exchangeShops;
    private Object gameplayToken;
}
