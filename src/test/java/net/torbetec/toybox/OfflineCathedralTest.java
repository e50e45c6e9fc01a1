package net.torbetec.toybox;

import static net.torbetec.toybox.CompetitionFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineCathedralTest {
    private static final long DAY = 86_400L;
    private static final long START = 20_000L * DAY + 21_600L;

    @Test
    public void oneVolumeUnlocksPerSevenCountedDays() throws Exception {
        JSONObject save = CompetitionFixtures.save("run");
        JSONObject schedule = schedule(11);
        assertTrue(OfflineCathedral.advance(save, schedule, START));
        assertEquals("[3001]", clock(save).getJSONArray("unlockedEventIds").toString());
        assertEquals(0, flag(save, 3001));
        assertEquals(1, flag(save, 3002));
        assertFalse(OfflineCathedral.advance(save, schedule, START + 3_600));
        OfflineCathedral.advance(save, schedule, START + 6 * DAY);
        assertEquals(0, clock(save).getInt("unlockedThrough"));
        OfflineCathedral.advance(save, schedule, START + 7 * DAY);
        assertEquals(1, clock(save).getInt("unlockedThrough"));
        assertEquals(0, flag(save, 3002));
        // A long absence still moves one volume per seven days, and a clock set back unlocks nothing new
        // and locks nothing again.
        OfflineCathedral.advance(save, schedule, START + 20 * DAY);
        assertEquals(2, clock(save).getInt("unlockedThrough"));
        OfflineCathedral.advance(save, schedule, START + 10 * DAY);
        assertEquals(2, clock(save).getInt("unlockedThrough"));
        assertEquals(20, clock(save).getLong("elapsedDays"));
        // Days covered by a suppressed reset are not counted.
        save.getJSONObject("forge").getJSONObject("integrity").put("resetSuppressedThroughBucket", 20_030L);
        OfflineCathedral.advance(save, schedule, START + 31 * DAY);
        assertEquals(21, clock(save).getLong("elapsedDays"));
        assertEquals(3, clock(save).getInt("unlockedThrough"));
        assertEquals(3004, clock(save).getLong("activeEventId"));
        OfflineCathedral.advance(save, schedule, START + 1_000 * DAY);
        assertEquals(10, clock(save).getInt("unlockedThrough"));
    }

    @Test
    public void lockedVolumesAreRefusedAndBadSchedulesRejected() throws Exception {
        JSONObject save = CompetitionFixtures.save("run");
        OfflineCathedral.advance(save, schedule(11), START);
        assertTrue(OfflineCathedral.acceptSelection(save, new JSONObject().put("eventId", 3001)));
        refused("Cathedral volume has not unlocked yet",
                () -> OfflineCathedral.acceptSelection(save, new JSONObject().put("eventId", 3002).put("state", 1)));
        // A plain reset row naming a locked volume while nothing is in progress is dropped, not refused.
        assertFalse(OfflineCathedral.acceptSelection(save, new JSONObject().put("eventId", 3002).put("state", 0)
                .put("towerEventQuestId", 0)));

        JSONObject unbound = CompetitionFixtures.save("unbound");
        OfflineCathedral.advance(unbound, schedule(11), START);
        assertEquals(11, clock(unbound).getJSONArray("unlockedEventIds").length());
        assertFalse(OfflineCathedral.advance(CompetitionFixtures.save("run"), schedule(11).put("enabled", false), START));
        refused("Expected eleven Cathedral entries", () -> OfflineCathedral.advance(save, schedule(10), START));
    }

    private static JSONObject schedule(int volumes) throws Exception {
        JSONArray events = new JSONArray();
        for (int i = 0; i < volumes; i++) events.put(new JSONObject().put("eventId", 3001 + i));
        return new JSONObject().put("schema", 1).put("daysPerSeason", 7).put("paceIndependent", true)
                .put("enabled", true).put("events", events);
    }

    private static JSONObject clock(JSONObject save) throws Exception {
        return save.getJSONObject("forge").getJSONObject("cathedralSchedule");
    }

    private static long flag(JSONObject save, long eventId) throws Exception {
        return CompetitionFixtures.amount(save.getJSONObject("tables").getJSONArray("eventLockStatus"), "eventId", eventId, "flagValue");
    }
}
