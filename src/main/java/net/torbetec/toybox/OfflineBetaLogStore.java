/*
 * Keeps a diagnostic event log for the current session in up to five rotating JSON-lines files
 * under a root directory, and packs those files with other diagnostic files into a zip export with
 * a size cap. The static entry points beginRequest, committed, completeRequest, event and failure
 * all write to the one instance held in `active`. They do nothing while it is null, and each
 * catches and drops every exception so that logging cannot break the caller. Per-request context
 * is kept in a thread-local: beginRequest sets it, committed, completeRequest and error read it,
 * and endRequest clears it. Request bodies and save states are cut down to allowed numeric or
 * boolean fields and counts before they are logged.
 */
package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Records beta diagnostics, save events, and normalized request shapes in local rotating logs. */
public final class OfflineBetaLogStore {
    /**
     * Keeps the previous three session ids from sessions.json plus this instance's own id, and
     * strips from every log file each line that belongs to another session. For example, a
     * manifest of [a,b,c,d,e] becomes [c,d,e,<this session>]. Lines that are not valid JSON are
     * also dropped. The `session` field initializer has already run, so the new id is available
     * here.
     */
    public OfflineBetaLogStore(File root) throws IOException, JSONException {
        this.root = root;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create log directory");
        File manifest = new File(root, "sessions.json");
        JSONArray sessions = manifest.exists() ? new JSONArray(read(manifest)) : new JSONArray();
        JSONArray retained = new JSONArray();
        // Starts at length minus 3 but never below zero, so a manifest with fewer than three
        // entries is kept whole.
        for (int i = Math.max(0, sessions.length() - 3); i < sessions.length(); i++) retained.put(sessions.getString(i));
        retained.put(this.session);
        Set<String> keep = new HashSet<>();
        for (int i = 0; i < retained.length(); i++) keep.add(retained.getString(i));
        for (int id = 0; id < 5; id++) {
            File log = log(id);
            if (!log.exists()) continue;
            StringBuilder builder = new StringBuilder();
            for (String line : read(log).split("\n")) {
                // A line that fails to parse throws inside the try and is dropped.
                try { if (keep.contains(new JSONObject(line).optString("session"))) builder.append(line).append('\n'); }
                catch (Exception ignored) { }
            }
            // Rewrites the file even when no line was removed. The manifest is written only after
            // every log is filtered.
            write(log, builder.toString().getBytes("UTF-8"));
        }
        write(manifest, retained.toString().getBytes("UTF-8"));
        File failure = new File(this.root, "last-error.json");
        if (failure.exists()) {
            // A corrupt last-error.json leaves lastError as an empty object instead of stopping
            // construction.
            try { this.lastError = new JSONObject(read(failure)); } catch (Exception ignored) { }
        }
    }

    /**
     * Stores a new context for this thread, with a random request id, a filtered route, the slot,
     * the body size, a start time and the caller's state snapshot, then logs requestStart. The
     * context is stored even when `active` is null. It stays in place until endRequest, so a
     * pooled thread would otherwise carry it into its next request.
     */
    static void beginRequest(String path, byte[] request, int slot, JSONObject before) {
        try {
            JSONObject value = new JSONObject().put("requestId", UUID.randomUUID().toString()).put("route", route(path))
                .put("slot", slot).put("requestBytes", request.length).put("startedAt", System.currentTimeMillis())
                .put("state", before);
            // If the body is not a JSON object, or requestShape throws on an odd table batch, only
            // requestParseable=false is logged in place of the shape.
            try { value.put("request", requestShape(new JSONObject(new String(request, "UTF-8")))); }
            catch (Exception ignored) { value.put("requestParseable", false); }
            requestContext.set(value);
            event("requestStart", value);
        } catch (Exception ignored) { }
    }

    /**
     * Compares the saves from before and after a commit and logs one saveCommit summary, then
     * derived events: migration, one event per new audit entry, settings, timeline and clockJump.
     * Per-section change flags are computed only when `before` and both forge objects exist, so a
     * first save gets no settings or timeline event.
     */
    static void committed(JSONObject before, JSONObject after) {
        try {
            // Returns before any work when logging is off, so the comparisons below are never paid
            // for.
            if (active == null) return;
            JSONObject summary = new JSONObject().put("revision", after.optLong("revision"));
            if (before != null) {
                for (String name : new String[] { "offlineWallet" }) {
                    if (!OfflineState.sameJson(before.opt(name), after.opt(name))) summary.put(name + "Changed", true);
                }
                JSONObject oldForge = before.optJSONObject("forge"), newForge = after.optJSONObject("forge");
                if (oldForge != null && newForge != null) {
                    for (String name : new String[] { "forgePoints", "forgeSchema", "settings", "timeline", "integrity", "audit" }) {
                        if (!OfflineState.sameJson(oldForge.opt(name), newForge.opt(name))) summary.put(name + "Changed", true);
                    }
                }
            }
            JSONObject context = requestContext.get();
            if (context != null) summary.put("requestId", context.getString("requestId")).put("slot", context.getInt("slot"));
            event("saveCommit", summary);
            // Here oldForge is null whenever `before` is null, which makes a first save with a
            // forge count as a migration.
            JSONObject oldForge = before == null ? null : before.optJSONObject("forge"), newForge = after.optJSONObject("forge");
            if (newForge == null) return;
            if (oldForge == null || oldForge.optInt("forgeSchema") != newForge.optInt("forgeSchema"))
                event("migration", new JSONObject().put("forgeSchema", newForge.optInt("forgeSchema")));
            JSONArray afterAudit = newForge.optJSONArray("audit");
            // Audit entries whose claimKey already exists in the old claims object are skipped.
            // The key is formed below as claimKey|action|at.
            JSONObject oldClaims = oldForge == null ? null : OfflineClaimLedger.inspect(oldForge, "claims");
            Set<String> oldAudit = new HashSet<>();
            JSONArray priorAudit = oldForge == null ? null : oldForge.optJSONArray("audit");
            if (priorAudit != null) for (int i = 0; i < priorAudit.length(); i++) {
                JSONObject entry = priorAudit.getJSONObject(i);
                // Builds a claimKey|action|at key for each entry, so an entry carried over
                // unchanged from the earlier audit is not logged again.
                oldAudit.add(entry.optString("claimKey") + "|" + entry.optString("action") + "|" + entry.optLong("at"));
            }
            if (afterAudit != null) for (int i = 0; i < afterAudit.length(); i++) {
                JSONObject entry = afterAudit.getJSONObject(i);
                if (oldClaims != null && oldClaims.has(entry.optString("claimKey"))) continue;
                if (oldAudit.contains(entry.optString("claimKey") + "|" + entry.optString("action") + "|" + entry.optLong("at"))) continue;
                String name = entry.optString("action"), source = entry.optString("sourceKind");
                // Any action other than grant or spend is logged under the generic event name
                // "claim".
                if (!name.equals("grant") && !name.equals("spend")) name = "claim";
                // Source kinds outside this fixed list are logged as "other", so only known
                // category strings reach the log.
                if (!Arrays.asList("quest", "login", "shop", "scout", "exchange", "mission", "ordinal", "ranking", "continue", "duplicate", "questHpRecovery", "questPlayerExp", "questCharacterExp", "questShia", "nativeBattleRewards").contains(source)) source = "other";
                event(name, new JSONObject().put("source", source).put("base", entry.optLong("base"))
                    .put("applied", entry.optLong("applied")).put("revision", after.optLong("revision")));
            }
            if (summary.optBoolean("settingsChanged")) {
                JSONObject settings = newForge.optJSONObject("settings"), safe = new JSONObject();
                // Copies only pace, rpgMode and gemMultiplier. Other settings keys never reach the
                // log.
                if (settings != null) for (String name : new String[] { "pace", "rpgMode", "gemMultiplier" }) safe.put(name, settings.opt(name));
                event("settings", safe);
            }
            if (summary.optBoolean("timelineChanged")) {
                JSONObject timeline = newForge.optJSONObject("timeline");
                if (timeline != null) event("timeline", new JSONObject().put("position", timeline.opt("position"))
                    .put("loginDays", timeline.optInt("loginDays")));
            }
            JSONObject integrity = newForge.optJSONObject("integrity"), oldIntegrity = oldForge == null ? null : oldForge.optJSONObject("integrity");
            JSONObject clock = integrity == null ? null : integrity.optJSONObject("clockJumpDetected");
            JSONObject oldClock = oldIntegrity == null ? null : oldIntegrity.optJSONObject("clockJumpDetected");
            // Logs only when the clock-jump count rose. An integrity object with no earlier
            // counterpart is compared against zero.
            if (clock != null && clock.optLong("count") > (oldClock == null ? 0 : oldClock.optLong("count")))
                event("clockJump", new JSONObject().put("count", clock.optLong("count")));
        } catch (Exception ignored) { }
    }

    /**
     * Does nothing unless beginRequest ran on this thread. elapsedMs is the time since that call's
     * startedAt, for example 1500 minus 1200 gives 300.
     */
    static void completeRequest(int status, long revision) {
        try {
            JSONObject context = requestContext.get();
            if (context != null) event("requestComplete", new JSONObject().put("requestId", context.getString("requestId"))
                .put("route", context.getString("route")).put("slot", context.getInt("slot")).put("code", status)
                .put("revision", revision).put("elapsedMs", System.currentTimeMillis() - context.getLong("startedAt")));
        } catch (Exception ignored) { }
    }

    /**
     * Must follow every beginRequest on the same thread. Without it, later events and errors on
     * that thread would pick up a stale requestId and slot.
     */
    static void endRequest() {
        requestContext.remove();
    }

    static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Builds the JSON failure record from the filtered route, the exception class and at most 40
     * stack frames written as class.method(file:line). It also adds up to four cause class names,
     * and the thread's request context with elapsed time when one is present.
     */
    static JSONObject error(String path, Throwable error) throws JSONException {
        JSONArray stack = new JSONArray();
        for (StackTraceElement element : error.getStackTrace()) {
            if (stack.length() == 40) break;
            stack.put(element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName()
                + ":" + element.getLineNumber() + ")");
        }
        JSONObject output = new JSONObject().put("timeUtc", System.currentTimeMillis()).put("route", route(path))
            .put("exception", error.getClass().getName()).put("stack", stack);
        Throwable cause = error.getCause();
        JSONArray causes = new JSONArray();
        // Stops at four causes or at a cause that is the error itself, so a self-referencing cause
        // cannot loop for ever.
        for (int depth = 0; cause != null && cause != error && depth < 4; cause = cause.getCause(), depth++) {
            causes.put(cause.getClass().getName());
        }
        output.put("causes", causes);
        JSONObject context = requestContext.get();
        // The context is copied by a string round trip, so the stored record does not share a
        // JSONObject with the thread-local.
        if (context != null) output.put("context", new JSONObject(context.toString()))
            .put("elapsedMs", System.currentTimeMillis() - context.getLong("startedAt"));
        // The exception message is kept as `reason` only when it exactly matches one of these
        // fixed strings. Any other message, or a null one, is left out.
        if (Arrays.asList("Unsupported deletion table", "Invalid Cathedral reset status", "Cathedral reset event mismatch",
            "Invalid Cathedral health deletion", "Incomplete Cathedral reset batch", "Cathedral reset requires status",
            "Stale Cathedral selection", "Cathedral selection is outside the active week", "Insufficient cubes",
            "Invalid item balance", "Invalid singleton update", "Unknown mission", "Mission incomplete",
            "Unsupported exchange offer", "Invalid exchange quantity", "Exchange cost group mismatch",
            "Exchange limit reached", "Missing exchange cost", "Invalid exchange cost", "Invalid exchange batch")
            .contains(error.getMessage())) output.put("reason", error.getMessage());
        return output;
    }

    /**
     * Reads `active` once into a local, so a concurrent reset to null between the check and the
     * call cannot cause a null dereference. Exceptions from record, including those rethrown
     * unchecked, are dropped here.
     */
    static void event(String name, JSONObject data) {
        try {
            OfflineBetaLogStore instance = active;
            if (instance != null) instance.record(name, data);
        } catch (Exception ignored) { }
    }

    /**
     * Builds the failure record before taking the instance lock, then under that lock updates
     * lastError, rewrites last-error.json (and last-crash.json when crash is true) and appends the
     * event. This is the same monitor that record, export and lastError() use, so an export sees
     * the record and the files in step.
     */
    static void failure(String path, Throwable error, boolean crash) {
        try {
            OfflineBetaLogStore instance = active;
            if (instance == null) return;
            JSONObject failure = error(path, error);
            synchronized (instance) {
                instance.lastError = failure;
                write(new File(instance.root, "last-error.json"), failure.toString().getBytes("UTF-8"));
                if (crash) write(new File(instance.root, "last-crash.json"), failure.toString().getBytes("UTF-8"));
                instance.record(crash ? "uncaughtException" : "requestError", failure);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Pulls signal names, fault addresses and native stack frames out of trace text line by line.
     * At most 8 signals and 48 frames are kept, and `available` is true when either list is
     * non-empty.
     */
    static JSONObject nativeTrace(String trace) {
        try {
            JSONArray signals = new JSONArray(), frames = new JSONArray();
            // Matches for example "signal 6 (SIGABRT), code -6 ..., fault addr --------", which
            // gives signal "SIGABRT" and faultAddress "--------". The signal number in group 1 is
            // not stored.
            Pattern signalPattern = Pattern.compile("signal ([0-9]+) \\(([A-Z0-9]+)\\).*?fault addr (0x[0-9a-fA-F]+|--------)");
            // Matches for example "#00 pc 0001a2b4  /system/lib64/libc.so (abort+120)", which
            // gives frame 0, pc "0001a2b4" and module "libc.so". Only the file name after the last
            // slash in that token is kept.
            Pattern framePattern = Pattern.compile("#([0-9]+) pc ([0-9a-fA-F]+) +[^ ]*/([a-zA-Z0-9_.-]+\\.so)(?: |$)");
            for (String line : trace.split("\n")) {
                Matcher signal = signalPattern.matcher(line);
                if (signal.find() && signals.length() < 8) signals.put(new JSONObject()
                    .put("signal", signal.group(2)).put("faultAddress", signal.group(3)));
                Matcher frame = framePattern.matcher(line);
                if (frame.find() && frames.length() < 48) frames.put(new JSONObject()
                    .put("frame", Integer.parseInt(frame.group(1))).put("pc", frame.group(2))
                    .put("module", frame.group(3)));
            }
            return new JSONObject().put("signals", signals).put("frames", frames)
                .put("available", signals.length() > 0 || frames.length() > 0);
        } catch (JSONException error) { throw sneakyThrow(error); }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. An IOException escapes unchecked
     * through sneakyThrow.
     */
    static String read(File file) {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        } catch (IOException error) { throw sneakyThrow(error); }
    }

    /**
     * Reduces a request body to its allowed numeric fields and counts. userId is replaced by the
     * flag requestUserIsZero, and for the table batches only table names, row counts, field names
     * and a few allowed state fields are kept.
     */
    static JSONObject requestShape(JSONObject request) throws JSONException {
        JSONObject output = new JSONObject();
        for (String name : new String[] { "questId", "eventId", "level", "partyId", "bossId", "consumingWp", "lotteryPriceId",
            "itemId", "missionId", "pcId", "pvpId", "count", "ticketId", "ticketAmount", "gemAmount", "step",
            "selectedLotteryItemId", "exchangeOutputImaginationId" }) {
            // A field that is present but not a number, such as a string id, is left out entirely.
            if (request.opt(name) instanceof Number) output.put(name, request.get(name));
        }
        // The default of Long.MIN_VALUE makes a non-numeric userId report false instead of true.
        if (request.has("userId")) output.put("requestUserIsZero", request.optLong("userId", Long.MIN_VALUE) == 0);
        JSONArray exchangeInputs = request.optJSONArray("exchangeInputImaginationStockIds");
        if (exchangeInputs != null) output.put("exchangeInputCount", exchangeInputs.length());
        JSONArray exchangeOutputs = request.optJSONArray("exchangeOutputItemList");
        if (exchangeOutputs != null) {
            JSONArray safe = new JSONArray();
            // Only the first 100 rows are inspected, and rows that are not objects are skipped.
            // exchangeOutputCount still reports the full array length.
            for (int row = 0; row < Math.min(100, exchangeOutputs.length()); row++) {
                JSONObject source = exchangeOutputs.optJSONObject(row), value = new JSONObject();
                if (source != null) {
                    for (String name : new String[] { "id", "count", "inputGroupItemId" }) {
                        if (source.opt(name) instanceof Number) value.put(name, source.get(name));
                    }
                    safe.put(value);
                }
            }
            output.put("exchangeOutputCount", exchangeOutputs.length()).put("exchangeOutputItems", safe);
        }
        JSONArray missions = request.optJSONArray("missionIds");
        if (missions != null) {
            JSONArray safe = new JSONArray();
            for (int row = 0; row < Math.min(100, missions.length()); row++) {
                if (missions.opt(row) instanceof Number) safe.put(missions.getLong(row));
            }
            output.put("missionIds", safe);
        }
        JSONArray table = request.optJSONArray("table");
        JSONArray safe = new JSONArray();
        // At most 16 batches are shaped. getJSONObject throws on a batch that is not an object,
        // and that aborts the whole shape.
        for (int b = 0; table != null && b < Math.min(16, table.length()); b++) {
            JSONObject batch = table.getJSONObject(b), redacted = new JSONObject();
            for (String operation : new String[] { "put", "delete" }) {
                JSONObject names = batch.optJSONObject(operation), value = new JSONObject();
                if (names != null) {
                    // At most 150 keys are scanned, whether or not they are kept.
                    Iterator<String> it = names.keys();
                    for (int scanned = 0; it.hasNext() && scanned < 150; scanned++) {
                        String name = it.next();
                        // Table names that are not 1 to 64 ASCII letters are skipped but still
                        // count toward the 150-key scan limit.
                        if (!name.matches("[a-zA-Z]{1,64}")) continue;
                        JSONArray rows = names.optJSONArray(name);
                        // Writes a count of -1 when the table value is not an array.
                        JSONObject shape = new JSONObject().put("count", rows == null ? -1 : rows.length());
                        Set<String> fields = new TreeSet<>();
                        // Field names are sampled from the first two rows only, capped at 80 names
                        // and sorted by the TreeSet.
                        for (int i = 0; rows != null && i < Math.min(2, rows.length()); i++) {
                            JSONObject row = rows.optJSONObject(i);
                            if (row == null) continue;
                            for (Iterator<String> fieldNames = row.keys();
                                fieldNames.hasNext() && fields.size() < 80;) {
                                String field = fieldNames.next();
                                if (field.matches("[a-zA-Z]{1,64}")) fields.add(field);
                            }
                        }
                        shape.put("fields", new JSONArray(fields));
                        // The state of a status table is shown only for a single-row write, so
                        // multi-row batches show just their shape.
                        if (Arrays.asList("towerEventStatus", "questStatus", "pvpStatus").contains(name)
                            && rows != null && rows.length() == 1) {
                            JSONObject row = rows.getJSONObject(0), state = new JSONObject();
                            for (String field : new String[] { "eventId", "questId", "towerLevel", "state", "type",
                                "towerEventQuestId", "towerEventQuestGroupId", "pvpId", "status" }) {
                                if (row.opt(field) instanceof Number) state.put(field, row.get(field));
                            }
                            shape.put("state", state);
                        }
                        if (name.equals("mission") && rows != null) {
                            JSONArray safeRows = new JSONArray();
                            // Mission rows are limited to 12, and non-object rows are skipped
                            // without leaving a gap.
                            for (int i = 0; i < Math.min(12, rows.length()); i++) {
                                JSONObject row = rows.optJSONObject(i), safeRow = new JSONObject();
                                if (row == null) continue;
                                for (String field : new String[] { "missionId", "state", "progress", "readState",
                                    "completedAt", "progressUpdatedAt" }) {
                                    if (row.opt(field) instanceof Number) safeRow.put(field, row.get(field));
                                }
                                if (row.opt("isNotifiable") instanceof Boolean) {
                                    safeRow.put("isNotifiable", row.get("isNotifiable"));
                                }
                                safeRows.put(safeRow);
                            }
                            shape.put("rows", safeRows);
                        }
                        if (name.equals("homeSetting") && rows != null && rows.length() == 1) {
                            JSONObject row = rows.getJSONObject(0), home = new JSONObject();
                            if (row.opt("currentSlotNumber") instanceof Number) {
                                home.put("currentSlotNumber", row.get("currentSlotNumber"));
                            }
                            for (String field : new String[] { "isCardDisplayMode", "isFavoriteFromParty",
                                "isHomePcVisible" }) {
                                if (row.opt(field) instanceof Boolean) home.put(field, row.get(field));
                            }
                            shape.put("state", home);
                        }
                        if (name.equals("tutorial") && rows != null) {
                            JSONArray ids = new JSONArray();
                            // Scans the first 32 rows and keeps only numeric tutorialId values.
                            for (int i = 0; i < Math.min(32, rows.length()); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                if (row != null && row.opt("tutorialId") instanceof Number) {
                                    ids.put(row.getLong("tutorialId"));
                                }
                            }
                            shape.put("tutorialIds", ids);
                        }
                        value.put(name, shape);
                    }
                }
                redacted.put(operation, value);
            }
            safe.put(redacted);
        }
        // batchCount gives the full number of batches, even when only 16 were shaped.
        if (table != null) output.put("batchCount", table.length()).put("batches", safe);
        return output;
    }

    /**
     * Keeps the path only when it is "/api/" followed by 1 to 160 letters, slashes, underscores or
     * hyphens. For example "/api/quest/start" is kept, while "/api/quest?id=3" or a null path
     * becomes "<route>".
     */
    static String route(String path) {
        return path != null && path.matches("/api/[a-zA-Z/_-]{1,160}") ? path : "<route>";
    }

    /**
     * Summarizes a save for logging: its revision and schema, forge schema and sandbox flag, row
     * counts per table, the first row of selected status tables, the active party, schedule cycles
     * and the latest timeline week.
     */
    static JSONObject stateContext(JSONObject save) throws JSONException {
        JSONObject output = new JSONObject().put("revision", save.optLong("revision")).put("saveSchema", save.optInt("schema"));
        JSONObject tables = OfflineClaimLedger.inspect(save, "tables");
        JSONObject forge = OfflineClaimLedger.inspect(save, "forge");
        if (forge != null) {
            output.put("forgeSchema", forge.optInt("forgeSchema"));
            output.put("sandbox", forge.optString("slotKind").equals("sandbox"));
        }
        if (tables == null) return output;
        JSONObject counts = new JSONObject();
        // At most 180 table names are scanned, whether or not they are counted.
        Iterator<String> it = tables.keys();
        // Scans at most 180 table names. The cast assumes every table value that the ledger
        // inspection returns is an array.
        for (int scanned = 0; it.hasNext() && scanned < 180; scanned++) {
            String name = it.next();
            if (name.matches("[a-zA-Z]{1,64}")) {
                counts.put(name, ((JSONArray) OfflineClaimLedger.inspectValue(tables, name)).length());
            }
        }
        output.put("tableCounts", counts);
        for (String name : new String[] { "questStatus", "questSetting", "towerEventStatus", "pvpStatus",
            "questSupporterSlot" }) {
            JSONArray rows = (JSONArray) OfflineClaimLedger.inspectValue(tables, name);
            // Only the first row of each listed table is shaped. Missing or empty tables are left
            // out.
            if (rows == null || rows.length() == 0) continue;
            JSONObject row = rows.getJSONObject(0), shape = new JSONObject();
            for (String field : new String[] { "questId", "eventId", "level", "type", "stageId", "partyId",
                "activePartyId", "towerLevel", "state", "towerEventQuestId", "towerEventQuestGroupId", "pvpId",
                "status", "pcId", "pcSlotId", "usedRecoveryItemCount" }) {
                if (row.opt(field) instanceof Number) shape.put(field, row.get(field));
            }
            output.put(name, shape);
        }
        JSONArray info = (JSONArray) OfflineClaimLedger.inspectValue(tables, "info");
        if (info != null && info.length() > 0) output.put("activePartyId", info.getJSONObject(0).optInt("activePartyId"));
        if (forge != null) {
            for (String name : new String[] { "ordinalSchedule", "cathedralSchedule" }) {
                JSONObject schedule = OfflineClaimLedger.inspect(forge, name);
                if (schedule != null) {
                    JSONObject cycle = new JSONObject();
                    for (String field : new String[] { "elapsedDays", "lastBucket", "activeEventId",
                        "activeSeasonId" }) {
                        if (schedule.opt(field) instanceof Number) cycle.put(field, schedule.get(field));
                    }
                    output.put(name, cycle);
                }
            }
        }
        if (forge != null) {
            JSONObject timeline = OfflineClaimLedger.inspect(forge, "timeline");
            if (timeline != null) {
                JSONObject safe = new JSONObject();
                for (String field : new String[] { "timelineSchema", "elapsedRealDays", "lastBucket" }) {
                    if (timeline.opt(field) instanceof Number) safe.put(field, timeline.get(field));
                }
                for (String field : new String[] { "pace", "pendingPace" }) {
                    // A pace string outside this allowed set is left out instead of being logged
                    // as free text.
                    if (Arrays.asList("default", "fast", "daily", "original").contains(timeline.optString(field))) {
                        safe.put(field, timeline.getString(field));
                    }
                }
                JSONArray weeks = timeline.optJSONArray("weeks");
                if (weeks != null && weeks.length() > 0) {
                    // Uses the last entry of weeks. getLong throws if week, startDay or lengthDays
                    // is missing, and that propagates to the caller.
                    JSONObject week = weeks.getJSONObject(weeks.length() - 1);
                    for (String field : new String[] { "week", "startDay", "lengthDays" }) {
                        safe.put(field, week.getLong(field));
                    }
                }
                output.put("calendar", safe);
            }
        }
        return output;
    }

    /**
     * Builds a three-line plain-text header for the export from summary fields, followed by the
     * free-form note. A missing timelinePosition is printed as "null" by string concatenation.
     */
    static String summaryText(JSONObject summary) {
        JSONObject settings = summary.optJSONObject("settings"), failure = summary.optJSONObject("lastError");
        return "SAOUB:FORGE " + summary.optString("build") + " | " + summary.optString("deviceModel")
            + " | Android " + summary.optString("android") + "\n"
            + "Slot " + summary.optInt("activeSlot") + " | Pace " + (settings == null ? "unknown" : settings.optString("pace"))
            + " | Mode " + (settings == null ? "unknown" : settings.optString("rpgMode"))
            + " | Timeline " + summary.opt("timelinePosition") + "\n"
            + "Last error: " + (failure == null ? "none" : failure.optString("route") + " "
            + failure.optString("exception")) + "\n" + summary.optString("note");
    }

    /**
     * Overwrites the file and forces its bytes to disk with an fd sync before closing, so a log or
     * error file written just before a crash is more likely to survive.
     */
    static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.getFD().sync();
        } catch (IOException error) { throw sneakyThrow(error); }
    }

    /**
     * Writes the zip to a .tmp file first and renames it into place only when it is under
     * 37,748,736 bytes, the value of ZIP_LIMIT. The passed summary is changed in place, gaining
     * lastError and saveIncluded.
     */
    synchronized File export(File directory, String filename, JSONObject summary, String save) {
        try {
            // Only names of the form saoub-forge-logs-<letters, digits, dot, underscore,
            // hyphen>.zip are accepted, so the filename cannot contain a path separator.
            if (!filename.matches("saoub-forge-logs-[a-zA-Z0-9._-]+\\.zip")) {
                throw new IOException("Invalid log filename");
            }
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create export directory");
            summary.put("lastError", lastError()).put("saveIncluded", save != null);
            File destination = new File(directory, filename), temporary = new File(directory, filename + ".tmp");
            try {
                // Drop the oldest logs one at a time until the archive fits.
                for (int includedLogs = 5; includedLogs >= 0; includedLogs--) {
                    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporary))) {
                        entry(zip, "summary.json", summary.toString(2).getBytes("UTF-8"));
                        entry(zip, "summary.txt", summaryText(summary).getBytes("UTF-8"));
                        for (int id = includedLogs - 1; id >= 0; id--) {
                            if (log(id).exists()) entry(zip, "logs/log-" + id + ".jsonl",
                                read(log(id)).getBytes("UTF-8"));
                        }
                        OfflineNativeExitStore.export(this.root, zip);
                        OfflineMemoryDiagnostics.export(this.root, zip);
                        File buildIds = new File(this.root, "native-build-ids.json");
                        if (buildIds.exists()) entry(zip, "native-build-ids.json", read(buildIds).getBytes("UTF-8"));
                        File nativeCrash = new File(this.root, "native-crash.json");
                        if (nativeCrash.exists()) entry(zip, "native-crash.json", read(nativeCrash).getBytes("UTF-8"));
                        File failure = new File(this.root, "last-error.json");
                        if (failure.exists()) entry(zip, "last-error.json", read(failure).getBytes("UTF-8"));
                        File crash = new File(this.root, "last-crash.json");
                        if (crash.exists()) entry(zip, "last-crash.json", read(crash).getBytes("UTF-8"));
                        // getInt throws when activeSlot is missing from the summary, and that
                        // surfaces as an unchecked JSONException.
                        if (save != null) entry(zip, "save-" + summary.getInt("activeSlot") + ".json",
                            save.getBytes("UTF-8"));
                    }
                    if (temporary.length() < 37_748_736L) {
                        // Deletes an existing export first, because File.renameTo may fail when
                        // the target exists.
                        if (destination.exists() && !destination.delete()) throw new IOException("Cannot replace export");
                        if (!temporary.renameTo(destination)) throw new IOException("Cannot finish export");
                        return destination;
                    }
                }
                // Reached only when even a zip with no logs is too large, which is usually because
                // of the included save.
                throw new IOException("Save is too large. Create logs without the save file.");
            } finally {
                // Removes the oversize or leftover temporary file on every exit path, including
                // failures.
                if (temporary.exists()) temporary.delete();
            }
        } catch (IOException | JSONException error) { throw sneakyThrow(error); }
    }

    /**
     * Returns a deep copy via a string round trip, so callers cannot change the stored record.
     */
    synchronized JSONObject lastError() throws JSONException {
        return new JSONObject(this.lastError.toString());
    }

    File log(int id) {
        return new File(this.root, "log-" + id + ".jsonl");
    }

    /**
     * Appends one JSON line with time, session, kind and data to log-0. A line over 65,536 bytes
     * is dropped silently. If the append would push log-0 past 1,048,576 bytes (LIMIT), the logs
     * rotate first.
     */
    synchronized void record(String kind, JSONObject payload) {
        try {
            JSONObject entry = new JSONObject().put("timeUtc", System.currentTimeMillis()).put("session", this.session)
                .put("kind", kind).put("data", payload);
            byte[] line = (entry.toString() + "\n").getBytes("UTF-8");
            if (line.length > 65_536) return;
            // For example, log-0 at 1,048,000 bytes and a 600-byte line give 1,048,600, which is
            // over the limit, so the logs rotate before the append.
            if (log(0).length() + line.length > 1_048_576L) {
                if (log(4).exists() && !log(4).delete()) throw new IOException("Log rotation failed");
                // Shifts from the highest id down (3→4, then 2→3, and so on), so no rename
                // overwrites a file that has not moved yet. log-0 is then absent, and the append
                // below creates it.
                for (int id = 3; id >= 0; id--) if (log(id).exists() && !log(id).renameTo(log(id + 1))) {
                    throw new IOException("Log rotation failed");
                }
            }
            try (FileOutputStream out = new FileOutputStream(log(0), true)) { out.write(line); }
        } catch (IOException | JSONException error) { throw sneakyThrow(error); }
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Directory that holds the logs, sessions.json and the error files. The export also reads
     * native and memory diagnostics from here.
     */
    final File root;
    /**
     * Tags every line this instance writes. The constructor's filtering keeps this id and the
     * previous three.
     */
    final String session = UUID.randomUUID().toString();
    /**
     * One request context per thread, set by beginRequest and cleared by endRequest.
     */
    private static final ThreadLocal<JSONObject> requestContext = new ThreadLocal<>();
    /**
     * Guarded by the instance monitor. Replaced by failure and read only through lastError().
     */
    private JSONObject lastError = new JSONObject();
    /**
     * Target of all the static logging helpers. While it is null they do nothing.
     */
    static OfflineBetaLogStore active;
    static final int LIMIT = 1_048_576;
    static final int ZIP_LIMIT = 37_748_736;
}
