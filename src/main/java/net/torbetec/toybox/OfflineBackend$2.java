/*
 * Brings the store's clock up to date and then recomputes the calendar. The clock gets the current
 * wall time in milliseconds and SystemClock.elapsedRealtime, which counts milliseconds since boot
 * including deep sleep, tagged with CLOCK_SESSION. calendar runs after it and is given no explicit
 * time.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONException;

class OfflineBackend$2 implements OfflineState$Preparation {
    private final OfflineState state;
    private final Context context;

    OfflineBackend$2(OfflineState state, Context context) {
        this.state = state;
        this.context = context;
    }

    @Override
    public void run() throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, NoSuchAlgorithmException, ParseException, JSONException {
        state.clock(
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                OfflineBackend.CLOCK_SESSION
        );
        OfflineBackend.calendar(context, state);
    }
}
