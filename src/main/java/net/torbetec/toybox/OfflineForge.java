/*
 * Manages Forge settings, points and shop purchases inside the save's forge object. newSettings
 * and changeSettings validate mode, gem multiplier and pace against a tier config; hardcore and
 * deathgame are locked modes, reachable only from a new save or by the one hold-confirmed step
 * from hardcore to deathgame. points applies the tier bonus and grants under a receipt id, and
 * clearPoints and loginPoints build those ids from quests and day buckets. purchase checks per-day
 * or per-week limits through shopDay, spends points, then grants the item. A day bucket is
 * floorDiv(now-21600,86400), so with now in seconds each day rolls over 21600 seconds after an
 * 86400 boundary.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineForge {
    /**
     * Forge Points use this item id both for type 1001 grants and for shop spends.
     */
    public static final long POINTS_ID=9000000000010L;
    public static JSONObject newSettings(String mode,int gems,String pace,boolean confirmed,JSONObject config)
        throws IOException,JSONException{
        // A locked mode needs explicit confirmation before any settings object is built.
        if(OfflineForge.locked(mode)&&!confirmed)throw new IOException("Locked difficulty requires hold confirmation");
        var settings=new JSONObject().put("rpgMode",mode).put("gemMultiplier",gems)
            .put("pace",mode.equals("deathgame")?"fast":pace).put("locked",OfflineForge.locked(mode));
        // Only hardcore gets an explicit hardcoreRpg false; other modes leave the key out.
        if(mode.equals("hardcore"))settings.put("hardcoreRpg",false);
        validateSettings(settings,config);
        return settings;
    }
    public static boolean changeSettings(JSONObject save,JSONObject settings,boolean hold,JSONObject config)
        throws IOException,JSONException{
        validateSettings(settings,config);
        var forge=save.getJSONObject("forge");
        var current=forge.getJSONObject("settings");
        var previous=current.getString("rpgMode");
        var next=settings.getString("rpgMode");
        // Inside a locked mode, the settings may be rewritten when mode, gems and pace are all
        // unchanged. The result is true only when rpgSettings held for the old settings and no
        // longer holds for the new ones.
        if(OfflineForge.locked(previous)){
            if(previous.equals(next)&&current.getInt("gemMultiplier")==settings.getInt("gemMultiplier")
                &&current.getString("pace").equals(settings.getString("pace"))){
                var reset=OfflineSaveModes.rpgSettings(current)&&!OfflineSaveModes.rpgSettings(settings);
                forge.put("settings",new JSONObject(settings.toString()));
                return reset;
            }
            // This is the only move allowed out of a locked mode: hardcore to deathgame, with hold
            // set, gems exactly one higher and pace fast. For example, hardcore at gems 2 may
            // become deathgame only at gems 3.
            if(!previous.equals("hardcore")||!next.equals("deathgame")||!hold
                ||settings.getInt("gemMultiplier")!=current.getInt("gemMultiplier")+1
                ||!settings.getString("pace").equals("fast"))
                throw new IOException("Difficulty is locked for this save");
        }else if(OfflineForge.locked(next))throw new IOException("Classic requires a new save slot");
        var order="off,easy,standard,hardcore,deathgame";
        // indexOf positions in the string rank the modes: off 0, easy 4, standard 9, hardcore 18,
        // deathgame 27. reset marks a step down, e.g. standard to easy gives 4<9, which is true.
        var reset=order.indexOf(next)<order.indexOf(previous);
        forge.put("settings",new JSONObject(settings.toString()));
        return reset;
    }
    public static boolean locked(String mode){return mode.equals("hardcore")||mode.equals("deathgame");}
    /**
     * The definition key is "questId:level". Exempt definitions and exempt events reject a quest
     * first; after that, only definitions listed in knownDefinitions are eligible, so an unlisted
     * quest returns false.
     */
    public static boolean eligible(JSONObject quest,JSONObject config)throws JSONException{
        var definition=quest.getLong("questId")+":"+quest.getInt("level");
        var exemptions=config.getJSONObject("questExemptions");
        if(exemptions.getJSONObject("exemptDefinitions").has(definition))return false;
        var exemptEvents=exemptions.getJSONArray("exemptEvents");
        for(var i=0;i<exemptEvents.length();i++)if(exemptEvents.getLong(i)==quest.optLong("eventId"))return false;
        var known=exemptions.getJSONArray("knownDefinitions");
        for(var i=0;i<known.length();i++)if(known.getString(i).equals(definition))return true;
        return false;
    }
    public static void points(JSONObject save,String id,String source,long base,JSONObject config)
        throws IOException,NoSuchAlgorithmException,JSONException{
        // An id that already has a receipt is skipped, so repeated calls with the same id grant
        // once.
        if(OfflineRewards.has(save,id))return;
        var forge=save.getJSONObject("forge");
        var bonus=config.getJSONObject("forgeConfig").getJSONObject("tiers")
            .getJSONObject(forge.getJSONObject("settings").getString("rpgMode")).getInt("pointsBonus");
        // The bonus is a percentage added to base and rounded toward zero, e.g. base 50 with bonus
        // 20 gives 50*120/100=60. multiplyExact throws ArithmeticException on overflow.
        var applied=Math.multiplyExact(base,(long)(100+bonus))/100;
        if(applied<=0)throw new IOException("Invalid Forge Points grant");
        // The object returned by OfflineRewards.grant is annotated with the base, the applied
        // amount and the bonus percent.
        OfflineRewards.grant(save,id,source,id,new JSONArray().put(new JSONObject()
            .put("type",1001).put("id",POINTS_ID).put("amount",applied).put("pointsBase",base)),config)
            .put("pointsBase",base).put("pointsApplied",applied).put("pointsBonusPercent",bonus);
    }
    public static void clearPoints(JSONObject save,String quest,boolean firstClear,JSONObject config,long now)
        throws IOException,NoSuchAlgorithmException,JSONException{
        // Only first clears earn points, and only when forgeConfig is present.
        if(!firstClear||!config.has("forgeConfig"))return;
        var daily=save.getJSONObject("forge").getJSONObject("daily");
        var earn=config.getJSONObject("forgeConfig").getJSONObject("earn");
        // Points are paid only when the daily record is for the current bucket; a null or stale
        // bucket skips the grant instead of starting a new day.
        if(daily.isNull("bucket")||daily.getLong("bucket")!=Math.floorDiv(now-21600,86400))return;
        // This uses integer division. For example, with a cap of 300 and 50 per clear, up to 6
        // recorded clears pass, and at 7 the grant is skipped.
        if(daily.getLong("questClears")>earn.getLong("dailyClearBaseCap")/earn.getLong("clear"))return;
        var used=daily.optLong("forgeClearBase");
        // The amount is the smaller of the per-clear base and what remains under the cap, e.g. 280
        // of 300 used with clear 50 grants 20.
        var amount=Math.min(earn.getLong("clear"),earn.getLong("dailyClearBaseCap")-used);
        if(amount<=0||OfflineRewards.has(save,"forge:clear:"+quest))return;
        points(save,"forge:clear:"+quest,"forgeClear",amount,config);
        // The running base is updated only after points returns, so a throwing grant leaves the
        // daily total unchanged.
        daily.put("forgeClearBase",Math.addExact(used,amount));
    }
    public static boolean loginPoints(JSONObject save,JSONObject config,long now)
        throws IOException,NoSuchAlgorithmException,JSONException{
        if(!config.has("forgeConfig"))return false;
        var forge=save.getJSONObject("forge");
        var bucket=Math.floorDiv(now-21600,86400);
        // Login points go out once per bucket. The bucket must be above the high-water mark and
        // above the suppressed-through bucket, and must not be earlier than the daily record's
        // bucket.
        if(bucket<=forge.optLong("pointsLoginHighWaterBucket",Long.MIN_VALUE)
            ||bucket<=forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket",Long.MIN_VALUE)
            ||!forge.getJSONObject("daily").isNull("bucket")&&bucket<forge.getJSONObject("daily").getLong("bucket"))return false;
        points(save,"forge:login:"+bucket,"forgeLogin",config.getJSONObject("forgeConfig").getJSONObject("earn").getLong("login"),config);
        // The high-water mark is stored only after the grant succeeds, so a failed grant leaves
        // that day claimable.
        forge.put("pointsLoginHighWaterBucket",bucket);
        return true;
    }
    public static void purchaseCubes(JSONObject save,String id,JSONObject config,long now)
        throws IOException,NoSuchAlgorithmException,JSONException{purchase(save,"cube_bundle",id,config,now);}
    public static void purchase(JSONObject save,String product,String id,JSONObject config,long now)
        throws IOException,NoSuchAlgorithmException,JSONException{
        // Products prefixed daily_pack_ are handled entirely by OfflineDailyPacks.
        if(product.startsWith("daily_pack_")){
            OfflineDailyPacks.purchase(save,product,id,config,now);
            return;
        }
        if(!Arrays.asList("cube_bundle","small_cube_pack","big_cube_pack","skip_ticket","skip_ticket_pack","selka_lunch").contains(product))
            throw new IOException("Unknown Forge product");
        var receipt="forge:shop:"+id;
        // The operation id must be 8 to 80 characters long.
        if(id.length()<8||id.length()>80)throw new IOException("Invalid shop operation");
        // A retry with an id that already has a receipt returns without charging again. If the
        // product differs, it throws; a receipt with no product counts as cube_bundle.
        if(OfflineRewards.has(save,receipt)){
            if(!OfflineRewards.receipt(save,receipt).optString("product","cube_bundle").equals(product))
                throw new IOException("Shop retry product mismatch");
            return;
        }
        var forge=save.getJSONObject("forge");
        var day=forge.getJSONObject("daily");
        var forgeConfig=config.getJSONObject("forgeConfig");
        var bucket=Math.floorDiv(now-21600,86400);
        // Weeks are 7 buckets long and roll over where bucket-4 is a multiple of 7, e.g. bucket 10
        // is week 0 and bucket 11 is week 1.
        var weekBucket=Math.floorDiv(bucket-4,7);
        if(!day.isNull("bucket")&&bucket<day.getLong("bucket"))
            throw new IOException("Shop day is earlier than last seen");
        var item=forgeConfig.getJSONObject("catalog").getJSONObject(product);
        var shop=shopDay(save,now);
        var purchases=shop.getJSONObject("purchases");
        // shopDay only moves the stored bucket forward, so a now behind the shop's day fails this
        // comparison and is refused.
        if(shop.getLong("bucket")!=bucket)throw new IOException("Shop day is earlier than last seen");
        if(item.optString("period","day").equals("week")){
            var week=shop.optLong("week",weekBucket);
            var suppress=forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket",Long.MIN_VALUE);
            if(weekBucket<week)throw new IOException("Shop week is earlier than last seen");
            // A missing weekly map is always created. An existing one is cleared only when the
            // week advances on a day past the suppressed-through bucket.
            if(!shop.has("weeklyPurchases")||weekBucket>week&&bucket>suppress)
                shop.put("weeklyPurchases",new JSONObject());
            shop.put("week",weekBucket);
            purchases=shop.getJSONObject("weeklyPurchases");
        }
        var key=item.optString("limitKey",product);
        var units=item.optInt("amount",1);
        var spent=purchases.optInt(key);
        var limit=item.getInt("limit");
        // Limit unit "pack" counts each purchase as 1; otherwise the item's amount counts. A limit
        // of 0 or less means no limit. For example, limit 3, spent 2 and cost 2 is refused because
        // 2>1.
        var cost=item.optString("limitUnit").equals("pack")?1:units;
        if(limit>0&&cost>limit-spent)throw new IOException("Shop purchase limit reached");
        // Points are spent before anything is granted, under the receipt id plus ":spend", so a
        // failed spend grants nothing.
        OfflineRewards.spend(save,receipt+":spend","forgeShop",item.getLong("id"),
            new JSONArray().put(new JSONObject().put("type",1001).put("id",POINTS_ID)
                .put("amount",item.getLong("price"))));
        var cubes=item.has("cubes");
        // Items with cubes grant type 3 under a fixed id, with the amount from shopCubes; other
        // items grant type 1 of itemId in units.
        OfflineRewards.grant(save,receipt,"forgeShop",item.getLong("id"),
            new JSONArray().put(new JSONObject().put("type",cubes?3:1)
                .put("id",cubes?205000006L:item.getLong("itemId"))
                .put("amount",cubes
                ?shopCubes(forgeConfig,forge.getJSONObject("settings"),item)
                :units)),config).put("product",product);
        // The limit counter is written last, after both the spend and the grant have returned.
        purchases.put(key,spent+cost);
    }
    public static long shopCubes(JSONObject forgeConfig,JSONObject settings,JSONObject item)
        throws JSONException{
        // Without a shopPaceNumerators table the numerator is 2, which leaves cubes unchanged.
        // With numerator 3, 10 cubes become 15.
        var numerator=forgeConfig.optJSONObject("shopPaceNumerators")==null?2L
            :forgeConfig.getJSONObject("shopPaceNumerators").getLong(settings.getString("pace"));
        return Math.multiplyExact(item.getLong("cubes"),numerator)/2;
    }
    public static JSONObject shopDay(JSONObject save,long now)throws JSONException{
        var forge=save.getJSONObject("forge");
        var shop=forge.getJSONObject("shop");
        var bucket=Math.floorDiv(now-21600,86400);
        var suppress=forge.getJSONObject("integrity").optLong("resetSuppressedThroughBucket",Long.MIN_VALUE);
        // The shop day moves only forward. The bucket is updated on every forward move, but
        // purchases are cleared only past the suppressed-through bucket. An earlier now leaves the
        // shop untouched.
        if(shop.isNull("bucket")||bucket>shop.getLong("bucket")){
            if(bucket>suppress)shop.put("purchases",new JSONObject());
            shop.put("bucket",bucket);
        }
        return shop;
    }
    public static void validateSettings(JSONObject s,JSONObject config)throws IOException,JSONException{
        var mode=s.getString("rpgMode");
        var pace=s.getString("pace");
        // The tier is looked up in the given config's tiers object, and an unknown mode or pace is
        // rejected with the same message.
        var tier=config.getJSONObject("tiers").optJSONObject(mode);
        if(tier==null||!Arrays.asList("original","default","fast","daily").contains(pace))
            throw new IOException("Unknown Forge setting");
        var gems=s.getInt("gemMultiplier");
        // The gem multiplier must lie within the tier's inclusive range, and the locked flag must
        // agree with the mode.
        if(gems<tier.getInt("gemMin")||gems>tier.getInt("gemMax")||s.getBoolean("locked")!=OfflineForge.locked(mode))
            throw new IOException("Invalid tier settings");
        // hardcoreRpg is optional, but it must be a JSON boolean when present.
        if(s.has("hardcoreRpg")&&!(s.get("hardcoreRpg") instanceof Boolean))
            throw new IOException("Invalid Classic RPG setting");
        if(mode.equals("deathgame")&&!pace.equals("fast"))throw new IOException("DEATH GAME uses Weekly pace");
    }
}
