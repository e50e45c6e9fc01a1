/*
 * Builds a flat table of multi-draw prices and hands it to the native summon controls on the
 * Cocos2d GL thread without waiting for the result. configure matches the offline price entries,
 * keyed by lottery id strings, against the lotteryPrice rows in the schedules to get draw counts.
 * It takes per-class costs from OfflineMultiSummons.costs and packs each entry into a row of 14
 * longs. The native call runs later and sets configured, which ready reports.
 */
package net.torbetec.toybox;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Passes the multi-draw price table to the native summon controls.
// Only draws of type 2 paid with currency 1 or 2 are included.
public final class OfflineNativeSummons {
    public static void scoutsOpened() { OfflineScoutMovies.opened(); }
    public static void resultsReady() {}

    static native int configureNative(ByteBuffer state);

    /**
     * Volatile because the GL thread writes it and ready reads it on other threads.
     */
    static volatile boolean configured;

    private OfflineNativeSummons() {}

    // Builds the price rows and hands them to native code on the GL thread.
    static void configure(final JSONObject schedules,
            final JSONObject offline)
            throws IOException, JSONException {
        final JSONObject source = offline.getJSONObject("prices");
        final ArrayList<long[]> rows = new ArrayList<long[]>();
        final Map<Long, JSONObject> lotteries =
                new HashMap<Long, JSONObject>();
        final JSONArray values = (JSONArray)
                OfflineClaimLedger.inspectValue(
                        OfflineClaimLedger.inspectObject(
                                schedules, "tables"),
                        "lotteryPrice");
        for (int i = 0; i < values.length(); i++) {
            final JSONObject order = values.getJSONObject(i);
            final long id = order.getLong("lotteryPriceId");
            // Only the first row seen for an id is kept; later duplicates are ignored.
            if (!lotteries.containsKey(id)) lotteries.put(id, order);
        }
        for (Iterator<String> offer = source.keys(); offer.hasNext();) {
            final String key = offer.next();
            final JSONObject price =
                    source.getJSONObject(key);
            if (price.optInt("drawType") != 2) continue;
            final int currency = price.optInt("currency");
            if (currency != 1 && currency != 2) continue;
            // A key that is not a decimal number throws NumberFormatException here, and configure
            // stops before anything is sent.
            final long lotteryId =
                    Long.parseLong(key);
            final JSONObject lottery = lotteries.get(lotteryId);
            final JSONArray classes = OfflineMultiSummons.costs(
                    schedules, offline, price, lottery);
            final long[] row = new long[14];
            row[0] = lotteryId;
            // A price with no matching lotteryPrice row gets a draw count of 0.
            row[1] = lottery == null ? 0
                    : lottery.optInt("drawCount");
            row[2] = price.getInt("currency");
            // Element 0 of classes is skipped; row[3] counts the rest, and slots 4 to 13 hold at
            // most 10 costs. A classes array of length 4, for example, gives row[3] = 3 with costs
            // in row[4..6], and the remaining slots stay 0.
            row[3] = classes.length() - 1;
            for (int i = 1, j = 4; i < classes.length(); i++, j++)
                row[j] = classes.getLong(i);
            rows.add(row);
        }
        if (rows.size() > 4096)
            throw new IOException("Too many multi prices");
        // Eight bytes for the row count plus 14 longs of 8 bytes (112) per row, so 3 rows need 344
        // bytes. Native byte order lets native code read the longs directly.
        final ByteBuffer state = ByteBuffer.allocateDirect(
                8 + rows.size() * 112).order(ByteOrder.nativeOrder());
        state.putLong(rows.size());
        for (long[] row : rows)
            for (long value : row) state.putLong(value);
        // Sets the limit to the bytes written and the position back to 0 before the buffer is
        // handed over.
        state.flip();
        // Cleared before queuing, so ready stays false until native code accepts this new table.
        configured = false;
        try {
            final Class<?> helper = Class.forName(
                    "org.cocos2dx.lib.Cocos2dxHelper");
            helper.getMethod("runOnGLThread", Runnable.class)
                    .invoke(null, new Runnable() {
                @Override public void run() {
                    try {
                        System.loadLibrary("forge_summons");
                        final int result = configureNative(state);
                        // Any native result other than 1 leaves the controls unconfigured and is
                        // only logged.
                        configured = result == 1;
                        if (!configured) Log.w("ForgeSummons",
                                "Native multi setup: " + result);
                    } catch (Throwable error) {
                        Log.w("ForgeSummons",
                                "Native multi controls unavailable", error);
                    }
                }
            });
        } catch (ReflectiveOperationException error) {
            // When the helper cannot be reached, configured stays false and no exception reaches
            // the caller.
            Log.w("ForgeSummons", "GL thread unavailable");
        }
    }

    static boolean ready() { return configured; }
}
