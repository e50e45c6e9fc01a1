/*
 * Applies offline quest progression to a JSON save object, reading and writing the arrays under
 * save.tables. capture records the chosen party's character ids in save.offlineQuestParticipants,
 * and clear and recover read that list, so capture must run first or those steps find nobody.
 * clear adds Shia and capped character EXP, and finish adds player EXP, guide tutorials and HP/MP
 * recovery. nativeRewards stamps a copied quest with a forgeNativeBattleRewards block, and clear
 * then takes its native branch. prepare, preregistration and enableLevelUpper bring mission,
 * tutorial and flag rows up to date, and each grant goes through OfflineRewards under a claim key
 * string.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineProgression{
	// Pairs of preregistration mission id and its reward group id.
	private static final long[][] PREREGISTRATION={
		{15100090001L,400210001501L},{15100090003L,400210001503L},{15100090004L,400210001506L},
		{15100090005L,400210001511L},{15100090006L,400210001513L},{15100090007L,400210001514L},
		{15100090008L,400210001529L},{15100090009L,400210001536L},{15100090010L,400210001537L},
		{15100090011L,400210001565L},{15100090012L,400210001568L},{15100090013L,400210001570L},
		{15100090014L,400210001512L},{15100090015L,400210001572L},{15100090016L,400210001573L},
		{15100090017L,400210001574L},{15100090018L,400210001576L},{15100090019L,400210001512L},
		{15100090020L,400210001585L},{15100090021L,400210001564L},{15100090022L,400210001512L},
		{15100090023L,400210001757L},{15100090024L,400210001759L},{15100090025L,400210001768L},
		{15100090026L,400210001771L},{15100090027L,400210001778L},{15100090028L,400210001779L},
		{15100090029L,400210001780L},{15100090030L,400210001779L},{15100090031L,400210001807L},
		{15100090032L,400210001808L},{15100090033L,400210001993L},{15100090034L,400210001571L},
		{15100090035L,400210002053L},{15100090036L,400210001571L},{15100090037L,400210002068L},
		{15100090038L,400210002079L},{15100090039L,400210002082L},{15100090040L,400210002085L},
		{15100090041L,400210002090L},{15100090042L,400210002093L},{15100090043L,400210002104L},
		{15100090044L,400210002112L},{15100090045L,400210002113L},{15100090046L,400210002149L},
		{15100090047L,400210001808L},{15100090048L,400210002224L},{15100090049L,400210002549L},
		{15100090050L,400210002550L},{15100090051L,400210002552L},{15100090052L,400210001571L},
		{15100090053L,400210001808L},{15100090054L,400210002573L},{15100090055L,400210002782L},
		{15100090056L,400210002783L},{15100090057L,400210002791L},{15100090058L,400210002801L},
		{15100090059L,400210003008L},{15100090060L,400210003009L},{15100090061L,400210003009L},
		{15100090062L,400210002801L},{15100090063L,400210001571L},{15100090064L,400210003621L},
		{15100090065L,400210003621L},{15100090066L,400210002801L},{15100090067L,400210003897L},
		{15100090068L,400210003900L},{15100090069L,400210003902L},{15100090070L,400210004134L},
		{15100090071L,400210004152L},{15100090072L,400210004152L},{15100090073L,400210004377L},
		{15100090074L,400210002801L},{15100090075L,400210004378L},{15100090076L,400210003902L},
		{15100090077L,400210004632L},{15100090078L,400210004637L},{15100090079L,400210004639L},
		{15100090080L,400210004640L},{15100090081L,400210002791L},{15100090082L,400210004892L},
		{15100090083L,400210005134L}
	};
	/**
	 * Returns false for a null quest or any nonzero towerEventQuestId. Otherwise it builds the key
	 * "questId:level" (questId 42 at level 3 gives "42:3") and returns true only on an exact
	 * string match in metadata.questExemptions.knownDefinitions. If those metadata keys are
	 * missing, a JSONException is thrown.
	 */
	static boolean autoRecoveryEligible(JSONObject quest,JSONObject metadata)throws JSONException{
		if(quest==null||quest.optLong("towerEventQuestId")!=0)return false;
		String key=quest.getLong("questId")+":"+quest.getInt("level");
		JSONArray known=metadata.getJSONObject("questExemptions").getJSONArray("knownDefinitions");
		for(int i=0;i<known.length();i++)if(key.equals(known.getString(i)))return true;
		return false;
	}
	/**
	 * Keeps positive slot pcIds in slot order and drops repeats, so slots 5, 0, 5, 7 give [5,7].
	 * If no party has this id, an empty array is still written, which replaces any earlier list
	 * and leaves clear and recover with no one to process.
	 */
	public static void capture(JSONObject save,int partyId)throws JSONException{
		JSONArray participants=new JSONArray();
		HashSet<Long> seen=new HashSet<>();
		JSONObject party=OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("party"),"id",partyId);
		if(party!=null){
			JSONArray slots=party.getJSONArray("slots");
			for(int i=0;i<slots.length();i++){
				long pcId=slots.getJSONObject(i).optLong("pcId");
				if(pcId>0&&seen.add(pcId))participants.put(pcId);
			}
		}
		save.put("offlineQuestParticipants",participants);
	}
	/**
	 * Uses a multiplier of 1 for both EXP and Shia.
	 */
	public static void clear(JSONObject save,JSONObject quest,JSONObject metadata,String key)throws IOException,NoSuchAlgorithmException,JSONException{
		clear(save,quest,metadata,key,1,1);
	}
	public static void clear(JSONObject save,JSONObject quest,JSONObject metadata,String key,int expReplay,int shiaReplay)throws IOException,NoSuchAlgorithmException,JSONException{
		// Each multiplier must be 1 or 2. Any other value throws before anything in the save
		// changes.
		if(expReplay<1||expReplay>2||shiaReplay<1||shiaReplay>2)throw new IOException("Invalid clear multiplier");
		JSONObject policy=metadata.optJSONObject("progressionPolicy");
		// Without a progressionPolicy, or when OfflineForge.eligible rejects the quest, nothing is
		// granted and no error is raised.
		if(policy==null||!OfflineForge.eligible(quest,metadata))return;
		// This branch runs only for quests stamped by nativeRewards. The allocation is copied
		// through a string round trip, so the grant record does not share objects with the quest.
		// Only questResult gold is set here, and the method returns before any character EXP.
		if(quest.has("forgeNativeBattleRewards")){
			OfflineRewards.grant(save,"quest:native-battle:"+key,"nativeBattleRewards",
				quest.getLong("questLevelId"),new JSONArray(),metadata)
				.put("allocation",new JSONObject(quest.getJSONObject("forgeNativeBattleRewards").toString()))
				.put("paymentOwner","native");
			// multiplyExact throws ArithmeticException on overflow. With baseShia 300 and
			// shiaReplay 2, the value 600 is written as gold after the int range check.
			long shia=Math.multiplyExact(quest.getJSONObject("forgeNativeBattleRewards").getLong("baseShia"),shiaReplay);
			if(shia<0||shia>Integer.MAX_VALUE)throw new IOException("Invalid native Shia result");
			save.getJSONObject("tables").getJSONArray("questResult").getJSONObject(0).put("gold",shia);
			return;
		}
		// The questShia map is keyed by questLevelId as a string. A missing policy entry or
		// missing id gives 0, which skips both the Shia grant and the gold write.
		JSONObject shia=policy.optJSONObject("questShia");
		long amount=Math.multiplyExact(shia==null?0:shia.optLong(Long.toString(quest.getLong("questLevelId"))),shiaReplay);
		if(amount>0){
			OfflineRewards.grant(save,"quest:shia:"+key,"questShia",quest.getLong("questLevelId"),new JSONArray()
				.put(new JSONObject().put("type",1).put("id",205000001L).put("amount",amount)),metadata);
			save.getJSONObject("tables").getJSONArray("questResult").getJSONObject(0).put("gold",amount);
		}
		// An EXP claim already recorded under this key ends the method before any character is
		// touched, so repeating clear with the same key adds no character EXP twice.
		String expClaim="quest:character-exp:"+key;
		if(OfflineRewards.has(save,expClaim))return;
		JSONArray participants=save.optJSONArray("offlineQuestParticipants");
		// With no list from capture there is no one to level, and the EXP claim is not recorded
		// either.
		if(participants==null)return;
		JSONArray changedEntries=new JSONArray();
		HashSet<Long> changed=new HashSet<>();
		for(int i=0;i<participants.length();i++){
			long pcId=participants.getLong(i);
			// A pcId repeated in the list is handled only once.
			if(!changed.add(pcId))continue;
			JSONObject character=OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("pc"),"pcId",pcId);
			JSONObject catalog=metadata.getJSONObject("characters").optJSONObject(Long.toString(pcId));
			// A missing pc row or a missing catalog entry skips that character silently. It gets
			// no entry in the recorded changes.
			if(character==null||catalog==null)continue;
			// The cap key joins rarity, limitBreakCount and levelUpperCount, so 4, 2 and 0 give
			// "4:2:0". A character whose key has no cap entry is skipped.
			String capKey=catalog.getInt("rarity")+":"+character.optInt("limitBreakCount")+":"+character.optInt("levelUpperCount");
			JSONObject cap=policy.getJSONObject("caps");
			if(!cap.has(capKey))continue;
			long before=character.getLong("totalExp"),capacity=cap.getJSONObject(capKey).getLong("totalExp");
			// Example: before 900, cap 1000, characterExpPerClear 80 and replay 2 give min(1000,
			// 900+160) = 1000, an amount of 100. A character already at or over the cap stays
			// unchanged and is recorded with amount 0.
			long after=before>=capacity?before:Math.min(capacity,Math.addExact(before,Math.multiplyExact(policy.getLong("characterExpPerClear"),expReplay)));
			character.put("totalExp",after);
			changedEntries.put(new JSONObject().put("pcId",pcId).put("before",before).put("after",after).put("amount",after-before));
		}
		// The claim is recorded even when no character changed, which closes the EXP guard above
		// for this key.
		OfflineRewards.grant(save,expClaim,"questCharacterExp",quest.getLong("questLevelId"),new JSONArray(),metadata)
			.put("characterExp",changedEntries).put("policyVersion",policy.getInt("version"))
			.put("expMultiplier",expReplay);
	}
	/**
	 * Ensures that both listed system flags exist with flagValue 1. Missing flags are appended
	 * with the userId from info[0]. Returns true only if at least one row was added or changed.
	 */
	public static boolean enableLevelUpper(JSONObject save)throws JSONException{
		JSONObject tables=save.getJSONObject("tables");
		JSONArray flags=tables.getJSONArray("systemFlag");
		long userId=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		boolean changed=false;
		// A flag that is already 1 reaches continue, so it does not set changed.
		for(long id:new long[]{91210022L,91210023L}){
			JSONObject flag=OfflineEconomy.find(flags,"systemFlagId",id);
			if(flag==null)flags.put(new JSONObject().put("userId",userId).put("systemFlagId",id).put("flagValue",1));
			else if(flag.optInt("flagValue")!=1)flag.put("flagValue",1);
			else continue;
			changed=true;
		}
		return changed;
	}
	/**
	 * Runs guild guides first, then player EXP, then HP/MP recovery, then bench recovery.
	 * questResult row 0 must exist. The return value of guildGuides is ignored here.
	 */
	public static void finish(JSONObject save,JSONObject quest,JSONObject metadata,String key)throws IOException,NoSuchAlgorithmException,JSONException{
		JSONObject tables=save.getJSONObject("tables");
		JSONObject result=tables.getJSONArray("questResult").getJSONObject(0);
		guildGuides(save);
		String playerExpClaim="quest:player-exp:"+key;
		if(quest.has("userExp")&&!OfflineRewards.has(save,playerExpClaim)){
			long amount=quest.getLong("userExp");
			// The EXP gain must lie between 0 and Integer.MAX_VALUE. Otherwise it throws before
			// the user row is touched.
			if(amount<0||amount>Integer.MAX_VALUE)throw new IOException("Invalid quest player EXP");
			JSONObject user=tables.getJSONArray("info").getJSONObject(0);
			long before=user.getLong("totalExp"),after=Math.addExact(before,amount);
			user.put("totalExp",after);
			// totalExp is already raised when rankUp receives the old total and the current epoch
			// seconds.
			OfflineAp.rankUp(save,before,System.currentTimeMillis()/1000);
			result.getJSONObject("beforeParams").put("userTotalExp",before);
			result.getJSONObject("afterParams").put("userTotalExp",after);
			// This grant records the claim that keeps the player EXP from being applied again for
			// the same key.
			OfflineRewards.grant(save,playerExpClaim,"questPlayerExp",quest.getLong("questLevelId"),new JSONArray(),metadata)
				.put("before",before).put("after",after).put("amount",amount).put("sourceField","quest.root3.f3");
		}
		// nativeMaxHp and nativeMaxMp may be absent. recover returns without change when both are
		// null.
		recover(save,quest,metadata,"quest:hp-recovery:"+key,
			quest.optJSONObject("nativeMaxHp"),quest.optJSONObject("nativeMaxMp"));
		OfflineBenchRecovery.apply(save,quest,metadata,key);
	}
	/**
	 * Runs when the user has a nonzero guildId, or when the listed quest row is at level 1 with at
	 * least one clear. It then appends each of the three tutorial rows that is missing. Returns
	 * true only if a row was appended.
	 */
	static boolean guildGuides(JSONObject save)throws JSONException{
		JSONObject tables=save.getJSONObject("tables");
		JSONObject user=tables.getJSONArray("info").getJSONObject(0);
		JSONObject opening=OfflineEconomy.find(tables.getJSONArray("questProgress"),"questLevelId",8120020051L);
		if(user.optLong("guildId")==0&&(opening==null||opening.optInt("level")!=1||opening.optInt("clearCount")<1))return false;
		JSONArray seen=tables.getJSONArray("tutorial");boolean changed=false;
		for(long id:new long[]{100000031L,100000039L,100000040L})if(OfflineEconomy.find(seen,"tutorialId",id)==null){
			seen.put(new JSONObject().put("userId",user.getLong("userId")).put("tutorialId",id));changed=true;
		}
		return changed;
	}
	/**
	 * The first argument is read as a quest, using bossStages and questLevelId. All edits go to a
	 * deep copy parsed from its string form, so the caller's object never changes. When there is
	 * no policy, no eligibility or no stages, the copy comes back unstamped.
	 */
	public static JSONObject nativeRewards(JSONObject save,JSONObject metadata)throws IOException,JSONException{
		JSONObject result=new JSONObject(save.toString());
		JSONObject policy=metadata.optJSONObject("progressionPolicy");
		JSONArray stages=result.optJSONArray("bossStages");
		if(policy==null||!OfflineForge.eligible(result,metadata)||stages==null||stages.length()==0)return result;
		// Every enemy must be unallocated; the last one visited carries the whole allocation.
		JSONObject target=null;
		for(int i=0;i<stages.length();i++){
			JSONArray encounters=stages.getJSONObject(i).getJSONArray("bossEncountStatus");
			for(int encounterIndex=0;encounterIndex<encounters.length();encounterIndex++){
				JSONArray enemies=encounters.getJSONObject(encounterIndex).getJSONArray("enemyStatus");
				for(int enemyIndex=0;enemyIndex<enemies.length();enemyIndex++){
					target=enemies.getJSONObject(enemyIndex);
					// Any enemy that already carries experience or gold aborts the whole
					// allocation. Because only the copy was edited, the caller's data is left as
					// it was.
					if(target.optLong("experience")!=0||target.optLong("gold")!=0)throw new IOException("Existing native reward allocation");
				}
			}
		}
		// Stages that contain no enemies at all leave the copy unstamped.
		if(target==null)return result;
		long experience=policy.getLong("characterExpPerClear");
		// Unlike clear, this lookup requires questShia in the policy and throws without it. A
		// missing quest entry still gives 0.
		long shia=policy.getJSONObject("questShia").optLong(Long.toString(result.getLong("questLevelId")));
		// Both values must fit in an int before they are written to the enemy.
		if(experience<0||experience>Integer.MAX_VALUE||shia<0||shia>Integer.MAX_VALUE)throw new IOException("Invalid native reward allocation");
		target.put("experience",experience).put("gold",shia);
		// clear detects this marker and then multiplies baseShia by its replay factor.
		result.put("forgeNativeBattleRewards",new JSONObject().put("version",1).put("baseExp",experience).put("baseShia",shia));
		return result;
	}
	/**
	 * retiredGuides runs even without a policy. Every later step needs progressionPolicy. Returns
	 * true if any step changed the save.
	 */
	public static boolean prepare(JSONObject save,JSONObject metadata)throws IOException,NoSuchAlgorithmException,JSONException{
		boolean changed=false;
		if(retiredGuides(save))changed=true;
		JSONObject policy=metadata.optJSONObject("progressionPolicy");
		if(policy==null)return changed;
		// storyProgress is placed left of the || so it always runs. Placed on the right, it would
		// be skipped once changed was already true.
		changed=storyProgress(save,policy)||changed;
		changed=guildGuides(save)||changed;
		JSONObject replay=policy.optJSONObject("testMaterials");
		// Materials are granted only to the save whose forge.timeline.runKey equals targetRunKey,
		// and only once per claimKey.
		if(replay!=null&&replay.getString("targetRunKey").equals(save.getJSONObject("forge").getJSONObject("timeline").getString("runKey"))){
			String replayKey=replay.getString("claimKey");
			if(!OfflineRewards.has(save,replayKey)){
				OfflineRewards.grant(save,replayKey,"testMaterials",replayKey,replay.getJSONArray("rewards"),metadata);
				changed=true;
			}
		}
		JSONObject tables=save.getJSONObject("tables");
		// The two blocks below share the guide condition: the listed quest row at level 1 with a
		// clear. Each block checks its own tutorial row, so either one can be added without the
		// other.
		JSONObject levelUpperGuide=OfflineEconomy.find(tables.getJSONArray("questProgress"),"questLevelId",8110330041L);
		if(levelUpperGuide!=null&&levelUpperGuide.optInt("level")==1&&levelUpperGuide.optInt("clearCount")>0
			&&OfflineEconomy.find(tables.getJSONArray("tutorial"),"tutorialId",100000034L)==null){
			tables.getJSONArray("tutorial").put(new JSONObject().put("userId",
				tables.getJSONArray("info").getJSONObject(0).getLong("userId")).put("tutorialId",100000034L));
			OfflineRewards.grant(save,"forge.guide.level-upper.v1","tutorialSuppression",
				100000034L,new JSONArray(),metadata);
			changed=true;
		}
		if(levelUpperGuide!=null&&levelUpperGuide.optInt("level")==1&&levelUpperGuide.optInt("clearCount")>0
			&&OfflineEconomy.find(tables.getJSONArray("tutorial"),"tutorialId",100000028L)==null){
			tables.getJSONArray("tutorial").put(new JSONObject().put("userId",
				tables.getJSONArray("info").getJSONObject(0).getLong("userId")).put("tutorialId",100000028L));
			OfflineRewards.grant(save,"forge.guide.raid-release.deferred.v1","tutorialSuppression",
				100000028L,new JSONArray(),metadata);
			changed=true;
		}
		return changed;
	}
	/**
	 * Mission rows already in state 4 are skipped. A mismatch between this table and
	 * metadata.missions throws, but rows granted earlier in the same loop stay granted.
	 */
	public static boolean preregistration(JSONObject save,JSONObject metadata)throws IOException,NoSuchAlgorithmException,JSONException{
		JSONArray missions=save.getJSONObject("tables").getJSONArray("mission");
		long now=System.currentTimeMillis()/1000;boolean changed=false;
		for(long[] entry:PREREGISTRATION){
			long id=entry[0],group=entry[1];
			JSONObject mission=OfflineEconomy.find(missions,"missionId",id);
			if(mission!=null&&mission.optInt("state")==4)continue;
			if(metadata.getJSONObject("missions").getLong(Long.toString(id))!=group)throw new IOException("Preregistration reward contract changed");
			// The reward list comes from metadata.groups for the table's group id.
			OfflineRewards.grant(save,"mission:"+id,"mission",id,metadata.getJSONObject("groups").getJSONArray(Long.toString(group)),metadata);
			// An absent mission row is created with the userId from info[0] before it is updated.
			if(mission==null){
				mission=new JSONObject().put("userId",save.getJSONObject("tables").getJSONArray("info").getJSONObject(0).getLong("userId")).put("missionId",id);
				missions.put(mission);
			}
			// progress becomes at least 1. An existing positive completedAt is kept, and otherwise
			// completedAt becomes now.
			mission.put("progress",Math.max(1,mission.optInt("progress"))).put("state",4).put("readState",1)
				.put("isNotifiable",false).put("completedAt",mission.optLong("completedAt")>0?mission.getLong("completedAt"):now)
				.put("progressUpdatedAt",now);
			changed=true;
		}
		return changed;
	}
	/**
	 * Recovers HP only, with no MP maxima.
	 */
	public static void recover(JSONObject save,JSONObject quest,JSONObject metadata,String key,JSONObject nativeHp)throws IOException,NoSuchAlgorithmException,JSONException{
		recover(save,quest,metadata,key,nativeHp,null);
	}
	public static void recover(JSONObject save,JSONObject quest,JSONObject metadata,String key,JSONObject nativeHp,JSONObject nativeMp)throws IOException,NoSuchAlgorithmException,JSONException{
		// Returns without change in rpg save mode, for quests that are not exempt, or when this
		// claim is already recorded.
		if(OfflineSaveModes.rpg(save)||!autoRecoveryEligible(quest,metadata)||OfflineRewards.has(save,key))return;
		JSONArray participants=save.optJSONArray("offlineQuestParticipants");
		if(participants==null||(nativeHp==null&&nativeMp==null))return;
		JSONArray changed=restoreHealth(save,participants,nativeHp,nativeMp);
		// The claim is recorded only when some value changed, so a call that restores nothing can
		// run again later. The log event is written on every call that gets past the guards.
		if(changed.length()>0)OfflineRewards.grant(save,key,"questHpRecovery",quest.getLong("questLevelId"),new JSONArray(),metadata)
			.put("characters",changed).put("source","native current-level equipment/skill-adjusted HP/MP maxima");
		OfflineBetaLogStore.event("questHpRecovery",new JSONObject().put("questId",quest.getLong("questId"))
			.put("requested",participants.length()).put("restored",changed.length()).put("characters",changed));
	}
	/**
	 * Restores HP only, with no MP maxima.
	 */
	static JSONArray restoreHealth(JSONObject save,JSONArray participants,JSONObject nativeHp)throws JSONException{
		return restoreHealth(save,participants,nativeHp,null);
	}
	/**
	 * Sets each listed character's hp and mp to the native maxima, looked up by pcId as a string.
	 * Values outside 1 to Integer.MAX_VALUE are ignored, and a missing maximum keeps the current
	 * value. Example: hp 50 with a native 120 and no MP entry gives hp 120, mp unchanged, recorded
	 * as 50 to 120.
	 */
	static JSONArray restoreHealth(JSONObject save,JSONArray participants,JSONObject nativeHp,JSONObject nativeMp)throws JSONException{
		JSONObject tables=save.getJSONObject("tables");
		JSONArray restored=new JSONArray();
		HashSet<Long> restoredIds=new HashSet<>();
		for(int i=0;i<participants.length();i++){
			long pcId=participants.getLong(i);
			if(!restoredIds.add(pcId))continue;
			long expectedHp=nativeHp==null?0:nativeHp.optLong(Long.toString(pcId));
			long expectedMp=nativeMp==null?0:nativeMp.optLong(Long.toString(pcId));
			JSONObject character=OfflineEconomy.find(tables.getJSONArray("pc"),"pcId",pcId);
			boolean hasHp=expectedHp>0&&expectedHp<=Integer.MAX_VALUE;
			boolean hasMp=expectedMp>0&&expectedMp<=Integer.MAX_VALUE;
			if(character==null||(!hasHp&&!hasMp))continue;
			// The pc row must hold both hp and mp, otherwise getLong throws.
			long beforeHp=character.getLong("hp"),beforeMp=character.getLong("mp");
			long targetHp=hasHp?expectedHp:beforeHp,targetMp=hasMp?expectedMp:beforeMp;
			boolean changedCharacter=beforeHp!=targetHp||beforeMp!=targetMp;
			character.put("hp",targetHp).put("mp",targetMp);
			// Every slot holding this pcId, in every party, is updated to match the pc row.
			JSONArray parties=tables.getJSONArray("party");
			for(int partyIndex=0;partyIndex<parties.length();partyIndex++){
				JSONArray slots=parties.getJSONObject(partyIndex).getJSONArray("slots");
				for(int slotIndex=0;slotIndex<slots.length();slotIndex++)
					if(slots.getJSONObject(slotIndex).optLong("pcId")==pcId){
						JSONObject slot=slots.getJSONObject(slotIndex);
						// A slot that differs makes the character count as changed even when its
						// pc row already matched.
						if(hasHp){changedCharacter|=slot.optLong("hp")!=targetHp;slot.put("hp",targetHp);}
						if(hasMp){changedCharacter|=slot.optLong("mp")!=targetMp;slot.put("mp",targetMp);}
					}
			}
			if(changedCharacter)restored.put(new JSONObject().put("pcId",pcId).put("before",beforeHp)
				.put("after",targetHp).put("beforeMp",beforeMp).put("afterMp",targetMp));
		}
		return restored;
	}
	static boolean retiredGuides(JSONObject save)throws JSONException{
		JSONObject tables=save.getJSONObject("tables");
		JSONArray tutorials=tables.getJSONArray("tutorial");
		long userId=tables.getJSONArray("info").getJSONObject(0).getLong("userId");
		boolean changed=false;
		for(long id:new long[]{100000019L,100000022L})if(OfflineEconomy.find(tutorials,"tutorialId",id)==null){
			tutorials.put(new JSONObject().put("userId",userId).put("tutorialId",id));changed=true;
		}
		return changed;
	}
	/**
	 * Builds id maps of missions and quest progress first. It then advances missions whose
	 * permanent targets are met, completes story missions, resolves mission dependencies and
	 * finally sets the guide flag. Returns true if anything changed.
	 */
	static boolean storyProgress(JSONObject save,JSONObject policy)throws JSONException{
		JSONObject tables=save.getJSONObject("tables");
		HashMap<Long,JSONObject> missions=new HashMap<>();
		HashMap<Long,JSONObject> quests=new HashMap<>();
		JSONArray missionRows=tables.getJSONArray("mission"),questRows=tables.getJSONArray("questProgress");
		// When a mission id or questLevelId appears twice, the later row wins in the map.
		for(int i=0;i<missionRows.length();i++){JSONObject row=missionRows.getJSONObject(i);missions.put(row.getLong("missionId"),row);}
		for(int i=0;i<questRows.length();i++){JSONObject row=questRows.getJSONObject(i);quests.put(row.getLong("questLevelId"),row);}
		boolean changed=false;
		JSONObject targets=policy.optJSONObject("permanentMissionTargets");
		// The bound is 0 when targets is null, so targets.optLong is never reached on null.
		for(int i=0,e=(targets==null?0:tables.getJSONArray("mission").length());i<e;i++){
			JSONObject mission=tables.getJSONArray("mission").getJSONObject(i);
			long target=targets.optLong(Long.toString(mission.getLong("missionId")));
			// Only missions in state 2 whose progress has reached a positive target are passed to
			// OfflineMissions.progress.
			if(mission.optInt("state")==2&&target>0&&mission.optLong("progress")>=target){
				OfflineMissions.progress(mission,mission.getLong("progress"),target,System.currentTimeMillis()/1000);
				changed=true;
			}
		}
		JSONArray story=policy.optJSONArray("storyClearMissions");
		for(int i=0,e=(story==null?0:story.length());i<e;i++){
			JSONObject condition=story.getJSONObject(i);
			JSONObject mission=missions.get(condition.getLong("id"));
			// Only missions in state 2 can be completed here. The condition's quest must be at the
			// given level with at least one clear.
			if(mission==null||mission.optInt("state")!=2)continue;
			JSONObject progress=quests.get(condition.getLong("questLevelId"));
			if(progress==null||progress.optInt("level")!=condition.getInt("level")||progress.optInt("clearCount")<=0)continue;
			// Sets state 3 as unread and notifiable, and takes completedAt from the quest's
			// lastPlayedAt.
			mission.put("progress",Math.max(1,mission.optInt("progress"))).put("state",3).put("readState",0)
				.put("isNotifiable",true).put("completedAt",progress.optLong("lastPlayedAt"))
				.put("progressUpdatedAt",System.currentTimeMillis()/1000);
			changed=true;
		}
		JSONArray dependencies=policy.optJSONArray("missionDependencies");
		// At most one pass per dependency, stopping early once a pass moves nothing.
		for(int pass=0,e=(dependencies==null?0:dependencies.length());pass<e;pass++){
			boolean moved=false;
			for(int i=0;i<dependencies.length();i++){
				JSONObject dependency=dependencies.getJSONObject(i);
				JSONObject mission=missions.get(dependency.getLong("id")),parent=missions.get(dependency.getLong("requires"));
				// A mission advances once its parent reaches state 3 or above. Whether a mission
				// advanced here can then unlock others depends on the state
				// OfflineMissions.progress leaves. Later passes let entries listed before their
				// parent be reconsidered.
				if(mission!=null&&mission.optInt("state")==2&&parent!=null&&parent.optInt("state")>=3){
					OfflineMissions.progress(mission,1,1,System.currentTimeMillis()/1000);moved=true;changed=true;
				}
			}
			// A pass that advances nothing would change nothing on a repeat, so the loop stops.
			if(!moved)break;
		}
		JSONObject guide=quests.get(8110330041L);
		// A newly created flag starts at 0, so the check below sets it to 1 and reports a change.
		if(guide!=null&&guide.optInt("level")==1&&guide.optInt("clearCount")>0){
			JSONObject flag=OfflineEconomy.find(tables.getJSONArray("systemFlag"),"systemFlagId",91210014L);
			if(flag==null){
				flag=new JSONObject().put("userId",tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
					.put("systemFlagId",91210014L).put("flagValue",0);
				tables.getJSONArray("systemFlag").put(flag);
			}
			if(flag.optInt("flagValue")!=1){flag.put("flagValue",1);changed=true;}
		}
		return changed;
	}
}
