/*
 * Picks and sells the day's shop packs, keeping all state in the forge.dailyPacks object of the
 * local JSON and reading pack definitions from the catalog's forgeConfig. prepare is the entry
 * point: it first runs a one-time cube repair and refreshes the owned flags. It then either rolls
 * a fresh selection when the day bucket advances, or reorders an older same-day selection so
 * holiday offers come first. Picks are seeded from a token hashed from the run key and day, so
 * rebuilding a day repeats its picks. purchase calls prepare, checks the offer id against that
 * token, then spends points and grants rewards.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineDailyPacks {
    /**
     * Scans the catalog offers in order for a matching key. An unknown key throws IOException
     * instead of returning null, so callers can use the result directly.
     */
    static JSONObject definition(JSONObject local,String key)throws IOException,JSONException{
        JSONArray offers=local.getJSONObject("forgeConfig").getJSONObject("dailyPacks").getJSONArray("offers");
        for(int i=0;i<offers.length();i++)if(offers.getJSONObject(i).getString("key").equals(key))return offers.getJSONObject(i);
        throw new IOException("Unknown daily pack");
    }
    /**
     * True when some offered key that the owned map does not yet flag now passes owned(), meaning
     * the saved flags are stale. False when no selection exists yet.
     */
    static boolean newOwnership(JSONObject local,JSONObject cat)throws IOException,JSONException{
        JSONObject forge=local.getJSONObject("forge");
        JSONObject daily=forge.optJSONObject("dailyPacks");
        if(daily==null)return false;
        JSONArray known=daily.getJSONArray("offers");
        JSONObject remembered=daily.optJSONObject("owned");
        for(int i=0;i<known.length();i++){
            String key=known.getString(i);
            if(remembered!=null&&remembered.optBoolean(key))continue;
            if(owned(local,definition(cat,key)))return true;
        }
        return false;
    }
    /**
     * Only packs flagged onceOwned can count. Such a pack counts when any reward whose type is not
     * 3 has an item-table row with a positive amount, or when the saved owned map already flags
     * its key, so it stays owned after its items are used up.
     */
    static boolean owned(JSONObject local,JSONObject pack)throws JSONException{
        if(!pack.optBoolean("onceOwned"))return false;
        JSONArray rewards=pack.getJSONArray("rewards");
        for(int i=0;i<rewards.length();i++){
            JSONObject reward=rewards.getJSONObject(i);if(reward.getInt("type")==3)continue;
            JSONObject row=OfflineEconomy.find(local.getJSONObject("tables").getJSONArray("item"),"itemId",reward.getLong("id"));
            if(row!=null&&row.optLong("amount")>0)return true;
        }
        JSONObject daily=local.getJSONObject("forge").optJSONObject("dailyPacks");
        return daily!=null&&daily.optJSONObject("owned")!=null&&daily.getJSONObject("owned").optBoolean(pack.getString("key"));
    }
    /**
     * Returns whether forge state was modified, so the caller knows to save.
     */
    public static boolean prepare(JSONObject local,JSONObject cat,long nowSeconds)throws IOException,NoSuchAlgorithmException,JSONException{
        JSONObject forge=local.getJSONObject("forge"),config=cat.getJSONObject("forgeConfig").optJSONObject("dailyPacks");
        if(config==null)return false;
        // The repair runs first, and its result is part of what the early returns below report.
        boolean repaired=repairMissingCubes(local,cat),changed=repaired;
        // Day buckets roll over six hours after midnight UTC.
        long day=Math.floorDiv(nowSeconds-21_600L,86_400L);
        // With nowSeconds 108000, day is (108000-21600)/86400 = 1; at 21599, floorDiv gives -1
        // rather than 0. With no suppression recorded, the default lets every day through.
        long suppressed=forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket",Long.MIN_VALUE);
        JSONObject daily=forge.optJSONObject("dailyPacks");
        // Owned flags are refreshed before any reroll, so the new selection below leaves out packs
        // the player now has.
        if(daily!=null&&newOwnership(local,cat)){
            JSONObject owned=daily.optJSONObject("owned");
            if(owned==null)daily.put("owned",owned=new JSONObject());
            JSONArray known=daily.getJSONArray("offers");
            for(int i=0;i<known.length();i++)if(owned(local,definition(cat,known.getString(i))))owned.put(known.getString(i),true);
            changed=true;
        }
        // A new selection is rolled only when none exists or the stored day is older. The two
        // early returns keep the old offers while the day is suppressed or earlier than the daily
        // bucket.
        if(daily==null||day>daily.getLong("day")){
        if(day<=suppressed)return changed;
        if(!forge.getJSONObject("daily").isNull("bucket")&&day<forge.getJSONObject("daily").getLong("bucket"))return changed;
        JSONObject old=daily==null?new JSONObject():daily.getJSONObject("history"),history=new JSONObject();
        Iterator<String> keys=old.keys();
        // Only keys shown within cooldownDays are kept. With a cooldown of 3, a key last shown on
        // day 10 is still excluded on day 13, but on day 14 it is dropped and eligible again.
        while(keys.hasNext()){String key=keys.next();if(day-old.getLong(key)<=config.getInt("cooldownDays"))history.put(key,old.getLong(key));}
        String token=token(local,day);
        // The token is 16 hex digits and can exceed Long.MAX_VALUE, hence the unsigned parse.
        Random random=new Random(Long.parseUnsignedLong(token,16));
        JSONArray holidayOffers=OfflineHolidays.shopPriority(local,config,day);
        JSONArray all=config.getJSONArray("offers"),selected=holidayOffers;
        Set<String> used=new HashSet<>();
        for(int i=0;i<selected.length();i++)used.add(selected.getString(i));
        // The rare roll draws from the generator before any candidate pick, so the draw order
        // stays fixed. The sixth slot is rare with a chance of rarePercent out of 100.
        String[] slots={"common","common","home","uncommon","uncommon",random.nextInt(100)<config.getInt("rarePercent")?"rare":"uncommon"};
        for(String tier:slots){
            // Holiday offers already count toward six and slots fill in order, so with two holiday
            // offers only common, common, home and the first uncommon are used.
            if(selected.length()>=6)break;
            ArrayList<JSONObject>candidates=new ArrayList<>();
            // With no eligible home pack, pick a common one instead.
            String want=tier;
            for(int attempt=0;attempt<2;attempt++){
                for(int i=0;i<all.length();i++){
                    JSONObject offer=all.getJSONObject(i);String key=offer.getString("key");
                    // A candidate must match the tier and must not be picked already, cooling down
                    // or owned.
                    if(offer.getString("tier").equals(want)&&!used.contains(key)&&!history.has(key)&&!owned(local,offer))candidates.add(offer);
                }
                // Only the home tier gets a second pass, using common; other tiers stop after one
                // scan.
                if(!candidates.isEmpty()||!want.equals("home"))break;
                want="common";
            }
            // An empty pool aborts the whole selection rather than leaving a slot blank.
            if(candidates.isEmpty())throw new IOException("No eligible daily pack for "+want);
            String key=candidates.get(random.nextInt(candidates.size())).getString("key");
            selected.put(key);used.add(key);
        }
        // Every chosen key, holiday ones included, is stamped with today's day, so its cooldown
        // starts now.
        for(String key:used)history.put(key,day);
        // Purchases reset and the owned map carries over. holidayPolicyVersion 1 marks the list as
        // holiday-ordered.
        forge.put("dailyPacks",new JSONObject().put("day",day).put("token",token).put("offers",selected)
            .put("history",history).put("purchased",new JSONObject()).put("holidayPolicyVersion",1)
            .put("owned",daily==null?new JSONObject():daily.optJSONObject("owned")));
        return true;
        }
        // Same day: move holiday offers to the front once for an older selection.
        if(day==daily.getLong("day")&&day>suppressed&&config.has("holidays")&&daily.optInt("holidayPolicyVersion")==0){
            JSONArray selected=OfflineHolidays.shopPriority(local,config,day),current=daily.getJSONArray("offers");
            Set<String> used=new HashSet<>();
            for(int i=0;i<selected.length();i++)used.add(selected.getString(i));
            // Existing picks follow the holiday ones, skipping duplicates, until six are listed.
            for(int i=0;i<current.length()&&selected.length()<6;i++)if(used.add(current.getString(i)))selected.put(current.getString(i));
            daily.put("offers",selected).put("holidayPolicyVersion",1);
            return true;
        }
        return changed;
    }
    public static void purchase(JSONObject local,String slot,String offerId,JSONObject cat,long nowSeconds)throws IOException,NoSuchAlgorithmException,JSONException{
        // The request id depends only on offerId. A retry of a completed purchase therefore
        // returns without charging, as long as the stored receipt names the same slot.
        String requestId="forge:shop:"+offerId;
        if(OfflineRewards.has(local,requestId)){
            if(!OfflineRewards.receipt(local,requestId).getString("product").equals(slot))throw new IOException("Shop retry product mismatch");
            return;
        }
        prepare(local,cat,nowSeconds);
        JSONObject daily=local.getJSONObject("forge").optJSONObject("dailyPacks");
        // Refuses when prepare kept an older day, for example while the reset is suppressed.
        if(daily==null||daily.getLong("day")!=Math.floorDiv(nowSeconds-21_600L,86_400L))throw new IOException("Daily offers are waiting for an accepted day");
        // The id must read forge:<key>:<16-hex token>:<36-char id>. Its key must equal the slot
        // and its token must be today's, so ids from an earlier selection are refused.
        if(!offerId.matches("forge:daily_pack_[0-9]+:[a-f0-9]{16}:[a-f0-9-]{36}")||!offerId.split(":")[1].equals(slot)||!offerId.split(":")[2].equals(daily.getString("token")))throw new IOException("This offer has expired; reopen the shop");
        JSONArray offers=daily.getJSONArray("offers");boolean offered=false;
        for(int i=0;i<offers.length();i++)if(offers.getString(i).equals(slot))offered=true;
        JSONObject offer=definition(cat,slot);
        // A slot can be bought only once per day, and never while its pack counts as owned.
        if(!offered||daily.getJSONObject("purchased").optBoolean(slot)||owned(local,offer))throw new IOException("This daily pack is not available");
        // Points are spent before rewards are granted, under a separate request id built from the
        // same offerId.
        OfflineRewards.spend(local,requestId+":spend","forgeShop",offer.getLong("id"),new JSONArray()
            .put(new JSONObject().put("type",1001).put("id",OfflineForge.POINTS_ID).put("amount",offer.getLong("price"))));
        OfflineRewards.grant(local,requestId,"forgeValuePack",offer.getLong("id"),offer.getJSONArray("rewards"),cat).put("product",slot);
        daily.getJSONObject("purchased").put(slot,true);
        // onceOwned packs are flagged here, so owned() keeps reporting them after their items are
        // spent.
        if(offer.optBoolean("onceOwned"))daily.getJSONObject("owned").put(slot,true);
    }
    static boolean repairMissingCubes(JSONObject local,JSONObject cat)throws IOException,NoSuchAlgorithmException,JSONException{
        // Grants the original cubes once for every earlier value-pack claim with a base of zero.
        JSONObject forge=local.getJSONObject("forge");
        // Once the version flag is set, later calls return false without doing anything.
        if(forge.optInt("valuePackCubeRepairVersion")>=1)return false;
        JSONObject claims=forge.getJSONObject("claims");
        ArrayList<String>claimIds=new ArrayList<>();
        // The keys are copied into a list first, so grants made inside the loop do not affect the
        // keys being walked.
        Iterator<String>iterator=claims.keys();while(iterator.hasNext())claimIds.add(iterator.next());
        for(String claimId:claimIds){
            JSONObject claim=OfflineClaimLedger.inspect(claims,claimId);
            // Only value-pack claims with a zero base and a recorded product qualify.
            if(claim==null||!claim.optString("sourceKind").equals("forgeValuePack")||claim.optLong("base")!=0||!claim.has("product"))continue;
            JSONObject offer=definition(cat,claim.getString("product"));
            long cubes=offer.optLong("originalCubes");
            if(cubes<=0)continue;
            // The request id is built from the claim id, one per claim. correctionFor links the
            // grant back to that claim.
            OfflineRewards.grant(local,"forge:value-pack-cubes:v1:"+claimId,"forgeValuePack",offer.getLong("id"),new JSONArray()
                .put(new JSONObject().put("type",3).put("id",205_000_006).put("amount",cubes)),cat).put("correctionFor",claimId);
        }
        // The flag is set even when no claim qualified.
        forge.put("valuePackCubeRepairVersion",1);
        return true;
    }
    static String token(JSONObject local,long day)throws UnsupportedEncodingException,NoSuchAlgorithmException,JSONException{
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        byte[] bytes=digest.digest((local.getJSONObject("forge").getJSONObject("timeline").getString("runKey")+":"+day).getBytes("UTF-8"));
        StringBuilder token=new StringBuilder();
        // The first 8 digest bytes give the 16 hex characters that purchase expects in offer ids.
        // Masking with 255 keeps each byte in 0..255, so %02x prints two digits.
        for(int i=0;i<8;i++)token.append(String.format(Locale.ROOT,"%02x",bytes[i]&255));
        return token.toString();
    }
    public static JSONObject view(JSONObject local)throws JSONException{
        JSONObject offer=local.getJSONObject("forge").optJSONObject("dailyPacks");
        // Serializing and reparsing gives a separate copy, so caller edits never reach stored
        // state.
        return offer==null?new JSONObject():new JSONObject(offer.toString());
    }
}
