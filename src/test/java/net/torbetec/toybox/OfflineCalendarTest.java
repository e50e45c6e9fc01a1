package net.torbetec.toybox;

import static net.torbetec.toybox.EconomyFixtures.NOW;
import static net.torbetec.toybox.EconomyFixtures.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class OfflineCalendarTest {
    private static final long DAY = 86400L;

    /** Fifty 14-day original weeks and no content, reruns or rotations. */
    private static OfflineCalendar calendar() throws Exception {
        JSONArray release = new JSONArray();
        for (int week = 1; week <= 50; week++)
            release.put(new JSONObject().put("week", week).put("bannerId", 1000 + week)
                    .put("days", new JSONObject().put("original", new JSONArray().put((week - 1) * 14L))));
        JSONObject paces = new JSONObject().put("default", 7).put("fast", 7).put("daily", 2).put("original", 7);
        return new OfflineCalendar(new JSONObject().put("schema", 1).put("weeks", 50).put("release", release)
                .put("fullRunDays", new JSONObject().put("original", 700))
                .put("events", new JSONObject().put("events", new JSONArray()))
                .put("rotations", new JSONObject().put("dailyPickUp", new JSONArray()).put("dailyFree", new JSONArray()))
                .put("alwaysOn", new JSONObject().put("tutorial", new JSONArray())).put("skipped", new JSONArray())
                .put("decisions", new JSONObject().put("reruns", new JSONObject().put("laneB_offsetDays", paces)
                        .put("rerunWeekDays", paces))));
    }

    private static JSONObject lane(JSONObject save, String lane) throws Exception {
        return OfflineCalendar.timelineOf(save).getJSONObject("contentLanes").getJSONObject(lane);
    }

    @Test
    public void moveWeekCopiesTheLaneAndShiftsItsDays() throws Exception {
        OfflineCalendar calendar = calendar();
        JSONObject save = EconomyFixtures.save("run");
        calendar.advance(save, NOW);
        JSONObject main = OfflineCalendar.timelineOf(save);
        main.getJSONObject("rotations").getJSONObject("exchangeThroughDayExclusive").put("900", 3);

        calendar.moveWeek(save, "banner", 3);
        JSONObject banner = lane(save, "banner");
        assertEquals(3, calendar.week(OfflineCalendar.laneState(save, "banner")));
        assertEquals(28, banner.getLong("elapsedRealDays"));
        assertEquals(31, banner.getJSONObject("rotations").getJSONObject("exchangeThroughDayExclusive").getLong("900"));
        // The main timeline and the other lane stay where they were.
        assertEquals(1, calendar.week(save));
        assertEquals(0, main.getLong("elapsedRealDays"));
        assertEquals(3, main.getJSONObject("rotations").getJSONObject("exchangeThroughDayExclusive").getLong("900"));
        assertEquals(save, OfflineCalendar.laneState(save, "event"));

        calendar.moveWeek(save, "banner", 2);
        banner = lane(save, "banner");
        assertEquals(2, banner.getJSONArray("weeks").length());
        assertEquals(14, banner.getLong("elapsedRealDays"));
        assertEquals(17, banner.getJSONObject("rotations").getJSONObject("exchangeThroughDayExclusive").getLong("900"));

        refused("Choose a week from 1 to 50", () -> calendar.moveWeek(save, "banner", 0));
        refused("Choose a week from 1 to 50", () -> calendar.moveWeek(save, "banner", 51));
        refused("This save already has archive access", () -> calendar.moveWeek(EconomyFixtures.save("open"), "banner", 2));
    }

    @Test
    public void paceChangeWaitsForTheWeekEnd() throws Exception {
        OfflineCalendar calendar = calendar();
        JSONObject save = EconomyFixtures.save("run");
        JSONObject settings = save.getJSONObject("forge").getJSONObject("settings");
        calendar.advance(save, NOW);
        calendar.moveWeek(save, "event", 2);
        calendar.changePace(save, "fast");
        JSONObject main = OfflineCalendar.timelineOf(save);
        assertEquals("fast", main.getString("pendingPace"));
        assertEquals("fast", lane(save, "event").getString("pendingPace"));
        // Choosing the running pace again cancels the queued change.
        calendar.changePace(save, "default");
        assertTrue(main.isNull("pendingPace"));
        calendar.changePace(save, "fast");

        calendar.advance(save, NOW + 13 * DAY);
        assertEquals(1, calendar.week(save));
        assertEquals("default", settings.getString("pace"));
        calendar.advance(save, NOW + 14 * DAY);
        assertEquals(2, calendar.week(save));
        assertEquals(7, calendar.current(save).getLong("lengthDays"));
        assertEquals("fast", settings.getString("pace"));
        assertTrue(main.isNull("pendingPace"));

        // A lane takes its queued pace when it is moved past its week.
        calendar.moveWeek(save, "event", 3);
        JSONObject event = lane(save, "event");
        assertEquals("fast", event.getString("pace"));
        assertEquals(7, calendar.current(OfflineCalendar.laneState(save, "event")).getLong("lengthDays"));
    }
}
