/*
 * Builds synthetic profile data for bot users and refreshes the player's own profile trackers
 * inside a JSON game state. decorate picks a bot's profile template from config, computes each
 * tracker value from rule objects, elapsed days and key-seeded pseudo-randomness, and writes the
 * trackers and the info block. supportProfile copies a bot's profile, runs decorate on the copy,
 * then adds one support row per element, creating cards when the bot lacks one. player recounts
 * tracker values from the state's tables, and the repair and detach methods normalise or copy
 * cached profile rows. ELEMENTS fixes one element order used by element(), by player's tracker ids
 * and by the support rows.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; every method works only on the JSON objects passed to it and on static
 * helpers.
 */
public final class OfflineBotProfiles {

    /**
     * Does nothing for bots that carry a publicProfile, or when the config has no botProfilePolicy
     * or original is null; otherwise it replaces state.profileTrackers and changes fields of
     * state.info, which must already exist.
     */
    static void decorate(JSONObject original,JSONObject state,JSONObject bot,JSONObject config,long now)throws IOException,JSONException{
        if(bot.has("publicProfile"))return;
        JSONObject policy=config.optJSONObject("botProfilePolicy");
        if(policy==null||original==null)return;
        JSONObject profile=definition(bot,policy);
        JSONObject cache=new JSONObject();
        JSONObject stats=profile.getJSONObject("stats");
        JSONObject units=config.getJSONObject("units");
        long day=days(original,now);
        // In archive mode the released set comes from OfflineBots.available; otherwise it is read
        // from the timeline's releasedUnitIds.
        Set<Long>released=OfflineSlotPolicy.archive(original)?OfflineBots.available(original,config):OfflineCalendar.ids(original.getJSONObject("forge").getJSONObject("timeline").optJSONArray("releasedUnitIds"));
        // The dev.sample profile must exist, since getJSONObject throws otherwise, even for bots
        // that never reach the cap below.
        JSONObject cap=policy.getJSONObject("profiles").getJSONObject("dev.sample");
        JSONObject entitlements=new JSONObject();
        JSONArray trackers=new JSONArray();
        TreeSet<String>ids=new TreeSet<>();
        // Trackers are evaluated and emitted in sorted id order, so the output order does not
        // depend on the order of keys in the JSON object.
        for(Iterator<String>i=stats.keys();i.hasNext();)ids.add(i.next());
        for(String id:ids){
            // The cache is shared across the whole loop, so a rule that reads another tracker
            // reuses that tracker's value instead of recomputing it.
            long value=value(id,stats,cache,released,units,bot.getString("key"),day);
            // For non-dev bots, three trackers are held at or below the dev.sample value. That
            // value uses its own entitlements cache and key, because the bot's cache already holds
            // the bot's own values for the same ids.
            if(!bot.getString("type").equals("dev")&&(id.equals("406040003")||id.equals("406010001")||id.equals("406060001")))
                value=Math.min(value,value(id,cap.getJSONObject("stats"),entitlements,released,units,"dev.sample",day));
            trackers.put(new JSONObject()
                .put("userId",bot.getLong("userId"))
                .put("profileTrackerId",Long.parseLong(id))
                .put("value",value)
                .put("isOwned",true)
                .put("readState",1));
        }
        JSONObject info=state.getJSONObject("info");
        long emblem=title(original,profile,policy,day);
        long registered=start(original,now);
        // lastLoginedAt multiplies the sum of the registration bucket and the elapsed days by
        // 86400 and adds 21600. The wallpaper falls back to genericWallpaper when the bot key has
        // no entry.
        info.put("registeredAt",registered)
            .put("lastLoginedAt",(OfflineHolidays.bucket(registered)+day)*86400L+21600L)
            .put("emblemId",emblem)
            .put("customListThemeId",policy.getJSONObject("wallpapers").optLong(bot.getString("key"),policy.getLong("genericWallpaper")))
            .put("profileTrackerIds",trackerIds(profile.getJSONArray("featuredStats")));
        // For dev.sample only, a positive owner login time replaces the computed lastLoginedAt; a
        // zero or negative result keeps the computed one.
        if(bot.getString("key").equals("dev.sample")){
            long owned=OfflineSocialProfiles.ownerLastLogin();
            if(owned>0)info.put("lastLoginedAt",owned);
        }
        state.put("profileTrackers",trackers);
    }

    /**
     * Always works on a copy of source, so the caller's object is left unchanged. The result only
     * gains supporterPcSlot when a policy exists and the copy has at least one pc card.
     */
    static JSONObject supportProfile(JSONObject original,JSONObject source,JSONObject bot,JSONObject config,long now)throws IOException,JSONException{
        if(bot.has("publicProfile"))return OfflineState.copyObject(source);
        JSONObject target=OfflineState.copyObject(source);
        JSONObject policy=config.optJSONObject("botProfilePolicy");
        if(policy==null)return target;
        decorate(original,target,bot,config,now);
        JSONArray pc=target.getJSONArray("pc");
        JSONArray mapArray=new JSONArray();
        JSONObject units=config.getJSONObject("units");
        // The first card is the anchor, and its character steers the choice of units for the other
        // rows; with no cards there is no anchor, so no slot rows are added.
        if(pc.length()==0)return target;
        JSONObject anchor=pc.getJSONObject(0);
        String character=units.getJSONObject(Long.toString(anchor.getLong("pcId"))).getString("character");
        ArrayList<Long> releasedUnits=OfflineBots.ordered(units,OfflineBots.available(original,config),false);
        // The first row repeats the leader; later rows hold one unit per element.
        for(int en=0;en<=ELEMENTS.length;en++){
            // The loop runs ELEMENTS.length + 1 times, giving eight rows: row 0 has element 0 and
            // the anchor unit; row 3, for example, has element ELEMENTS[2] = 4.
            int element=en==0?0:ELEMENTS[en-1];
            long unit=en==0?anchor.getLong("pcId"):0;
            // Dev bots take fixed units from developerSupportUnits, keyed by the element as a
            // string. Other bots scan the released units twice: first for the anchor's character
            // with the row's element, then for any unit with that element. If neither pass finds
            // one, unit stays 0.
            if(en>0&&bot.getString("type").equals("dev"))unit=policy.getJSONObject("developerSupportUnits").getLong(Integer.toString(element));
            else if(en>0)for(int pass=0;pass<2&&unit==0;pass++)for(long candidate:releasedUnits){
                JSONObject definition=units.getJSONObject(Long.toString(candidate));
                if(definition.getInt("element")==element&&(pass==1||definition.getString("character").equals(character))){unit=candidate;break;}
            }
            JSONObject card=unit==0?null:OfflineEconomy.find(pc,"pcId",unit);
            // A chosen unit with no existing card gets a one-unit party built from a copy of the
            // bot. Its card, weapon and imagination pieces are renumbered and appended to the
            // target, so the new ids must not collide with the ids already in the target.
            if(unit>0&&card==null){
                JSONObject tuple=OfflineBots.party(OfflineState.copyObject(bot).put("name",target.getJSONObject("info").getString("name")).put("iconUnitId",unit).put("team",new JSONArray().put(unit)),config,now);
                card=tuple.getJSONArray("pc").getJSONObject(0);
                // Weapon ids are 100 plus the row index; row 2, for example, gets weapon stock id
                // 102.
                long equipment=100+en;
                card.put("weaponEquipmentStockId",equipment);
                JSONObject flattenedWeapon=tuple.getJSONArray("equipmentStock").getJSONObject(0);
                flattenedWeapon.put("id",equipment);
                target.getJSONArray("equipmentStock").put(flattenedWeapon);
                JSONArray pieces=tuple.getJSONArray("imaginationStock");
                JSONArray slots=card.getJSONArray("imaginationSlots");
                for(int symbol=0;symbol<pieces.length();symbol++){
                    // Piece ids step by four per row: row 2 uses 1008 to 1011. This relies on at
                    // most four pieces per card, and on the slot at each index matching the piece
                    // at the same index.
                    long flattened=1000+en*4+symbol;
                    pieces.getJSONObject(symbol).put("id",flattened);
                    slots.getJSONObject(symbol).put("imaginationStockId",flattened);
                    target.getJSONArray("imaginationStock").put(pieces.getJSONObject(symbol));
                }
                pc.put(card);
            }
            // Rows with no unit keep pcId 0 and all equipment ids 0, so each of the eight rows is
            // still emitted.
            JSONObject map=new JSONObject()
                .put("userId",bot.getLong("userId"))
                .put("id",en+1)
                .put("elementType",element)
                .put("pcId",unit)
                .put("weaponEquipmentStockId",card==null?0:card.optLong("weaponEquipmentStockId"))
                .put("armorEquipmentStockId",card==null?0:card.optLong("armorEquipmentStockId"))
                .put("badgeEquipmentStockId",card==null?0:card.optLong("badgeEquipmentStockId"));
            mapArray.put(map);
        }
        return target.put("supporterPcSlot",mapArray);
    }

    /**
     * Named bots win over generic ones. A named bot is returned as a copy with class 9 for type
     * dev and 7 otherwise; a generic bot is built from a botUserIds key that starts with
     * "generic." and gets class 4. Returns null when neither matches.
     */
    static JSONObject bot(JSONObject state,long userId)throws JSONException{
        JSONArray named=state.getJSONArray("named");
        for(int i=0;i<named.length();i++)if(named.getJSONObject(i).getLong("userId")==userId)return OfflineState.copyObject(named.getJSONObject(i)).put("class",named.getJSONObject(i).getString("type").equals("dev")?9:7);
        JSONObject ids=state.getJSONObject("botUserIds");
        for(Iterator<String>i=ids.keys();i.hasNext();){String key=i.next();if(ids.getLong(key)==userId&&key.startsWith("generic."))return new JSONObject().put("key",key).put("userId",userId).put("type","generic").put("class",4);}
        return null;
    }

    /**
     * Returns false without touching anything when the config has no botProfilePolicy; otherwise
     * it returns whether any existing profileTracker row changed value.
     */
    static boolean player(JSONObject state,JSONObject config)throws JSONException{
        JSONObject policy=config.optJSONObject("botProfilePolicy");
        if(policy==null)return false;
        JSONObject tables=state.getJSONObject("tables");
        JSONObject values=new JSONObject();
        JSONObject units=config.getJSONObject("units");
        JSONArray pc=tables.getJSONArray("pc");
        long[]elements=new long[7];long unique=0,limits=0;Set<Long>owned=new HashSet<>();
        for(int i=0;i<pc.length();i++){
            JSONObject card=pc.getJSONObject(i);JSONObject definition=units.optJSONObject(Long.toString(card.getLong("pcId")));
            // The owned set is updated before the rarity check, so 406010001 counts every distinct
            // known unit. Rarity-4 units are counted and their limit breaks added only on their
            // first card; unknown units are skipped entirely.
            if(definition==null||!owned.add(card.getLong("pcId"))||definition.getInt("rarity")!=4)continue;
            unique++;limits+=card.optInt("limitBreakCount");
            for(int e=0;e<7;e++)if(definition.getInt("element")==ELEMENTS[e])elements[e]++;
        }
        // Per-element counts go to 406010003 through 406010009, following the index order of
        // ELEMENTS.
        values.put("406010001",(long)owned.size()).put("406010002",unique).put("406010010",limits);
        for(int e=0;e<7;e++)values.put(Integer.toString(406010003+e),elements[e]);
        long equipment=0,weapons=0,maxed=0;long[]weaponElements=new long[7];
        JSONArray gear=tables.getJSONArray("equipmentStock");
        for(int i=0;i<gear.length();i++){
            long id=gear.getJSONObject(i).getLong("equipmentId");
            JSONObject definition=policy.getJSONObject("equipment").optJSONObject(Long.toString(id));
            if(definition==null||definition.getInt("rarity")!=4)continue;
            long type=definition.getLong("type");
            // Only rarity-4 equipment listed in the policy is counted. Two type codes have their
            // own counters, and every other type counts as equipment and adds to its element's
            // counter, stored under 406020002 onward.
            if(type==202000061)maxed++;else if(type==202000051)weapons++;else{
                equipment++;
                for(int e=0;e<7;e++)if(definition.getInt("element")==ELEMENTS[e])weaponElements[e]++;
            }
        }
        values.put("406020001",equipment).put("406020009",weapons).put("406020010",maxed);
        for(int e=0;e<7;e++)values.put(Integer.toString(406020002+e),weaponElements[e]);
        JSONObject clears=OfflineEconomy.find(tables.getJSONArray("item"),"itemId",205000001);
        values.put("406030001",clears==null?0:clears.optLong("amount"));
        JSONArray battles=tables.getJSONArray("questProgress");long trials=0,clearedTrials=0;JSONObject claims=state.getJSONObject("forge").getJSONObject("claims");
        for(int i=0;i<battles.length();i++){
            JSONObject progress=battles.getJSONObject(i);
            JSONObject claim=claims.optJSONObject("quest:first:"+progress.getLong("questLevelId"));
            // A first clear granted by a sandboxUnlock claim is taken off the stored count, never
            // going below 0. For example, a clearCount of 1 with such a claim counts as 0, so that
            // quest adds nothing to either total.
            long stored=progress.optLong("clearCount");if(claim!=null&&claim.optString("sourceKind").equals("sandboxUnlock"))stored=Math.max(0,stored-1);
            clearedTrials+=stored;if(stored>0)trials++;}
        // The login-days tracker is at least 1, even when loginDays is absent or 0.
        values.put("406040001",trials).put("406040002",clearedTrials).put("406050001",Math.max(1L,state.getJSONObject("forge").optLong("loginDays")));
        // Takes the highest consecutiveWinCount over all pvp rows, or 0 when there are none.
        JSONArray duels=tables.getJSONArray("pvp");long camp=0;for(int i=0;i<duels.length();i++)camp=Math.max(camp,duels.getJSONObject(i).optLong("consecutiveWinCount"));values.put("406060001",camp);
        JSONArray result=tables.getJSONArray("profileTracker");
        boolean changed=false;
        for(int i=0;i<result.length();i++){
            JSONObject entry=result.getJSONObject(i);
            String id=Long.toString(entry.getLong("profileTrackerId"));
            // Only existing tracker rows are updated; ids without a computed value are left as
            // they are, and no new rows are added.
            if(!values.has(id))continue;
            long value=values.getLong(id);
            // These trackers never go down: a stored 12 against a recount of 9 stays 12.
            if(id.equals("406010010")||id.startsWith("40604")||id.startsWith("40605")||id.startsWith("40606"))
                value=Math.max(value,entry.optLong("value"));
            if(value!=entry.optLong("value")){entry.put("value",value);changed=true;}
        }
        return changed;
    }

    /**
     * Turns string tracker ids into numbers in every cached profile, covering the info table, the
     * guest and pvpNpcParty rows' info, the ranking party's info and the forge bot profile cache.
     * Returns whether anything changed.
     */
    static boolean repairCachedProfiles(JSONObject state)throws JSONException{
        JSONObject tables=state.getJSONObject("tables");
        boolean changed=false;
        for(String table:new String[]{"info","guest","pvpNpcParty","rankingScore"}){
            JSONArray rows=tables.optJSONArray(table);
            if(rows==null)continue;
            for(int i=0;i<rows.length();i++){
                JSONObject row=rows.getJSONObject(i);
                // rankingScore rows keep their profile one level deeper, under rankingParty; rows
                // that have no info object end up as null, which repairInfo ignores.
                JSONObject info=table.equals("info")?row:table.equals("rankingScore")?(row.optJSONObject("rankingParty")==null?null:row.getJSONObject("rankingParty").optJSONObject("info")):row.optJSONObject("info");
                changed|=repairInfo(info);
            }
        }
        JSONObject batchCache=state.getJSONObject("forge").optJSONObject("botProfiles");
        if(batchCache==null)return changed;
        JSONObject entries=batchCache.getJSONObject("rows");
        for(Iterator<String>keys=entries.keys();keys.hasNext();)changed|=repairInfo(entries.getJSONObject(keys.next()).optJSONObject("info"));
        return changed;
    }

    /**
     * Rewrites each String entry with JSONArray.getLong, which parses numeric text and throws
     * JSONException for text that is not a number.
     */
    static boolean repairInfo(JSONObject info)throws JSONException{
        JSONArray stats=info==null?null:info.optJSONArray("profileTrackerIds");
        if(stats==null)return false;
        boolean changed=false;
        for(int i=0;i<stats.length();i++)if(stats.get(i)instanceof String){stats.put(i,stats.getLong(i));changed=true;}
        return changed;
    }

    // Replaces cached profile rows with shallow copies so they no longer share objects with their sources.
    static void detachRefreshBranches(JSONObject state)throws JSONException{
        JSONObject tables=state.getJSONObject("tables");
        for(String table:new String[]{"info","guest","pvpNpcParty","rankingScore"}){
            JSONArray rows=tables.optJSONArray(table);
            if(rows==null)continue;
            JSONArray detached=new JSONArray();
            for(int i=0;i<rows.length();i++){
                JSONObject row=rows.getJSONObject(i);
                // The info table gets only a copied tracker id array, guest rows also copy their
                // cards, and pvpNpcParty rows and ranking parties copy only their info.
                if(table.equals("info"))row=detachedInfo(row);
                else if(table.equals("rankingScore")){
                    row=fields(row);
                    if(row.optJSONObject("rankingParty")!=null)
                        row.put("rankingParty",detachedProfile(row.getJSONObject("rankingParty"),false));
                }
                else row=detachedProfile(row,table.equals("guest"));
                detached.put(row);
            }
            // Each table array is replaced by a new array, so the old array and its row objects
            // are no longer reachable from tables.
            tables.put(table,detached);
        }
        JSONObject forge=state.getJSONObject("forge");
        JSONObject cache=forge.optJSONObject("botProfiles");
        if(cache==null)return;
        JSONObject result=fields(cache);
        JSONObject rows=new JSONObject();
        JSONObject source=cache.getJSONObject("rows");
        // Cached bot rows are rebuilt with their cards copied, and the result replaces
        // forge.botProfiles.
        for(Iterator<String>keys=source.keys();keys.hasNext();){String key=keys.next();rows.put(key,detachedProfile(OfflineClaimLedger.inspect(source,key),true));}
        result.put("rows",rows);
        forge.put("botProfiles",result);
    }

    /**
     * Copies the top-level fields and gives the copy its own profileTrackerIds array via
     * OfflineState.copyJson; any other nested values are still shared with source.
     */
    private static JSONObject detachedInfo(JSONObject source)throws JSONException{
        if(source==null)return null;
        JSONObject result=fields(source);
        if(source.optJSONArray("profileTrackerIds")!=null)result.put("profileTrackerIds",OfflineState.copyJson(source.getJSONArray("profileTrackerIds")));
        return result;
    }

    /**
     * cards chooses whether each pc entry is copied one level deep as well; without it the pc
     * array stays shared with source.
     */
    private static JSONObject detachedProfile(JSONObject source,boolean cards)throws JSONException{
        JSONObject result=fields(source);
        if(source.optJSONObject("info")!=null)result.put("info",detachedInfo(source.getJSONObject("info")));
        if(cards&&source.optJSONArray("pc")!=null){JSONArray copy=new JSONArray();JSONArray pc=source.getJSONArray("pc");for(int i=0;i<pc.length();i++)copy.put(fields(pc.getJSONObject(i)));result.put("pc",copy);}
        return result;
    }

    /**
     * Makes a new object with the same keys, whose values are the same instances as in source, so
     * nested objects and arrays are not copied.
     */
    private static JSONObject fields(JSONObject source)throws JSONException{
        JSONObject result=new JSONObject();
        for(Iterator<String>keys=source.keys();keys.hasNext();){String key=keys.next();result.put(key,source.get(key));}
        return result;
    }

    /**
     * Uses the profile named by the bot's key when there is one. Otherwise it takes the first
     * profile, in sorted key order, whose filterTier is 1, and throws when none has that tier.
     */
    static JSONObject definition(JSONObject bot,JSONObject policy)throws JSONException{
        JSONObject direct=policy.getJSONObject("profiles").optJSONObject(bot.getString("key"));
        if(direct!=null)return direct;
        JSONObject profiles=policy.getJSONObject("profiles");
        TreeSet<String>ids=new TreeSet<>();
        for(Iterator<String>keys=profiles.keys();keys.hasNext();)ids.add(keys.next());
        for(String id:ids){JSONObject entry=profiles.getJSONObject(id); if(entry.optInt("filterTier")==1)return entry;}
        throw new IllegalStateException("Missing tier-one profile template");
    }

    static long days(JSONObject original,long now)throws JSONException{
        long current=original.getJSONObject("forge").getJSONObject("timeline").optLong("lastLoginBucket",OfflineHolidays.bucket(now));
        // Elapsed days are the current bucket minus the start bucket, kept between 0 and 100000.
        // For example, buckets 245 and 200 give 45, and a current bucket before the start gives 0.
        return Math.max(0,Math.min(100000,current-OfflineHolidays.bucket(start(original,now))));
    }

    // Falls back to the first info row's registration time when the timeline has no parsable start date.
    static long start(JSONObject original,long now)throws JSONException{
        String value=original.getJSONObject("forge").getJSONObject("timeline").optString("startDate");
        DateFormat format=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ROOT);format.setTimeZone(TimeZone.getTimeZone("UTC"));format.setLenient(false);
        // The parse is strict UTC and returns seconds. An absent or empty startDate makes parse
        // throw, which leads to the fallback; if the info table is empty, that fallback throws
        // instead.
        try{return format.parse(value).getTime()/1000;}catch(Exception ignored){return original.getJSONObject("tables").getJSONArray("info").getJSONObject(0).optLong("registeredAt",now);}
    }

    /**
     * Memoised, recursive rule evaluation. perDay adds floor(day * perDay) to start, and shareOf
     * scales another tracker's value. curve rises toward ceiling: start 0, ceiling 100, tauDays 30
     * and day 30 give floor(100 * (1 - e^-1)) = 63. Every result is clamped to between 0 and the
     * optional cap.
     */
    static long value(String id,JSONObject stats,JSONObject cache,Set<Long>released,JSONObject units,String key,long day)throws JSONException{
        // Cached values are returned first, which also stops a rule that depends on another
        // tracker from evaluating that tracker twice.
        if(cache.has(id))return cache.getLong(id);
        JSONObject rule=stats.getJSONObject(id);String kind=rule.getString("rule");double value;
        if(kind.startsWith("released")){
            // releasedUnits counts every released unit with a known definition. Other released
            // kinds count only rarity 4, and releasedR4Element also requires the named element;
            // the count is then scaled by share and rounded.
            int count=0;for(long unit:released){JSONObject definition=units.optJSONObject(Long.toString(unit));if(definition!=null&&(kind.equals("releasedUnits")||definition.getInt("rarity")==4&&(!kind.equals("releasedR4Element")||definition.getInt("element")==element(rule.getString("element")))))count++;}
            value=Math.round(count*rule.getDouble("share"));
        }else if(kind.equals("ownedR4xLB")){
            // Depends on tracker 406010002 existing in the same stats object.
            long owned=value("406010002",stats,cache,released,units,key,day);
            // Ramps from 0 to the full average over rampDays and never exceeds four per unit. For
            // example, 10 units with an average of 2.5, on day 30 of a 60-day ramp, give
            // round(12.5) = 13, under the limit of 40.
            value=Math.min(4*owned,Math.round(owned*rule.getDouble("avgLimitBreaks")*Math.min(1,day/rule.getDouble("rampDays"))));
        }else if(kind.equals("perDay"))value=rule.optLong("start")+Math.floor(day*rule.getDouble("perDay"));
        else if(kind.equals("shareOf"))value=Math.round(value(rule.getString("of"),stats,cache,released,units,key,day)*rule.getDouble("share"));
        else if(kind.equals("walk")){
            // Day 0 returns start exactly. Later days scale the linear trend by a factor between 1
            // - swing and 1 + swing, seeded by the key and the day, and never go below floor.
            if(day==0)value=rule.getLong("start");
            else{
                double noise=random(key+":shia:"+day)*2-1;
                value=Math.max(rule.getLong("floor"),Math.round((rule.getLong("start")+day*rule.getDouble("perDay"))*(1+noise*rule.getDouble("swing"))));}
        }else if(kind.equals("curve"))value=Math.floor(rule.getLong("start")+(rule.getLong("ceiling")-rule.getLong("start"))*(1-Math.exp(-day/rule.getDouble("tauDays"))));
        else if(kind.equals("login")){
            // Starts at 1 and adds one for each day from 1 to day whose seeded draw is under
            // loginChance. The same key and day always give the same total, and the loop runs once
            // per elapsed day.
            value=1;for(long i=1;i<=day;i++)if(random(key+":login:"+i)<rule.getDouble("loginChance"))value++;
        }else if(kind.equals("stepUp")){
            // Adds one seeded integer from gain[0] to gain[1] inclusive for each full everyDays
            // period: day 20 with everyDays 7 gives two additions.
            value=rule.optLong("start");JSONArray gain=rule.getJSONArray("gain");long steps=day/rule.getLong("everyDays");
            for(long i=1;i<=steps;i++){long low=gain.getInt(0),high=gain.getInt(1);value+=(double)(low+(long)Math.floor(random(key+":streak:"+i)*(high-low+1)));}
        }else throw new IllegalStateException("Unknown bot tracker rule "+kind);
        // The cast to long truncates the double result; values below 0 become 0 and values above
        // cap become cap.
        long result=Math.max(0,Math.min(rule.optLong("cap",Long.MAX_VALUE),(long)value));
        cache.put(id,result);
        return result;
    }

    /**
     * Returns the ELEMENTS value at the position of the name in the list: "Earth" is at index 2
     * and gives 4. Unknown names give 0, which matches no unit element.
     */
    static int element(String name){
        for(int i=0;i<ELEMENTS.length;i++)if(new String[]{"Neutral","Fire","Earth","Wind","Water","Light","Dark"}[i].equals(name))return ELEMENTS[i];
        return 0;
    }

    /**
     * Keeps the seed's high bits after an unsigned shift of 11 and scales them by 2^-53; for a
     * 64-bit seed this gives a double from 0 up to, but not including, 1.
     */
    static double random(String key){return (OfflineBots.seed(key)>>>11)*0x1.0p-53;}

    /**
     * bondGrowth uses the bond ladder alone, and devProgress adds unlockable emblems. Any other
     * rule starts from the "before" ladder and upgrades to the highest-volume content title that
     * has been completed.
     */
    static long title(JSONObject original,JSONObject profile,JSONObject policy,long day)throws JSONException{
        JSONObject trophy=profile.getJSONObject("title");
        String rule=trophy.getString("rule");
        if(rule.equals("bondGrowth"))return bond(trophy,day,policy);
        if(rule.equals("devProgress")){
            JSONArray progression=trophy.getJSONArray("bond");
            // The level index is day / daysPerLevel, held at the last entry of the ladder.
            long value=progression.getLong((int)Math.min(progression.length()-1,day/trophy.getLong("daysPerLevel")));
            JSONArray ultimate=trophy.getJSONArray("ultimate");
            JSONArray release=original.getJSONObject("forge").getJSONObject("timeline").optJSONArray("weeks");
            int latest=release==null||release.length()==0?0:release.getJSONObject(release.length()-1).getInt("week");
            // Later entries in ultimate override earlier ones. In archive mode entry i unlocks on
            // day 60 * (i + 1), so day 130 unlocks entries 0 and 1; otherwise an entry unlocks
            // when the latest released week reaches its fromWeek.
            for(int i=0;i<ultimate.length();i++)if(OfflineSlotPolicy.archive(original)?day>=(i+1)*60L:latest>=ultimate.getJSONObject(i).getInt("fromWeek"))value=ultimate.getJSONObject(i).getLong("emblemId");
            return value;
        }
        // A missing "before" object makes bond fall back to genericBond with 30 days per level.
        JSONObject before=trophy.optJSONObject("before");
        long value=bond(before,day,policy);
        if(day==0)return value;
        JSONArray release=original.getJSONObject("forge").getJSONObject("timeline").optJSONArray("weeks");
        int latest=release==null||release.length()==0?0:release.getJSONObject(release.length()-1).getInt("week");
        String track=trophy.getString("track");JSONArray titles=policy.getJSONObject("contentTitles").getJSONArray(track);
        Set<Long>finished=new HashSet<>();JSONObject cathedral=original.getJSONObject("forge").optJSONObject("cathedralSchedule");
        if(track.equals("cathedral")&&cathedral!=null){
            // Marks the first elapsed + 1 events in cathedralOrder as finished: initialIndex 2 and
            // 15 elapsed days give elapsed 4, so five events. Without a schedule no cathedral
            // title counts as completed, except in archive mode.
            JSONArray order=policy.getJSONArray("cathedralOrder");long elapsed=cathedral.getInt("initialIndex")+cathedral.getLong("elapsedDays")/7;
            for(int i=0;i<order.length()&&i<=elapsed;i++)finished.add(order.getLong(i));
        }
        int selected=0;
        for(int i=0;i<titles.length();i++){
            JSONObject item=titles.getJSONObject(i);
            boolean completed=track.equals("cathedral")?finished.contains(item.getLong("eventId")):item.getInt("week")<=latest;
            // Archive mode treats every title as completed. Only a strictly higher volume replaces
            // the current choice, so on equal volumes the earlier title wins, and a title needs a
            // volume above 0 to be chosen.
            if((OfflineSlotPolicy.archive(original)||completed)&&item.getInt("volume")>selected){selected=item.getInt("volume");value=item.getLong("emblemId");}
        }
        return value;
    }

    /**
     * With a null trophy this uses genericBond and 30 days per level. Day 75 at 30 days per level
     * gives index 2, held at the last level.
     */
    static long bond(JSONObject trophy,long day,JSONObject policy)throws JSONException{
        JSONArray progression=trophy==null?policy.getJSONArray("genericBond"):trophy.getJSONArray("levels");
        long days=trophy==null?30:trophy.optLong("daysPerLevel",30);
        return progression.getLong((int)Math.min(progression.length()-1,Math.max(0,day/days)));
    }

    /**
     * Builds a new array of numbers; numeric strings are parsed by getLong.
     */
    static JSONArray trackerIds(JSONArray ids)throws JSONException{
        JSONArray result=new JSONArray();
        for(int i=0;i<ids.length();i++)result.put(ids.getLong(i));
        return result;
    }

    /**
     * Seven single-bit element values. Their index order matches the names in element(), player's
     * per-element tracker ids and the order of supportProfile's rows.
     */
    static final int[]ELEMENTS={1,2,4,8,16,32,64};
}
