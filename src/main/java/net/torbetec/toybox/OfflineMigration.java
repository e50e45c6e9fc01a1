/*
 * Brings a save up to Forge schema 5 and reports whether it changed. A save that already has a
 * "forge" block is stepped up one schema version at a time and then passed to
 * OfflineSaveModes.enforceWeekly. A save without one first gets a schema-1 Forge block built from
 * its wallet, its live tables and any offlineClaimedGifts map. apply then calls itself, so that
 * new block goes through the same upgrade chain. The save object is changed in place, and any
 * Throwable raised along the way leaves through sneakyThrow unwrapped.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Migration from legacy wallet and gift claims to the Forge save schema. */
public final class OfflineMigration {

    /**
     * nowSeconds is epoch seconds. The legacy path needs "tables" holding mission, questProgress
     * and gift arrays, and a numeric "revision". When offlineClaimedGifts is present, current must
     * parse to an object with table.replace.gift.
     */
    public static boolean apply(JSONObject save, String current, long nowSeconds) {
        try {
            if (save.has("forge")) {
                // Step older Forge schemas up to version 5; unknown schemas fail.
                JSONObject forge = save.getJSONObject("forge");
                int schema = forge.getInt("forgeSchema");
                if (schema == 1) {
                    forge.put("forgeSchema", 2)
                            .put("rewardDeliveries", new JSONObject())
                            .put("nextRewardGiftId", 9_000_000_000_100L);
                    schema = 2;
                }
                if (schema == 2) {
                    forge.put("forgeSchema", 3).put("daily",
                            new JSONObject().put("bucket", JSONObject.NULL).put("questClears", 0)
                                    .put("loginClaimed", false));
                    schema = 3;
                }
                // Schemas 1 and 2 have already become 3 here, so any start from 1 to 4 gives true
                // and 5 gives false. Values outside 1..5 pass every step unchanged and reach the
                // throw below.
                boolean migrated = schema < 5;
                if (schema == 3) {
                    forge.put("forgeSchema", 4).put("integrity", new JSONObject().put(
                            "clockJumpDetected",
                            new JSONObject().put("count", 0).put("lastTime", JSONObject.NULL)));
                    schema = 4;
                }
                if (schema == 4) {
                    // settings must already exist; the schema-1 block built on the legacy path
                    // always has it.
                    forge.getJSONObject("settings").put("rpgMode", "off").put("locked", false);
                    forge.put("forgeSchema", 5).put("inventory", new JSONObject()).put("shop",
                            new JSONObject().put("bucket", JSONObject.NULL)
                                    .put("purchases", new JSONObject()));
                    forge.getJSONObject("daily").put("forgeClearBase", 0);
                    forge.getJSONObject("integrity").put("hardcoreSinceDay1Eligible", false);
                    schema = 5;
                }
                if (schema != 5) throw new IOException("Unsupported Forge schema");
                // enforceWeekly is the left operand, so it runs even when migrated is already
                // true.
                return OfflineSaveModes.enforceWeekly(save) || migrated;
            }
            // A missing "tables" throws here, before the wallet or any other part of the save is
            // written.
            JSONObject live = save.getJSONObject("tables");
            JSONObject wallet = save.optJSONObject("offlineWallet");
            if (wallet == null) {
                wallet = new JSONObject().put("free", 0).put("paid", 0);
                save.put("offlineWallet", wallet);
            }
            // optLong reads a missing or non-numeric balance as 0, so only an explicit negative
            // balance is rejected.
            if (wallet.optLong("free") < 0 || wallet.optLong("paid") < 0) {
                throw new IOException("Invalid migration wallet");
            }
            // Formatting in UTC means nowSeconds 0 becomes "1970-01-01T00:00:00Z".
            DateFormat stamp =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject forge = new JSONObject()
                    .put("forgeSchema", 1)
                    .put("settings", new JSONObject().put("gemMultiplier", 2).put("pace", "default"))
                    .put("timeline", new JSONObject()
                            .put("startDate", stamp.format(new Date(nowSeconds * 1000L)))
                            .put("runKey", UUID.randomUUID().toString()))
                    .put("walletStorage", "offlineWallet")
                    .put("forgePoints", 0)
                    .put("playtime", new JSONObject().put("totalSeconds", 0)
                            .put("lastCheckpointMono", JSONObject.NULL)
                            .put("dailyBucket", JSONObject.NULL)
                            .put("dailyAccruedSeconds", 0))
                    .put("claims", new JSONObject()).put("audit", new JSONArray())
                    .put("pendingRewards", new JSONObject()).put("giftsIssued", new JSONObject())
                    .put("migration", new JSONObject()
                            .put("fromRevision", save.getLong("revision"))
                            .put("at", nowSeconds)
                            .put("freeCubesPreserved", wallet.optLong("free"))
                            .put("paidCubesPreserved", wallet.optLong("paid")));
            save.put("forge", forge);
            JSONObject claims = forge.getJSONObject("claims");
            // Only finished work becomes a claim: missions in state 4, quests cleared at least
            // once, and gifts in state 1 or 2.
            for (String table : new String[] {"mission", "questProgress", "gift"}) {
                JSONArray rows = live.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String key = null;
                    long source = 0;
                    if (table.equals("mission")
                            && row.optInt("state") == 4) {
                        source = row.getLong("missionId"); key = "mission:" + source;
                    }
                    if (table.equals("questProgress") && row.optInt("clearCount") > 0) {
                        source = row.getLong("questLevelId"); key = "quest:first:" + source;
                    }
                    if (table.equals("gift")
                            && (row.optInt("state") == 1
                            || row.optInt("state") == 2)) {
                        source = row.getLong("id"); key = "gift:" + source;
                    }
                    // Each claim is keyed by kind and source id, so a repeated id in a table
                    // leaves one claim, the last one written.
                    if (key != null) claims.put(key, legacy(table, source, nowSeconds));
                }
            }
            JSONObject oldClaims = save.optJSONObject("offlineClaimedGifts");
            if (oldClaims != null) {
                for (Iterator<String> it = oldClaims.keys(); it.hasNext();) {
                    String id = it.next();
                    // Keys must be numeric, or Long.parseLong throws. The stored value becomes the
                    // claim's "at" instead of nowSeconds, and it replaces any gift claim of the
                    // same id taken from the table above.
                    claims.put("gift:" + id, legacy("gift", Long.parseLong(id),
                            oldClaims.getLong(id)));
                }
                // Add each claimed gift missing from the live table, copied from the seed with state 2.
                JSONArray gifts = live.getJSONArray("gift");
                // current is parsed only when older gift claims exist.
                JSONArray seed = new JSONObject(current).getJSONObject("table")
                        .getJSONObject("replace").getJSONArray("gift");
                for (int i = 0; i < seed.length(); i++) {
                    JSONObject row = seed.getJSONObject(i);
                    long id = row.getLong("id");
                    if (!oldClaims.has(Long.toString(id))) continue;
                    boolean present = false;
                    for (int j = 0; j < gifts.length(); j++) {
                        // The scan covers rows appended earlier in this loop, so a seed id listed
                        // twice is added only once.
                        present |= gifts.getJSONObject(j).getLong("id") == id;
                    }
                    if (!present) {
                        // Parsing the row's text gives a separate object, so setting state 2
                        // leaves the seed row untouched.
                        gifts.put(new JSONObject(row.toString())
                                .put("state", 2));
                    }
                }
            }
            // Run the schema upgrade on the newly created Forge block.
            apply(save, current, nowSeconds);
            // The recursive call's result is ignored; the legacy path always counts as changed
            // because it added the Forge block.
            return true;
        } catch (Throwable thrown) {
            // JSONException, IOException and NumberFormatException all reach the caller as they
            // are, without a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Records a completion that was kept during migration. base and applied are 0, so the claim
     * notes the earlier completion without granting any reward for it.
     */
    private static JSONObject legacy(String kind, long source, long at) throws JSONException {
        return new JSONObject().put("at", at).put("sourceKind", kind).put("sourceId", source)
                .put("base", 0).put("applied", 0).put("migrated", true)
                .put("note", "Existing completion preserved; no retrospective grant inferred");
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable is
        // thrown. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
