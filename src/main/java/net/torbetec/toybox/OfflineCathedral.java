/*
 * Keeps the offline Cathedral tower event on a day-based clock stored under
 * forge.cathedralSchedule, and mirrors that clock into the tables the client reads. advance moves
 * the clock forward and widens the set of unlocked schedule entries. It then rewrites the
 * eventLockStatus flags and reports whether anything visible changed. The other methods guard
 * changes to tower state against that clock: acceptSelection and requireActive check an event
 * choice, removeHealth validates a reset request and applies it, and recordFloor, projectFloors
 * and reward record clears. selection reads cathedralSchedule with getJSONObject, so advance must
 * have created the clock before selection is called.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and read or change the state and schedule objects passed in; the private
 * constructor keeps the class from being instantiated.
 */
public final class OfflineCathedral {
    private OfflineCathedral() {}

    /**
     * Returns true when the incoming towerEventStatus row may be stored, and false when it is a
     * plain reset row sent while the saved status is already fully reset. Any other choice of a
     * locked event ends in an IOException.
     */
    static boolean acceptSelection(JSONObject state, JSONObject status) throws IOException, JSONException {
        JSONObject schedule=state.getJSONObject("forge").optJSONObject("cathedralSchedule");
        long eventId=status.optLong("eventId");
        // With no clock yet, or no event named, nothing is checked.
        if(schedule==null||eventId==0L||available(schedule,eventId))return true;
        JSONObject tables=state.getJSONObject("tables");
        JSONObject saved=tables.getJSONArray("towerEventStatus").getJSONObject(0);
        long userId=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        // Saved status counts as reset only when no event, state or quest is set, no party health
        // rows remain, and no tower battle is running.
        boolean reset=saved.optLong("eventId")==0L
            &&saved.optInt("state")==0
            &&saved.optLong("towerEventQuestId")==0L
            &&tables.getJSONArray("pcTowerStatus").length()==0
            &&!battling(state);
        // The incoming row must match that reset shape field by field: the owner is 0 or this
        // user, state and quest are present and zero, the group is 0 or 1, the level is 0 to 3,
        // and all recovery counters are zero.
        if(reset&&(status.optLong("userId")==0L||status.optLong("userId")==userId)
            &&status.has("state")&&status.getInt("state")==0
            &&status.has("towerEventQuestId")&&status.getLong("towerEventQuestId")==0L
            &&status.optLong("towerEventQuestGroupId")>=0
            &&status.optLong("towerEventQuestGroupId")<=1
            &&status.optInt("towerLevel")>=0&&status.optInt("towerLevel")<=3
            &&status.optLong("lostCount")==0&&status.optLong("usedRecoveryItemCount")==0
            &&status.optLong("lastUsedRecoveryItemCountAt")==0)return false;
        // Here the clock exists and the event is not unlocked, so requireActive throws.
        requireActive(state,eventId);
        return true;
    }

    /**
     * Moves the clock to the day bucket of at, recomputes which schedule entries are unlocked, and
     * reprojects the lock flags. Returns true only if the clock or the three tower tables differ
     * from before.
     */
    static boolean advance(JSONObject state, JSONObject schedule, long at) throws IOException, JSONException {
        validate(schedule);
        if(!schedule.optBoolean("enabled"))return false;
        // Taken before any change, so it can be compared with the snapshot at the end.
        JSONObject before=projectionSnapshot(state);
        JSONObject forge=state.getJSONObject("forge");
        JSONObject tables=state.getJSONObject("tables");
        JSONObject status=tables.getJSONArray("towerEventStatus").getJSONObject(0);
        JSONObject clock=forge.optJSONObject("cathedralSchedule");
        long bucket=bucket(at);
        long suppressed=forge.getJSONObject("integrity")
            .optLong("resetSuppressedThroughBucket",Long.MIN_VALUE);
        JSONObject daily=forge.getJSONObject("daily");
        // A null daily bucket becomes Long.MIN_VALUE, so it never wins the max calls below.
        long dailyBucket=daily.isNull("bucket")?Long.MIN_VALUE:daily.getLong("bucket");
        // A new clock starts at the position of the currently saved event, or at 0 if that event
        // is not in the schedule. It counts no elapsed days up to the latest bucket already seen.
        if(clock==null){
            int index=index(schedule,status.optLong("eventId"));
            clock=new JSONObject()
                .put("schema",1).put("elapsedDays",0)
                .put("initialIndex",Math.max(0,index))
                .put("lastBucket",Math.max(bucket,Math.max(dailyBucket,suppressed)));
            forge.put("cathedralSchedule",clock);
        }
        if(clock.getInt("schema")!=1)throw new IOException("Unsupported Cathedral clock state");
        long last=clock.getLong("lastBucket");
        // Days already covered by a suppressed reset or a later daily bucket are not counted
        // again. For example, with last=100, suppressed=103, daily=102 and bucket=105, floor is
        // 103 and elapsedDays grows by 2. With daily=107, floor is 107, no days are added, and
        // lastBucket becomes 107.
        long floor=Math.max(last,Math.max(suppressed,dailyBucket<=bucket?last:dailyBucket));
        if(schedule.has("resetWeekday"))OfflineWeekClock.advance(clock,bucket,suppressed,dailyBucket,
            schedule.getString("resetWeekday"));
        else if(bucket>last){
            // Math.addExact throws ArithmeticException instead of wrapping if elapsedDays would
            // overflow.
            if(bucket>floor)clock.put("elapsedDays",Math.addExact(clock.getLong("elapsedDays"),bucket-floor));
            clock.put("lastBucket",Math.max(bucket,floor));
        }
        // Takes the highest of the weekly pace, the stored unlock, the active event and the saved
        // event, so that unlocks never shrink. index returns -1 for unknown ids, so an unknown id
        // never lowers through.
        int through=selection(state,schedule).getInt("unlockedThrough");
        through=Math.max(through,clock.optInt("unlockedThrough",-1));
        through=Math.max(through,index(schedule,clock.optLong("activeEventId")));
        through=Math.max(through,index(schedule,status.optLong("eventId")));
        // Keys of previousRuns are event ids, and each one keeps its entry unlocked; keys that are
        // not numbers are skipped.
        JSONObject saved=clock.optJSONObject("previousRuns");
        if(saved!=null){
            Iterator<String> keys=saved.keys();
            while(keys.hasNext()){
                String key=keys.next();
                try{
                    through=Math.max(through,index(schedule,Long.parseLong(key)));
                }catch(NumberFormatException ignored){}
            }
        }
        JSONArray episodes=schedule.getJSONArray("events");
        JSONArray unlocked=new JSONArray();
        // Capped at the last schedule entry; OfflineSlotPolicy.unbound lifts the cap and unlocks
        // all entries.
        int limit=Math.min(episodes.length()-1,through);
        if(OfflineSlotPolicy.unbound(state))limit=episodes.length()-1;
        for(int i=0;i<=limit;i++)unlocked.put(episodes.getJSONObject(i).getLong("eventId"));
        // The unlocked list always runs from entry 0 to limit, and the newest unlocked entry
        // becomes the active one.
        clock.put("unlockPolicy",2).put("unlockedThrough",limit)
            .put("unlockedEventIds",unlocked)
            .put("activeEventId",episodes.getJSONObject(limit).getLong("eventId"))
            .put("activeOccurrence","unlocked:"+limit);
        projectLocks(state,schedule);
        OfflineCreatorEvents.cathedral(state,schedule,at);
        // Comparing snapshots ignores changes outside the clock and the three tables, such as
        // towerEvent rows written elsewhere.
        return !OfflineState.sameJson(before,projectionSnapshot(state));
    }

    /**
     * Without an unlockedEventIds list, only activeEventId counts as available; a null clock makes
     * every event unavailable.
     */
    static boolean available(JSONObject clock, long eventId) throws JSONException {
        if(clock==null)return false;
        JSONArray unlocked=clock.optJSONArray("unlockedEventIds");
        if(unlocked==null)return eventId==clock.optLong("activeEventId");
        for(int i=0;i<unlocked.length();i++)if(unlocked.getLong(i)==eventId)return true;
        return false;
    }

    /**
     * A tower battle is running when questStatus has type 1 to 3 and the active quest definition
     * carries a nonzero towerEventQuestId.
     */
    static boolean battling(JSONObject state) throws JSONException {
        JSONObject progress=state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
        JSONObject quest=state.optJSONObject("activeQuestDefinition");
        return progress.optInt("type")>0&&progress.optInt("type")<4
            &&quest!=null&&quest.optLong("towerEventQuestId")!=0;
    }

    // Day index whose boundary falls six hours after midnight.
    static long bucket(long at) {return Math.floorDiv(at-21600,86400);}

    /**
     * Linear search by position; returns -1 when the id is absent, which callers feed into
     * Math.max.
     */
    static int index(JSONObject schedule,long eventId) throws JSONException {
        JSONArray episodes=schedule.getJSONArray("events");
        for(int i=0;i<episodes.length();i++)if(episodes.getJSONObject(i).getLong("eventId")==eventId)
            return i;
        return -1;
    }

    /**
     * Records floors for every tower quest that has a cleared questProgress row at the same level.
     * If several rows share a questLevelId, the last one in the table wins.
     */
    static boolean projectFloors(JSONObject state,JSONObject quests) throws IOException, JSONException {
        Map<Long,JSONObject> progress=new HashMap<>();
        JSONArray table=state.getJSONObject("tables").getJSONArray("questProgress");
        for(int i=0;i<table.length();i++){
            JSONObject entry=table.getJSONObject(i);
            if(entry.optInt("clearCount")>0)progress.put(entry.getLong("questLevelId"),entry);
        }
        boolean changed=false;
        Iterator<String> keys=quests.keys();
        while(keys.hasNext()){
            JSONObject quest=quests.getJSONObject(keys.next());
            if(quest.optLong("towerEventQuestId")==0)continue;
            JSONObject level=progress.get(quest.getLong("questLevelId"));
            if(level==null||level.optInt("level")!=quest.getInt("level"))continue;
            // recordFloor comes first in the condition, so it still runs after an earlier quest
            // has already set changed.
            if(recordFloor(state,quest)||changed)changed=true;
        }
        return changed;
    }

    /**
     * Creates missing eventLockStatus rows for scheduled events and sets flagValue to 0 for
     * available events and 1 for locked ones. Rows for events outside the schedule are left as
     * they are.
     */
    static void projectLocks(JSONObject state,JSONObject schedule) throws JSONException {
        JSONObject clock=state.getJSONObject("forge").optJSONObject("cathedralSchedule");
        if(clock==null)return;
        JSONArray flags=state.getJSONObject("tables").getJSONArray("eventLockStatus");
        long userId=state.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId");
        JSONArray episodes=schedule.getJSONArray("events");
        for(int i=0;i<episodes.length();i++){
            long eventId=episodes.getJSONObject(i).getLong("eventId");
            JSONObject flag=OfflineEconomy.find(flags,"eventId",eventId);
            if(flag==null){
                flag=new JSONObject().put("userId",userId).put("eventId",eventId);
                flags.put(flag);
            }
            flag.put("flagValue",available(clock,eventId)?0:1);
        }
    }

    /**
     * Holds the clock and the three tower tables passed through OfflineState.copyJson, so that
     * advance can compare two snapshots with sameJson.
     */
    static JSONObject projectionSnapshot(JSONObject state) throws JSONException {
        JSONObject tables=state.getJSONObject("tables");
        JSONObject snapshot=new JSONObject();
        snapshot.put("clock",OfflineState.copyJson(state.getJSONObject("forge").opt("cathedralSchedule")));
        for(String table:new String[]{"towerEventStatus","pcTowerStatus","eventLockStatus"})
            snapshot.put(table,OfflineState.copyJson(tables.get(table)));
        return snapshot;
    }

    /**
     * Raises the stored maxFloor of the quest's tower event, creating the towerEvent row if it is
     * missing. Returns false when the floor is already reached.
     */
    static boolean recordFloor(JSONObject state,JSONObject quest) throws IOException, JSONException {
        if(quest.optLong("towerEventQuestId")==0)return false;
        int floor=quest.getInt("towerFloor");
        long eventId=quest.getLong("towerEventId");
        if(quest.has("eventId")&&quest.getLong("eventId")!=eventId)
            throw new IOException("Cathedral completion event mismatch");
        // The floor must be between 1 and 100, and the event id must be positive; a different
        // eventId on the quest is rejected before this.
        if(floor<1||floor>100||eventId<=0)throw new IOException("Invalid Cathedral completion association");
        JSONObject tables=state.getJSONObject("tables");
        JSONArray events=tables.getJSONArray("towerEvent");
        JSONObject progress=OfflineEconomy.find(events,"eventId",eventId);
        // maxFloor only rises: with maxFloor 12, floor 10 returns false, and floor 15 stores 15.
        if(progress!=null&&progress.optInt("maxFloor")>=floor)return false;
        if(progress==null){
            progress=new JSONObject().put("userId",tables.getJSONArray("info").getJSONObject(0).get("userId"))
                .put("eventId",eventId);
            events.put(progress);
        }
        progress.put("maxFloor",floor);
        return true;
    }

    /**
     * Checks a reset request that deletes party health rows, and optionally stage rows. It applies
     * the deletions to the tables and returns a fresh copy of the request without the fields it
     * has handled. before must hold the towerEventStatus as it was before this request.
     */
    static JSONObject removeHealth(JSONObject state,JSONObject request,JSONObject before) throws IOException, JSONException {
        JSONObject response=new JSONObject(request.toString());
        // Without pcTowerStatus there is nothing to reset, and the request comes back unchanged.
        if(!response.has("pcTowerStatus"))return response;
        JSONObject tables=state.getJSONObject("tables");
        JSONObject current=tables.getJSONArray("towerEventStatus").getJSONObject(0);
        JSONArray beforeStatus=before.optJSONArray("towerEventStatus");
        JSONArray fatigue=response.getJSONArray("pcTowerStatus");
        if(beforeStatus==null||beforeStatus.length()!=1)throw new IOException("Cathedral reset requires status");
        JSONObject old=beforeStatus.getJSONObject(0);
        long userId=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        long eventId=old.optLong("eventId");
        if(old.optLong("userId")!=0&&old.optLong("userId")!=userId)
            throw new IOException("Invalid Cathedral reset owner");
        // The else belongs to the inner if. When the old and current events differ, a current
        // status that is still busy throws; otherwise both events must be unlocked.
        if(eventId!=0&&eventId!=current.optLong("eventId"))
            if(current.optInt("state")!=0||current.optLong("towerEventQuestId")!=0)
                throw new IOException("Cathedral reset event mismatch");
            else {
                JSONObject clock=state.getJSONObject("forge").optJSONObject("cathedralSchedule");
                if(current.optLong("eventId")!=0&&!available(clock,current.optLong("eventId")))
                    throw new IOException("Unknown old Cathedral selection");
                if(!available(clock,eventId))throw new IOException("Cathedral volume has not unlocked yet");
            }
        // The old status must be idle. The group limit depends on the level: towerLevel 0 or 1
        // allows groups 0 to 1, and towerLevel 2 or 3 allows 0 to 2.
        if(old.optInt("state")!=0||old.optLong("towerEventQuestId")!=0
            ||old.optLong("towerEventQuestGroupId")<0
            ||old.optLong("towerEventQuestGroupId")>(old.optInt("towerLevel")<2?1:2)
            ||old.optInt("towerLevel")<0||old.optInt("towerLevel")>3)
            throw new IOException("Invalid Cathedral reset status");
        if(battling(state))throw new IOException("Finish or retire the Cathedral battle before resetting");
        Set<Long> members=new HashSet<>();
        JSONArray saved=tables.getJSONArray("pcTowerStatus");
        // Each deletion row must belong to this user or have userId 0, name a pcId not seen before
        // in the batch, and match a saved health row.
        for(int i=0;i<fatigue.length();i++){
            JSONObject row=fatigue.getJSONObject(i);
            long pcId=row.getLong("pcId");
            long savedUser=row.optLong("userId");
            if((savedUser!=0&&savedUser!=userId)||!members.add(pcId)
                ||OfflineEconomy.find(saved,"pcId",pcId)==null)
                throw new IOException("Invalid Cathedral health deletion");
        }
        // The batch must name as many distinct saved pcIds as there are saved rows, so a partial
        // reset is refused.
        if(members.size()!=saved.length())throw new IOException("Incomplete Cathedral reset batch");
        // Stage cleanup is allowed only when the old status had no event; it applies to the
        // currently selected event, which must be unlocked.
        if(response.has("stageStatus")){
            if(eventId!=0)throw new IOException("Cathedral stage cleanup requires leaving the run");
            JSONArray savedStage=tables.getJSONArray("stageStatus");
            JSONArray cleanup=response.getJSONArray("stageStatus");
            JSONArray retained=new JSONArray();
            Set<String> deleted=new HashSet<>();
            long selectedEventId=current.optLong("eventId");
            if(selectedEventId==0)throw new IOException("Cathedral cleanup has no selected run");
            requireActive(state,selectedEventId);
            for(int i=0;i<cleanup.length();i++){
                JSONObject row=cleanup.getJSONObject(i);
                // Rows are keyed as stageId:filterType, for example "301:2", so the same pair
                // cannot be deleted twice.
                String key=row.getLong("stageId")+":"+row.getInt("filterType");
                if(row.optLong("userId")!=userId||row.getLong("eventId")!=selectedEventId
                    ||!deleted.add(key))throw new IOException("Invalid Cathedral stage cleanup");
                boolean found=false;
                for(int j=0;j<savedStage.length();j++){
                    JSONObject item=savedStage.getJSONObject(j);
                    if(item.getLong("stageId")==row.getLong("stageId")
                        &&item.getInt("filterType")==row.getInt("filterType")
                        &&item.getLong("eventId")==selectedEventId
                        &&item.getLong("questId")==row.getLong("questId"))found=true;
                }
                if(!found)throw new IOException("Unknown Cathedral stage cleanup");
            }
            // The saved stage table is rebuilt without every row whose stageId:filterType key was
            // deleted.
            for(int i=0;i<savedStage.length();i++){
                JSONObject item=savedStage.getJSONObject(i);
                String key=item.getLong("stageId")+":"+item.getInt("filterType");
                if(!deleted.contains(key))retained.put(item);
            }
            tables.put("stageStatus",retained);
            response.remove("stageStatus");
        }
        // All checks come before the first table write, so a rejected request leaves the tables
        // unchanged.
        tables.put("pcTowerStatus",new JSONArray());
        response.remove("pcTowerStatus");
        return response;
    }

    /**
     * Throws only when a clock exists and the event is not unlocked; without a clock every event
     * passes.
     */
    static void requireActive(JSONObject state,long eventId) throws IOException, JSONException {
        JSONObject clock=state.getJSONObject("forge").optJSONObject("cathedralSchedule");
        if(clock!=null&&!available(clock,eventId))throw new IOException("Cathedral volume has not unlocked yet");
    }

    /**
     * Grants the floor reward of a tower quest once. The catalog entry must agree with the quest
     * on event, quest, level and tower level, or an IOException is thrown.
     */
    static void reward(JSONObject state,JSONObject quest,JSONObject progress,JSONObject rewards)
        throws IOException, NoSuchAlgorithmException, JSONException {
        long questId=quest.optLong("towerEventQuestId");
        if(questId==0)return;
        JSONObject catalog=rewards.getJSONObject("cathedralRewards");
        if(catalog.getInt("schema")!=1)throw new IOException("Unsupported Cathedral reward catalog");
        JSONObject definition=catalog.getJSONObject("floors").getJSONObject(Long.toString(questId));
        for(String field:new String[]{"eventId","questId","questLevelId","level","towerLevel"})
            if(definition.getLong(field)!=quest.getLong(field))
                throw new IOException("Cathedral reward association mismatch");
        String grantId="quest:cathedral-floor:"+questId;
        // The grant id is fixed per quest, so a repeated clear returns here, before either the
        // grant or the group id list is changed.
        if(OfflineRewards.has(state,grantId))return;
        long groupId=definition.getLong("rewardGroupId");
        OfflineRewards.grant(state,grantId,"quest",questId,rewards.getJSONObject("groups")
            .getJSONArray(Long.toString(groupId)),rewards).put("towerEventQuestId",questId)
            .put("rewardGroupId",groupId);
        // Records the granted group on the progress row the caller passed in.
        progress.getJSONArray("eventQuestRewardGroupIds").put(groupId);
    }

    /**
     * Computes the weekly pace: the entry moves forward one step per 7 elapsed days, starting from
     * initialIndex, and stops at the last entry. For example, initialIndex 2 and 17 days give
     * index 4 and daysRemaining 7-3=4.
     */
    static JSONObject selection(JSONObject state,JSONObject schedule) throws IOException, JSONException {
        JSONObject clock=state.getJSONObject("forge").getJSONObject("cathedralSchedule");
        long elapsed=clock.getLong("elapsedDays");
        if(elapsed<0)throw new IOException("Invalid Cathedral elapsed days");
        long raw=clock.getInt("initialIndex")+(elapsed/7);
        JSONArray episodes=schedule.getJSONArray("events");
        int index=(int)Math.min(episodes.length()-1L,raw);
        return new JSONObject().put("eventId",episodes.getJSONObject(index).getLong("eventId"))
            .put("unlockedThrough",index).put("occurrence","unlocked:"+index)
            .put("daysRemaining",7-(elapsed%7));
    }

    /**
     * Accepts only schema 1 with 7-day seasons, paceIndependent true, and exactly eleven entries.
     */
    static void validate(JSONObject schedule) throws IOException, JSONException {
        if(schedule.getInt("schema")!=1||schedule.getInt("daysPerSeason")!=7
            ||!schedule.getBoolean("paceIndependent"))
            throw new IOException("Unsupported Cathedral schedule");
        JSONArray episodes=schedule.getJSONArray("events");
        if(episodes.length()!=11)throw new IOException("Expected eleven Cathedral entries");
        long previous=0;
        for(int i=0;i<episodes.length();i++){
            long id=episodes.getJSONObject(i).getLong("eventId");
            // Because previous starts at 0, ids must be positive and strictly increasing, which
            // also rules out duplicates.
            if(id<=previous)throw new IOException("Invalid Cathedral order");
            previous=id;
        }
    }
}
