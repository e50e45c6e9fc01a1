/*
 * Manages reward gifts in a save's present box, the tables.gift array, alongside per-gift delivery
 * records kept under forge.rewardDeliveries and keyed by gift id. issue appends a gift and its
 * record while advancing forge.nextRewardGiftId. reasons and reward read those records back, and
 * reasonId ties each gift to its claim key. visible hides all but the newest claimed gifts once
 * there are too many.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflinePresentGifts {
    /**
     * The number of claimed gifts visible keeps, and also the array length at or below which
     * nothing is trimmed.
     */
    private static final int CLAIMED_HISTORY=100;
    private OfflinePresentGifts(){}
    static long issue(JSONObject save,String key,JSONObject reward,JSONObject bounds,String kind,String title,String message,long now)throws IOException,NoSuchAlgorithmException,JSONException{
        JSONObject forge=save.getJSONObject("forge");
        JSONObject tables=save.getJSONObject("tables");
        JSONArray gifts=tables.getJSONArray("gift");
        long id=forge.getLong("nextRewardGiftId");
        // The id must lie between the fixed lower bound and the saved end bound and be unused in
        // the gift table; otherwise nothing is written.
        if(id<9_000_000_000_100L||id>bounds.getLong("rewardGiftIdEnd")||OfflineEconomy.find(gifts,"id",id)!=null)throw new IOException("Present Box ID unavailable");
        int type=reward.getInt("type");
        long amount=reward.getLong("amount");
        if(amount<1L||amount>Integer.MAX_VALUE)throw new IOException("Invalid present amount");
        // Type 1001 is stored as type 1 with a fixed item id, and type 3 also gets a fixed item
        // id, while other types keep the reward's own id.
        gifts.put(new JSONObject()
            .put("userId",tables.getJSONArray("info").getJSONObject(0).get("userId"))
            .put("id",id)
            .put("senderType",0)
            .put("senderId",0)
            .put("rewardType",type==1001?1:type)
            .put("itemId",type==1001?205_900_001L:type==3?205_000_006L:reward.getLong("id"))
            .put("level",0)
            .put("amount",amount)
            .put("reasonId",reasonId(key))
            .put("state",0)
            .put("startAt",0)
            .put("expireAt",0)
            .put("createdAt",now));
        // The delivery record keeps a reparsed copy of the reward, so later edits to the argument
        // do not reach it.
        forge.put("nextRewardGiftId",id+1L);
        forge.getJSONObject("rewardDeliveries").put(Long.toString(id),new JSONObject()
            .put("claimKey",key)
            .put("amount",amount)
            .put("sourceKind",kind)
            .put("reward",new JSONObject(reward.toString()))
            .put("title",title)
            .put("message",message));
        return id;
    }
    static void project(JSONObject tables,JSONObject save)throws JSONException{
        if(tables==null)return;
        JSONArray gifts=tables.optJSONArray("gift");
        if(gifts==null)return;
        // visible returns the same array when it trims nothing, so the table is replaced only when
        // rows were dropped.
        JSONArray visible=visible(gifts,OfflineClaimLedger.inspect(save,"offlineClaimedGifts"));
        if(visible!=gifts)tables.put("gift",visible);
    }
    static long reasonId(String key)throws UnsupportedEncodingException,NoSuchAlgorithmException{
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        byte[] hash=digest.digest(key.getBytes("UTF-8"));
        long folded=0L;
        // Folds the first six hash bytes big-endian into a 48-bit value, e.g. bytes 01 02 03 04 05
        // 06 give 0x010203040506, so results run from 400,000,000,000,000 to that plus 2^48 - 1.
        for(int index=0;index<6;index++)folded=(folded<<8)|(hash[index]&255);
        return 400_000_000_000_000L+folded;
    }
    static JSONArray reasons(JSONObject save)throws IOException,NoSuchAlgorithmException,JSONException{
        TreeMap<Long,String>result=new TreeMap<>();
        JSONObject deliveries=OfflineClaimLedger.inspectObject(save.getJSONObject("forge"),"rewardDeliveries");
        JSONObject tables=OfflineClaimLedger.inspectObject(save,"tables");
        JSONArray gifts=visible((JSONArray)OfflineClaimLedger.inspectValue(tables,"gift"),OfflineClaimLedger.inspect(save,"offlineClaimedGifts"));
        for(int index=0;index<gifts.length();index++){
            JSONObject gift=gifts.getJSONObject(index);
            JSONObject delivery=OfflineClaimLedger.inspect(deliveries,Long.toString(gift.getLong("id")));
            // Gifts whose delivery record is absent or lacks a reward or title are skipped.
            if(delivery==null||!delivery.has("reward")||!delivery.has("title"))continue;
            long reason=gift.getLong("reasonId");
            // The stored reason id must be recomputable from the claim key, and gifts may share a
            // reason id only when their text is identical.
            if(reason!=reasonId(delivery.getString("claimKey")))throw new IOException("Gift reason identity mismatch");
            // The text is the title, followed by a newline and the message when the message is
            // non-empty.
            String text=delivery.getString("title")+(delivery.optString("message").isEmpty()?"":"\n"+delivery.getString("message"));
            String previous=result.put(reason,text);
            if(previous!=null&&!previous.equals(text))throw new IOException("Gift reason collision");
        }
        JSONArray out=new JSONArray();
        for(Map.Entry<Long,String>entry:result.entrySet())out.put(new JSONObject().put("id",entry.getKey()).put("text",entry.getValue()));
        return out;
    }
    static JSONObject reward(JSONObject save,JSONObject gift)throws JSONException{
        JSONObject delivery=save.getJSONObject("forge").getJSONObject("rewardDeliveries").optJSONObject(Long.toString(gift.getLong("id")));
        // Returns a reparsed copy of the saved reward, or for gifts with no record, a reward
        // rebuilt from the row.
        if(delivery!=null&&delivery.has("reward"))return new JSONObject(delivery.getJSONObject("reward").toString());
        return new JSONObject()
            .put("type",gift.getInt("rewardType"))
            .put("id",gift.getLong("itemId"))
            .put("amount",gift.getLong("amount"));
    }
    static JSONArray visible(JSONArray gifts,JSONObject claimed)throws JSONException{
        if(gifts.length()<=CLAIMED_HISTORY)return gifts;
        // A min-heap of at most CLAIMED_HISTORY claimed gifts, ordered by claim time and then id;
        // its head is the oldest gift kept.
        PriorityQueue<Claimed>newest=new PriorityQueue<>(CLAIMED_HISTORY);
        int claimedCount=0;
        for(int index=0;index<gifts.length();index++){
            JSONObject gift=gifts.getJSONObject(index);
            if(gift.optInt("state",-1)!=2)continue;
            ++claimedCount;
            long id=gift.getLong("id");
            long time=gift.optLong("createdAt");
            // The claim time comes from the claimed ledger when it has an entry for the id, and
            // from createdAt otherwise.
            if(claimed!=null)time=claimed.optLong(Long.toString(id),time);
            // Once the heap is full, a gift no newer than the head is skipped; otherwise the head
            // is evicted and its object reused.
            if(newest.size()==CLAIMED_HISTORY&&newest.peek().compare(time,id)>=0)continue;
            Claimed item=newest.size()<CLAIMED_HISTORY?new Claimed():newest.remove();
            item.row=gift;
            item.at=time;
            item.id=id;
            newest.add(item);
        }
        if(claimedCount<=CLAIMED_HISTORY)return gifts;
        // Rows are matched by reference, and unclaimed gifts and the kept claimed ones stay in
        // their original order.
        Set<JSONObject>keep=Collections.newSetFromMap(new IdentityHashMap<>());
        for(Claimed item:newest)keep.add(item.row);
        JSONArray result=new JSONArray();
        for(int index=0;index<gifts.length();index++){
            JSONObject gift=gifts.getJSONObject(index);
            if(gift.optInt("state",-1)!=2||keep.contains(gift))result.put(gift);
        }
        return result;
    }
    static final class Claimed implements Comparable<Claimed>{
        long at;
        long id;
        JSONObject row;
        /**
         * Ties on time are broken by id, so equal claim times still give a strict order.
         */
        int compare(long otherAt,long otherId){
            int byTime=Long.compare(at,otherAt);
            return byTime==0?Long.compare(id,otherId):byTime;
        }
        @Override public int compareTo(Claimed other){return compare(other.at,other.id);}
    }
}
