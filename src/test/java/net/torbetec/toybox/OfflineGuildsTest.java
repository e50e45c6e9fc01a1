package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineGuildsTest {
    private static final long NOW = 1_800_000_000L;
    private static final long FIRST_LOCAL = 9_000_000_400_000L;
    private static final long BOT_LEADER = 9_000_000_100_005L, BOT_MEMBER = 9_000_000_100_001L;

    private final JSONObject master;
    private final JSONObject config;

    public OfflineGuildsTest() throws Exception {
        master = CompetitionFixtures.rankingContent();
        config = new JSONObject()
                .put("guilds", new JSONArray().put(new JSONObject().put("guildId", 77).put("name", "Base")
                        .put("comment", "").put("iconItemId", 390_000_001L).put("leaderUserId", BOT_LEADER)
                        .put("members", new JSONArray().put(new JSONObject().put("key", "generic.5")
                                .put("userId", BOT_LEADER).put("name", "Bot 5")))))
                .put("botGuildIds", new JSONObject().put(Long.toString(BOT_LEADER), 77))
                .put("chatReplyStampIds", new JSONArray().put(1)).put("chatStampIds", new JSONArray().put(1))
                .put("agreementVersion", 1);
    }

    @Test
    public void formingValidatesSettingsAndReplaysByRequestId() throws Exception {
        JSONObject save = CompetitionFixtures.save("open");
        refused("Invalid guild settings", () -> route(save, "/api/guild/form", form("f1", "Crew").put("iconId", 1)));
        assertFalse(save.getJSONObject("forge").has("localGuilds"));
        JSONObject reply = route(save, "/api/guild/form", form("f1", "Crew"));
        assertEquals(FIRST_LOCAL, info(save).getLong("guildId"));
        assertEquals(FIRST_LOCAL, reply.getJSONObject("table").getJSONObject("replace").getJSONArray("info")
                .getJSONObject(0).getLong("guildId"));
        assertEquals(CompetitionFixtures.USER, localGuild(save, FIRST_LOCAL).getLong("leaderUserId"));
        // The same request id with the same trimmed settings is a quiet replay; changed settings are not.
        route(save, "/api/guild/form", form("f1", "  Crew "));
        assertEquals(1, save.getJSONObject("forge").getJSONObject("localGuilds").length());
        refused("Guild creation retry mismatch", () -> route(save, "/api/guild/form", form("f1", "Other")));
        refused("Leave your current guild before forming another", () -> route(save, "/api/guild/form", form("f2", "Second")));
        refused("Leave your current guild before joining another", () -> route(save, "/api/guild/join/request", join("j1", 77)));
    }

    @Test
    public void leaderLeavingHandsTheGuildOnOrDeletesItWhenEmpty() throws Exception {
        JSONObject save = CompetitionFixtures.save("open");
        route(save, "/api/guild/form", form("f1", "Crew"));
        localGuild(save, FIRST_LOCAL).getJSONArray("members").put(new JSONObject().put("key", "generic.1")
                .put("userId", BOT_MEMBER).put("name", "Bot 1"));
        JSONObject reply = route(save, "/api/guild/leave", leave("l1"));
        assertEquals(0, info(save).getLong("guildId"));
        assertEquals(0, reply.getJSONObject("table").getJSONObject("replace").getJSONArray("guild").length());
        assertEquals(BOT_MEMBER, localGuild(save, FIRST_LOCAL).getLong("leaderUserId"));

        route(save, "/api/guild/join/request", join("j1", 77));
        assertEquals(77, info(save).getLong("guildId"));
        assertEquals(NOW, info(save).getLong("lastGuildJoinedAt"));
        // A replayed leave changes nothing; an unknown guild is refused before any change.
        route(save, "/api/guild/leave", leave("l1"));
        assertEquals(77, info(save).getLong("guildId"));
        refused("Unknown local guild", () -> route(save, "/api/guild/join/request", join("j2", 5)));

        route(save, "/api/guild/leave", leave("l2"));
        route(save, "/api/guild/form", form("f2", "Solo"));
        long second = info(save).getLong("guildId");
        assertEquals(FIRST_LOCAL + 1, second);
        route(save, "/api/guild/leave", leave("l3"));
        assertFalse(save.getJSONObject("forge").getJSONObject("localGuilds").has(Long.toString(second)));
        assertNotNull(localGuild(save, FIRST_LOCAL));
        assertTrue(save.getJSONObject("forge").getJSONObject("guildMembership").getJSONObject("receipts")
                .has("/api/guild/leave:l3"));
    }

    private JSONObject route(JSONObject save, String url, JSONObject request) throws Exception {
        return OfflineGuilds.response(save, url, request, config, master, NOW);
    }

    private static JSONObject form(String id, String name) throws Exception {
        return new JSONObject().put("_offlineRequestId", id).put("name", name).put("comment", "hi")
                .put("iconId", 390_000_002L).put("atmosphereType", 1).put("isRequiredApproval", false);
    }

    private static JSONObject join(String id, long guildId) throws Exception {
        return new JSONObject().put("_offlineRequestId", id).put("guildId", guildId);
    }

    private static JSONObject leave(String id) throws Exception {
        return new JSONObject().put("_offlineRequestId", id);
    }

    private static JSONObject info(JSONObject save) throws Exception {
        return save.getJSONObject("tables").getJSONArray("info").getJSONObject(0);
    }

    private static JSONObject localGuild(JSONObject save, long id) throws Exception {
        return save.getJSONObject("forge").getJSONObject("localGuilds").optJSONObject(Long.toString(id));
    }
}
