/*
 * Builds an HTML fragment about the current war volume from a saved config. Schedule day numbers
 * become calendar dates by adding the gap between the clock's last bucket and its elapsed-day
 * count. OfflineWarSchedule.run supplies the current cycle and the next 35, and
 * OfflineCalendarNotice formats dates and escapes names. Ranking runs add the player board and,
 * when guild finals exist, a guild list taken from a frozen array or from
 * OfflineWarCompetition.standings. Archive saves skip the current-run paragraph but still list the
 * schedule.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWarNotice {
  public static String html(JSONObject config, TimeZone zone) throws IOException, JSONException {
    JSONObject wou = config.getJSONObject("wou"), clock = wou.getJSONObject("clock"), scheduleConfig = wou.getJSONObject("schedule");
    // offset turns schedule days back into buckets. With lastBucket 20000 and elapsedDays 30,
    // offset is 19970, so schedule day 28 is passed to the date formatter as 19998. The cycle is
    // 30 / 14 = 2, the third volume slot.
    long day = clock.getLong("elapsedDays"), offset = clock.getLong("lastBucket") - day, cycle = day / 14L;
    OfflineWarSchedule schedule = new OfflineWarSchedule(scheduleConfig);
    StringBuilder html = new StringBuilder("<h2>War of Underworld</h2>");
    if (wou.getBoolean("archive")) html.append("<p>All volumes are available on this save. Competitive rankings and league changes are disabled. Open Forge unlocks world phases by clears; Forge Unbound has them unlocked.</p>");
    else {
      // Both printed ends are exclusive, so each shows the first day after its window.
      JSONObject current = schedule.run(cycle, day);
      html.append("<p>Volume ").append(current.getInt("volume")).append(" &middot; Loop ").append(current.getLong("loop"))
        .append("<br>Battle ends ").append(OfflineCalendarNotice.date(current.getLong("battleEndExclusive") + offset, zone))
        .append("<br>Exchange closes ").append(OfflineCalendarNotice.date(current.getLong("exchangeEndExclusive") + offset, zone)).append("</p>");
    }
    html.append("<p>Each volume runs for 14 accepted real days at every pace. Manual banner/event weeks do not move it. Exchanges stay open for a further seven days. Only the first loop awards ranking brackets; score rewards repeat each run.</p>");
    JSONObject run = wou.optJSONObject("active");
    if (run != null && run.optBoolean("ranking")) {
      html.append("<h3>This run</h3><p>Points: ").append(run.getLong("points")).append(" &middot; Guild league ").append(run.getInt("league")).append("</p>");
      JSONArray board = wou.getJSONArray("playerBoard");
      int place = 0;
      // place keeps the 1-based index of the last row flagged as the player. It stays 0 when no
      // row is flagged, which prints "0 / n".
      for (int i = 0; i < board.length(); i++) if (board.getJSONObject(i).optBoolean("player")) place = i + 1;
      html.append("<p>Your player rank: ").append(place).append(" / ").append(board.length()).append("</p><details><summary>Player standings</summary><ol>");
      for (int i = 0; i < board.length(); i++) {
        JSONObject row = board.getJSONObject(i);
        // Rows without a name fall back to their key.
        html.append("<li>").append(OfflineCalendarNotice.esc(row.optBoolean("player") ? "You" : row.optString("name", row.optString("key"))))
          .append(" &mdash; ").append(row.getLong("score")).append("</li>");
      }
      html.append("</ol></details>");
      if (run.has("guildFinals")) {
        // Fraction of the run's 13 days since its start. With startDay 7 and day 10 this gives
        // 3/13, about 0.23; the value is clamped to 0..1 outside that span.
        double elapsed = Math.min(1, Math.max(0, (day - run.getLong("startDay")) / 13d));
        // A closed run shows its stored standings instead of recomputing them from the current
        // points.
        JSONArray guilds = run.optBoolean("closed") ? run.getJSONArray("frozenGuilds")
          : OfflineWarCompetition.standings(run.getJSONObject("guildFinals"), elapsed, run.getLong("points"));
        html.append("<h3>Guild group</h3><ol>");
        for (int i = 0; i < guilds.length(); i++) {
          JSONObject guild = guilds.getJSONObject(i);
          // The first two rows are tagged for promotion and the last two for relegation. In groups
          // of three or fewer, the promotion tag wins where the two overlap.
          html.append("<li>").append(OfflineCalendarNotice.esc(guild.getString("name"))).append(" &mdash; ").append(guild.getLong("score"))
            .append(i < 2 ? " (Promotion)" : i >= guilds.length() - 2 ? " (Relegation)" : "").append("</li>");
        }
        html.append("</ol>");
      }
    }
    html.append("<details><summary>Schedule: next 36 cycles</summary>");
    for (long i = cycle; i < cycle + 36; i++) {
      // Every cycle is evaluated at today's elapsed day, so only the start and end days are used
      // here. The event entry uses the same i % 18 slot that run picks.
      JSONObject ordinary = schedule.run(i, day), event = scheduleConfig.getJSONArray("vols").getJSONObject((int) (i % 18));
      html.append("<p>War of Underworld Vol. ").append(ordinary.getInt("volume")).append(" &middot; Loop ").append(ordinary.getLong("loop")).append(i == cycle ? "" : " (estimated)");
      html.append("<br>").append(OfflineCalendarNotice.date(offset + ordinary.getLong("startDay"), zone)).append(" &ndash; ").append(OfflineCalendarNotice.date(offset + ordinary.getLong("battleEndExclusive"), zone));
      JSONObject boss = event.optJSONObject("worldBoss");
      // The boss date is offset from the run start: start 28, boss startDay 9 and offset 19970
      // give 20007.
      if (boss != null) html.append("<br>World boss from ").append(OfflineCalendarNotice.date(offset + ordinary.getLong("startDay") + boss.getInt("startDay"), zone));
      html.append("</p>");
    }
    return html.append("</details>").toString();
  }
}
