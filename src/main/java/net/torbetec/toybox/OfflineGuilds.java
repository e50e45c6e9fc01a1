/*
 * Serves the offline guild and friend endpoints by reading and rewriting a JSON save in place.
 * `response` routes by URL: friend actions go to `friends`, while guild actions may first run a
 * side step (`form`, settings update or `arrivals`), then work on a config that `localConfig`
 * merges with the player's own guilds. Join, leave, form, chat send and friend changes are
 * recorded under the request's `_offlineRequestId` in the save's `forge` object, so a retried
 * request does not apply twice. Most guild calls end with `materialize` rebuilding the guild,
 * member and guest tables and `localChat` updating the chat room, in that order. The answer is a
 * `code` 0 object whose `table.replace` maps table names to snapshots of the affected `tables`
 * arrays.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; each method works on the passed save, with `tables` holding the rows sent
 * back to the client and `forge` holding local bookkeeping such as receipts, local guilds, chat
 * rooms and remembered bot profiles.
 */
public final class OfflineGuilds {

    static JSONObject response(JSONObject save, String url, JSONObject request,
            JSONObject config, JSONObject master, long now) throws IOException,
            JSONException {
        // Always asks for the full table answer, so a call that reaches the end of the private
        // overload never gets null back.
        return response(save, url, request, config, master, now, true);
    }

    /**
     * With `wholeTable` false the tables are still updated but the method returns null after chat
     * handling; `prepareTop` uses this.
     */
    private static JSONObject response(JSONObject save, String url, JSONObject request,
            JSONObject config, JSONObject master, long now, boolean wholeTable)
            throws IOException, JSONException {
        // Friend URLs return straight away and skip all guild checks, including the public id
        // migration further down.
        if (url.startsWith("/api/friend/")) {
            return friends(save, url, request, master, now);
        }
        if (url.equals("/api/guild/form")) {
            // Forming a guild falls through, and because the form URL is on the allowed list the
            // new guild is then materialized and `info` is added to the answer.
            form(save, request, config, now);
        }
        if (url.equals("/api/guild/info/update")) {
            OfflineGuildSettings.update(save, request, now);
        }
        if (url.equals("/api/guild/top") || url.equals("/api/guild/chat/receive")) {
            // Arrivals run before the merged config is built below, so a bot that joins now
            // already shows up in this same answer.
            arrivals(save, config, master, now);
        }
        // Everything below works on the config with the player's local guilds merged in.
        JSONObject active = localConfig(save, config);
        if (OfflineGuildInvites.handles(url)) {
            // Invite endpoints answer from the merged config and return without rebuilding the
            // guild tables.
            return OfflineGuildInvites.response(save, url, request, active, master, now);
        }
        // Mission refresh changes nothing and just hands back the two stored mission tables.
        if (url.equals("/api/guild/mission/refresh")) {
            JSONObject tables = save.getJSONObject("tables");
            JSONObject replace = new JSONObject();
            for (String name : new String[]{"guildMission", "guildMissionStatus"}) {
                replace.put(name, OfflineState.copyJson(tables.getJSONArray(name)));
            }
            return new JSONObject().put("code", 0).put("table",
                    new JSONObject().put("replace", replace));
        }
        if (url.equals("/api/guild/join/request/list")) {
            long guildId = request.getLong("guildId");
            if (guildId != 0) {
                // The lookup result is dropped; the call only makes an unknown guild or a roster
                // above 11 fail the request.
                OfflineGuilds.definition(active, guildId);
            }
            JSONObject tables = save.getJSONObject("tables");
            JSONObject replace = new JSONObject();
            for (String name : new String[]{
                "guildJoinRequest", "guildJoinRequestReceive"}) {
                replace.put(name, OfflineState.copyJson(tables.getJSONArray(name)));
            }
            return new JSONObject().put("code", 0).put("table",
                    new JSONObject().put("replace", replace));
        }
        if (url.equals("/api/guild/agreement")) {
            JSONObject tables = save.getJSONObject("tables");
            JSONArray agreements = tables.getJSONArray("guildClosedChatAgreement");
            int version = active.getInt("agreementVersion");
            // One agreement row is kept per version; when a row for the config's current version
            // already exists nothing is added, but the whole array is still returned.
            if (OfflineEconomy.find(agreements, "version", version) == null) {
                agreements.put(new JSONObject()
                        .put("userId", tables.getJSONArray("info").getJSONObject(0).getLong("userId"))
                        .put("version", version).put("lastAgreeAt", now));
            }
            return new JSONObject().put("code", 0).put("table",
                    new JSONObject().put("replace", new JSONObject().put("guildClosedChatAgreement",
                            OfflineState.copyJson(agreements))));
        }
        // Runs for every guild request that gets past the early returns above, before any
        // membership or table work.
        OfflineBots.migratePublicIds(save, master);
        JSONObject tables = save.getJSONObject("tables");
        JSONObject info = tables.getJSONArray("info").getJSONObject(0);
        JSONObject forge = save.getJSONObject("forge");
        JSONObject ledger = forge.optJSONObject("guildMembership");
        // The membership ledger is created on first use and keeps its receipts under
        // `forge.guildMembership`.
        if (ledger == null) {
            ledger = new JSONObject().put("receipts", new JSONObject());
            forge.put("guildMembership", ledger);
        }
        JSONObject receipts = ledger.getJSONObject("receipts");
        boolean join = url.equals("/api/guild/join/request");
        boolean leave = url.equals("/api/guild/leave");
        if (join || leave) {
            // The receipt key joins URL and request id, for example "/api/guild/leave:r7"; a retry
            // with the same key skips the state change but still rebuilds and returns the tables.
            String key = url + ":" + request.getString("_offlineRequestId");
            if (!receipts.has(key)) {
                long before = info.optLong("guildId");
                // Leaving always moves the player to guild 0.
                long after = join ? request.getLong("guildId") : 0;
                if (join) {
                    // The target must exist in the merged config and pass the roster check before
                    // anything is written.
                    definition(active, after);
                    // Rejoining the guild the player is already in is allowed and only renews
                    // `lastGuildJoinedAt`.
                    if (before != 0 && before != after) {
                        throw new IOException("Leave your current guild before joining another");
                    }
                } else if (before != 0) {
                    // Leaving while already at guild 0 skips the lookup and just records the
                    // receipt.
                    definition(active, before);
                }
                // Only a local guild that the player leads needs extra work on leave; a guild led
                // by someone else is left as it is.
                if (leave && forge.optJSONObject("localGuilds") != null) {
                    JSONObject localGuild = forge.getJSONObject("localGuilds")
                            .optJSONObject(Long.toString(before));
                    if (localGuild != null && localGuild.getLong("leaderUserId") == info.getLong("userId")) {
                        if (localGuild.getJSONArray("members").length() == 0) {
                            // With no roster left the local guild is deleted outright.
                            forge.getJSONObject("localGuilds").remove(Long.toString(before));
                        } else {
                            // The first roster member takes over as leader.
                            localGuild.put("leaderUserId", localGuild.getJSONArray("members")
                                    .getJSONObject(0).getLong("userId"));
                        }
                        // The merged config is rebuilt so a deleted guild is no longer in it when
                        // `materialize` runs below.
                        active = OfflineGuilds.localConfig(save, config);
                    }
                }
                // A leave sets both the guild id and the join time to 0.
                info.put("guildId", after).put("lastGuildJoinedAt", after == 0 ? 0 : now);
                // The receipt stores the before and after guild ids with the time, marking this
                // request id as applied.
                receipts.put(key, new JSONObject().put("before", before).put("after", after)
                        .put("at", now));
            }
        } else if (!url.equals("/api/guild/search") && !Arrays.asList(new String[]{"/api/guild/info/update",
                "/api/guild/form", "/api/guild/search/friend", "/api/guild/search/recommend", "/api/guild/top",
                "/api/guild/timeline/receive", "/api/guild/chat/receive", "/api/guild/chat/refresh",
                "/api/guild/chat/send", "/api/guild/board/receive", "/api/guild/board/refresh"}).contains(url)) {
            throw new IOException("Unsupported local guild action");
        }
        // Without guild missions the mission guide tutorial is marked done, with no rewards.
        boolean deferredGuide = false;
        // The guide row is only added when the player is in a guild, the config does not offer
        // missions and the tutorial table has no row with that id yet, so it happens once.
        if (info.optLong("guildId") != 0
                && !active.optBoolean("missionsAvailable", false)
                && OfflineEconomy.find(tables.getJSONArray("tutorial"),
                "tutorialId", 100000040L) == null) {
            tables.getJSONArray("tutorial").put(new JSONObject().put("userId",
                    info.getLong("userId")).put("tutorialId", 100000040L));
            // A note of the skipped guide is kept in the membership ledger next to the receipts.
            ledger.put("deferredMissionGuide", new JSONObject()
                    .put("tutorialId", 100000040L).put("at", now)
                    .put("reason", "Forced guild-top mission guide skipped "
                            + "while guild missions are unavailable; no rewards"));
            deferredGuide = true;
        }
        if (!active.optBoolean("missionsAvailable", false)) {
            // A true result from `guildGuides` also puts the tutorial table into the answer.
            deferredGuide |= OfflineProgression.guildGuides(save);
        }
        // The request's `guildId` (0 when absent) is the wanted guild, so a searched guild gets
        // full guest profiles for its members.
        OfflineGuilds.materialize(save, active, master, now,
                request.optLong("guildId"), wholeTable);
        // Chat must run after `materialize`, because it writes `lastChatId` into the freshly
        // rebuilt guild row; in the other order the rebuild would wipe that value.
        OfflineGuilds.localChat(save, url, request, active, now);
        if (!wholeTable) {
            // Only the `prepareTop` path gets here with `wholeTable` false.
            return null;
        }
        JSONObject replace = new JSONObject();
        if (deferredGuide) {
            // The tutorial table is only sent when a guide row was added in this call.
            replace.put("tutorial", OfflineState.copyJson(tables.getJSONArray("tutorial")));
        }
        for (String name : new String[]{
            "guild", "guildMember", "guest", "guildNotification", "guildChat"
        }) {
            // These five tables are always sent on the full path; the branches below may swap out
            // the `guild` entry.
            replace.put(name, OfflineState.copyJson(tables.getJSONArray(name)));
        }
        // Friend search narrows the guild table to guilds of followed users, found through
        // `botGuildIds`, which maps a user id string to a guild id; a follow of "5" with
        // `botGuildIds["5"] = 77` includes guild 77.
        if (url.equals("/api/guild/search/friend")) {
            Set<Long> guildIds = new HashSet<>();
            JSONArray follows = tables.getJSONArray("follow");
            JSONObject botGuildIds = active.getJSONObject("botGuildIds");
            for (int i = 0; i < follows.length(); i++) {
                String followed = Long.toString(follows.getJSONObject(i).getLong("followUserId"));
                if (botGuildIds.has(followed)) {
                    guildIds.add(botGuildIds.getLong(followed));
                }
            }
            JSONArray guilds = new JSONArray();
            // This reads the guild table that `materialize` has just rebuilt.
            JSONArray master_ = tables.getJSONArray("guild");
            for (int i = 0; i < master_.length(); i++) {
                if (guildIds.contains(master_.getJSONObject(i).getLong("guildId"))) {
                    guilds.put(OfflineState.copyObject(master_.getJSONObject(i)));
                }
            }
            replace.put("guild", guilds)
                    .put("follow", OfflineState.copyJson(follows))
                    .put("follower", OfflineState.copyJson(tables.getJSONArray("follower")));
        }
        if (url.equals("/api/guild/search")) {
            JSONArray guilds = new JSONArray();
            long target = request.optLong("guildId");
            // Search is an exact id lookup; an unknown id yields an empty guild list rather than
            // an error.
            JSONObject guild = OfflineEconomy.find(tables.getJSONArray("guild"),
                    "guildId", target);
            if (guild != null) {
                guilds.put(OfflineState.copyObject(guild));
            }
            replace.put("guild", guilds);
        }
        if (join || leave || url.equals("/api/guild/form")) {
            // The info row is sent only for actions that can change the player's guild id.
            replace.put("info", OfflineState.copyJson(tables.getJSONArray("info")));
        }
        if (leave) {
            // After a leave the guild list is sent empty, replacing the snapshot put in above.
            replace.put("guild", new JSONArray());
        }
        return new JSONObject().put("code", 0).put("table", new JSONObject().put("replace", replace));
    }


    // Runs the guild-top update without building a response.
    static void prepareTop(JSONObject save, JSONObject config, JSONObject master, long now)
            throws IOException, JSONException {
        // The empty request gives no request id and a wanted guild of 0; the URL is on the allowed
        // list, so arrivals, materialize and chat all run, and the null result is discarded.
        response(save, "/api/guild/top", new JSONObject(), config, master, now, false);
    }

    // Local guild chat: stores the player's messages and adds deterministic bot lines and sticker replies.
    static void localChat(JSONObject save, String family, JSONObject request,
            JSONObject config, long now) throws IOException, JSONException {
        // Each guild's chat is kept in `forge.guildChats` under its guild id string, and
        // `tables.guildChat` is only a view of the current guild's room.
        JSONObject tables = save.getJSONObject("tables");
        JSONObject info = tables.getJSONArray("info").getJSONObject(0);
        long guildId = info.optLong("guildId");
        long userId = info.getLong("userId");
        if (guildId == 0) {
            // Outside a guild the client chat table is cleared, but stored rooms stay in `forge`.
            tables.put("guildChat", new JSONArray());
            return;
        }
        // The guild must exist in the passed config, which from `response` is the merged one, so
        // local guilds resolve too.
        JSONObject guild = OfflineGuilds.definition(config, guildId);
        JSONObject forge = save.getJSONObject("forge");
        JSONObject rooms = forge.optJSONObject("guildChats");
        if (rooms == null) {
            rooms = new JSONObject();
            forge.put("guildChats", rooms);
        }
        String key = Long.toString(guildId);
        JSONObject room = rooms.optJSONObject(key);
        if (room == null) {
            // A new room starts ids at 1 and `nextBotAt` at 0, so the first call for a room posts
            // a bot line at once.
            room = new JSONObject().put("rows", new JSONArray()).put("receipts", new JSONObject())
                    .put("nextId", 1).put("nextBotAt", 0);
            rooms.put(key, room);
        }
        JSONArray rows = room.getJSONArray("rows");
        JSONObject receipts = room.getJSONObject("receipts");
        if (family.equals("/api/guild/chat/send")) {
            String receipt = request.getString("_offlineRequestId");
            // A repeated request id posts nothing new.
            if (!receipts.has(receipt)) {
                String message = request.optString("message", "").trim();
                long fixed = request.optLong("fixedMessageId");
                long stamp = request.optLong("stampId");
                // The trimmed text may be up to 1000 characters; empty text is accepted only with
                // a fixed message or a positive sticker id.
                if (message.length() > 1000 || (message.length() == 0 && fixed == 0
                        && stamp <= 0)) {
                    throw new IOException("Empty or oversized guild message");
                }
                // Fixed message ids must fall in the inclusive range 800000000001 to 800000000015.
                if (fixed != 0 && (fixed < 800000000001L || fixed > 800000000015L)) {
                    throw new IOException("Unknown fixed guild message");
                }
                // A request whose `battleLog` is absent or JSON null passes; any other value
                // fails.
                if (!request.isNull("battleLog")) {
                    throw new IOException("Guild battle-log attachments pending");
                }
                if (stamp > 0) {
                    // The sticker must appear in the config's `chatStampIds`; the loop scans the
                    // whole list.
                    JSONArray stampIds = config.getJSONArray("chatStampIds");
                    boolean found = false;
                    for (int i = 0; i < stampIds.length(); i++) {
                        found |= stampIds.getLong(i) == stamp;
                    }
                    if (!found) {
                        throw new IOException("Unknown guild sticker");
                    }
                }
                OfflineGuilds.chatRow(room, userId, guildId, userId, message, fixed,
                        Math.max(0, stamp), now);
                receipts.put(receipt, now);
                // A single pending reply is scheduled 30 after the first unanswered message; later
                // sends before it fires do not push it back.
                if (!room.has("replyAt")) {
                    room.put("replyAt", now + 30);
                }
            }
        }
        // A bot line needs a non-empty roster and `nextBotAt` reached; each line moves `nextBotAt`
        // 900 past the current time.
        if (guild.getJSONArray("members").length() > 0 && now >= room.optLong("nextBotAt")) {
            JSONArray members = guild.getJSONArray("members");
            String[] routine = {
                "Hi hi ^^", "Good luck on your pulls today!",
                "Leveling the whole roster slowly.", "Healers carry this game, change my mind",
                "Guild is looking strong this week :)",
                "Don't forget your dailies before reset!", "See you all tomorrow ^o^",
                "Point exchange is the real MVP"
            };
            // `botCycle` counts bot lines per room; the first one (cycle 0) is always the welcome
            // line.
            long cursor = room.optLong("botCycle");
            // Author and text come from two seeds of the room key and cycle; `floorMod` keeps the
            // index in range even for a negative seed, for example seed -3 with 4 members gives
            // index 1.
            int author = (int) Math.floorMod(OfflineBots.seed(key + ":" + cursor),
                    members.length());
            int index = (int) Math.floorMod(OfflineBots.seed(key + ":text:" + cursor), 8L);
            String text = routine[index];
            if (cursor == 0) {
                text = "New member? Welcome! :D";
            } else {
                // A recent, not yet answered audit event picks a matching reaction line.
                JSONArray audit = forge.optJSONArray("audit");
                // The audit is scanned from its last entry backwards and stops at an event no
                // newer than the last one reacted to or older than 86400 before now.
                if (audit != null) {
                    for (int i = audit.length() - 1; i >= 0; i--) {
                        JSONObject event = audit.getJSONObject(i);
                        long at = event.optLong("at");
                        if (at <= room.optLong("lastActivityAt") || at < now - 86400) {
                            break;
                        }
                        String kind = event.optString("sourceKind");
                        // The first event of a known kind picks the line and moves
                        // `lastActivityAt` to its time, so the same event is not reacted to again;
                        // events of other kinds are stepped over.
                        if (kind.equals("scout")) {
                            room.put("lastActivityAt", at);
                            text = "Good luck on your pulls today!";
                            break;
                        }
                        if (kind.startsWith("ordinal")) {
                            room.put("lastActivityAt", at);
                            text = "Ordinal is brutal today >_<";
                            break;
                        }
                        if (kind.equals("quest")) {
                            room.put("lastActivityAt", at);
                            text = "Healers carry this game, change my mind";
                            break;
                        }
                        if (kind.equals("login")) {
                            room.put("lastActivityAt", at);
                            text = "Daily login done o7";
                            break;
                        }
                    }
                }
            }
            // Bot lines carry no fixed message and no sticker.
            OfflineGuilds.chatRow(room, userId, guildId, members.getJSONObject(author)
                    .getLong("userId"), text, 0, now);
            room.put("botCycle", cursor + 1).put("nextBotAt", now + 900);
        }
        if (guild.getJSONArray("members").length() > 0 && room.has("replyAt")
                && now >= room.getLong("replyAt")) {
            JSONArray members = guild.getJSONArray("members");
            JSONArray stamps = config.getJSONArray("chatReplyStampIds");
            // One seed from the room key and reply time picks both the speaker and the sticker;
            // `chatReplyStampIds` must not be empty, since `floorMod` by zero throws.
            long seed = OfflineBots.seed(key + ":reply:" + room.getLong("replyAt"));
            long speaker = members.getJSONObject((int) Math.floorMod(seed, (long) members.length()))
                    .getLong("userId");
            long stampId = stamps.getLong((int) Math.floorMod(seed, (long) stamps.length()));
            OfflineGuilds.chatRow(room, userId, guildId, speaker, "", 0, stampId, now);
            // Removing `replyAt` lets the next player message schedule a fresh reply.
            room.remove("replyAt");
        }
        // Only the newest 100 rows are kept; `nextId` keeps counting, so trimmed ids are never
        // handed out again.
        while (rows.length() > 100) {
            rows.remove(0);
        }
        // The client table is rebuilt from the stored room rows on every call.
        tables.put("guildChat", (JSONArray) OfflineState.copyJson(rows));
        JSONObject guildRow = OfflineEconomy.find(tables.getJSONArray("guild"), "guildId", guildId);
        // The guild row gets the id of the newest chat row, and is only updated when it is in the
        // rebuilt table and the room has rows.
        if (guildRow != null && rows.length() > 0) {
            guildRow.put("lastChatId", rows.getJSONObject(rows.length() - 1).getLong("id"))
                    .put("lastChatUpdatedAt", now);
        }
    }

    /**
     * Shorthand for a row without a sticker.
     */
    static void chatRow(JSONObject room, long userId, long guildId, long speaker,
            String text, long fixed, long updatedAt) throws JSONException {
        chatRow(room, userId, guildId, speaker, text, fixed, 0, updatedAt);
    }

    static void chatRow(JSONObject room, long userId, long guildId, long speaker,
            String text, long fixed, long stamp, long updatedAt) throws JSONException {
        // Ids come from the room's `nextId`, which is bumped before the row is added; `userId` is
        // the save owner and `speaker` the author, and battle-log fields are always 0.
        long id = room.getLong("nextId");
        room.put("nextId", id + 1);
        room.getJSONArray("rows").put(new JSONObject()
                .put("userId", userId).put("guildId", guildId).put("id", id)
                .put("speakerUserId", speaker).put("text", text).put("updatedAt", updatedAt)
                .put("isDeleted", false)
                .put("fixedMessageId", fixed).put("stampId", stamp).put("battleLogId", 0)
                .put("battleLogType", 0));
    }

    // Looks up a guild in the config and enforces the 11-member roster cap.
    static JSONObject definition(JSONObject config, long guildId) throws IOException,
            JSONException {
        // Looks in the config's `guilds` array by `guildId` and throws when nothing matches.
        JSONObject guild = OfflineEconomy.find(config.getJSONArray("guilds"), "guildId", guildId);
        if (guild == null) {
            throw new IOException("Unknown local guild");
        }
        // Exactly 11 members passes; `materialize` then hides one for the player.
        if (guild.getJSONArray("members").length() > 11) {
            throw new IOException("Guild roster exceeds the original 11-member capacity");
        }
        return guild;
    }

    /**
     * Adds at most one member per call to the player's own local guild and then schedules the next
     * arrival.
     */
    static void arrivals(JSONObject save, JSONObject config, JSONObject master, long now)
            throws JSONException {
        JSONObject forge = save.getJSONObject("forge");
        JSONObject localGuilds = forge.optJSONObject("localGuilds");
        long guildId = save.getJSONObject("tables").getJSONArray("info")
                .getJSONObject(0).optLong("guildId");
        // Local guilds are keyed by guild id string; a player in a config guild or in none finds
        // nothing here.
        JSONObject guild = localGuilds == null ? null : localGuilds.optJSONObject(Long.toString(guildId));
        // Only the player's own local guild gets arrivals, once due, while under capacity and, in
        // approval mode, only with a pending request.
        if (guild == null || (guild.optBoolean("isRequiredApproval")
                && !OfflineGuildInvites.pending(save, guildId)) || now < guild.getLong("nextJoinAt")
                || guild.getJSONArray("members").length() >= 10) {
            return;
        }
        // The merged config covers bots already placed in config guilds and in any local guild.
        JSONObject active = localConfig(save, config);
        JSONObject occupied = active.getJSONObject("botGuildIds");
        JSONObject recycledIds = master.getJSONObject("botUserIds");
        ArrayList<String> candidates = new ArrayList<>();
        // Candidates are `botUserIds` keys whose user id has no guild yet.
        for (Iterator<String> it = recycledIds.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!occupied.has(Long.toString(recycledIds.getLong(key)))) {
                candidates.add(key);
            }
        }
        // Sorting makes the pick independent of the JSON key order.
        Collections.sort(candidates);
        // Invites are handled first; otherwise an open guild takes a deterministic free bot.
        boolean invited = OfflineGuildInvites.arrive(save, guild, active, master);
        if (!invited && !candidates.isEmpty() && !guild.optBoolean("isRequiredApproval")) {
            // The index is `floorMod(seed(guildId:memberCount:nextJoinAt), candidates)`, for
            // example seed 12 with 5 candidates picks the third key; approval guilds never take a
            // free bot this way.
            String key = candidates.get((int) Math.floorMod(OfflineBots.seed(guildId + ":"
                    + guild.getJSONArray("members").length() + ":" + guild.getLong("nextJoinAt")),
                    candidates.size()));
            // The member name falls back to the key when the bot has no `name`.
            JSONObject stable = OfflineBotProfiles.bot(master, recycledIds.getLong(key));
            guild.getJSONArray("members").put(new JSONObject().put("key", key)
                    .put("userId", recycledIds.getLong(key))
                    .put("name", stable.optString("name", key)));
        }
        // The next arrival is set between 3600 and 21600 after now, for example a `floorMod`
        // result of 0 gives now + 3600, and this also runs when no one joined.
        guild.put("nextJoinAt", now + 3600
                + Math.floorMod(OfflineBots.seed(guildId + ":join:" + now), 18001L));
    }

    /**
     * Without local guilds the config object itself is returned; otherwise a copy gets each local
     * guild appended and each member's user id mapped to that guild in `botGuildIds`.
     */
    static JSONObject localConfig(JSONObject save, JSONObject config)
            throws JSONException {
        JSONObject localGuilds = save.getJSONObject("forge").optJSONObject("localGuilds");
        if (localGuilds == null) {
            return config;
        }
        JSONObject active = OfflineState.copyObject(config);
        for (Iterator<String> it = localGuilds.keys(); it.hasNext(); ) {
            JSONObject guild = localGuilds.getJSONObject(it.next());
            // The appended entry is the same object stored in `forge.localGuilds`, so changes made
            // through the merged config land in the save.
            active.getJSONArray("guilds").put(guild);
            JSONArray members = guild.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                active.getJSONObject("botGuildIds").put(Long.toString(members.getJSONObject(i)
                        .getLong("userId")), guild.getLong("guildId"));
            }
        }
        return active;
    }

    static void materialize(JSONObject save, JSONObject config, JSONObject master,
            long now) throws IOException, JSONException {
        // Rebuilds with no wanted guild and as a full table.
        materialize(save, config, master, now, 0L);
    }

    static void materialize(JSONObject save, JSONObject config, JSONObject master,
            long now, long wantedGuildId) throws IOException, JSONException {
        // Rebuilds as a full table for the given wanted guild.
        materialize(save, config, master, now, wantedGuildId, true);
    }

    // Rebuilds the guild, guildMember and guest tables from the guild config.
    static void materialize(JSONObject save, JSONObject config, JSONObject master,
            long now, long wantedGuildId, boolean wholeTable)
            throws IOException, JSONException {
        // Every call replaces the guild, member and guest tables wholesale, so their old rows do
        // not survive apart from the guests filtered below.
        JSONObject tables = save.getJSONObject("tables");
        JSONObject info = tables.getJSONArray("info").getJSONObject(0);
        long userId = info.getLong("userId");
        long joined = info.optLong("guildId");
        if (joined != 0) {
            // A joined guild that is missing or over 11 members fails before any table is touched.
            OfflineGuilds.definition(config, joined);
        }
        JSONArray guilds = new JSONArray();
        JSONArray members = new JSONArray();
        JSONArray guests = new JSONArray();
        JSONArray oldGuests = tables.getJSONArray("guest");
        // `botGuildIds` lists every user id that sits in some guild of this config.
        JSONObject cacheIds = config.getJSONObject("botGuildIds");
        // Keep guests that are not guild bots, the reserved bot id or the player.
        for (int i = 0; i < oldGuests.length(); i++) {
            JSONObject guest = oldGuests.getJSONObject(i);
            long guestId = guest.getLong("guestUserId");
            // Dropped guests are those that are added again below from fresh profiles.
            if (!cacheIds.has(Long.toString(guestId)) && guestId != 9000000000031L
                    && guestId != userId) {
                guests.put(guest);
            }
        }
        // Followed users, followers and the quest supporter always get a full guest profile.
        Set<Long> keptFollowGuests = new HashSet<>();
        // User ids from both follow tables are collected; a missing column counts as 0.
        for (String table : new String[]{"follow", "follower"}) {
            JSONArray rows = tables.getJSONArray(table);
            String column = table.equals("follow") ? "followUserId" : "followerUserId";
            for (int i = 0; i < rows.length(); i++) {
                keptFollowGuests.add(rows.getJSONObject(i).optLong(column));
            }
        }
        JSONArray questSetting = tables.getJSONArray("questSetting");
        if (questSetting.length() > 0) {
            // Only the first quest setting row's supporter is kept.
            keptFollowGuests.add(questSetting.getJSONObject(0).optLong("supporterUserId"));
        }
        JSONArray localGuilds = config.getJSONArray("guilds");
        // The pooled bot map is built once, and only when some member needs a full profile.
        Map<String, JSONObject> publicBots = null;
        for (int g = 0; g < localGuilds.length(); g++) {
            JSONObject source = localGuilds.getJSONObject(g);
            long current = source.getLong("guildId");
            long leader = source.getLong("leaderUserId");
            JSONArray originalMembers = (JSONArray) OfflineState.copyJson(source.getJSONArray("members"));
            // Example: 11 listed members in the joined guild leaves 10 shown plus the player, so
            // `memberCount` is 11.
            if (current == joined && originalMembers.length() == 11) {
                // A full joined guild drops its last generic non-leader member to make room for the player.
                int hidden = -1;
                for (int i = originalMembers.length() - 1; i >= 0; i--) {
                    if (originalMembers.getJSONObject(i).getString("key").startsWith("generic.")
                            && originalMembers.getJSONObject(i).getLong("userId") != leader) {
                        hidden = i;
                        break;
                    }
                }
                if (hidden < 0) {
                    // A full guild whose members are all the leader or non-generic cannot take the
                    // player.
                    throw new IOException("No guild place can be reserved");
                }
                originalMembers.remove(hidden);
            }
            // Rank, combat power and sub-leader fields are fixed values; `atmosphereType` falls
            // back to 1.
            JSONObject visibleGuild = new JSONObject()
                    .put("userId", userId).put("guildId", current).put("leaderUserId", leader)
                    .put("leaderUserRank", 1).put("subLeaderUserId", 0)
                    .put("guildRank", 1).put("guildLastRaidEventRank", 0)
                    .put("comment", source.getString("comment"))
                    .put("iconItemId", source.getLong("iconItemId"))
                    .put("atmosphereType", source.optInt("atmosphereType", 1))
                    .put("totalCombatPower", 0)
                    .put("isRequiredApproval", source.optBoolean("isRequiredApproval", false));
            int visibleMembers = originalMembers.length();
            // Only the joined guild counts the player as a member.
            int compare = joined < current ? -1 : joined == current ? 0 : 1;
            visibleGuild.put("memberCount", visibleMembers + (compare == 0 ? 1 : 0))
                    .put("name", source.getString("name"))
                    .put("lastUpdatedAt", source.optLong("lastUpdatedAt", 1792713600L))
                    .put("raidEventDefeatPointBonusHour", source.optInt("raidEventDefeatPointBonusHour"))
                    .put("raidEventDefeatPointBonusTime", 0);
            guilds.put(visibleGuild);
            for (int i = 0; i < originalMembers.length(); i++) {
                long bot = originalMembers.getJSONObject(i).getLong("userId");
                // A member gets only a member row, without a guest profile, when the guild is
                // neither joined nor wanted, the member is not followed, following or the
                // supporter, and, on a full rebuild, is not the leader; with `wholeTable` false
                // leaders also get only a member row.
                if (current != joined && current != wantedGuildId
                        && (!wholeTable || bot != leader) && !keptFollowGuests.contains(bot)) {
                    members.put(member(userId, current, bot, bot == leader, 1792713600L));
                } else {
                    if (publicBots == null) {
                        publicBots = new HashMap<>();
                        for (JSONObject pooled : OfflineBots.roster(save, master, "guilds")) {
                            publicBots.put(pooled.getString("key"), pooled);
                        }
                    }
                    JSONObject originalMember = originalMembers.getJSONObject(i);
                    // Members are matched to the pooled roster by `key`; those not in it are built
                    // through `fallback`.
                    JSONObject bot_ = publicBots.get(originalMember.getString("key"));
                    if (bot_ == null) {
                        bot_ = fallback(originalMember, save, master);
                    }
                    long canonicalId = originalMember.getLong("userId");
                    // The member's listed user id must equal the descriptor's `userId` and must
                    // not be the player's own id.
                    if (canonicalId == userId || canonicalId != bot_.getLong("userId")) {
                        throw new IOException("Guild bot identity collision");
                    }
                    JSONObject profile = OfflineBotProfiles.supportProfile(save,
                            OfflineBots.party(bot_, master, now), bot_, master, now);
                    // The guest profile is tagged with this guild so the client sees the bot in
                    // it.
                    profile.getJSONObject("info").put("guildId", current);
                    guests.put(OfflineGuilds.guest(userId, profile));
                    members.put(member(userId, current, canonicalId, canonicalId == leader,
                            1792713600L));
                    // Keep a remembered bot profile's guild in sync.
                    JSONObject rememberedBots = save.getJSONObject("forge")
                            .optJSONObject("botProfiles");
                    // Remembered profiles are stored under `forge.botProfiles.rows` by user id
                    // string.
                    if (rememberedBots != null && rememberedBots.getJSONObject("rows")
                            .has(Long.toString(canonicalId))) {
                        rememberedBots.getJSONObject("rows").getJSONObject(
                                Long.toString(canonicalId)).getJSONObject("info")
                                .put("guildId", current);
                    }
                }
            }
            if (compare == 0) {
                boolean syncLeader = leader == userId;
                // The player's own member row is leader only when the guild's leader is the
                // player, and is registered at `lastGuildJoinedAt`, or at now when that is
                // missing.
                members.put(member(userId, current, userId,
                        syncLeader, info.optLong("lastGuildJoinedAt", now)));
            }
        }
        if (joined != 0) {
            // The player's own guest profile is added once, after all guilds.
            guests.put(OfflineGuilds.guest(userId, OfflineGuildSettings.ownProfile(tables)));
        }
        tables.put("guild", guilds).put("guildMember", members).put("guest", guests);
        JSONArray notifications = tables.getJSONArray("guildNotification");
        if (notifications.length() > 0) {
            // Only the first notification row is updated; it follows the current guild and clears
            // both request and invite flags.
            notifications.getJSONObject(0).put("guildId", joined)
                    .put("hasJoinRequested", false).put("hasInvite", false);
        }
    }

    static JSONObject member(long user, long guild, long member, boolean leader,
            long registeredAt) throws JSONException {
        // Leaders get role 1 and everyone else role 3; combat power is always 0.
        return new JSONObject().put("userId", user).put("guildId", guild)
                .put("memberUserId", member).put("combatPower", 0)
                .put("role", leader ? 1 : 3).put("registeredAt", registeredAt)
                .put("isBanUser", false);
    }

    /**
     * Public social profiles return their shared party; anything else must be a known bot and gets
     * a support profile built from the cached friend roster or from `fallback`.
     */
    static JSONObject friendProfile(JSONObject save, JSONObject master,
            long friendId, long now) throws IOException, JSONException {
        // Players with a public social profile use their shared party.
        JSONObject socialProfile = OfflineSocialProfiles.find(save, master, friendId);
        // A social profile without `publicProfile` falls through to the bot path.
        if (socialProfile != null && socialProfile.has("publicProfile")) {
            return OfflineSocialProfiles.party(socialProfile, master, now);
        }
        JSONObject requested = OfflineBotProfiles.bot(master, friendId);
        if (requested == null) {
            throw new IOException("Unknown local bot");
        }
        if (requested.getString("key").startsWith("generic.")) {
            // Generic bots take their display name from the generic name list.
            requested.put("name", master.getJSONArray("genericNames").getString(
                    Integer.parseInt(requested.getString("key").substring(8))));
        }
        JSONObject cacheBot = null;
        // The cached friend roster is searched by user id, and the first match wins.
        for (JSONObject candidate : OfflineBots.roster(save, master, "friends")) {
            if (candidate.getLong("userId") == friendId) {
                cacheBot = candidate;
                break;
            }
        }
        if (cacheBot == null) {
            cacheBot = fallback(requested, save, master);
        }
        JSONObject profile = OfflineBotProfiles.supportProfile(save,
                OfflineBots.party(cacheBot, master, now), cacheBot, master, now);
        JSONObject guildRow = OfflineEconomy.find(save.getJSONObject("tables")
                .getJSONArray("guildMember"), "memberUserId", friendId);
        if (guildRow != null) {
            // A friend who appears in the member table gets that guild id in the profile.
            profile.getJSONObject("info").put("guildId", guildRow.getLong("guildId"));
        }
        return profile;
    }

    /**
     * Handles follow, unfollow and follower removal, keeping receipts in `forge.friendReceipts`
     * keyed by URL and request id and always answering with the follow, follower and guest tables.
     */
    static JSONObject friends(JSONObject save, String url, JSONObject request,
            JSONObject master, long now) throws IOException, JSONException {
        boolean add = url.equals("/api/friend/follow/request");
        boolean remove = url.equals("/api/friend/follow/remove");
        boolean removeFollower = url.equals("/api/friend/follower/remove");
        if (!add && !remove && !removeFollower) {
            throw new IOException("Unknown friend action");
        }
        // Follower removal names its target in `followerUserId`; the other two actions use
        // `followUserId`.
        long friendId = request.getLong(removeFollower ? "followerUserId" : "followUserId");
        JSONObject tables = save.getJSONObject("tables");
        long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
        JSONObject social = OfflineSocialProfiles.find(save, master, friendId);
        // The player cannot follow themselves, and the target must be a social user or a known
        // bot; this check runs even on retries.
        if (friendId == userId || (social == null
                && OfflineBotProfiles.bot(master, friendId) == null)) {
            throw new IOException("Friend must be a known player");
        }
        JSONObject forge = save.getJSONObject("forge");
        JSONObject ledger = forge.optJSONObject("friendReceipts");
        if (ledger == null) {
            ledger = new JSONObject();
            forge.put("friendReceipts", ledger);
        }
        String requestId = request.getString("_offlineRequestId");
        String receipt = url + ":" + requestId;
        // An empty request id is refused; the key is already built but is never checked or stored.
        if (requestId.length() == 0) {
            throw new IOException("Missing friend operation");
        }
        if (ledger.has(receipt)) {
            // A retried id must name the same friend; on a match nothing changes and the tables
            // are just returned.
            if (ledger.getLong(receipt) != friendId) {
                throw new IOException("Friend retry mismatch");
            }
        } else {
            JSONArray follows = tables.getJSONArray("follow");
            JSONArray followers = tables.getJSONArray("follower");
            if (add) {
                JSONObject profile = friendProfile(save, master, friendId, now);
                JSONArray guests = tables.getJSONArray("guest");
                // Any old guest row for this friend is removed first, so the guest table holds one
                // row per friend.
                removeFriendRow(guests, "guestUserId", friendId);
                guests.put(OfflineGuilds.guest(userId, profile));
                OfflineBots.rememberProfile(save, profile);
                // Follow rows are only added when missing, so repeated follows make no duplicates.
                if (OfflineEconomy.find(follows, "followUserId", friendId) == null) {
                    follows.put(new JSONObject().put("userId", userId)
                            .put("followUserId", friendId));
                }
                // Following is recorded as mutual.
                if (OfflineEconomy.find(followers, "followerUserId", friendId) == null) {
                    followers.put(new JSONObject().put("userId", userId)
                            .put("followerUserId", friendId));
                }
            } else if (social != null) {
                // For social users any removal action drops both the follow and the follower row.
                removeFriendRow(follows, "followUserId", friendId);
                removeFriendRow(followers, "followerUserId", friendId);
            } else if (!removeFollower) {
                // For bots an unfollow drops only the follow row.
                removeFriendRow(follows, "followUserId", friendId);
            } else {
                // Bots only lose the one row named by the request.
                removeFriendRow(followers, "followerUserId", friendId);
            }
            // Social users are queued for sync by their public or social code.
            if (social != null) {
                OfflineSocial.queueFriend(save, social.has("publicProfile")
                        ? social.getJSONObject("publicProfile").getString("code")
                        : social.getString("socialCode"), add);
            }
            // The receipt remembers the friend id for the retry check above.
            ledger.put(receipt, friendId);
        }
        JSONObject replace = new JSONObject();
        for (String name : new String[]{"follow", "follower", "guest"}) {
            replace.put(name, OfflineState.copyJson(tables.getJSONArray(name)));
        }
        return new JSONObject().put("code", 0).put("table",
                new JSONObject().put("replace", replace));
    }

    static void removeFriendRow(JSONArray rows, String column, long userId)
            throws JSONException {
        // Walking backwards keeps indexes valid while removing, and every matching row is removed;
        // rows without the column count as user 0.
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.getJSONObject(i).optLong(column) == userId) {
                rows.remove(i);
            }
        }
    }

    static JSONObject guest(long ownerId, JSONObject profile) throws JSONException {
        // The guest row is owned by `ownerId` and keyed by the profile's own user id; the profile
        // must have `info` and `pc`.
        long guestId = profile.getJSONObject("info").getLong("userId");
        JSONObject guest = new JSONObject().put("userId", ownerId).put("guestUserId", guestId);
        for (String name : new String[]{"info", "pc", "equipmentStock", "imaginationStock"}) {
            guest.put(name, profile.get(name));
        }
        JSONObject firstPc = profile.getJSONArray("pc").optJSONObject(0);
        // A missing tracker list becomes empty, and a missing supporter slot becomes a single slot
        // with id 1 and element type 0 built from the first PC, or all zeros when there is no PC.
        return guest.put("profileTrackers", profile.has("profileTrackers")
                ? profile.getJSONArray("profileTrackers") : new JSONArray())
                .put("supporterPcSlot", profile.has("supporterPcSlot")
                ? profile.getJSONArray("supporterPcSlot")
                : new JSONArray().put(new JSONObject().put("userId", guestId).put("id", 1)
                .put("elementType", 0).put("pcId", firstPc == null ? 0 : firstPc.getLong("pcId"))
                .put("weaponEquipmentStockId", firstPc == null ? 0
                        : firstPc.optLong("weaponEquipmentStockId"))
                .put("armorEquipmentStockId", firstPc == null ? 0
                        : firstPc.optLong("armorEquipmentStockId"))
                .put("badgeEquipmentStockId", firstPc == null ? 0
                        : firstPc.optLong("badgeEquipmentStockId"))));
    }

    // Builds a bot descriptor for a guild member that is missing from the cached roster.
    static JSONObject fallback(JSONObject cacheMember, JSONObject save, JSONObject master)
            throws IOException, JSONException {
        // Named bots come from `master.named`; keys starting with "generic." get a generated team.
        String key = cacheMember.getString("key");
        if (!key.startsWith("generic.")) {
            // Named bots reuse their descriptor from the master data.
            JSONArray named = master.getJSONArray("named");
            for (int i = 0; i < named.length(); i++) {
                if (named.getJSONObject(i).getString("key").equals(key)) {
                    JSONObject original = OfflineState.copyObject(named.getJSONObject(i));
                    // Unit ids are the keys of `master.units` read as longs and passed to the team
                    // builder.
                    Set<Long> units = new HashSet<>();
                    for (Iterator<String> it = master.getJSONObject("units").keys();
                            it.hasNext(); ) {
                        units.add(Long.parseLong(it.next()));
                    }
                    // Named fallbacks always get class 6.
                    return original.put("team", OfflineBots.team(original, master, units))
                            .put("class", 6);
                }
            }
            // A named key missing from `master.named` fails the request.
            throw new IOException("Unknown guild member");
        }
        // The available units are sorted before a shuffle seeded by the key, so the same key and
        // pool always give the same team.
        ArrayList<Long> pool = new ArrayList<>(
                OfflineBots.available(save, master));
        Collections.sort(pool);
        // Generic members get a deterministic team seeded by their key.
        Collections.shuffle(pool, new Random(OfflineBots.seed(key + ":guild-team")));
        JSONArray team = new JSONArray();
        // The first six shuffled units form the team; with fewer than six available, the empty
        // slots are 0.
        for (int i = 0; i < 6; i++) {
            team.put(i < pool.size() ? pool.get(i) : 0L);
        }
        // A team where `OfflineBots.count` reports zero units fails the request.
        if (OfflineBots.count(team) == 0) {
            throw new IOException("No released guild bot units");
        }
        // Generic members get a fixed legacy id derived from their index.
        long userId = 9000000200000L + Integer.parseInt(key.substring("generic.".length()));
        return OfflineState.copyObject(cacheMember).put("legacyUserId", userId).put("type", "generic")
                .put("team", team).put("iconUnitId", team.getLong(0))
                .put("class", (int) Math.floorMod(OfflineBots.seed(key), 6L) + 3);
    }

    // Creates a local guild led by the player; a retry with the same request id must match.
    static void form(JSONObject save, JSONObject request, JSONObject config, long now)
            throws IOException, JSONException {
        // Receipts live in `forge.guildFormReceipts`, mapping each request id to the settings it
        // used.
        JSONObject forge = save.getJSONObject("forge");
        JSONObject info = save.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
        JSONObject ledger = forge.optJSONObject("guildFormReceipts");
        if (ledger == null) {
            ledger = new JSONObject();
            forge.put("guildFormReceipts", ledger);
        }
        String operation = request.getString("_offlineRequestId");
        // A request id is required before anything else is read or checked.
        if (operation.length() == 0) {
            throw new IOException("Missing guild operation");
        }
        String name = request.getString("name").trim();
        String comment = request.optString("comment", "").trim();
        long icon = request.getLong("iconId");
        int atmosphere = request.getInt("atmosphereType");
        // The receipt is the JSON text of the trimmed name, trimmed comment, icon, atmosphere and
        // approval flag, for example ["Foxes","",390000003,2,false].
        String receipt = new JSONArray().put(name).put(comment).put(icon).put(atmosphere)
                .put(request.getBoolean("isRequiredApproval")).toString();
        // A matching retry returns before the in-guild check, so resending a successful form does
        // not fail now that the player is in the new guild.
        if (ledger.has(operation)) {
            if (!ledger.getString(operation).equals(receipt)) {
                throw new IOException("Guild creation retry mismatch");
            }
            return;
        }
        if (info.optLong("guildId") != 0) {
            throw new IOException("Leave your current guild before forming another");
        }
        // Trimmed names must be 1 to 40 characters, comments at most 1000, the icon between
        // 390000001 and 390000028, and the atmosphere between 0 and 10.
        if (name.length() == 0 || name.length() > 40 || comment.length() > 1000
                || icon < 390000001L || icon > 390000028L
                || atmosphere < 0 || atmosphere > 10) {
            throw new IOException("Invalid guild settings");
        }
        JSONObject localGuilds = forge.optJSONObject("localGuilds");
        if (localGuilds == null) {
            localGuilds = new JSONObject();
            forge.put("localGuilds", localGuilds);
        }
        // Local guild ids start at 9000000400000 and go up by one per guild; `max` keeps a lower
        // stored counter from reusing ids below the start.
        long guildId = Math.max(9000000400000L, forge.optLong("nextLocalGuildId", 9000000400000L));
        forge.put("nextLocalGuildId", guildId + 1);
        JSONObject guild = new JSONObject().put("guildId", guildId).put("name", name)
                .put("comment", comment).put("iconItemId", icon).put("atmosphereType", atmosphere)
                .put("isRequiredApproval", request.getBoolean("isRequiredApproval"))
                .put("leaderUserId", info.getLong("userId")).put("members", new JSONArray())
                .put("createdAt", now).put("nextJoinAt", now + 300);
        localGuilds.put(Long.toString(guildId), guild);
        // The player joins the new guild right away.
        info.put("guildId", guildId).put("lastGuildJoinedAt", now);
        ledger.put(operation, receipt);
        // The membership ledger is made ready here for later join and leave receipts.
        if (!forge.has("guildMembership")) {
            forge.put("guildMembership", new JSONObject().put("receipts", new JSONObject()));
        }
    }

}
