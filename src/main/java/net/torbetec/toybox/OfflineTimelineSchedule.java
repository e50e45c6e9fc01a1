/*
 * Derives a save's schedule state from a JSON config and the save's forge.timeline object: which
 * past weeks are rerun, and which banners, events and season passes are live. It also picks the
 * ordinal season that applies. advance moves the stored rerun state forward, and rerunWeeks reads
 * that state back for evaluate, events and passes. Up to week 50 the state is two staggered lanes;
 * after that it is seeded random draws of three weeks per period. changePace stores a carryOver
 * snapshot with blocked ids, and carry hands that snapshot only to calls for the same week, where
 * it is merged into results. Day ranges are [start, end) pairs per pace, and a null end means the
 * range stays open.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; all state lives in the JSON objects passed in, which these methods read and
 * change in place.
 */
public final class OfflineTimelineSchedule {
  private OfflineTimelineSchedule(){}
  /**
   * Returns the stored carryOver only while its week equals the requested week, so a pace-change
   * snapshot affects that week alone; a missing snapshot or one for another week gives null.
   */
  private static JSONObject carry(JSONObject forge,int week)throws JSONException{JSONObject c=timeline(forge).optJSONObject("carryOver");return c==null||c.getInt("week")!=week?null:c;}
  // Up to week 50 two staggered rerun lanes cycle through past weeks; afterwards three shuffled weeks are drawn per period.
  public static void advance(JSONObject config,JSONObject forge,int week,long real)throws IOException,JSONException{JSONObject r=reruns(forge),lanes=r.getJSONObject("lanes");JSONObject decisions=config.getJSONObject("decisions").getJSONObject("reruns");String pace=pace(forge);long elapsedRealDays=timeline(forge).getLong("elapsedRealDays");int days=decisions.getJSONObject("rerunWeekDays").getInt(pace),offset=decisions.getJSONObject("laneB_offsetDays").getInt(pace);if(week<=50){if(week<=1||real<startAfterWeekOne(config,pace))return;if(!r.has("startedRealDay"))r.put("startedRealDay",elapsedRealDays);String[]ids={"A","B"};for(int i=0;i<2;i++){String id=ids[i];if(elapsedRealDays<r.getLong("startedRealDay")+(id.equals("B")?offset:0))continue;JSONObject lane=lanes.optJSONObject(id);if(lane==null)lanes.put(id,lane=new JSONObject().put("week",0));if(!lane.has("endRealDay")||elapsedRealDays>=lane.getLong("endRealDay"))lanes.put(id,lane.put("week",lane.getInt("week")>=week-1?1:lane.getInt("week")+1).put("startRealDay",elapsedRealDays).put("endRealDay",elapsedRealDays+days));}return;}
    // After week 50 one draw object holds a cycle and a cursor. When the current draw expires,
    // weeks 1 to 50 are shuffled with a seed from the run key and the cycle, so a cycle always
    // yields the same order and the cursor can continue through it across calls. Each period takes
    // three weeks; once the cursor reaches 42 the cycle increments and the cursor restarts at 0.
    // Example: cursor 39 takes positions 39 to 41 and stores 42, so the next draw reshuffles with
    // cycle+1 and positions 42 to 49 are not offered.
    JSONObject draw=r.optJSONObject("random");if(draw==null)r.put("random",draw=new JSONObject().put("cycle",0).put("cursor",0));if(!draw.has("endRealDay")||elapsedRealDays>=draw.getLong("endRealDay")){int cursor=draw.getInt("cursor"),cycle=draw.getInt("cycle");if(cursor>=42){cycle++;cursor=0;}List<Long>bag=new ArrayList<>();for(long w=1;w<=50;w++)bag.add(w);Collections.shuffle(bag,new Random(timeline(forge).getString("runKey").hashCode()*0x9e3779b97f4a7c15L+cycle));draw.put("weeks",array(bag.subList(cursor,cursor+3))).put("cursor",cursor+3).put("cycle",cycle).put("endRealDay",elapsedRealDays+period(pace));}}
  /**
   * Copies values in the collection's iteration order, so TreeSet inputs come out sorted
   * ascending.
   */
  private static JSONArray array(Collection<Long>v){JSONArray out=new JSONArray();for(long x:v)out.put(x);return out;}
  /**
   * Snapshots an evaluation's id lists under the keys that same-week carry readers use. evaluate
   * takes bannerIds, events takes the three event lists, and passes takes passIds and
   * passExchangeIds.
   */
  public static JSONObject capture(JSONObject config,JSONObject forge,JSONObject evaluation,int week,long real)throws JSONException{JSONObject e=evaluation.getJSONObject("events"),p=evaluation.getJSONObject("policy").getJSONObject("seasonPass");return new JSONObject().put("bannerIds",evaluation.getJSONArray("bannerIds")).put("eventIds",e.getJSONArray("eventIds")).put("limitedEventIds",e.getJSONArray("limitedEventIds")).put("shopEventIds",e.getJSONArray("shopEventIds")).put("passIds",p.getJSONArray("claimableSeasonIds")).put("passExchangeIds",p.getJSONArray("exchangeSeasonIds"));}
  /**
   * Turns the snapshot before into this week's carryOver. Banners whose release range under the
   * new pace contains real, but that were not in before, become blockedBannerIds. Event ids now
   * returned by events but absent from before become blockedEventIds. Each existing lane's
   * remaining days are then scaled by target/source and rounded up: 6 days left, source 7 and
   * target 3 give (18+6)/7 = 3. A lane that has already ended gets 0.
   */
  public static void changePace(JSONObject config,JSONObject forge,JSONObject before,String from,String pace,int week,long real)throws IOException,JSONException{Set<Long>blocked=new TreeSet<>();JSONArray releases=config.getJSONArray("release");for(int i=0;i<releases.length();i++){JSONObject r=releases.getJSONObject(i);if(inside(r.getJSONObject("days").getJSONArray(pace),real))blocked.add(r.getLong("bannerId"));}blocked.removeAll(set(before.getJSONArray("bannerIds")));before.put("blockedBannerIds",array(blocked)).put("week",week);Set<Long>events=set(events(config,forge,week,real,new OfflineTimeline(config).allEventIds()).getJSONArray("eventIds"));events.removeAll(set(before.getJSONArray("eventIds")));before.put("blockedEventIds",array(events));timeline(forge).put("carryOver",before);JSONObject lanes=reruns(forge).getJSONObject("lanes");JSONObject decisions=config.getJSONObject("decisions").getJSONObject("reruns");long elapsed=timeline(forge).getLong("elapsedRealDays");int source=decisions.getJSONObject("rerunWeekDays").getInt(from),target=decisions.getJSONObject("rerunWeekDays").getInt(pace);for(String id:new String[]{"A","B"}){JSONObject lane=lanes.optJSONObject(id);if(lane!=null)lanes.put(id,lane.put("endRealDay",elapsed+(Math.max(0,lane.getLong("endRealDay")-elapsed)*target+source-1)/source));}}
  /**
   * Fallback end day: the full run length for the current pace.
   */
  private static long dayEndFallback(JSONObject config,JSONObject forge)throws JSONException{return config.getJSONObject("fullRunDays").getLong(pace(forge));}
  /**
   * Adds rerun banners to banners and their days left to remaining, changing both in place. A
   * release counts as occupied if any of its banners is already live. Each rerun week adds the
   * main, weapon and exchange banners of unoccupied releases, then marks those releases occupied
   * so a later rerun week skips them. With a same-week carryOver, blocked ids are removed first.
   * Snapshot banners are then added with the larger of their current remaining days (0 if absent)
   * and the days until weekEnd.
   */
  public static JSONObject evaluate(JSONObject config,JSONObject forge,int week,long real,Set<Long>banners,JSONObject remaining)throws IOException,JSONException{Map<Integer,Long>rerun=rerunWeeks(forge,week);JSONArray releases=config.getJSONArray("release");Set<String>occupied=new HashSet<>();for(int i=0;i<releases.length();i++){JSONObject r=releases.getJSONObject(i);if(banners.contains(r.getLong("bannerId")))occupied.add(r.getString("release"));}JSONArray weeks=new JSONArray();for(Map.Entry<Integer,Long> e:rerun.entrySet()){Set<String>added=new HashSet<>();for(int i=0;i<releases.length();i++){JSONObject r=releases.getJSONObject(i);String role=r.getString("role"),releaseId=r.getString("release");if(r.getInt("week")!=e.getKey()||occupied.contains(releaseId)||(!role.equals("main")&&!role.equals("weapon")&&!role.equals("exchange")))continue;long id=r.getLong("bannerId");banners.add(id);remaining.put(Long.toString(id),e.getValue());added.add(releaseId);}occupied.addAll(added);weeks.put(e.getKey());}JSONObject carried=carry(forge,week);if(carried!=null){for(long blocked:set(carried.optJSONArray("blockedBannerIds")))banners.remove(blocked);for(long id:set(carried.getJSONArray("bannerIds"))){banners.add(id);remaining.put(Long.toString(id),Math.max(remaining.optLong(Long.toString(id)),weekEnd(config,forge,week)-real));}}return new JSONObject().put("rerunWeeks",weeks).put("ordinalSeasonId",ordinal(config,forge,real)).put("seasonPass",passes(config,forge,week,real));}
  /**
   * Each lane contributes its laneWeek event to the active and shop sets, and its previous-week
   * event to shop only. For each event: always types are active and limited, and lane: types are
   * both only while they are a current lane event. For other types, an event is limited while real
   * is inside its range. Stories stay active from their start onward and are limited again while
   * their week is rerun. Limited ids also go to shop. Carried ids are merged and blocked ids
   * removed. Active ids outside allEvents are then reported as scheduledButHiddenIds, and all
   * three lists are cut to allEvents.
   */
  public static JSONObject events(JSONObject config,JSONObject forge,int week,long real,JSONArray allEvents)throws IOException,JSONException{Set<Long>all=set(allEvents),events=new TreeSet<>(),limited=new TreeSet<>(),shop=new TreeSet<>();String pace=pace(forge);JSONObject timelines=config.getJSONObject("events").getJSONObject("lanes");Set<Long>laneEvents=new TreeSet<>();int laneWeek=laneWeek(config,forge,week,real);for(Iterator<String> it=timelines.keys();it.hasNext();){JSONArray lane=timelines.getJSONArray(it.next());long current=laneAt(lane,laneWeek);if(current!=0){laneEvents.add(current);shop.add(current);}long recent=laneAt(lane,laneWeek-1);if(recent!=0)shop.add(recent);}Map<Integer,Long>rerun=rerunWeeks(forge,week);JSONArray list=config.getJSONObject("events").getJSONArray("events");for(int i=0;i<list.length();i++){JSONObject e=list.getJSONObject(i);long id=e.getLong("eventId");String type=e.getString("type");JSONArray time=e.getJSONObject("days").getJSONArray(pace);boolean active=type.equals("always"),isLimited=active;if(type.startsWith("lane:"))active=isLimited=laneEvents.contains(id);else if(active)isLimited=true;else{boolean now=inside(time,real);active=now||(type.equals("story")&&real>=time.getLong(0));if(type.equals("story")&&rerun.containsKey(e.getInt("week")))active=isLimited=true;else isLimited=now;}if(active)events.add(id);if(isLimited){limited.add(id);shop.add(id);}}JSONObject carried=carry(forge,week);if(carried!=null){events.addAll(set(carried.getJSONArray("eventIds")));limited.addAll(set(carried.getJSONArray("limitedEventIds")));shop.addAll(set(carried.getJSONArray("shopEventIds")));events.removeAll(set(carried.optJSONArray("blockedEventIds")));limited.removeAll(set(carried.optJSONArray("blockedEventIds")));shop.removeAll(set(carried.optJSONArray("blockedEventIds")));}Set<Long>hidden=new TreeSet<>(events);hidden.removeAll(all);events.retainAll(all);limited.retainAll(all);shop.retainAll(all);return new JSONObject().put("eventIds",array(events)).put("limitedEventIds",array(limited)).put("shopEventIds",array(shop)).put("scheduledButHiddenIds",array(hidden)).put("unresolvedPolicyIds",new JSONArray());}
  /**
   * Half-open [start, end): real equal to the end is outside, and a null end never closes the
   * range.
   */
  private static boolean inside(JSONArray range,long real)throws JSONException{return range.getLong(0)<=real&&(range.isNull(1)||real<range.getLong(1));}
  // Event of a lane in the given week; weeks without their own entry rotate through the lane's earlier events.
  public static long laneAt(JSONArray lane,int week)throws JSONException{List<Long>deferred=new ArrayList<>();long out=0;int cursor=0;for(int w=1;w<=week;w++){boolean found=false;for(int i=0;i<lane.length();i++)if(lane.getJSONObject(i).getInt("week")==w){deferred.add(out=lane.getJSONObject(i).getLong("eventId"));found=true;}if(!found&&!deferred.isEmpty()){int n=cursor%deferred.size();out=deferred.get(n);cursor=(n+1)%deferred.size();}}return out;}
  /**
   * Weeks past 50 are counted in period steps from the full run length: full run 350, period 14
   * and real 378 give 51 + 28/14 = 53.
   */
  private static int laneWeek(JSONObject config,JSONObject forge,int week,long real)throws IOException,JSONException{if(week<=50)return week;String pace=pace(forge);return 51+(int)((real-config.getJSONObject("fullRunDays").getLong(pace))/period(pace));}
  /**
   * Returns the season whose range contains real. After the last season's end the list repeats,
   * one season per period: with 3 seasons, period 14 and real 30 days past that end, 30/14 = 2
   * picks index 2. Before the first season or in a gap it returns 0.
   */
  public static long ordinal(JSONObject config,JSONObject forge,long real)throws IOException,JSONException{JSONArray seasons=config.getJSONObject("events").getJSONArray("ordinalSeasons");String pace=pace(forge);for(int i=0;i<seasons.length();i++){JSONObject s=seasons.getJSONObject(i);if(inside(s.getJSONObject("days").getJSONArray(pace),real))return s.getLong("seasonId");}JSONArray last=seasons.getJSONObject(seasons.length()-1).getJSONObject("days").getJSONArray(pace);if(real>=last.getLong(1))return seasons.getJSONObject((int)(((real-last.getLong(1))/period(pace))%seasons.length())).getLong("seasonId");return 0;}
  private static String pace(JSONObject forge)throws JSONException{return timeline(forge).getString("pace");}
  /**
   * A season is claimable while its days contain real, and the last such season in config order
   * becomes earningSeasonId (0 if none). Exchange follows exchangeDays. A rerun week inside the
   * season's [first, second) week pair makes it both claimable and exchangeable. Same-week carried
   * ids are added, and premiumUnlocked is always true.
   */
  public static JSONObject passes(JSONObject config,JSONObject forge,int week,long real)throws JSONException{Set<Long>claimable=new TreeSet<>(),exchange=new TreeSet<>();String pace=pace(forge);Map<Integer,Long>rerun=rerunWeeks(forge,week);JSONArray seasons=config.getJSONObject("seasonPass").getJSONArray("seasons");long earning=0;for(int i=0;i<seasons.length();i++){JSONObject season=seasons.getJSONObject(i);long id=season.getLong("seasonId");if(inside(season.getJSONObject("days").getJSONArray(pace),real)){claimable.add(id);earning=id;}if(inside(season.getJSONObject("exchangeDays").getJSONArray(pace),real))exchange.add(id);JSONArray range=season.getJSONArray("weeks");for(int offered:rerun.keySet())if(offered>=range.getInt(0)&&offered<range.getInt(1)){claimable.add(id);exchange.add(id);}}JSONObject carried=carry(forge,week);if(carried!=null){claimable.addAll(set(carried.getJSONArray("passIds")));exchange.addAll(set(carried.getJSONArray("passExchangeIds")));}return new JSONObject().put("claimableSeasonIds",array(claimable)).put("exchangeSeasonIds",array(exchange)).put("earningSeasonId",earning).put("premiumUnlocked",true);}
  /**
   * Rerun period in days: 14 for the original pace, otherwise one week's length at that pace.
   */
  private static int period(String pace)throws IOException{return pace.equals("original")?14:OfflineTimeline.daysPerWeek(pace);}
  /**
   * Maps each rerun week to its remaining days. After week 50 this is the unexpired random draw.
   * Before that, a lane counts if its week is below the current week and it has not ended. advance
   * moves a lane to the next past week and wraps to 1 after week-1, so at week 4 a lane on week 3
   * moves to 1. If both lanes show the same week, one entry remains, holding lane B's days.
   */
  private static Map<Integer,Long>rerunWeeks(JSONObject forge,int week)throws JSONException{Map<Integer,Long>out=new LinkedHashMap<>();JSONObject rerun=timeline(forge).getJSONObject("reruns");long real=timeline(forge).getLong("elapsedRealDays");if(week>50){JSONObject r=rerun.optJSONObject("random");if(r!=null&&r.getLong("endRealDay")>real)for(long w:set(r.getJSONArray("weeks")))out.put((int)w,r.getLong("endRealDay")-real);return out;}JSONObject lanes=rerun.optJSONObject("lanes");if(lanes==null)return out;for(String id:new String[]{"A","B"}){JSONObject lane=lanes.optJSONObject(id);if(lane!=null&&lane.getInt("week")<week&&lane.getLong("endRealDay")>real)out.put(lane.getInt("week"),lane.getLong("endRealDay")-real);}return out;}
  /**
   * Creates the lanes map and sets status on first use; reruns itself must already exist in the
   * timeline.
   */
  private static JSONObject reruns(JSONObject forge)throws JSONException{JSONObject r=timeline(forge).getJSONObject("reruns");if(!r.has("lanes"))r.put("status","phase3.5").put("lanes",new JSONObject());return r;}
  /**
   * Sorted, duplicate-free copy; a null array gives an empty set, so optJSONArray results can be
   * passed straight in.
   */
  private static Set<Long>set(JSONArray array)throws JSONException{Set<Long>out=new TreeSet<>();if(array==null)return out;for(int i=0;i<array.length();i++)out.add(array.getLong(i));return out;}
  /**
   * Latest end day among week-1 releases for the pace, or 0 if there are none; advance starts
   * lanes only once real reaches it.
   */
  private static long startAfterWeekOne(JSONObject config,String pace)throws JSONException{JSONArray releases=config.getJSONArray("release");long out=0;for(int i=0;i<releases.length();i++){JSONObject r=releases.getJSONObject(i);if(r.getInt("week")==1)out=Math.max(out,r.getJSONObject("days").getJSONArray(pace).getLong(1));}return out;}
  /**
   * Timeline state sits at forge.forge.timeline; getJSONObject throws if either level is missing.
   */
  private static JSONObject timeline(JSONObject forge)throws JSONException{return forge.getJSONObject("forge").getJSONObject("timeline");}
  /**
   * For scaled paces a week ends at a fixed multiple of the week length. For the original pace it
   * ends at the earliest start of a main release in week+1, or at the full run length if that week
   * has no main release.
   */
  private static long weekEnd(JSONObject config,JSONObject forge,int week)throws IOException,JSONException{String pace=pace(forge);if(!pace.equals("original"))return (long)week*OfflineTimeline.daysPerWeek(pace);JSONArray releases=config.getJSONArray("release");long out=Long.MAX_VALUE;for(int i=0;i<releases.length();i++){JSONObject r=releases.getJSONObject(i);if(r.getInt("week")==week+1&&r.getString("role").equals("main"))out=Math.min(out,r.getJSONObject("days").getJSONArray(pace).getLong(0));}return out==Long.MAX_VALUE?dayEndFallback(config,forge):out;}
}
