/*
 * Prepares daily packs against an up-to-date clock. The clock is stamped with wall time and
 * elapsedRealtime, then the calendar is recomputed, and only then are daily packs prepared from
 * the content given at construction.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

class OfflineBackend$7 implements OfflineState$Preparation {
    private final OfflineState state;
    private final Context context;
    private final JSONObject content;

    OfflineBackend$7(OfflineState state, Context context, JSONObject content) {
        this.state = state;
        this.context = context;
        this.content = content;
    }

    @Override
    public void run() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        state.clock(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                OfflineBackend.CLOCK_SESSION
        );
        OfflineBackend.calendar(context, state);
        // This time comes from a separate currentTimeMillis call, so it can be slightly later than
        // the value passed to clock. Dividing by 1000 turns milliseconds into seconds.
        state.prepareDailyPacks(content, System.currentTimeMillis() / 1000L);
    }
}
