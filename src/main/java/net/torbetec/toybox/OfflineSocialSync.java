/*
 * Syncs friend lists, public profiles, public scores and the public directory between a local
 * store, reached through Local operations, and a remote service, reached through Remote. friend
 * sends a single add or remove, while sync is throttled to once per hour unless forced or the own
 * code changed. sync uploads pending profiles once and submits the best score per receipt key in
 * batches of up to 16. It refreshes the directory every six hours and, when saving, replays queued
 * friend changes and refreshes the friend list. Both paths read the cache with socialRead, update
 * it through updateFriends and write it back with socialCache.
 */
package net.torbetec.toybox;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Social sync: friend changes, public ranking submissions and public directory refresh. */
public final class OfflineSocialSync {
    /**
     * 3,600,000 ms; the gap sync puts into nextPublic before the next unforced public submission.
     */
    static final long HOUR = 60L * 60L * 1000L;
    /**
     * 21,600,000 ms; a cached directory younger than this is not refetched unless forced.
     */
    static final long DIRECTORY_AGE = 6L * HOUR;

    /**
     * Receives a method ("POST" or "GET" here), an endpoint path with any query string, and a body
     * that is null for GETs, and returns the parsed response.
     */
    public interface Remote {
        JSONObject call(String method, String endpoint, JSONObject body) throws java.io.IOException,
                java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
                java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
                java.security.NoSuchProviderException, java.security.UnrecoverableKeyException,
                java.security.cert.CertificateException, javax.crypto.BadPaddingException,
                javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException,
                org.json.JSONException;
    }

    /**
     * Named local operations; this class uses socialContext, socialRead, socialCache,
     * socialFriendAck, rankingIdentity and rankingCache.
     */
    public interface Local {
        JSONObject call(String operation, JSONObject request)
                throws android.content.pm.PackageManager.NameNotFoundException, java.io.IOException,
                java.security.NoSuchAlgorithmException, java.text.ParseException, org.json.JSONException;
    }
    private OfflineSocialSync() {
    }

    /**
     * Returns the raw remote response; bad input throws IOException before anything is sent.
     */
    public static JSONObject friend(JSONObject args, Remote remote,
                                    Local local) throws android.content.pm.PackageManager.NameNotFoundException,
            java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException, java.text.ParseException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        JSONObject context = local.call("socialContext", null);
        String own = context.getString("code");
        // Spaces and hyphens are stripped and letters uppercased, so "ab12-cd34 ef" becomes
        // "AB12CD34EF" before validation.
        String target = args.getString("target").replace(" ", "").replace("-", "").toUpperCase(java.util.Locale.ROOT);
        if (!OfflineSocial.validCode(target)) throw new java.io.IOException("Enter the 10-character friend code");
        String operation = args.getString("op");
        if (!operation.equals("add") && !operation.equals("remove")) throw new java.io.IOException("Invalid friend action");
        JSONObject response = remote.call("POST", "/v1/friends", new JSONObject()
                .put("code", own).put("target", target).put("op", operation));
        // The cache is written only at the end, so if updateFriends throws (over 100 friends or a
        // bad code), the remote change stands but the stored cache is untouched.
        JSONObject cache = local.call("socialRead", null);
        OfflineGiftRecipients.accept(cache, response);
        updateFriends(cache, own, response.getJSONArray("friends"), remote);
        // Without ownCodes in the response, the cached list keeps its previous value.
        if (response.has("ownCodes")) cache.put("ownCodes", response.getJSONArray("ownCodes"));
        local.call("socialCache", new JSONObject().put("cache", cache));
        return response;
    }

    /**
     * Returns "" when throttled and "Friends and rankings synced" otherwise. Without save, only
     * the directory refresh can run; social is mutated in place.
     */
    public static String sync(JSONObject social, boolean save, boolean force, long now, Remote remote,
                              Local local) throws android.content.pm.PackageManager.NameNotFoundException,
            java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException, java.text.ParseException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        // When save is false the context is empty, so own is "" and codeChanged is false.
        JSONObject context = save ? local.call("socialContext", null) : new JSONObject();
        String own = context.optString("code");
        boolean codeChanged = save && !own.equals(social.optString("lastPublicCode"));
        // A missing nextPublic reads as 0, so the first call proceeds; with nextPublic 1000 and
        // now 500, the call returns "" unless forced or the code changed.
        if (!force && !codeChanged && now < social.optLong("nextPublic")) return "";
        // The deadline is set before any remote call, so this object carries it even if a later
        // step throws.
        social.put("nextPublic", now + HOUR);
        if (save) social.put("lastPublicCode", own);
        JSONObject pending = social.optJSONObject("pendingPublic");
        // Without save or a valid activeCode, pendingPublic is left in place for a later run.
        if (save && pending != null && OfflineSocial.validCode(pending.optString("activeCode"))) {
            // The flag is stored on the pending object, so a retry with the same object skips a
            // profile upload that already succeeded.
            if (!pending.optBoolean("profilesSent")) {
                remote.call("POST", "/v1/social/profiles", new JSONObject()
                        .put("cloudRevision", social.getLong("cloudRevision"))
                        .put("sha256", social.getString("syncedSha"))
                        .put("activeCode", pending.getString("activeCode"))
                        .put("profiles", pending.getJSONArray("profiles")));
                pending.put("profilesSent", true);
            }
            // publicAck maps a receipt key to the highest score the server has confirmed;
            // acknowledge updates it in place.
            JSONObject acknowledged = social.optJSONObject("publicAck");
            if (acknowledged == null) {
                acknowledged = new JSONObject();
                social.put("publicAck", acknowledged);
            }
            JSONArray raw = pending.optJSONArray("scores");
            JSONArray scores = new JSONArray();
            if (raw != null) {
                // Keeps one entry per receipt key, the highest score, with the first one seen
                // winning ties; entries scored 40 and 70 under one key leave only 70. Iteration
                // follows key order.
                java.util.TreeMap<String, JSONObject> latest = new java.util.TreeMap<>();
                for (int i = 0; i < raw.length(); ++i) {
                    JSONObject sent = raw.getJSONObject(i);
                    String key = receipt(sent);
                    JSONObject previous = latest.get(key);
                    if (previous == null || previous.getJSONObject("score").getLong("score") < sent.getJSONObject("score").getLong("score")) {
                        latest.put(key, sent);
                    }
                }
                for (JSONObject item : latest.values()) scores.put(item);
            }
            if (scores.length() > 0) {
                JSONArray batchScores = new JSONArray();
                JSONArray batchEntries = new JSONArray();
                for (int i = 0; i < scores.length(); ++i) {
                    JSONObject entry = scores.getJSONObject(i);
                    JSONObject score = entry.getJSONObject("score");
                    // Only scores above the confirmed value are sent: with 70 confirmed, 70 is
                    // skipped and 80 is submitted.
                    if (acknowledged.optLong(receipt(entry)) >= score.getLong("score")) continue;
                    batchScores.put(score);
                    batchEntries.put(entry);
                    // Scores are submitted in batches of at most 16.
                    if (batchScores.length() == 16 || i == scores.length() - 1) {
                        acknowledge(remote, local, acknowledged, batchScores, batchEntries, now);
                        batchScores = new JSONArray();
                        batchEntries = new JSONArray();
                    }
                }
                // Catches a partial batch when the last entries were skipped by continue, so the
                // last-index flush never ran.
                if (batchScores.length() > 0) acknowledge(remote, local, acknowledged, batchScores, batchEntries, now);
            }
            // Reached only after every batch is acknowledged; an exception leaves pendingPublic
            // for a retry, and publicAck stops confirmed scores from being resent.
            social.remove("pendingPublic");
        }
        JSONObject cache = local.call("socialRead", null);
        boolean changed = false;
        // A missing directoryAt reads as 0, which makes the first run refresh.
        if (force || now >= cache.optLong("directoryAt") + DIRECTORY_AGE) {
            JSONArray profiles = new JSONArray();
            java.util.HashSet<String> codes = new java.util.HashSet<>();
            int offset = 0;
            // At most 12 pages of at most 25 profiles, so up to 300 entries; duplicate or invalid
            // codes are dropped.
            for (int page = 0; page < 12; page++) {
                JSONObject directory = remote.call("GET", "/public/directory?offset=" + offset, null);
                JSONArray batch = directory.getJSONArray("profiles");
                // An oversized page aborts the whole refresh before the cache is touched, since
                // profiles are stored only after the loop.
                if (batch.length() > 25) throw new java.io.IOException("Directory page exceeded limit");
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject item = batch.getJSONObject(i);
                    String code = item.optString("code");
                    if (OfflineSocial.validCode(code) && codes.add(code)) profiles.put(item);
                }
                if (directory.isNull("next") || !directory.has("next")) break;
                int next = directory.getInt("next");
                // The cursor must strictly advance; offset 25 followed by next 25 throws instead
                // of looping.
                if (next <= offset) throw new java.io.IOException("Invalid directory cursor");
                offset = next;
            }
            cache.put("profiles", profiles).put("directoryAt", now);
            changed = true;
        }
        if (save) {
            String ownCode = context.optString("code");
            if (OfflineSocial.validCode(ownCode)) {
                // Each queued change (target code to op and nonce) is posted and then acked
                // locally by nonce, one at a time, so a failure keeps the earlier acks and leaves
                // the rest queued.
                JSONObject queue = context.optJSONObject("friendQueue");
                if (queue != null) {
                    Iterator<String> keys = queue.keys();
                    while (keys.hasNext()) {
                        String target = keys.next();
                        JSONObject change = queue.getJSONObject(target);
                        remote.call("POST", "/v1/friends", new JSONObject()
                                .put("code", ownCode).put("target", target).put("op", change.getString("op")));
                        local.call("socialFriendAck", new JSONObject().put("code", ownCode)
                                .put("target", target).put("nonce", change.getString("nonce")));
                    }
                }
                JSONObject listOnly = new JSONObject().put("code", ownCode).put("op", "list");
                changed = true;
                // The list request carries active=true and returns the friend list, plus userId
                // and ownCodes when present.
                JSONObject response = remote.call("POST", "/v1/friends", listOnly.put("active", true));
                long userId = response.optLong("userId");
                // A missing userId reads as 0 and is not forwarded.
                if (userId > 0L) local.call("rankingIdentity", new JSONObject().put("userId", userId));
                OfflineGiftRecipients.accept(cache, response);
                updateFriends(cache, ownCode, response.getJSONArray("friends"), remote);
                // Without ownCodes in the response, the list becomes the current own code alone.
                cache.put("ownCodes", response.optJSONArray("ownCodes") == null ? new JSONArray().put(ownCode)
                        : response.getJSONArray("ownCodes"));
                social.put("lastPublicCode", ownCode);
            }
        }
        // The cache is written only if the directory was refreshed or the friend list was fetched.
        if (changed) local.call("socialCache", new JSONObject().put("cache", cache));
        return "Friends and rankings synced";
    }

    /**
     * Deduplicates friend codes in order under friends[own]. Profiles are looked up by
     * comma-joined codes in chunks of 25, so 60 friends make 3 requests (25, 25, 10). Results go
     * to friendProfiles[own] and to accountFriends and accountFriendProfiles.
     */
    static void updateFriends(JSONObject cache, String own, JSONArray friends, Remote remote)
            throws java.io.IOException, java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException, java.security.KeyStoreException,
            java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException,
            java.security.UnrecoverableKeyException, java.security.cert.CertificateException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        if (friends.length() > 100) throw new java.io.IOException("Friend list exceeded limit");
        JSONObject cachedFriends = cache.optJSONObject("friends");
        if (cachedFriends == null) {
            cachedFriends = new JSONObject();
            cache.put("friends", cachedFriends);
        }
        JSONArray accepted = new JSONArray();
        java.util.HashSet<String> allowed = new java.util.HashSet<>();
        for (int i = 0; i < friends.length(); ++i) {
            String code = friends.getString(i);
            if (!OfflineSocial.validCode(code)) throw new java.io.IOException("Invalid friend code");
            if (allowed.add(code)) accepted.put(code);
        }
        cachedFriends.put(own, accepted);
        JSONArray exposed = new JSONArray();
        for (int offset = 0; offset < accepted.length(); offset += 25) {
            StringBuilder codes = new StringBuilder();
            for (int i = offset; i < Math.min(accepted.length(), offset + 25); ++i) {
                if (codes.length() > 0) codes.append(',');
                codes.append(accepted.getString(i));
            }
            JSONArray matched = remote.call("GET", "/public/directory?codes=" + codes, null)
                    .getJSONArray("profiles");
            for (int i = 0; i < matched.length(); ++i) {
                // Profiles the server returns for codes outside the friend list are discarded.
                if (allowed.contains(matched.getJSONObject(i).optString("code"))) exposed.put(matched.get(i));
            }
        }
        JSONObject cachedProfiles = cache.optJSONObject("friendProfiles");
        if (cachedProfiles == null) {
            cachedProfiles = new JSONObject();
            cache.put("friendProfiles", cachedProfiles);
        }
        cachedProfiles.put(own, exposed);
        cache.put("accountFriends", accepted).put("accountFriendProfiles", exposed);
    }

    /**
     * Submits one batch and requires a matching receipt for every sent entry. It raises each key
     * in publicAck to the confirmed score and caches any returned boards with fetchedAt set to
     * now.
     */
    private static void acknowledge(Remote remote, Local local, JSONObject acknowledged, JSONArray scores,
                                 JSONArray batch, long now) throws android.content.pm.PackageManager.NameNotFoundException,
            java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException,
            java.security.KeyStoreException, java.security.NoSuchAlgorithmException,
            java.security.NoSuchProviderException, java.security.UnrecoverableKeyException,
            java.security.cert.CertificateException, java.text.ParseException,
            javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
            javax.crypto.NoSuchPaddingException, org.json.JSONException {
        JSONObject result = remote.call("POST", "/v1/rankings", new JSONObject().put("scores", scores));
        JSONArray accepted = result.getJSONArray("accepted");
        if (result.optJSONArray("boards") != null) {
            local.call("rankingCache", new JSONObject().put("boards", result.getJSONArray("boards")).put("fetchedAt", now));
        }
        for (int i = 0; i < batch.length(); ++i) {
            JSONObject sent = batch.getJSONObject(i);
            JSONObject score = sent.getJSONObject("score");
            boolean ok = false;
            for (int j = 0; j < accepted.length(); ++j) {
                JSONObject receipt = accepted.getJSONObject(j);
                // A receipt matches on eventId, score, mode, run and slot group: slots of 2 or
                // less compare as "1-2", and slot 3 compares as "3".
                if (receipt.optLong("eventId") == score.getLong("eventId")
                        && receipt.optLong("score") == score.getLong("score")
                        && receipt.optString("mode").equals(score.getString("mode"))
                        && receipt.optString("run").equals(score.getString("run"))
                        && receipt.optString("slotGroup").equals(
                        score.getInt("slot") <= 2 ? "1-2" : score.get("slot").toString())) ok = true;
            }
            // Entries earlier in the batch are already recorded in publicAck when this throws.
            if (!ok) throw new java.io.IOException("Incomplete public score receipt");
            String key = receipt(sent);
            // Math.max keeps a lower resubmitted score from lowering the confirmed value.
            acknowledged.put(key, Math.max(acknowledged.optLong(key), score.getLong("score")));
        }
        // A failure while updating the final ranking cache does not fail a submission the server
        // has already accepted.
        try {
            OfflineRankingSync.cachedFinals(acknowledged, local);
        } catch (Exception ignored) {}
    }

    /**
     * The key uses the exact slot, so slots 1 and 2 get separate keys even though their receipts
     * share the "1-2" group.
     */
    static String receipt(JSONObject entry) throws org.json.JSONException {
        JSONObject score = entry.getJSONObject("score");
        return OfflineSocial.key(score.getLong("eventId"), score.getInt("slot"), score.getString("mode"),
                score.getString("run"));
    }
}
