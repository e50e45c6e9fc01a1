/*
 * Serves the local guild-invite endpoints against the saved tables and turns accepted invites into
 * guild members. response checks and applies invite or cancel requests and fills the
 * recommendation table from bot users when that list is asked for. It then returns the four
 * invite-related tables. local requires the player to lead a local guild, and eligible limits
 * targets to known bots outside any bot guild. arrive moves at most one pending invitee into the
 * local guild's member list per call, and handles tells callers which paths belong here.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineGuildInvites {

    static JSONObject response(JSONObject data, String path, JSONObject body, JSONObject forge, JSONObject bots, long now)
        throws IOException, JSONException {
    JSONObject tables = data.getJSONObject("tables");
    JSONObject info = tables.getJSONArray("info").getJSONObject(0);
    long userId = info.getLong("userId"), guildId = info.optLong("guildId");
    JSONArray invites = tables.getJSONArray("guildMemberInvite");
    // "/api/guild/invite" and any path ending in "/cancel" are write requests; local throws unless
    // the player leads a local guild.
    if (path.equals("/api/guild/invite") || path.endsWith("/cancel")) {
        JSONObject guild = local(data);
        long target = body.getLong("invitedUserId");
        boolean cancel = path.endsWith("/cancel");
        if (!cancel && !eligible(data, forge, bots, target))
            throw new IOException("This local member is already in a guild");
        // Membership is capped at ten; cancels skip this and the eligibility check.
        if (!cancel && guild.getJSONArray("members").length() >= 10) throw new IOException("The guild is full");
        JSONObject existing = OfflineEconomy.find(invites, "invitedUserId", target);
        // An invite to the same target from another guild blocks both sending and cancelling.
        if (existing != null && existing.optLong("guildId") != guildId)
            throw new IOException("Invitation belongs to a different guild");
        if (cancel) OfflineGuilds.removeFriendRow(invites, "invitedUserId", target);
        else if (existing == null) {
            invites.put(new JSONObject().put("userId", userId).put("guildId", guildId).put("invitedUserId", target)
                .put("inviteUserId", userId).put("registeredAt", now));
            // Sending an invite that already exists changes nothing. A new one pulls nextJoinAt to
            // at most now+60: when absent it becomes now+60, and an earlier value is kept.
            guild.put("nextJoinAt", Math.min(guild.optLong("nextJoinAt", now + 60L), now + 60L));
        }
    }
    JSONArray recommend = new JSONArray();
    if (path.endsWith("/recommend/list")) {
        JSONObject ids = bots.getJSONObject("botUserIds");
        ArrayList<Long> target = new ArrayList<Long>();
        Iterator<String> keys = ids.keys();
        while (keys.hasNext()) target.add(ids.getLong(keys.next()));
        // Sorting the bot IDs makes the recommendation order stable whatever the key order of
        // botUserIds.
        Collections.sort(target);
        for (long candidate : target) {
            if (!eligible(data, forge, bots, candidate)) continue;
            if (OfflineEconomy.find(invites, "invitedUserId", candidate) == null) {
                JSONObject friend = OfflineGuilds.friendProfile(data, bots, candidate, now);
                JSONArray guests = tables.getJSONArray("guest");
                // The candidate's guest row is replaced rather than duplicated, so repeated
                // listing leaves one row per bot.
                OfflineGuilds.removeFriendRow(guests, "guestUserId", candidate);
                guests.put(OfflineGuilds.guest(userId, friend));
                recommend.put(new JSONObject().put("userId", userId).put("guestId", candidate));
                // At most ten recommendations; candidates already invited or ineligible don't
                // count toward it.
                if (recommend.length() == 10) break;
            }
        }
        // Only this path rewrites the stored recommendation table; other paths return whatever it
        // already holds.
        tables.put("guildRecommendInviteMember", recommend);
    }
    JSONObject result = new JSONObject();
    for (String table : new String[]{"guildMemberInvite", "guildMemberInviteReceive", "guildRecommendInviteMember", "guest"})
        result.put(table, OfflineState.copyJson(tables.getJSONArray(table)));
    return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", result));
}

    static JSONObject local(JSONObject data) throws IOException, JSONException {
    JSONObject info = data.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
    JSONObject locals = data.getJSONObject("forge").optJSONObject("localGuilds");
    JSONObject guild = locals == null ? null : locals.optJSONObject(Long.toString(info.optLong("guildId")));
    // A guildId of 0 or a missing localGuilds entry ends in the same error as a non-leader.
    if (guild == null || guild.getLong("leaderUserId") != info.getLong("userId"))
        throw new IOException("Only the local guild leader can invite members");
    return guild;
}

    static boolean eligible(JSONObject data, JSONObject forge, JSONObject bots, long userId) throws JSONException {
    JSONObject info = data.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
    // A target qualifies only if it is not the player, OfflineBotProfiles.bot finds it, and
    // botGuildIds has no entry for it.
    return userId != info.getLong("userId") && OfflineBotProfiles.bot(bots, userId) != null
        && !forge.getJSONObject("botGuildIds").has(Long.toString(userId));
}

    static boolean pending(JSONObject data, long guildId) throws JSONException {
    JSONArray invites = data.getJSONObject("tables").getJSONArray("guildMemberInvite");
    // True as soon as any invite row carries this guildId; rows without guildId count as 0.
    for (int i = 0; i < invites.length(); i++) if (invites.getJSONObject(i).optLong("guildId") == guildId) return true;
    return false;
}

    static boolean handles(String path) {
    // Exact matches only; paths with query strings or trailing slashes are not claimed.
    return Arrays.asList("/api/guild/invite/list", "/api/guild/invite/recommend/list",
        "/api/guild/invite", "/api/guild/invite/cancel", "/api/guild/invite/member/list").contains(path);
}

    static boolean arrive(JSONObject data, JSONObject local, JSONObject forge, JSONObject bots) throws JSONException {
    JSONArray invites = data.getJSONObject("tables").getJSONArray("guildMemberInvite");
    for (int i = 0; i < invites.length(); i++) {
        JSONObject row = invites.getJSONObject(i);
        // Invites for other guilds are left untouched.
        if (row.optLong("guildId") != local.getLong("guildId")) continue;
        long userId = row.getLong("invitedUserId");
        // The first eligible invitee for this guild becomes a member, named by its profile's name
        // or else its key, and its invite is consumed; returning at once admits at most one per
        // call.
        if (eligible(data, forge, bots, userId)) {
            JSONObject profile = OfflineBotProfiles.bot(bots, userId);
            String key = profile.getString("key");
            local.getJSONArray("members").put(new JSONObject().put("key", key).put("userId", userId)
                .put("name", profile.optString("name", key)));
            invites.remove(i);
            return true;
        }
        // Ineligible invites for this guild are dropped, and the index steps back so the row
        // shifted into this slot is checked next.
        invites.remove(i);
        i--;
    }
    return false;
}
}
