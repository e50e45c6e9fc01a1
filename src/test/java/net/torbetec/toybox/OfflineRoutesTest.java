package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's server calls sent from the game stand-in through OfflineConnection, on the
 * catalogues shipped under src/main/assets/offline. Each test starts with a new player's first pull.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRoutesTest {
    private static final long QUEST = 1001001;
    private AppActivity game;
    private JSONObject first;

    @Before
    public void newPlayer() throws Exception {
        game = Robolectric.buildActivity(AppActivity.class).get();
        Cocos2dxHelper.init(game);
        first = restart();
    }

    /** A new game process; returns the first pull. */
    private JSONObject restart() throws Exception {
        StandInProcess.restart();
        JSONObject pull = call("/api/user/pull", "{}");
        assertEquals(0, pull.getInt("code"));
        return pull;
    }

    private String raw(String path, String body) throws Exception {
        return game.request("https://api.game.test" + path, body);
    }

    private JSONObject call(String path, String body) throws Exception {
        return new JSONObject(raw(path, body));
    }

    private JSONObject call(String path, JSONObject body) throws Exception {
        return call(path, body.toString());
    }

    private static JSONObject row(JSONArray rows, String key, long value) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optLong(key) == value) return rows.getJSONObject(i);
        return null;
    }

    private JSONObject tables() throws Exception {
        return call("/api/user/pull", "{}").getJSONObject("table").getJSONObject("replace");
    }

    private JSONObject forge(JSONObject command) throws Exception {
        return OfflineBackend.forge(game, command);
    }

    private JSONObject receiveGifts() throws Exception {
        JSONArray gifts = tables().getJSONArray("gift"), ids = new JSONArray();
        for (int i = 0; i < gifts.length(); i++)
            if (gifts.getJSONObject(i).getInt("state") == 0) ids.put(gifts.getJSONObject(i).getLong("id"));
        JSONObject received = call("/api/gift/receive", new JSONObject().put("giftIds", ids));
        assertEquals(0, received.getInt("code"));
        return received;
    }

    /**
     * The game reports the battles through push: every stage cleared, every boss beaten, the run
     * standing on the given stage.
     */
    private void beatStages(long lastStage) throws Exception {
        JSONObject tables = tables();
        JSONArray stages = tables.getJSONArray("stageStatus");
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i).put("clear", true);
            JSONArray bosses = stage.getJSONArray("bossEncountStatus");
            for (int j = 0; j < bosses.length(); j++) {
                JSONObject boss = bosses.getJSONObject(j).put("isRewarded", true).put("turnCount", 3)
                        .put("battleWinRank", 1);
                JSONArray enemies = boss.getJSONArray("enemyStatus");
                for (int k = 0; k < enemies.length(); k++) enemies.getJSONObject(k).put("hp", 0);
            }
        }
        JSONObject status = tables.getJSONArray("questStatus").getJSONObject(0).put("stageId", lastStage);
        JSONObject battles = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("stageStatus", stages)
                        .put("questStatus", new JSONArray().put(status)))
                .put("delete", new JSONObject())));
        assertEquals(0, call("/api/user/push", battles).getInt("code"));
    }

    @Test
    public void fixedAnswers() throws Exception {
        assertEquals("{\"valid\":false}", raw("/v1/maintenance.json", null));
        // offline/kwlt past its 8-byte header, through Core.descramble (the stand-in decodes nothing).
        assertEquals("placeholder\n", raw("/v1.0/moderate/keywordlist", null));
        assertEquals(0, call("/api/start", (String) null).getInt("code"));
        // Any path the backend does not list goes to the network.
        assertFalse(OfflineConnection.open(new java.net.URL("https://api.game.test/api/unlisted"))
                instanceof OfflineConnection);
    }

    @Test
    public void newPlayerPullLoginAndEvent() throws Exception {
        JSONObject tables = first.getJSONObject("table").getJSONObject("replace");
        assertEquals(117, tables.length());
        assertEquals("New Adventure", tables.getJSONArray("info").getJSONObject(0).getString("name"));
        // The first login of the day pays day 1 of the login bonus; a second one the same day pays nothing.
        assertEquals(0, call("/api/login", "{}").getInt("code"));
        JSONObject bonus = row(tables().getJSONArray("loginBonus"), "loginBonusId", 1);
        assertEquals(1, bonus.getInt("dayCount"));
        int gifts = tables().getJSONArray("gift").length();
        assertEquals(0, call("/api/login", "{}").getInt("code"));
        assertEquals(1, row(tables().getJSONArray("loginBonus"), "loginBonusId", 1).getInt("dayCount"));
        assertEquals(gifts, tables().getJSONArray("gift").length());
        JSONObject event = call("/api/event", "{}");
        assertEquals(0, event.getInt("code"));
        assertFalse(event.getJSONObject("table").getJSONObject("replace").has("guest"));
        // In a new process every route but the pull waits for the first pull.
        StandInProcess.restart();
        assertEquals(1, call("/api/login", "{}").getInt("code"));
        assertEquals(0, call("/api/user/pull", "{}").getInt("code"));
        assertEquals(0, call("/api/login", "{}").getInt("code"));
    }

    @Test
    public void questStartClearRetireContinueSkipSupporter() throws Exception {
        JSONObject supporters = call("/api/quest/supporter", "{}");
        assertEquals(0, supporters.getInt("code"));
        JSONObject start = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1);
        JSONObject started = call("/api/quest/start", start);
        assertEquals(0, started.getInt("code"));
        // The start costs 5 of the 20 AP a new player holds.
        assertEquals(15, started.getJSONObject("table").getJSONObject("replace").getJSONArray("info")
                .getJSONObject(0).getLong("baseAp"));
        // A continue costs cubes: refused with none, paid once the starter gift is received.
        assertEquals(1, call("/api/quest/continue", "{}").getInt("code"));
        receiveGifts();
        assertEquals(0, call("/api/quest/continue", "{}").getInt("code"));
        beatStages(100100102);
        JSONObject clear = call("/api/quest/clear", new JSONObject().put("questId", QUEST).put("level", 1));
        assertEquals(0, clear.getInt("code"));
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        assertEquals(0, call("/api/quest/retire", new JSONObject().put("questId", QUEST).put("level", 1)
                .put("isUserRetire", true)).getInt("code"));
        // The first clear sent one skip ticket to the present box; the skip spends it.
        receiveGifts();
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
        JSONObject skip = call("/api/quest/skip", new JSONObject().put("questId", QUEST).put("level", 1)
                .put("partyId", 1));
        assertEquals(0, skip.getInt("code"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
        // AP costs switched off in the drawer apply after a restart; a start is then free.
        assertTrue(forge(new JSONObject().put("action", "apSetting").put("enabled", false))
                .getBoolean("restartRequired"));
        long ap = restart().getJSONObject("table").getJSONObject("replace").getJSONArray("info")
                .getJSONObject(0).getLong("baseAp");
        assertEquals(ap, call("/api/quest/start", start).getJSONObject("table").getJSONObject("replace")
                .getJSONArray("info").getJSONObject(0).getLong("baseAp"));
    }

    /**
     * The events loop's start configures the native login adapter. Each pull installs the
     * login artwork; once the Present Box holds a reward with its reason text, the next pull hands
     * the engine a native login generation.
     */
    @Test
    public void loginArtworkAndNativeLoginBonusInstall() throws Exception {
        OfflineEventsAndroid.start(game);
        tables();
        assertEquals(OfflineLoginBackgrounds.KEYS.length,
                new File(game.getFilesDir(), "forge-login-backgrounds").list().length);
        assertFalse(OfflineNativeLoginAndroid.loaded);
        JSONObject quest = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1);
        assertEquals(0, call("/api/quest/start", quest).getInt("code"));
        beatStages(100100102);
        assertEquals(0, call("/api/quest/clear", quest).getInt("code"));
        tables();
        assertTrue(OfflineNativeLoginAndroid.loaded);
    }

    @Test
    public void pushValidAndInvalidWrites() throws Exception {
        JSONObject valid = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("homeSetting", new JSONArray().put(new JSONObject()
                        .put("userId", 100000001).put("backgroundId", 7))))
                .put("delete", new JSONObject())));
        assertEquals(0, call("/api/user/push", valid).getInt("code"));
        assertEquals(7, tables().getJSONArray("homeSetting").getJSONObject(0).getInt("backgroundId"));
        JSONObject twoRows = new JSONObject().put("table", new JSONArray().put(new JSONObject()
                .put("put", new JSONObject().put("homeSetting", new JSONArray()
                        .put(new JSONObject().put("userId", 100000001)).put(new JSONObject().put("userId", 100000001))))
                .put("delete", new JSONObject())));
        assertEquals(1, call("/api/user/push", twoRows).getInt("code"));
        assertEquals(7, tables().getJSONArray("homeSetting").getJSONObject(0).getInt("backgroundId"));
    }

    /** One push row as the game sends it; returns the answer's code. */
    private int push(JSONObject put, JSONObject delete) throws Exception {
        return call("/api/user/push", new JSONObject().put("table", new JSONArray()
                .put(new JSONObject().put("put", put).put("delete", delete)))).getInt("code");
    }

    private static JSONArray rows(JSONObject... rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) array.put(row);
        return array;
    }

    private static JSONObject item(long itemId, long amount) throws Exception {
        return new JSONObject().put("itemId", itemId).put("amount", amount).put("reservedAmount", 0);
    }

    private static JSONObject weapon(long id, long equipmentId) throws Exception {
        return new JSONObject().put("id", id).put("equipmentId", equipmentId).put("refiningLevel", 1)
                .put("limitBreakCount", 0).put("isFavorite", false).put("abilitySlots", new JSONArray());
    }

    private static JSONObject counter(long lastEquipmentStockId) throws Exception {
        return new JSONObject().put("lastEquipmentStockId", lastEquipmentStockId);
    }

    @Test
    public void pushCraftExchangeAndEvolveWeapons() throws Exception {
        long gold = 205000001L, r4 = 376100630L;
        JSONObject none = new JSONObject();
        // The game reports the gold it holds.
        assertEquals(0, push(new JSONObject().put("item", rows(item(gold, 500000))), none));
        // Crafting five R4 weapons costs 10 000 gold each; a batch that spends less is refused.
        JSONObject craft = new JSONObject().put("equipmentStock", rows(weapon(1, r4), weapon(2, r4), weapon(3, r4),
                weapon(4, r4), weapon(5, r4))).put("info", rows(counter(5)));
        assertEquals(1, push(new JSONObject(craft.toString()).put("item", rows(item(gold, 460000))), none));
        assertEquals(0, push(craft.put("item", rows(item(gold, 450000))), none));
        assertEquals(5, tables().getJSONArray("equipmentStock").length());
        // The featured offer takes four R4 weapons for one copy of its weapon.
        JSONObject exchange = new JSONObject().put("equipmentExchange", rows(new JSONObject()
                .put("equipmentExchangeId", 600100001L).put("exchangedCount", 1)))
                .put("equipmentStock", rows(weapon(6, 376100640L))).put("info", rows(counter(6)));
        JSONArray materials = rows(weapon(1, r4), weapon(2, r4), weapon(3, r4));
        assertEquals(1, push(exchange, new JSONObject().put("equipmentStock", materials)));
        materials.put(weapon(4, r4));
        assertEquals(0, push(exchange, new JSONObject().put("equipmentStock", materials)));
        JSONArray stock = tables().getJSONArray("equipmentStock");
        assertEquals(2, stock.length());
        assertEquals(376100640L, row(stock, "id", 6).getLong("equipmentId"));
        // Evolution needs a fully refined and limit-broken source with both ability slots set.
        JSONObject evolve = new JSONObject().put("equipmentStock", rows(weapon(7, 376100700L)))
                .put("item", rows(item(gold, 300000), item(402900001L, 1))).put("info", rows(counter(7)));
        JSONObject source = new JSONObject().put("equipmentStock", rows(weapon(5, r4)));
        assertEquals(1, push(evolve, source));
        JSONObject refined = new JSONObject().put("id", 5).put("refiningLevel", 40).put("limitBreakCount", 3)
                .put("abilitySlots", rows(new JSONObject().put("slot", 1).put("equipmentAbilityItemId", 402900001L),
                        new JSONObject().put("slot", 2).put("equipmentAbilityItemId", 402900002L)));
        assertEquals(0, push(new JSONObject().put("equipmentStock", rows(refined)), none));
        assertEquals(0, push(evolve, source));
        stock = tables().getJSONArray("equipmentStock");
        assertEquals(376100700L, row(stock, "id", 7).getLong("equipmentId"));
        assertTrue(row(stock, "id", 5) == null);
        assertEquals(300000, row(tables().getJSONArray("item"), "itemId", gold).getLong("amount"));
    }

    @Test
    public void pushChestGiftOfAnOpenedChest() throws Exception {
        JSONObject start = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1);
        assertEquals(0, call("/api/quest/start", start).getInt("code"));
        // The chest of the first stage pays reward group 400200000001: 5 cubes.
        JSONArray stages = tables().getJSONArray("stageStatus");
        JSONObject stage = row(stages, "stageId", 100100101L);
        stage.getJSONArray("treasureStatus").getJSONObject(0).put("dropped", true);
        JSONObject gift = new JSONObject().put("id", 1).put("rewardType", 3).put("itemId", 205000006L)
                .put("amount", 6).put("state", 0);
        // A gift the opened chest does not pay is refused.
        JSONObject put = new JSONObject().put("stageStatus", rows(stage)).put("gift", rows(gift));
        assertEquals(1, push(put, new JSONObject()));
        gift.put("amount", 5);
        assertEquals(0, push(put, new JSONObject()));
        assertEquals(5, row(tables().getJSONArray("gift"), "id", 1).getLong("amount"));
    }

    @Test
    public void pushBpMedicine() throws Exception {
        long season = first.getJSONObject("table").getJSONObject("replace").getJSONArray("pvp")
                .getJSONObject(0).getLong("pvpId");
        JSONObject matching = call("/api/pvp/matching", new JSONObject().put("pvpId", season));
        int opponent = matching.getJSONObject("table").getJSONObject("replace").getJSONArray("pvpNpcParty")
                .getJSONObject(0).getInt("partyIndex");
        assertEquals(0, call("/api/pvp/start", new JSONObject().put("pvpId", season).put("npcPartyIndex", opponent)
                .put("activePartyId", 201).put("consumingBp", 1)).getInt("code"));
        // A ranked win pays one BP medicine worth 1 BP.
        assertEquals(0, call("/api/pvp/clear", new JSONObject().put("pvpId", season).put("winFlag", true)
                .put("elapsedTurn", 3)).getInt("code"));
        JSONObject pvp = row(tables().getJSONArray("pvp"), "pvpId", season);
        assertEquals(4, pvp.getInt("bp"));
        // One medicine cannot restore 2 BP.
        JSONObject put = new JSONObject().put("pvp", rows(pvp.put("bp", 6))).put("item", rows(item(254000001L, 0)));
        assertEquals(1, push(put, new JSONObject()));
        pvp.put("bp", 5);
        assertEquals(0, push(put, new JSONObject()));
        assertEquals(5, row(tables().getJSONArray("pvp"), "pvpId", season).getInt("bp"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 254000001L).getLong("amount"));
    }

    @Test
    public void gemTicketSelectAndPointExchange() throws Exception {
        receiveGifts();
        JSONObject draw = call("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000001L)
                .put("gemAmount", 5));
        assertEquals(0, draw.getInt("code"));
        // The one-row pool always gives the Lancer, and the draw pays one scout point.
        assertTrue(row(tables().getJSONArray("pc"), "pcId", 101000002L) != null);
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 260000001L).getLong("amount"));
        JSONObject points = new JSONObject().put("upperLimitLotteryPointItemId", 260000001L)
                .put("lotteryPriceId", 500000001L).put("lotteryItemId", 251000002L);
        assertEquals(0, call("/api/lottery/point/exchange", points).getInt("code"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 260000001L).getLong("amount"));
        // The day-1 login bonus brings a scout ticket and a select ticket.
        assertEquals(0, call("/api/login", "{}").getInt("code"));
        receiveGifts();
        assertEquals(0, call("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000002L)
                .put("ticketId", 253000001L).put("ticketAmount", 1)).getInt("code"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 253000001L).getLong("amount"));
        assertEquals(0, call("/api/lottery/select", new JSONObject().put("lotteryPriceId", 500000003L)
                .put("ticketId", 256000101L).put("lotteryItemId", 1)).getInt("code"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 256000101L).getLong("amount"));
        assertTrue(row(tables().getJSONArray("pc"), "pcId", 101000003L) != null);
    }

    @Test
    public void multiSummonsPayEachMultiWithTheMultiPrice() throws Exception {
        receiveGifts();
        long gems = new JSONObject(OfflineBackend.balance()).getJSONObject("entry").getLong("balance_free_gem");
        // Two multis of the shipped multi price, 50 gems each, are one draw of 22 results.
        JSONObject draw = call("/api/lottery/draw", new JSONObject().put("lotteryPriceId", 500000004L)
                .put("forgeMultiCount", 2).put("gemAmount", 100));
        assertEquals(0, draw.getInt("code"));
        assertEquals(22, draw.getJSONObject("table").getJSONObject("replace").getJSONArray("lotteryResult")
                .getJSONObject(0).getJSONArray("resultItems").length());
        assertEquals(gems - 100, new JSONObject(OfflineBackend.balance()).getJSONObject("entry").getLong("balance_free_gem"));
    }

    @Test
    public void missionGiftExchangesAndSeasonRewards() throws Exception {
        assertEquals(1, OfflineBackend.codeAction(game, "WELCOME2026").getInt("accepted"));
        receiveGifts();
        // The daily login mission was completed by the first pull.
        JSONObject mission = new JSONObject().put("missionIds", new JSONArray().put(15200000001L));
        assertEquals(0, call("/api/mission/receive", mission).getInt("code"));
        assertEquals(4, row(tables().getJSONArray("mission"), "missionId", 15200000001L).getInt("state"));
        JSONObject exchange = new JSONObject().put("exchangeOutputItemList", new JSONArray().put(new JSONObject()
                .put("id", 600000001L).put("count", 2).put("inputGroupItemId", 1)));
        assertEquals(0, call("/api/item/exchange", exchange).getInt("code"));
        assertEquals(2, row(tables().getJSONArray("item"), "itemId", 251000002L).getLong("amount"));
        // The offer's lifetime limit is 2.
        assertEquals(1, call("/api/item/exchange", exchange).getInt("code"));
        assertEquals(0, call("/api/item/custom/exchange", new JSONObject().put("exchangeItemId", 390100001L))
                .getInt("code"));
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 390100001L).getLong("amount"));
        JSONObject imagination = new JSONObject().put("exchangeOutputImaginationId", 480000002L)
                .put("exchangeInputImaginationStockIds", new JSONArray().put(1).put(2));
        assertEquals(0, call("/api/imagination/exchange", imagination).getInt("code"));
        assertEquals(0, call("/api/season-reward/unlock", new JSONObject().put("seasonId", 710000001L))
                .getInt("code"));
        assertEquals(0, call("/api/season-reward/receive", new JSONObject()
                .put("seasonRewardIds", new JSONArray().put(720000001L))).getInt("code"));
        // Tier 2 needs 100 season points; a new player has none.
        assertEquals(1, call("/api/season-reward/receive", new JSONObject()
                .put("seasonRewardIds", new JSONArray().put(720000002L))).getInt("code"));
    }

    @Test
    public void guildJoinChatLeaveFormFriendGuest() throws Exception {
        JSONObject joined = call("/api/guild/join/request", new JSONObject().put("guildId", 800000001L));
        assertEquals(0, joined.getInt("code"));
        assertEquals(800000001L, tables().getJSONArray("info").getJSONObject(0).getLong("guildId"));
        assertEquals(0, call("/api/guild/chat/send", new JSONObject().put("message", "hello")).getInt("code"));
        assertEquals(0, call("/api/guild/chat/receive", "{}").getInt("code"));
        // A member cannot form a second guild.
        JSONObject form = new JSONObject().put("name", "Forge Friends").put("comment", "Hi")
                .put("iconId", 390000001L).put("atmosphereType", 1).put("isRequiredApproval", false);
        assertEquals(1, call("/api/guild/form", form).getInt("code"));
        assertEquals(0, call("/api/guild/leave", "{}").getInt("code"));
        assertEquals(0, tables().getJSONArray("info").getJSONObject(0).optLong("guildId"));
        assertEquals(0, call("/api/guild/form", form).getInt("code"));
        assertTrue(tables().getJSONArray("info").getJSONObject(0).getLong("guildId") != 0);
        assertEquals(0, call("/api/friend/follow/request", new JSONObject().put("followUserId", 9000000200101L))
                .getInt("code"));
        assertTrue(row(tables().getJSONArray("follow"), "followUserId", 9000000200101L) != null);
        // Unknown players cannot be followed.
        assertEquals(1, call("/api/friend/follow/request", new JSONObject().put("followUserId", 123L)).getInt("code"));
        JSONObject guests = call("/api/guest/search", new JSONObject().put("guestUserIds",
                new JSONArray().put(9000000200100L)));
        assertTrue(guests.getJSONObject("table").getJSONObject("replace").getJSONArray("guest").toString()
                .contains("\"userId\":9000000200100"));
    }

    @Test
    public void rankingListDetailAndFloorInfo() throws Exception {
        JSONObject event = new JSONObject().put("eventId", 601200000001L);
        JSONObject list = call("/api/event/ranking/list", event);
        assertEquals(0, list.getInt("code"));
        // The local board is seeded with the bot rivals of ranking-content.json.
        JSONArray board = list.getJSONObject("table").getJSONObject("replace").getJSONArray("rankingScore");
        assertTrue(board.length() > 0);
        long rival = board.getJSONObject(0).getLong("userId");
        JSONObject detail = call("/api/event/ranking/detail", new JSONObject(event.toString()).put("targetUserId", rival));
        assertEquals(0, detail.getInt("code"));
        // A floor event (maxFloor 1) answers with the rival's floor battle.
        assertTrue(detail.getJSONObject("table").getJSONObject("replace").has("eventFloorRankingBattleResult"));
        JSONObject floor = call("/api/event/floor/info", event);
        assertEquals(0, floor.getInt("code"));
        assertEquals(0, call("/api/event/floor/ranking/detail", new JSONObject(event.toString())
                .put("targetUserId", rival)).getInt("code"));
        // An event with no ranking catalogue has no board.
        assertEquals(1, call("/api/event/ranking/list", new JSONObject().put("eventId", 601200000099L)).getInt("code"));
    }

    @Test
    public void floorQuestClearReachesTheBoardAndPaysItsThreshold() throws Exception {
        // The event's floor quest starts with its eventId; its clear scores floor 1.
        JSONObject floor = new JSONObject().put("questId", QUEST).put("level", 1).put("partyId", 1)
                .put("eventId", 601200000001L);
        assertEquals(0, call("/api/quest/start", floor).getInt("code"));
        beatStages(100100102);
        assertEquals(0, call("/api/quest/clear", floor).getInt("code"));
        JSONObject mine = row(call("/api/event/ranking/list", new JSONObject().put("eventId", 601200000001L))
                .getJSONObject("table").getJSONObject("replace").getJSONArray("rankingScore"), "userId", 100000001L);
        assertEquals(1, mine.getInt("floor"));
        assertTrue(mine.getLong("totalScore") > 1000);
        // The 1000-point threshold of the run pays its reward group to the present box.
        assertTrue(row(tables().getJSONArray("gift"), "itemId", 254000001L) != null);
    }

    @Test
    public void pvpMatchingStartClear() throws Exception {
        long season = first.getJSONObject("table").getJSONObject("replace").getJSONArray("pvp")
                .getJSONObject(0).getLong("pvpId");
        JSONObject matching = call("/api/pvp/matching", new JSONObject().put("pvpId", season));
        assertEquals(0, matching.getInt("code"));
        JSONObject replace = matching.getJSONObject("table").getJSONObject("replace");
        assertEquals(1, replace.getJSONArray("pvpStatus").getJSONObject(0).getInt("status"));
        int opponent = replace.getJSONArray("pvpNpcParty").getJSONObject(0).getInt("partyIndex");
        JSONObject start = new JSONObject().put("pvpId", season).put("npcPartyIndex", opponent)
                .put("activePartyId", 201).put("consumingBp", 1);
        // A ranked battle spends 1 to 3 BP.
        assertEquals(1, call("/api/pvp/start", new JSONObject(start.toString()).put("consumingBp", 4)).getInt("code"));
        assertEquals(0, call("/api/pvp/start", start).getInt("code"));
        assertEquals(4, row(tables().getJSONArray("pvp"), "pvpId", season).getInt("bp"));
        JSONObject clear = call("/api/pvp/clear", new JSONObject().put("pvpId", season).put("winFlag", true)
                .put("elapsedTurn", 3));
        assertEquals(0, clear.getInt("code"));
        assertTrue(row(tables().getJSONArray("pvp"), "pvpId", season).getLong("point") > 0);
    }

    @Test
    public void raidInfoBossStartEnd() throws Exception {
        long wou = 601300000001L;
        // A member of the shipped guild: its board holds the guild and its members.
        assertEquals(0, call("/api/guild/join/request", new JSONObject().put("guildId", 800000001L)).getInt("code"));
        JSONObject info = call("/api/raid/info", new JSONObject().put("eventId", wou));
        assertEquals(0, info.getInt("code"));
        assertEquals(wou, info.getJSONObject("table").getJSONObject("replace").getJSONArray("raidEvent")
                .getJSONObject(0).getLong("eventId"));
        JSONObject event = new JSONObject().put("eventId", wou);
        JSONObject guilds = call("/api/raid/guild/ranking/list", event);
        assertEquals(800000001L, guilds.getJSONObject("table").getJSONObject("replace").getJSONArray("guild")
                .getJSONObject(0).getLong("guildId"));
        JSONObject members = call("/api/raid/guild/ranking/member/list", event);
        assertEquals(4, members.getJSONObject("table").getJSONObject("replace")
                .getJSONArray("raidEventGuildRankingMemberScore").length());
        // Clearing the event quest spawns the raid boss of its area.
        JSONObject quest = new JSONObject().put("questId", 2001001).put("level", 1).put("partyId", 1).put("eventId", wou);
        assertEquals(0, call("/api/quest/start", quest).getInt("code"));
        beatStages(200100102);
        assertEquals(0, call("/api/quest/clear", quest).getInt("code"));
        JSONArray bosses = tables().getJSONArray("raidEventBossSharedStatus");
        assertEquals(1, bosses.length());
        long bossId = bosses.getJSONObject(0).getLong("bossId");
        JSONObject boss = new JSONObject().put("eventId", wou).put("bossId", bossId).put("questId", 3001001)
                .put("level", 1).put("partyId", 1).put("consumingWp", 1);
        JSONObject started = call("/api/raid/boss/start", boss);
        assertEquals(0, started.getInt("code"));
        // Withdrawing settles the battle as lost; the boss stays for the next try.
        JSONObject battle = new JSONObject().put("eventId", wou).put("bossId", bossId);
        assertEquals(0, call("/api/raid/boss/withdraw", battle).getInt("code"));
        assertEquals(0, call("/api/raid/boss/start", boss).getInt("code"));
        beatStages(300100101);
        JSONObject ended = call("/api/raid/boss/end", battle);
        assertEquals(0, ended.getInt("code"));
        // The boss's reward brings a WP item; using it tops up the event's WP.
        receiveGifts();
        long wp = row(tables().getJSONArray("raidEvent"), "eventId", wou).getLong("wp");
        JSONObject recover = new JSONObject().put("eventId", wou).put("items", new JSONArray()
                .put(new JSONObject().put("itemId", 255000001L).put("amount", 1)));
        assertEquals(0, call("/api/raid/wp/item/recover", recover).getInt("code"));
        assertEquals(wp + 5, row(tables().getJSONArray("raidEvent"), "eventId", wou).getLong("wp"));
        assertEquals(0, row(tables().getJSONArray("item"), "itemId", 255000001L).getLong("amount"));
        // A player leading a guild of their own meets the league's opponents.
        assertEquals(0, call("/api/guild/leave", "{}").getInt("code"));
        assertEquals(0, call("/api/guild/form", new JSONObject().put("name", "Forge Friends").put("comment", "Hi")
                .put("iconId", 390000001L).put("atmosphereType", 1).put("isRequiredApproval", false)).getInt("code"));
        long own = tables().getJSONArray("info").getJSONObject(0).getLong("guildId");
        assertEquals(0, call("/api/raid/info", event).getInt("code"));
        assertEquals(own, call("/api/raid/guild/ranking/list", event).getJSONObject("table").getJSONObject("replace")
                .getJSONArray("guild").getJSONObject(0).getLong("guildId"));
    }

    @Test
    public void balanceShopCatalogAndPurchase() throws Exception {
        JSONObject balance = new JSONObject(OfflineBackend.balance());
        assertEquals("OK", balance.getString("result"));
        // Cubes received from the present box show in the game's gem balance.
        JSONArray gifts = tables().getJSONArray("gift");
        long cubes = 0, before = new JSONObject(OfflineBackend.balance()).getJSONObject("entry").getLong("balance_free_gem");
        for (int i = 0; i < gifts.length(); i++)
            if (gifts.getJSONObject(i).getInt("rewardType") == 3) cubes += gifts.getJSONObject(i).getLong("amount");
        assertTrue(cubes > 0);
        receiveGifts();
        JSONObject entry = new JSONObject(OfflineBackend.balance()).getJSONObject("entry");
        assertEquals(before + cubes, entry.getLong("balance_free_gem"));
        assertEquals(entry.getLong("balance_free_gem") + entry.getLong("balance_charge_gem"), entry.getLong("balance_total_gem"));
        JSONObject catalog = new JSONObject(OfflineBackend.shopCatalog(game));
        assertEquals(20, catalog.getLong("forgePoints"));
        // 100 points for the cube bundle are more than a new player holds.
        try {
            forge(new JSONObject().put("action", "shopPurchase").put("product", "cube_bundle")
                    .put("operation", "purchase-0000"));
            throw new AssertionError("bought without Forge Points");
        } catch (java.io.IOException refused) {
            assertEquals("Insufficient Forge Points", refused.getMessage());
        }
        forge(new JSONObject().put("action", "shopPurchase").put("product", "skip_ticket")
                .put("operation", "purchase-0001"));
        assertTrue(OfflineBackend.shopCommitted(game, "purchase-0001"));
        assertEquals(0, new JSONObject(OfflineBackend.shopCatalog(game)).getLong("forgePoints"));
        assertEquals(1, row(tables().getJSONArray("item"), "itemId", 252000001).getLong("amount"));
    }

    @Test
    public void codes() throws Exception {
        JSONObject first = OfflineBackend.codeAction(game, "WELCOME-2026\nNOT-A-CODE\nFRG-AAAAA-BBBBB-CCCCC-DDDDD");
        JSONArray results = first.getJSONArray("results");
        assertEquals("redeemed", results.getJSONObject(0).getString("status"));
        assertEquals("failed", results.getJSONObject(1).getString("status"));
        assertEquals("failed", results.getJSONObject(2).getString("status"));
        JSONObject again = OfflineBackend.codeAction(game, "welcome2026");
        assertEquals("alreadyRedeemed", again.getJSONArray("results").getJSONObject(0).getString("status"));
        // The fifth invalid attempt blocks redemption for 30 seconds.
        JSONArray blocked = OfflineBackend.codeAction(game, "BAD-1 BAD-2 BAD-3 WELCOME2026").getJSONArray("results");
        assertEquals("failed", blocked.getJSONObject(3).getString("status"));
        assertTrue(blocked.getJSONObject(3).getString("message").startsWith("Please wait"));
        // Delivered to the present box on the next pull.
        JSONArray gifts = tables().getJSONArray("gift");
        int delivered = 0;
        for (int i = 0; i < gifts.length(); i++) if (gifts.getJSONObject(i).getInt("reasonId") == 5) delivered++;
        assertEquals(2, delivered);
        assertEquals(2, row(gifts, "itemId", 251000001L).getLong("amount"));
    }
}
