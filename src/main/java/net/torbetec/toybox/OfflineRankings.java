/*
 * Builds offline ranking boards for events and records ranking clears into a JSON save. The public
 * response path loads the event's meta from the save and uses a downloaded board if there is one,
 * or generates a seeded bot board through board. It then places the player among the bots and
 * returns a replace table, while also rewriting the save's ranking tables for that event. clear
 * scores a finished floor or score-quest battle and updates the meta best and score-threshold
 * rewards. It then calls response in self-only bot mode and merges that reply back into the save.
 * Both paths call selectPresentation right after meta, so rows cached under another scope are
 * purged before any are read.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; all state lives in the save, catalog and state JSON objects passed
 * in, and several methods change them in place.
 */
public final class OfflineRankings {
    /**
     * Derives the scope from the save's holiday selection for the request's eventId, then
     * delegates; clear instead passes the scope it already resolved.
     */
    static JSONObject response(JSONObject save, JSONObject catalog, JSONObject body, boolean bots, long now) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        return response(save,catalog,body,bots,now,scope(save,body.getLong("eventId")));
    }
    /**
     * Handles three request shapes: a page of the full board selected by offset and limit,
     * selfOnly for just the player's row, and bots=true for the rows whose userId equals
     * targetUserId plus their battle details. Besides building the reply, it rewrites the save's
     * rankingGroup rows and, for floor events, its eventFloorRankingStatus rows for this event. It
     * may also rerun, open or freeze the meta.
     */
    private static JSONObject response(JSONObject save,JSONObject catalog,JSONObject body,boolean bots,long now,String scopeName) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        long eventId=body.getLong("eventId");
        // Unknown events fail before any meta is created in the save.
        if(!catalog.getJSONObject("events").has(Long.toString(eventId)))throw new IOException("No recovered ranking catalog for this event");
        JSONObject meta=meta(save,eventId,scopeName);
        // A scope switch for this event purges its cached ranking tables here, before totalScore
        // is read from them below.
        selectPresentation(save,eventId,meta);
        JSONObject tables=save.getJSONObject("tables");
        JSONObject info=tables.getJSONArray("info").getJSONObject(0);
        long userId=info.getLong("userId");
        boolean selfOnly=body.optBoolean("selfOnly");
        // Only a full board request starts a new run on a settled open board.
        if(!selfOnly&&!bots&&!meta.has("holidayYear")&&OfflineSlotPolicy.type(save).equals("open")&&meta.optBoolean("settled")){
            // A rerun wipes the run's clears, receipts, bests and day counters. It bumps
            // rerunIndex, which feeds the board seeds and the threshold receipt ids. Holiday
            // boards never take this branch.
            meta.put("rerunIndex",meta.optInt("rerunIndex")+1).put("closed",false).put("settled",false)
                    .put("clears",0).put("bestScore",0).put("bestFloor",0).put("receipts",new JSONObject());
            for(String key:new String[]{"bestBattleResult","bestFloorBattleResult","bestRankingParty","openedDay","observedDay","elapsedDays"})meta.remove(key);
            // Drops every stored rankingScore row for this event so the old run's score cannot
            // return through the max taken below.
            JSONArray retained=new JSONArray();
            for(int i=0;i<tables.getJSONArray("rankingScore").length();i++){
                JSONObject row=tables.getJSONArray("rankingScore").getJSONObject(i);
                if(row.optLong("eventId")!=eventId)retained.put(row);
            }
            tables.put("rankingScore",retained);
        }
        if(!meta.has("openedDay")){
            // Day ids roll over at 06:00 UTC.
            long openedDay=Math.floorDiv(now-21600,86400);
            // Example: now = 1,000,000 s gives floorDiv(978,400, 86,400) = 11, stored as opened
            // and observed day with no days elapsed.
            meta.put("openedDay",openedDay).put("observedDay",openedDay).put("elapsedDays",0);
        }
        // Runs before scoring so a holiday board whose endDay has passed is closed first, and
        // board() below returns its frozen rows.
        freezeHoliday(save,catalog,eventId,meta);
        // The player's score is the larger of the meta best and any stored rankingScore row for
        // this user and event.
        long totalScore=meta.getLong("bestScore");
        JSONArray scores=tables.getJSONArray("rankingScore");
        for(int i=0;i<scores.length();i++){
            JSONObject row=scores.getJSONObject(i);
            if(row.optLong("userId")==userId&&row.optLong("eventId")==eventId)totalScore=Math.max(totalScore,row.optLong("totalScore"));
        }
        // A downloaded board is used when available; otherwise the local roster is generated.
        JSONObject cached=OfflineRankingCache.selected(save,eventId,now);
        // Logs which board source was chosen and how many downloaded rows it holds.
        OfflineBetaLogStore.event("rankingBoard",new JSONObject().put("eventId",eventId).put("slot",OfflineSocial.slot(save)).put("mode",OfflineSocial.mode(save)).put("authenticated",OfflineRankingCache.authenticated()).put("identityReady",OfflineRankingCache.self()>0).put("testEvents",OfflineEventsRuntime.test()).put("source",cached==null?"localFallback":"downloaded").put("rows",cached==null?0:cached.getJSONArray("scores").length()));
        JSONObject social=save.getJSONObject("forge").optJSONObject("social");
        JSONObject bests=social==null?null:social.optJSONObject("bests");
        // Without a download, the cache is asked for the run active at now; an empty run id leaves
        // the local score in place at the next step.
        String activeRun=cached==null?OfflineRankingCache.activeRun(eventId,now):cached.getString("run");
        // Bests are keyed by event, slot, mode and run, so a best recorded for another run is not
        // picked up.
        JSONObject active=bests==null?null:bests.optJSONObject(OfflineSocial.key(eventId,OfflineSocial.slot(save),OfflineSocial.mode(save),activeRun));
        // A recorded best for the active run replaces the local score; an active run without one starts from zero.
        if(active!=null)totalScore=active.getLong("score");else if(!activeRun.isEmpty())totalScore=0;
        // Generated boards come back sorted by score, highest first, which the rank arithmetic
        // below relies on.
        ArrayList<JSONObject> board=cached==null?board(save,catalog,eventId,meta):OfflineRankingCache.rows(cached);
        int self=1;
        // Example: bot scores 500, 300, 300, 100 with totalScore 300 give self = 2, since only
        // strictly higher bots push the player down; ties place the player first.
        for(JSONObject bot:board)if(bot.getLong("score")>totalScore)self++;
        JSONArray output=new JSONArray();
        // A negative offset becomes 0 and limit is clamped to 1..300 with 30 as default; offset 0
        // and limit 30 select ranks 1 to 30.
        int offset=Math.max(0,body.optInt("offset"));
        int limit=Math.max(1,Math.min(300,body.optInt("limit",30)));
        long requestedBot=body.optLong("targetUserId");
        JSONObject unsettledParty=meta.optJSONObject("bestRankingParty");
        // An online best rebuilds the party from its recorded leader, title and team; otherwise
        // the meta's bestRankingParty from the last counted new best is used.
        JSONObject activeParty=active==null?unsettledParty:OfflineRankingTeams.nativeParty(userId,info.optString("name","Player"),active.optLong("leaderUnitId"),active.optLong("titleId"),active.optJSONArray("team"));
        // Copied by reparsing so edits to the row never reach the meta; with no party at all, an
        // empty one carries the player's name and emblem.
        JSONObject selfParty=activeParty!=null?new JSONObject(activeParty.toString()):OfflineRankingTeams.empty(userId,info.optString("name","Player"),0L,info.optLong("emblemId"));
        JSONObject selfRow=scoreRow(userId,eventId,totalScore,self,meta.getInt("bestFloor"),selfParty);
        // Breakdown fields of the meta best are copied first, then replaced by the proof of an
        // online best when one exists.
        for(String name:new String[]{"questId","questLevel","enemyDamagePoint","playerDamagePoint","clearBonusPoint","bonusMission"})if(meta.has(name))selfRow.put(name,meta.get(name));
        if(active!=null&&active.optJSONObject("proof")!=null){JSONObject proof=active.getJSONObject("proof");selfRow.put("questId",proof.optLong("questId")).put("questLevel",proof.optInt("level",1));if(proof.has("enemyDamage"))selfRow.put("enemyDamagePoint",proof.getLong("enemyDamage"));if(proof.has("playerDamage"))selfRow.put("playerDamagePoint",proof.getLong("playerDamage"));}
        // In bots mode the self row is emitted only when the player's own id is targeted; in page
        // mode only when its rank falls inside the window.
        if(selfOnly||(bots&&requestedBot==userId)||(!bots&&self>offset&&self<=offset+limit))output.put(selfRow);
        // Bot ranks skip over the player's own rank.
        if(!selfOnly)for(int i=0;i<board.size();i++){JSONObject bot=board.get(i);int rank=i+1>=self?i+2:i+1;
            // Example: with self = 2, board index 0 keeps rank 1 and index 1 becomes rank 3. In
            // bots mode every non-targeted bot is skipped.
            if(bots&&requestedBot!=bot.getLong("userId"))continue;
            if(!bots&&rank<=offset)continue;if(!bots&&rank>offset+limit)continue;
            // Floor bots get a floor from their score, rounded up per 100,000 and capped at
            // maxFloor: 299,970 gives (299,970 + 99,999) / 100,000 = 3. Score-quest events use
            // floor 0.
            int resultFloor=catalog.getJSONObject("events").getJSONObject(Long.toString(eventId)).getInt("maxFloor")==0?0:(int)Math.min(catalog.getJSONObject("events").getJSONObject(Long.toString(eventId)).getInt("maxFloor"),(bot.getLong("score")+99999)/100000);
            JSONObject remoteParty=bot.optJSONObject("publicScore");
            // Downloaded rows carry a publicScore party; local bots get a generated party from the
            // save and catalog.
            JSONObject row=scoreRow(bot.getLong("userId"),eventId,bot.getLong("score"),rank,resultFloor,remoteParty==null?OfflineBots.party(save,bot,catalog,now):OfflineRankingCache.party(remoteParty));
            // A downloaded row's own quest replaces the zero default so the fallback below leaves
            // it alone.
            if(remoteParty!=null&&remoteParty.optLong("questId")>0)row.put("questId",remoteParty.getLong("questId")).put("questLevel",remoteParty.optInt("questLevel",1));
            output.put(row);
        }
        // A bots request whose targetUserId matches neither the player nor any listed bot fails.
        if(bots&&output.length()==0)throw new IOException("Unknown ranking bot");
        // Every returned party is remembered in the save, the player's own included when targeted.
        if(bots)for(int i=0;i<output.length();i++)OfflineBots.rememberProfile(save,output.getJSONObject(i).getJSONObject("rankingParty"));
        JSONObject event=catalog.getJSONObject("events").getJSONObject(Long.toString(eventId));
        // Rows still without a quest below take the last entry of this list whose floor equals
        // theirs, or else its first entry.
        JSONArray quests=event.getJSONArray(event.getInt("maxFloor")>0?"floors":"scoreQuests");
        // Rows without a quest get the quest of their floor, or else the first one.
        for(int i=0;i<output.length();i++){JSONObject row=output.getJSONObject(i);if(row.optLong("questId")==0&&quests.length()>0){JSONObject first=quests.getJSONObject(0);for(int item=0;item<quests.length();item++)if(quests.getJSONObject(item).optInt("floor",-1)==row.getInt("floor"))first=quests.getJSONObject(item);row.put("questId",first.getLong("questId")).put("questLevel",first.getInt("level"));}}
        // Computed after the rerun and freeze steps so it reflects the current run's window.
        int clearedFloor=recoveredClearedFloor(save,event,meta);
        JSONObject table=new JSONObject().put("rankingScore",output);
        // memberCount counts every board row plus the player; currentRank is the self rank found
        // above.
        JSONObject group=new JSONObject().put("userId",userId).put("eventId",eventId).put("groupId",1).put("memberCount",board.size()+1).put("currentRank",self);
        // A downloaded board may report more members than it lists.
        if(cached!=null)group.put("memberCount",Math.max(group.getInt("memberCount"),cached.optInt("total")));
        table.put("rankingGroup",new JSONArray().put(group));
        table.put("eventFloorRankingStatus",new JSONArray().put(new JSONObject().put("userId",userId).put("eventId",eventId).put("clearedFloor",clearedFloor).put("isInitialized",true)));
        // Replaces this event's rankingGroup rows in the save and keeps other events' rows in
        // their order.
        JSONArray oldGroups=tables.getJSONArray("rankingGroup"),newGroups=new JSONArray();
        for(int i=0;i<oldGroups.length();i++)if(oldGroups.getJSONObject(i).optLong("eventId")!=eventId)newGroups.put(oldGroups.getJSONObject(i));
        // The save keeps its own copy of the group, apart from the response.
        newGroups.put(OfflineState.copyObject(table.getJSONArray("rankingGroup").getJSONObject(0)));
        tables.put("rankingGroup",newGroups);
        // For floor events the stored status is merged so clearedFloor only rises. The reply then
        // gets a copy of the whole status table, including rows of other events.
        if(event.getInt("maxFloor")>0){JSONArray oldStatus=save.getJSONObject("tables").getJSONArray("eventFloorRankingStatus"),newStatus=new JSONArray();JSONObject status=new JSONObject();for(int i=0;i<oldStatus.length();i++){JSONObject row=oldStatus.getJSONObject(i);if(row.optLong("eventId")==eventId&&row.optLong("userId")==userId)status=new JSONObject(row.toString());else newStatus.put(row);}
            status.put("userId",userId).put("eventId",eventId).put("isInitialized",true).put("clearedFloor",Math.max(status.optInt("clearedFloor"),clearedFloor));
            newStatus.put(status);save.getJSONObject("tables").put("eventFloorRankingStatus",newStatus);table.put("eventFloorRankingStatus",new JSONArray(newStatus.toString()));}
        // Floor details: the player's row uses the stored best floor result when no online best is
        // active, and every other row gets a placeholder built from its party. Foreign details are
        // also cached in the save.
        if(bots&&event.getInt("maxFloor")>0){JSONArray details=new JSONArray();
            for(int i=0;i<output.length();i++){JSONObject row=output.getJSONObject(i);JSONObject detail=row.getLong("userId")==userId&&active==null&&meta.optJSONObject("bestFloorBattleResult")!=null?new JSONObject(meta.getJSONObject("bestFloorBattleResult").toString()):floorDetail(row);details.put(detail);cacheBotResult(tables,"eventFloorRankingBattleResult",detail,userId);}
            table.put("eventFloorRankingBattleResult",details);}
        // Score-quest details: bestBattleResult returns null when no stored result matches the
        // meta best, and the placeholder is used then too.
        if(bots&&event.getInt("maxFloor")==0){JSONArray details=new JSONArray();
            for(int i=0;i<output.length();i++){JSONObject row=output.getJSONObject(i);JSONObject detail=row.getLong("userId")==userId&&active==null?bestBattleResult(save,meta,eventId,row.getLong("totalScore")):questDetail(row);if(detail==null)detail=questDetail(row);details.put(detail);cacheBotResult(tables,"eventQuestRankingBattleResult",detail,userId);}
            table.put("eventQuestRankingBattleResult",details);}
        // The reply wraps the tables under table.replace with code 0.
        return new JSONObject().put("code",0).put("table",new JSONObject().put("replace",table));
    }
    /**
     * Returns the highest floor cleared in the current run by combining the meta bestFloor with
     * questProgress rows.
     */
    static int recoveredClearedFloor(JSONObject save, JSONObject event, JSONObject meta) throws JSONException {
        // Unbound slots report every floor as cleared.
        if(OfflineSlotPolicy.unbound(save))return Math.max(0,event.optInt("maxFloor"));
        int cleared=meta.optInt("bestFloor");
        // Score-quest events, or a run without counted receipts, report the stored bestFloor
        // unchanged.
        if(event.optInt("maxFloor")==0||meta.optJSONObject("receipts")==null||meta.getJSONObject("receipts").length()==0)return cleared;
        // Day ids are turned back into seconds at the 06:00 rollover. Holiday runs use [startDay,
        // endDay), and normal runs start at openedDay with no upper bound.
        long start=(meta.has("holidayYear")?meta.getLong("startDay"):meta.optLong("openedDay",106751991167300L))*86400+21600,end=meta.has("holidayYear")?meta.getLong("endDay")*86400+21600:Long.MAX_VALUE;
        // Each floor's questLevelId is looked up in questProgress; a floor without one is skipped.
        JSONArray floors=event.getJSONArray("floors"),progress=save.getJSONObject("tables").getJSONArray("questProgress");
        // Only floors cleared inside this run's window count.
        for(int i=0;i<floors.length();i++){JSONObject floor=floors.getJSONObject(i);long quest=floor.optLong("questLevelId");if(quest!=0){JSONObject row=OfflineEconomy.find(progress,"questLevelId",quest);if(row!=null&&row.optInt("clearCount")>0&&row.optLong("lastPlayedAt")>=start&&row.optLong("lastPlayedAt")<end)cleared=Math.max(cleared,floor.getInt("floor"));}}
        return cleared;
    }
    /**
     * Records one finished ranking battle identified by receiptId, matching the request's questId
     * and level against both scoreQuests and floors. It does nothing when the state has no catalog
     * entry for the event. A receiptId already counted for this meta returns early, so a replay of
     * a counted clear changes nothing.
     */
    static void clear(JSONObject save, JSONObject request, JSONObject state, String receiptId) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
        JSONObject catalog=state.optJSONObject("rankingContent");if(catalog==null||!catalog.getJSONObject("events").has(Long.toString(request.optLong("eventId"))))return;
        long eventId=request.optLong("eventId");
        // A rankingScope in the request takes precedence over the save's current selection.
        String scope=request.optString("rankingScope",scope(save,eventId));
        // Only a board that is still open counts the clear.
        JSONObject meta=meta(save,eventId,scope);
        // A closed board never counts; a holiday clear counts only while holidayDay is before
        // endDay.
        boolean countable=!meta.optBoolean("closed")&&(!meta.has("holidayYear")||(save.getJSONObject("forge").optLong("holidayDay")<meta.getLong("endDay")));
        // Only countable clears store their receipt, so an uncounted receiptId is not remembered
        // and a retry is scored again.
        selectPresentation(save,eventId,meta);if(meta.getJSONObject("receipts").has(receiptId))return;
        if(countable){
            // Records the online run the counted clear belongs to.
            meta.put("onlineRun",OfflineRankingCache.activeRun(eventId,System.currentTimeMillis()/1000));
            meta.put("clears",meta.getLong("clears")+1);meta.getJSONObject("receipts").put(receiptId,true);
        }
        JSONObject event=catalog.getJSONObject("events").getJSONObject(Long.toString(eventId));
        JSONArray floors=event.getJSONArray("floors");
        JSONObject questCandidate=null;
        JSONArray candidates=event.optJSONArray("scoreQuests");
        if(candidates!=null)
            for(int i=0;i<candidates.length();i++){JSONObject quest=candidates.getJSONObject(i);if(quest.getLong("questId")==request.getLong("questId")&&quest.getInt("level")==request.getInt("level")){JSONArray encounters=save.getJSONObject("tables").getJSONArray("stageStatus");JSONArray rewarded=new JSONArray();long enemy=0,player=0;
                // Damage totals sum every rewarded encounter of the three status kinds across all
                // stages, with negatives treated as 0. Math.addExact throws ArithmeticException if
                // a total overflows.
                for(int stage=0;stage<encounters.length();stage++)for(String kind:new String[]{"bossEncountStatus","encountStatus","areaEnemyEncountStatus"}){JSONArray list=encounters.getJSONObject(stage).optJSONArray(kind);if(list==null)continue;for(int item=0;item<list.length();item++){JSONObject status=list.getJSONObject(item);if(status.optBoolean("isRewarded")){enemy=Math.addExact(enemy,Math.max(0,status.optLong("enemyDamagePoint")));player=Math.addExact(player,Math.max(0,status.optLong("playerDamagePoint")));rewarded.put(status);}}}
                // Each score quest has three bonus conditions.
                JSONArray bonuses=new JSONArray();int count=0;for(int condition=0;condition<3;condition++){boolean cleared=bonus(save,rewarded,state.getJSONObject("bonusConditions").optJSONObject(Long.toString(quest.getJSONArray("bonusIds").getLong(condition))),request);bonuses.put(cleared?1:0);if(cleared)count++;}
                // A bonus id with no entry in bonusConditions counts as not cleared, since bonus()
                // returns false for null. An incomplete run keeps its damage score but loses the
                // clear bonus, which is changed on a copy so the catalog entry stays intact.
                if(request.optBoolean("rankingIncomplete"))quest=new JSONObject(quest.toString()).put("clearBonus",0);
                // The candidate holds this battle's breakdown and later overrides the self row on
                // the quest result, even when the clear was not countable or not a new best.
                long score=calculate(quest,enemy,player,count);questCandidate=new JSONObject().put("totalScore",score).put("enemyDamagePoint",enemy).put("playerDamagePoint",player).put("clearBonusPoint",quest.getLong("clearBonus")).put("bonusMission",bonuses).put("questId",request.getLong("questId")).put("questLevel",request.getInt("level"));
                // Every matched battle goes to the social store, countable or not, with its
                // partial flag and bonus count.
                OfflineSocial.record(save,eventId,score,new JSONObject().put("questId",request.getLong("questId")).put("level",request.getInt("level")).put("partial",request.optBoolean("rankingIncomplete")).put("enemyDamage",enemy).put("playerDamage",player).put("bonuses",count),System.currentTimeMillis()/1000,OfflineEventsRuntime.snapshot(),OfflineEventsRuntime.test(),request.optJSONObject("scoringParty"));
                // A new best replaces the breakdown and drops the cached best result and party
                // before deriving them again. bestBattleResult stores into meta only when a saved
                // result matches the new damage totals.
                if(countable&&score>meta.getLong("bestScore")){meta.put("bestScore",score).put("enemyDamagePoint",enemy).put("playerDamagePoint",player).put("bonusMission",bonuses).put("clearBonusPoint",quest.getLong("clearBonus")).put("questId",request.getLong("questId")).put("questLevel",request.getInt("level"));meta.remove("bestBattleResult");meta.remove("bestRankingParty");bestBattleResult(save,meta,eventId,score);meta.put("bestRankingParty",request.has("scoringParty")?new JSONObject(request.getJSONObject("scoringParty").toString()):scoringParty(save,eventId));}
              }
          }
        JSONObject floorRow=null;
        for(int i=0;i<floors.length();i++){
            JSONObject floor=floors.getJSONObject(i);
            if(floor.getLong("questId")==request.getLong("questId")&&floor.getInt("level")==request.getInt("level")){
                JSONObject status=save.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
                // Elapsed seconds are clamped to 0..99999, so the time penalty stays below one
                // floor's 100,000 points.
                long seconds=Math.max(0,Math.min(99999,System.currentTimeMillis()/1000-status.getLong("startTime")));
                // Floor rewards are granted only for a completed floor, and before the countable
                // check, so the grant runs even when the clear does not count.
                boolean death=request.optBoolean("rankingIncomplete");if(!death)OfflineFloorRewards.grant(save,state,eventId,floor,save.getJSONObject("tables").getJSONArray("questResult").getJSONObject(0));
                // Examples: floor 5 cleared in 120 s scores 500,000 − 120 = 499,880; dying on
                // floor 5 with damage ratio 4,200 scores 400,000 + 4,200 = 404,200.
                long floorScore=death?(floor.getLong("floor")-1)*100000+request.optLong("rankingDamageRatio"):floor.getLong("floor")*100000-seconds;
                OfflineSocial.record(save,eventId,floorScore,new JSONObject().put("questId",request.getLong("questId")).put("level",request.getInt("level")).put("partial",death).put("seconds",seconds).put("damageRatio",request.optLong("rankingDamageRatio")),System.currentTimeMillis()/1000,OfflineEventsRuntime.snapshot(),OfflineEventsRuntime.test(),request.optJSONObject("scoringParty"));
                // The player's stored battle result for this floor, with the new score, becomes
                // the detail row for this clear.
                JSONObject userTables=save.getJSONObject("tables");long user=userTables.getJSONArray("info").getJSONObject(0).getLong("userId");JSONArray floorBattles=userTables.getJSONArray("eventFloorRankingBattleResult");for(int j=0;j<floorBattles.length();j++){JSONObject row=floorBattles.getJSONObject(j);if(row.optLong("userId")==user&&row.optLong("eventId")==eventId&&row.optInt("floor")==floor.getInt("floor"))floorRow=new JSONObject(row.toString()).put("score",floorScore);}
                // bestFloor credits the floor only when it was completed, and the floor below on a
                // death. Floor and quest scores share the bestScore field.
                if(countable&&floorScore>meta.getLong("bestScore")){meta.put("bestScore",floorScore).put("bestFloor",Math.max(meta.optInt("bestFloor"),floor.getInt("floor")-(death?1:0))).put("questId",request.getLong("questId")).put("questLevel",request.getInt("level"));meta.remove("bestFloorBattleResult");meta.remove("bestRankingParty");if(floorRow!=null)meta.put("bestFloorBattleResult",new JSONObject(floorRow.toString()));meta.put("bestRankingParty",request.has("scoringParty")?new JSONObject(request.getJSONObject("scoringParty").toString()):scoringParty(save,eventId));} }
          }
        // Each score threshold reward is granted once per run.
        if(countable&&!OfflineSlotPolicy.unbound(save))for(int i=0;i<event.getJSONArray("thresholds").length();i++){
            // Thresholds are checked in catalog order, and each one is judged only by the current
            // bestScore.
            JSONObject threshold=event.getJSONArray("thresholds").getJSONObject(i);
            long group=threshold.getLong("group");
            // The receipt is per event and threshold score. On a rerun of an open slot a rerun
            // suffix makes it new, so thresholds can be earned again each rerun.
            String receipt="ranking:score:"+eventId+":"+threshold.getLong("score");
            if(OfflineSlotPolicy.type(save).equals("open")&&meta.optInt("rerunIndex")>0)receipt+=":rerun:"+meta.getInt("rerunIndex");
            // bestScore here already includes this battle when it was a new best.
            if(meta.getLong("bestScore")<threshold.getLong("score")||OfflineRewards.has(save,receipt))continue;
            JSONArray ids=state.getJSONObject("groups").getJSONArray(Long.toString(group));
            OfflineRewards.grant(save,receipt,"rankingScore",eventId,ids,state);
            // The granted group id is also listed on the current quest result.
            save.getJSONObject("tables").getJSONArray("questResult").getJSONObject(0).getJSONArray("rankingHighScoreRewardGroupIds").put(group);
        }
        JSONObject tables=save.getJSONObject("tables");
        long userId=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        // For score events the last stored quest battle result of the player for this event
        // becomes the detail row instead.
        if(event.getInt("maxFloor")==0){JSONArray localQuestBattles=tables.getJSONArray("eventQuestRankingBattleResult");for(int i=0;i<localQuestBattles.length();i++){JSONObject row=localQuestBattles.getJSONObject(i);if(row.optLong("userId")==userId&&row.optLong("eventId")==eventId)floorRow=new JSONObject(row.toString());}}
        // With no detail row the party stays null, and the self row keeps the party response
        // builds.
        JSONObject party=null;if(floorRow!=null)party=resultParty(save,floorRow);
        // Rebuilds the player's row through response in bots mode with selfOnly, so only the self
        // row and its detail are produced and the rerun branch is skipped; passing scope keeps the
        // run chosen above.
        JSONObject commit=response(save,catalog,new JSONObject().put("eventId",eventId).put("selfOnly",true).put("targetUserId",userId),true,System.currentTimeMillis()/1000,scope).getJSONObject("table").getJSONObject("replace");
        // A copy, so the overrides below leave the commit's rankingScore row as built.
        JSONObject current=new JSONObject(commit.getJSONArray("rankingScore").getJSONObject(0).toString());
        // The score-quest breakdown of this battle overrides the self row.
        if(questCandidate!=null)for(java.util.Iterator<String>keys=questCandidate.keys();keys.hasNext();){String key=keys.next();current.put(key,questCandidate.get(key));}
        if(party!=null)current.put("rankingParty",party);
        // The final self row is exposed on the quest result as rankingCurrentScore.
        tables.getJSONArray("questResult").getJSONObject(0).put("rankingCurrentScore",current);
        // The detail row from this battle replaces the generated one.
        if(floorRow!=null)commit.put(event.getInt("maxFloor")>0?"eventFloorRankingBattleResult":"eventQuestRankingBattleResult",new JSONArray().put(floorRow));
        for(Iterator<String> tableNames=commit.keys();tableNames.hasNext();){
            String table=tableNames.next();
            // For floor events, response already wrote the merged status into the save. Its copy
            // holds every event's rows, so merging it again would duplicate rows of other events.
            if(table.equals("eventFloorRankingStatus")&&event.getInt("maxFloor")>0)continue;
            // Each table named in the commit must already exist in the save; its rows for this
            // event are replaced by the commit's.
            JSONArray retained=new JSONArray(),incoming=tables.getJSONArray(table);
            for(int j=0;j<incoming.length();j++)if(incoming.getJSONObject(j).optLong("eventId")!=eventId)retained.put(incoming.getJSONObject(j));
            JSONArray additions=commit.getJSONArray(table);
            for(int j=0;j<additions.length();j++)retained.put(additions.getJSONObject(j));
            tables.put(table,retained);
        }
    }
    /**
     * Without a request context, the hp check reads the save's own party, and the encounter count
     * must equal battleCount exactly.
     */
    static boolean bonus(JSONObject save, JSONArray encounters, JSONObject condition) throws JSONException { return bonus(save,encounters,condition,null); }
    /**
     * Returns whether one bonus condition holds for the rewarded encounters. Types 0, 12 and 21
     * are decided before the encounter-count check. Types 4, 104 and 14 need every encounter
     * counted and each one carrying the matching key, and any other type returns false.
     */
    static boolean bonus(JSONObject save, JSONArray encounters, JSONObject condition,JSONObject context) throws JSONException {
        if (condition == null || encounters.length() == 0)return false;JSONObject tables=save.getJSONObject("tables");JSONObject status=tables.getJSONArray("questStatus").getJSONObject(0);
        int type=condition.getInt("type"),target=condition.getInt("target"); String key="";
        // Type 0 checks party hp against target; a scoringParty in the context replaces the save's
        // pc table with its own. Up to 7 participants are logged with their hp and native maximum.
        if(type==0){JSONObject scoring=context==null?null:context.optJSONObject("scoringParty");JSONObject source=scoring==null?save:new JSONObject().put("offlineQuestParticipants",save.optJSONArray("offlineQuestParticipants")).put("tables",new JSONObject().put("pc",scoring.getJSONArray("pc")));JSONObject nativeMaximums=context==null?null:context.optJSONObject("nativeMaxHp");boolean cleared=OfflineQuestRewards.partyHpAtLeast(source,nativeMaximums,target);JSONArray audit=new JSONArray();JSONArray participants=source.optJSONArray("offlineQuestParticipants");for(int j=0;participants!=null&&j<Math.min(7,participants.length());j++){long id=participants.getLong(j);JSONObject pc=OfflineEconomy.find(source.getJSONObject("tables").getJSONArray("pc"),"pcId",id);audit.put(new JSONObject().put("pcId",id).put("hp",pc==null?JSONObject.NULL:pc.opt("hp")).put("maximum",nativeMaximums==null?JSONObject.NULL:nativeMaximums.opt(Long.toString(id))));}
            OfflineBetaLogStore.event("rankingHpObjective",new JSONObject().put("eventId",context==null?0:context.optLong("eventId")).put("target",target).put("passed",cleared).put("characters",audit));return cleared;}
        // Type 12 needs a run with no continues; type 21 a quest with no supporter user.
        if (type == 12)return status.optInt("continueCount") == 0;
        if (type == 21)return tables.getJSONArray("questSetting").getJSONObject(0).optLong("supporterUserId") == 0;
        // The rewarded count must equal battleCount, or the context must confirm fixed encounters
        // complete. A missing battleCount reads as -1, and since empty lists returned earlier, it
        // never matches.
        if (encounters.length() != status.optInt("battleCount",-1)&&(context==null||!OfflineQuestRewards.fixedEncountersComplete(context,save.getJSONObject("tables").getJSONArray("stageStatus"),encounters.length())))return false;
        if (type == 4)key = "deathCount";
        else if (type == 104)key = "healCount";
        else if (type == 14)key = "incarnateCount";
        if (key.isEmpty())return false;
        // A single encounter missing the key fails the whole condition.
        long total=0;for(int i=0;i<encounters.length();i++){JSONObject enc=encounters.getJSONObject(i);if(!enc.has(key))return false;total+=enc.getLong(key);}
        // Type 14 needs the summed incarnateCount to reach target; types 4 and 104 need zero
        // deaths or heals in total.
        return type==14?total>=target:total==0;
    }
    /**
     * A countdown quest finishes once a won, rewarded battle lasts at least the turns configured
     * for its event, quest and level. With no rule, turns is 0 and the check never passes.
     */
    static boolean countdownFinished(JSONObject request, JSONObject state, JSONObject battle) throws JSONException {
        JSONObject catalog=state==null?null:state.optJSONObject("rankingContent");JSONObject rules=catalog==null?null:catalog.optJSONObject("countdownClearRules");if(rules==null)return false;
        int turns=rules.optInt(request.optLong("eventId")+":"+request.getLong("questId")+":"+request.getInt("level"));
        // A 150% forge enemy needs half again as many turns, rounded up.
        if(turns>0&&request.optInt("forgeEnemyPercent")==150){long base=turns;turns=(int)Math.min(2147483647L,base+(1L+base)/2L);}
        // Example: with a 150% enemy, base 5 becomes 5 + (1 + 5) / 2 = 8; the long math and cap
        // keep the result within int range.
        return turns>0&&battle.optInt("turnCount")>=turns&&battle.optInt("battleWinRank")>0&&battle.optBoolean("isRewarded");
    }
    /**
     * Returns true only for a won, rewarded battle on one of the event's floors or score quests.
     * deathCount must also reach the participant count, and every listed participant must be a
     * distinct positive id found in the pc table with hp exactly 0.
     */
    static boolean defeatedParty(JSONObject save, JSONObject request, JSONObject state, JSONObject battle) throws JSONException {
        JSONObject catalog=state==null?null:state.optJSONObject("rankingContent");JSONObject events=catalog==null?null:catalog.optJSONObject("events");JSONObject event=events==null?null:events.optJSONObject(Long.toString(request.optLong("eventId")));
        if(event==null||!battle.optBoolean("isRewarded")||battle.optInt("battleWinRank")<=0)return false;
        boolean ranked=false;
        for(String name:new String[]{"floors","scoreQuests"}){JSONArray quests=event.optJSONArray(name);if(quests==null)continue;for(int i=0;i<quests.length();i++){JSONObject quest=quests.getJSONObject(i);if(quest.optLong("questId")==request.optLong("questId")&&quest.optInt("level")==request.optInt("level"))ranked=true;}}
        JSONArray participants=save.optJSONArray("offlineQuestParticipants");
        // deathCount must be at least the number of participants listed.
        if(!ranked||participants==null||participants.length()==0||battle.optInt("deathCount")<participants.length())return false;
        // Every distinct participant must be present with zero hp.
        HashSet<Long> seen=new HashSet<>();
        for(int i=0;i<participants.length();i++){long pcId=participants.getLong(i);JSONObject pc=OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("pc"),"pcId",pcId);if(pcId<=0||!seen.add(pcId)||pc==null||!pc.has("hp")||pc.getLong("hp")!=0)return false;}
        return true;
    }
    /**
     * Here save is the tables object itself, since info and the ranking arrays are read from it
     * directly. It deletes matching rows from save and returns a copy of response with the evicted
     * arrays removed; invalid identities throw IOException.
     */
    static JSONObject removeBattleResultCache(JSONObject save, JSONObject response) throws IOException, JSONException {
        JSONObject table=new JSONObject(response.toString());JSONArray scores=table.optJSONArray("rankingScore");
        // Foreign rows matching an evicted score key are dropped; the player's own rows stay.
        if(scores!=null){long self=save.getJSONArray("info").getJSONObject(0).getLong("userId");HashSet<String>keys=new HashSet<>();for(int i=0;i<scores.length();i++)keys.add(scoreCacheKey(scores.getJSONObject(i),self));JSONArray old=save.getJSONArray("rankingScore"),retained=new JSONArray();for(int i=0;i<old.length();i++){JSONObject row=old.getJSONObject(i);long userId=row.getLong("userId");if(userId!=0&&userId!=self&&keys.contains(scoreCacheKey(row,self)))continue;retained.put(row);}save.put("rankingScore",retained);table.remove("rankingScore");}
        // Battle results are evicted by user and event only. Unlike scores, this also removes the
        // player's own rows, and userId 0 is mapped to the player.
        for(String name:new String[]{"eventQuestRankingBattleResult","eventFloorRankingBattleResult"}){JSONArray cleared=table.optJSONArray(name);if(cleared==null)continue;JSONArray old=save.getJSONArray(name),retained=new JSONArray();
            long self=save.getJSONArray("info").getJSONObject(0).getLong("userId");HashSet<String>keys=new HashSet<>();for(int i=0;i<cleared.length();i++){JSONObject row=cleared.getJSONObject(i);long eventId=row.getLong("eventId"),userId=row.getLong("userId");if(eventId<=0||userId<0)throw new IOException("Ranking cache eviction identity mismatch");keys.add((userId==0?self:userId)+":"+eventId);}for(int i=0;i<old.length();i++){JSONObject row=old.getJSONObject(i);long userId=row.getLong("userId");if(userId==0)userId=self;if(!keys.contains(userId+":"+row.getLong("eventId")))retained.put(row);}save.put(name,retained);table.remove(name);}
        return table;
    }
    /**
     * Returns a copy of the player's quest battle result that reproduces the meta best, caching it
     * in meta as bestBattleResult with the score attached. The cached copy is reused while its
     * score equals score.
     */
    static JSONObject bestBattleResult(JSONObject save, JSONObject meta, long eventId, long score) throws JSONException {
        JSONObject cached=meta.optJSONObject("bestBattleResult");if(cached!=null&&cached.optLong("score")==score)return new JSONObject(cached.toString());
        long user=save.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId");JSONArray resources=save.getJSONObject("tables").getJSONArray("eventQuestRankingBattleResult");
        // A result's damage totals are summed over its slots, dealt and received separately.
        for(int i=0;i<resources.length();i++){JSONObject resource=resources.getJSONObject(i);if(resource.optLong("userId")!=user||resource.optLong("eventId")!=eventId)continue;JSONArray slots=resource.getJSONArray("slots");long damage=0,received=0;for(int j=0;j<slots.length();j++){damage+=slots.getJSONObject(j).optLong("dealtDamagePoint");received+=slots.getJSONObject(j).optLong("receivedDamagePoint");}
            // Only a result with positive damage matching the recorded best is used.
            if(damage>0&&damage==meta.optLong("enemyDamagePoint",-1)&&received==meta.optLong("playerDamagePoint",-1)){JSONObject result=new JSONObject(resource.toString()).put("score",score);meta.put("bestBattleResult",result);return new JSONObject(result.toString());}}
        // Returns null when no stored result matches; callers then fall back to a placeholder.
        return null;
    }
    /**
     * Score-quest rows drop the floor fields of the placeholder.
     */
    static JSONObject questDetail(JSONObject score) throws JSONException { JSONObject detail=floorDetail(score);detail.remove("floor");detail.remove("dealtDamageHpRatio");return detail; }
    /**
     * Example: 50,000 enemy damage × ratio 20 − 10,000 player damage × ratio 10 + clearBonus 300 ×
     * 10,000 gives 3,900,000. That is 390 plus 3,900,000 × (bonusRatio 1,000 × 2 bonuses) /
     * 100,000,000 = 78, so 468. Exact math throws on overflow, and a negative total clamps to 0.
     */
    static long calculate(JSONObject quest, long enemy, long player, int bonusCount) throws JSONException { long score=Math.addExact(Math.subtractExact(Math.multiplyExact(enemy,quest.getLong("enemyRatio")),Math.multiplyExact(player,quest.getLong("playerRatio"))),Math.multiplyExact(quest.getLong("clearBonus"),10000L));return Math.max(0,score/10000+Math.multiplyExact(score,Math.multiplyExact(quest.getLong("bonusRatio"),(long)bonusCount))/100000000); }
    /**
     * Uses the save's current scope for the event.
     */
    static JSONObject meta(JSONObject save, long eventId) throws IOException, JSONException { return meta(save,eventId,scope(save,eventId)); }
    /**
     * Returns the live meta object for an event and scope, creating it and its container under
     * forge on first use; callers change it in place.
     */
    static JSONObject meta(JSONObject save, long eventId, String scope) throws IOException, JSONException {
        JSONObject forge=save.getJSONObject("forge");boolean holiday=!scope.equals("normal");
        JSONObject bots=forge.optJSONObject(holiday?"holidayRankingRuns":"rankingBots");
        if(bots==null){bots=new JSONObject();forge.put(holiday?"holidayRankingRuns":"rankingBots",bots);}
        // Holiday runs are keyed by event id and scope.
        String key=Long.toString(eventId)+(holiday?":"+scope:"");JSONObject meta=bots.optJSONObject(key);
        // A holiday meta is accepted only for one fixed event id and a scope of the form
        // halloween-YYYY. Its day window comes from OfflineHolidays for that year.
        if(meta==null){meta=new JSONObject().put("clears",0).put("receipts",new JSONObject()).put("bestScore",0).put("bestFloor",0);if(holiday){if(eventId!=601101000149L||!scope.matches("halloween-[0-9]{4}"))throw new IOException("Invalid holiday ranking identity");int year=Integer.parseInt(scope.substring("halloween-".length()));meta.put("holidayYear",year).put("eventId",eventId).put("startDay",OfflineHolidays.day(year,"10-24")).put("endDay",OfflineHolidays.day(year,"11-02")).put("payoutDay",OfflineHolidays.day(year,"11-10"));}bots.put(key,meta);}
        // The multiplier is set the first time it is missing: 2 for an open board, 1 once closed
        // or settled. It is kept from then on.
        if(!meta.has("rivalScoreMultiplier"))meta.put("rivalScoreMultiplier",(meta.optBoolean("closed")||meta.optBoolean("settled"))?1:2);
        return meta;
    }
    // Keeps at most 64 foreign rows; the player's own rows are never trimmed.
    static void cacheBotResult(JSONObject tables,String name,JSONObject result,long user)throws JSONException{if(result.getLong("userId")==user)return;JSONArray old=tables.getJSONArray(name),reduced=new JSONArray();int count=0;for(int i=0;i<old.length();i++){JSONObject row=old.getJSONObject(i);if(row.optLong("userId")!=result.getLong("userId")||row.optLong("eventId")!=result.getLong("eventId"))reduced.put(row);}reduced.put(new JSONObject(result.toString()));for(int i=reduced.length()-1;i>=0;i--){if(reduced.getJSONObject(i).optLong("userId")==user)continue;if(++count>64)reduced.remove(i);}tables.put(name,reduced);}
    /**
     * Compares the meta's scope with the one last shown for the event (default normal), purges on
     * a change, then records the new scope.
     */
    static void selectPresentation(JSONObject save,long eventId,JSONObject meta)throws JSONException{
        // Switching an event between normal and holiday scope drops its cached ranking rows.
        JSONObject scopes=save.getJSONObject("forge").optJSONObject("rankingPresentationScopes");if(scopes==null){scopes=new JSONObject();save.getJSONObject("forge").put("rankingPresentationScopes",scopes);}
        // The purge covers six ranking tables and keeps other events' rows in their order.
        String selected=meta.has("holidayYear")?"halloween-"+meta.getInt("holidayYear"):"normal";if(!scopes.optString(Long.toString(eventId),"normal").equals(selected)){
        JSONObject tables=save.getJSONObject("tables");for(String name:new String[]{"rankingScore","rankingGroup","eventFloorRankingStatus","eventFloorRankingBattleResult","eventQuestRankingBattleResult","eventQuestRankingBattleFixResult"}){JSONArray old=tables.optJSONArray(name);if(old==null)continue;JSONArray retained=new JSONArray();for(int i=0;i<old.length();i++)if(old.getJSONObject(i).optLong("eventId")!=eventId)retained.put(old.get(i));tables.put(name,retained);}}scopes.put(Long.toString(eventId),selected);}
    /**
     * Unbound slots always use the normal scope; otherwise a holidayRankingSelection entry for the
     * event selects halloween- plus its year.
     */
    static String scope(JSONObject save,long eventId)throws JSONException{if(OfflineSlotPolicy.unbound(save))return"normal";JSONObject selections=save.getJSONObject("forge").optJSONObject("holidayRankingSelection");JSONObject selected=selections==null?null:selections.optJSONObject(Long.toString(eventId));return selected==null?"normal":"halloween-"+selected.getInt("year");}
    /**
     * Builds user:event:quest:level:group, mapping userId 0 to the player so both forms of the
     * player's id collide. Negative ids or a non-positive eventId throw IOException.
     */
    private static String scoreCacheKey(JSONObject row,long selfId)throws IOException,JSONException{long user=row.getLong("userId"),eventId=row.getLong("eventId"),questId=row.getLong("questId"),groupId=row.getLong("groupId");int level=row.getInt("questLevel");if(user<0||eventId<=0||questId<0||level<0||groupId<0)throw new IOException("Invalid ranking score cache identity");return(user==0?selfId:user)+":"+eventId+":"+questId+":"+level+":"+groupId;}
    /**
     * Closes a holiday board once holidayDay reaches endDay and snapshots it; a missing holidayDay
     * never closes it. closed is set before board() runs, so the snapshot holds full final scores
     * and reuses any stored rival bonus. finalRank is 1 plus the bots strictly above bestScore,
     * and the method returns true only when it froze.
     */
    static boolean freezeHoliday(JSONObject save,JSONObject state,long eventId,JSONObject meta)throws IOException,JSONException{
        if(!meta.has("holidayYear")||meta.optBoolean("closed"))return false;long day=save.getJSONObject("forge").optLong("holidayDay",Long.MIN_VALUE);if(day<meta.getLong("endDay"))return false;
        meta.put("closed",true);JSONArray frozen=new JSONArray();int rank=1;for(JSONObject bot:board(save,state,eventId,meta)){frozen.put(new JSONObject(bot.toString()));if(bot.getLong("score")>meta.optLong("bestScore"))rank++;}meta.put("frozenBots",frozen).put("finalRank",rank).put("frozenAt",meta.getLong("endDay")*86400+21600);return true;
    }
    /**
     * Uses the meta of the save's current scope.
     */
    static ArrayList<JSONObject> board(JSONObject save, JSONObject state, long eventId) throws IOException, JSONException { return board(save,state,eventId,meta(save,eventId)); }
    /**
     * Frozen boards return fresh copies of the snapshot. Otherwise placement, jitter and pace
     * draws use java.util.Random seeded from strings built from the run, event, rerunIndex and
     * holiday year; only displayed progress moves with clears and days.
     */
    static ArrayList<JSONObject> board(JSONObject save, JSONObject state, long eventId, JSONObject meta) throws IOException, JSONException {
        JSONArray frozen=meta.optJSONArray("frozenBots");if(frozen!=null){ArrayList<JSONObject>rows=new ArrayList<>();for(int i=0;i<frozen.length();i++)rows.add(new JSONObject(frozen.getJSONObject(i).toString()));return rows;}
        JSONObject event=state.getJSONObject("events").getJSONObject(Long.toString(eventId));ArrayList<JSONObject> bots=OfflineBots.roster(save,state,"ranking:"+eventId+":"+meta.optInt("rerunIndex")+(meta.has("holidayYear")?":halloween-"+meta.getInt("holidayYear"):""));
        // Ranks 1..299 are used, so placed index 0 stays empty.
        Random random=new Random(OfflineBots.seed(OfflineBots.run(save)+":board:"+eventId+":"+meta.optInt("rerunIndex")+(meta.has("holidayYear")?":halloween-"+meta.getInt("holidayYear"):"")));JSONObject[] placed=new JSONObject[300];ArrayList<JSONObject> expanded=new ArrayList<>(),generic=new ArrayList<>();
        for(JSONObject bot:bots){
            // A dev bot takes rank 1; with several, the last one seen overwrites the earlier ones.
            if(bot.getString("type").equals("dev"))placed[1]=bot;
            else if(bot.getString("type").equals("generic"))generic.add(bot);
            else expanded.add(bot);
        }
        // Bots with the narrowest rank ceiling are placed first.
        Collections.shuffle(expanded,random);Collections.sort(expanded,new RankMaxComparator());
        // Because Collections.sort is stable, equal rankMax values keep their shuffled order after
        // sorting. Each bot takes a random free rank in rankMin..rankMax, 2..30 by default, and an
        // exhausted range throws.
        for(JSONObject bot:expanded){
            int from=bot.optInt("rankMin",2),max=bot.optInt("rankMax",30);ArrayList<Integer> free=new ArrayList<>();
            for(int rank=from;rank<=max;rank++)if(placed[rank]==null)free.add(rank);
            if(free.isEmpty())throw new IOException("Bot placement ranges exhausted");
            placed[free.get(random.nextInt(free.size()))]=bot;
        }
        // Generic bots fill the remaining free ranks in order.
        for(int rank=1,next=0;rank<=299&&next<generic.size();rank++)if(placed[rank]==null)placed[rank]=generic.get(next++);
        // Example: topScore 1,000,000 with multiplier 2 and a drawn 19,500 basis points gives
        // 2,000,000 × 19,500 / 10,000 = 3,900,000. A fresh draw is 17,000 to 22,000 and is stored,
        // while a closed or settled board without one uses 10,000, so no bonus.
        long topUnit=Math.multiplyExact(event.getLong("topScore"),meta.optLong("rivalScoreMultiplier",1)),topScore;
        // The rival bonus is drawn once while the board is open and reused afterwards.
        if(meta.has("rivalExtraBasisPoints")||meta.optBoolean("closed")||meta.optBoolean("settled"))topScore=Math.multiplyExact(topUnit,meta.optLong("rivalExtraBasisPoints",10000))/10000;
        else{long rng=OfflineBots.seed(OfflineBots.run(save)+":"+eventId+":"+meta.optInt("rerunIndex")+":"+meta.optInt("holidayYear")+":rival120");meta.put("rivalExtraBasisPoints",17000+new Random(rng).nextInt(5001));topScore=Math.multiplyExact(topUnit,meta.getLong("rivalExtraBasisPoints"))/10000;}
        // Anchors for ranks 2..299 get ±4% jitter and are then sorted descending, so scores never
        // rise with rank. Rank 30 lies ln3/ln5 ≈ 0.683 of the way from rank 10 (0.90) to rank 50
        // (0.50), a ratio of about 0.627.
        ArrayList<Long> anchors=new ArrayList<>();for(int rank=2;rank<=299;rank++)anchors.add(Math.round(anchor(rank,topScore)*(0.96+random.nextDouble()*0.08)));Collections.sort(anchors,Collections.reverseOrder());
        ArrayList<JSONObject> scored=new ArrayList<>();
        for(int rank=1;rank<=299;rank++){
            JSONObject bot=placed[rank];if(bot==null)continue;
            // Rank 1 gets 21/16 of topScore, above every jittered anchor.
            long scoreValue=rank==1?Math.round(topScore*21.0/16):anchors.get(rank-2);
            // Floor boards cap scores just under a full maxFloor clear and one lower per rank:
            // maxFloor 10 at rank 5 caps at 999,965.
            if(event.getInt("maxFloor")>0)scoreValue=Math.min(scoreValue,event.getLong("maxFloor")*100000-30-rank);
            // Each bot's pace factor is drawn from its own key: 1.15 for dev, 0.85 to 1.15
            // otherwise. Example: startingProgress 0.4, 5 clears, clearsToCeiling 20 and factor
            // 1.0 give 0.4 + 5 × 0.6 / 20 = 0.55.
            Random botRandom=new Random(OfflineBots.seed(OfflineBots.run(save)+":"+eventId+":"+bot.getString("key")));double speciesBonus=bot.getString("type").equals("dev")?1.15:0.85+botRandom.nextDouble()*0.3;long clearedUnits=meta.getLong("clears");double startingProgress=state.getDouble("startingProgress");double progress=Math.min(1,startingProgress+clearedUnits*(1-startingProgress)*speciesBonus/state.getDouble("clearsToCeiling"));
            // Holiday boards also advance with the calendar.
            if(meta.has("holidayYear"))progress=Math.max(progress,startingProgress+(1-startingProgress)*Math.max(0,Math.min(1,(save.getJSONObject("forge").optLong("holidayDay",meta.getLong("startDay"))-meta.getLong("startDay"))/(double)(meta.getLong("endDay")-meta.getLong("startDay")))));
            // Holiday calendar progress is the elapsed share of startDay..endDay clamped to 0..1,
            // and the larger progress wins. Closed boards show final scores.
            long displayed=meta.optBoolean("closed")?scoreValue:Math.round(scoreValue*progress);
            // finalBotRank keeps the placement rank for breaking score ties.
            bot.put("finalScore",scoreValue).put("score",displayed).put("finalBotRank",rank);scored.add(bot);
        }
        // Sorted by displayed score, so order can differ from placement while bots progress at
        // different paces.
        Collections.sort(scored,new ScoreRankComparator());return scored;
    }
    // Interpolates the score ratio for a rank on a log scale between fixed anchor ranks.
    static long anchor(int rank,long topScore){int[] ranks={1,10,50,100,200,299};double[] ratios={1.25,0.90,0.50,0.30,0.15,0.05};for(int i=1;i<ranks.length;i++)if(rank<=ranks[i]){double x=(Math.log(rank)-Math.log(ranks[i-1]))/(Math.log(ranks[i])-Math.log(ranks[i-1]));return Math.round(topScore*(ratios[i-1]+x*(ratios[i]-ratios[i-1])));}return Math.round(topScore*0.05);}

    /**
     * Takes the player's last stored battle result for the event, with floor results winning over
     * quest results since they are scanned later. With none, the saved party is used.
     */
    static JSONObject scoringParty(JSONObject save, long eventId) throws JSONException {
        JSONObject tables=save.getJSONObject("tables");long user=tables.getJSONArray("info").getJSONObject(0).getLong("userId");JSONObject best=null;
        for(String table:new String[]{"eventQuestRankingBattleResult","eventFloorRankingBattleResult"}){JSONArray results=tables.optJSONArray(table);if(results==null)continue;for(int i=0;i<results.length();i++){JSONObject result=results.getJSONObject(i);if(result.optLong("userId")==user&&result.optLong("eventId")==eventId)best=result;}}
        return resultParty(save,best);
    }

    /**
     * Builds a self-contained ranking party from a copy of the quest's party, the PCs it uses, and
     * only their equipment and imagination stock rows. With a battle result, slots and PC hp and
     * mp come from that result.
     */
    static JSONObject resultParty(JSONObject save, JSONObject result) throws JSONException {
        JSONObject tables=save.getJSONObject("tables"), info=tables.getJSONArray("info").getJSONObject(0);
        // The quest's partyId wins, then info activePartyId, then 1; an unknown id falls back to
        // the first saved party.
        long partyId=tables.getJSONArray("questSetting").getJSONObject(0).optLong("partyId",info.optLong("activePartyId",1));
        JSONObject savedParty=OfflineEconomy.find(tables.getJSONArray("party"),"id",partyId);if(savedParty==null)savedParty=tables.getJSONArray("party").getJSONObject(0);
        JSONObject party=new JSONObject(savedParty.toString());JSONArray slots=new JSONArray();
        // A battle result supplies the slots; otherwise the saved party's slots are copied.
        if(result!=null)for(int i=0;i<result.getJSONArray("slots").length();i++){JSONObject resultSlot=result.getJSONArray("slots").getJSONObject(i);JSONObject slot=new JSONObject();for(int j=0;j<savedParty.getJSONArray("slots").length();j++){JSONObject candidate=savedParty.getJSONArray("slots").getJSONObject(j);if(resultSlot.optLong("pcId")!=0&&candidate.optLong("pcId")==resultSlot.optLong("pcId")){slot=new JSONObject(candidate.toString());break;}}
            // A result slot reuses the saved slot of the same nonzero pcId for extra fields. mp
            // falls back from the result to the pc table, then to the saved slot.
            JSONObject pc=OfflineEconomy.find(tables.getJSONArray("pc"),"pcId",resultSlot.optLong("pcId"));slot.put("slotNumber",resultSlot.getInt("slotNumber")).put("pcId",resultSlot.optLong("pcId")).put("assistingPcId",slot.optLong("assistingPcId")).put("hp",resultSlot.optInt("hp")).put("mp",resultSlot.has("mp")?resultSlot.getLong("mp"):pc==null?slot.optLong("mp"):pc.optLong("mp"));slots.put(slot);}
        else slots=new JSONArray(savedParty.getJSONArray("slots").toString());
        // Without a battle result, the live supporter joins as slot 7.
        JSONArray supporterSlots=tables.optJSONArray("questSupporterSlot");JSONObject supporter=supporterSlots==null||supporterSlots.length()==0?null:supporterSlots.getJSONObject(0);JSONObject supporterPc=supporter==null?null:supporter.optJSONObject("pc");
        // Added only without a result and when the supporter has a positive user and PC id.
        if(result==null&&supporterPc!=null&&supporter.optLong("supporterUserId")>0&&supporterPc.optLong("pcId")>0)slots.put(new JSONObject().put("slotNumber",7).put("pcId",supporterPc.getLong("pcId")).put("assistingPcId",0).put("hp",supporterPc.optLong("hp")).put("mp",supporterPc.optLong("mp")));
        party.put("slots",slots);
        // Copy only the PCs and stock rows that the party uses.
        Set<Long> pcIds=new HashSet<>(), weaponIds=new HashSet<>(), imaginationIds=new HashSet<>();for(int i=0;i<slots.length();i++){pcIds.add(slots.getJSONObject(i).optLong("pcId"));pcIds.add(slots.getJSONObject(i).optLong("assistingPcId"));}pcIds.remove(0L);JSONArray pcs=new JSONArray(),equipment=new JSONArray(),imagination=new JSONArray();
        // With a result, each copied PC takes hp and mp from its non-supporter slot; stock ids are
        // collected from the saved PC.
        for(int i=0;i<tables.getJSONArray("pc").length();i++){JSONObject pc=tables.getJSONArray("pc").getJSONObject(i);if(pcIds.contains(pc.optLong("pcId"))){JSONObject copy=new JSONObject(pc.toString());if(result!=null)for(int j=0;j<slots.length();j++){JSONObject slot=slots.getJSONObject(j);if(slot.optInt("slotNumber")!=7&&slot.optLong("pcId")==pc.optLong("pcId")){copy.put("hp",slot.getLong("hp")).put("mp",slot.getLong("mp"));break;}}pcs.put(copy);
            for(String field:new String[]{"weaponEquipmentStockId","armorEquipmentStockId","badgeEquipmentStockId"})weaponIds.add(pc.optLong(field));JSONArray slots2=pc.optJSONArray("imaginationSlots");for(int j=0;slots2!=null&&j<slots2.length();j++)imaginationIds.add(slots2.getJSONObject(j).optLong("imaginationStockId"));}}
        // Only equipment and imagination rows referenced by the copied PCs are included.
        for(int i=0;i<tables.getJSONArray("equipmentStock").length();i++){JSONObject item=tables.getJSONArray("equipmentStock").getJSONObject(i);if(weaponIds.contains(item.optLong("id")))equipment.put(new JSONObject(item.toString()));}
        for(int i=0;i<tables.getJSONArray("imaginationStock").length();i++){JSONObject item=tables.getJSONArray("imaginationStock").getJSONObject(i);if(imaginationIds.contains(item.optLong("id")))imagination.put(new JSONObject(item.toString()));}
        // A supporter PC missing from the save brings its own stock rows under fresh ids.
        if(supporterPc!=null&&pcIds.contains(supporterPc.optLong("pcId"))&&OfflineEconomy.find(pcs,"pcId",supporterPc.optLong("pcId"))==null){JSONObject pc=new JSONObject(supporterPc.toString());long nextEquipment=1;for(int i=0;i<equipment.length();i++)nextEquipment=Math.max(nextEquipment,equipment.getJSONObject(i).getLong("id")+1);for(String slot:new String[]{"weapon","armor","badge"}){JSONObject item=OfflineEconomy.find(supporter.getJSONArray("equipmentStock"),"id",pc.optLong(slot+"EquipmentStockId"));if(item!=null){pc.put(slot+"EquipmentStockId",nextEquipment);equipment.put(new JSONObject(item.toString()).put("id",nextEquipment));nextEquipment++;}}
            // New ids start one above the highest id already copied, or at 1, so supporter stock
            // never collides with the player's rows. The copied supporter PC is rewritten to point
            // at them, for equipment and imagination alike.
            long nextImagination=1;for(int i=0;i<imagination.length();i++)nextImagination=Math.max(nextImagination,imagination.getJSONObject(i).getLong("id")+1);JSONArray pcImagination=pc.optJSONArray("imaginationSlots");if(pcImagination!=null)for(int i=0;i<pcImagination.length();i++){JSONObject slot=pcImagination.getJSONObject(i);JSONObject item=OfflineEconomy.find(supporter.getJSONArray("imaginationStock"),"id",slot.optLong("imaginationStockId"));if(item!=null){slot.put("imaginationStockId",nextImagination);imagination.put(new JSONObject(item.toString()).put("id",nextImagination));nextImagination++;}}
            pcs.put(pc);}
        // info is copied so edits to the returned party do not reach the save.
        return new JSONObject().put("partyUserId",info.getLong("userId")).put("info",new JSONObject(info.toString())).put("party",party).put("pc",pcs).put("equipmentStock",equipment).put("imaginationStock",imagination);
    }
    // Builds a placeholder floor battle result from a ranking row.
    static JSONObject floorDetail(JSONObject score) throws JSONException { JSONArray slots=new JSONArray();JSONArray source=score.getJSONObject("rankingParty").getJSONObject("party").getJSONArray("slots");for(int i=0;i<source.length();i++){JSONObject slot=source.getJSONObject(i);slots.put(new JSONObject().put("slotNumber",slot.getInt("slotNumber")).put("pcId",slot.optLong("pcId")).put("characterTagIds",new JSONArray()).put("hp",slot.optInt("hp")).put("dealtDamagePoint",0).put("receivedDamagePoint",0).put("swordSkill1UsedCount",0).put("swordSkill2UsedCount",0).put("swordSkill3UsedCount",0).put("incarnateCount",0));}return new JSONObject().put("userId",score.getLong("userId")).put("eventId",score.getLong("eventId")).put("score",score.getLong("totalScore")).put("floor",score.getInt("floor")).put("dealtDamageHpRatio",score.getInt("dealtDamageHpRatio")).put("slots",slots).put("incarnateCount",0); }
    /**
     * Default row with groupId 1, quest level 1, zero breakdown, no bonus missions and
     * rewardReceived false; floorDetail reads its dealtDamageHpRatio of 0.
     */
    static JSONObject scoreRow(long user,long eventId,long score,int rank,int floor,JSONObject party)throws JSONException{return new JSONObject().put("userId",user).put("eventId",eventId).put("questId",0).put("groupId",1).put("questLevel",1).put("rank",rank).put("partyUserId",user).put("totalScore",score).put("enemyDamagePoint",0).put("playerDamagePoint",0).put("clearBonusPoint",0).put("bonusMission",new JSONArray("[0,0,0]")).put("rankingParty",party).put("rewardReceived",false).put("floor",floor).put("dealtDamageHpRatio",0);}
}
