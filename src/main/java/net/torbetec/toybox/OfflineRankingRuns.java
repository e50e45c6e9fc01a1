/*
 * Gives the annual holiday run label for one event at a timestamp, plus each year's start and end
 * seconds, built from OfflineHolidays day numbers with the same six-hour day offset as the payout
 * code.
 */
package net.torbetec.toybox;

import java.util.Calendar;
import java.util.TimeZone;

final class OfflineRankingRuns {
    private OfflineRankingRuns() {}

    static String annual(long eventId, long nowSec) {
        if (eventId != 601101000149L) return "";
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(nowSec * 1_000L);
        int year = calendar.get(Calendar.YEAR);
        // The label uses the UTC calendar year, inclusive at both ends.
        return nowSec >= start(year) && nowSec <= end(year) ? "halloween:" + year : "";
    }

    static long end(int year) {
        return OfflineHolidays.day(year, "11-02") * 86_400L + 21_600L - 1L;
    }

    static long end(String run) {
        return run.matches("halloween:[0-9]{4}") ? end(Integer.parseInt(run.substring(10))) : 0L;
    }

    static long start(int year) {
        return OfflineHolidays.day(year, "10-24") * 86_400L + 21_600L;
    }
}
