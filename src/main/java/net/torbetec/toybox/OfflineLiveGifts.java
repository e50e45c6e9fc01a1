/*
 * Checks, authenticates and delivers batches of gifts into a save. verify bounds the envelope,
 * checks its signature through the supplied Verifier, then validates the payload and rejects a
 * serial lower than the one already held. deliver uses due to gate the whole batch, eligible to
 * pick each gift, and the reward catalog to defer gifts whose items cannot be granted yet. Issued
 * gifts are recorded as a claim under a receipt built from the gift id, and eligible later checks
 * that receipt to skip gifts already given.
 */
package net.torbetec.toybox;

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

public final class OfflineLiveGifts {

    /**
     * MAX_ENVELOPE bounds the raw bytes before any parsing, and MAX_PAYLOAD caps the decoded
     * payload.
     */
    public static final int MAX_ENVELOPE = 512 * 1024;
    public static final int MAX_PAYLOAD = 384 * 1024;
    public static final long POINT_VOUCHER = 205900001L;

    private OfflineLiveGifts() {
    }

    /**
     * Unknown fields are rejected at every level, and required ones are enforced by the getters.
     * The serial may reach 2^53-1, the largest integer a double holds exactly.
     */
    public static void validate(JSONObject g) throws IOException, ParseException, JSONException {
        fields(g, "schema", "serial", "publishedAt", "gifts");
        OfflineLiveEvents.integer(g.get("schema"), 1, 1); OfflineLiveEvents.integer(g.get("serial"), 0, (1L << 53) - 1); date(g.getString("publishedAt"));
        // At most 200 gifts, and the set catches duplicate ids.
        JSONArray gifts = g.getJSONArray("gifts"); if (gifts.length() > 200) throw new IOException("Too many gifts"); Set ids = new HashSet();
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i); fields(gift, "id", "title", "message", "items", "start", "end", "audience", "normalOnly", "publishedAt", "recipientHashes");
            if (gift.has("recipientHashes")) OfflineGiftRecipients.validate(gift.getJSONArray("recipientHashes"));
            // ids.add returns false on a repeat, so a duplicate id fails the same way as a
            // malformed one.
            String id = gift.getString("id"); if (!id.matches("[A-Za-z0-9_.-]{1,100}") || !ids.add(id)) throw new IOException("Invalid gift identity");
            // The title must be non-blank and at most 160 characters. The message may be empty but
            // no longer than 1000.
            String title = gift.getString("title"), message = gift.getString("message"); if (title.trim().isEmpty() || title.length() > 160 || message.length() > 1000) throw new IOException("Invalid gift text");
            date(gift.getString("publishedAt")); if (!Arrays.asList("all", "new").contains(gift.getString("audience")) || !(gift.get("normalOnly") instanceof Boolean)) throw new IOException("Invalid gift audience");
            // A missing start counts as 0 and a missing end as Long.MAX_VALUE. Equal start and end
            // are allowed.
            long s = gift.has("start") ? date(gift.getString("start")) : 0, e = gift.has("end") ? date(gift.getString("end")) : Long.MAX_VALUE; if (e < s) throw new IOException("Reversed gift dates");
            JSONArray items = gift.getJSONArray("items"); if (items.length() < 1 || items.length() > 50) throw new IOException("Invalid gift items");
            for (int j = 0; j < items.length(); j++) {
                // The id upper bound 9007199254740991 is 2^53-1.
                JSONObject item = items.getJSONObject(j); fields(item, "type", "id", "amount"); long type = OfflineLiveEvents.integer(item.get("type"), 1, 1001), rewardId = OfflineLiveEvents.integer(item.get("id"), 1, 9007199254740991L);
                if (!Arrays.asList(1L, 2L, 3L, 4L, 5L, 7L, 8L, 1001L).contains(type)) throw new IOException("Unknown gift reward type");
                // Amounts for types 2, 5 and 7 are capped at 1000 per item, and all other types at
                // 100000000.
                OfflineLiveEvents.integer(item.get("amount"), 1, type == 2 || type == 5 || type == 7 ? 1000 : 100000000);
                // Types 1001 and 3 each allow one fixed id only, with 1001 tied to
                // OfflineForge.POINTS_ID.
                if ((type == 1001 && rewardId != OfflineForge.POINTS_ID) || (type == 3 && rewardId != 205000006L)) throw new IOException("Unknown gift currency");
            }
        }
    }

    /**
     * The order matters. Size is checked before parsing, the signature before the payload is read,
     * and validate before the serial is used. An equal serial is accepted. Any failure reaches the
     * caller unchanged through sneakyThrow, including checked exceptions the signature does not
     * declare.
     */
    public static OfflineLiveEvents.Accepted verify(byte[] bytes, JSONObject keys, long serialBefore, OfflineLiveEvents.Verifier verifier) {
        try {
            if (bytes.length > MAX_ENVELOPE) throw new IOException("Gift envelope too large");
            JSONObject envelope = OfflineLiveEvents.object(bytes); fields(envelope, "format", "version", "keyId", "payload", "signature");
            if (!"forge-gifts".equals(envelope.optString("format"))) throw new IOException("Unsupported gift envelope");
            OfflineLiveEvents.integer(envelope.get("version"), 1, 1);
            // An unknown keyId makes getString throw. The sizes passed to decode are limits, and
            // the following check then requires the key and signature to be exactly 32 and 64
            // bytes.
            byte[] key = OfflineLiveEvents.decode(keys.getString(envelope.getString("keyId")), 32), payload = OfflineLiveEvents.decode(envelope.getString("payload"), MAX_PAYLOAD), signature = OfflineLiveEvents.decode(envelope.getString("signature"), 64);
            if (key.length != 32 || signature.length != 64 || !verifier.verify(key, payload, signature)) throw new IOException("Invalid gift signature");
            JSONObject data = OfflineLiveEvents.object(payload); validate(data); long serial = data.getLong("serial"); if (serial < serialBefore) throw new IOException("Gift serial rollback");
            return new OfflineLiveEvents.Accepted(serial, data);
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    static void fields(JSONObject object, String... expected) throws IOException {
        // Only flags unexpected names. A missing field passes here and fails later when it is
        // read.
        Set allowed = new HashSet(Arrays.asList(expected)); Iterator<String> names = object.keys(); while (names.hasNext()) if (!allowed.contains(names.next())) throw new IOException("Unknown gift field");
    }

    /**
     * Returns false for a null batch, otherwise true as soon as one gift is eligible.
     */
    static boolean due(JSONObject save, JSONObject batch, long now) throws IOException, ParseException, JSONException {
        if (batch == null) return false;
        JSONObject forge = save.getJSONObject("forge");
        // Day buckets are shifted by six hours.
        if (Math.floorDiv(now - 21600L, 86400L) <= forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket", Long.MIN_VALUE) || now < OfflineLiveEvents.visibilityTime(forge, now)) return false;
        JSONArray gifts = batch.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) if (eligible(save, gifts.getJSONObject(i), now)) return true;
        return false;
    }

    /**
     * Checks run in order: receipt already present, recipient hash mismatch, normal-only gift on a
     * locked mode, then the date window, where a gift is still eligible at exactly its end.
     */
    static boolean eligible(JSONObject save, JSONObject gift, long now) throws IOException, ParseException, JSONException {
        if (OfflineRewards.has(save, receipt(gift.getString("id")))) return false;
        if (gift.has("recipientHashes") && !OfflineGiftRecipients.matches(gift.getJSONArray("recipientHashes"))) return false;
        if (gift.getBoolean("normalOnly") && OfflineForge.locked(OfflineSaveModes.mode(save))) return false;
        if (gift.has("start") && now < date(gift.getString("start"))) return false;
        if (gift.has("end") && now > date(gift.getString("end"))) return false;
        JSONObject initialization = save.getJSONObject("forge").optJSONObject("initialization");
        // Registration time comes from forge.initialization.at when that object exists, otherwise
        // from the first tables.info row. A missing value reads as 0.
        long registered = initialization == null ? save.getJSONObject("tables").getJSONArray("info").getJSONObject(0).optLong("registeredAt") : initialization.optLong("at");
        // Gifts for the "new" audience reach only saves registered at or after the gift's
        // publishedAt, and a registration of 0 never qualifies.
        return !gift.getString("audience").equals("new") || (registered > 0 && registered >= date(gift.getString("publishedAt")));
    }

    /**
     * Returns true when at least one gift was recorded, and false when due blocks the whole batch.
     */
    static boolean deliver(JSONObject save, JSONObject batch, JSONObject catalog, OfflineLiveEvents.Catalog rewardCatalog, long now, OfflineLiveEvents.Log log) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        if (!due(save, batch, now)) return false;
        JSONArray gifts = batch.getJSONArray("gifts");
        boolean changed = false;
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject gift = gifts.getJSONObject(i); if (!eligible(save, gift, now)) continue;
            JSONArray rewards = gift.getJSONArray("items"); boolean available = true;
            // Type 1001 skips the catalog check. One unavailable item defers the whole gift, and
            // since no claim is written it is tried again on a later call.
            for (int j = 0; j < rewards.length(); j++) { JSONObject item = rewards.getJSONObject(j); if (item.getInt("type") != 1001 && !rewardCatalog.rewardExists(item.getInt("type"), item.getLong("id"))) available = false; }
            if (!available) { log.note("Gifts: unsupported reward; delivery deferred for " + gift.getString("id")); continue; }
            String receipt = receipt(gift.getString("id"));
            JSONArray refs = new JSONArray();
            // Every item is issued under the same receipt key, and the returned references are
            // kept in the claim.
            for (int j = 0; j < rewards.length(); j++) refs.put(OfflinePresentGifts.issue(save, receipt, rewards.getJSONObject(j), catalog, "liveGift", gift.getString("title"), gift.getString("message"), now));
            // The rewards are copied by a string round trip, so the claim does not share the
            // batch's JSON objects.
            JSONObject claim = new JSONObject().put("at", now).put("sourceKind", "liveGift").put("sourceId", gift.getString("id")).put("base", 0).put("applied", 0).put("walletApplied", 0).put("giftIds", refs).put("rewards", new JSONArray(rewards.toString())).put("deferred", new JSONArray()).put("pointsBase", 0).put("pointsApplied", 0).put("title", gift.getString("title")).put("message", gift.getString("message"));
            // The claim and audit entry are written only after every item has been issued.
            save.getJSONObject("forge").getJSONObject("claims").put(receipt, claim); OfflineRewards.audit(save, receipt, "grant", claim); changed = true;
        }
        return changed;
    }

    static String receipt(String id) { return "liveGift:" + id; }
    static long date(String value) throws IOException, ParseException {
        // The value is parsed first and then must match a four-digit year through whole seconds
        // followed by a literal Z. Fractional seconds and offsets are rejected even if parsing
        // succeeded.
        long time = OfflineLiveEvents.date(value); if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) throw new IOException("Invalid gift date"); return time;
    }
}
