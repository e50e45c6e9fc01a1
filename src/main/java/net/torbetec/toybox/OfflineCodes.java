/*
 * Redeems reward codes offline against a device-wide JSON ledger, then turns its entries into
 * gifts inside save slots. A code is either a static code, matched by the SHA-256 of its letters
 * and digits against the presets, or a signed FRG- code whose payload is checked with a truncated
 * HMAC-SHA256 under the instance key; either way validate builds the reward entry from a preset.
 * Redemption binds each entry to the active slot and that save's run key, and deliverFrom writes
 * gifts, direct grants and a receipt into a matching save. acknowledge then removes entries the
 * slot state reports as delivered, and boundLedger first gives older unbound entries a target.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCodes {
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    // Day number that expiry days in codes are counted from.
    private static final long EPOCH_DAY = 20454;

    /**
     * root holds the slot manifest and device data; file is the device ledger chosen by
     * deviceFile, and every ledger read and write in this class goes through it.
     */
    final File root, file;
    final JSONObject presets;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not alter the HMAC key
     * used by decode.
     */
    final byte[] key;
    /**
     * Static, so shared by all instances; when non-null it is told a phase name such as
     * ledger-committed, ledger-acknowledged, load-slot-N or slot-N at fixed points between steps.
     */
    static Fault fault;

    public OfflineCodes(File root, JSONObject presets, byte[] key) {
        // deviceFile can throw a checked IOException without declaring it, since it rethrows
        // through sneakyThrow.
        this.root = root; this.file = deviceFile(root); this.presets = presets; this.key = key.clone();
        OfflineSlots.recover(this.file);
    }
    interface Fault { void at(String phase); }

    /**
     * Uses a fresh OfflineSlots over root, so the code is bound to whichever slot that reports as
     * active.
     */
    public synchronized JSONObject redeem(String code, long now) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, JSONException {
        return redeem(code, now, new OfflineSlots(root));
    }

    /**
     * Order matters: the save is read first so saves whose mode forbids codes are refused, then
     * boundLedger gives unbound legacy entries a target before redeemOne checks for duplicates,
     * and redeemOne writes the ledger itself.
     */
    public synchronized JSONObject redeem(String code, long now, OfflineSlots slots) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, JSONException {
        JSONObject save = OfflineSaveCache.read(slots.file());
        OfflineSaveModes.requireCodes(save);
        JSONObject ledger = boundLedger(slots);
        return redeemOne(code, now, slots, save, ledger, true);
    }

    /**
     * Redeems each code against one in-memory ledger and writes it once at the end; an exception
     * other than Rejected propagates and leaves this batch's redemptions unwritten. Example: A
     * valid, B already redeemed, C invalid gives accepted 1, alreadyRedeemed 1 and remaining "C".
     */
    public synchronized JSONObject redeemBatch(String text, long now, OfflineSlots slots) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, JSONException {
        List codes = splitCodes(text);
        JSONObject save = OfflineSaveCache.read(slots.file());
        OfflineSaveModes.requireCodes(save);
        JSONObject ledger = boundLedger(slots); JSONArray results = new JSONArray();
        StringBuilder remaining = new StringBuilder(); int accepted = 0, alreadyRedeemed = 0;
        for (Object value : codes) {
            String code = (String) value; JSONObject result = new JSONObject().put("code", code);
            try {
                JSONObject reward = redeemOne(code, now, slots, save, ledger, false);
                accepted++; result.put("status", "redeemed").put("label", reward.getString("label"));
            } catch (Rejected e) {
                // The message text is the only signal: "Already redeemed" is counted apart and
                // kept out of remaining. Once five invalid codes trigger a lockout, later codes in
                // the same call get the wait message, since now does not change within the batch.
                boolean already = "Already redeemed".equals(e.getMessage());
                if (already) alreadyRedeemed++;
                result.put("status", already ? "alreadyRedeemed" : "failed").put("message", e.getMessage());
                if (!already) {
                    if (remaining.length() > 0) remaining.append('\n');
                    remaining.append(code);
                }
            }
            results.put(result);
        }
        // Written even when nothing was accepted, so invalid-attempt counts and lockouts from the
        // batch are kept.
        OfflineSlots.atomic(file, ledger); if (fault != null) fault.at("ledger-committed");
        return new JSONObject().put("results", results).put("accepted", accepted)
                .put("alreadyRedeemed", alreadyRedeemed).put("remaining", remaining.toString());
    }

    /**
     * Same as reconcileSelected, but drops the returned state.
     */
    public void reconcile(OfflineSlots slots, String value, JSONObject catalog, long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        reconcileSelected(slots, value, catalog, now);
    }

    /**
     * Loads the active slot into an OfflineState and delivers pending code rewards to it.
     * acknowledge runs before and after deliverCodes: the first pass removes entries the state
     * already reports as delivered before delivery sees the ledger, the second removes those this
     * call recorded, and each pass writes only when it removed something.
     */
    public OfflineState reconcileSelected(OfflineSlots slots, String value, JSONObject catalog, long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject ledger = boundLedger(slots); int slot = slots.active(); File target = slots.file();
        if (fault != null) fault.at("load-slot-" + slot);
        OfflineState state = new OfflineState(target, value);
        state.exchangeCatalog(catalog.optJSONObject("exchangeShops"));
        acknowledge(ledger, state, slot); state.deliverCodes(ledger, slot, now, catalog);
        if (fault != null) fault.at("slot-" + slot);
        acknowledge(ledger, state, slot);
        return state;
    }

    /**
     * Checks one code against the ledger rules and adds it to redeemed. decode failures are
     * rewrapped as Rejected so batch callers treat them per code; with persist false the caller
     * must write the ledger.
     */
    private JSONObject redeemOne(String code, long now, OfflineSlots slots, JSONObject save, JSONObject ledger,
            boolean persist) throws IOException, InvalidKeyException, NoSuchAlgorithmException, JSONException {
        // A ledger with another schema number aborts with a plain IOException, which redeemBatch
        // does not catch.
        if (ledger.getInt("schema") != 1) throw new IOException("Unsupported code ledger");
        // A wait refusal does not count as an invalid attempt. Example: blockedUntil 1030 and now
        // 1012 gives "Please wait 18 seconds".
        if (now < ledger.optLong("blockedUntil"))
            throw new Rejected("Please wait " + (ledger.getLong("blockedUntil") - now) + " seconds before trying again");
        JSONObject reward;
        // Example: invalidAttempts 4 plus this failure is 5, so the counter is stored as 0 and
        // blockedUntil becomes now + 30. InvalidKeyException, NoSuchAlgorithmException and
        // JSONException escape unwrapped.
        try { reward = decode(code, now); }
        catch (IOException e) {
            // Every fifth invalid attempt resets the counter and blocks further attempts for 30 seconds.
            int failures = ledger.optInt("invalidAttempts") + 1; ledger.put("invalidAttempts", failures < 5 ? failures : 0);
            if (failures >= 5) ledger.put("blockedUntil", now + 30);
            if (persist) OfflineSlots.atomic(file, ledger);
            throw new Rejected(e.getMessage());
        }
        String rewardId = reward.getString("codeId");
        // Signed codes come back repeatable, so each redemption gets its own random repeat: id and
        // keeps the decoded id in sourceCodeId; any other code is refused while its id is pending
        // in redeemed or listed in usedStaticCodes.
        if (reward.optBoolean("repeatable")) { reward.put("sourceCodeId", rewardId); rewardId = "repeat:" + UUID.randomUUID(); reward.put("codeId", rewardId); }
        else if (ledger.getJSONObject("redeemed").has(rewardId)
                || ledger.optJSONObject("usedStaticCodes") != null && ledger.getJSONObject("usedStaticCodes").has(rewardId))
            throw new Rejected("Already redeemed");
        // eligible later matches exactly these two values, so the reward goes only to this slot
        // while it holds the same run.
        reward.put("targetSlot", slots.active()).put("targetRunKey", saveKey(save));
        ledger.getJSONObject("redeemed").put(rewardId, reward);
        // A success clears both the failure count and any lockout.
        ledger.put("invalidAttempts", 0).put("blockedUntil", 0);
        if (persist) { OfflineSlots.atomic(file, ledger); if (fault != null) fault.at("ledger-committed"); }
        return reward;
    }

    /**
     * Reads the ledger as stored, without boundLedger, so entries lacking a target fail eligible
     * here.
     */
    public boolean deliver(JSONObject save, int slot, long now, JSONObject presets) throws IOException,
            NoSuchAlgorithmException, JSONException {
        return deliverFrom(ledger(), save, slot, now, presets);
    }

    /**
     * Returns true when any entry was delivered. Each entry eligible for this slot and without a
     * receipt in any slot has every reward item granted directly or added as a gift row, then gets
     * a receipt key, e.g. code 12:345 in slot 2 gives code:12:345:2, and an audit record listing
     * gift ids and direct rewards.
     */
    static boolean deliverFrom(JSONObject ledger, JSONObject save, int slot, long now, JSONObject presets)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Saves whose mode OfflineForge reports as locked receive nothing and report no change.
        if (OfflineForge.locked(OfflineSaveModes.mode(save))) return false;
        JSONObject all = ledger.getJSONObject("redeemed"), status = save.getJSONObject("forge"),
                tables = save.getJSONObject("tables"), gifts = status.optJSONObject("codeDeliveries");
        if (gifts == null) { gifts = new JSONObject(); status.put("codeDeliveries", gifts); }
        boolean changed = false;
        Iterator<String> keys = all.keys(); while (keys.hasNext()) {
            String codeId = keys.next(), key = "code:" + codeId + ":" + slot;
            JSONObject reward = all.getJSONObject(codeId); if (!eligible(reward, save, slot) || hasReceipt(gifts, codeId)) continue;
            JSONArray items = reward.getJSONArray("rewards"), ids = new JSONArray(), direct = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); int type = item.getInt("type"); long amount = item.getLong("amount");
                // Only these reward types pass, with amounts from 1 to Integer.MAX_VALUE; any
                // other item aborts the whole call with an IOException.
                if (!Arrays.asList(1, 2, 3, 4, 5, 7, 1001).contains(type) || amount <= 0 || amount > Integer.MAX_VALUE)
                    throw new IOException("Unsupported code gift reward");
                // Type 1001 skips the gift table: it is granted at once under a per-item key such
                // as code:12:345:2:direct:0, and a copy of the item is kept for the audit.
                if (type == 1001) {
                    OfflineRewards.grant(save, key + ":direct:" + i, "code", codeId, new JSONArray().put(item), presets);
                    direct.put(new JSONObject(item.toString())); continue;
                }
                // Gift ids come from the save's nextRewardGiftId counter, which must lie between
                // 9000000000100 and the preset rewardGiftIdEnd and not already be in the gift
                // table; each gift advances it by one.
                long id = status.getLong("nextRewardGiftId");
                if (id < 9000000000100L || id > presets.getLong("rewardGiftIdEnd")
                        || OfflineEconomy.find(tables.getJSONArray("gift"), "id", id) != null)
                    throw new IOException("Code gift ID unavailable");
                tables.getJSONArray("gift").put(new JSONObject()
                        .put("userId", tables.getJSONArray("info").getJSONObject(0).get("userId")).put("id", id)
                        .put("senderType", 0).put("senderId", 0).put("rewardType", type).put("itemId", item.getLong("id"))
                        .put("level", 0).put("amount", amount).put("reasonId", reward.getLong("reasonId"))
                        .put("state", 0).put("startAt", 0).put("expireAt", 0).put("createdAt", now));
                // Records, per gift id, the receipt key, source kind and amount.
                status.getJSONObject("rewardDeliveries").put(Long.toString(id),
                        new JSONObject().put("claimKey", key).put("sourceKind", "code").put("amount", amount));
                status.put("nextRewardGiftId", id + 1); ids.put(id);
            }
            // The receipt is written only after every item of the entry has been handled.
            gifts.put(key, new JSONObject().put("at", now));
            OfflineRewards.audit(save, key, "giftDelivery", new JSONObject().put("at", now).put("sourceKind", "code")
                    .put("sourceId", codeId).put("giftIds", ids).put("directRewards", direct));
            changed = true;
        }
        return changed;
    }

    /**
     * A missing targetSlot reads as -1 and a missing targetRunKey as empty, so unbound entries
     * never match a slot numbered 1 to 4 holding a non-empty run key.
     */
    static boolean eligible(JSONObject reward, JSONObject save, int slot) throws JSONException {
        return reward.optInt("targetSlot", -1) == slot && saveKey(save).equals(reward.optString("targetRunKey", ""));
    }
    /**
     * Looks for a receipt in slots 1 to 4, so a code delivered to any slot counts as delivered
     * everywhere; a null map has none.
     */
    static boolean hasReceipt(JSONObject gifts, String codeId) {
        if (gifts == null) return false;
        for (int slot = 1; slot <= 4; slot++) if (gifts.has("code:" + codeId + ":" + slot)) return true;
        return false;
    }
    /**
     * Drops receipts and direct-grant claims whose code is no longer in redeemed. live holds
     * code:<id>:<slot> for every pending id and slots 1 to 4; a claim goes only when it starts
     * with code:, inspect returns a code-sourced record, and its part before :direct: is not live.
     * Returns true when anything was removed.
     */
    static boolean pruneDeliveredDetails(JSONObject save, JSONObject ledger) throws JSONException {
        JSONObject status = save.getJSONObject("forge"), gifts = status.optJSONObject("codeDeliveries"),
                redeemed = ledger.getJSONObject("redeemed");
        Set live = new HashSet();
        Iterator<String> codeIds = redeemed.keys(); while (codeIds.hasNext()) {
            String codeId = codeIds.next();
            for (int slot = 1; slot <= 4; slot++) live.add("code:" + codeId + ":" + slot);
        }
        // Keys are gathered first and removed afterwards, so no map changes while its key iterator
        // is in use.
        ArrayList<String> dead = new ArrayList(); Iterator<String> keys = gifts == null ? null : gifts.keys();
        boolean changed = false;
        while (keys != null && keys.hasNext()) {
            String key = keys.next(); if (!live.contains(key)) dead.add(key);
        }
        for (String key : dead) { gifts.remove(key); changed = true; }
        JSONObject claims = status.getJSONObject("claims"); dead = new ArrayList();
        keys = claims.keys(); while (keys.hasNext()) {
            String key = keys.next();
            if (!key.startsWith("code:")) continue;
            JSONObject claim = OfflineClaimLedger.inspect(claims, key);
            if (claim == null || !claim.optString("sourceKind").equals("code")) continue;
            // Claim keys without :direct: give -1 and are kept.
            int marker = key.indexOf(":direct:");
            if (marker > 0 && !live.contains(key.substring(0, marker))) dead.add(key);
        }
        for (String key : dead) { claims.remove(key); changed = true; }
        return changed;
    }

    /**
     * Lists only entries still in redeemed; acknowledge removes delivered ones, so they drop out
     * of this history.
     */
    public JSONArray history() throws JSONException {
        JSONObject redeemed = ledger().getJSONObject("redeemed"); JSONArray result = new JSONArray();
        Iterator<String> keys = redeemed.keys(); while (keys.hasNext()) {
            JSONObject reward = redeemed.getJSONObject(keys.next());
            result.put(new JSONObject().put("label", reward.getString("label"))
                    .put("at", reward.getLong("redeemedAt")).put("codeId", reward.getString("codeId"))
                    .put("rewards", reward.getJSONArray("rewards")));
        }
        return result;
    }
    /**
     * A missing file reads as an empty schema-1 ledger; nothing is written until a caller commits.
     */
    JSONObject ledger() throws JSONException {
        return file.exists() ? OfflineSlots.json(file) : new JSONObject().put("schema", 1)
                .put("redeemed", new JSONObject()).put("invalidAttempts", 0).put("blockedUntil", 0);
    }
    /**
     * Takes the ledger path from deviceFile in slots-v1.json, defaulting to forge-device.json when
     * the manifest or key is absent. Only that default or device/ plus 36 lowercase hex or hyphen
     * characters plus /forge-device.json is accepted, so the path keeps a fixed shape under root.
     */
    static File deviceFile(File root) {
        try {
            File manifest = new File(root, "slots-v1.json"); String path = manifest.exists()
                    ? OfflineSlots.json(manifest).optString("deviceFile", "forge-device.json") : "forge-device.json";
            if (!path.equals("forge-device.json") && !path.matches("device/[a-f0-9-]{36}/forge-device\\.json"))
                throw new IOException("Invalid device ledger path");
            return new File(root, path);
        } catch (Throwable e) { throw sneakyThrow(e); }
    }
    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException only so callers can write throw sneakyThrow(e); the
        // cast to the erased T checks nothing, so checked throwables pass undeclared.
        throw (T) thrown;
    }
    /**
     * A save missing forge.timeline.runKey throws JSONException.
     */
    static String saveKey(JSONObject save) throws JSONException {
        return save.getJSONObject("forge").getJSONObject("timeline").getString("runKey");
    }
    /**
     * Null or over 16000 characters is refused before splitting. Runs of whitespace, commas and
     * semicolons separate codes and the empty part from a leading separator is skipped; e.g. " A,
     * B;C\nD" gives A, B, C and D. A count outside 1 to 50 is refused.
     */
    static List<String> splitCodes(String value) throws IOException {
        if (value == null || value.length() > 16000)
            throw new IOException("Enter up to 50 codes at once");
        List<String> codes = new ArrayList<String>();
        for (String part : value.split("[\\s,;]+")) {
            String code = part.trim(); if (!code.isEmpty()) codes.add(code);
        }
        if (codes.isEmpty() || codes.size() > 50)
            throw new IOException("Enter 1 to 50 codes, separated by spaces, lines, commas or semicolons");
        return codes;
    }
    /**
     * Rebuilds each static code's id as decode does: its codeId if present, else presetId:serial
     * with a missing serial as 0, matching the id validate builds.
     */
    private boolean staticCode(String codeId) throws JSONException {
        JSONArray statics = presets.optJSONArray("staticCodes"); for (int i = 0;
                statics != null && i < statics.length(); i++) {
            JSONObject code = statics.getJSONObject(i);
            String id = code.optString("codeId", code.getInt("presetId") + ":" + code.optLong("serial"));
            if (codeId.equals(id)) return true;
        }
        return false;
    }
    /**
     * Removes every entry bound to this slot whose delivery the state reports for the entry's run
     * key. Non-repeatable static codes go into usedStaticCodes so redeemOne keeps refusing them
     * after removal; signed repeatable ones leave no trace. Removal waits until iteration ends,
     * and nothing is written when no entry qualifies.
     */
    void acknowledge(JSONObject ledger, OfflineState state, int slot) throws JSONException {
        JSONObject redeemed = ledger.getJSONObject("redeemed"), used = ledger.optJSONObject("usedStaticCodes");
        if (used == null) used = new JSONObject();
        ArrayList<String> done = new ArrayList<String>(); Iterator<String> keys = redeemed.keys();
        while (keys.hasNext()) {
            String codeId = keys.next(); JSONObject code = redeemed.getJSONObject(codeId);
            if (code.optInt("targetSlot", -1) != slot
                    || !state.codeDeliveryRecorded(codeId, code.optString("targetRunKey"))) continue;
            done.add(codeId);
            if (!code.optBoolean("repeatable") && staticCode(codeId)) used.put(codeId, true);
        }
        if (done.isEmpty()) return;
        for (String codeId : done) redeemed.remove(codeId);
        ledger.put("usedStaticCodes", used); OfflineSlots.atomic(file, ledger);
        if (fault != null) fault.at("ledger-acknowledged");
    }
    /**
     * Loads the ledger and gives every entry lacking targetRunKey a slot and run key. Slot saves
     * are read once, and only when such an entry exists; legacy is indexed by slot id, index 0
     * unused. An entry with no receipt anywhere goes to the active slot, and the ledger is written
     * once if anything changed.
     */
    JSONObject boundLedger(OfflineSlots slots) throws IOException, JSONException {
        JSONObject ledger = ledger(); JSONObject redeemed = ledger.getJSONObject("redeemed");
        boolean changed = false; JSONObject[] legacy = null;
        Iterator<String> codeIds = redeemed.keys(); while (codeIds.hasNext()) {
            String codeId = codeIds.next(); JSONObject code = redeemed.getJSONObject(codeId);
            if (code.has("targetRunKey")) continue;
            // Older entries have no target; bind them to the slot that received them first.
            if (legacy == null) {
                legacy = new JSONObject[5]; JSONArray entries = slots.entries();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i); if (entry.isNull("file")) continue;
                    // Each slot file is passed to recover before it is parsed.
                    File file = slots.slotFile(entry.getInt("id")); OfflineSlots.recover(file);
                    JSONObject save = OfflineSlots.json(file);
                    legacy[entry.getInt("id")] = new JSONObject().put("forge", new JSONObject()
                            .put("timeline", new JSONObject().put("runKey", saveKey(save)))
                            .put("codeDeliveries", save.getJSONObject("forge").optJSONObject("codeDeliveries")));
                }
            }
            int target = slots.active(); long chosen = Long.MAX_VALUE;
            for (int slot = 1; slot < legacy.length; slot++) {
                if (legacy[slot] == null) continue; JSONObject gifts = legacy[slot].getJSONObject("forge")
                        .optJSONObject("codeDeliveries"); if (gifts == null) continue;
                Iterator<String> keys = gifts.keys(); while (keys.hasNext()) {
                    String key = keys.next(); if (!key.startsWith("code:" + codeId + ":")) continue;
                    long at = gifts.getJSONObject(key).optLong("at", 0);
                    // The earliest receipt wins, missing times count as 0, and ties keep the lower
                    // slot since the comparison is strict. Example: receipts at 100 in slot 3 and
                    // 50 in slot 1 bind to slot 1.
                    if (at < chosen) { target = slot; chosen = at; }
                }
            }
            // legacyBroadcastClosed marks entries bound by this pass.
            code.put("targetSlot", target).put("targetRunKey", saveKey(legacy[target]))
                    .put("legacyBroadcastClosed", true); changed = true;
        }
        if (changed) { OfflineSlots.atomic(file, ledger); clearReconciliationCache(); }
        return ledger;
    }
    /**
     * An unknown preset id, even inside a correctly signed code, is reported as Invalid code.
     */
    JSONObject preset(int presetId) throws IOException, JSONException {
        JSONArray presets = this.presets.getJSONArray("presets");
        for (int i = 0; i < presets.length(); i++) if (presets.getJSONObject(i).getInt("presetId") == presetId) return presets.getJSONObject(i);
        throw new IOException("Invalid code");
    }
    /**
     * Static codes are tried first; only when no static hash matches must the text have the FRG-
     * shape.
     */
    JSONObject decode(String value, long now) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, JSONException {
        String text = value.trim().toUpperCase(java.util.Locale.ROOT);
        if (text.length() > 100) throw new IOException("Invalid code");
        JSONArray statics = presets.optJSONArray("staticCodes");
        // Hashing only letters and digits lets a static code match whatever dashes or spaces are
        // typed.
        String hash = digest(text.replaceAll("[^A-Z0-9]", ""));
        if (statics != null) for (int i = 0; i < statics.length(); i++) {
            JSONObject code = statics.getJSONObject(i);
            if (hash.equals(code.getString("sha256"))) {
                JSONObject reward = validate(code.getInt("presetId"), code.optLong("serial"), code.optInt("expiryDay"), now);
                if (code.has("codeId")) {
                    // A static codeId must be static: followed by the first 12 hex characters of
                    // that hash; without one, the id is presetId:serial from validate.
                    String codeId = code.getString("codeId"); if (!codeId.equals("static:" + hash.substring(0, 12)))
                        throw new IOException("Invalid static code identity");
                    reward.put("codeId", codeId);
                }
                return reward;
            }
        }
        if (!text.matches("FRG-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}-[0-9A-Z]{5}"))
            throw new IOException("Invalid code");
        // Signed codes: base-32 digits holding a payload followed by a 48-bit HMAC tag.
        String body = text.substring(4).replace("-", "").replace('O', '0').replace('I', '1').replace('L', '1');
        // Twenty base-32 digits give 100 bits, most significant digit first.
        BigInteger value128 = BigInteger.ZERO; for (int i = 0; i < body.length(); i++) {
            int digit = ALPHABET.indexOf(body.charAt(i));
            if (digit < 0) throw new IOException("Invalid code");
            value128 = value128.shiftLeft(5).or(BigInteger.valueOf(digit));
        }
        // The top 52 bits are the payload, written big-endian into 7 bytes whose first 4 bits are
        // zero; these bytes are the HMAC input.
        long payload = value128.shiftRight(48).longValue(); byte[] body7 = new byte[7];
        for (int i = 6; i >= 0; i--) body7[6 - i] = (byte) (payload >>> (i * 8));
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] hmac = Arrays.copyOf(mac.doFinal(body7), 6), tag = new byte[6];
        // The low 48 bits form the tag, big-endian; only the first 6 HMAC bytes are compared, with
        // MessageDigest.isEqual.
        long rawTag = value128.longValue(); for (int i = 0; i < 6; i++) tag[i] = (byte) (rawTag >>> (40 - i * 8));
        if (!MessageDigest.isEqual(hmac, tag)) throw new IOException("Invalid code");
        // Payload layout: preset id from bit 40 up, expiry day in bits 24 to 39, serial in bits 0
        // to 23. Example: preset 3, expiry 10, serial 7 is payload 3<<40 | 10<<24 | 7.
        return validate((int) (payload >>> 40), payload & 0xffffffL, (int) ((payload >>> 24) & 0xffff), now)
                .put("repeatable", true);
    }
    /**
     * Builds a fresh reward entry from the preset; rewards are copied through their JSON text, so
     * ledger edits never touch the presets.
     */
    JSONObject validate(int presetId, long serial, int expiry, long now) throws IOException, JSONException {
        JSONObject preset = preset(presetId);
        // now is in seconds and expiry 0 means no limit. Example: expiry 10 allows day 20464, that
        // is 10 plus EPOCH_DAY, and rejects day 20465.
        if (expiry != 0 && Math.floorDiv(now,86400) > expiry + EPOCH_DAY)
            throw new IOException("Expired code");
        return new JSONObject().put("codeId", presetId + ":" + serial).put("presetId", presetId)
                .put("serial", serial).put("expiryDay", expiry).put("label", preset.getString("label"))
                .put("rewards", new JSONArray(preset.getJSONArray("rewards").toString()))
                .put("reasonId", preset.getLong("reasonId")).put("redeemedAt", now);
    }
    /**
     * Marks per-code refusals; redeemBatch catches only this subtype, so other IOExceptions still
     * abort a batch.
     */
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }
    /**
     * Has an empty body, so calls to it change nothing.
     */
    static synchronized void clearReconciliationCache() {}
    /**
     * True when every entry eligible for the slot has a receipt in some slot; an empty redeemed
     * map gives true.
     */
    static boolean allDelivered(JSONObject ledger,JSONObject save,int slot)throws JSONException{
        JSONObject gifts=save.getJSONObject("forge").optJSONObject("codeDeliveries");
        JSONObject redeemed=ledger.getJSONObject("redeemed");
        for(Iterator<String> it=redeemed.keys();it.hasNext();){String id=it.next();
            if(eligible(redeemed.getJSONObject(id),save,slot)&&!hasReceipt(gifts,id))return false;}
        return true;}
    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes, the form compared
     * with each static code's sha256.
     */
    static String digest(String value) throws NoSuchAlgorithmException {
        byte[] data = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : data) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }
}
